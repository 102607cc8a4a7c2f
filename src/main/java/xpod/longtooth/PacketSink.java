package xpod.longtooth;

/**
 * Receives fully built outgoing packets; implementations choose the route.
 */
interface PacketSink {
    /**
     * Delivers a packet to the next layer for processing.
     */
    void deliver(byte[] packet);
}
