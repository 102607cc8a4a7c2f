package xpod.longtooth;

/**
 * Handles LongTooth network and service state notifications, e.g. LongToothEvent.EVENT_LONGTOOTH_ACTIVATED.
 */
public interface LongToothEventHandler {

	/**
	 * On EVENT_SERVICE_NOT_EXIST, longtoothId is the peer that was asked and attachment is the
	 * request's own.
	 */
	void handleEvent(int event, String longtoothId, String serviceName, byte[] message, LongToothAttachment attachment);

}
