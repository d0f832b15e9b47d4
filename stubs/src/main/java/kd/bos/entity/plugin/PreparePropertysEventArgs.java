// Stand-in for the platform's PreparePropertysEventArgs, written from its callers.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields an operation's plug-ins ask to have loaded. The stand-in always loads whole bills, so
 * the list is only collected.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
