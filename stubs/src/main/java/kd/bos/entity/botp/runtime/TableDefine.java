// Stand-in for the platform's TableDefine, written from its callers.
package kd.bos.entity.botp.runtime;

/** A table the push links refer to: an entity's header ({@code entryKey} null) or one of its entries. */
public class TableDefine {
    private final Long tableId;
    private final String entityKey;
    private final String entryKey;

    public TableDefine(Long tableId, String entityKey, String entryKey) {
        this.tableId = tableId;
        this.entityKey = entityKey;
        this.entryKey = entryKey;
    }

    public Long getTableId() {
        return tableId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /** The same as {@link #getEntityKey()}. */
    public String getEntityNumber() {
        return entityKey;
    }

    @Override
    public String toString() {
        return "TableDefine{" + tableId + ", " + entityKey + (entryKey == null ? "" : "." + entryKey) + '}';
    }
}
