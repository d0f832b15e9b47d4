// Stand-in for the platform's BFRow, written from its callers.
package kd.bos.entity.botp.runtime;

/** A push link: the downstream row ({@link #getId()}) and the upstream row it came from ({@link #getSId()}). */
public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public BFRowId getSId() {
        return sId;
    }

    @Override
    public String toString() {
        return "BFRow{id=" + id + ", sId=" + sId + '}';
    }
}
