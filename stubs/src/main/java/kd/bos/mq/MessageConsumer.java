// Stand-in for the platform's MessageConsumer, written from its callers.
package kd.bos.mq;

/**
 * A queue's consumer; the class registered for a queue in metadata/mq.json.
 */
public interface MessageConsumer {

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
