/*
 * Holds one settlement-record row that links a source bill row to a purchase-in bill row and an
 * inventory bill row. Each link has its own group of entity, bill ID, number, status, entry ID and
 * entry sequence, alongside material, supplier, three units and three quantities. The first two
 * constructors fill the material, quantity and source fields, and the second also sets isPresent.
 * The third fills the purchase-in and inventory links and only the source bill and entry IDs.
 * clearPurInInfo and clearInvInfo drop one link each, so a row can lose one link while keeping the
 * rest. The class is marked with SdkDeprecated.
 */
package kd.scmc.pm.vmi.business.pojo;

import java.math.BigDecimal;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 已废弃
 */
@SdkDeprecated
public class VMISettleRecordEntryInfo {

    /**
     * Quantities pair with units by position: qty with unit, baseQty with baseUnit and auxQty with
     * auxUnit.
     */
    private Long material;
    private Long supplier;
    private Long unit;
    private BigDecimal qty;
    private Long baseUnit;
    private BigDecimal baseQty;
    private Long auxUnit;
    private BigDecimal auxQty;

    /**
     * A primitive that defaults to false; only the second constructor or isPresent(boolean) sets
     * it.
     */
    private boolean isPresent;

    /**
     * The first two constructors fill the whole source group; the third sets only srcBillId and
     * srcBillEntryId.
     */
    private String srcBillEntity;
    private Long srcBillId;
    private String srcBillNumber;
    private Long srcBillEntryId;
    private Integer srcBillEntrySeq;

    /**
     * No constructor but the third fills this group; clearPurInInfo sets all six of its fields
     * back to null.
     */
    private String purInBillEntity;
    private Long purInBillId;
    private String purInBillNumber;
    private String purInBillStatus;
    private Long purInBillEntryId;
    private Integer purInBillEntrySeq;

    /**
     * Like the purchase-in group, only the third constructor fills it, and clearInvInfo nulls all
     * six fields.
     */
    private String invBillEntity;
    private Long invBillId;
    private String invBillNumber;
    private String invBillStatus;
    private Long invBillEntryId;
    private Integer invBillEntrySeq;

    /**
     * This is the only field that all three constructors set.
     */
    private String srcBillForm;

    /**
     * Parameter order does not follow field order: id goes to srcBillId, entryid to
     * srcBillEntryId, seq to srcBillEntrySeq and billno to srcBillNumber. Purchase-in and
     * inventory fields stay null and isPresent stays false.
     */
    public VMISettleRecordEntryInfo(Long material,
                                    Long supplier,
                                    Long unit,
                                    Long baseunit,
                                    Long auxunit,
                                    String srcBillEntity,
                                    Long id,
                                    Long entryid,
                                    Integer seq,
                                    String billno,
                                    String srcBillForm,
                                    BigDecimal qty, BigDecimal baseqty, BigDecimal auxqty) {

        this.material = material;
        this.supplier = supplier;
        this.unit = unit;
        this.baseUnit = baseunit;
        this.auxUnit = auxunit;
        this.srcBillEntryId = entryid;
        this.srcBillEntrySeq = seq;
        this.srcBillNumber = billno;
        this.srcBillForm = srcBillForm;
        this.qty = qty;
        this.baseQty = baseqty;
        this.auxQty = auxqty;

        this.srcBillEntity = srcBillEntity;
        this.srcBillId = id;

    }

    /**
     * Same mapping as the first constructor, plus isPresent, which is the only way to set that
     * flag at construction.
     */
    public VMISettleRecordEntryInfo(Long material,
                                    Long supplier,
                                    Long unit,
                                    Long baseunit,
                                    Long auxunit,
                                    String srcBillEntity,
                                    Long id,
                                    Long entryid,
                                    Integer seq,
                                    String billno,
                                    String srcBillForm,
                                    BigDecimal qty,
                                    BigDecimal baseqty,
                                    BigDecimal auxqty,
                                    boolean isPresent) {

        this.material = material;
        this.supplier = supplier;
        this.unit = unit;
        this.baseUnit = baseunit;
        this.auxUnit = auxunit;
        this.srcBillEntryId = entryid;
        this.srcBillEntrySeq = seq;
        this.srcBillNumber = billno;
        this.srcBillForm = srcBillForm;
        this.qty = qty;
        this.baseQty = baseqty;
        this.auxQty = auxqty;

        this.srcBillEntity = srcBillEntity;
        this.srcBillId = id;
        this.isPresent = isPresent;
    }

    /**
     * tranferBillId and tranferEntryId fill srcBillId and srcBillEntryId. Material, supplier,
     * units, quantities, srcBillEntity, srcBillNumber and srcBillEntrySeq all stay null.
     */
    public VMISettleRecordEntryInfo(Long tranferBillId,
                                    Long tranferEntryId,
                                    Long invBillId,
                                    String invBillEntity,
                                    Long invBillEntryId,
                                    Integer invBillEntrySeq,
                                    String invBillNumber,
                                    String invBillStatus,
                                    Long purInBillId,
                                    String purInBillEntity,
                                    Long purInBillEntryId,
                                    Integer purInBillEntrySeq,
                                    String purInBillNumber,
                                    String purInBillStatus,
                                    String srcBillForm) {
        this.srcBillId = tranferBillId;
        this.srcBillEntryId = tranferEntryId;
        this.invBillId = invBillId;
        this.invBillEntity = invBillEntity;
        this.invBillEntryId = invBillEntryId;
        this.invBillEntrySeq = invBillEntrySeq;
        this.invBillNumber = invBillNumber;
        this.invBillStatus = invBillStatus;
        this.purInBillId = purInBillId;
        this.purInBillEntity = purInBillEntity;
        this.purInBillEntryId = purInBillEntryId;
        this.purInBillEntrySeq = purInBillEntrySeq;
        this.purInBillNumber = purInBillNumber;
        this.purInBillStatus = purInBillStatus;
        this.srcBillForm = srcBillForm;
    }

    /**
     * Only the purchase-in link is removed; the source, material and inventory fields keep their
     * values.
     */
    public void clearPurInInfo() {
        this.purInBillEntity = null;
        this.purInBillId = null;
        this.purInBillNumber = null;
        this.purInBillStatus = null;
        this.purInBillEntryId = null;
        this.purInBillEntrySeq = null;
    }

    /**
     * Only the inventory link is removed; the source, material and purchase-in fields keep their
     * values.
     */
    public void clearInvInfo() {
        this.invBillEntity = null;
        this.invBillId = null;
        this.invBillNumber = null;
        this.invBillStatus = null;
        this.invBillEntryId = null;
        this.invBillEntrySeq = null;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getSupplier() {
        return supplier;
    }

    public void setSupplier(Long supplier) {
        this.supplier = supplier;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public Long getBaseUnit() {
        return baseUnit;
    }

    public void setBaseUnit(Long baseUnit) {
        this.baseUnit = baseUnit;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public Long getAuxUnit() {
        return auxUnit;
    }

    public void setAuxUnit(Long auxUnit) {
        this.auxUnit = auxUnit;
    }

    /**
     * Getter and setter share the name isPresent; the setter is isPresent(boolean), not
     * setIsPresent, so callers, including any mapping that works by property name, must call it by
     * this name.
     */
    public boolean isPresent() {
        return isPresent;
    }

    public void isPresent(boolean isPresent) {
        this.isPresent = isPresent;
    }

    public BigDecimal getAuxQty() {
        return auxQty;
    }

    public void setAuxQty(BigDecimal auxQty) {
        this.auxQty = auxQty;
    }

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public String getSrcBillNumber() {
        return srcBillNumber;
    }

    public void setSrcBillNumber(String srcBillNumber) {
        this.srcBillNumber = srcBillNumber;
    }

    public Long getSrcBillEntryId() {
        return srcBillEntryId;
    }

    public void setSrcBillEntryId(Long srcBillEntryId) {
        this.srcBillEntryId = srcBillEntryId;
    }

    public String getPurInBillEntity() {
        return purInBillEntity;
    }

    public void setPurInBillEntity(String purInBillEntity) {
        this.purInBillEntity = purInBillEntity;
    }

    public Long getPurInBillId() {
        return purInBillId;
    }

    public void setPurInBillId(Long purInBillId) {
        this.purInBillId = purInBillId;
    }

    public String getPurInBillNumber() {
        return purInBillNumber;
    }

    public void setPurInBillNumber(String purInBillNumber) {
        this.purInBillNumber = purInBillNumber;
    }

    public Long getPurInBillEntryId() {
        return purInBillEntryId;
    }

    public void setPurInBillEntryId(Long purInBillEntryId) {
        this.purInBillEntryId = purInBillEntryId;
    }

    public String getInvBillEntity() {
        return invBillEntity;
    }

    public void setInvBillEntity(String invBillEntity) {
        this.invBillEntity = invBillEntity;
    }

    public Long getInvBillId() {
        return invBillId;
    }

    public void setInvBillId(Long invBillId) {
        this.invBillId = invBillId;
    }

    public String getInvBillNumber() {
        return invBillNumber;
    }

    public void setInvBillNumber(String invBillNumber) {
        this.invBillNumber = invBillNumber;
    }

    public Long getInvBillEntryId() {
        return invBillEntryId;
    }

    public void setInvBillEntryId(Long invBillEntryId) {
        this.invBillEntryId = invBillEntryId;
    }

    public Integer getSrcBillEntrySeq() {
        return srcBillEntrySeq;
    }

    public void setSrcBillEntrySeq(Integer srcBillEntrySeq) {
        this.srcBillEntrySeq = srcBillEntrySeq;
    }

    public Integer getPurInBillEntrySeq() {
        return purInBillEntrySeq;
    }

    public void setPurInBillEntrySeq(Integer purInBillEntrySeq) {
        this.purInBillEntrySeq = purInBillEntrySeq;
    }

    public Integer getInvBillEntrySeq() {
        return invBillEntrySeq;
    }

    public void setInvBillEntrySeq(Integer invBillEntrySeq) {
        this.invBillEntrySeq = invBillEntrySeq;
    }

    public String getSrcBillForm() {
        return srcBillForm;
    }

    public void setSrcBillForm(String srcBillForm) {
        this.srcBillForm = srcBillForm;
    }


    /**
     * Status, like the other purchase-in fields, is set by the third constructor or this setter
     * and cleared by clearPurInInfo.
     */
    public String getPurInBillStatus() {
        return purInBillStatus;
    }

    public void setPurInBillStatus(String purInBillStatus) {
        this.purInBillStatus = purInBillStatus;
    }

    /**
     * Status is set by the third constructor or this setter and cleared by clearInvInfo.
     */
    public String getInvBillStatus() {
        return invBillStatus;
    }

    public void setInvBillStatus(String invBillStatus) {
        this.invBillStatus = invBillStatus;
    }

    /**
     * Every field is printed, nulls included, so the output shows which constructor built the row:
     * one built by the third prints material=null and qty=null, while one built by the first
     * prints purInBillId=null and invBillId=null.
     */
    @Override
    public String toString() {
        return "VMISettleRecordEntryInfo{" +
                "material=" + material +
                ", supplier=" + supplier +
                ", unit=" + unit +
                ", qty=" + qty +
                ", baseUnit=" + baseUnit +
                ", baseQty=" + baseQty +
                ", auxUnit=" + auxUnit +
                ", auxQty=" + auxQty +
                ", isPresent=" + isPresent +
                ", srcBillEntity='" + srcBillEntity + '\'' +
                ", srcBillId=" + srcBillId +
                ", srcBillNumber='" + srcBillNumber + '\'' +
                ", srcBillEntryId=" + srcBillEntryId +
                ", srcBillEntrySeq=" + srcBillEntrySeq +
                ", purInBillEntity='" + purInBillEntity + '\'' +
                ", purInBillId=" + purInBillId +
                ", purInBillNumber='" + purInBillNumber + '\'' +
                ", purInBillEntryId=" + purInBillEntryId +
                ", purInBillEntrySeq=" + purInBillEntrySeq +
                ", invBillEntity='" + invBillEntity + '\'' +
                ", invBillId=" + invBillId +
                ", invBillNumber='" + invBillNumber + '\'' +
                ", invBillEntryId=" + invBillEntryId +
                ", invBillEntrySeq=" + invBillEntrySeq +
                ", srcBillForm='" + srcBillForm + '\'' +
                '}';
    }


}
