/*
 * Holds one purchase-in bill entry, named by entity, bill id and number, entry id and sequence,
 * together with the bill's status. All six values are set by the constructor and there are no
 * setters, so an instance does not change after it is built.
 */
package kd.scmc.pm.vmi.business.service.settle.pojo;

/**
 * 结算记录中的入库单分录信息：一张入库单的一行，用于回填到结算记录分录。
 */
public class VMIRecordPurInInfo {

    private String purInBillEntity;
    private Long purInBillId;
    private String purInBillNumber;
    private Long purInBillEntryId;
    private Integer purInBillEntrySeq;
    private String purInBillStatus;

    /**
     * No argument is checked, and nulls are stored as given.
     */
    public VMIRecordPurInInfo(String purInBillEntity, Long purInBillId, String purInBillNumber, Long purInBillEntryId,
        Integer purInBillEntrySeq, String purInBillStatus) {
        this.purInBillEntity = purInBillEntity;
        this.purInBillId = purInBillId;
        this.purInBillNumber = purInBillNumber;
        this.purInBillEntryId = purInBillEntryId;
        this.purInBillEntrySeq = purInBillEntrySeq;
        this.purInBillStatus = purInBillStatus;
    }

    public String getPurInBillEntity() {
        return purInBillEntity;
    }

    public Long getPurInBillId() {
        return purInBillId;
    }

    public String getPurInBillNumber() {
        return purInBillNumber;
    }

    public Long getPurInBillEntryId() {
        return purInBillEntryId;
    }

    public Integer getPurInBillEntrySeq() {
        return purInBillEntrySeq;
    }

    public String getPurInBillStatus() {
        return purInBillStatus;
    }

    @Override
    public String toString() {
        return "VMIRecordPurInInfo{" +
            "purInBillEntity='" + purInBillEntity + '\'' +
            ", purInBillId=" + purInBillId +
            ", purInBillNumber='" + purInBillNumber + '\'' +
            ", purInBillEntryId=" + purInBillEntryId +
            ", purInBillEntrySeq=" + purInBillEntrySeq +
            ", purInBillStatus='" + purInBillStatus + '\'' +
            '}';
    }
}
