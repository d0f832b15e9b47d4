/*
 * Checks that each generated bill row carries the same header organization and the same five
 * inventory dimensions as the purchase-in row it was made from, with rows paired through
 * srcbillentryid. validatePair first indexes the purchase-in rows and their bills by
 * srcbillentryid. It then walks the generated rows, finds each one's source row, and compares the
 * header org first and then five reference fields picked per entity by getDimensionFields.
 * buildValidateSelectFields builds the property list that bills should be loaded with so that
 * these fields are present. isConsistencyValidateEnabled reads its parameter once and keeps it in
 * a static field shared by every caller.
 */
package kd.scmc.pm.vmi.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.pm.vmi.business.pojo.VMIValidateResult;

/**
 * VMI虚拟单据维度校验工具类
 *
 * <p>校验规则：源单与生成单之间通过 srcbillentryid 分组后，
 * 校验源单头组织与生成单头组织一致，且源单行维度与生成单行维度一致。</p>
 *
 * <p>维度一致：两边 ref 类型字段ID要么都为NULL，要么都为非NULL且值相等。</p>
 *
 * <p>调用方可选通过 {@link #isConsistencyValidateEnabled()} 判断是否启用校验。</p>
 */
public class VMIVirtualBillValidator {

    /**
     * The same key is used to read the header org and to build the select list, so the loaded
     * property and the compared property stay the same.
     */
    private static final String ORG = "org";
    private static final String SRCBILLENTRYID = "srcbillentryid";

    /**
     * Null means not loaded yet; once set, the shown code never resets it, so a later change to
     * the parameter is not seen while this class stays loaded.
     */
    private static Boolean consistencyValidateCache;

    /**
     * 校验参数开关是否启用（im_invdbparam.ism_consistvalidate）。
     * 带进程级缓存，加载失败默认返回 true（严格校验）。
     *
     * @return true 表示启用校验
     */
    public static boolean isConsistencyValidateEnabled() {
        // Only the first call that finds the cache empty queries the parameter table.
        if (consistencyValidateCache != null) {
            return consistencyValidateCache;
        }
        boolean enabled = queryConsistencyValidateFromDb();
        consistencyValidateCache = enabled;
        return enabled;
    }

    /**
     * Reads the im_invdbparam row whose key is ism_consistvalidate and parses its value; a thrown
     * exception, a missing row or an empty value all yield true.
     */
    private static boolean queryConsistencyValidateFromDb() {
        String paramValue = null;
        try {
            QFilter filter = new QFilter("key", "=", "ism_consistvalidate");
            Map<Object, DynamicObject> params =
                    BusinessDataServiceHelper.loadFromCache("im_invdbparam", "key,value", filter.toArray());
            if (params != null && !params.isEmpty()) {
                // If several rows match, whichever the map iterates first is used.
                DynamicObject param = params.values().iterator().next();
                paramValue = param.getString("value");
            }
        } catch (Exception e) {
            // 加载失败默认启用严格校验
            return true;
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" gives
        // true while "1" or "yes" gives false.
        if (StringUtils.isNotEmpty(paramValue)) {
            return Boolean.parseBoolean(paramValue);
        }
        // 参数不存在或为空，默认走严格校验
        return true;
    }

    /**
     * 校验一对源单与生成单是否满足维度条件
     *
     * @param purInBills  采购入库源单列表（一对中的多张）
     * @param invBills    其他虚拟入库单或调拨入库单列表（一对中的多张）
     * @param purInEntity 采购入库实体Number
     * @param invInEntity 虚拟入库或调拨入库实体Number
     * @return 校验结果，失败时包含所失败源单/生成单的ID集合
     */
    public static VMIValidateResult validatePair(List<DynamicObject> purInBills,
                                                  List<DynamicObject> invBills,
                                                  String purInEntity,
                                                  String invInEntity) {
        // With nothing on either side, the same no-argument result is returned as when no mismatch
        // is found.
        if (purInBills == null || purInBills.isEmpty() || invBills == null || invBills.isEmpty()) {
            return new VMIValidateResult();
        }
        // The two arrays are positional: index i of purFields is always compared with index i of
        // invFields, so both must list the dimensions in the same order.
        String[] purFields = getDimensionFields(purInEntity);
        String[] invFields = getDimensionFields(invInEntity);

        // Both maps share the srcbillentryid key, so a generated row can reach its source row and
        // that row's bill header in one lookup each.
        Map<Long, DynamicObject> srcEntryIdToPurBill = new HashMap<>();
        Map<Long, DynamicObject> srcEntryIdToPurEntry = new HashMap<>();

        for (DynamicObject purBill : purInBills) {
            DynamicObjectCollection purEntries = purBill.getDynamicObjectCollection("billentry");
            if (purEntries == null) {
                continue;
            }
            for (DynamicObject purEntry : purEntries) {
                // Rows with a null or zero link are skipped; if two purchase-in rows share one
                // srcbillentryid, the later one overwrites the earlier in both maps.
                Long srcEntryId = purEntry.getLong(SRCBILLENTRYID);
                if (srcEntryId == null || srcEntryId == 0L) {
                    continue;
                }
                srcEntryIdToPurBill.put(srcEntryId, purBill);
                srcEntryIdToPurEntry.put(srcEntryId, purEntry);
            }
        }

        // No linked purchase-in rows means nothing can be paired, so the check passes.
        if (srcEntryIdToPurEntry.isEmpty()) {
            return new VMIValidateResult();
        }

        // Sets keep each ID once, so a bill with several bad rows is reported once, while
        // failEntryIds keeps one entry per failing link.
        Set<Object> failPurBillIds = new HashSet<>();
        Set<Object> failInvBillIds = new HashSet<>();
        Set<Long> failEntryIds = new HashSet<>();

        for (DynamicObject invBill : invBills) {
            DynamicObjectCollection invEntries = invBill.getDynamicObjectCollection("billentry");
            if (invEntries == null) {
                continue;
            }
            for (DynamicObject invEntry : invEntries) {
                Long srcEntryId = invEntry.getLong(SRCBILLENTRYID);
                if (srcEntryId == null || srcEntryId == 0L) {
                    continue;
                }
                // Generated rows whose source link has no match in purInBills are ignored rather
                // than failed.
                DynamicObject purEntry = srcEntryIdToPurEntry.get(srcEntryId);
                if (purEntry == null) {
                    continue;
                }
                DynamicObject purBill = srcEntryIdToPurBill.get(srcEntryId);

                // 头组织校验
                if (!Objects.equals(getOrgPkValue(purBill), getOrgPkValue(invBill))) {
                    failPurBillIds.add(purBill.getPkValue());
                    failInvBillIds.add(invBill.getPkValue());
                    failEntryIds.add(srcEntryId);
                    continue;
                }

                // 行维度校验：owner, keeper, warehouse, invtype, invstatus
                if (!Objects.equals(getRefPkValue(purEntry, purFields[0]), getRefPkValue(invEntry, invFields[0]))
                        || !Objects.equals(getRefPkValue(purEntry, purFields[1]), getRefPkValue(invEntry, invFields[1]))
                        || !Objects.equals(getRefPkValue(purEntry, purFields[2]), getRefPkValue(invEntry, invFields[2]))
                        || !Objects.equals(getRefPkValue(purEntry, purFields[3]), getRefPkValue(invEntry, invFields[3]))
                        || !Objects.equals(getRefPkValue(purEntry, purFields[4]), getRefPkValue(invEntry, invFields[4]))) {
                    failPurBillIds.add(purBill.getPkValue());
                    failInvBillIds.add(invBill.getPkValue());
                    failEntryIds.add(srcEntryId);
                }
            }
        }

        // All three sets are always filled together, so checking one set is enough to tell whether
        // any row failed.
        if (failPurBillIds.isEmpty()) {
            return new VMIValidateResult();
        }
        // One message covers every mismatch; it does not say which dimension or org differed.
        String errMsg = buildDimensionErrorMsg();
        return new VMIValidateResult(errMsg, failPurBillIds, failInvBillIds, failEntryIds);
    }

    /**
     * 构建维度校验失败的错误信息
     */
    private static String buildDimensionErrorMsg() {
        // loadKDString returns the text for the given resource ID and project, with the Chinese
        // string as its fallback.
        return ResManager.loadKDString("库存维度校验失败：生成虚单的库存组织、货主、保管者、仓库、库存类型、库存状态需保持统一，请调整BOTP后再重新结算。",
                "PM-W-887435", "scmc-pm-vmi", new Object[0]);
    }

    /**
     * 获取分录行中 ref 字段的主键值
     *
     * @param entry 分录行
     * @param fieldKey 字段标识
     * @return 主键值，为NULL时返回null
     */
    private static Object getRefPkValue(DynamicObject entry, String fieldKey) {
        // An empty reference gives null, so an empty field matches only another empty field.
        DynamicObject ref = entry.getDynamicObject(fieldKey);
        return ref == null ? null : ref.getPkValue();
    }

    /**
     * 获取单据头组织的主键值
     *
     * @param bill 单据
     * @return 组织PK，为NULL时返回null
     */
    private static Object getOrgPkValue(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject(ORG);
        return org == null ? null : org.getPkValue();
    }

    /**
     * 构建校验所需的 selectProperties 字段列表
     *
     * @param entityNumber 实体Number
     * @return 逗号分隔的字段列表
     */
    public static String buildValidateSelectFields(String entityNumber) {
        // For im_purinbill this yields
        // "org,billentry.srcbillentryid,billentry.owner,billentry.keeper,billentry.warehouse,billentry.invtype,billentry.invstatus".
        // Pass the same entity number later given to validatePair so that every compared field
        // gets loaded.
        String[] fields = getDimensionFields(entityNumber);
        StringBuilder sb = new StringBuilder(128);
        sb.append(ORG).append(',').append("billentry.").append(SRCBILLENTRYID);
        for (String field : fields) {
            sb.append(',').append("billentry.").append(field);
        }
        return sb.toString();
    }

    /**
     * 获取维度字段
     *
     * @param entityNumber 实体Number
     * @return [owner, keeper, warehouse, invtype, invstatus] 对应的字段
     */
    private static String[] getDimensionFields(String entityNumber) {
        // Any entity number other than the two named ones, including null, gets the third field
        // set.
        if ("im_purinbill".equals(entityNumber)) {
            // 采购入库：owner/keeper/warehouse/invtype/invstatus
            return new String[] { "owner", "keeper", "warehouse", "invtype", "invstatus" };
        } else if ("im_transdirbill".equals(entityNumber)) {
            // 调拨入库：outowner/outkeeper/outwarehouse/outinvtype/outinvstatus
            return new String[] { "outowner", "outkeeper", "outwarehouse", "outinvtype", "outinvstatus" };
        } else {
            // 虚拟入库：outowner/outkeeper/warehouse/outinvtype/outinvstatus
            return new String[] { "outowner", "outkeeper", "warehouse", "outinvtype", "outinvstatus" };
        }
    }
}
