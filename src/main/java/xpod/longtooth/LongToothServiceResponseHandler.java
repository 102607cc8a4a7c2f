package xpod.longtooth;

/**
 * Receives the response to a <code>LongTooth.request(..)</code>, with the attachment that the request carried.
 */
public interface LongToothServiceResponseHandler {

	/**
	 * longtoothId is the answering peer's id; attachment is the object given to request.
	 */
	void handleServiceResponse(LongToothTunnel tunnel, String longtoothId, String serviceName, int type, byte[] arguments, LongToothAttachment attachment);

}
