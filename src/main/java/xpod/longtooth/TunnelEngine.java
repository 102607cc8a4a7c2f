/*
 * Runs a UDP/TCP tunnelling engine: a selector thread accepts channel events, and the channel
 * handlers pass received packets to handlePacket. handlePacket reads the protocol byte and type
 * byte of each packet and then updates the shared maps of tunnels, switch routes and peer
 * sessions, or answers with a reply whose endpoint fields are swapped. The public open and send
 * methods create tunnels under a key made of the peer endpoint and a sequence number, and they
 * hold the engine lock while doing so. Separate threads handle the rest: a writer thread drains
 * packet windows, a timeout thread scans tunnels every 5 ms to retransmit or remove them, and a
 * cached executor runs service request and response callbacks.
 */
package xpod.longtooth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The constructor starts this thread as the selector loop, so an engine begins working as soon as
 * it is constructed.
 */
final class TunnelEngine extends Thread {

    // ==================== 核心依赖 ====================
    EventDispatcher eventDispatcher;
    /**
     * The constructor calls clock.getMachineId(), so this static clock must be assigned before any
     * engine is built, or construction fails.
     */
    static Clock clock;
    private ExecutorService executor;
    /**
     * Guards nextSeq and the create-then-connect sequence in openTunnel, openTunnelWithBytes,
     * sendTunnelText and sendTunnelBytes.
     */
    private ReentrantLock lock;

    // ==================== 组播配置 ====================
    static InetAddress multicastGroup;
    /**
     * sendToService sends broadcasts here only while this address is non-null.
     */
    static InetSocketAddress multicastAddress;
    static int multicastPort;

    // ==================== 网络通道 ====================
    WriterThread sender;
    Selector selector;
    /**
     * Shared by several paths: new SwitchPath instances are bound to it, and P2P replies and
     * service broadcasts are sent through it.
     */
    UdpChannel packetSender;
    PassportClient passport;
    KeepAliveLink pinger;
    /**
     * Set by onRegistered. Tunnel handling checks it for null before it sends reachability
     * notices.
     */
    SwitchPath currentRoute;
    /**
     * Filled from a zero-timestamp switcher probe reply and echoed at response offsets 45 and 49
     * when a tunnel request is accepted.
     */
    InetSocketAddress remoteAddress;

    // ==================== 本地身份 ====================
    SessionKey localId;
    /**
     * Compared against the target id in incoming tunnel requests and P2P packets, and used to drop
     * this engine's own service broadcasts.
     */
    LongPair localLongToothId;
    String localIdText;
    private int startTime;
    /**
     * Lower 16 bits of the start time at first. It increases by one on every open call, even when
     * the connect fails.
     */
    private int nextSeq;

    // ==================== 缓冲区 ====================
    private ByteBuffer readBuffer;
    /**
     * The read buffer, the read array and this write buffer are shared by every channel handler
     * and are only passed to handlers from the selector loop in run.
     */
    private ByteBuffer writeBuffer;
    private byte[] readArray;

    // ==================== 连接池 ====================
    private ConcurrentLinkedQueue<LTBinaryArray> pendingChannels;
    /**
     * Key is 10 bytes: a 6-byte peer endpoint followed by a 4-byte tunnel sequence. Both
     * openTunnel and incoming tunnel packets (bytes 8 to 17) build keys in this layout.
     */
    private ConcurrentHashMap<ByteArrayKey, LongToothTunnelImpl> tunnelsByKey;

    private LongToothTunnelImpl findTunnel(ByteArrayKey key) {
        // Lookup depends on ByteArrayKey comparing content, because each incoming packet builds a
        // fresh key array.
        return tunnelsByKey.get(key);
    }

    private void putTunnel(ByteArrayKey key, LongToothTunnelImpl tunnel) {
        tunnelsByKey.put(key, tunnel);
    }

    // ==================== 路由表 ====================
    private ConcurrentHashMap<InetSocketAddress, SwitchPath> routesByAddress;

    private SwitchPath getOrCreateRoute(int swid, InetSocketAddress addr) {
        // A candidate is built on every call, but putIfAbsent keeps only the first one stored for
        // an address. Concurrent callers therefore share one SwitchPath, and the others discard
        // their candidate along with the swid and token they would have set.
        SwitchPath route = new SwitchPath(packetSender, swid, addr);
        SwitchPath existing;
        if ((existing = routesByAddress.putIfAbsent(addr, route)) != null) {
            route = existing;
        }
        return route;
    }

    // ==================== 对等节点表 ====================
    private ConcurrentHashMap<LongPair, Session> peersById;

    private Session getOrCreatePeer(LongPair id) {
        // Works like getOrCreateRoute. Only the session that wins the putIfAbsent gets its ownId
        // and idText filled in, so a returned existing session keeps its original values.
        Session peer = new Session(this);
        Session existing;
        if ((existing = peersById.putIfAbsent(id, peer)) != null) {
            peer = existing;
        } else {
            peer.ownId = id;
            peer.idText = ByteUtils.formatId(id);
        }
        return peer;
    }

    private Session findPeer(LongPair id) {
        return peersById.get(id);
    }

    // ==================== 初始化 ====================
    TunnelEngine(long provider, int vendor, LongToothEventHandler handler) throws IOException {
        // Buffers and all maps are created first, including serviceHandlers, which is declared
        // further down. This must happen before any thread starts that might read them.
        readBuffer = ByteBuffer.allocate(RTConstant.SOCKET_BYTE_BUF_SIZE);
        readArray = new byte[RTConstant.SOCKET_RECV_BUF_SIZE];
        writeBuffer = ByteBuffer.allocate(RTConstant.SOCKET_BYTE_BUF_SIZE);

        pendingChannels = new ConcurrentLinkedQueue<LTBinaryArray>();
        tunnelsByKey = new ConcurrentHashMap<ByteArrayKey, LongToothTunnelImpl>();
        routesByAddress = new ConcurrentHashMap<InetSocketAddress, SwitchPath>();
        peersById = new ConcurrentHashMap<LongPair, Session>();
        serviceHandlers = new ConcurrentHashMap<String, LongToothServiceRequestHandler>();

        lock = new ReentrantLock();
        // The cached pool runs the event dispatcher and every RequestTask and ResponseTask, so a
        // slow service handler does not block the selector or the timeout scan.
        executor = Executors.newCachedThreadPool();
        eventDispatcher = new EventDispatcher(handler);
        executor.submit(eventDispatcher);

        localLongToothId = new LongPair();
        // The vendor keeps 12 bits shifted to bit 36, and the provider keeps its low 36 bits. For
        // example, vendor 1 and provider 5 give (1 << 36) | 5 = 68719476741.
        localLongToothId.first = ((vendor & 0x0FFFL) << 36) | (provider & 0xFFFFFFFFFL);
        localLongToothId.second = clock.getMachineId();
        localIdText = ByteUtils.formatId(localLongToothId);

        // The cast keeps only the low 32 bits of the millisecond clock. Masking with 0x0FFFF then
        // starts sequences at a value from 0 to 65535.
        startTime = (int) System.currentTimeMillis();
        nextSeq = startTime & 0x0FFFF;

        selector = Selector.open();
        packetSender = new UdpChannel(this);
        sender = new WriterThread();
        sender.start();

        // TimeoutTask starts before pinger is assigned, which is why its loop checks engine.pinger
        // for null.
        new Thread(new TimeoutTask()).start();

        passport = new PassportClient(this);
        pinger = new KeepAliveLink(this);

        // Runs last, so the selector loop only starts once the channels, sender threads and
        // passport objects exist.
        start();
    }

    final void onRegistered(SessionKey localEndpoint, InetSocketAddress routerAddress,
                             InetSocketAddress udpRouteAddress, int swid, InetSocketAddress swipaddr, byte[] token) {
        System.out.println("ltaddr:" + localEndpoint.value + ":" + localEndpoint.extra +
                ",rtswipaddr:" + routerAddress + ",rtudpswipaddr:" + udpRouteAddress +
                ",swid:" + swid + ",swipaddr:" + swipaddr);
        // Stores the registration result. From then on the local endpoint, the keep-alive target
        // and the current switch route, together with its token, are used in outgoing headers and
        // reachability notices.
        localId = localEndpoint;
        pinger.setAddress(routerAddress);
        currentRoute = getOrCreateRoute(swid, swipaddr);
        currentRoute.setToken(token);
    }

    // ==================== 服务处理器注册 ====================
    private ConcurrentHashMap<String, LongToothServiceRequestHandler> serviceHandlers;
    /**
     * Written by the P2P and DIRECT branches of handlePacket as a scratch reference to the peer
     * being handled.
     */
    private Session currentPeer;

    final void registerService(String serviceName, LongToothServiceRequestHandler handler) {
        // Registering under an existing name replaces the previous handler. Incoming tunnel
        // requests look up handlers by the exact name string from the packet.
        serviceHandlers.put(serviceName, handler);
    }

    final LongToothServiceRequestHandler getService(String serviceName) {
        return serviceHandlers.get(serviceName);
    }

    // ==================== 数据包处理（核心分发器）====================
    final void handlePacket(ChannelHandler channel, InetSocketAddress srcAddr, byte[] data, int len) {
        // Every packet needs a 20-byte header: offsets 2 and 8 hold the destination and source
        // endpoints, 14 holds the tunnel sequence, 18 the protocol and 19 the packet type. Shorter
        // packets, or a len that overruns the array, are dropped silently.
        if (data == null || len < 20 || len > data.length) {
            return;
        }
        byte protocol = data[18];
        byte packetType = data[19];

        switch (protocol) {
            case 0x65: { // PASSPORT_HEAD - 通行证协议（心跳/服务发现）
                switch (packetType) {
                    case 2: {
                        // A positive timestamp is echoed back incremented by one. Because that
                        // branch catches positive values, the second test only matches exactly
                        // zero, which moves the link to idle. Negative values do nothing.
                        long timestamp = ByteUtils.readLong(data, 8);
                        if (timestamp > 0L) {
                            pinger.sendProbe(timestamp + 1L);
                        } else if (timestamp >= 0L) {
                            pinger.enterIdle();
                        }
                        break;
                    }
                    case 4: {
                        pinger.resetIdle();
                        break;
                    }
                    case 6: {
                        // A lookup answer: the endpoint at offset 20 is stored for the peer id at
                        // offset 2, but only when a session for that id already exists.
                        LongPair targetId = ByteUtils.readId(data, 2);
                        Session session = findPeer(targetId);
                        if (session != null) {
                            session.endpoint = ByteUtils.readEndpoint(data, 20);
                            session.lastLookupMillis = clock.getUptimeMillis();
                            System.out.println("find " + ByteUtils.formatId(targetId) +
                                    " at " + session.endpoint.value + "," + session.endpoint.extra);
                        }
                        System.out.println("find " + ByteUtils.formatId(targetId));
                        break;
                    }
                }
                break;
            }

            case 0x66: { // SWITCHER_HEAD - 交换机协议
                // Switcher packets are accepted only from addresses that already have a route, so
                // an unknown sender is ignored before its type is read.
                SwitchPath route = routesByAddress.get(srcAddr);
                if (route == null) return;

                switch (packetType) {
                    case 2: {
                        long timestamp = ByteUtils.readLong(data, 8);
                        byte[] addr = new byte[4];
                        ByteUtils.copyBytes(addr, 0, data, 20, 4);
                        if (timestamp > 0L) {
                            route.sendProbe(timestamp + 1L);
                        } else if (timestamp >= 0L) {
                            try {
                                // With a zero timestamp, the 4 address bytes at offset 20 and the
                                // port at offset 24 become remoteAddress. Probing starts even if
                                // building the address throws.
                                remoteAddress = new InetSocketAddress(
                                        InetAddress.getByAddress(addr),
                                        ByteUtils.readInt(data, 24));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                            route.startProbing();
                        }
                        break;
                    }
                    case 4: {
                        route.restartProbing();
                        break;
                    }
                }
                break;
            }

            case 0x67: { // TUNNEL_HEAD - 隧道协议（核心数据传输）
                byte[] tunnelKey = new byte[10];
                ByteUtils.copyBytes(tunnelKey, 0, data, 8, 10);
                ByteArrayKey key = new ByteArrayKey(tunnelKey);
                // The endpoint read here is a fresh object, so overwriting it below for the
                // fallback lookup does not change the key.
                SessionKey remoteEndpoint = ByteUtils.readEndpoint(tunnelKey, 0);

                LongToothTunnelImpl tunnel = findTunnel(key);
                // When no tunnel matches the sender's real endpoint, the lookup is retried with
                // both endpoint fields set to -1 and the same sequence. This finds tunnels stored
                // under a -1/-1 endpoint.
                if (tunnel == null && remoteEndpoint.value != -1
                        && remoteEndpoint.extra != -1) {
                    // 尝试用-1作为远程端点查找
                    byte[] altKey = new byte[10];
                    ByteUtils.copyBytes(altKey, 0, tunnelKey, 0, 10);
                    remoteEndpoint.value = -1;
                    remoteEndpoint.extra = -1;
                    ByteUtils.writeEndpoint(remoteEndpoint, altKey, 0);
                    tunnel = findTunnel(new ByteArrayKey(altKey));
                }

                switch (packetType) {
                    case 1: { // TUNNEL_SYN
                        if (tunnel != null) {
                            tunnel.touch();
                            // The 20-byte reply copies the packet's source endpoint into the
                            // destination field at 2, the destination into the source field at 8,
                            // and the sequence at 14. The value 18 at offset 0 is the reply length
                            // minus two, the same pattern as 51 for 53, 50 for 52, 27 for 29 and
                            // 20 for 22 below.
                            byte[] ack = new byte[20];
                            ByteUtils.writeInt(18, ack, 0);
                            ByteUtils.copyBytes(ack, 2, data, 8, 6);
                            ByteUtils.copyBytes(ack, 8, data, 2, 6);
                            ByteUtils.copyBytes(ack, 14, data, 14, 4);
                            ack[18] = 0x67;
                            ack[19] = 2; // TUNNEL_SYN_ACK
                            channel.send(srcAddr, ack);
                        } else {
                            // A SYN for an unknown tunnel is answered with CLOSE_ACK, so the peer
                            // stops retrying it.
                            byte[] closeAck = new byte[20];
                            ByteUtils.writeInt(18, closeAck, 0);
                            ByteUtils.copyBytes(closeAck, 2, data, 8, 6);
                            ByteUtils.copyBytes(closeAck, 8, data, 2, 6);
                            ByteUtils.copyBytes(closeAck, 14, data, 14, 4);
                            closeAck[18] = 0x67;
                            closeAck[19] = 8; // TUNNEL_CLOSE_ACK
                            channel.send(srcAddr, closeAck);
                        }
                        break;
                    }
                    case 2: { // TUNNEL_SYN_ACK
                        if (tunnel != null) {
                            tunnel.touch();
                        }
                        break;
                    }
                    case 3: { // TUNNEL_REQ_LONG_TOOTH
                        // The name length is the byte at offset 64, and the name starts at 65. For
                        // example, a 4-character name needs len to be at least 69. Shorter packets
                        // get no reply at all.
                        if (len < 65 || len - 65 < (data[64] & 0xFF)) {
                            break;
                        }
                        // resp[20] stays 0 when the request targets this engine and a handler
                        // exists but the tunnel is already known. A repeated request is therefore
                        // answered with status 0 and creates no second tunnel.
                        byte[] resp = new byte[53];
                        ByteUtils.writeInt(51, resp, 0);
                        ByteUtils.copyBytes(resp, 2, data, 8, 6);
                        ByteUtils.copyBytes(resp, 8, data, 2, 6);
                        ByteUtils.copyBytes(resp, 14, data, 14, 4);
                        resp[18] = 0x67;
                        resp[19] = 4; // TUNNEL_REQ_ACK

                        LongPair targetId = ByteUtils.readId(data, 28);
                        if (targetId.equals(localLongToothId)) {
                            byte serviceType = data[20];
                            LongPair requesterId = ByteUtils.readId(data, 40);
                            int nameLen = data[64] & 0xFF;
                            String serviceName = new String(data, 65, nameLen);

                            LongToothServiceRequestHandler handler = serviceHandlers.get(serviceName);
                            if (handler != null) {
                                if (tunnel == null) {
                                    // 通知服务器本地客户端可达
                                    if (currentRoute != null) {
                                        // Copies bytes 2 to 51 of the request unchanged, then
                                        // overwrites the sequence field with the current route
                                        // index and the protocol and type bytes. This builds a
                                        // reachability notice that goes to the passport server
                                        // through pinger.
                                        byte[] reachable = new byte[52];
                                        ByteUtils.writeInt(50, reachable, 0);
                                        ByteUtils.copyBytes(reachable, 2, data, 2, 50);
                                        ByteUtils.writeInt(currentRoute.getIndex(), reachable, 14);
                                        reachable[18] = 0x65;
                                        reachable[19] = 7; // PASSPORT_CLIENT_REACHABLE
                                        pinger.send(null, reachable);
                                    }

                                    SwitchPath route = null;
                                    // Whatever follows the name is the requester's key. For
                                    // example, len 80 with a 4-byte name leaves 80 - 4 - 65 = 11
                                    // key bytes.
                                    int dataLen = len - nameLen - 65;
                                    byte[] acceptKey = new byte[dataLen];
                                    ByteUtils.copyBytes(acceptKey, 0, data, nameLen + 65, dataLen);

                                    byte[] routeAddr = new byte[4];
                                    ByteUtils.copyBytes(routeAddr, 0, data, 52, 4);
                                    // A positive port at offset 56, with the address at offset 52,
                                    // means the requester advertised a switch route. A route is
                                    // created for it, probed right away and bound to the peer
                                    // session. Without a port, the session only gets its endpoint.
                                    int routePort = ByteUtils.readShort(data, 56, 2);

                                    Session session;
                                    if (routePort > 0) {
                                        try {
                                            route = getOrCreateRoute(0, new InetSocketAddress(
                                                    InetAddress.getByAddress(routeAddr), routePort));
                                            route.setToken(new byte[16]);
                                            route.sendProbe(clock.getUptimeMillis());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        session = getOrCreatePeer(requesterId);
                                        session.endpoint = ByteUtils.readEndpoint(data, 8);
                                        session.setLink(route);
                                    } else {
                                        session = getOrCreatePeer(requesterId);
                                        session.endpoint = ByteUtils.readEndpoint(data, 8);
                                    }

                                    int remoteSeq = ByteUtils.readInt(data, 14);
                                    // The accepted tunnel reuses the requester's sequence from
                                    // offset 14, so its key matches the one built from the
                                    // requester's later packets.
                                    tunnel = new LongToothTunnelImpl(this, session,
                                            (byte) 5, remoteSeq, serviceName);
                                    tunnel.sendKey = acceptKey;

                                    // The service type selects the receive side: streams get a
                                    // StreamBuffer named by the 4 sequence bytes, datagrams get a
                                    // RingBuffer, and any other type is marked as fully received
                                    // at once.
                                    if (serviceType == LongToothTunnel.LT_STREAM) {
                                        byte[] tunnelIdBytes = new byte[4];
                                        ByteUtils.copyBytes(tunnelIdBytes, 0, data, 14, 4);
                                        tunnel.receiver = new StreamBuffer(tunnelIdBytes);
                                    } else if (serviceType == LongToothTunnel.LT_DATAGRAM) {
                                        tunnel.reader = new RingBuffer();
                                    } else {
                                        tunnel.receiveDone = true;
                                    }
                                    // The tunnel is stored before the handler task is submitted,
                                    // so packets that arrive while the service handler runs
                                    // already find it.
                                    putTunnel(key, tunnel);
                                    executor.submit(new RequestTask(handler, tunnel, serviceType));

                                    resp[20] = 0x01;
                                    // Route fields in the accept reply are filled only when a
                                    // route was created from the request. They carry
                                    // currentRoute's address and port at 21 and 25, plus
                                    // remoteAddress at 45 and 49 when known.
                                    if (route != null) {
                                        ByteUtils.copyBytes(resp, 21,
                                                currentRoute.getAddressBytes(), 0, 4);
                                        ByteUtils.writeInt(currentRoute.getPort(), resp, 25);
                                        if (remoteAddress != null) {
                                            ByteUtils.copyBytes(resp, 45,
                                                    remoteAddress.getAddress().getAddress(), 0, 4);
                                            ByteUtils.writeInt(remoteAddress.getPort(), resp, 49);
                                        }
                                    }
                                    tunnel.session.update();
                                }
                            } else {
                                // The two error codes are sent as bytes 0xFF and 0xFE. The
                                // requesting side reads them as signed values -1 and -2.
                                resp[20] = (byte) 0xFF; // NO_SERVICE_FOUND
                            }
                        } else {
                            resp[20] = (byte) 0xFE; // INVALID_REQUEST
                        }
                        channel.send(srcAddr, resp);
                        break;
                    }
                    case 4: { // TUNNEL_REQ_ACK
                        if (tunnel != null) {
                            switch (data[20]) {
                                case 0x01: {
                                    if (currentRoute != null) {
                                        // On a successful accept the opener also tells the
                                        // passport server the tunnel is reachable. The notice
                                        // carries the local id at offset 28 and the peer id at
                                        // offset 40.
                                        byte[] path = UdpChannel.Datagram.buildHeader(32, localId,
                                                tunnel.session.endpoint, currentRoute.getIndex(),
                                                (byte) 0x65, (byte) 7); // PASSPORT_CLIENT_REACHABLE
                                        ByteUtils.writeId(localLongToothId, path, 28);
                                        ByteUtils.writeId(tunnel.session.ownId, path, 40);
                                        pinger.send(null, path);
                                    }
                                    // The accepter's route address and port are read from offsets
                                    // 21 and 25, matching where the accept reply writes them, and
                                    // the route is bound to this tunnel's session.
                                    int remotePort = ByteUtils.readInt(data, 25);
                                    if (remotePort > 0) {
                                        byte[] remoteAddrBytes = new byte[4];
                                        ByteUtils.copyBytes(remoteAddrBytes, 0, data, 21, 4);
                                        try {
                                            SwitchPath route = getOrCreateRoute(0, new InetSocketAddress(
                                                    InetAddress.getByAddress(remoteAddrBytes), remotePort));
                                            tunnel.session.setLink(route);
                                        } catch (Throwable t) {
                                            try {
                                                InetAddress addr = InetAddress.getByAddress(remoteAddrBytes);
                                                System.out.println(addr + ":" + remoteAddrBytes);
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }
                                            t.printStackTrace();
                                        }
                                    }
                                    System.out.println("req_syn_ack " + System.currentTimeMillis());
                                    // 首次确认时启动发送窗口
                                    if (!tunnel.keyed) {
                                        tunnel.keyed = true;
                                        if (tunnel.window != null) {
                                            tunnel.window.resetWindow(32);
                                        }
                                    }
                                    break;
                                }
                                // Matches the 0xFF no-service status as a signed byte. The user is
                                // notified and the tunnel is closed. The 0xFE status (-2) has no
                                // case here, so it is ignored.
                                case -1: {
                                    eventDispatcher.enqueue(LongToothEvent.EVENT_SERVICE_NOT_EXIST, tunnel.session.ownId,
                                            tunnel.serviceName, null, tunnel.attachment);
                                    tunnel.finished = true;
                                    tunnel.close();
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 5: { // TUNNEL_REQ_AKEY
                        byte serviceType = data[20];
                        // The 29-byte acknowledgement is sent for every AKEY packet, including
                        // unknown tunnels and repeats. The only exception is a key length that
                        // fails the checks below, where the packet is dropped without a reply.
                        byte[] ack = new byte[29];
                        ByteUtils.writeInt(27, ack, 0);
                        ByteUtils.copyBytes(ack, 2, data, 8, 6);
                        ByteUtils.copyBytes(ack, 8, data, 2, 6);
                        ByteUtils.copyBytes(ack, 14, data, 14, 4);
                        ack[18] = 0x67;
                        ack[19] = 6; // TUNNEL_ACK_REQ

                        // The receiver being null is the condition for setting up the receive
                        // side. A stream tunnel therefore takes its key and starts its
                        // ResponseTask only the first time.
                        if (tunnel != null && tunnel.receiver == null) {
                            if (len < 23) {
                                break;
                            }
                            // The key length is the two bytes at offset 21 and the key starts at
                            // 23. A declared length of 10 therefore needs len to be at least 33.
                            int keyLen = ByteUtils.readShort(data, 21, 2) & 0xFFFF;
                            if (keyLen > len - 23) {
                                break;
                            }
                            byte[] recvKey = new byte[keyLen];
                            ByteUtils.copyBytes(recvKey, 0, data, 23, keyLen);
                            tunnel.recvKey = recvKey;

                            if (serviceType == LongToothTunnel.LT_STREAM) {
                                byte[] tunnelIdBytes = new byte[4];
                                ByteUtils.copyBytes(tunnelIdBytes, 0, data, 14, 4);
                                tunnel.receiver = new StreamBuffer(tunnelIdBytes);
                            } else if (serviceType == LongToothTunnel.LT_DATAGRAM) {
                                tunnel.reader = new RingBuffer();
                            } else {
                                tunnel.receiveDone = true;
                            }
                            executor.submit(new ResponseTask(tunnel, serviceType));
                        }
                        channel.send(srcAddr, ack);
                        break;
                    }
                    case 6: { // TUNNEL_ACK_REQ
                        if (tunnel != null) {
                            if (!tunnel.keyed) {
                                tunnel.keyed = true;
                                if (tunnel.window != null) {
                                    tunnel.window.resetWindow(32);
                                }
                            }
                        }
                        break;
                    }
                    case 7: { // TUNNEL_CLOSE
                        if (tunnel != null) {
                            // Setting finished hands the tunnel to TimeoutTask, which closes its
                            // buffers and removes it from the map. The close is acknowledged even
                            // when no tunnel matches.
                            tunnel.closed = true;
                            tunnel.finished = true;
                        }
                        byte[] closeAck = new byte[20];
                        ByteUtils.writeInt(18, closeAck, 0);
                        ByteUtils.copyBytes(closeAck, 2, data, 8, 6);
                        ByteUtils.copyBytes(closeAck, 8, data, 2, 6);
                        ByteUtils.copyBytes(closeAck, 14, data, 14, 4);
                        closeAck[18] = 0x67;
                        closeAck[19] = 8; // TUNNEL_CLOSE_ACK
                        channel.send(srcAddr, closeAck);
                        break;
                    }
                    case 8: { // TUNNEL_CLOSE_ACK
                        if (tunnel != null) {
                            tunnel.finished = true;
                        }
                        break;
                    }
                    case 9: { // TUNNEL_STREAM_DATA
                        if (tunnel != null && tunnel.receiver != null) {
                            // The stream sequence is one unsigned byte, 0 to 255. The receiver
                            // keeps its own copy of the whole packet, independent of the data
                            // array passed in.
                            int seq = data[20] & 0xFF;
                            byte[] copy = new byte[len];
                            ByteUtils.copyBytes(copy, 0, data, 0, len);
                            tunnel.receiver.store(channel, srcAddr, seq, copy);
                        } else {
                            // 流缓冲区不存在，发送取消请求
                            byte[] cancelReq = new byte[22];
                            ByteUtils.writeInt(20, cancelReq, 0);
                            ByteUtils.copyBytes(cancelReq, 2, data, 8, 6);
                            ByteUtils.copyBytes(cancelReq, 8, data, 2, 6);
                            ByteUtils.copyBytes(cancelReq, 14, data, 14, 4);
                            cancelReq[18] = 0x67;
                            cancelReq[19] = 12; // TUNNEL_STREAM_CANCEL
                            cancelReq[20] = data[20];
                            cancelReq[21] = (byte) 0xFF; // PACKET_UNEXIST
                            channel.send(srcAddr, cancelReq);
                        }
                        break;
                    }
                    case 10: { // TUNNEL_STREAM_ACK
                        try {
                            if (tunnel != null && tunnel.window != null) {
                                int seq = data[20] & 0xFF;
                                tunnel.window.acknowledge(seq);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 11: { // TUNNEL_STREAM_REQ
                        if (tunnel != null && tunnel.receiver != null) {
                            // Answers a query about one sequence with a STREAM_CANCEL packet. Byte
                            // 21 is set to 1 when the chunk is present or outside the window, and
                            // left at 0 when it is still missing.
                            byte[] reqAck = new byte[22];
                            ByteUtils.writeInt(20, reqAck, 0);
                            ByteUtils.copyBytes(reqAck, 2, data, 8, 6);
                            ByteUtils.copyBytes(reqAck, 8, data, 2, 6);
                            ByteUtils.copyBytes(reqAck, 14, data, 14, 4);
                            reqAck[18] = 0x67;
                            reqAck[19] = 12; // TUNNEL_STREAM_CANCEL
                            reqAck[20] = data[20];
                            StreamBuffer receiver = tunnel.receiver;
                            int seq = data[20] & 0xFF;
                            boolean exists = true;
                            // 序号在接收窗口内但尚未收到时视为不存在
                            receiver.lock.lock();
                            // The offset counts how far the sequence lies from the read index. It
                            // wraps over 256 values, and its first half counts as the receive
                            // window. For example, readIndex 200 and seq 10 give -190, which falls
                            // in -255 to -129, so that sequence is in the window.
                            int offset = seq - receiver.readIndex;
                            if ((offset < 128 && offset >= 0 || offset >= -255 && offset < -128)
                                    && receiver.chunks[seq] == null) {
                                exists = false;
                            }
                            receiver.lock.unlock();
                            if (exists) reqAck[21] = 1;
                            channel.send(srcAddr, reqAck);
                        }
                        break;
                    }
                    case 12: { // TUNNEL_STREAM_CANCEL
                        if (tunnel != null && tunnel.window != null) {
                            int seq = data[20] & 0xFF;
                            tunnel.window.handleControl(seq, data[21]);
                        }
                        break;
                    }
                    case 13: { // TUNNEL_DATAGRAM
                        if (tunnel != null && tunnel.reader != null) {
                            // The datagram payload is everything after the 20-byte header.
                            byte[] payload = new byte[len - 20];
                            ByteUtils.copyBytes(payload, 0, data, 20, payload.length);
                            RingBuffer reader = tunnel.reader;
                            reader.lock.lock();
                            // 缓冲区满时丢弃最旧的一项
                            if (reader.count == 256) {
                                reader.head++;
                                reader.head %= 256;
                                reader.count--;
                            }
                            reader.slots[reader.tail] = payload;
                            reader.tail++;
                            reader.tail %= 256;
                            reader.count++;
                            // Signals only on the change from empty to one entry, so readers are
                            // woken once per empty spell.
                            if (reader.count == 1) {
                                reader.notEmpty.signal();
                            }
                            reader.lock.unlock();
                        }
                        break;
                    }
                }
                break;
            }

            case 0x68: { // EXTRA_HEAD - 扩展协议（P2P/服务）
                switch (packetType) {
                    case 1: { // EXTRA_SERVICE
                        LongPair fromId = ByteUtils.readId(data, 2);
                        // Broadcasts that carry this engine's own id at offset 2 are ignored.
                        // Others are handed to the user with an attachment that keeps the code
                        // hash from offset 14 and the payload after the header.
                        if (!localLongToothId.equals(fromId)) {
                            byte[] payload = new byte[len - 20];
                            ByteUtils.copyBytes(payload, 0, data, 20, payload.length);
                            eventDispatcher.enqueue(LongToothEvent.EVENT_LONGTOOTH_BROADCAST, fromId, null, null,
                                    new SessionAttachment(ByteUtils.readInt(data, 14), payload));
                        }
                        return;
                    }
                    default: { // EXTRA_P2P_ASK_PST / EXTRA_P2P_ANS_SRC / EXTRA_P2P_ACL
                        // P2P packets are handled only while LAN paths are enabled, and only when
                        // the 12-byte id at offset 20 is this engine's id. The 12 bytes at offset
                        // 32 identify the other peer.
                        if (!LanPath.lanDisabled) {
                            LongPair targetId = ByteUtils.readId(data, 20);
                            if (targetId.equals(localLongToothId)) {
                                LongPair dstId = ByteUtils.readId(data, 32);
                                switch (packetType) {
                                    case 2: {
                                        byte[] pongData = UdpChannel.Datagram.buildHeader(24, null, null,
                                                0, (byte) 0x68, (byte) 4); // EXTRA_P2P_ANS_SRC
                                        // The reply swaps the two 12-byte ids, writing the asker's
                                        // id first and ours second, and goes straight back to the
                                        // source address.
                                        ByteUtils.copyBytes(pongData, 20, data, 32, 12);
                                        ByteUtils.copyBytes(pongData, 32, data, 20, 12);
                                        packetSender.send(srcAddr, pongData);
                                        break;
                                    }
                                    case 4: {
                                        currentPeer = findPeer(dstId);
                                        if (currentPeer == null) {
                                            currentPeer = getOrCreatePeer(dstId);
                                        }
                                        // The packet's source address becomes the peer's direct
                                        // link address before the ACL reply is sent over that
                                        // link. Type 5 only records the address.
                                        currentPeer.directLink.setAddress(srcAddr);
                                        byte[] pongData = UdpChannel.Datagram.buildHeader(24, null, null,
                                                0, (byte) 0x68, (byte) 5); // EXTRA_P2P_ACL
                                        ByteUtils.copyBytes(pongData, 20, data, 32, 12);
                                        ByteUtils.copyBytes(pongData, 32, data, 20, 12);
                                        currentPeer.directLink.deliver(pongData);
                                        break;
                                    }
                                    case 5: {
                                        currentPeer = findPeer(dstId);
                                        if (currentPeer == null) {
                                            currentPeer = getOrCreatePeer(dstId);
                                        }
                                        currentPeer.directLink.setAddress(srcAddr);
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 0x6A: { // DIRECT_HEAD - 直接连接协议
                // DIRECT packets are handled only for a known peer that already has a link. A
                // refresh is answered over that link with the local id, and an offline notice
                // resets the peer.
                LongPair dstId = ByteUtils.readId(data, 20);
                currentPeer = findPeer(dstId);
                if (currentPeer != null && currentPeer.link != null) {
                    switch (packetType) {
                        case 1: { // DIRECT_PST_REFRESH
                            byte[] resp = UdpChannel.Datagram.buildHeader(32, currentPeer.endpoint,
                                    localId, 0, (byte) 0x6A, (byte) 2); // DIRECT_PST_SRC
                            ByteUtils.writeId(localLongToothId, resp, 20);
                            currentPeer.link.deliver(resp);
                            break;
                        }
                        case 2: { // DIRECT_PST_OFFLINE
                            currentPeer.reset();
                            break;
                        }
                    }
                }
                break;
            }

            default: {
                System.out.println("unknowe data " + data[18] + "," + data[19] + "," + len);
                break;
            }
        }
    }

    final void enqueue(LTBinaryArray channel) {
        // Channels are queued instead of registered here because registration happens on the
        // selector thread. The wakeup ends a select call that is already waiting, so the new
        // channel is registered on the next pass.
        pendingChannels.add(channel);
        selector.wakeup();
    }

    // ==================== 主事件循环 ====================
    public final void run() {
        // Each pass registers queued channels for OP_CONNECT, then waits up to 1000 ms for ready
        // keys. Exceptions are printed and the loop continues, so this thread runs for the life of
        // the process.
        while (true) {
            try {
                // 处理待注册的通道
                ChannelHandler channel;
                while ((channel = pendingChannels.poll()) != null) {
                    SelectableChannel sc = channel.getSelectableChannel();
                    sc.register(selector, SelectionKey.OP_CONNECT, channel);
                }

                int selected = selector.select(1000L);
                if (selected > 0) {
                    Set<SelectionKey> keys = selector.selectedKeys();
                    Iterator<SelectionKey> iter = keys.iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        // The key is removed from the selected set before it is handled, otherwise
                        // it would be processed again on the next select.
                        iter.remove();
                        ChannelHandler handler = (ChannelHandler) key.attachment();
                        try {
                            if (!key.isValid() || handler == null) continue;

                            if (key.isReadable()) {
                                handler.onRead(readBuffer, readArray);
                            } else if (key.isWritable()) {
                                handler.onWrite(writeBuffer);
                            } else if (key.isConnectable()) {
                                SocketChannel sc = (SocketChannel) key.channel();
                                if (sc.isConnectionPending()) {
                                    sc.finishConnect();
                                    if (sc.isConnected()) {
                                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                                        handler.onRegistered(key);
                                    }
                                }
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // Any IOException from a handler disconnects only that handler. The
                            // other ready keys in the same pass are still processed.
                            handler.disconnect();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // ==================== 发送线程 ====================
    final class WriterThread extends Thread {
        /**
         * Each queued entry stands for one packet: the thread blocks on take and sends the next
         * packet of that window through its session. A window enqueued three times therefore sends
         * three packets.
         */
        private LinkedBlockingQueue<PacketWindow> queue;

        WriterThread() {
            queue = new LinkedBlockingQueue<PacketWindow>();
        }

        final void enqueue(PacketWindow window) {
            queue.add(window);
        }

        @Override
        public final void run() {
            while (true) {
                try {
                    PacketWindow window = queue.take();
                    byte[] packet = window.pollPacket();
                    window.session.deliver(packet);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    // ==================== 服务请求处理线程 ====================
    final class RequestTask implements Runnable {
        /**
         * Runs a registered service handler on the executor for a newly accepted tunnel. It passes
         * the requester's key from the request packet, and anything the handler throws is printed
         * and ignored.
         */
        private LongToothServiceRequestHandler handler;
        private LongToothTunnelImpl tunnel;
        private int serviceType;

        RequestTask(LongToothServiceRequestHandler handler, LongToothTunnelImpl tunnel, int type) {
            this.handler = handler;
            this.tunnel = tunnel;
            this.serviceType = type;
        }

        public final void run() {
            try {
                handler.handleServiceRequest(tunnel, tunnel.getRemoteLongToothId(),
                        tunnel.getServiceName(), serviceType, tunnel.sendKey);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    // ==================== 服务响应处理线程 ====================
    final class ResponseTask implements Runnable {
        /**
         * Runs the opener's response handler once the peer's key has arrived in a REQ_AKEY packet,
         * passing the peer id text, service name, received key and the attachment given at open
         * time.
         */
        private LongToothTunnelImpl tunnel;
        private int serviceType;

        ResponseTask(LongToothTunnelImpl tunnel, int type) {
            this.tunnel = tunnel;
            this.serviceType = type;
        }

        public final void run() {
            try {
                tunnel.responseHandler.handleServiceResponse(tunnel, tunnel.session.idText,
                        tunnel.serviceName, serviceType, tunnel.recvKey, tunnel.attachment);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    // ==================== 超时检测线程 ====================
    final class TimeoutTask implements Runnable {
        /**
         * Every 5 ms, scans all tunnels. Finished tunnels are closed and removed. For the others,
         * it drops send and receive sides that have drained, decides whether the tunnel has gone
         * quiet for more than 2000 ms, and resends SYN or gives up. Afterwards it runs the
         * keep-alive timeouts.
         */
        private TunnelEngine engine;

        TimeoutTask() {
            this.engine = TunnelEngine.this;
        }

        public final void run() {
            while (true) {
                try {
                    Thread.sleep(5L);
                    if (engine.tunnelsByKey.size() > 0) {
                        Iterator<Map.Entry<ByteArrayKey, LongToothTunnelImpl>> iter =
                                engine.tunnelsByKey.entrySet().iterator();
                        while (iter.hasNext()) {
                            LongToothTunnelImpl tunnel = iter.next().getValue();
                            if (tunnel.finished) {
                                // 隧道已关闭，清理资源
                                if (tunnel.window != null) tunnel.window.close();
                                if (tunnel.receiver != null) tunnel.receiver.close();
                                // Removing through the iterator of the concurrent map's entry set
                                // is allowed while packet handling adds tunnels at the same time.
                                iter.remove();
                                System.out.println("remove and kill " + tunnel);
                                continue;
                            }

                            tunnel.checkRetransmit(tunnel.clock.getUptimeMillis());
                            boolean retransmitNeeded = false;

                            if (tunnel.window != null) {
                                // A send window that is both stopped and empty is dropped and the
                                // send side marked done. Otherwise, quiet time over 2000 ms flags
                                // a retransmit, and pending packets are resent.
                                if (tunnel.window.isStopped() && tunnel.window.isEmpty()) {
                                    tunnel.window = null;
                                    tunnel.sendDone = true;
                                } else {
                                    long uptime = tunnel.clock.getUptimeMillis();
                                    retransmitNeeded = tunnel.window.elapsed(uptime) > 2000L;
                                    tunnel.window.resendPending(uptime);
                                }
                            }

                            if (tunnel.receiver != null) {
                                if (tunnel.receiver.isClosed() && tunnel.receiver.isEmpty()) {
                                    tunnel.receiver = null;
                                    tunnel.receiveDone = true;
                                } else {
                                    // When an open receiver exists, its quiet-time result replaces
                                    // the one from the send window, so the receiver alone decides
                                    // a tunnel that has both sides.
                                    retransmitNeeded = tunnel.receiver.elapsedSince(
                                            tunnel.clock.getUptimeMillis()) > 2000L;
                                }
                            }

                            if (retransmitNeeded) {
                                long uptime = tunnel.clock.getUptimeMillis();
                                // SYN resends are spaced more than 3000 ms apart, because each one
                                // resets startTime. After 10 resends (retries 0 to 9), the next
                                // due resend instead marks the tunnel closed and finished, and the
                                // next scan removes it.
                                if (uptime - tunnel.startTime > 3000L) {
                                    if (tunnel.retries < 10) {
                                        // 重发SYN
                                        byte[] syn = UdpChannel.Datagram.buildHeader(0, tunnel.session.endpoint,
                                                tunnel.engine.localId, tunnel.tunnelId,
                                                (byte) 0x67, (byte) 1); // TUNNEL_SYN
                                        tunnel.session.deliver(syn);
                                        tunnel.startTime = uptime;
                                        tunnel.retries++;
                                    } else {
                                        // 重试耗尽，关闭隧道
                                        tunnel.lock.lock();
                                        tunnel.closed = true;
                                        tunnel.finished = true;
                                        if (tunnel.receiver != null) tunnel.receiver.close();
                                        if (tunnel.window != null) tunnel.window.close();
                                        tunnel.lock.unlock();
                                    }
                                }
                            } else {
                                tunnel.touch();
                            }

                            // A tunnel closes by itself once both directions are done and it has
                            // no datagram reader.
                            if (tunnel.receiveDone && tunnel.sendDone && tunnel.reader == null) {
                                tunnel.close();
                            }
                            tunnel.session.update();
                        }
                    }
                    if (engine.pinger != null) {
                        engine.pinger.checkTimeouts();
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    // ==================== 公开API ====================

    // 打开隧道（文本数据）
    final LongToothTunnel openTunnel(String remoteId, String serviceName, int streamType,
                                      String data, LongToothAttachment attachment,
                                      LongToothServiceResponseHandler responseHandler) {
        // A null text is sent as empty. An unparsable id returns null before the lock is taken.
        if (data == null) data = "";
        LongPair id = ByteUtils.parseId(remoteId);
        if (id == null) return null;
        Session session = getOrCreatePeer(id);
        // Holding the lock keeps nextSeq unique, so two concurrent opens never build the same key
        // or sequence.
        lock.lock();
        byte[] keyBytes = new byte[10];
        // The key is the session's current endpoint plus nextSeq. Type 3 marks tunnels opened
        // here, and tunnels accepted in handlePacket use 5.
        ByteUtils.writeEndpoint(session.endpoint, keyBytes, 0);
        ByteUtils.writeInt(nextSeq, keyBytes, 6);

        LongToothTunnelImpl tunnel = new LongToothTunnelImpl(this, session,
                (byte) 3, nextSeq, serviceName);
        // The tunnel is stored before connect so replies that arrive during connect find it. A
        // negative connect result closes it and returns null, but nextSeq still advances.
        putTunnel(new ByteArrayKey(keyBytes), tunnel);
        if (tunnel.connect(streamType, data.getBytes(), attachment, responseHandler) < 0) {
            tunnel.close();
            tunnel = null;
        }
        nextSeq++;
        lock.unlock();
        return tunnel;
    }

    // 打开隧道（二进制数据）
    final LongToothTunnel openTunnelWithBytes(String remoteId, String serviceName, int streamType,
                                               byte[] data, int offset, int len,
                                               LongToothAttachment attachment,
                                               LongToothServiceResponseHandler responseHandler) {
        // Invalid arguments are replaced with an empty payload rather than rejected.
        if (data == null || offset < 0 || len < 0) {
            data = new byte[0]; offset = 0; len = 0;
        }
        LongPair id = ByteUtils.parseId(remoteId);
        if (id == null) return null;
        Session session = getOrCreatePeer(id);
        lock.lock();
        byte[] keyBytes = new byte[10];
        ByteUtils.writeEndpoint(session.endpoint, keyBytes, 0);
        ByteUtils.writeInt(nextSeq, keyBytes, 6);

        LongToothTunnelImpl tunnel = new LongToothTunnelImpl(this, session,
                (byte) 3, nextSeq, serviceName);
        putTunnel(new ByteArrayKey(keyBytes), tunnel);
        // The tunnel gets a fresh array of exactly len bytes copied from offset, so later changes
        // to the caller's array do not reach it.
        byte[] copy = new byte[len];
        ByteUtils.copyBytes(copy, 0, data, offset, len);
        if (tunnel.connect(streamType, copy, attachment, responseHandler) < 0) {
            tunnel.close();
            tunnel = null;
        }
        nextSeq++;
        lock.unlock();
        return tunnel;
    }

    // 发送文本数据（已有隧道）
    final int sendTunnelText(LongToothTunnel tunnel, int streamType, String data,
                              LongToothAttachment attachment) {
        // Sends more data on an existing tunnel. A negative result from connectWithAttachment
        // closes the tunnel, and any exception, including a tunnel that is not a
        // LongToothTunnelImpl, leaves the result at -1.
        if (data == null) data = "";
        int result = -1;
        lock.lock();
        try {
            LongToothTunnelImpl t = (LongToothTunnelImpl) tunnel;
            result = t.connectWithAttachment(streamType, data.getBytes(), attachment);
            if (result < 0) t.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        lock.unlock();
        return result;
    }

    // 发送二进制数据（已有隧道）
    final int sendTunnelBytes(LongToothTunnel tunnel, int streamType, byte[] data,
                               int offset, int len, LongToothAttachment attachment) {
        // Same contract as sendTunnelText, with a copy of the requested byte range sent instead of
        // text.
        if (data == null || offset < 0 || len < 0) {
            data = new byte[0]; len = 0; offset = 0;
        }
        int result = -1;
        lock.lock();
        try {
            LongToothTunnelImpl t = (LongToothTunnelImpl) tunnel;
            byte[] copy = new byte[len];
            ByteUtils.copyBytes(copy, 0, data, offset, len);
            result = t.connectWithAttachment(streamType, copy, attachment);
            if (result < 0) t.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        lock.unlock();
        return result;
    }

    // 服务码哈希匹配时返回载荷的附件
    final class SessionAttachment implements LongToothAttachment {
        /**
         * Hash of the service code taken from offset 14 of a received broadcast, which
         * sendToService fills with the hash of its service code.
         */
        private int codeHash;
        private byte[] payload;

        SessionAttachment(int codeHash, byte[] payload) {
            this.codeHash = codeHash;
            this.payload = payload;
        }

        @Override
        public final Object handleAttachment(Object... args) {
            byte[] result = null;
            String key = null;
            // Only a String first argument counts: other types throw a ClassCastException, which
            // is printed, and the method then returns null.
            if (args != null && args.length > 0) {
                try {
                    key = (String) args[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The payload is released only when the hash of the given code matches the stored
            // hash. An empty or missing code always yields null.
            if (key != null && key.length() > 0 &&
                    codeHash == ByteUtils.hash(key.getBytes())) {
                result = payload;
            }
            return result;
        }
    }

    // 发送到指定服务
    final int sendToService(String serviceCode, byte[] data, int offset, int len) {
        // Broadcasts len bytes from offset to the multicast address. The service code's hash goes
        // in the sequence field and the local id at offset 2. The method returns 0 when no
        // multicast address is set and nothing is sent, and -1 only when an exception occurs.
        int result = -1;
        try {
            if (multicastAddress != null) {
                byte[] packet = UdpChannel.Datagram.buildHeader(len, null, null,
                        ByteUtils.hash(serviceCode.getBytes()), (byte) 0x68, (byte) 1); // EXTRA_SERVICE
                ByteUtils.writeId(localLongToothId, packet, 2);
                ByteUtils.copyBytes(packet, 20, data, offset, len);
                packetSender.send(multicastAddress, packet);
            }
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
