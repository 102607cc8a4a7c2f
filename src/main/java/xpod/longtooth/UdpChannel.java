/*
 * Wraps one non-blocking DatagramChannel for the engine. The selector thread calls onRead, which
 * validates each datagram and passes it to owner.handlePacket. send only queues, and this object's
 * own thread, started by the constructor, drains the queue and transmits. Because the channel is
 * registered for OP_READ only, with this object attached, onWrite, onRegistered and disconnect
 * have nothing to do.
 */
package xpod.longtooth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

final class UdpChannel extends Thread implements ChannelHandler {

	/**
	 * Used only by the sender thread. A payload over SOCKET_BYTE_BUF_SIZE, 2800 bytes, overflows
	 * it and is reported by run's catch along with the address.
	 */
	private ByteBuffer buffer = ByteBuffer
			.allocate(RTConstant.SOCKET_BYTE_BUF_SIZE);
		
	private LinkedBlockingQueue<Datagram> queue;
	
	private DatagramChannel channel;

	private ReentrantLock mlock = new ReentrantLock();
	
	TunnelEngine owner;
	
	UdpChannel(TunnelEngine owner) throws IOException {

		this.owner = owner;
				
		this.queue = new LinkedBlockingQueue<Datagram>();
		
		this.channel = DatagramChannel.open();
		
		System.out.println( this.channel.socket().getReceiveBufferSize());
		
		this.channel.configureBlocking(false);
		this.channel.register(this.owner.selector, SelectionKey.OP_READ, this);
		
		this.start();
	}

	@Override
	public final void onRead(ByteBuffer buffer, byte[] tempBuffer) throws IOException {
		
		// read bytes
		buffer.clear();
			
		InetSocketAddress remote = (InetSocketAddress)
				this.channel.receive(buffer);
		
		buffer.flip();
		
		// With no datagram pending, receive returns null and leaves the buffer empty, so length is
		// 0 and nothing is dispatched. tempBuffer must hold a whole datagram.
		int length = buffer.remaining();
		
		buffer.get(tempBuffer, 0, length); 
				
		// remove incomplete datapacket
		if (length > 19 ) {
			
			// The datagram is kept only if the low 16 bits read at offset 0, plus 2 for the field
			// itself, equal its length; for example, 118 for 120 bytes.
			int packetLength = ByteUtils.readInt( tempBuffer, 0 ) & 0x0000ffff;
		
			// make sure length correctly
			if(packetLength+2==length) {	

				// handle the packet
				owner.handlePacket( this, 
						remote, tempBuffer, length);
				
			}

		}			
		
	}

	@Override
	public SelectableChannel getSelectableChannel() {
		return this.channel;
	}

	@Override
	public void onWrite(ByteBuffer buffer) {
		
	}
	
	final int getLocalPort() {
		return this.channel.socket().getLocalPort();
	}

	static class Datagram {
		SocketAddress address;
		byte[] data;

		/**
		 * Allocates 20 header bytes plus packetLength payload bytes, leaving the payload from
		 * index 20 to the caller. packetLength 100 gives 120 bytes and a length field of 118,
		 * which passes onRead's check. A null endpoint leaves its 6 bytes zero.
		 */
		static byte[] buildHeader(int packetLength, SessionKey from,
				SessionKey destId, int sequence, byte state, byte flags) {

			// create header
			byte[] header = new byte[packetLength + 20];

			// packet length, excluding the 2-byte length field
			ByteUtils.writeInt( header.length - 2, header, 0 );

			if (from != null) {
				// source id
				ByteUtils.writeEndpoint(from, header, 2);
			}

			if (destId != null) {

				// dest id
				ByteUtils.writeEndpoint(destId, header, 8 );

			}
			
			// sequence
			ByteUtils.writeInt( sequence, header, 14 );

			// state & flags
			header[18] = state;
			header[19] = flags;

			return header;
		}

	}

	@Override
	public void run() {

		while (true) {

			SocketAddress address = null;

			try {
				
				Datagram datagram = this.queue.take();
				address = datagram.address;
								
				this.buffer.clear();
				this.buffer.put(datagram.data, 0, datagram.data.length);
				this.buffer.flip();
				
				channel.send(this.buffer, address);

			} catch (Throwable ex) {

				ex.printStackTrace();
				System.out.println("LTPChannelUDP.send "+address);

			}

		}

	}

	@Override
	public void send(SocketAddress remote, byte[] data) {
		
		Datagram datagram = new Datagram();
		datagram.address = remote;
		datagram.data = data;
		
		this.queue.add( datagram );
		
	}


	@Override
	public void onRegistered(SelectionKey key) {
		// ignored		
	}

	@Override
	public void disconnect() {
		// ignored
	}

}
