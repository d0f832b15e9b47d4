/*
 * Tests the pm_vmisettlemodel entity on fixture data: save and submit must refuse a new model
 * repeating a stored one's source bill and applicable orgs, yet let a stored model be saved over
 * itself, and VMISettleModelHelper picks the model naming an org before one with no orgs. Each
 * test reloads the store first.
 */
package kd.scmc.pm.vmi.opplugin.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

/**
 * The settle model refuses duplicates (same source bill and applicable org) when saved through its
 * operation, and the helper picks the model for an org.
 */
class VMISettleModelValidatorTest {

    private static final String MODEL = "pm_vmisettlemodel";

    @BeforeEach
    void load() {
        // Reset before loading so that rows saved by an earlier test are gone; the refusal test
        // counts on exactly the four fixture models.
        StandIn.reset();
        StandIn.loadData("settlemodel-test.json");
    }

    /**
     * Each org id becomes the fbasedataid of one suitorg row; passing no ids leaves suitorg empty,
     * which is the no-org case.
     */
    private static DynamicObject model(String srcBill, Long... orgIds) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(MODEL);
        model.set("vmisettlesrcbill", srcBill);
        for (Long orgId : orgIds) {
            model.getDynamicObjectCollection("suitorg").addNew().set("fbasedataid", orgId);
        }
        return model;
    }

    private static OperationResult save(DynamicObject model) {
        return OperationServiceHelper.executeOperate("save", MODEL, new DynamicObject[] {model}, OperateOption.create());
    }

    @Test
    void saveOperationRefusesAModelWithTheSameOrgAndBill() {
        OperationResult result = save(model("im_otheroutbill", 100L));

        assertFalse(result.isSuccess());
        // No pk ids and a store still holding four rows show that nothing was written; the message
        // names both the org and the bill.
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertEquals("记录已存在（“华东库存组织”、“其他出库单”都相同），请勿重复提交。",
                result.getAllErrorInfo().get(0).getMessage());
        assertEquals(4, DataStore.all(MODEL).size());
    }

    @Test
    void submitRunsTheSameCheck() {
        OperationResult result = OperationServiceHelper.executeOperate("submit", MODEL,
                new DynamicObject[] {model("im_otheroutbill", 100L)}, OperateOption.create());

        assertFalse(result.isSuccess());
    }

    @Test
    void modelWithoutOrgIsRefusedAgainstAnotherWithoutOrg() {
        // This clashes with the fixture's no-org model for the same bill, and the message then
        // shows the applicable-org label in place of an org name.
        OperationResult result = save(model("im_otheroutbill"));

        assertFalse(result.isSuccess());
        assertEquals("记录已存在（适用组织、“其他出库单”都相同），请勿重复提交。",
                result.getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void modelForAnotherOrgSaves() {
        // No stored model for this bill names org 101, so the save passes; if it fails, the
        // assertion message prints the errors.
        OperationResult result = save(model("im_otheroutbill", 101L));

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        Object id = result.getSuccessPkIds().get(0);
        assertEquals(101L, DataStore.get(MODEL, id).getDynamicObjectCollection("suitorg").get(0).getLong("fbasedataid.id"));
    }

    @Test
    void storedModelSavedAgainIsNotFlaggedAgainstItself() {
        // Stored model 1 keeps its own id, so the duplicate check must leave its own row out, or
        // the model would clash with itself.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(1L, MODEL);
        stored.set("plugin", "changed");

        OperationResult result = save(stored);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertEquals("changed", DataStore.get(MODEL, 1L).getString("plugin"));
    }

    @Test
    void helperPrefersTheModelNamingTheOrgElseTheOneWithoutOrgs() {
        // Org 100 is named by a model, while org 101 is named by none, so the lookup for 101 falls
        // back to the model with an empty suitorg.
        VMISettleModelInfo forOrg = VMISettleModelHelper.getVMISettleModelInfoByOrg("im_otheroutbill", 100L);
        VMISettleModelInfo fallback = VMISettleModelHelper.getVMISettleModelInfoByOrg("im_otheroutbill", 101L);

        assertEquals("p100", forOrg.getPlugin());
        assertEquals(Set.of(100L), forOrg.getSuitOrgIds());
        assertEquals("default", fallback.getPlugin());
        assertEquals(Collections.emptySet(), fallback.getSuitOrgIds());
    }

    @Test
    void helperIgnoresUnauditedAndDisabledModels() {
        assertNull(VMISettleModelHelper.getVMISettleModelInfoByOrg("im_saloutbill", 100L));
        assertNull(VMISettleModelHelper.getVMISettleModelInfoByOrg("im_saloutbill", 101L));
    }
}
