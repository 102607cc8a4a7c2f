package example;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import xpod.longtooth.LongTooth;
import xpod.longtooth.LongToothEvent;
import xpod.longtooth.LongToothTunnel;

/**
 * A LongTooth peer on the public API alone. Without -Dpeer it serves "echo" until stopped; with
 * -Dpeer=ID it asks that peer's "echo" with -Dtext and prints the response.
 *
 *   mvn -q test -Dtest=EchoPeer -DappKey=KEY -Dprovider=7
 *   mvn -q test -Dtest=EchoPeer -DappKey=KEY -Dprovider=1 -Dpeer=ID -Dtext=hello
 *
 * -Dregister=host:port names the LongTooth server (default 127.0.0.1:40100).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EchoPeer {

	@Test
	public void run() throws Exception {
		// Expects host:port; the part after the colon must parse as an int.
		String[] register = System.getProperty("register", "127.0.0.1:40100").split(":");
		String peer = System.getProperty("peer");
		CountDownLatch activated = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(1);

		LongTooth.setRegisterHost(register[0], Integer.parseInt(register[1]));
		LongTooth.start(RuntimeEnvironment.getApplication(), Long.parseLong(System.getProperty("provider", "1")), 1,
				System.getProperty("appKey", ""), (event, id, service, message, attachment) -> {
					System.out.println("event 0x" + Integer.toHexString(event) + (id == null ? "" : " from " + id));
					if (event == LongToothEvent.EVENT_LONGTOOTH_ACTIVATED) {
						activated.countDown();
					} else if (event == LongToothEvent.EVENT_LONGTOOTH_INVALID || event == LongToothEvent.EVENT_SERVICE_NOT_EXIST) {
						done.countDown();
					}
				});
		System.out.println("id " + LongTooth.getId());

		if (peer == null) {
			LongTooth.addService("echo", (tunnel, id, service, type, arguments) ->
					LongTooth.respond(tunnel, LongToothTunnel.LT_ARGUMENTS, "echo: " + new String(arguments), null));
		} else {
			// The request waits on its own thread, because the test thread must keep advancing the
			// clock until activation comes.
			new Thread(() -> {
				try {
					activated.await();
				} catch (InterruptedException ex) {
					return;
				}
				// null: no path to the peer came up in time, e.g. while the link to the router is still starting
				for (int tries = 0; tries < 3; tries++) {
					// request returns null when no path was found; up to three tries are made.
					if (LongTooth.request(peer, "echo", LongToothTunnel.LT_ARGUMENTS, System.getProperty("text", ""), null,
							(tunnel, id, service, type, arguments, attachment) -> {
								System.out.println(new String(arguments));
								done.countDown();
							}) != null) {
						return;
					}
					System.out.println("no path to " + peer);
				}
				// All three tries failed: end the run anyway.
				done.countDown();
			}).start();
		}

		// a device's clock runs by itself: tick Robolectric's in step with real time
		long last = System.nanoTime();
		// When serving, only an INVALID or SERVICE_NOT_EXIST event ends this loop.
		while (done.getCount() > 0) {
			Thread.sleep(10);
			long now = System.nanoTime();
			// Advances by the real time that passed, e.g. about 10 ms per turn.
			ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
			last = now;
		}
	}
}
