/*
 * Tests StreamBuffer, the receiving side, and PacketWindow, the sending side, directly and without
 * a second peer. chunk builds data frames by hand, and Sent records the acknowledgements that a
 * StreamBuffer sends back. The window tests build their Session, sender and id from peer "b" of
 * Peers.start, and the resend test catches packets on a plain loopback socket.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules of a stream tunnel: the sender's window of 32 packets and the receiver's reordering. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	/** Keeps what the receiver sends back. */
	static final class Sent implements ChannelHandler {
		/**
		 * Every send is kept as it is. The other ChannelHandler methods do nothing and the channel
		 * is null, so only send is used.
		 */
		final List<byte[]> packets = new ArrayList<byte[]>();

		@Override
		public void send(SocketAddress remote, byte[] data) {
			packets.add(data);
		}

		@Override
		public void onRead(ByteBuffer buffer, byte[] tempBuffer) {
		}

		@Override
		public void onWrite(ByteBuffer buffer) {
		}

		@Override
		public SelectableChannel getSelectableChannel() {
			return null;
		}

		@Override
		public void onRegistered(SelectionKey key) {
		}

		@Override
		public void disconnect() {
		}
	}

	@Before
	public void startPeers() throws Exception {
		Peers.start();
	}

	/**
	 * Builds a data frame: 20 header bytes, the sequence in byte 20 and the text from byte 21. The
	 * 9 in byte 19 matches what the sender's data packets carry, as checked with sent[19] below.
	 */
	static byte[] chunk(int seq, String text) {
		byte[] d = UdpChannel.Datagram.buildHeader(1 + text.length(), null, null, 0, (byte) 103, (byte) 9);
		d[20] = (byte) seq;
		System.arraycopy(text.getBytes(), 0, d, 21, text.length());
		return d;
	}

	@Test
	public void receiverReordersAcknowledgesAndEnds() {
		StreamBuffer buffer = new StreamBuffer(new byte[4]);
		Sent acks = new Sent();
		// Stored out of order, 1 before 0, yet read must still give "hello world".
		buffer.store(acks, null, 1, chunk(1, "world"));
		buffer.store(acks, null, 0, chunk(0, "hello "));
		buffer.store(acks, null, 0, chunk(0, "again")); // a duplicate
		buffer.store(acks, null, 70, chunk(70, "far")); // past the window
		buffer.store(acks, null, 2, chunk(2, "")); // the end

		// Only 1, 0 and the empty closing chunk 2 are acknowledged, in that order. The duplicate 0
		// and the far sequence 70 give no acknowledgement.
		assertEquals(3, acks.packets.size());
		for (int i = 0; i < 3; i++) {
			// Each acknowledgement has 10 in byte 19 and the acknowledged sequence in byte 20.
			assertEquals(10, acks.packets.get(i)[19]);
			assertEquals(new int[] { 1, 0, 2 }[i], acks.packets.get(i)[20]);
		}
		byte[] buf = new byte[64];
		assertEquals("hello world", new String(buf, 0, buffer.read(buf, 0, buf.length)));
		// After the empty chunk, once all the data is read, read gives -1.
		assertEquals(-1, buffer.read(buf, 0, buf.length));
	}

	@Test
	public void windowHoldsThirtyTwoPacketsUntilItsBaseIsAcknowledged() throws Exception {
		PacketWindow window = new PacketWindow(new Session(Peers.b), Peers.b.sender, Peers.b.localId, 5);
		window.resetWindow(32);
		// 33 * 1379 bytes are more than the window of 32 packets holds, so write blocks in its own
		// thread.
		Thread writer = new Thread(() -> window.write(new byte[33 * 1379], 0, 33 * 1379));
		writer.start();
		writer.join(300);
		assertTrue(writer.isAlive());

		// Acknowledging 1 frees no room, because the window only moves on once its base, 0, is
		// acknowledged.
		window.acknowledge(1);
		writer.join(300);
		assertTrue(writer.isAlive());
		// Acknowledging 0 moves the window past both 0 and 1, which lets the rest in, and write
		// returns.
		window.acknowledge(0);
		writer.join(5000);
		assertFalse(writer.isAlive());

		// Sequences 2 to 32 are the rest of the 33 packets, and once they are acknowledged nothing
		// is outstanding.
		for (int seq = 2; seq <= 32; seq++) {
			window.acknowledge(seq);
		}
		assertTrue(window.isEmpty());
		// The test expects flush to stop the window and leave it no longer empty.
		window.flush();
		assertTrue(window.isStopped());
		assertFalse(window.isEmpty());
	}

	@Test
	public void unacknowledgedPacketIsAskedForAndResent() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(5000);
		Session session = new Session(Peers.b);
		session.directLink.setAddress((InetSocketAddress) peer.getLocalSocketAddress());
		session.update();
		PacketWindow window = new PacketWindow(session, Peers.b.sender, Peers.b.localId, 5);
		window.resetWindow(32);
		window.write("data".getBytes(), 0, 4);

		// The data packet arrives with 9 in byte 19 and its sequence in byte 20.
		byte[] sent = receive(peer);
		assertEquals(9, sent[19]);
		// 300 ms with no acknowledgement make resendPending send a query, 11 in byte 19, for the
		// same sequence instead of resending the data.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		window.resendPending(SystemClock.uptimeMillis());
		byte[] ask = receive(peer);
		assertEquals(11, ask[19]);
		assertEquals(sent[20], ask[20]);

		window.handleControl(sent[20], 0); // the receiver lacks it
		// An answer of 0 resends the original packet byte for byte.
		assertArrayEquals(sent, receive(peer));
		window.handleControl(sent[20], 1); // the receiver has it
		assertTrue(window.isEmpty());
		peer.close();
	}

	/**
	 * Copies out only the received length of the 1500-byte buffer.
	 */
	private static byte[] receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
		socket.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}
}
