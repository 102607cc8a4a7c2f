/*
 * Carries one tunnel between the local engine and a remote session. It is opened from the
 * requesting side (type 3, via connect) or the responding side (type 5, via
 * connectWithAttachment). Either opener records the key and mode, creates a PacketWindow in stream
 * mode and sends the request or response through the session. checkRetransmit, called with the
 * current time, resends that message every 500 ms until keyed is set, and after close it resends
 * the close every second until finished is set. send writes datagrams straight to the session or
 * puts stream data into the window; receive reads from a reader or a StreamBuffer filled
 * elsewhere.
 */
package xpod.longtooth;

import java.util.concurrent.locks.ReentrantLock;

final class LongToothTunnelImpl implements LongToothTunnel {
    Session session;
    String serviceName;
    StreamBuffer receiver;
    boolean receiveDone;
    PacketWindow window;
    boolean sendDone;
    RingBuffer reader;
    ReentrantLock lock = new ReentrantLock();
    byte[] sendKey;
    byte[] recvKey;
    boolean keyed;
    int tunnelId;
    /**
     * Stays zero until the first request or response goes out, which keeps checkRetransmit from
     * resending before a connect.
     */
    private long lastSentTime;
    private byte type;
    private byte requestType = 0;
    private byte responseType = 0;
    LongToothAttachment attachment;
    LongToothServiceResponseHandler responseHandler;
    boolean closed;
    boolean finished;
    private long lastCloseSent;
    private long lastActivity;
    long startTime;
    int retries;
    TunnelEngine engine;
    Clock clock;

    public LongToothTunnelImpl(TunnelEngine engine, Session session, 
            byte type, int tunnelId, String serviceName) {
        this.engine = engine;
        this.clock = TunnelEngine.clock;
        this.session = session;
        this.type = type;
        this.tunnelId = tunnelId;
        this.serviceName = serviceName;
        this.lastActivity = clock.getUptimeMillis();
        startTime = lastActivity;
    }

    @Override
    public final String getRemoteLongToothId() {
        return this.session.idText;
    }

    @Override
    public final String getServiceName() {
        return this.serviceName;
    }

    @Override
    public final int receive(byte[] buffer, int offset, int size) {
        
        if (closed) {
            return -1;
        }
        
        int count = -1;
        if (this.reader != null) {
            count = this.reader.read(buffer, offset, size);
        } else if (receiver != null) {
            
            StreamBuffer r = null;
            // Only the field read is locked, and the read itself runs after release.
            lock.lock();
            r = receiver;
            lock.unlock();
            
            if (r != null) {
                // Invalid arguments close the receiver and report end of data with -1.
                if (buffer == null || offset < 0 || size < 0) {
                    r.close();
                    count = -1;
                } else {
                    count = r.read(buffer, offset, size);
                }
            }
        }
        
        return count;
    }

    @Override
    public final int send(byte[] buffer, int offset, int size) {
        
        if (closed) {
            return -1;
        }

        int count = -1;
        // Datagram mode applies to the side that chose it: the requester's requestType or the
        // responder's responseType.
        if (type == 3 && requestType == LT_DATAGRAM || 
                type == 5 && responseType == LT_DATAGRAM) {
            // Payloads over 1452 bytes are refused with 0, and nothing is sent.
            if (size > 1452) {
                return 0;
            }
            
            count = size;
            byte[] d = UdpChannel.Datagram.buildHeader(size, 
                    session.endpoint, engine.localId, 
                    0, (byte) 103, (byte) 13);
            ByteUtils.writeInt(tunnelId, d, 14);
            ByteUtils.copyBytes(d, 20, buffer, offset, size);
            session.deliver(d);
        } else {
            
            PacketWindow w;
            // Only the field read is locked; PacketWindow.write may wait for room, and holding
            // this lock then would stall close.
            lock.lock();
            w = window;
            lock.unlock();
            
            if (w != null) {
                // Invalid arguments flush the window, which ends the stream, and return -1.
                if (buffer == null || offset < 0 || size < 0) {
                    count = -1;
                    w.flush();
                } else {
                    w.write(buffer, offset, size);
                    count = size;
                }
            }
        }
        // -1 also results when no window exists, as when connect chose neither streams nor
        // datagrams.
        return count;
    }

    public final void close() {
        lock.lock();
        // The closed flag makes repeat calls do nothing; later resends of the close come from
        // checkRetransmit.
        if (!closed) {
            closed = true;
            if (receiver != null) {
                receiver.close();
            }
            
            if (window != null) {
                window.close();
            }
            
            sendClose();
        }
        lock.unlock();
    }

    final void touch() {
        lastActivity = clock.getUptimeMillis();
        retries = 0;
    }

    private void sendClose() {
        byte[] d = UdpChannel.Datagram.buildHeader(0, session.endpoint,
            this.engine.localId, tunnelId, (byte) 103, (byte) 7);
        session.deliver(d);
        lastCloseSent = clock.getUptimeMillis();
    }

    private int sendRequest() {
        int r = session.sendRequest(tunnelId, serviceName, requestType, this.sendKey);
        lastSentTime = clock.getUptimeMillis();
        return r;
    }

    private int sendResponse() {
        int r = session.sendPayload(tunnelId, responseType, this.recvKey);
        lastSentTime = clock.getUptimeMillis();
        return r;
    }

    final void checkRetransmit(long now) {
        // Close is resent every second until the close is acknowledged and the tunnel finished.
        if (closed && !finished && now - lastCloseSent > 1000L) {
            sendClose();
            return;
        }

        // A request or response not yet keyed is resent every 500 ms: sent at uptime 1000, it is
        // resent on the first check at 1501 or later.
        if (lastSentTime != 0L && !keyed && now - lastSentTime > 500L) {
            System.out.println("resyn " + System.currentTimeMillis());
            if (type == 3) {
                sendRequest();
            } else if (type == 5) {
                sendResponse();
            }
        }
    }

    /**
     * Only the requesting side (type 3) opens this way; any other type returns -1 without sending.
     */
    final int connect(int flags, byte[] key, LongToothAttachment attachment, LongToothServiceResponseHandler handler) {
        int r = -1;
        if (type == 3) {
            this.sendKey = key;
            this.attachment = attachment;
            this.responseHandler = handler;
            // Flag 1 selects a reliable stream and flag 2 selects datagrams; any other value sends
            // no stream, so the send side is done at once; the request is still sent.
            if (flags == LT_STREAM) {
                requestType = LT_STREAM;
                window = new PacketWindow(session, this.engine.sender, 
                        this.engine.localId, tunnelId);
            } else if (flags == LT_DATAGRAM) {
                requestType = LT_DATAGRAM;
            } else {
                sendDone = true;
            }
            r = sendRequest();
        }
        return r;
    }

    final int connectWithAttachment(int flags, byte[] key, LongToothAttachment attachment) {
        int r = -1;
        // The responder counterpart of connect stores the key as recvKey and answers with
        // sendResponse; any type other than 5 returns -1.
        if (type == 5) {
            recvKey = key;
            this.attachment = attachment;
            if (flags == LT_STREAM) {
                responseType = LT_STREAM;
                this.window = new PacketWindow(session, this.engine.sender, 
                        this.engine.localId, tunnelId);
            } else if (flags == LT_DATAGRAM) {
                responseType = LT_DATAGRAM;
            } else {
                sendDone = true;
            }
            r = sendResponse();
        }
        return r;
    }
}
