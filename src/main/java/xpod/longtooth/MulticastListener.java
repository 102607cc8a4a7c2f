/*
 * Receives LAN multicast datagrams on a dedicated thread and forwards well-formed ones to
 * TunnelEngine.handlePacket with no channel. Each outer pass acquires a Wi-Fi multicast lock,
 * opens a socket on TunnelEngine.multicastPort and joins TunnelEngine.multicastGroup, so those
 * statics must be set before start. The inner loop receives until an exception other than a
 * timeout occurs; that closes the socket, releases the lock and begins a new pass.
 */
package xpod.longtooth;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

final class MulticastListener extends Thread {

	private TunnelEngine owner;

	private Context context;

	private WifiManager.MulticastLock multicastLock;

	MulticastListener(Context context, final TunnelEngine owner) {
		super();
		this.context = context;
		this.owner = owner;

	}

	@Override
	public final void run() {

		while (true) {

			WifiManager netManager = (WifiManager) this.context.getSystemService(
					Context.WIFI_SERVICE);
			this.multicastLock = netManager
					.createMulticastLock("ltp.multicast");
			this.multicastLock.acquire();

			MulticastSocket multicastSocket = null;

			try {

				// bind to the multicast port, loopback mode on
				multicastSocket = new MulticastSocket(TunnelEngine.multicastPort);
				multicastSocket.setSoTimeout(1000); // 1 second timeout
				multicastSocket.setLoopbackMode(true);

				multicastSocket.joinGroup(TunnelEngine.multicastGroup); // join multicast group

				// One buffer is reused for every packet and passed straight to handlePacket, so
				// the next receive overwrites its contents.
				byte[] buffer = new byte[1472];

				int length;
	
				while (true) {

					try {

						DatagramPacket packet = new DatagramPacket(buffer,
								1472);

						multicastSocket.receive(packet);

						length = packet.getLength();

						if (length > 19) {

							int packetLength = ByteUtils.readInt(buffer, 0) & 0x0000ffff;

							// The 16-bit length field excludes its own 2 bytes, so a 120-byte
							// datagram must carry 118; anything else is ignored.
							if (packetLength + 2 == length) {
								try {
									this.owner.handlePacket(
											null,
											(InetSocketAddress) packet.getSocketAddress(),
											buffer, length);

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

						}
					} catch (SocketTimeoutException timeoutEx) {

						// multicast timeout, it's normal

					}

				}

			} catch (Exception ex) {
				ex.printStackTrace();
				if (multicastSocket != null) {
					multicastSocket.close();
				}
				
				this.multicastLock.release();
			}

		}
	}
}
