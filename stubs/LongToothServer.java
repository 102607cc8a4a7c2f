/*
 * Stand-in for the LongTooth server, which can't be had here; written from the library's callers
 * (PassportClient, KeepAliveLink, SwitchPath and TunnelEngine.handlePacket), not from the real one.
 *
 *   java stubs/LongToothServer.java APPKEY PORT
 *
 * On 127.0.0.1: the passport on TCP PORT, the router on TCP PORT+1, the switch on UDP PORT+2.
 * Frames: bytes 0-1 the length of the rest, 2-7 the destination endpoint, 8-13 the source
 * endpoint, 14-17 an int, 18 the protocol, 19 the type, the payload from 20; little-endian.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class LongToothServer {

	static final String HOST = "127.0.0.1";

	static byte[] appKey;
	static int port;

	// id (12 bytes, hex) -> endpoint (6 bytes) given at sign-in
	static final Map<String, byte[]> endpoints = new ConcurrentHashMap<>();
	// endpoint (hex) -> the router connection that it keeps
	static final Map<String, Link> routes = new ConcurrentHashMap<>();
	// endpoint (hex) -> the address that its switch probes come from
	static final Map<String, SocketAddress> switched = new ConcurrentHashMap<>();

	static int nextEndpoint = 1;
	static int greetings;

	static DatagramSocket switchSocket;

	public static void main(String[] args) throws Exception {
		appKey = hexToBytes(args[0]);
		port = Integer.parseInt(args[1]);
		InetAddress host = InetAddress.getByName(HOST);
		switchSocket = new DatagramSocket(new InetSocketAddress(host, port + 2));
		listen(new ServerSocket(port, 50, host), LongToothServer::passport, true);
		listen(new ServerSocket(port + 1, 50, host), LongToothServer::router, false);
		System.out.println("LongTooth stand-in: passport " + HOST + ":" + port + ", router " + (port + 1)
				+ ", switch udp " + (port + 2));
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			switchSocket.receive(packet);
			if (packet.getLength() >= 20) {
				switcher(Arrays.copyOf(buf, packet.getLength()), packet.getSocketAddress());
			}
		}
	}

	/** Reads the hex text as ByteUtils.hexToBytes does. */
	static byte[] hexToBytes(String x) {
		byte[] bytes = new byte[x.length() / 2];
		for (int i = 0; i + 1 < x.length(); i += 2) {
			bytes[i / 2] = (byte) ((nibble(x.charAt(i)) << 4) | nibble(x.charAt(i + 1)));
		}
		return bytes;
	}

	static int nibble(int c) {
		if (c >= 'a' && c < 'g') return c - 87;
		if (c >= 'A' && c < 'G') return c - 55;
		if (c >= '0' && c <= '9') return c - 48;
		return c;
	}

	/** A TCP connection that takes and sends whole frames. */
	static final class Link {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new DataInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		byte[] read() throws IOException {
			int lo = in.readUnsignedByte(), hi = in.readUnsignedByte();
			byte[] frame = new byte[2 + (lo | hi << 8)];
			frame[0] = (byte) lo;
			frame[1] = (byte) hi;
			in.readFully(frame, 2, frame.length - 2);
			return frame;
		}

		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
			} catch (IOException ex) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	static void listen(ServerSocket server, BiConsumer<Link, byte[]> handler, boolean greet) {
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					socket.setTcpNoDelay(true);
					Link link = new Link(socket);
					new Thread(() -> serve(link, handler, greet)).start();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	static void serve(Link link, BiConsumer<Link, byte[]> handler, boolean greet) {
		if (greet) {
			byte[] greeting = frame(0, 0, 0);
			writeInt(nextGreeting(), greeting, 14);
			link.send(greeting);
		}
		try {
			while (true) {
				byte[] frame = link.read();
				if (frame.length >= 20) {
					handler.accept(link, frame);
				}
			}
		} catch (IOException ex) {
			link.close();
			routes.values().remove(link);
		}
	}

	static synchronized int nextGreeting() {
		return ++greetings;
	}

	static void passport(Link link, byte[] f) {
		if (f[18] != 100) {
			return;
		}
		if (f[19] == 1 && f.length >= 14) {
			byte[] text = HOST.getBytes();
			byte[] reply = frame(text.length, 100, 2);
			writeInt(1, reply, 10); // net id
			writeInt(port, reply, 14);
			System.arraycopy(text, 0, reply, 20, text.length);
			link.send(reply);
			link.close();
		} else if (f[19] == 3 && f.length >= 52) {
			byte[] signed = Arrays.copyOf(Arrays.copyOf(f, 20), 20 + appKey.length);
			System.arraycopy(appKey, 0, signed, 20, appKey.length);
			if (!Arrays.equals(sha256(signed), Arrays.copyOfRange(f, 20, 52))) {
				byte[] reply = frame(0, 100, 4);
				writeInt(-1, reply, 14);
				link.send(reply);
				return;
			}
			byte[] endpoint = endpointOf(hex(f, 2, 12));
			byte[] text = HOST.getBytes();
			byte[] reply = frame(18 + 2 * text.length, 100, 4);
			System.arraycopy(endpoint, 0, reply, 2, 6);
			writeInt(1, reply, 14);
			writeInt(port + 1, reply, 20);
			writeInt(port + 1, reply, 24);
			writeInt(1, reply, 28); // switch id
			writeInt(port + 2, reply, 32);
			reply[36] = (byte) text.length;
			reply[37] = (byte) text.length;
			System.arraycopy(text, 0, reply, 38, text.length);
			System.arraycopy(text, 0, reply, 38 + text.length, text.length);
			link.send(reply);
		}
	}

	/** The endpoint of a signed-in id: a value counting up from 1, extra 1; an id keeps its own. */
	static synchronized byte[] endpointOf(String id) {
		return endpoints.computeIfAbsent(id, k -> {
			byte[] endpoint = new byte[6];
			writeInt(nextEndpoint++, endpoint, 0);
			endpoint[4] = 1;
			return endpoint;
		});
	}

	static void router(Link link, byte[] f) {
		if (f[18] == 103) {
			Link to = routes.get(hex(f, 2, 6));
			if (to != null) {
				to.send(f);
			}
			return;
		}
		if (f[18] != 101) {
			return;
		}
		if (f[19] == 1) {
			routes.put(hex(f, 2, 6), link);
			link.send(reply(f, 101, 2, 0));
		} else if (f[19] == 3) {
			link.send(reply(f, 101, 4, 0));
		} else if (f[19] == 5) {
			byte[] endpoint = endpoints.get(hex(f, 2, 12));
			if (endpoint != null) {
				byte[] reply = frame(6, 101, 6);
				System.arraycopy(f, 2, reply, 2, 12);
				System.arraycopy(endpoint, 0, reply, 20, 6);
				link.send(reply);
			}
		}
	}

	static void switcher(byte[] f, SocketAddress from) throws IOException {
		if (f[18] == 103 || f[18] == 106) {
			SocketAddress to = switched.get(hex(f, 2, 6));
			if (to != null) {
				switchSocket.send(new DatagramPacket(f, f.length, to));
			}
			return;
		}
		if (f[18] != 102) {
			return;
		}
		byte[] reply = null;
		if (f[19] == 1) {
			switched.put(hex(f, 2, 6), from);
			InetSocketAddress sender = (InetSocketAddress) from;
			reply = reply(f, 102, 2, 8);
			System.arraycopy(sender.getAddress().getAddress(), 0, reply, 20, 4);
			writeInt(sender.getPort(), reply, 24);
		} else if (f[19] == 3) {
			reply = reply(f, 102, 4, 0);
		}
		if (reply != null) {
			switchSocket.send(new DatagramPacket(reply, reply.length, from));
		}
	}

	/** A reply to the sender of f: its source endpoint becomes the destination; 8-15 stay 0. */
	static byte[] reply(byte[] f, int protocol, int type, int payload) {
		byte[] reply = frame(payload, protocol, type);
		System.arraycopy(f, 2, reply, 2, 6);
		return reply;
	}

	static byte[] frame(int payload, int protocol, int type) {
		byte[] f = new byte[20 + payload];
		f[0] = (byte) (f.length - 2);
		f[1] = (byte) ((f.length - 2) >> 8);
		f[18] = (byte) protocol;
		f[19] = (byte) type;
		return f;
	}

	static void writeInt(int x, byte[] buffer, int offset) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (x >> (8 * i));
		}
	}

	static String hex(byte[] b, int offset, int count) {
		StringBuilder s = new StringBuilder();
		for (int i = offset; i < offset + count; i++) {
			s.append(String.format("%02x", b[i]));
		}
		return s.toString();
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}
}
