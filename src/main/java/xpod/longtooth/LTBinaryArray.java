package xpod.longtooth;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base for a TCP connection driven by a shared selector: queued outgoing packets, reassembly of
 * length-prefixed incoming packets, and connect/disconnect state guarded by one lock.
 */
abstract class LTBinaryArray<K, T> implements ChannelHandler {
	
	protected SelectionKey selectionKey;
	
	protected SocketChannel socketChannel;
	
	protected int connectState = 0;
	
	protected ReentrantLock lock;
	
	protected long lastActivity;
	
	private InetSocketAddress remoteAddress;
	
	private PacketQueue sendQueue; // queued data for sending
	
	private byte[] leftover; // recv incomplete data	
	
	protected int leftoverLength; // recv incomplete data	

	private byte[] pendingWrite;
	
	protected int sequence;
	
	private Selector selector;
	
	protected Clock clock;

	public LTBinaryArray(Selector selector) {
		this.selector = selector;
		this.clock = TunnelEngine.clock;
		this.lock = new ReentrantLock();
		// Capacity is counted in bytes: 1024*25*7*8 = 1,433,600. A check happens only before an
		// offer, so one packet may go past it.
		this.sendQueue = new PacketQueue(1024*25*7*8);
	}
	
	void setAddress(InetSocketAddress addr) {
		this.lock.lock();
		this.remoteAddress = addr;
		// Setting lastActivity negative makes any uptime-based elapsed check on it already large.
		this.lastActivity = -3000L;
		this.lock.unlock();
	}
	
	abstract void onConnected();
	
	abstract void onReady();
	
	@Override
	public void onRegistered(SelectionKey key) {
		this.selectionKey = key;
		onReady();
	}

	public void connect() {

		this.lock.lock();

		if (this.remoteAddress != null) {

			try {
				
				// create socket channel
				this.socketChannel = SocketChannel.open();
				this.socketChannel.configureBlocking(false);
				this.socketChannel.socket().setTcpNoDelay(true);
				
				// start non-blocking connect
				this.socketChannel.connect(this.remoteAddress);

				// Runs right after the non-blocking connect call, before the connection is known
				// to have finished.
				this.onConnected();
				
				this.connectState = 1;

			} catch (IOException ex) {
				
				this.connectState = 0;
				ex.printStackTrace();
			}

			// Updated on both success and failure, so the time of the last attempt is recorded
			// either way.
			this.lastActivity = clock.getUptimeMillis();
		}

		this.lock.unlock();
	}

	public SocketChannel getSocketChannel() {
		return this.socketChannel;
	}

	@Override
	public void disconnect() {

		this.lock.lock();

		if (this.selectionKey != null) {
			this.selectionKey.cancel();
		}

		if (this.socketChannel != null) {
			try {
				this.socketChannel.close();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		this.selectionKey = null;
		this.socketChannel = null;
		this.connectState = 0;
		this.lastActivity = clock.getUptimeMillis();
		this.sequence = 0;

		this.lock.unlock();
	}

	@Override
	public void onRead(ByteBuffer buffer, byte[] tempBuffer) {
		try {
			// handle TCP stream
			buffer.clear();

			// recv bytes from server
			int recvBytes = this.socketChannel.read(buffer);

			// set buffer to read mode
			buffer.flip();
			
			if(recvBytes>0) {

				// A leftover longer than 1472 bytes cannot be the start of a valid packet (leadLen
				// stays below 1473), so it is dropped.
				if ( leftoverLength > 1472 ) {
					leftoverLength = 0;
				}				

				// copy leftover to buffer
				if (leftoverLength > 0) {
													
					// The leftover is placed first in tempBuffer, so the new bytes are appended
					// after it and a split packet becomes contiguous again.
					ByteUtils.copyBytes( tempBuffer, 0, leftover, 0, leftoverLength);
					
					// release leftover, wait for gc
					leftover = null; 
					
				}
				
				// copy recv bytes to buffer
				buffer.get(tempBuffer, leftoverLength, recvBytes);

				// Example: 10 leftover bytes plus 1000 received bytes gives 1010 bytes to parse
				// from offset 0.
				int length = recvBytes + leftoverLength;
				leftoverLength = 0;
								
				int offset = 0;

				// peek leading-length , 2 bytes 
				while (length > 19) {
					
					// convert to unsigned int, peek package head length byte
					int leadLen = ByteUtils.readInt(tempBuffer, offset) & 0x0000ffff;
					
					// calculate real length
					leadLen += 2; // packet head contains 2-byte length header, 

					// handle exception length
					if (leadLen >= 1473) {
						// An impossible length throws away the rest of this read, because the
						// stream position can no longer be trusted.
						length = 0;
						continue; // step to next loop
					}

					// stop to loop, wait for more data to complete datapacket
					if (length < leadLen) {
						// Whatever is still unparsed from offset onward is kept as the leftover
						// below.
						break;
					}

					// initiate packet's data, packet data length 
					byte[] data = new byte[ leadLen ];
					
					// copy the packet bytes
					ByteUtils.copyBytes(data, 0, tempBuffer, offset, leadLen);

					offset += leadLen;
					length -= leadLen;

					// handle the packet
					this.onPacket( data, leadLen);

				}

				// Fewer than 20 trailing bytes, or an incomplete packet, are carried into the next
				// read.
				if (length > 0) {
					leftoverLength = length;
					leftover = new byte[leftoverLength];
					ByteUtils.copyBytes(leftover, 0, tempBuffer, offset, length);
				}

			} else {
				
				System.out.println( "["+this+":"+this.socketChannel.socket()
						 +"][DISCONNECTED]");
				
				// A read of 0 or -1 is treated as the peer closing the connection.
				this.disconnect();
				
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
			this.disconnect();
		}
	}

	/**
	 * Gets one complete packet; packetLength includes the 2-byte length prefix.
	 */
	abstract void onPacket(byte[] packet, int packetLength);
		
	@Override
	public void onWrite(ByteBuffer buffer) {

		// pick buffered data to send, to avoid call on-socket-io function 
		// frequently 
		buffer.clear();

		// rewrite pending data
		if (this.pendingWrite != null) {
			buffer.put( pendingWrite);
			this.pendingWrite = null;
		}

		// fill-up the buffer, with enough data to send

		// The loop stops once position reaches this size, so the last packet added can push it
		// past this value.
		int payloadMaxSize = RTConstant.LT_DATAPACKET_SIZE;
		
		try {

			// fill data to buffer 
			while ( buffer.position()< payloadMaxSize ) {				

				// pop first node's data
				byte[] bytes = sendQueue.poll();
				
				if (bytes==null) {
					break;
				}
										
				buffer.put(bytes, 0, bytes.length);
								
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// perpare reading, send bytes in buffer
		buffer.flip();

		try {
			// write buffered bytes
			this.socketChannel.write(buffer);
							
			// Partial write: the unsent tail goes to the front of the next write, which keeps the
			// byte order.
			if (buffer.hasRemaining()) {
				
				this.pendingWrite = new byte[buffer.remaining()];
				
				buffer.get(this.pendingWrite);
				
			} else if(this.sendQueue.getSize()==0) {

				// The size is checked again under the lock, so a send() that raced in does not get
				// its OP_WRITE cleared, and the key too, as a disconnect() may have dropped it.
				this.lock.lock();

				// no more data, remove listening <op_write>
				// or every write complete, it will be trigger <op_write> again
				if(this.sendQueue.getSize()==0 && this.selectionKey!=null) {
					
					this.selectionKey.interestOps(SelectionKey.OP_READ);
					
				}
				
				this.lock.unlock();
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}
	
	@Override
	public void send(SocketAddress to, byte[] data) {
		
		this.lock.lock();
								
		// cache the packet, if <op_write> isn't listening, then set it
		if (this.sendQueue.getSize()==0 && this.selectionKey!=null) {
			
			this.sendQueue.offer(data);
				
			// listen <op_write>, <op_read>
			this.selectionKey.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
			// Wakes the selector so the new interest set takes effect without waiting for other
			// I/O.
			this.selector.wakeup();
			
		} else {
		
			this.sendQueue.offer(data);
			
		}
		
		this.lock.unlock();
	}
	
	public InetSocketAddress getAddress() {
		return this.remoteAddress;
	}
	
	@Override
	public SelectableChannel getSelectableChannel() {
		return this.getSocketChannel();
	}
			
	public interface ForEachHandler<K, T> {

		void handle(K key, T item);

	}

	public interface ItemFactory<K, T> {
		T create(K key, Object param);
	}
}
