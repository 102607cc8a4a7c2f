/*
 * Holder for a byte array plus timestamp and length fields; only data is set by the constructor.
 */
package xpod.longtooth;

final class Packet {

	byte[] data;
	
	long timestamp;

	int length;
	
	public Packet(byte[] data) {
		this.data = data;
	}
}
