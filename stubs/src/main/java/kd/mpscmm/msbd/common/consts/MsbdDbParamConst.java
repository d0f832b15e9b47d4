// Stand-in for the platform's MsbdDbParamConst, written from its callers.
package kd.mpscmm.msbd.common.consts;

/**
 * Database parameter keys (bos_dbparam.key).
 */
public class MsbdDbParamConst {

	/** Whether a realtime settle retries the failed settle records of its bills. */
	public static final String VMI_RETRY_SETTLE = "vmiretrysettle";
}
