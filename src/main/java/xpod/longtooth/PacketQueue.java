/*
 * Lock-guarded singly linked FIFO of byte arrays. size counts queued bytes rather than nodes, and
 * capacity limits that byte total.
 */
package xpod.longtooth;

import java.util.concurrent.locks.ReentrantLock;

final class PacketQueue {

	final class Node {

		byte[] data;

		Node next;
	}

	private Node head;

	private Node tail;

	private int size;

	private int capacity;

	private ReentrantLock lock; 
	
	PacketQueue() {
		this(Integer.MAX_VALUE);
	}

	PacketQueue(int capacity) {
		this.lock = new ReentrantLock();
		
		this.capacity = capacity;
	}

	/**
	 * Returns null when empty. Removing the last node also clears tail, so the next offer relinks
	 * head.
	 */
	final byte[] poll() {
		
		byte[] data = null;

		Node poll;

		this.lock.lock();

		// poll head node
		poll = this.head;

		if (poll != null) {
			
			data = poll.data;
			
			this.size -= data.length;
			
			this.head = poll.next;
			
			if (this.head == null) {
				this.tail = null;
			}

		}

		this.lock.unlock();

		return data;
	}

	final void offer(byte[] data) {

		// A full queue silently drops the data. Below capacity, any length is accepted: with
		// capacity 100 and size 99, a 50-byte offer is kept and size becomes 149.
		if( this.size<this.capacity) {
						
			this.lock.lock();
			
			Node node = new Node();
			node.data = data;

			this.size += data.length;

			if (this.head == null) {
				// queue was empty
				this.head = node;
			} else {
				// tail.next must be null
				this.tail.next = node;
			}
			
			this.tail = node;

			this.lock.unlock();

		} 

	}

	final int getSize(){
		return this.size;					
	}

	
}
