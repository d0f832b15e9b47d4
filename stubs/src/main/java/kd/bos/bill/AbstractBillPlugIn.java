// Stand-in for the platform's AbstractBillPlugIn, written from its callers.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill form plug-ins.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
