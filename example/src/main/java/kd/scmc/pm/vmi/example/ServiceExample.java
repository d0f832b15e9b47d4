/*
 * Calls VMIService methods through DispatchServiceHelper.invokeBizService under "scmc"/"pm" and
 * prints each method, its arguments and its answer. Later calls use earlier answers: the two
 * generateTransferBill results are kept as maps, and their targetIds feed checkDeleteTransferBill
 * and AsyncExecuteVMISettle. state prints the transfer entries, purchase-in and other-out bills
 * and settle records after generation and again after the deletes.
 */
package kd.scmc.pm.vmi.example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.standin.DataStore;
import kd.bos.standin.StandIn;

/**
 * Issue 9: another application (an other-outbound bill) calls the VMI service through the dispatcher,
 * as the platform routes "scmc/pm/VMIService", and prints what each method answers and what it left.
 */
public class ServiceExample {

    public static void run() {
        StandIn.reset();
        StandIn.loadData("example/data/service.json");
        // Both other-out bills are checked before any transfer bill is generated, so the answer
        // reflects the loaded data alone.
        call("checkGenerateTransferBill", "im_otheroutbill", Arrays.asList(1L, 2L));
        call("checkGenerateTransferBill", "im_saloutbill", Arrays.asList(3L));
        // The answer is cast to Map so its targetIds can be reused; a non-Map answer throws
        // ClassCastException.
        Map<?, ?> out1 = (Map<?, ?>) call("generateTransferBill", "im_otheroutbill", Arrays.asList(1L), new HashMap<>());
        Map<?, ?> out2 = (Map<?, ?>) call("generateTransferBill", "im_otheroutbill", Arrays.asList(2L), new HashMap<>());
        call("checkGenerateTransferBill", "im_otheroutbill", Arrays.asList(1L, 9L));
        // Repeats generation for bill 1, which was already generated above, to print the answer to
        // a second request.
        call("generateTransferBill", "im_otheroutbill", Arrays.asList(1L), new HashMap<>());
        state();
        Map<String, Object> param = new HashMap<>();
        param.put("srcbillname", "im_otheroutbill");
        param.put("ids", Arrays.asList(1L, 2L));
        // vmiSettleCheck takes one map argument holding srcbillname and ids, unlike the other
        // methods' positional arguments.
        call("vmiSettleCheck", param);
        // out1.get("targetIds") is passed as a single argument. If the key is absent it is null.
        call("checkDeleteTransferBill", "pm_transferbill", out1.get("targetIds"));
        call("deleteTransferBill", "im_otheroutbill", Arrays.asList(1L), Collections.emptyList());
        // Baseline for the delivered counter, so the next print shows only the messages this call
        // published.
        int delivered = MQFactory.getDeliveredCount();
        call("AsyncExecuteVMISettle", out2.get("targetIds"));
        System.out.println("  settle messages delivered: " + (MQFactory.getDeliveredCount() - delivered) + " (purorg 101 settles not in real time)");
        call("checkDeleteTransferBill", "pm_transferbill", out2.get("targetIds"));
        call("deleteTransferBill", "im_otheroutbill", Arrays.asList(2L), Collections.emptyList());
        state();
    }

    private static Object call(String method, Object... args) {
        Object answer = DispatchServiceHelper.invokeBizService("scmc", "pm", "VMIService", method, args);
        // Arrays.toString prints each argument through its own toString, so lists and maps appear
        // inline.
        System.out.println(method + Arrays.toString(args) + "\n  -> " + answer);
        return answer;
    }

    private static void state() {
        System.out.println("-- transfer bills:");
        for (DynamicObject bill : DataStore.all("pm_transferbill")) {
            for (DynamicObject e : bill.getDynamicObjectCollection("billentry")) {
                System.out.println("  " + bill.getString("billno") + " status=" + bill.getString("billstatus") + " srcbillform="
                        + bill.getString("srcbillform.number") + " from " + e.getString("srcbillnumber") + " qty=" + e.getBigDecimal("qty")
                        + " price=" + e.getBigDecimal("price") + " settlestatus=" + e.getString("settlestatus") + " excutedqty="
                        + e.getBigDecimal("excutedqty"));
            }
        }
        for (DynamicObject bill : DataStore.all("im_purinbill")) {
            System.out.println("  im_purinbill " + bill.getString("billno") + " status=" + bill.getString("billstatus"));
        }
        for (DynamicObject bill : DataStore.all("im_otheroutbill")) {
            // Only the first entry of each other-out bill is read; a bill without entries would
            // throw IndexOutOfBoundsException.
            System.out.println("  im_otheroutbill " + bill.getString("billno") + " status=" + bill.getString("billstatus")
                    + " joinqty=" + bill.getDynamicObjectCollection("billentry").get(0).getBigDecimal("joinqty"));
        }
        for (DynamicObject record : DataStore.all("pm_vmisettlerecord")) {
            System.out.println("  pm_vmisettlerecord " + record.getString("billno") + " result=" + record.getString("settleresult"));
        }
    }
}
