/*
 * Plain mutable record carrying one notification from EventDispatcher.enqueue to its listener.
 */
package xpod.longtooth;

final class Event {

	int type;
	
	String name;
	
	byte[] payload;
	
	LongPair key;
	
	LongToothAttachment attachment;
}
