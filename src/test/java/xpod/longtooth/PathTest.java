package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The timed rules that keep a path to a peer or to the server's router. */
@RunWith(RobolectricTestRunner.class)
public class PathTest {

	@Before
	public void startPeers() throws Exception {
		Peers.start();
	}

	/**
	 * Moves Robolectric's SystemClock forward, so the timers see time pass without the test
	 * waiting for it.
	 */
	private static void advance(long millis) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
	}

	@Test
	public void lanPathDropsAPeerThatStopsAnswering() throws Exception {
		// This socket never replies, so every ping goes unanswered. The 5 s timeout keeps receive
		// from blocking forever if a ping is missing.
		DatagramSocket quiet = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		quiet.setSoTimeout(5000);
		Session session = new Session(Peers.b);
		session.ownId = ByteUtils.parseId("9.1.1.1.1.1");
		session.directLink.setAddress((InetSocketAddress) quiet.getLocalSocketAddress());
		assertTrue(session.directLink.hasAddress());

		advance(3001); // a known peer is pinged every 3 s
		// The first tick after 3 s sends one ping, and the five ticks 100 ms apart that follow
		// send five more, six in all, which the loop below reads.
		session.directLink.tick();
		for (int i = 0; i < 5; i++) { // then, unanswered, every 100 ms
			advance(101);
			session.directLink.tick();
		}
		for (int i = 0; i < 6; i++) {
			DatagramPacket ping = new DatagramPacket(new byte[100], 100);
			quiet.receive(ping);
			// Each of the six datagrams has 104 in byte 18 and 4 in byte 19.
			assertEquals(104, ping.getData()[18]);
			assertEquals(4, ping.getData()[19]);
		}
		assertTrue(session.directLink.hasAddress());
		// Six unanswered pings still leave the address in place, and the next 100 ms tick drops
		// it.
		advance(101);
		session.directLink.tick();
		assertFalse(session.directLink.hasAddress());
		quiet.close();
	}

	@Test
	public void lanPathTakesAPeersNewLoopbackAddress() throws Exception {
		DatagramSocket gone = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		DatagramSocket back = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		back.setSoTimeout(5000);
		Session session = new Session(Peers.b);
		session.ownId = ByteUtils.parseId("9.1.1.1.1.1");
		session.directLink.setAddress((InetSocketAddress) gone.getLocalSocketAddress());
		session.directLink.setAddress((InetSocketAddress) back.getLocalSocketAddress()); // restarted, new port

		advance(3001);
		session.directLink.tick();
		// Only back is read: this shows that the ping reaches the new port, not that gone received
		// nothing.
		back.receive(new DatagramPacket(new byte[100], 100)); // the ping goes to the new port
		gone.close();
		back.close();
	}

	@Test
	public void routerLinkProbesFourTimesThenReconnects() throws Exception {
		ServerSocket router = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		router.setSoTimeout(5000);
		KeepAliveLink link = new KeepAliveLink(Peers.b);
		link.setAddress((InetSocketAddress) router.getLocalSocketAddress());
		// With no connection yet, the first checkTimeouts opens one to the router, which accept
		// below picks up.
		link.checkTimeouts();
		Socket first = router.accept();
		first.setSoTimeout(5000);
		DataInputStream in = new DataInputStream(first.getInputStream());
		// Each round reads one 52-byte probe and then lets 3 s pass without a reply, so the next
		// checkTimeouts sends the next probe.
		for (int probe = 1; probe <= 4; probe++) {
			byte[] frame = new byte[52];
			in.readFully(frame);
			assertEquals(101, frame[18]);
			assertEquals(1, frame[19]);
			advance(3001);
			link.checkTimeouts();
		}
		assertEquals(-1, in.read()); // the fourth unanswered probe disconnects
		// Another 3 s lets checkTimeouts connect again, and router.accept below takes the new
		// connection.
		advance(3001);
		link.checkTimeouts();

		// the new connection is established by the router's reply, even in two pieces
		Socket second = router.accept();
		// Drains the first probe on the new connection without checking it.
		second.getInputStream().read(new byte[52]);
		// A header with no payload, 101 and 2, the same frame that the server started by Peers
		// gives in reply to a probe.
		byte[] reply = UdpChannel.Datagram.buildHeader(0, null, null, 0, (byte) 101, (byte) 2);
		OutputStream out = second.getOutputStream();
		out.write(reply, 0, 7);
		out.flush();
		Thread.sleep(100);
		// The first 7 bytes alone do not make a whole frame, so the link must not count as
		// established yet.
		assertFalse(link.isEstablished());
		out.write(reply, 7, reply.length - 7);
		out.flush();
		// The link is established on the library's own thread, so the test polls for up to 5 s of
		// real time.
		long end = System.currentTimeMillis() + 5000;
		while (!link.isEstablished() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(link.isEstablished());

		// a keep-alive carries this peer's endpoint, and its digest covers it
		advance(1001);
		link.sendKeepalive();
		byte[] keepalive = new byte[52];
		new DataInputStream(second.getInputStream()).readFully(keepalive);
		assertEquals(3, keepalive[19]);
		assertEquals(Peers.b.localId.value, ByteUtils.readEndpoint(keepalive, 8).value);
		// The digest covers the 8 bytes from offset 8, which include this peer's endpoint, padded
		// with zeros to 24 bytes. Bytes 20 to 51 hold its SHA-256.
		byte[] signed = Arrays.copyOf(Arrays.copyOfRange(keepalive, 8, 16), 24);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signed), Arrays.copyOfRange(keepalive, 20, 52));
		router.close();
	}
}
