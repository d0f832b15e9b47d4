/*
 * Looks up VMI settlement schemes for source bill types. querySettleModel loads enabled
 * pm_vmisettlemodel records with status C whose source bill number is in the given list, through
 * BusinessDataServiceHelper.loadFromCache. convertModelInfo keeps one VMISettleModelInfo per
 * source bill number, while convertModelInfoList groups every match per bill together with its
 * applicable org ids, from which getSuitVMISettleModelInfo picks the scheme for one org. The
 * single-bill methods wrap their map-returning counterparts around a one-element list.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VMISettleModelHelper {

    /**
     * 根据VMI结算依据单据获取该单据对应的VMI结算方案信息；
     *
     * @param VMISettleSrcBill VMI结算依据单据标识
     * @return VMI结算解决方案信息实体
     */
    @Deprecated
    public static VMISettleModelInfo getVMISettleModelInfo(String VMISettleSrcBill) {
        // Blank input returns null without querying.
        if (StringUtils.isBlank(VMISettleSrcBill)) {
            return null;
        }

        List<String> VMISettleSrcBills = new ArrayList<>(16);
        VMISettleSrcBills.add(VMISettleSrcBill);
        // The result map is keyed by source bill number, so looking up the same value gives the
        // scheme, or null when none matched.
        Map<String, VMISettleModelInfo> vmiSettleModelInfoMap = getVMISettleModelInfoMap(VMISettleSrcBills);
        if(vmiSettleModelInfoMap != null){
            return vmiSettleModelInfoMap.get(VMISettleSrcBill);
        }
        return null;
    }

    /**
     * 根据VMI结算依据单据获取该单据对应的VMI结算方案信息集合；
     *
     * @param VMISettleSrcBills  VMI结算依据单据标识集合
     * @return VMI结算解决方案信息实体集合
     */
    @Deprecated
    public static Map<String, VMISettleModelInfo> getVMISettleModelInfoMap(List<String> VMISettleSrcBills) {
        // Returns null for no input but an empty map when the query finds nothing, so callers must
        // handle both.
        if (VMISettleSrcBills == null || VMISettleSrcBills.isEmpty()) {
            return null;
        }

        Map<Object, DynamicObject>  loadFromCache = querySettleModel(VMISettleSrcBills);

        int size = VMISettleSrcBills.size();
        Map<String,VMISettleModelInfo> VMISettleModelInfoMap = new HashMap<>(size);
        if (loadFromCache == null || loadFromCache.isEmpty()) {
            return VMISettleModelInfoMap;
        }
         // 转换为实体对象信息
        return convertModelInfo(loadFromCache.values());
    }

    /**
     * 查询VMI结算依据单据获取该单据对应的VMI结算方案信息集合；
     *
     * @param VMISettleSrcBills  VMI结算依据单据标识集合
     * @return VMI结算解决方案动态对象集合
     */
    public static Map<Object, DynamicObject>  querySettleModel(List<String> VMISettleSrcBills){
        if (VMISettleSrcBills == null || VMISettleSrcBills.isEmpty()) {
            return null;
        }
        // 整理查询条件
        QFilter q1 = new QFilter("enable", "=", "1");    // 只查询启用的数据
        // Matches on the source bill's number, not its id, so the list must hold bill numbers; the
        // three filters are combined with AND.
        QFilter q2 = new QFilter("vmisettlesrcbill.number", "in", VMISettleSrcBills);
        QFilter q3 = new QFilter("status", "=", "C"); // 审核通过；
        // 查询
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("pm_vmisettlemodel",
                //字段列表
                "vmisettlesrcbill,transferbill,suitorg,purinbill,"
                        + "totransferbillrule,topurinbillrule,tovmisettlesrcbillrule,plugin,isquoteprice,iscoverprice",
                //查询条件
                new QFilter[]{q1, q2,q3}
        );

        // The returned map is keyed by each scheme's primary key; callers here use only its
        // values.
        return loadFromCache;
    }

    /**
     * 转换为VMISettleModelInfo
     *
     * @param dyms  VMI结算动态对象信息
     * @return VMI结算解决方案信息实体集合   NotNull
     */
    @Deprecated
    public static Map<String, VMISettleModelInfo> convertModelInfo(Collection<DynamicObject> dyms) {
        Map<String, VMISettleModelInfo> VMISettleModelInfoMap = new HashMap<>(10);
        if (dyms == null || dyms.isEmpty()) {
            return VMISettleModelInfoMap;
        }

        // Null entries are skipped; several schemes for the same source bill collapse to whichever
        // comes last in iteration, and suit orgs are not read here.
        for (DynamicObject dyn : dyms) {
            if (dyn == null) {
                continue;
            }
            VMISettleModelInfo info = new VMISettleModelInfo();
            String VMISettleSrcBill = dyn.getString("vmisettlesrcbill.number");
            info.setVMISettleSrcBillEntity(VMISettleSrcBill);
            info.setTransferBillEntity(dyn.getString("transferbill.number"));
            info.setPurInBillEntity(dyn.getString("purinbill.number"));
            info.setToTransferBillRuleID(dyn.getString("totransferbillrule.id"));
            info.setToPurInBillRuleID(dyn.getString("topurinbillrule.id"));
            info.setToVMISettleSrcBillRuleID(dyn.getString("tovmisettlesrcbillrule.id"));
            info.setPlugin(dyn.getString("plugin"));
            info.setIsQuotePrice(dyn.getBoolean("isquoteprice"));
            VMISettleModelInfoMap.put(VMISettleSrcBill, info);
        }

        return VMISettleModelInfoMap;
    }

    /**
     * 根据VMI结算依据单据获取该单据对应的VMI结算方案信息；
     *
     * @param VMISettleSrcBill VMI结算依据单据标识
     * @param orgId 组织信息
     * @return VMI结算解决方案信息实体
     */
    public static VMISettleModelInfo getVMISettleModelInfoByOrg(String VMISettleSrcBill, Long orgId) {
        if (StringUtils.isBlank(VMISettleSrcBill)) {
            return null;
        }
        List<String> VMISettleSrcBills = new ArrayList<>(16);
        VMISettleSrcBills.add(VMISettleSrcBill);
        // Unlike getVMISettleModelInfo, this keeps every scheme for the bill and lets
        // getSuitVMISettleModelInfo choose by org.
        Map<String, List<VMISettleModelInfo>> vmiSettleModelInfoMap = getVMISettleModelInfoList(VMISettleSrcBills);
        if(vmiSettleModelInfoMap != null){
            return getSuitVMISettleModelInfo(vmiSettleModelInfoMap.get(VMISettleSrcBill), orgId);
        }
        return null;
    }

    /**
     * Picks the first scheme whose suit orgs contain orgId; otherwise the last scheme with no suit
     * orgs is the default, and null when neither exists. Example: schemes A{101}, B{}, C{102}
     * return C for org 102 and B for org 200.
     */
    public static VMISettleModelInfo getSuitVMISettleModelInfo(List<VMISettleModelInfo> vmiSettleModelInfo, Long orgId) {
        if (CollectionUtils.isEmpty(vmiSettleModelInfo)) {
            return null;
        }
        VMISettleModelInfo defaultVmiSettleModel = null;
        for (VMISettleModelInfo vmiSettleModel: vmiSettleModelInfo) {
            // getSuitOrgIds is used without a null check, so every scheme needs a set, as
            // convertModelInfoList provides.
            if (vmiSettleModel.getSuitOrgIds().contains(orgId)) {
                return vmiSettleModel; // 优先据匹配中的，均未匹配中调默认的
            }
            if (CollectionUtils.isEmpty(vmiSettleModel.getSuitOrgIds())) {
                defaultVmiSettleModel = vmiSettleModel;
            }
        }
        return defaultVmiSettleModel;
    }

    /**
     * 根据VMI结算依据单据获取该单据对应的VMI结算方案信息集合；
     *
     * @param VMISettleSrcBills  VMI结算依据单据标识集合
     * @return VMI结算解决方案信息实体集合
     */
    public static Map<String, List<VMISettleModelInfo>> getVMISettleModelInfoList(List<String> VMISettleSrcBills) {
        if (VMISettleSrcBills == null || VMISettleSrcBills.isEmpty()) {
            return null;
        }

        Map<Object, DynamicObject>  loadFromCache = querySettleModel(VMISettleSrcBills);

        int size = VMISettleSrcBills.size();
        Map<String,List<VMISettleModelInfo>> VMISettleModelInfoMap = new HashMap<>(size);
        if (loadFromCache == null || loadFromCache.isEmpty()) {
            return VMISettleModelInfoMap;
        }
        // 转换为实体对象信息
        return convertModelInfoList(loadFromCache.values());
    }

    /**
     * 转换为VMISettleModelInfo
     *
     * @param dyms  VMI结算动态对象信息
     * @return VMI结算解决方案信息实体集合   NotNull
     */
    public static Map<String, List<VMISettleModelInfo>> convertModelInfoList(Collection<DynamicObject> dyms) {
        Map<String, List<VMISettleModelInfo>> VMISettleModelInfoMap = new HashMap<>(10);
        if (dyms == null || dyms.isEmpty()) {
            return VMISettleModelInfoMap;
        }

        for (DynamicObject dyn : dyms) {
            if (dyn == null) {
                continue;
            }
            VMISettleModelInfo info = new VMISettleModelInfo();
            DynamicObjectCollection suitOrgs = dyn.getDynamicObjectCollection("suitorg");
            // Each suitorg row's fbasedataid.id is an org id; an empty collection gives an empty
            // set, which makes the scheme a default in getSuitVMISettleModelInfo.
            final Set<Long> orgIds = new HashSet<>(suitOrgs.size());
            suitOrgs.forEach(s-> orgIds.add(s.getLong("fbasedataid.id")));
            info.setSuitOrgIds(orgIds);
            String VMISettleSrcBill = dyn.getString("vmisettlesrcbill.number");
            info.setVMISettleSrcBillEntity(VMISettleSrcBill);
            info.setTransferBillEntity(dyn.getString("transferbill.number"));
            info.setPurInBillEntity(dyn.getString("purinbill.number"));
            info.setToTransferBillRuleID(dyn.getString("totransferbillrule.id"));
            info.setToPurInBillRuleID(dyn.getString("topurinbillrule.id"));
            info.setToVMISettleSrcBillRuleID(dyn.getString("tovmisettlesrcbillrule.id"));
            info.setPlugin(dyn.getString("plugin"));
            info.setIsQuotePrice(dyn.getBoolean("isquoteprice"));
            // Schemes are grouped per source bill number in load order, and that order decides
            // which match getSuitVMISettleModelInfo returns first.
            VMISettleModelInfoMap.computeIfAbsent(VMISettleSrcBill, k-> new ArrayList<>()).add(info);
        }

        return VMISettleModelInfoMap;
    }


}
