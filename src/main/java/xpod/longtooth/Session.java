/*
 * Sends requests and stream payloads to one peer once update() has made some path active. update()
 * runs a probe state machine on the switch link, ticks the LAN path, then picks the active path
 * under the lock and wakes senders waiting on ready. sendRequest and sendPayload block on that
 * condition until a path is active or their timeout passes. They then transmit through the LAN
 * path if it has an address, or else through the engine's pinger. Incoming datagrams are passed to
 * the active path through deliver().
 */
package xpod.longtooth;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import xpod.longtooth.UdpChannel.Datagram;

/** Routes requests to a peer over the first path that becomes available.
 */
final class Session
{
	TunnelEngine node;
	LongPair ownId;
	String idText;

	SessionKey endpoint; // endpoint IP address and port of other device

	/**
	 * Starts at -10000 so the first lookup check in sendRequest passes once uptime exceeds zero.
	 */
	long lastLookupMillis;

	SwitchPath link;
	/**
	 * Holds one of the three state constants below; stateSince marks when the current wait began,
	 * and retryCount counts resends in stateRetry.
	 */
	private int linkState;
	private long stateSince;
	private int retryCount;
	private static int stateIdle  = 0;
	private static int stateRetry = 1;
	private static int stateWait  = 2;
	private DiscardSink discardSink;

	LanPath directLink;

	/**
	 * Path chosen by update(); deliver() reads it without taking the lock.
	 */
	private PacketSink active;
	private ReentrantLock lock;
	private Condition ready;

	Session(TunnelEngine engine)
	{
		lastLookupMillis = -10000;

		lock = new ReentrantLock();
		ready = lock.newCondition();

		node = engine;

		endpoint = new SessionKey();
		endpoint.value = -1;
		endpoint.extra = -1;

		directLink = new LanPath(this);
		discardSink = new DiscardSink();
	}

	final int sendRequest(int tunnelId, String serviceName, byte stream,
		byte[] payload
	) {
		directLink.sendPing();
		if (node.pinger != null) {
			node.pinger.sendKeepalive();
		}
		if (node.currentRoute != null) {
			node.currentRoute.probe();
		}
		if (link != null) {
			link.probe();
		}

		lock.lock();

		int timeout = 10;
		// look the peer up while its endpoint is unknown
		if (endpoint.extra == -1) {
			long now = TunnelEngine.clock.getUptimeMillis();
			if (now - lastLookupMillis > 10000) {
				System.out.println("lookup " + ByteUtils.formatId(ownId));
				// Four seconds if a lookup is due but the pinger cannot send it, otherwise the
				// full ten.
				timeout = 4;
				if (node.pinger.isEstablished()) {
					byte[] datagram =
						Datagram.buildHeader(
							12,
							null,
							null,
							0,
							(byte)0x65,
							(byte)5);
					ByteUtils.writeId(ownId, datagram, 2);
					ByteUtils.writeId(node.localLongToothId,
						datagram, 20);
					node.pinger.send(null, datagram);
					timeout = 10;
				}
			}
		}

		// await releases the lock until update() sets a path and signals, or until the timeout
		// passes; an interrupt is printed and treated like a timeout.
		if (active == null) {
			try {
				ready.await(timeout, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (active == null) {
				lock.unlock();
				return -1;
			}
		}
		lock.unlock();

		byte[] name = serviceName.getBytes();
		int n = name.length;
		int p = payload.length;
		// Layout: 20-byte header, stream byte, ids at 28 and 40, route address and port at 52..57,
		// remote at 58..63, name length at 64, name from 65, then payload. Example: a 5-byte name
		// and 10-byte payload give a body of 60.
		byte[] datagram =
			Datagram.buildHeader(
				n + 45 + p,
				endpoint,
				node.localId,
				tunnelId,
				(byte)0x67,
				(byte)3);
		datagram[20] = stream;
		ByteUtils.writeId(ownId, datagram, 28);
		ByteUtils.writeId(node.localLongToothId, datagram, 40);
		if (node.currentRoute != null) {
			ByteUtils.copyBytes(datagram, 52,
				node.currentRoute.getAddressBytes(), 0, 4);
			ByteUtils.writeShort(node.currentRoute.getPort(),
				datagram, 56, 2);

			if (node.remoteAddress != null) {
				ByteUtils.copyBytes(datagram, 58,
					node.remoteAddress.getAddress().getAddress(), 0, 4);
				ByteUtils.writeShort(node.remoteAddress.getPort(),
					datagram, 62, 2);
			}
		}
		// The name length is stored in one byte, so only names up to 255 bytes are represented.
		datagram[64] = (byte)n;
		ByteUtils.copyBytes(datagram, 65, name, 0, n);
		ByteUtils.copyBytes(datagram, 65+n, payload, 0, p);
		
		// Uses the LAN path when it has an address, otherwise the pinger once the endpoint is
		// known; if neither applies, nothing is sent but 0 is still returned.
		if (directLink.hasAddress()) {
			directLink.deliver(datagram);
		} else
		if (endpoint.extra != -1 && node.pinger.isEstablished()) {
			node.pinger.send(null, datagram);
			System.out.println("request data length " +
				datagram.length +
				" to " + endpoint.value + ":" + endpoint.extra);
		}

		return 0;
	}

	final int sendPayload(int tunnelId, byte stream, byte[] payload)
	{
		int p = payload.length;
		// The body is the stream byte at 20, a 16-bit length at 21 and the payload from 23, so a
		// 10-byte payload gives a body of 13.
		byte[] datagram =
			Datagram.buildHeader(
				p + 3,
				endpoint,
				node.localId,
				tunnelId,
				(byte)0x67,
				(byte)5);
		datagram[20] = stream;
		ByteUtils.writeShort(p, datagram, 21, 2);
		ByteUtils.copyBytes(datagram, 23, payload, 0, p);
		
		lock.lock();

		// Same wait as in sendRequest, but for up to 15 seconds and with no lookup.
		if (active == null) {
			try {
				ready.await(15, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			if (active == null) {
				lock.unlock();
				return -1;
			}
		}
		lock.unlock();
		
		if (directLink.hasAddress()) {
			directLink.deliver(datagram);
		} else
		if (node.pinger.isEstablished()) {
			node.pinger.send(null, datagram);
		}

		return 0;
	}

	final void deliver(byte[] datagram)
	{
		// With no active path, the datagram is dropped.
		if (active != null) {
			active.deliver(datagram);
		}
	}
 
	/**
	 * A link replaces the current one only when none is set or both have the same getAddress(),
	 * so the first address seen stays.
	 */
	final void setLink(SwitchPath link)
	{
		lock.lock();
		try {
			if (this.link == null ||
				this.link.getAddress().equals(link.getAddress())
			) {
				this.link = link;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		lock.unlock();
	}

	/**
	 * Sends a 0x6A probe carrying the local id over link, moves to stateRetry and restarts the
	 * timer; link must be non-null.
	 */
	private void sendProbe()
	{
		byte[] datagram = Datagram.buildHeader(
			32,
			endpoint,
			node.localId,
			0,
			(byte)0x6A,
			(byte)1);
		ByteUtils.writeId(node.localLongToothId, datagram, 20);
		link.deliver(datagram);
		linkState = stateRetry;
		stateSince = TunnelEngine.clock.getUptimeMillis();
	}

	/**
	 * Puts the link into stateWait, so update() probes again after 3 seconds, and clears the retry
	 * count.
	 */
	final void reset()
	{
		linkState = stateWait;
		stateSince = TunnelEngine.clock.getUptimeMillis();
		retryCount = 0;
	}

	final void update()
	{
		if (link != null) {
			link.probe();
			if (link.isActive()) {
				long now = TunnelEngine.clock.getUptimeMillis();
				long waited = now - stateSince;
				// In idle a probe goes out every 500 ms; the state is set back to idle because
				// sendProbe switched it to retry.
				if (linkState == stateIdle && waited > 500) {
					sendProbe();
					linkState = stateIdle;
				} else
				if (linkState == stateRetry && waited > 500) {
					if (retryCount < 5) {
						sendProbe();
						retryCount++;
					} else {
						linkState = stateIdle;
						retryCount = 0;
					}
				} else
				if (linkState == stateWait && waited > 3000) {
					sendProbe();
				}
			}
		}
		if (node.currentRoute != null) {
			node.currentRoute.probe();
		}
		directLink.tick();

		// Priority is the LAN path, then link while in retry or wait, then the pinger once the
		// endpoint is known. If none applies, the previous active path is kept, and any active
		// path wakes all waiting senders.
		lock.lock();
		if (directLink.hasAddress()) {
			active = directLink;
		} else
		if (linkState > stateIdle) {
			active = link;
		} else
		if (endpoint.extra != -1) {
			active = node.pinger;
		}
		if (active != null) {
			ready.signalAll();
		}
		lock.unlock();
	}
}
