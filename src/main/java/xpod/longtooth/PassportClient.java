/*
 * Registers this node with a passport server over the inherited link, in two rounds. connect
 * points the link at the configured host and port. The server's 0/0 packet is answered with a
 * hello (100/1), and a 100/2 reply that names a second address sets STATE_ADDRESS_KNOWN, so
 * disconnect reconnects there. On the new link the next 0/0 is answered with a signed switch
 * request (100/3). A 100/4 reply then makes the client wait or fail, or carries the endpoint and
 * addresses handed to engine.onRegistered. Progress and failures go out as events through
 * engine.eventDispatcher.
 */
package xpod.longtooth;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

final class PassportClient extends LTBinaryArray {
	private static int STATE_FAILED = -2;
	private static int STATE_NO_ADDRESS = -1;
	private static int STATE_START = 0;

	private static int STATE_HELLO_SENT = 1;
	private static int STATE_ADDRESS_KNOWN = 3;
	private static int STATE_SWITCH_REQUESTED = 4;
	private static int STATE_PASSPORT_WAIT = 5;
	private static int STATE_CONNECTED = 6;
	static String passportHost;
	static int passportPort;
	private TunnelEngine engine;
	private LongPair peer;
	private byte[] serviceKey;
	private String passportIp;
	private int passportUdpPort;
	private int lastAddressHash;
	private int previousAddressHash;
	private int netId;
	private int state;

	PassportClient(TunnelEngine engine) {
		super(engine.selector);
		this.engine = engine;
	}

	final void connect(String serviceKey) {
		peer = engine.localLongToothId;
		this.serviceKey = ByteUtils.hexToBytes(serviceKey);
		InetSocketAddress address = new InetSocketAddress(passportHost,
				passportPort);
		setAddress(address);

		connect();
		engine.eventDispatcher.enqueue(131073, peer, null,
				null, null);
	}

	@Override
	final void onReady() {
	}

	@Override
	final void onConnected() {
		engine.enqueue(this);
	}

	@Override
	public final void disconnect() {
		super.disconnect();

		// Only an announced server address triggers reconnection. lastAddressHash then holds the
		// hash of the address used one switch earlier, or of the first address itself. For
		// example, switching to A sets both hashes to A; switching on to B then leaves
		// lastAddressHash at A and previousAddressHash at B.
		if (state == STATE_ADDRESS_KNOWN) {
			InetSocketAddress address = new InetSocketAddress(passportIp,
					passportUdpPort);
			int newIpAddress = address.hashCode();
			if (lastAddressHash == 0) {
				lastAddressHash = newIpAddress;
			} else {
				lastAddressHash = previousAddressHash;
			}
			previousAddressHash = newIpAddress;
			setAddress(address);
			connect();
		}
	}

	@Override
	final void onPacket(byte[] packet, int size) {
		// Bytes 18 and 19 select the message, and the int at offset 14 is read as a port or
		// status.
		byte a = packet[18];
		byte b = packet[19];
		int port = ByteUtils.readInt(packet, 14);

		if (a == 100) {
			if (b == 2) {
				if (size < 20) {
					return;
				}
				netId = ByteUtils.readInt(packet, 10);
				passportUdpPort = port;
				if (passportUdpPort > 0) {
					passportIp = new String(packet, 20, size - 20);
					state = STATE_ADDRESS_KNOWN;
					System.out.println("passport ip address:"
							+ new InetSocketAddress(passportIp, passportUdpPort)
							+ ", netid:" + netId);
				} else {
					state = STATE_NO_ADDRESS;
					engine.eventDispatcher.enqueue(163841,
							peer, null, null, null);
				}
			} else if (b == 4) {
				// A zero port means the server asks the client to wait; a negative one means
				// failure.
				if (port <= 0) {
					if (port == 0) {
						System.out.println("STATE_PASSPORT_WAIT");
						state = STATE_PASSPORT_WAIT;
					} else {
						state = STATE_FAILED;
						engine.eventDispatcher.enqueue(163841,
								peer, null, null, null);
					}
					return;
				}

				SessionKey endpoint = ByteUtils.readEndpoint(packet, 2);
				// An endpoint whose extra is zero drops back to STATE_ADDRESS_KNOWN, so a later
				// disconnect reconnects and asks again.
				if (endpoint.extra == 0) {
					state = STATE_ADDRESS_KNOWN;
				} else {
					// The registration body has ports at 20, 24 and 32, a net id at 28, two string
					// lengths at 36 and 37, and the strings from 38; packets whose lengths run
					// past size are dropped.
					if (size < 38 || size > packet.length) {
						return;
					}
					int rtPort = ByteUtils.readInt(packet, 20) & 0xFFFF;
					int rtUdpPort = ByteUtils.readInt(packet, 24) & 0xFFFF;
					int swipNetId = ByteUtils.readInt(packet, 28);
					int swipPort = ByteUtils.readInt(packet, 32) & 0xFFFF;
					int rtAddressSize = packet[36];
					int swipAddressSize = packet[37];
					if (rtAddressSize < 0 || swipAddressSize < 0
							|| 38 + rtAddressSize + swipAddressSize > size) {
						return;
					}

					String rtAddress = new String(packet, 38, rtAddressSize);
					String swipAddress = new String(packet, 38 + rtAddressSize,
							swipAddressSize);

					System.out.println("ltaddr:" 
							+ endpoint.value + ":"
							+ endpoint.extra + ",rtswipaddr:" 
							+ rtAddress + ":"
							+ rtPort + ",rtudpswipaddr:" 
							+ rtAddress + ":"
							+ rtUdpPort + ",swipaddr:" 
							+ swipAddress + ":"
							+ swipPort);
					
					engine.onRegistered(endpoint,
							new InetSocketAddress(rtAddress, rtPort),
							new InetSocketAddress(rtAddress, rtUdpPort),
							swipNetId,
							new InetSocketAddress(swipAddress, swipPort),
							new byte[16]);
					state = STATE_CONNECTED;
					engine.eventDispatcher
							.enqueue(131074, peer, 
									null, null, null);
				}
			}
		} else if (a == 0) {
			if (b == 0) {
				if (state == STATE_START) {
					byte[] data = UdpChannel.Datagram.buildHeader(32, null, null, 0,
							(byte) 100, (byte) 1);
					ByteUtils.writeId(peer, data, 2);
					// Echoes the four bytes at offset 14 of the server's packet.
					ByteUtils.copyBytes(data, 14, packet, 14, 4);
					send((SocketAddress) null, data);
					state = STATE_HELLO_SENT;
				} else if (state == STATE_ADDRESS_KNOWN) {
					byte[] data = UdpChannel.Datagram.buildHeader(40, null, null, 0,
							(byte) 100, (byte) 3);
					ByteUtils.writeId(peer, data, 2);
					ByteUtils.copyBytes(data, 14, packet, 14, 4);

					// hash of the header and the service key
					byte[] hash = new byte[20 + serviceKey.length];
					ByteUtils.copyBytes(hash, 0, data, 0, 20);
					ByteUtils.copyBytes(hash, 20, serviceKey, 0,
							serviceKey.length);
					ByteUtils.sha256(hash, data, 20);
					// The SHA-256 digest fills bytes 20 to 51, so netId follows at 52 and
					// lastAddressHash at 56, completing the 40-byte payload.
					ByteUtils.writeInt(netId, data, 52);
					ByteUtils.writeInt(lastAddressHash, data, 56);
					send((SocketAddress) null, data);

					state = STATE_SWITCH_REQUESTED;
				}
			}
		}
	}
}
