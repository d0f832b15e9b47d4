// Stand-in for the platform's MessageChannels, written from its callers.
package kd.bos.message.api;

/**
 * Channels a message can be sent through.
 */
public enum MessageChannels {

	/** The message centre. */
	MC("mc");

	private final String number;

	MessageChannels(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
