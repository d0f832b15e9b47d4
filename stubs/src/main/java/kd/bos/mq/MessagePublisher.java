// Stand-in for the platform's MessagePublisher, written from its callers.
package kd.bos.mq;

/**
 * Publishes messages to one queue.
 */
public interface MessagePublisher {

	void publish(Object message);

	void close();
}
