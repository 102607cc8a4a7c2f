/*
 * A packet sink whose deliver drops every packet unread.
 */
package xpod.longtooth;

final class DiscardSink implements PacketSink {
    @Override
    public final void deliver(byte[] p) {
    }
}
