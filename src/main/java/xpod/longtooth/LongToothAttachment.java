package xpod.longtooth;

/**
 * An object handed along with a request or an event.
 */
public interface LongToothAttachment {

	/**
	 * A broadcast's attachment, given its service name, returns the message bytes; other names
	 * return null.
	 */
	Object handleAttachment(Object... args);

}
