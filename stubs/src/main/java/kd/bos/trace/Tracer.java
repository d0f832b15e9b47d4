// Stand-in for the platform's Tracer, written from its callers.
package kd.bos.trace;

/**
 * Tracing is not collected here: every span is a no-op.
 */
public final class Tracer {

	private static final TraceSpan NO_OP = () -> {
	};

	private Tracer() {
	}

	public static TraceSpan create(String type, String name) {
		return NO_OP;
	}
}
