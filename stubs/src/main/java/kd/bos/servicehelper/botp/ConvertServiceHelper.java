// Stand-in for the platform's ConvertServiceHelper, written from its callers.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.Botp;

/** Pushes source rows to new target bills with a convert rule. */
public class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    /** The targets are made but not stored; saving them (save operation) links them to their source rows. */
    public static ConvertOperationResult push(PushArgs args) {
        return Botp.push(args);
    }
}
