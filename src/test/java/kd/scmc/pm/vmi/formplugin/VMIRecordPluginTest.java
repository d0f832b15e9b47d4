package kd.scmc.pm.vmi.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormHost;
import kd.bos.standin.OperationHooks;
import kd.bos.standin.StandIn;

/** The settle record bill: its own checks from the model, and reverse, retry and return of its lot. */
class VMIRecordPluginTest {

    private static boolean closed;

    private static final OperationHooks.Hook HOOK = new OperationHooks.Hook() {
        @Override
        public void beforeWork(String entity, String opType, DynamicObject[] bills) {
            if (closed && "im_otheroutbill".equals(entity) && "audit".equals(opType)) {
                throw new KDBizException("库存期间已关账。");
            }
        }
    };

    @BeforeEach
    void load() {
        StandIn.reset();
        StandIn.loadData("records-test.json");
        RequestContext.set(1L, 100L);
        closed = false;
        OperationHooks.register(HOOK);
    }

    @AfterEach
    void unhook() {
        OperationHooks.unregister(HOOK);
    }

    private static List<DynamicObject> records() {
        return DataStore.all("pm_vmisettlerecord");
    }

    private static FormHost open(String item) {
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
        closed = true;
        VMIRecordListPluginTest.settle(11L, 1L, 21L, 2L);
        FormHost bill = open("settlereverse");
        assertEquals(List.of("请选择结算结果为“结算成功”或“反结算失败”的数据反结算。"), bill.getTips());
        closed = false;
        bill = open("baritemap");
        assertEquals("当前结算批号关联多张结算记录将一起重试结算，是否确认操作？", bill.getConfirms().get(0).message);
        bill.answerConfirm(MessageBoxResult.Yes);
        assertEquals("A", records().get(1).getString("settleresult"));
        bill = open("settlereverse");
        bill.answerConfirm(MessageBoxResult.Yes);
        assertTrue(records().isEmpty());
    }

    @Test
    void returnOfAFailedRecord() {
        closed = true;
        VMIRecordListPluginTest.settle(21L, 2L);
        FormHost bill = open("settlereturn");
        assertEquals("回退成功。", bill.getShownResults().get(0).getMessage());
        assertTrue(records().isEmpty() && DataStore.all("im_otheroutbill").isEmpty());
    }
}
