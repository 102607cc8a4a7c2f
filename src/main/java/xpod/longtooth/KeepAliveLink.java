/*
 * Keeps a link to a remote node alive with a small state machine held in connectState,
 * lastActivity and sequence, which are set under the inherited lock. onReady sends a first probe.
 * When checkTimeouts is polled, it resends probes or keepalives after three quiet seconds and
 * disconnects after four unanswered sends. Each received packet goes to the engine and returns the
 * link to idle with sequence zeroed. An idle link sends a keepalive after three minutes of
 * silence.
 */
package xpod.longtooth;

final class KeepAliveLink extends LTBinaryArray implements PacketSink {
    private TunnelEngine engine;

    KeepAliveLink(TunnelEngine engine) {
        super(engine.selector);
        this.engine = engine;
    }

    public final boolean isEstablished() {
        // States 3, 4 and 5 count as established; 2 means a probe still awaits a reply.
        return this.connectState > 2;
    }

    public final void enterIdle() {
        lock.lock();
        connectState = 5;
        lastActivity = clock.getUptimeMillis();
        sequence = 0;
        lock.unlock();
    }

    @Override
    final void onReady() {
        sendProbe(clock.getUptimeMillis());
    }

    final void sendProbe(long now) {
        byte[] data = UdpChannel.Datagram.buildHeader(32, engine.localId, null, 0,
            (byte) 101, (byte) 1);
        byte[] d2 = new byte[36];
        ByteUtils.writeId(engine.localLongToothId, d2, 0);
        ByteUtils.writeLong(now, d2, 12);
        ByteUtils.copyBytes(data, 8, d2, 12, 8);
        ByteUtils.sha256(d2, data, 20);
        send(null, data);
        lock.lock();
        connectState = 2;
        lastActivity = clock.getUptimeMillis();
        // sequence counts unanswered sends, and checkTimeouts disconnects once it reaches 4: for
        // example the onReady probe followed by three resends.
        this.sequence++;
        lock.unlock();
    }

    @Override
    final void onConnected() {
        engine.enqueue(this);
    }

    final void sendKeepalive() {
        byte[] data = null;
        lock.lock();
        // Sends only on an established link after more than a second of quiet; the packet goes out
        // after the lock is released.
        if (isEstablished() && clock.getUptimeMillis() - lastActivity > 1000L) {
            data = UdpChannel.Datagram.buildHeader(32, engine.localId, engine.localId, 0,
                (byte) 101, (byte) 3);
            byte[] d2 = new byte[24];
            ByteUtils.copyBytes(d2, 0, data, 8, 8);
            ByteUtils.sha256(d2, data, 20);
            connectState = 4;
            lastActivity = clock.getUptimeMillis();
            sequence++;
        }
        lock.unlock();
        if (data != null) {
            send(null, data);
        }
    }

    final void resetIdle() {
        lock.lock();
        this.connectState = 5;
        this.lastActivity = this.clock.getUptimeMillis();
        this.sequence = 0;
        lock.unlock();
    }

    public final void checkTimeouts() {
        if (getAddress() == null) {
            return;
        }

        long now = this.clock.getUptimeMillis();
        long diff = now - lastActivity;

        // Only silences past three seconds act; idle state 5 waits three minutes, state 1 fifteen
        // seconds, and state 3 does nothing.
        if (diff > 3000L) {

            switch (connectState) {
              case 0:
                if (diff > 3000L) {
                      this.connect();
                }
                break;

              case 2:
                if (diff > 3000L) {
                    if (this.sequence < 4) {
                        sendProbe(this.clock.getUptimeMillis());
                    } else {
                        this.disconnect();
                    }
                }
                break;

              case 4:
                if (diff > 3000L) {
                    if (this.sequence < 4) {
                        sendKeepalive();
                    } else {
                        this.disconnect();
                    }
                }
                break;

              case 5:
                if (diff > 180000L) {
                	sendKeepalive();
                }
                break;

              case 1:
                if (diff > 15000L) {
                    this.disconnect();
                }
                break;

              case 3:
            }
        }
    }

    @Override
    final void onPacket(byte[] packet, int packetLength) {
        engine.handlePacket(this, null, packet, packetLength);
        // Any received packet proves the link alive, so the state returns to idle and the send
        // count restarts.
        resetIdle();
    }

    @Override
    public final void deliver(byte[] p) {
        send(null, p);
    }
}
