// Stand-in for the platform's BFTrackerServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.standin.Botp;

/**
 * Answers from the push links of saved targets. In every {@link BFRow}, {@code getId()} is the
 * downstream row and {@code getSId()} the upstream row it was pushed from.
 */
public class BFTrackerServiceHelper {
    private BFTrackerServiceHelper() {
    }

    /** The links from the given entries (of the given bills) of the source entity to their direct targets. */
    public static List<BFRow> loadTargetRowIds(String entity, String entryKey, Long[] billIds, Long[] entryIds,
            OperateOption option) {
        return Botp.linksDown(entity, entryKey, list(billIds), entryIds == null || entryIds.length == 0 ? null : list(entryIds));
    }

    /** The links from the bills to their direct targets. */
    public static List<BFRow> loadBillLinkDown(String entity, Long[] billIds, boolean onlyDirect) {
        // onlyDirect is never read, so only direct targets come back even when it is false. On the
        // platform, false also brings in indirect targets.
        return Botp.linksDown(entity, null, list(billIds), null);
    }

    /** The links from the bills' direct sources to the bills. */
    public static List<BFRow> loadBillLinkUp(String entity, Long[] billIds, boolean onlyDirect) {
        // onlyDirect is never read here either, so only direct sources come back.
        return Botp.linksUp(entity, list(billIds));
    }

    /** Every bill downstream of the bills, directly or through other bills: target entity → bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new LinkedHashMap<>();
        List<Object[]> todo = new ArrayList<>();
        todo.add(new Object[] {entity, list(billIds)});
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Object[] next = todo.remove(0);
            @SuppressWarnings("unchecked")
            List<Long> ids = (List<Long>) next[1];
            Map<String, List<Long>> found = new LinkedHashMap<>();
            for (BFRow row : Botp.linksDown((String) next[0], null, ids, null)) {
                TableDefine table = Botp.tableDefine(row.getId().getMainTableId());
                Long billId = row.getId().getBillId();
                if (seen.add(table.getEntityKey() + "#" + billId)) {
                    result.computeIfAbsent(table.getEntityKey(), k -> new HashSet<>()).add(billId);
                    found.computeIfAbsent(table.getEntityKey(), k -> new ArrayList<>()).add(billId);
                }
            }
            for (Map.Entry<String, List<Long>> e : found.entrySet()) {
                todo.add(new Object[] {e.getKey(), e.getValue()});
            }
        }
        return result;
    }

    /** The direct downstream links of each bill: source bill id → its links; bills without any are left out. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (BFRow row : Botp.linksDown(entity, null, list(billIds), null)) {
            result.computeIfAbsent(row.getSId().getBillId(), k -> new ArrayList<>()).add(row);
        }
        return result;
    }

    private static List<Long> list(Long[] ids) {
        return ids == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids));
    }
}
