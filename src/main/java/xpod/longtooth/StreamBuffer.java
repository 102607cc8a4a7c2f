/*
 * Reassembles one tunnel's incoming stream. store files numbered chunks, each with a 21-byte
 * header before its payload, into a 256-slot window and acks each newly accepted one. read blocks
 * on notEmpty and copies payloads out in sequence order through the current/offset/remaining
 * cursor. A header-only chunk or close() ends the stream.
 */
package xpod.longtooth;

import java.net.InetSocketAddress;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class StreamBuffer {

	byte[][] chunks = new byte[0x00ff + 1][];
	int readIndex = 0;
	private int chunkCount = 0;

	ReentrantLock lock = new ReentrantLock();

	private Condition notEmpty = lock.newCondition();

	private byte[] tunnelId;

	private long receivedBytes;

	private long bufferedBytes;

	private Clock clock;

	private long lastUpdate;

	private byte[] current;

	private int offset;

	private int remaining;

	private boolean closed;

	public StreamBuffer(byte[] tunnelId) {

		this.tunnelId = tunnelId;
		this.clock = TunnelEngine.clock;
		
	}

	public final long elapsedSince(long time) {
		return time - this.lastUpdate;
	}

	public final void store(ChannelHandler channel, InetSocketAddress dest,
			int seq, byte[] chunk) {

		if(this.closed)
			return;

		this.lock.lock();

		// Every store on an open buffer refreshes lastUpdate, even when the chunk is then dropped;
		// elapsedSince measures from this time.
		this.lastUpdate = this.clock.getUptimeMillis();

		// discard packet, if buffer is too large
		if (this.chunkCount < 64) {

			// increase recved-bytes
			this.receivedBytes += chunk.length - 21;

			// not recv it before
			if (this.chunks[seq] == null) {

				// accept range 64, also across the index wrap-around
				int gap = seq - this.readIndex;

				// seq must be 0 to 255 because it indexes chunks directly. Accepted seqs lie up to
				// 63 ahead of readIndex, or across the wrap: readIndex 250 and seq 5 give a gap of
				// -245, which is 11 slots ahead.
				if (((gap < 64 && gap >= 0) || (gap >= -255 && gap < -191))) {

					this.chunks[seq] = chunk;

					this.bufferedBytes += chunk.length - 21;

					this.chunkCount++;

					// notify reader, maybe the item is the first item
					if (seq == this.readIndex) {
						this.notEmpty.signal();
					}

					// The ack reuses the header layout: a length field of 19, the two 6-byte
					// endpoints swapped so it returns to the sender, then the 4-byte tunnel id.
					// Only newly accepted chunks are acked.
					byte[] ack = new byte[21];

					// write data packet length
					ByteUtils.writeInt(ack.length - 2, ack, 0 );

					// swap send & recv address
					ByteUtils.copyBytes(ack, 2, chunk, 8, 6);
					ByteUtils.copyBytes(ack, 8, chunk, 2, 6);

					// tunnel id
					ByteUtils.copyBytes(ack, 14, this.tunnelId, 0, 4);

					// feedback state
					ack[18] = 103;
					// feedback flags
					ack[19] = 10;
					// echo byte 20 of the received packet
					ack[20] = chunk[20];

					channel.send(dest, ack);
				}

			} else {
				System.out.println(System.currentTimeMillis() + "input head="
						+ this.readIndex + " size=" + this.chunkCount + " idx="
						+ seq + " is not null");
			}
		}

		this.lock.unlock();
	}

	
	public final void close() {

		this.lock.lock();
		// mark closed and wake up the reader
		this.closed = true;
		
		// The 21-byte current and zero chunkCount make isEmpty report true, and signal wakes a
		// blocked reader.
		current = new byte[21];
		chunkCount=0;

		notEmpty.signal();
		this.lock.unlock();
		
		try {
			// Throwing and catching here only prints the stack of whoever called close; nothing
			// propagates.
			throw new Exception();
		} catch (Exception e) {
						
			e.printStackTrace();
		}
		
	}

	public final boolean isClosed() {
		return this.closed;
	}
	
	public final boolean isEmpty() {
		
		System.out.println( "isEmpty size="+chunkCount+",templen="+this.remaining);
		
		if (this.chunkCount == 0 )
			return true;
		
		return false;
	}
	
	
	public final int read(byte[] buffer, int offset, int length) {

		
		if( this.closed ) {		
			System.out.println( "read size="+chunkCount+",templen="+this.remaining);
			return -1;
		}
		
		// This local shadows the field: it counts bytes the caller still wants, while
		// this.remaining counts unread bytes left in current.
		int remaining = length;
		int readed = 0;

		this.lock.lock();

		// read bytes from current temp buf
		if (this.remaining > 0) {

			int preLength = (this.remaining > remaining) ? remaining
					: this.remaining;

			ByteUtils.copyBytes(buffer, offset, current, this.offset,
					preLength);

			readed += preLength;
			remaining -= preLength;
			offset += preLength;
			this.offset += preLength;
			this.remaining -= preLength;

		}

		while (remaining > 0 && this.closed==false) {

			this.current = this.chunks[ this.readIndex];

			if (this.current == null) {
				if (readed == 0) {
					try {
						// If close() ends this wait, current is still null, continue re-tests the
						// loop condition, and read returns what it has copied, possibly 0.
						this.notEmpty.await();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				} else {
					break; // has readed some data, break
				}
			}

			// if still null, try again
			if (this.current == null) {
				continue;
			}

			// free current fragment
			this.chunks[ this.readIndex] = null;
			this.chunkCount--;

			// A chunk with no payload marks the end of the stream, and readIndex is not advanced
			// past it.
			if (this.current.length <= 21) {
				this.closed = true; 
				break;
			}

			this.readIndex++;
			this.readIndex &= 0x00ff;

			this.offset = 21;
			// For example, a 1021-byte chunk read with length 300 copies 300 payload bytes and
			// leaves 700 in remaining for the next call's first copy.
			this.remaining = this.current.length
					- 21;

			int preLength = this.remaining > remaining ? remaining
					: this.remaining;

			ByteUtils.copyBytes(buffer, offset, current, this.offset,
					preLength);

			readed += preLength;
			remaining -= preLength;
			offset += preLength;

			this.offset += preLength;
			this.remaining -= preLength;

		}

		this.lock.unlock();

		return readed;
	}


}
