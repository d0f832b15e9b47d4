/*
 * Static helpers for VMI settlement, in three independent groups that share only the constants and
 * logger. First, the retry check reads settlement records, groups their entry rows by settle lot
 * number, and checks each batch of lots. A lot is kept only if every bill id it references still
 * exists in its entity. Second, the quote path fetches prices for transfer bills and writes each
 * result into the matching entry field. It then fills zero tax rates from bd_taxrate and
 * recomputes prices and amountandtax. Third, updateSettleUser copies each transfer bill's auditor
 * onto the user fields of its downstream bills.
 */
package kd.scmc.pm.vmi.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.scmc.pm.business.helper.AmountHelper;
import kd.scmc.pm.business.pojo.AmountInfo;
import kd.scmc.pm.enums.DiscountTypeEnum;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMIVirtualBillMapping;
import kd.scmc.pm.vmi.common.utils.CommonUtil;

public class VMISettleRetryHelper {

    /**
     * Used by quoteByBills and updateSettleUser to record exceptions that they catch and do not
     * rethrow.
     */
    private static final Log logger = LogFactory.getLog(VMISettleRetryHelper.class);

    /**
     * Separator inside price result keys, which calRowAmountInfo matches by the prefix
     * billId$$entryId$$.
     */
    private static final String QUOTSIGN = "$$";
    /**
     * Regex form of the separator for String.split, because $ is a regex metacharacter and an
     * unescaped "$$" would not split the key.
     */
    private static final String QUOTSIGN_SPLIT = "\\$\\$";
    /**
     * Currency field holding the amount precision used when recalculating entry amounts.
     */
    private static final String CUR_AMTPRECISION = "amtprecision";

    /**
     * 查询VMI结算记录，获取可重新结算的结算批次号
     * @param qFilters
     * @return 满足条件的数据，根据结算批次号过滤
     */
    public static HashSet<String> queryVMISRAndGetSettleLotNo(List<QFilter> qFilters){
        // Holds the lots that pass the check; it stays empty when there are no filters or no
        // matching records.
        HashSet<String> settleLotSet = new HashSet<>(10);
        // Without filters the method returns at once, so the settlement record table is never
        // queried unfiltered.
        if(qFilters == null || qFilters.size() == 0) {
            return settleLotSet;
        }
        QFilter[] qft = qFilters.toArray(new QFilter[qFilters.size()]);
        // One row comes back per record entry; the aliases in getQueryVMISRFieldKeys let
        // buildVMIInfoMap read the columns by their short names.
        DataSet recordDataSet = QueryServiceHelper.queryDataSet("VMISettleRetryHelp.queryVMISRAndGetSettleLotNo", "pm_vmisettlerecord", getQueryVMISRFieldKeys(), qft, "billentry.srcbillform,settlelotno");

        // 组装成需要的数据
        Map<String,VMIVirtualBillMapping> recordMap = buildVMIInfoMap(recordDataSet);
        // The DataSet is closed only after buildVMIInfoMap has iterated it fully.
        recordDataSet.close();
        if(recordMap.isEmpty()){
            return settleLotSet;
        }

        // 分批处理
        List<Map<String,VMIVirtualBillMapping>> partition = CommonUtil.partition(recordMap, 100);// recordMap 分批
        for(int i = 0;i < partition.size();i++){
            Map<String,VMIVirtualBillMapping> oneBatch = partition.get(i);
            // canRetrySettleLot removes failing lots from the batch and returns the keys that
            // remain.
            settleLotSet.addAll(canRetrySettleLot(oneBatch));
        }
        return settleLotSet;
    }

    /**
     * The billentry fields are aliased to plain names; buildVMIInfoMap depends on these exact
     * aliases.
     */
    private static String getQueryVMISRFieldKeys(){
        return "id,settlelotno,billentry.purinbillentity as purinbillentity,billentry.purinbillid as purinbillid,billentry.invbillentity as invbillentity ,billentry.invbillid as invbillid";
    }


    /**
     * Folds entry rows into one mapping per settle lot. For example, two rows of lot L1 with
     * invbillid 11 and 12 give one mapping whose inventory ids are 11 and 12.
     */
    private static Map<String,VMIVirtualBillMapping> buildVMIInfoMap(DataSet recordDataSet){
        Map<String,VMIVirtualBillMapping> recordMap = new HashMap<>(10);

        // 遍历结果集，组装数据
        for (Row row : recordDataSet) {
            String settleLotNo = row.getString("settlelotno");// 结算批次号
            VMIVirtualBillMapping virtualBillMapping = recordMap.get(settleLotNo);// 查询map， 将组合相同结算批次的数据扩展在一个map扩展
            // A mapping is created the first time a lot number is seen; later rows of that lot
            // extend it.
            if(virtualBillMapping == null){
                virtualBillMapping = new VMIVirtualBillMapping();
            }

            // 分录扩展单据id 表id map
            String purInEntity = row.getString("purinbillentity");
            Long purInBillId = row.getLong("purinbillid");
            String invEntity = row.getString("invbillentity");
            Long invBillId = row.getLong("invbillid");

            // The entity names are overwritten on each row, so a lot keeps the names from its last
            // row while its ids accumulate across all rows.
            virtualBillMapping.setInvEntity(invEntity);
            virtualBillMapping.setPurInEntity(purInEntity);
            virtualBillMapping.addInvBillId(invBillId);
            virtualBillMapping.addPurInBillId(purInBillId);

            // Putting the mapping again is harmless for an existing lot and is what stores a newly
            // created one.
            recordMap.put(settleLotNo,virtualBillMapping);
        }

        return recordMap;
    }

    /**
     * 校验一组vmi信息是否可以重新进行结算
     *      原因：结算之后基础单据有可能被逆审、提交、打回重新提交等操作
     * @param oneBatch
     * @return 可以重新结算的结算批次号
     */
    private static HashSet<String> canRetrySettleLot(Map<String,VMIVirtualBillMapping> oneBatch){
        // A lot fails if any of its inventory or purchase-in bill ids is in the invalid set
        // returned for its entity.
        HashSet<String> result = new HashSet<>(10);
        // All ids of the batch are merged per entity, so each entity is queried once per batch
        // rather than once per lot.
        Map<String, HashSet<Long>> entityAndBillIdMap = getEntityAndBillIdMap(oneBatch);
        Map<String, HashSet<Long>> invalidBillIds = queryVirBill(entityAndBillIdMap);// 有问题的虚拟单 记录
        // Failing lots are removed through the iterator, which avoids a
        // ConcurrentModificationException. This changes the batch map passed in.
        Iterator<Map.Entry<String, VMIVirtualBillMapping>> iterator = oneBatch.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, VMIVirtualBillMapping> entry = iterator.next();
            VMIVirtualBillMapping value = entry.getValue();
            String invEntity = value.getInvEntity();
            List<Long> invBillIds = value.getInvBillIds();
            String purInEntity = value.getPurInEntity();
            List<Long> purInBillIds = value.getPurInBillIds();
            // A null set means every id of that entity was found, so that side cannot disqualify
            // the lot.
            HashSet<Long> invalidInvBillIds = invalidBillIds.get(invEntity);
            HashSet<Long> invalidPurInBillIds = invalidBillIds.get(purInEntity);

            // 查询此集合的虚拟单与无效虚拟单的交集，也就是无效虚拟单的集合，若不为空集合说明不能再次结算。
            if((invalidInvBillIds != null && !invalidInvBillIds.isEmpty() && hasInvalidBillId(invBillIds, invalidInvBillIds)) ||
                    (invalidPurInBillIds != null && !invalidPurInBillIds.isEmpty() && hasInvalidBillId(purInBillIds, invalidPurInBillIds))){
                // Example: lot L1 has inventory ids 11 and 12, and 12 no longer exists, so the
                // invalid set is {12} and L1 is dropped here.
                iterator.remove();// 若交集存在，则该批不能结算。
            }
        }
        // The lots left in the batch after removal are the ones that can be settled again.
        result.addAll(oneBatch.keySet());
        return result;
    }

    private static Map<String, HashSet<Long>> queryVirBill(Map<String,HashSet<Long>> entityAndBillIdMap){
        // Maps each entity name to the ids that could not be confirmed; entities whose ids were
        // all found get no key.
        Map<String, HashSet<Long>> result = new HashMap<>(10);
        for(Map.Entry<String, HashSet<Long>> entry : entityAndBillIdMap.entrySet()){
            String entity = entry.getKey();
            HashSet<Long> billIds = entry.getValue();
            // A blank entity name cannot be queried, so all of its ids are reported as invalid.
            // Any lot with ids under that entity then fails.
            if(StringUtils.isBlank(entity)){
                result.put(entity,billIds);
            }else{
                QFilter filter = new QFilter("id","in",billIds);
                DynamicObjectCollection id = QueryServiceHelper.query(entity, "id", new QFilter[]{filter});
                // The initial capacity is sized for HashMap's default 0.75 load factor relative to
                // the number of rows returned.
                List<Long> billIds4DB = new ArrayList<>((int)(id.size()/0.75 + 1));
                id.forEach(dym -> {billIds4DB.add(dym.getLong("id"));});
                // This removes the found ids from the set built by getEntityAndBillIdMap, in
                // place. Example: ids {11,12,13} with 11 and 13 found leaves {12}.
                billIds.removeAll(billIds4DB);
                if(!billIds.isEmpty()){
                    result.put(entity,billIds);
                }
            }
        }
        return result;
    }

    /**
     * 判断虚拟单id是否包含在无效单据id内
     * @param virBillIds
     * @param invalidBillIds
     * @return
     */
    private static boolean hasInvalidBillId(List<Long> virBillIds,HashSet<Long> invalidBillIds){
        // A lot with no ids on one side is never rejected because of that side.
        if(virBillIds == null || virBillIds.isEmpty()){
            return false;
        }
        for(Long virBillId : virBillIds){
            if(invalidBillIds.contains(virBillId)){
                return true;
            }
        }
        return false;
    }

    /**
     * 根据单据表id分组
     * @param oneBatch
     * @return
     */
    private static Map<String, HashSet<Long>> getEntityAndBillIdMap(Map<String, VMIVirtualBillMapping> oneBatch){
        // Builds the union of bill ids per entity across the batch. If the inventory and
        // purchase-in entity names are equal, both id lists go into one shared set.
        Map<String, HashSet<Long>> entityAndBillIdMap = new HashMap<>(10);
        if(oneBatch == null || oneBatch.isEmpty()){
            return entityAndBillIdMap;
        }

        for(VMIVirtualBillMapping mapping : oneBatch.values()){
            String invEntity = mapping.getInvEntity();
            List<Long> invBillIds = mapping.getInvBillIds();
            List<Long> purInBillIds = mapping.getPurInBillIds();
            String purInEntity = mapping.getPurInEntity();

            HashSet<Long> allInvBillIds = entityAndBillIdMap.get(invEntity);
            if(allInvBillIds == null){
                allInvBillIds = new HashSet<>(10);
            }
            allInvBillIds.addAll(invBillIds);
            entityAndBillIdMap.put(invEntity,allInvBillIds);

            HashSet<Long> allPurInBillIds = entityAndBillIdMap.get(purInEntity);
            if(allPurInBillIds == null){
                allPurInBillIds = new HashSet<>(10);
            }
            allPurInBillIds.addAll(purInBillIds);
            entityAndBillIdMap.put(purInEntity,allPurInBillIds);
        }
        return entityAndBillIdMap;
    }

    // 报价后按报价结果重新计算分录金额
    public static void quoteAndCalAmount(Map<Long, List<DynamicObject>> map, VMISettleModelInfo modelInfo){
        // Null or empty input and a model with quoting switched off both leave the entries
        // unchanged.
        if(map == null || modelInfo == null || map.isEmpty()){
            return;
        }
        if(!modelInfo.getIsQuotePrice()){// 判断是否需要报价
            return;
        }

        // 进行报价
        Map<String, Object> resultMap = new HashMap<>();
        quoteByBills(map,resultMap);
        // When no quote succeeded, or fetching threw, nothing is recalculated.
        if(resultMap.isEmpty()){
            return;
        }
        // Tax rates for zero-rate entries are loaded once here, rather than once per entry inside
        // calAmount.
        Map<Long, BigDecimal> allTaxRate = getAllTaxRateIdAndRate(map);
        for(List<DynamicObject> values : map.values()){
            for(DynamicObject bill : values){
                if(bill == null){
                    // A null bill stops processing of the rest of that list, although the
                    // remaining lists are still processed.
                    break;
                }
                Long id = (Long)bill.getPkValue();

                // 币别金额精度
                DynamicObject settlecurrency = bill.getDynamicObject("settlecurrency");
                // A bill without a settlement currency is calculated with an amount precision of
                // 10.
                int amtPrecision = (settlecurrency == null ? 10 : settlecurrency.getInt(CUR_AMTPRECISION));

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entrys){
                    // Every entry is recalculated, including entries that have no quote key,
                    // because calAmount runs after the key matching.
                    calRowAmountInfo(id,entry,resultMap,amtPrecision,allTaxRate);
                }
            }
        }

    }

    /**
     * 批量报价，收集报价成功的结果
     *
     **/
    private static void quoteByBills(Map<Long, List<DynamicObject>> map,Map<String, Object> resultMap) {
        // Any exception from price fetching is logged and not rethrown, so callers see only an
        // empty or partly filled resultMap.
        try {
            Map<Long, Map<String, Object>> priceResult =
                    FetchPriceHelper.integrationFetchPrice(map, "pm_transferbill", new HashMap<String, Object>());
            if(priceResult!=null){
                priceResult.forEach((k, v) -> {
                    // A bill's result counts only when its "success" value is Boolean true. Its
                    // keys, including "success" itself, are merged into one map; the bill and
                    // entry prefix keeps the field keys distinct.
                    if (v!=null && !v.isEmpty() && v.get("success") instanceof Boolean && (Boolean) v.get("success")){
                        resultMap.putAll(v);
                    }
                });
            }
        }catch (Exception e){
            logger.error("mpscmm-msbd : fetchPriceHelper exception --> ", e);
        }
    }

    /**
     * 获取税率为0的分录所引用税率的实际税率
     * @return map 税id-税率map
     */
    private static Map<Long,BigDecimal> getAllTaxRateIdAndRate(Map<Long, List<DynamicObject>> billMap){
        // Only entries whose taxrate is zero contribute ids, because calAmount replaces only zero
        // rates.
        Set<Long> taxRateIds = new HashSet<>(16);
        for(List<DynamicObject> values : billMap.values()){
            for(DynamicObject bill : values){
                if(bill == null){
                    continue;
                }
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                for(DynamicObject entry : entrys){
                    Object taxRateId = entry.get("taxrateid");
                    BigDecimal taxRate = entry.getBigDecimal("taxrate");
                    if(taxRateId != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) == 0){
                        Long taxId = null;
                        // The tax rate reference may hold a loaded object or a bare Long id, so
                        // both forms are handled.
                        if(taxRateId instanceof DynamicObject){
                            taxId = (Long)((DynamicObject)taxRateId).getPkValue();
                        }else if(taxRateId instanceof Long){
                            taxId = (Long) taxRateId;
                        }
                        taxRateIds.add(taxId);
                    }
                }
            }
        }
        Map<Long,BigDecimal> map = new HashMap<>(10);
        if(taxRateIds.isEmpty()){
            return map;
        }
        QFilter filter = new QFilter("id","in",taxRateIds);
        // Loads the referenced tax rates in one call; the returned map is keyed by primary key,
        // which is cast to Long below.
        Map<Object, DynamicObject> taxRateMap = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id,taxrate", filter.toArray());
        if(taxRateMap == null || taxRateMap.isEmpty()){
            return map;
        }
        taxRateMap.entrySet().forEach(entry -> {
            map.put((Long)entry.getKey(), entry.getValue().getBigDecimal("taxrate"));
        });
        return map;
    }

    private static void calRowAmountInfo(Long id,DynamicObject entry,Map<String, Object> resultMap,int amtPrecision,Map<Long, BigDecimal> allTaxRate){
        if(id == null || entry == null || resultMap == null || entry.getPkValue() == null){
            return;
        }
        Long entryId = (Long)entry.getPkValue();
        // Every result key is scanned for every entry, so the cost grows with the number of result
        // keys times the number of entries.
        for(Map.Entry<String, Object> entrySet : resultMap.entrySet()){
            String key = entrySet.getKey();
            Object value = entrySet.getValue();
            // 单据id + 分录id仅作为数据前缀判断数据是否匹配
            StringBuilder keyStr = new StringBuilder();
            // The trailing separator stops entry 2 from matching keys of entry 23. For example,
            // the prefix "100$$2$$" does not occur in "100$$23$$price".
            keyStr.append(id).append(QUOTSIGN).append(entryId).append(QUOTSIGN);
            if(key == null || !key.contains(keyStr.toString())){// 数据前缀是否匹配？
                continue;
            }

            // 按$$分割，最后一段为报价字段
            String[] split = key.split(QUOTSIGN_SPLIT);
            if(split == null || split.length <= 0){// $$分割后无数据，跳出不塞值
                continue;
            }
            String field = split[split.length - 1];
            // The iscover key is not written to the entry; every other non-blank last segment is
            // used as a field name.
            if(StringUtils.isNotBlank(field) && !"iscover".equals(field)){
                entry.set(field,value);// 将报价结果赋值到分录字段
            }

        }
        // Amounts are recalculated only after all quoted fields are written, so they use the
        // quoted price or tax values.
        calAmount(entry,amtPrecision, allTaxRate);
    }

    private static void calAmount(DynamicObject entry,int currencyAmtPrecision, Map<Long, BigDecimal> allTaxRate){
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal price = entry.getBigDecimal("price");
        Boolean isTax = entry.getBoolean("istax");// 是否含税
        BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
        BigDecimal taxRate = entry.getBigDecimal("taxrate");

        Object taxRateId = entry.get("taxrateid");
        // 税率为0时，按税率id查询到的税率补全
        if(taxRateId != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) == 0){
            Long taxId = null;
            if(taxRateId instanceof DynamicObject){
                taxId = (Long)((DynamicObject)taxRateId).getPkValue();
            }else if(taxRateId instanceof Long){
                taxId = (Long) taxRateId;
            }
            BigDecimal queryTaxRate = allTaxRate.get(taxId);
            if(queryTaxRate != null){
                taxRate = queryTaxRate;
                entry.set("taxrate",taxRate);
            }
        }

        boolean isPresent = entry.getBoolean("ispresent");// 是否赠品

        AmountInfo amountInfo = new AmountInfo();
        amountInfo.setTax(isTax);
        amountInfo.setQty(qty);
        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setTaxRate(taxRate);
        // Unit price precision is fixed at 10, while the amount precision comes from the bill's
        // currency.
        amountInfo.setSettlePricePrecision(10);
        amountInfo.setSettleAmtPrecision(currencyAmtPrecision);

        // Gift lines are given a discount-rate type with a rate of 100 before AmountHelper
        // calculates them.
        if(isPresent){// 若是赠品，则折扣类型、折扣率赋值
            amountInfo.setDiscountRate(new BigDecimal("100"));
            amountInfo.setDiscountType(DiscountTypeEnum.DISRATE.getValue());
        }

        amountInfo = AmountHelper.getAmount(amountInfo);

        // The price the entry was quoted in stays as input. A tax-inclusive entry gets its net
        // price derived, and a tax-exclusive entry gets its tax-inclusive price derived.
        if(isTax){// 含税
            entry.set("price",amountInfo.getPrice());
        }else {// 不含税
            entry.set("priceandtax",amountInfo.getPriceAndTax());
        }

        BigDecimal amountAndTax = amountInfo.getAmountAndTax();
        // Only amountandtax is written back among the amounts; any other values AmountHelper
        // computes are not stored here.
        entry.set("amountandtax", amountAndTax);
    }

    /**
     * 将下游单据的创建人、修改人(已审核时含审核人)更新为源单审核人
     * @param transferBillIds
     */
    public static void updateSettleUser(List<Long> transferBillIds){
        // One try block covers all batches. A failure logs and skips the remaining batches, while
        // groups already saved stay saved.
        try{
            // Transfer bill ids are handled 5000 at a time, for both the auditor query and the
            // link lookup.
            List<List<Long>> sidPartitions = CommonUtil.partition(transferBillIds, 5000);
            // Caches the entity number for each main table id across batches, so each table
            // definition is loaded once.
            Map<Long,String> idToEntityNumber = new HashMap<>(8);
            for(List<Long> sids : sidPartitions){
                QFilter qFilter = new QFilter("id","in",sids);
                Map<Long, Long> idToAuditor = new HashMap<>(sids.size());
                Map<String, Map<Long, Long>> entityAuditorMap = new HashMap<>(8);
                try(DataSet rows = QueryServiceHelper.queryDataSet("getTransBillInfo",
                        "pm_transferbill","id,auditor",
                        qFilter.toArray(),null
                );) {
                    // The auditor of each transfer bill is looked up below by the source bill id
                    // of each link row.
                    rows.forEach(row -> idToAuditor.put(row.getLong("id"),row.getLong("auditor")));
                }
                List<BFRow> bfRows = BFTrackerServiceHelper.loadBillLinkDown("pm_transferbill", sids.toArray(new Long[0]),
                        true);
                if(bfRows == null || bfRows.isEmpty()){
                    continue;
                }
                bfRows.forEach(s ->{
                    // The source id selects the auditor, and the target bill id from getId becomes
                    // the key of the bill to update.
                    Long billId = s.getSId().getBillId();
                    Long mainTableId = s.getId().getMainTableId();
                    String entityNumber = idToEntityNumber.get(mainTableId);
                    // A table's entity number is resolved from metadata only when the cache has
                    // none.
                    if(StringUtils.isBlank(entityNumber)){
                        TableDefine tableDefine = EntityMetadataCache.loadTableDefine(mainTableId);
                        if(tableDefine != null){
                            entityNumber = tableDefine.getEntityNumber();
                            idToEntityNumber.put(mainTableId,entityNumber);
                        }
                    }
                    // Downstream bills are grouped by entity so that each entity is loaded and
                    // saved in one call. If one target links to several sources, the last source's
                    // auditor is kept.
                    entityAuditorMap.
                            computeIfAbsent(entityNumber,k -> new HashMap<>(256))
                            .put(s.getId().getBillId(), idToAuditor.get(billId));
                });
                for(Map.Entry<String,Map<Long,Long>> entry : entityAuditorMap.entrySet()){
                    String entityNumber = entry.getKey();
                    Map<Long, Long> needUpdateValue = entry.getValue();
                    if( (null == needUpdateValue) || (needUpdateValue.isEmpty())){
                        continue;
                    }
                    QFilter idQFilter = new QFilter("id","in",needUpdateValue.keySet());
                    DynamicObject[] bills = BusinessDataServiceHelper.load(entityNumber,
                            "id,billstatus,creator,modifier,lastupdateuser,auditor", idQFilter.toArray());
                    for(DynamicObject bill : bills){
                        String billStatus = bill.getString("billstatus");
                        Long updateUserId = needUpdateValue.get(bill.getLong("id"));
                        bill.set("creator",updateUserId);
                        bill.set("modifier",updateUserId);
                        bill.set("lastupdateuser",updateUserId);
                        // Only bills with status "C" also get their auditor replaced; all loaded
                        // bills get creator, modifier and lastupdateuser.
                        if("C".equals(billStatus)){
                            bill.set("auditor",updateUserId);
                        }
                    }
                    // Saves each entity group right away, before the next group is processed.
                    SaveServiceHelper.update(bills);
                }
            }
        }catch (Exception e){
            logger.error("updateSettleUser error",e);
        }
    }
}
