/*
 * Holds one settle run's inputs and intermediate ids as plain mutable fields, with no checks.
 * Getters hand back the stored references and setters keep what they are given without copying. A
 * list changed through a getter is therefore changed for everything holding this context. toString
 * renders it for log lines.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.vmi.business.pojo.VMISettleModelInfo;
import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * <p>Description: VMI 结算上下文</p>
 * One per (source bill entity, org) group. It carries the group's transfer bills, the settle
 * model and parameters, and the virtual bill ids the actions hand on to each other. The id lists
 * stay null until the generate action sets them.
 */
public class VMISettleContext {

    /** 待结算的物权转移单 */
    private List<DynamicObject> transferBill;

    /** 结算方式 */
    private VMISettleTypeEnum settleType;

    /** 物权转移单行id与单id */
    private Map<Long, Long> transferEntryIdAndBillIdMap;

    /** 结算模型 */
    private VMISettleModelInfo settleModelInfo;

    /** 结算参数，作为转换规则的变量，可以为空 */
    private Map<String, String> paramMap;

    /** 库存虚单实体 */
    private String invInEntity;

    /** 入库虚单实体 */
    private String purInEntity;

    /** 非内部交易的物权转移单行id与单id */
    private Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap;

    /** 非内部交易生成的入库虚单id */
    private List<Object> isNotInnerDealPurInIds;

    /** 生成的库存虚单id */
    private List<Object> invIds;

    /** 全部入库虚单id */
    private List<Object> allPurInIds;

    /**
     * toString reads each element's pk, so the list must not hold null elements when it is
     * printed.
     */
    public List<DynamicObject> getTransferBill() {
        return transferBill;
    }

    public void setTransferBill(List<DynamicObject> transferBill) {
        this.transferBill = transferBill;
    }

    /**
     * Kept as the enum, so toString prints the constant name, such as REALTIME, not its code "B".
     */
    public VMISettleTypeEnum getSettleType() {
        return settleType;
    }

    public void setSettleType(VMISettleTypeEnum settleType) {
        this.settleType = settleType;
    }

    /**
     * Entry id as key and bill id as value, the same shape as VMISettleParam's map.
     */
    public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
        return transferEntryIdAndBillIdMap;
    }

    public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
        this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
    }

    public VMISettleModelInfo getSettleModelInfo() {
        return settleModelInfo;
    }

    public void setSettleModelInfo(VMISettleModelInfo settleModelInfo) {
        this.settleModelInfo = settleModelInfo;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public String getInvInEntity() {
        return invInEntity;
    }

    public void setInvInEntity(String invInEntity) {
        this.invInEntity = invInEntity;
    }

    public String getPurInEntity() {
        return purInEntity;
    }

    public void setPurInEntity(String purInEntity) {
        this.purInEntity = purInEntity;
    }

    public Map<Long, Long> getIsNotInnerDealEntryIdAndBillIdMap() {
        return isNotInnerDealEntryIdAndBillIdMap;
    }

    public void setIsNotInnerDealEntryIdAndBillIdMap(Map<Long, Long> isNotInnerDealEntryIdAndBillIdMap) {
        this.isNotInnerDealEntryIdAndBillIdMap = isNotInnerDealEntryIdAndBillIdMap;
    }

    public List<Object> getIsNotInnerDealPurInIds() {
        return isNotInnerDealPurInIds;
    }

    public void setIsNotInnerDealPurInIds(List<Object> isNotInnerDealPurInIds) {
        this.isNotInnerDealPurInIds = isNotInnerDealPurInIds;
    }

    public List<Object> getInvIds() {
        return invIds;
    }

    public void setInvIds(List<Object> invIds) {
        this.invIds = invIds;
    }

    public List<Object> getAllPurInIds() {
        return allPurInIds;
    }

    /**
     * Each setter replaces the reference outright; a second call drops the earlier list instead of
     * merging it.
     */
    public void setAllPurInIds(List<Object> allPurInIds) {
        this.allPurInIds = allPurInIds;
    }

    /**
     * Bills are shown by id only, so log lines stay short.
     */
    @Override
    public String toString() {
        // Builds the bracketed id list from the bills' pk values. The separator is added only once
        // something follows "[", so pks 1 and 2 give "[1, 2]", and a null list gives "[]".
        StringBuilder billIds = new StringBuilder("[");
        if (transferBill != null) {
            for (DynamicObject bill : transferBill) {
                if (billIds.length() > 1) {
                    billIds.append(", ");
                }
                billIds.append(bill.getPkValue());
            }
        }
        billIds.append(']');
        // settleModelInfo is left out of the text, while the maps and id lists print whole through
        // their own toString.
        return "VMISettleContext{" +
            "transferBill=" + billIds +
            ", settleType=" + settleType +
            ", transferEntryIdAndBillIdMap=" + transferEntryIdAndBillIdMap +
            ", paramMap=" + paramMap +
            ", invInEntity='" + invInEntity + '\'' +
            ", purInEntity='" + purInEntity + '\'' +
            ", isNotInnerDealEntryIdAndBillIdMap=" + isNotInnerDealEntryIdAndBillIdMap +
            ", isNotInnerDealPurInIds=" + isNotInnerDealPurInIds +
            ", invIds=" + invIds +
            ", allPurInIds=" + allPurInIds +
            '}';
    }
}
