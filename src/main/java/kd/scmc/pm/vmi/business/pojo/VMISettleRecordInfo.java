/*
 * Holds the header of one VMI settlement record: organizations, date, operator, lot number and
 * settle type, a result code, a details text capped at 2000 characters, and entry objects keyed by
 * Long. Callers fill it through the six-argument constructor. They then record the outcome with
 * setSettleSuccess or setSelttleResult and append messages with addSettledetails, and
 * isSettleSuccess reads the outcome back. The receiving organization, operator and settle
 * parameter have no setters, so only that constructor sets them.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.util.Date;
import java.util.Map;

import kd.scmc.pm.vmi.common.enums.VMISettleResultEnum;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class VMISettleRecordInfo {


    /**
     * 对应的单据Id
     */
    private Long id;
    /**
     * 对应的采购组织
     */
    private Long purOrdId;
    /**
     * 对应的库存组织
     */
    private Long recOrgId;
    /**
     * 单据编号
     */
    private String billno;
    /**
     * 对于的结算日期
     */
    private Date settleDate;
    /**
     * 对应的结算人员
     */
    private Long settlementMan;
    /**
     * 结算批次号
     */
    private String settleLotNo;
    /**
     * 结算方式
     */
    private String settleType;
    /**
     * 结算结果
     */
    private String selttleResult = "A";
    /**
     * 结算结果详情
     */
    private String settledetails="";
    /**
     * Null until setEntryInfos stores a map, and the setter keeps the given map itself.
     */
    private Map<Long, VMISettleRecordEntryInfo> entryInfos;

    /**
     * Set only by the six-argument constructor; the no-argument constructor leaves it null.
     */
    private String settlePram;

    public VMISettleRecordInfo() {
    }

    /**
     * invOrgId goes to recOrgId and purOrgId to purOrdId; id, billno and settleLotNo stay null and
     * the result code keeps its declared default.
     */
    public VMISettleRecordInfo(Date settleDate,
                               Long invOrgId,
                               Long purOrgId,
                               String settleType,
                               long currentUserId,
                               String settlePram) {
        this.settleDate = settleDate;
        this.purOrdId = purOrgId;
        this.recOrgId = invOrgId;
        this.settleType = settleType;
        this.settlementMan = currentUserId;
        this.settlePram = settlePram;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPurOrdId() {
        return purOrdId;
    }

    public void setPurOrdId(Long purOrdId) {
        this.purOrdId = purOrdId;
    }

    public Long getRecOrgId() {
        return recOrgId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(Date settleDate) {
        this.settleDate = settleDate;
    }

    public Long getSettlementMan() {
        return settlementMan;
    }

    public String getSettleLotNo() {
        return settleLotNo;
    }

    /**
     * True only when the stored code equals the success value of VMISettleResultEnum.
     */
    public boolean isSettleSuccess() {
        return VMISettleResultEnum.SETTLESCUESS.getValue().equals(this.getSelttleResult());
    }


    public void setSettleLotNo(String settleLotNo) {
        this.settleLotNo = settleLotNo;
    }

    public Map<Long, VMISettleRecordEntryInfo> getEntryInfos() {
        return entryInfos;
    }

    public void setEntryInfos(Map<Long, VMISettleRecordEntryInfo> entryInfos) {
        this.entryInfos = entryInfos;
    }

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public String getSelttleResult() {
        return selttleResult;
    }

    /**
     * Overwrites any earlier result, so a failure recorded after a success leaves the record
     * failed.
     */
    public void setSettleSuccess(boolean success) {
        if (success) {
            this.selttleResult = VMISettleResultEnum.SETTLESCUESS.getValue();
        } else {
            this.selttleResult = VMISettleResultEnum.SETTLEFAIL.getValue();
        }
    }

    /**
     * Stores the enum's value rather than the enum, so a null argument throws
     * NullPointerException.
     */
    public void setSelttleResult(VMISettleResultEnum selttleResult) {
        this.selttleResult = selttleResult.getValue();
    }

    public String getSettledetails() {
        return settledetails;
    }

    public void setSettledetails(String settledetails) {
        this.settledetails = settledetails;
    }

    /**
     * Appends, then keeps the first 2000 characters, so overflow drops the newest text: 1990
     * stored plus 30 appended gives 2020, losing the last 20 appended characters.
     */
    public void addSettledetails(String settledetails) {
        this.settledetails += settledetails;
        if (this.settledetails.length() > 2000) {
            this.settledetails = this.settledetails.substring(0, 2000);
        }
    }

    public String getSettlePram() {
        return settlePram;
    }

    @Override
    public String toString() {
        return "VMISettleRecordInfo{" +
            "id=" + id +
            ", purOrdId=" + purOrdId +
            ", recOrgId=" + recOrgId +
            ", billno='" + billno + '\'' +
            ", settleDate=" + settleDate +
            ", settlementMan=" + settlementMan +
            ", settleLotNo='" + settleLotNo + '\'' +
            ", settleType='" + settleType + '\'' +
            ", selttleResult=" + selttleResult +
            ", settledetails='" + settledetails + '\'' +
            ", entryInfos=" + entryInfos +
            ", settlePram='" + settlePram + '\'' +
            '}';
    }
}
