/*
 * Carries one settle request: the type chosen at construction, which entries of which transfer
 * bills to settle, and optional extra parameters. Only the type is fixed. Both maps start null and
 * are stored without copying.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleTypeEnum;

/**
 * <p>Description: VMI 结算参数</p>
 * The settle type is fixed at construction. The entry map holds transfer bill entry id → bill id,
 * and the param map carries settledate (epoch ms), entryinfo (JSON), updateOpUser and customparam.
 */
public class VMISettleParam {

    /** 结算方式 */
    private VMISettleTypeEnum settleType;

    /** 物权转移单行id与单id */
    private Map<Long, Long> transferEntryIdAndBillIdMap;

    /** 结算附加参数，可以为空 */
    private Map<String, String> param;

    /**
     * The type is not checked here; VMISettleFactory returns no service for a null type.
     */
    public VMISettleParam(VMISettleTypeEnum settleType) {
        this.settleType = settleType;
    }

    public VMISettleTypeEnum getSettleType() {
        return settleType;
    }

    public Map<Long, Long> getTransferEntryIdAndBillIdMap() {
        return transferEntryIdAndBillIdMap;
    }

    public void setTransferEntryIdAndBillIdMap(Map<Long, Long> transferEntryIdAndBillIdMap) {
        this.transferEntryIdAndBillIdMap = transferEntryIdAndBillIdMap;
    }

    public Map<String, String> getParam() {
        return param;
    }

    public void setParam(Map<String, String> param) {
        this.param = param;
    }

    @Override
    public String toString() {
        // Maps print whole, so a large entry map makes a long line.
        return "VMISettleParam{" +
            "settleType=" + settleType +
            ", transferEntryIdAndBillIdMap=" + transferEntryIdAndBillIdMap +
            ", param=" + param +
            '}';
    }
}
