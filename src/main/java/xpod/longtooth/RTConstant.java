package xpod.longtooth;

public interface RTConstant {

	// UDP packet size: 1400
	// fixed send/recv buffer size
	
	// fixed length send/recv buf: 25*7*256
	public static final int SOCKET_SEND_BUF_SIZE = 44800;
	public static final int SOCKET_RECV_BUF_SIZE = 4200;
	
	public static final int LT_DATAPACKET_SIZE = 1400;
	/**
	 * 2800 bytes, room for two datapackets in one byte buffer.
	 */
	public static final int SOCKET_BYTE_BUF_SIZE = LT_DATAPACKET_SIZE*2;
	

}
