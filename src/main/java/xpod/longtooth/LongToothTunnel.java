package xpod.longtooth;

/**
 * LongTooth Tunnel is used to transmit data streams
 *
 */
public interface LongToothTunnel {
	
	
	/**
	 * Tunnel payload types that are passed as the type argument of request and respond.
	 */
	public static final int LT_ARGUMENTS = 0;
	public static final int LT_STREAM = 1;
	public static final int LT_DATAGRAM = 2; 
	
	/**
	 * The LongTooth id of the remote peer of this tunnel
	 */
	String getRemoteLongToothId();
	
	/**
	 * The service name of this tunnel;
	 */
	String getServiceName();
		
	/**
	 * Blocking read of up to len bytes into buf at offset.
	 */
	int receive(byte[] buf, int offset, int len);
		
	int send(byte[] buf, int offset, int len);
	
	
}
