/*
 * Manages one candidate path through a switch address, probed with signed packets and then kept
 * alive. State 0 means a probe is out, 1 that a keepalive is out, and 2 that the path is
 * confirmed; isActive covers 1 and 2. probe is polled: it repeats probes every two seconds and
 * sends a keepalive after fifteen quiet seconds on a confirmed path. A keepalive left unconfirmed
 * for six three-second checks falls back to probing. startProbing and restartProbing both mark the
 * path confirmed, and all sending is skipped when the ltp.switchDisabled property is true.
 */
package xpod.longtooth;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.ReentrantLock;

final class SwitchPath implements PacketSink {
    /**
     * Read once when the class loads; a missing property yields false.
     */
    private static boolean switchDisabled = false;
    private UdpChannel transport;
    private int index;
    private InetSocketAddress address;
    private int state;
    private long lastProbeTime;
    private int retries;
    private byte[] token;
    private ReentrantLock lock = new ReentrantLock();
    private Clock clock = TunnelEngine.clock;

    static {
        try {
            switchDisabled = Boolean.valueOf(System.getProperties().getProperty("ltp.switchDisabled"));
        } catch (Exception e){ //NOSONAR
        }
        System.out.println("switchPathDisabled=" + switchDisabled);
    }

    SwitchPath(UdpChannel transport, int index, InetSocketAddress address) {
        this.transport = transport;
        this.index = index;
        this.address = address;
    }

    final int getIndex() {
        return index;
    }

    public final boolean isActive() {
        return (state > 0);
    }

    public final void probe() {
        if (switchDisabled) {
            return;
        }

        if (address == null) {
            return;
        }

        long now = clock.getUptimeMillis();
        long diff = now - lastProbeTime;
        if (state == 0 && diff > 2 * 1000) {
            sendProbe(now);
        } else if (state == 1 && diff > 3 * 1000) {
            // No packet is sent on these checks; lastProbeTime just moves on, so the probe goes
            // out after about eighteen seconds.
            if (retries < 5) {
                retries++;
                lastProbeTime = now;
            } else {
                retries = 0;
                sendProbe(now);
            }
        } else if (state == 2 && diff > 15 * 1000) {
            // keep-alive request on a confirmed path
            if (!switchDisabled) {
                byte[] d = UdpChannel.Datagram.buildHeader(32, transport.owner.localId,
                    transport.owner.localId, 0, (byte) 102, (byte) 3);
                lock.lock();
                state = 1;
                lastProbeTime = clock.getUptimeMillis();
                lock.unlock();
                deliver(d);
            }
        }
    }

    public final InetSocketAddress getAddress() {
        return this.address;
    }

    /**
     * Without an address this returns four zero bytes; an IPv6 address gives sixteen.
     */
    public final byte[] getAddressBytes() {
        if (address != null) {
            return address.getAddress().getAddress();
        }
        return new byte[4];
    }

    public final int getPort() {
        if (address != null) {
            return address.getPort();
        }
        return 0;
    }

    @Override
    public final void deliver(byte[] p) {
        transport.send(address, p);
    }

    final void setToken(byte[] token) {
        this.token = token;
    }

    final void startProbing() {
        lock.lock();
        state = 2;
        lastProbeTime = clock.getUptimeMillis();
        retries = 0;
        lock.unlock();
    }

    final void sendProbe(long now) {
        if (switchDisabled) {
            return;
        }
        lock.lock();
        // Without a 16-byte token nothing is sent and the state stays as it was. The signed block
        // is the 8-byte time followed by the token, and the time is also copied into packet bytes
        // 8 to 15.
        if (token != null && token.length == 16) {
            byte[] d = UdpChannel.Datagram.buildHeader(32, transport.owner.localId,
                transport.owner.localId, 0, (byte) 102, (byte) 1);
            byte[] b = new byte[24];
            ByteUtils.writeLong(now, b, 0);
            ByteUtils.copyBytes(b, 8, token, 0, 16);
            ByteUtils.copyBytes(d, 8, b, 0, 8);
            ByteUtils.sha256(b, d, 20);
            deliver(d);
            state = 0;
            lastProbeTime = clock.getUptimeMillis();
        }
        lock.unlock();
    }

    final void restartProbing() {
        lock.lock();
        state = 2;
        lastProbeTime = clock.getUptimeMillis();
        retries = 0;
        lock.unlock();
    }
}
