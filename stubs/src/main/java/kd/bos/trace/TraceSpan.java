// Stand-in for the platform's TraceSpan, written from its callers.
package kd.bos.trace;

/**
 * A tracing span, closed with try-with-resources.
 */
public interface TraceSpan extends AutoCloseable {

	@Override
	void close();
}
