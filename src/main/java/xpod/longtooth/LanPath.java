package xpod.longtooth;

import java.net.InetSocketAddress;

/**
 * Path to the peer over the local network, found and kept up with ping packets.
 */
final class LanPath implements PacketSink {
    /**
     * Set once from the ltp.lanDisabled system property; a missing or unparsable value leaves it
     * false.
     */
    static boolean lanDisabled = false;
    private InetSocketAddress address;
    private Session session;
    private int state;
    private long lastSendTime;
    private int retryCount;
    private Clock clock = TunnelEngine.clock;
    private UdpChannel transport;

    static {
        try {
            lanDisabled = Boolean.valueOf(System.getProperties().getProperty("ltp.lanDisabled"));
        } catch (Exception e){//NOSONAR
        
        }
        System.out.println("lanPathDisabled=" + lanDisabled);
    }

    LanPath(Session session) {
        this.session = session;
        this.transport = session.node.packetSender;
    }

    final void sendPing() {
        if (lanDisabled) {
            return;
        }
        // With a known LAN address it pings the peer directly (subtype 4); otherwise it asks the
        // LAN multicast group (subtype 2).
        if (address != null) {
            byte[] d = UdpChannel.Datagram.buildHeader(28, null, null, 0,
                (byte) 104, (byte) 4);
            ByteUtils.writeId(this.session.ownId, d, 20);
            ByteUtils.writeId(session.node.localLongToothId, d, 32);
            ByteUtils.writeInt(session.node.packetSender.getLocalPort(), d, 44);
            session.node.packetSender.send(address, d);
        } else if (TunnelEngine.multicastAddress != null) {
            byte[] d = UdpChannel.Datagram.buildHeader(28, null, null, 0,
                (byte) 104, (byte) 2);
            ByteUtils.writeId(session.ownId, d, 20);
            ByteUtils.writeId(session.node.localLongToothId, d, 32);
            ByteUtils.writeInt(session.node.packetSender.getLocalPort(), d, 44);
            session.node.packetSender.send(TunnelEngine.multicastAddress, d);
        }
        // State 0 means a ping is outstanding; setAddress moves it to 1 on reply.
        state = 0;
        lastSendTime = clock.getUptimeMillis();
    }

    public final void tick() {
        if (lanDisabled) {
            return;
        }

        long now = clock.getUptimeMillis();

        if (address == null) {
            // Without an address, pings go out every 3 s and the retry count keeps growing.
            if (now - lastSendTime > 3000L) {
            	sendPing();
                retryCount++;
            }
            return;
        }

        if (state == 0 && now - lastSendTime > 100L) {
            // Five unanswered pings at 100 ms intervals drop the address, returning to multicast
            // discovery.
            if (retryCount < 5) {
            	sendPing();
                retryCount++;
            } else {
                address = null;
            }
        } else if (state == 1 && now - lastSendTime > 3000L) {
        	sendPing();
        }
    }

    public final boolean hasAddress() {
        return address != null;
    }

    @Override
    public final void deliver(byte[] packet) {
        transport.send(address, packet);
    }

    final void setAddress(InetSocketAddress address) {
        if (lanDisabled) {
            return;
        }
        // A loopback address is only replaced by another loopback address (the same peer on
        // this machine, on its new port), never by a non-loopback one.
        if (this.address == null || !this.address.getAddress().isLoopbackAddress() || address.getAddress().isLoopbackAddress()) {
            this.address = address;
        }
        state = 1;
        lastSendTime = clock.getUptimeMillis();
        retryCount = 0;
    }
}
