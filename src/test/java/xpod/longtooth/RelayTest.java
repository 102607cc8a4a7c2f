/*
 * Runs a request and then a stream between two new peers, c and d, with the LAN path switched off
 * through the static LanPath.lanDisabled, so all traffic must go through the server's router and
 * switch. The flag is static and shared by every peer and test in the JVM, so it is set before
 * each test and cleared after it.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Job 7 of the plan: without the LAN, through the server's router and then its switch. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {

	private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

	@Before
	public void disableLan() throws Exception {
		Peers.start();
		LanPath.lanDisabled = true;
	}

	@After
	public void enableLan() {
		LanPath.lanDisabled = false;
	}

	@Test
	public void requestGoesThroughRouterThenStreamThroughSwitch() throws Exception {
		Peers.Events cEvents = new Peers.Events(), dEvents = new Peers.Events();
		TunnelEngine c = Peers.peer(3, Peers.KEY, cEvents);
		TunnelEngine d = Peers.peer(4, Peers.KEY, dEvents);
		cEvents.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 1);
		dEvents.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 1);
		// Waits up to 20 s of real time for c's router link to be established before the request
		// goes out.
		long end = System.currentTimeMillis() + 20000;
		while (!c.pinger.isEstablished() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}

		d.registerService("echo", (tunnel, id, service, type, arguments) ->
				LongTooth.respond(tunnel, LongToothTunnel.LT_ARGUMENTS, "echo: " + new String(arguments), null));
		// openTunnel is called on the engine c itself, because LongTooth.request would send from
		// "a".
		LongToothTunnelImpl echo = (LongToothTunnelImpl) c.openTunnel(d.localIdText, "echo", LongToothTunnel.LT_ARGUMENTS,
				"via router", null, (tunnel, id, service, type, arguments, attachment) -> results.add(new String(arguments)));
		assertEquals("echo: via router", Peers.take(results));
		// With the LAN off, the session never gets a direct address, and d's endpoint comes from
		// the router's lookup.
		assertFalse(echo.session.directLink.hasAddress());
		assertEquals(d.localId.value, echo.session.endpoint.value); // found by the lookup

		d.registerService("stream", (tunnel, id, service, type, arguments) -> {
			results.add(Peers.readAll(tunnel));
			LongTooth.respond(tunnel, LongToothTunnel.LT_STREAM, "", null);
			tunnel.send("done".getBytes(), 0, 4);
			tunnel.send(null, -1, -1);
		});
		LongToothTunnel tunnel = c.openTunnel(d.localIdText, "stream", LongToothTunnel.LT_STREAM, "", null,
				(t, id, service, type, arguments, attachment) -> results.add(new String(Peers.readAll(t))));
		Session session = ((LongToothTunnelImpl) tunnel).session;
		// active is private to Session, so it is read by reflection to see which path the session
		// sends on.
		Field active = Session.class.getDeclaredField("active");
		active.setAccessible(true);
		// the clock runs until both peers have taken the switch, which has answered their probes
		for (int i = 0; i < 200 && (session.link == null || active.get(session) != session.link); i++) {
			// Each round moves the clock 50 ms and sleeps 10 ms so the library threads can act. At
			// most 200 rounds give 10 s of clock time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		// The switch path must be active, and be the path the session uses, before any data is
		// sent.
		assertTrue(session.link.isActive());
		assertSame(session.link, active.get(session));

		// 20000 bytes in the pattern i * 7 % 253, so the compare below catches any loss or
		// reordering over the switch.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7 % 253);
		}
		tunnel.send(data, 0, data.length);
		tunnel.send(null, -1, -1);
		// The service adds its data before it sends "done", which it only does after readAll has
		// ended.
		assertArrayEquals(data, (byte[]) Peers.take(results));
		assertEquals("done", Peers.take(results));
	}
}
