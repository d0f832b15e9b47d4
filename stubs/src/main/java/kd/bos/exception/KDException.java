// Stand-in for the platform's KDException, written from its callers.
package kd.bos.exception;

/**
 * The platform's unchecked base exception.
 */
public class KDException extends RuntimeException {

	public KDException(String message) {
		super(message);
	}
}
