/*
 * Looks up the settle organization for combinations of purchase organization, demand organization
 * and material in pm_vmifocussettlerule, using a single query. The requested combinations become
 * "pur&req&material" string keys, and the three id sets form an in-list filter. A matching rule is
 * kept only when its key was requested, so the returned map uses the same keys that getKey builds.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMIFocusSettleRuleInfo;

/**
 * 集中结算规则帮助类：按采购组织、需求组织、物料查找结算组织。
 */
public class VMIFocusSettleRuleHelper {

    private static final String ENTITY_FOCUSSETTLERULE = "pm_vmifocussettlerule";

    /**
     * Separator placed between the three ids of a key.
     */
    private static final String SETTLESIGN = "&";

    /**
     * @param ruleInfos 查询条件，缺任一部分的条件不参与查找
     * @return 采购组织&需求组织&物料主数据 - 结算组织；无规则的键不在其中
     */
    public static Map<String, Long> getSettleOrgMap(List<VMIFocusSettleRuleInfo> ruleInfos) {
        Map<String, Long> settleOrgMap = new HashMap<>(16);
        if (ruleInfos == null || ruleInfos.isEmpty()) {
            return settleOrgMap;
        }
        Set<String> keys = new HashSet<>(ruleInfos.size());
        Set<Long> purOrgIds = new HashSet<>(8);
        Set<Long> reqOrgIds = new HashSet<>(8);
        Set<Long> materialIds = new HashSet<>(16);
        for (VMIFocusSettleRuleInfo ruleInfo : ruleInfos) {
            if (ruleInfo == null || ruleInfo.getPurOrg() == null || ruleInfo.getReqOrg() == null || ruleInfo.getMaterial() == null) {
                continue;
            }
            keys.add(getKey(ruleInfo.getPurOrg(), ruleInfo.getReqOrg(), ruleInfo.getMaterial()));
            purOrgIds.add(ruleInfo.getPurOrg());
            reqOrgIds.add(ruleInfo.getReqOrg());
            materialIds.add(ruleInfo.getMaterial());
        }
        if (keys.isEmpty()) {
            return settleOrgMap;
        }
        // Three independent in-lists match the cross product of the ids, so rules for combinations
        // nobody asked for can come back; the keys check below drops them.
        QFilter filter = new QFilter("purorg", "in", purOrgIds);
        filter.and(new QFilter("reqorg", "in", reqOrgIds));
        filter.and(new QFilter("material", "in", materialIds));
        for (DynamicObject rule : QueryServiceHelper.query(ENTITY_FOCUSSETTLERULE, "purorg,reqorg,material,settleorg", filter.toArray())) {
            String key = getKey(rule.getLong("purorg"), rule.getLong("reqorg"), rule.getLong("material"));
            if (keys.contains(key)) {
                // If two rules share a key, the row returned later wins.
                settleOrgMap.put(key, rule.getLong("settleorg"));
            }
        }
        return settleOrgMap;
    }

    private static String getKey(Long purOrgId, Long reqOrgId, Long materialId) {
        // Example: ids 1, 2 and 3 give "1&2&3", and callers must build lookup keys the same way.
        return purOrgId + SETTLESIGN + reqOrgId + SETTLESIGN + materialId;
    }
}
