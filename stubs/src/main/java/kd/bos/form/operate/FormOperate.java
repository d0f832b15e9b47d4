// Stand-in for the platform's FormOperate, written from its callers.
package kd.bos.form.operate;

/**
 * An operation pressed on a form, bill or list.
 */
public class FormOperate extends AbstractOperate {

	public FormOperate(String operateKey) {
		super(operateKey);
	}
}
