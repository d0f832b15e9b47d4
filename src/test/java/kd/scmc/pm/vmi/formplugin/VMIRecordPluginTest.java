/*
 * Opens a single pm_vmisettlerecord bill, always the first stored record, and clicks its buttons.
 * Reverse, retry and return act on the record's whole lot, asking for a confirm when the lot has
 * more than one record. singlesettlereverse reverses only the opened record. Setup, the hook and
 * the settle helper come from VMIRecordListPluginTest, so its refuse and refuseIn statics decide
 * which step fails here too.
 */
package kd.scmc.pm.vmi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.ListDataSet;
import kd.bos.standin.OperationHooks;

/** The settle record bill: its own checks from the model, reverse, retry and return of its lot, and the reverse of just itself. */
class VMIRecordPluginTest {

    @BeforeEach
    void load() {
        VMIRecordListPluginTest.loadAndHook();
    }

    @AfterEach
    void unhook() {
        // This must be the same HOOK instance that loadAndHook registered.
        OperationHooks.unregister(VMIRecordListPluginTest.HOOK);
    }

    private static List<DynamicObject> records() {
        return DataStore.all("pm_vmisettlerecord");
    }

    private static FormHost open(String item) {
        // The first record is read on every call, so after a deletion the next open picks whatever
        // record is now first.
        FormHost bill = FormHost.open("pm_vmisettlerecord", records().get(0).getPkValue());
        bill.clickItem(item);
        return bill;
    }

    @Test
    void reverseOfTheRecordReversesItsLot() {
        VMIRecordListPluginTest.settle(11L, 1L);
        FormHost bill = open("settlereverse");
        assertEquals("反结算成功。", bill.getShownResults().get(0).getMessage());
        assertTrue(records().isEmpty() && DataStore.all("im_purinbill").isEmpty());
    }

    @Test
    void aLotOfTwoRecordsIsRefusedThenRetriedAndReversedAfterTheConfirm() {
        // The count taken before anything runs is compared at the end to show the checks closed
        // every query they opened.
        int openCursors = ListDataSet.openCursors();
        VMIRecordListPluginTest.refuse = "audit";
        VMIRecordListPluginTest.settle(11L, 1L, 21L, 2L);
        FormHost bill = open("settlereverse");
        assertEquals(List.of("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。"), bill.getTips());
        VMIRecordListPluginTest.refuse = null;
        // On the bill the retry item is baritemap, where the list uses baritemap1.
        bill = open("baritemap");
        assertEquals("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", bill.getConfirms().get(0).message);
        bill.answerConfirm(MessageBoxResult.Yes);
        // Index 1 is the second record of the lot, now at A after the confirmed retry.
        assertEquals("A", records().get(1).getString("settleresult"));
        bill = open("settlereverse");
        bill.answerConfirm(MessageBoxResult.Yes);
        assertTrue(records().isEmpty());
        // The checks close the queries they open.
        assertEquals(openCursors, ListDataSet.openCursors());
    }

    @Test
    void singleReverseRemovesJustThatRecordOnceItsStepsGoThrough() {
        VMIRecordListPluginTest.settle(11L, 1L, 21L, 2L);
        FormHost bill = FormHost.open("pm_vmisettlerecord", records().get(0).getPkValue());
        // Refusing unaudit on the other-out makes the single reverse fail, with its reason in the
        // returned result, and leaves the record at C.
        VMIRecordListPluginTest.refuse = "unaudit";
        OperationResult result = bill.clickItem("singlesettlereverse");
        assertTrue(!result.isSuccess() && result.getAllErrorInfo().get(0).getMessage().contains("反结算失败"));
        assertEquals("C", records().get(0).getString("settleresult"));
        VMIRecordListPluginTest.refuse = null;
        bill.clickItem("singlesettlereverse");
        assertEquals("反结算成功。", bill.getShownResults().get(0).getMessage());
        assertEquals(1, records().size());
        // Only bill 2's record remains. Its entry keeps joinqty 5, while bill 1's entry is back to
        // 0 and status A.
        assertEquals(2L, records().get(0).getDynamicObjectCollection("billentry").get(0).getLong("srcbillid"));
        assertEquals("A", VMIRecordListPluginTest.entry(1L).getString("settlestatus"));
        assertEquals(0, VMIRecordListPluginTest.entry(1L).getBigDecimal("joinqty").signum());
        assertEquals(5, VMIRecordListPluginTest.entry(2L).getBigDecimal("joinqty").intValue());
    }

    @Test
    void returnOfAFailedRecord() {
        VMIRecordListPluginTest.refuse = "audit";
        VMIRecordListPluginTest.settle(21L, 2L);
        FormHost bill = open("settlereturn");
        assertEquals("回退成功。", bill.getShownResults().get(0).getMessage());
        assertTrue(records().isEmpty() && DataStore.all("im_otheroutbill").isEmpty());
    }
}
