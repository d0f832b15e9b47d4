// Stand-in for the platform's OperateOption, written from its callers.
package kd.bos.dataentity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string variables handed to an operation or a convert (push) run.
 */
public class OperateOption {

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The live variable map. */
    public Map<String, String> getVariables() {
        return variables;
    }
}
