/*
 * Takes and releases per-bill mutex locks on transfer bills so that different VMI operations do
 * not run on the same bill at once. A caller locks with addDoVMIOPMutex, works only on the
 * returned ids, and passes that set to releaseVMIOPMutex. Each lock is keyed by entity, bill id as
 * text and operation name, so both methods must use the same three values.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;

/**
 * VMI 操作互斥帮助类：结算、重试、反结算、回退对同一物权转移单互斥。
 */
public class VMIMutexHelper {

    private static final Log log = LogFactory.getLog(VMIMutexHelper.class);

    private static final String ENTITY_TRANSFERBILL = "pm_transferbill";

    private static final String OP_VMI = "dovmiop";

    /**
     * Locks each transfer bill for a VMI operation.
     *
     * @param transferBillIdAndNo 物权转移单id - 单据编号
     * @return the ids that were locked, never null; bills locked elsewhere are left out
     */
    public static Set<Long> addDoVMIOPMutex(Map<Long, String> transferBillIdAndNo) {
        Set<Long> lockedIds = new HashSet<>(10);
        if (transferBillIdAndNo == null || transferBillIdAndNo.isEmpty()) {
            return lockedIds;
        }
        // Each call opens its own DataMutex and closes it through try-with-resources.
        try (DataMutex mutex = DataMutex.create()) {
            for (Map.Entry<Long, String> entry : transferBillIdAndNo.entrySet()) {
                Long billId = entry.getKey();
                if (billId == null) {
                    continue;
                }
                // A false result means another holder has the lock. The bill is only logged and
                // left out of the result, and the remaining bills are still tried.
                if (mutex.require(ENTITY_TRANSFERBILL, String.valueOf(billId), OP_VMI)) {
                    lockedIds.add(billId);
                } else {
                    log.info("物权转移单 " + entry.getValue() + " 正在执行其他VMI操作，加互斥失败。");
                }
            }
        }
        return lockedIds;
    }

    /**
     * Releases the locks taken by addDoVMIOPMutex.
     */
    public static void releaseVMIOPMutex(Set<Long> transferBillIds) {
        if (transferBillIds == null || transferBillIds.isEmpty()) {
            return;
        }
        try (DataMutex mutex = DataMutex.create()) {
            // Every given id is released without any check, so pass only the set that
            // addDoVMIOPMutex returned.
            for (Long billId : transferBillIds) {
                mutex.release(ENTITY_TRANSFERBILL, String.valueOf(billId), OP_VMI);
            }
        }
    }
}
