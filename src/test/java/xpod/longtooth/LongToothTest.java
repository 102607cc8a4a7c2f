/*
 * Exercises the public API from peer "a", which was started through LongTooth.start, against peer
 * "b", a TunnelEngine in the same JVM. Peers.start signs both in to the server it launches.
 * Service and response handlers run on library threads and add to the shared results queue, and
 * the test thread takes from it with Peers.take, so the takes follow the order in which handlers
 * add. Events reach "a" and "b" through Peers.Events, which records each event and lets a test
 * wait for the n-th event of a type.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static xpod.longtooth.Peers.KEY;
import static xpod.longtooth.Peers.a;
import static xpod.longtooth.Peers.b;
import static xpod.longtooth.Peers.bEvents;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs of LongTooth between two peers on one LAN: "a" through LongTooth, "b" beside it. */
@RunWith(RobolectricTestRunner.class)
public class LongToothTest {

	/**
	 * Handlers on library threads fill this queue and the test thread drains it, and Peers.take
	 * waits up to 20 s for each result.
	 */
	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	@Before
	public void startPeers() throws Exception {
		// Peers.start returns at once after its first call, so every test shares one server, "a"
		// and "b". Events recorded by earlier tests stay in a.seen and bEvents.seen, which is why
		// each await counts the n-th event of a type.
		Peers.start();
	}

	@Test
	public void startSignsInOnceWithAnAppKey() throws Exception {
		Object[] started = a.await(LongToothEvent.EVENT_LONGTOOTH_STARTED, 1);
		Object[] activated = a.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 1);
		// STARTED must have been recorded before ACTIVATED, in the order the handler received
		// them.
		assertTrue(a.seen.indexOf(started) < a.seen.indexOf(activated));
		// Peers.start passes 1 and 1 after the context, and the id that "a" is given begins with
		// those two numbers.
		assertTrue(LongTooth.getId().startsWith("1.1."));
		assertEquals(LongTooth.getId(), activated[1]);

		Peers.Events refused = new Peers.Events();
		// A new peer with provider 5 and the key "ffff", which differs from the KEY the server was
		// launched with. It has its own Events, so only its own events are counted.
		Peers.peer(5, "ffff", refused);
		refused.await(LongToothEvent.EVENT_LONGTOOTH_INVALID, 1);
		assertEquals(2, refused.seen.size()); // started, then refused

		// start rejects a null app key or a null handler with NullPointerException instead of
		// reporting an event.
		assertThrows(NullPointerException.class, () -> LongTooth.start(RuntimeEnvironment.getApplication(), 1, 1, null, a));
		assertThrows(NullPointerException.class, () -> LongTooth.start(RuntimeEnvironment.getApplication(), 1, 1, KEY, null));
	}

	@Test
	public void addServiceRegistersItsHandler() {
		LongToothServiceRequestHandler handler = (tunnel, id, service, type, arguments) -> { };
		LongTooth.addService("kept", handler);
		assertSame(handler, LongTooth.getService("kept"));
		assertNull(LongTooth.getService("never added"));
	}

	@Test
	public void requestAndRespondCarryArguments() throws Exception {
		// The handler runs on b's side, and id is the caller's id, so the line it adds begins with
		// a's id.
		b.registerService("echo", (tunnel, id, service, type, arguments) -> {
			results.add(id + " " + service + " " + type + " " + new String(arguments));
			LongTooth.respond(tunnel, LongToothTunnel.LT_ARGUMENTS, "echo: " + new String(arguments), null);
		});
		b.registerService("bytes", (tunnel, id, service, type, arguments) -> {
			results.add(arguments);
			// The handler responds with a slice of what arrived, starting at offset 1 with length
			// 2.
			LongTooth.respond(tunnel, LongToothTunnel.LT_ARGUMENTS, arguments, 1, 2, null);
		});
		LongToothAttachment mine = args -> null;
		LongToothServiceResponseHandler response = (tunnel, id, service, type, arguments, attachment) -> {
			results.add(new Object[] { id, service, arguments, attachment });
		};

		// The service adds its line before it responds, so that line is the first result taken and
		// the response handler's array is the second. The 0 in the expected text is LT_ARGUMENTS
		// as the service receives it.
		LongTooth.request(b.localIdText, "echo", LongToothTunnel.LT_ARGUMENTS, "hi", mine, response);
		assertEquals(LongTooth.getId() + " echo 0 hi", Peers.take(results));
		Object[] r = (Object[]) Peers.take(results);
		assertEquals(b.localIdText, r[0]);
		assertEquals("echo", r[1]);
		assertEquals("echo: hi", new String((byte[]) r[2]));
		// The attachment passed to request comes back to the response handler as the same object.
		assertSame(mine, r[3]);

		// With offset 1 and length 3, the service receives {1, 2, 3}, and its reply of offset 1
		// and length 2 gives {2, 3}.
		LongTooth.request(b.localIdText, "bytes", LongToothTunnel.LT_ARGUMENTS, new byte[] { 9, 1, 2, 3, 9 }, 1, 3, mine, response);
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) Peers.take(results));
		assertArrayEquals(new byte[] { 2, 3 }, (byte[]) ((Object[]) Peers.take(results))[2]);

		// The response handler is not expected to run here. A service that b never registered
		// shows up as EVENT_SERVICE_NOT_EXIST on a's event handler, carrying b's id and the
		// request's attachment.
		LongTooth.request(b.localIdText, "missing", LongToothTunnel.LT_ARGUMENTS, "hi", mine, response);
		Object[] e = a.await(LongToothEvent.EVENT_SERVICE_NOT_EXIST, 1);
		assertEquals(b.localIdText, e[1]);
		assertSame(mine, e[2]);
	}

	@Test
	public void streamTunnelCarriesBytesInOrderBothWays() throws Exception {
		// The service reads the whole incoming stream before it responds, so it only responds and
		// replies after a ends its side with send(null, -1, -1).
		b.registerService("stream", (tunnel, id, service, type, arguments) -> {
			byte[] got = Peers.readAll(tunnel);
			results.add(got);
			LongTooth.respond(tunnel, LongToothTunnel.LT_STREAM, "", null);
			byte[] reply = ("got " + got.length).getBytes();
			tunnel.send(reply, 0, reply.length);
			tunnel.send(null, -1, -1);
		});
		// 100000 bytes span many packets, and the pattern i * 31 % 251 makes any lost or reordered
		// byte show up in the array compare.
		byte[] data = new byte[100000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 31 % 251);
		}
		// The response handler reads b's side to its end on a library thread while the test thread
		// writes.
		LongToothTunnel tunnel = LongTooth.request(b.localIdText, "stream", LongToothTunnel.LT_STREAM, "", null,
				(t, id, service, type, arguments, attachment) -> results.add(new String(Peers.readAll(t))));
		assertEquals(data.length, tunnel.send(data, 0, data.length));
		// send(null, -1, -1) ends this side of the stream and returns -1, and the service's
		// readAll then sees the end.
		assertEquals(-1, tunnel.send(null, -1, -1));

		assertArrayEquals(data, (byte[]) Peers.take(results));
		assertEquals("got 100000", Peers.take(results));
	}

	@Test
	public void datagramTunnelCarriesDatagramsBothWays() throws Exception {
		// Here the service responds first, and the exchange of datagrams only starts once a's
		// response handler runs.
		b.registerService("datagram", (tunnel, id, service, type, arguments) -> {
			LongTooth.respond(tunnel, LongToothTunnel.LT_DATAGRAM, "", null);
			byte[] buf = new byte[64];
			int n = tunnel.receive(buf, 0, buf.length);
			byte[] back = ("pong " + new String(buf, 0, n)).getBytes();
			tunnel.send(back, 0, back.length);
		});
		// The response handler sends "ping" and then blocks in receive until b's "pong ping"
		// arrives.
		LongTooth.request(b.localIdText, "datagram", LongToothTunnel.LT_DATAGRAM, "", null,
				(tunnel, id, service, type, arguments, attachment) -> {
					assertEquals(4, tunnel.send("ping".getBytes(), 0, 4));
					byte[] buf = new byte[64];
					results.add(new String(buf, 0, tunnel.receive(buf, 0, buf.length)));
				});
		assertEquals("pong ping", Peers.take(results));
	}

	@Test
	public void broadcastReachesTheOtherPeers() throws Exception {
		LongTooth.broadcast("news", "hello");
		// Offset 1 and length 2 broadcast only the bytes 8 and 9.
		LongTooth.broadcast("news", new byte[] { 7, 8, 9 }, 1, 2);

		// This test is the only one that broadcasts, so b's first and second broadcast events are
		// these two, and they are expected in the order they were sent.
		Object[] text = bEvents.await(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, 1);
		Object[] bytes = bEvents.await(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, 2);
		assertEquals(LongTooth.getId(), text[1]);
		// The event's attachment returns the payload when asked with the name it was broadcast
		// under, and null for any other name.
		assertArrayEquals("hello".getBytes(), (byte[]) ((LongToothAttachment) text[2]).handleAttachment("news"));
		assertNull(((LongToothAttachment) text[2]).handleAttachment("sports"));
		assertArrayEquals(new byte[] { 8, 9 }, (byte[]) ((LongToothAttachment) bytes[2]).handleAttachment("news"));
	}
}
