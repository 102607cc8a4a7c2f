package xpod.longtooth;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * The peers of the tests, in this JVM: the stand-in server (stubs/LongToothServer.java) as a
 * child process, "a" started through LongTooth.start, and others built the way start builds one.
 */
final class Peers {

	/**
	 * The server and all peers share this key; any other key is refused.
	 */
	static final String KEY = "0123456789abcdef";
	/**
	 * The server also uses PORT + 1 and PORT + 2.
	 */
	static final int PORT = 40300;

	static Events a;
	static TunnelEngine b;
	static Events bEvents;

	/** Records every event that a peer's handler gets. */
	static final class Events implements LongToothEventHandler {
		final List<Object[]> seen = new ArrayList<Object[]>();

		@Override
		public synchronized void handleEvent(int event, String longtoothId, String serviceName, byte[] message,
				LongToothAttachment attachment) {
			seen.add(new Object[] { event, longtoothId, attachment });
			notifyAll();
		}

		/** The n-th event of this type, counting from 1, once it has come. */
		synchronized Object[] await(int event, int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (true) {
				int k = 0;
				for (Object[] e : seen) {
					// Counts only events of this type, so n = 2 means the second of that type.
					if ((Integer) e[0] == event && ++k == n) {
						return e;
					}
				}
				long left = end - System.currentTimeMillis();
				// Fails once 20 s have passed in total; checking left > 0 first matters because
				// wait(0) would wait forever.
				assertTrue("no event 0x" + Integer.toHexString(event), left > 0);
				wait(left);
			}
		}
	}

	/** The stand-in server, "a" through LongTooth.start and "b", both signed in. */
	static synchronized void start() throws Exception {
		// Only the first call starts anything; later calls reuse the same server and peers.
		if (a != null) {
			return;
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/LongToothServer.java", KEY, String.valueOf(PORT)).redirectErrorStream(true).start();
		// Stops the server when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Blocks until the server prints its first line, which it does only after its sockets are
		// bound.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();

		// Must be set before start, or "a" signs in elsewhere.
		LongTooth.setRegisterHost("127.0.0.1", PORT);
		a = new Events();
		LongTooth.start(RuntimeEnvironment.getApplication(), 1, 1, KEY, a);
		bEvents = new Events();
		b = peer(2, KEY, bEvents);
		// No test begins until both a and b are signed in.
		a.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 1);
		bEvents.await(LongToothEvent.EVENT_LONGTOOTH_ACTIVATED, 1);
	}

	/** The next result that a handler has handed in. */
	static Object take(LinkedBlockingQueue<Object> results) throws InterruptedException {
		Object r = results.poll(20, TimeUnit.SECONDS);
		// Nothing arrived within 20 s.
		assertTrue("no result", r != null);
		return r;
	}

	/** Reads a stream tunnel to its end. */
	static byte[] readAll(LongToothTunnel tunnel) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		// Loops until receive returns a negative count, which marks the end of the stream.
		while ((n = tunnel.receive(buf, 0, buf.length)) >= 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/** A peer built the way LongTooth.start builds one. */
	static TunnelEngine peer(long provider, String appKey, LongToothEventHandler handler) throws Exception {
		// Unlike "a", this peer is built directly rather than through LongTooth.start, so each
		// call gives a separate peer.
		TunnelEngine engine = new TunnelEngine(provider, 1, handler);
		new MulticastListener(RuntimeEnvironment.getApplication(), engine).start();
		engine.passport.connect(appKey);
		return engine;
	}
}
