package xpod.longtooth;

/**
 * Receives the requests that other peers send to a service registered with <code>LongTooth.addService(..)</code>.
 */
public interface LongToothServiceRequestHandler {

	/**
	 * longtoothId is the requester's id; type 0 is LT_ARGUMENTS; answer with LongTooth.respond on
	 * this tunnel.
	 */
	void handleServiceRequest(LongToothTunnel tunnel, String longtoothId, String serviceName, int type, byte[] arguments);

}
