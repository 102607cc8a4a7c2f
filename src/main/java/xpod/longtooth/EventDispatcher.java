/*
 * Hands events from any thread to one listener. enqueue appends to an unbounded blocking queue,
 * and run, meant for its own thread, takes events in FIFO order and calls handleEvent with the key
 * formatted as an id.
 */
package xpod.longtooth;

import java.util.concurrent.LinkedBlockingQueue;

final class EventDispatcher implements Runnable {

	private LongToothEventHandler listener;

	private LinkedBlockingQueue<Event> events;

	EventDispatcher(LongToothEventHandler listener) {

		this.listener = listener;

		this.events = new LinkedBlockingQueue<Event>();
		
	}

	final void enqueue(int type, LongPair key, String name, byte[] data, LongToothAttachment attachment) {

		Event event = new Event();
		event.type = type;
		event.key = key;
		event.name = name;
		event.payload = null;
		event.attachment = attachment;
		
		this.events.add(event);
		
	}

	@Override
	public final void run() {

		Event event;
		
		String longtoothId;
		
		while (true) {
			try {
				
				event = this.events.take();
								
				longtoothId = (event.key==null)? null : ByteUtils.formatId( event.key);
				
				this.listener.handleEvent( event.type, longtoothId, event.name, event.payload, event.attachment);
				
			} catch (Throwable ex) {
				// Any Throwable, including an interrupt of take, is printed and the loop
				// continues, so one failing event never stops later deliveries.
				ex.printStackTrace();
			}
		}
		
	}
	
	
	
}
