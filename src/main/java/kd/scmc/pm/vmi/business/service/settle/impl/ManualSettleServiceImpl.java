/*
 * Manual-settlement hooks for VMISettleService. Before settling, they delete earlier failed
 * records. They then overwrite each transfer entry's quantities, prices, tax amount and gift flag
 * with the values sent for that entry id in the entryinfo JSON parameter, so settlement uses the
 * submitted figures instead of the stored ones. If none of the selected records could be locked by
 * the mutex step, the result is marked failed with a message asking the user to try again later.
 */
package kd.scmc.pm.vmi.business.service.settle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.pm.vmi.business.service.settle.VMISettleService;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleParam;
import kd.scmc.pm.vmi.business.service.settle.pojo.VMISettleResult;

/**
 * @Description:手动结算执行服务类
 */
public class ManualSettleServiceImpl extends VMISettleService {

    private static final Log log = LogFactory.getLog(ManualSettleServiceImpl.class);

    /**
     * Fields copied from each entry's request data onto the entry. Each one is set on its own, so
     * their order does not matter.
     */
    private static List<String> fieldList = new ArrayList<>();

    static {
        fieldList.add("qty");// 数量
        fieldList.add("baseqty");//基本单位数量
        fieldList.add("auxqty");//辅助单位数量
        fieldList.add("price");//不含税单价
        fieldList.add("priceandtax");//含税单价
        fieldList.add("amountandtax");//有税金额
        fieldList.add("ispresent");//是否赠品
    }

    /**
     * 初始化结算前结算单据信息
     *
     * @param bills 结算信息数据体
     * @param settleParam 结算参数
     * @return 结算单据
     */
    @Override
    public DynamicObject[] beforeDoSettleAction(DynamicObject[] bills, VMISettleParam settleParam) {
        // 删除结算失败的记录
        deleteFailBill(settleParam);
        Map<String, String> param = settleParam.getParam();
        Map<Long, Map<String, Object>> entryIdAndQtyMap = getQtyMap(param);
        // 按参数中的分录信息回填分录字段
        for (DynamicObject bill : bills) {
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
            for (int i = billEntrys.size() - 1; i >= 0; i--) {
                DynamicObject entry = billEntrys.get(i);
                Long entryPkValue = (Long) entry.getPkValue();
                // qtyMap holds every field of fieldList, with null for any field absent from the
                // request, and each value overwrites the entry field of the same name.
                Map<String, Object> qtyMap = entryIdAndQtyMap.get(entryPkValue);
                for (Map.Entry<String, Object> mapEntry : qtyMap.entrySet()) {
                    String fieldKey = mapEntry.getKey();
                    Object qtyValue = mapEntry.getValue();
                    entry.set(fieldKey, qtyValue);
                }
            }
        }
        settleParam.setParam(param);
        return bills;
    }

    @Override
    protected void afterDoSettleAction(VMISettleResult vmiSettleResult) {

    }

    private Map<Long, Map<String, Object>> getQtyMap(Map<String, String> param) {
        // entryinfo is a JSON object keyed by entry id, and each value is an object of field
        // values. Keys are read through String.valueOf, so both text and numeric keys parse.
        String entryinfoString = param.get("entryinfo");
        Map<Long, Object> entryInfoMap = SerializationUtils.fromJsonString(entryinfoString, HashMap.class);
        Map<Long, Map<String, Object>> currentySettleQty = new HashMap<>(10);

        for (Map.Entry<Long, Object> entryInfo : entryInfoMap.entrySet()) {
            Map<String, Object> map = (Map<String, Object>) entryInfo.getValue();
            Map<String, Object> qtyMap = new HashMap<>(10);
            Long entryId = Long.parseLong(String.valueOf(entryInfo.getKey()));
            for (String qtyFieldKey : fieldList) {
                Object obj = map.get(qtyFieldKey);
                Object value = null;
                // Integer JSON numbers become BigDecimal for the decimal fields, and other values,
                // including null for a missing field, pass through unchanged. Example:
                // {"1001":{"qty":5}} gives entry 1001 a map with qty = BigDecimal 5 and the other
                // six fields null.
                if (obj instanceof Integer) {
                    value = new BigDecimal((Integer) obj);
                } else if (obj instanceof BigDecimal) {
                    value = (BigDecimal) obj;
                } else {
                    value = obj;
                }
                qtyMap.put(qtyFieldKey, value);
            }
            currentySettleQty.put(entryId, qtyMap);
        }
        return currentySettleQty;
    }

    @Override
    protected void afterMutexControl(Set<Long> addMutexSuccessIds) {
        // Only an empty set fails the run, and a partial lock leaves the result unchanged.
        if (addMutexSuccessIds.isEmpty()) {
            VMISettleResult result = getResult();
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("当前选中的待结算记录正在执行其他VMI操作，请稍后再试。", "ManualSettleServiceImpl_0", "scmc-pm-vmi", new Object[0]));
        }
    }
}
