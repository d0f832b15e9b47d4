/*
 * Runs the pm_transferbill audit operation on preloaded bills and prints what it changed. For each
 * call it prints the operation result and its error or validation messages, the queue counters,
 * each bill's status and entry prices, the settle records whose entries point back at the bill,
 * and the purchase-in, other-out and message rows added during the call. Row counts are taken
 * before the operation, and only rows at or after those positions are listed. The listings
 * therefore assume that the operation appends new rows after the existing ones.
 */
package kd.scmc.pm.vmi.example;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;

/**
 * Issue 5: audits submitted transfer bills through their audit operation, as the platform does when a
 * user presses Audit; TransferBillAuditOp writes settle orgs and prices, and after the commit the
 * bills of real-time purchase orgs are settled through the message queue.
 */
public class AuditExample {

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/audit.json");
        // Passing two ids audits both bills in one operation, so a single result and message list
        // covers T1 and T2 together.
        audit("T1 (实时采购组织) + T2 (周期采购组织)", 1L, 2L);
        audit("T3 (实时采购组织, 销售出库单: no settle model)", 3L);
    }

    private static void audit(String label, Object... ids) {
        // These sizes mark where this audit's new rows begin. printNew and the message loop below
        // start their subList at these positions.
        int messages = DataStore.all("wf_msg_message").size();
        int purIns = DataStore.all("im_purinbill").size(), invs = DataStore.all("im_otheroutbill").size();
        OperationResult result = OperationServiceHelper.executeOperate("audit", "pm_transferbill", ids, OperateOption.create());
        System.out.println("== audit " + label + ": " + result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("  " + info.getMessage());
        }
        // Unlike the stored-row counts, these counters are printed without a baseline. The second
        // audit therefore shows totals that include whatever the first one delivered.
        System.out.println("  messages published to the queue so far: " + MQFactory.getDeliveredCount()
                + ", acknowledged: " + MQFactory.getAckedIds().size());
        for (Object id : ids) {
            DynamicObject bill = DataStore.get("pm_transferbill", id);
            System.out.println("  " + bill.getString("billno") + " status=" + bill.getString("billstatus") + " purorg="
                    + bill.getString("purorg.name"));
            for (DynamicObject e : bill.getDynamicObjectCollection("billentry")) {
                System.out.println("    entry " + e.getInt("seq") + ": settleorg=" + e.getString("entrysettleorg.name")
                        + " qty=" + e.getBigDecimal("qty") + " price=" + e.getBigDecimal("price") + " priceandtax="
                        + e.getBigDecimal("priceandtax") + " taxrate=" + e.getBigDecimal("taxrate") + " amountandtax="
                        + e.getBigDecimal("amountandtax") + " excutedstatus=" + e.getString("excutedstatus")
                        + " joinqty=" + e.getBigDecimal("joinqty"));
            }
            // Every settle record is scanned for every audited bill and matched on its entries'
            // srcbillid. A record with several matching entries prints once per matching entry.
            for (DynamicObject r : DataStore.all("pm_vmisettlerecord")) {
                for (DynamicObject re : r.getDynamicObjectCollection("billentry")) {
                    // id is a boxed Long from the varargs (1L), and getLong's result is boxed to
                    // Long for equals. An Integer id would never match here.
                    if (id.equals(re.getLong("srcbillid"))) {
                        System.out.println("    settle record " + r.getString("billno") + " lot=" + r.getString("settlelotno")
                                + " type=" + r.getString("settletype") + " result=" + r.getString("settleresult")
                                + " purin=" + re.getString("purinbillnumber") + "/" + re.getString("purinbillstatus")
                                + " inv=" + re.getString("invbillnumber") + "/" + re.getString("invbillstatus"));
                    }
                }
            }
        }
        printNew("im_purinbill", purIns);
        printNew("im_otheroutbill", invs);
        for (DynamicObject m : DataStore.all("wf_msg_message").subList(messages, DataStore.all("wf_msg_message").size())) {
            System.out.println("  message to user " + m.getString("userids") + ": " + m.getString("title") + " "
                    + m.getString("content"));
        }
    }

    /**
     * Lists the entity's rows from index before to the end. If the operation removed rows, before
     * can exceed the new size and subList throws IndexOutOfBoundsException.
     */
    private static void printNew(String entity, int before) {
        for (DynamicObject b : DataStore.all(entity).subList(before, DataStore.all(entity).size())) {
            System.out.println("  new virtual bill " + entity + " " + b.getString("billno") + " status=" + b.getString("billstatus"));
        }
    }
}
