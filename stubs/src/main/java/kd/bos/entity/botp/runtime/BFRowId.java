// Stand-in for the platform's BFRowId, written from its callers.
package kd.bos.entity.botp.runtime;

/** One side of a push link: the table (entry or header) and the bill and entry row in it. */
public class BFRowId {
    private final Long tableId;
    private final Long billId;
    private final Long entryId;
    private final Long mainTableId;

    public BFRowId(Long tableId, Long billId, Long entryId, Long mainTableId) {
        this.tableId = tableId;
        this.billId = billId;
        this.entryId = entryId;
        this.mainTableId = mainTableId;
    }

    /** The entry table's id (see {@link TableDefine}). */
    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    /** The header table's id, which names the entity. */
    public Long getMainTableId() {
        return mainTableId;
    }

    @Override
    public String toString() {
        return "BFRowId{table=" + tableId + ", bill=" + billId + ", entry=" + entryId + ", mainTable=" + mainTableId + '}';
    }
}
