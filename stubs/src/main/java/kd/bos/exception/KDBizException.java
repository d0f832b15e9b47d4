// Stand-in for the platform's KDBizException, written from its callers.
package kd.bos.exception;

/**
 * A business error whose message is shown to the user.
 */
public class KDBizException extends KDException {

	public KDBizException(String message) {
		super(message);
	}
}
