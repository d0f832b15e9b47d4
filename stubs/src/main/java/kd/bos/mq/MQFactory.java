// Stand-in for the platform's MQFactory, written from its callers.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.standin.Metadata;
import kd.bos.standin.StandIn;

/**
 * The message queue. A published message is delivered at once, on the publishing thread, to a new
 * instance of the consumer class registered for its queue in metadata/mq.json, with a generated
 * message id, resend false and an acker that records the acknowledged ids.
 * Stand-in extras: the ids delivered and acknowledged since the last clear() (also run by StandIn.reset()),
 * for the example and tests.
 */
public class MQFactory {

	private static final MQFactory INSTANCE = new MQFactory();

	private static final List<String> deliveredIds = Collections.synchronizedList(new ArrayList<>());
	private static final List<String> ackedIds = Collections.synchronizedList(new ArrayList<>());

	static {
		StandIn.onReset(MQFactory::clear);
	}

	public static MQFactory get() {
		return INSTANCE;
	}

	/** A publisher to the queue; the region is not needed, the queue name alone picks the consumer. */
	public MessagePublisher createSimplePublisher(String region, String queue) {
		String consumerClass = (String) Metadata.registry("metadata/mq.json").get(queue);
		if (consumerClass == null) {
			throw new IllegalStateException("No consumer registered for queue " + queue + " in metadata/mq.json");
		}
		return new MessagePublisher() {
			private boolean closed;

			@Override
			public void publish(Object message) {
				if (closed) {
					throw new IllegalStateException("Publisher of queue " + queue + " is closed");
				}
				MessageConsumer consumer = StandIn.newInstance(consumerClass, "consumer");
				String messageId = UUID.randomUUID().toString();
				deliveredIds.add(messageId);
				// Delivery is a plain call on the publishing thread, so an exception thrown by
				// onMessage comes out of publish; with the platform's queue, the consumer runs
				// apart from the publisher, and its failure does not reach the publish call.
				consumer.onMessage(message, messageId, false, ackedIds::add);
			}

			@Override
			public void close() {
				closed = true;
			}
		};
	}

	/** Stand-in extra: the ids of the messages delivered, in order. */
	public static List<String> getDeliveredIds() {
		return new ArrayList<>(deliveredIds);
	}

	/** Stand-in extra: the number of messages delivered. */
	public static int getDeliveredCount() {
		return deliveredIds.size();
	}

	/** Stand-in extra: the ids the consumers acknowledged, in order. */
	public static List<String> getAckedIds() {
		return new ArrayList<>(ackedIds);
	}

	/** Stand-in extra: forgets the delivered and acknowledged ids. */
	public static void clear() {
		deliveredIds.clear();
		ackedIds.clear();
	}
}
