// Stand-in for the platform's Log, written from its callers.
package kd.bos.logging;

/**
 * A class's logger.
 */
public interface Log {

	void info(String msg);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(Throwable t);
}
