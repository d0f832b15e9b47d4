// Stand-in for the platform's MessageAcker, written from its callers.
package kd.bos.mq;

/**
 * Confirms to the queue that a delivered message was handled.
 */
public interface MessageAcker {

	void ack(String messageId);
}
