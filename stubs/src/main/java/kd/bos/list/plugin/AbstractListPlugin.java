// Stand-in for the platform's AbstractListPlugin, written from its callers.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of list plug-ins.
 */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
}
