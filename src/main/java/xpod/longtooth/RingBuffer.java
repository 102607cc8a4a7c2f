/*
 * Fixed 256-slot queue of byte arrays. read holds the lock and waits on notEmpty until count is
 * non-zero, then consumes the head slot, wrapping head modulo 256.
 */
package xpod.longtooth;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class RingBuffer {

	int head = 0;
	int tail = 0;
	int count = 0;
	
	ReentrantLock lock = new ReentrantLock();
	Condition notEmpty;

	byte[][] slots;
	
	RingBuffer() {
		this.notEmpty = this.lock.newCondition();
		this.slots = new byte[ 0x00ff+1 ][]; 
	}
	
	final int read(byte[] dest, int offset, int expected) {

		lock.lock();

		while (this.count == 0) {
			try {
				this.notEmpty.await();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		// copy bytes
		byte[] src = this.slots[ this.head];

		// A slot is consumed whole even when only part of it is copied: a 100-byte slot read with
		// expected 40 returns 40, and the other 60 bytes are dropped.
		int copiedLength = (src.length<expected)? src.length : expected; 
		
		ByteUtils.copyBytes(dest, offset, src, 0, copiedLength);
		
		// move ahead head point
		this.head++;
		this.head %= 0x00ff+1;
		this.count--;

		lock.unlock();

		return copiedLength;
		
	}
	
}
