/*
 * Saves pm_vmisettlemodel objects through the save operation and prints whether each was saved or
 * refused, with its messages. It then asks VMISettleModelHelper.getVMISettleModelInfoByOrg for
 * several source bill and org pairs. Org 101 is queried before and after the model saved for it is
 * submitted and audited. newModel builds an unsaved model with a source bill, purinbill
 * im_purinbill and one suitorg row per org id.
 */
package kd.scmc.pm.vmi.example;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.StandIn;
import kd.scmc.pm.vmi.business.helper.VMISettleModelHelper;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;

/**
 * Issue 2: saves VMI settle models through their save operation, as the platform does when a user
 * presses Save, and shows which the duplicate check refuses; then asks the helper for the model of
 * some orgs.
 */
public class SettleModelExample {

    private static final String MODEL = "pm_vmisettlemodel";

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/settlemodel.json");

        save("其他出库单 + 华东库存组织 (model 1 has both)", newModel("im_otheroutbill", 100L));
        save("其他出库单, no applicable org (model 2 has none)", newModel("im_otheroutbill"));
        // Keeps the pks of this save for the submit and audit below. If the save is refused the
        // array is empty, and those operations get no ids.
        Object[] southIds = save("其他出库单 + 华南库存组织", newModel("im_otheroutbill", 101L)).getSuccessPkIds().toArray();
        save("其他出库单 + 华北库存组织 + 华东库存组织", newModel("im_otheroutbill", 102L, 100L));
        // Reloads stored model 1 and changes a field, so the duplicate check runs for a model that
        // already exists.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(1L, MODEL);
        stored.set("plugin", "changed");
        save("stored model 1 saved again", stored);

        System.out.println();
        printModel("im_otheroutbill", 100L);
        // The model just saved for 华南库存组织 is not audited yet, so the one without orgs answers.
        printModel("im_otheroutbill", 101L);
        // Submit comes before audit. The lookup for org 101 is printed again after both.
        System.out.println("submit " + Arrays.toString(southIds) + ": " + OperationServiceHelper.executeOperate("submit", MODEL, southIds,
                OperateOption.create()).getMessage());
        System.out.println("audit " + Arrays.toString(southIds) + ": " + OperationServiceHelper.executeOperate("audit", MODEL, southIds,
                OperateOption.create()).getMessage());
        printModel("im_otheroutbill", 101L);
        // The same orgs are asked for another source bill, im_saloutbill.
        printModel("im_saloutbill", 101L);
        printModel("im_saloutbill", 102L);
    }

    private static DynamicObject newModel(String srcBill, Long... orgIds) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(MODEL);
        model.set("vmisettlesrcbill", srcBill);
        model.set("purinbill", "im_purinbill");
        // With no org ids the suitorg collection stays empty.
        for (Long orgId : orgIds) {
            model.getDynamicObjectCollection("suitorg").addNew().set("fbasedataid", orgId);
        }
        return model;
    }

    private static OperationResult save(String label, DynamicObject model) {
        OperationResult result = OperationServiceHelper.executeOperate("save", MODEL, new DynamicObject[] {model},
                OperateOption.create());
        if (result.isSuccess()) {
            System.out.println("save " + label + ": saved, id " + result.getSuccessPkIds());
        } else {
            System.out.println("save " + label + ": refused");
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("    " + info.getMessage());
            }
        }
        return result;
    }

    private static void printModel(String srcBill, Long orgId) {
        VMISettleModelInfo info = VMISettleModelHelper.getVMISettleModelInfoByOrg(srcBill, orgId);
        System.out.println("getVMISettleModelInfoByOrg(" + srcBill + ", " + orgId + ") = "
                + (info == null ? "null" : info + " suitOrgIds=" + info.getSuitOrgIds()));
    }
}
