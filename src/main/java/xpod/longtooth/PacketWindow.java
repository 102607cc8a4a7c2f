package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Sliding window for stream data transmission, kept in a ring of 256 packet slots.
 * Writers block while the window is full.
 */
final class PacketWindow {
    private SessionKey localId;
    private int tunnelId;
    /**
     * Slot index is the packet sequence number masked with 0xFF, so the array length must stay 256
     * for the & 0xFF arithmetic to wrap correctly.
     */
    private Packet[] window = new Packet[256];
    private int windowSize; // window size in packet count
    private int base = 0; // base packet that has to be acknowledged.
    /**
     * Slots base .. base+count-1 (mod 256) are occupied; next lies inside that span and marks
     * where pollPacket resumes.
     */
    private int count = 0;// packet count in the window.
    private int next = 0; // next packet has not been sent yet.
    private ReentrantLock lock = new ReentrantLock();
    private Condition notFull = lock.newCondition();
    private long timeout; // packet timeout in milliseconds
    private long lastAck; // last acknowledge timestamp in milliseconds
    private long epoch; // record the last on-write time
    private TunnelEngine.WriterThread writer;

    Session session;
    private Clock clock = TunnelEngine.clock;

    PacketWindow(Session session, TunnelEngine.WriterThread writer, SessionKey localId, int tunnelId) {
        this.session = session;
        this.writer = writer;
        this.localId = localId;
        this.tunnelId = tunnelId;
        // Initial retransmit interval; acknowledge() replaces it with the measured round trip when
        // that exceeds 10 ms.
        timeout = 500L; // 500ms
        epoch = lastAck = 0;
    }

    final long elapsed(long currentTime) {
        return currentTime - epoch;
    }

   /**
    * Sends a short control packet for every packet still in the window
    * once half the timeout has passed since the last acknowledgement.
    */
    final void resendPending(long currentTime) {
        lock.lock();
        
        // no acknowledge for a long time due to network congestion
        if (lastAck - epoch > 3000L) {
            timeout = 1000L;
        }
        
        // Runs at most once per timeout/2 because lastAck is refreshed below, even when no slot
        // was found.
        if (currentTime - lastAck > timeout / 2) {
            // Walks only sent-but-unacknowledged slots, from base up to next, wrapping at 256.
            for (int i = base; i != next; i++, i &= 0xFF) {
                Packet p = window[i];
                if (p != null) {
                    // 21-byte copy of the packet header with byte 19 set to 11, carrying the
                    // current endpoint rather than the one stored in the slot.
                    byte[] d = new byte[21];
                    ByteUtils.writeInt(19, d, 0);
                    ByteUtils.copyBytes(d, 2, p.data, 2, 19);
                    ByteUtils.writeEndpoint(session.endpoint, d, 2);
                    d[19] = 11;
                    session.deliver(d);
                }
            }
            lastAck = clock.getUptimeMillis();
        }
        lock.unlock();
    }

    final void handleControl(int seqno, int control) {
        if (control == 0) {
            int diff;
            lock.lock();
            // Accepts seqno inside the window, including the wrapped case where base is near 255;
            // for example base 250, windowSize 32 and seqno 5 gives diff -245, which lies in
            // [-255, -223).
            if ((((diff = seqno - base) < windowSize && diff >= 0) || (diff >= -255 && diff < -255 + windowSize)) 
                && (window[seqno]) != null) {
                Packet p = window[seqno];
                p.timestamp = clock.getUptimeMillis();
                p.length += 1;
                ByteUtils.writeEndpoint(session.endpoint, p.data, 2);
                session.deliver(p.data);
                lastAck = p.timestamp;
                // Resetting epoch here also resets elapsed() and the congestion check in
                // resendPending.
                epoch = lastAck;
            }
            lock.unlock();
        } else if (control > 0){
            // control acknowledgement.
            acknowledge(seqno);
        } else {
            close();
        }
    }

    final void resetWindow(int windowSize) {
        lock.lock();
        // The argument is ignored; the window is always set to 32 packets.
        this.windowSize = 32;
        // Wakes one writer blocked on a full window, since the size may have changed.
        this.notFull.signal();
        lock.unlock();
    }

    private boolean running = true;

    final void acknowledge(int seqno) {
        lock.lock();
        Packet p;
        // Duplicate or late acks find a null slot and change nothing.
        if ((p = window[seqno]) != null) {
        	// RTT calculation
            epoch = clock.getUptimeMillis();
            long diff;
            if ((diff = epoch - p.timestamp) > 10L) {
                // Round-trip samples of 10 ms or less keep the previous timeout.
                timeout = diff;
            }
            
            // set NULL for reuse
            window[seqno] = null;
            
            // consume the window
            if (seqno == base) {
                // Out-of-order acks leave holes; base advances only across consecutive freed
                // slots, so acking base can free several slots at once.
                while (window[base] == null && count > 0) {
                    base++;
                    base &= 0xFF;
                    count -= 1;
                }
                notFull.signal();
            }
        }
        lock.unlock();
    }

    final void close() {
        lock.lock();
        running = false;
        // Dropping count to zero lets a blocked writer fall through; write then sees running false
        // and discards its chunk.
        count = 0;
        notFull.signal();
        lock.unlock();
    }

    final boolean isEmpty() {
        return count == 0;
    }

    final boolean isStopped() {
        return !running;
    }

   /**
    * Stops accepting data and queues a final packet for the writer thread.
    */
    public final void flush() {
        lock.lock();
        running = false;
        // Waits at most once; if still full after wakeup the end packet is not queued.
        if (count == windowSize) {
            try {
                notFull.await();
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }
        if (count < windowSize) {
            byte[] d = UdpChannel.Datagram.buildHeader(1, session.endpoint,
                        localId, tunnelId, (byte) 103, (byte) 9);
            // Precedence is (base + count) & 0xFF, the first free slot.
            int wtail = base + count & 0xFF;
            d[20] = (byte) wtail;
            window[wtail] = new Packet(d);
            count += 1;
            writer.enqueue(this);
        }
        lock.unlock();
    }

    final byte[] pollPacket() {
        byte[] data = null;
        int wtail;
        
        lock.lock();
        // Nothing queued beyond what has already been sent.
        if (next == (wtail = base + count & 0xFF)) {
            lock.unlock();
            return data;
        }
        
        // Always true once the early return above is passed.
        if (next != wtail) {
            Packet p = window[next];
            data = p.data;
            // Each send refreshes lastAck, which also delays resendPending.
            lastAck = clock.getUptimeMillis();
            p.timestamp = lastAck;
            p.length += 1;
            next += 1;
            next &= 0xFF;
        }
        lock.unlock();
        return data;
    }

    /**
     * Splits the data into packets and queues them, waiting while the window is full.
     */
    public final void write(byte[] buffer, int offset, int size) {
        // Writes after close or flush are silently dropped.
        if (size == 0 || !running) {
            return;
        }
        
        if (buffer == null || offset < 0 || size < 0) {
            // Invalid arguments end the stream, yet the loop below still runs with them.
            flush();
        }
        
        byte[] d = null;
        while (size > 0) {
            if (d == null) {
                // Payload per packet is at most 1379 bytes; for example 3000 bytes becomes 1379 +
                // 1379 + 242.
                int chunk = size > 1379 ? 1379 : size;
                d = UdpChannel.Datagram.buildHeader(chunk + 1, session.endpoint, 
                		localId, 0, (byte) 103, (byte) 9);
                ByteUtils.copyBytes(d, 21, buffer, offset, chunk);
                offset += chunk;
                size -= chunk;
            }
            
            lock.lock();
            // A single await; spurious or close wakeups are handled by the re-check below, keeping
            // d for the next loop pass.
            if (count >= windowSize) {
                try {
                    notFull.await();
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
            
            if (!running) {
                size = 0;
            } else if (count < windowSize) {
                int w = base + count & 0xFF;
                // tunnelId is written here rather than at header build time; the chunk built
                // above used 0.
                ByteUtils.writeInt(tunnelId, d, 14);
                d[20] = (byte) w;
                window[w] = new Packet(d);
                d = null;
                count += 1;
                writer.enqueue(this);
            }
            lock.unlock();
        }
    }
}
