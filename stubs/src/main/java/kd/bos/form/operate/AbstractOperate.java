// Stand-in for the platform's AbstractOperate, written from its callers.
package kd.bos.form.operate;

/**
 * An operation pressed on a form.
 */
public abstract class AbstractOperate {

	private final String operateKey;

	protected AbstractOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
