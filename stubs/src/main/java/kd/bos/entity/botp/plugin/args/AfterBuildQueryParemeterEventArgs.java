// Stand-in for the platform's AfterBuildQueryParemeterEventArgs, written from its callers.
package kd.bos.entity.botp.plugin.args;

import java.util.Set;

/** Lets a plug-in ask for more source fields on the flat source rows. */
public class AfterBuildQueryParemeterEventArgs {
    private final Set<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(Set<String> srcFields) {
        this.srcFields = srcFields;
    }

    /** A header or entry field key of the source entity ({@code qty} or {@code billentry.qty}). */
    public void addSrcField(String fieldKey) {
        srcFields.add(fieldKey);
    }
}
