/*
 * Round-trips a peer id between dotted text, a LongPair and packet bytes, checks that endpoints
 * and numbers are written little-endian at a given offset, and checks that app keys parse from hex
 * in either case while different service names hash apart. Each test stands alone and needs no
 * peers or network.
 */
package xpod.longtooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The encodings that every packet's routing rests on. */
public class ByteUtilsTest {

	@Test
	public void idsSurviveTextAndBytes() {
		LongPair id = ByteUtils.parseId("7.1.1599.3172.1830.15");
		assertEquals("7.1.1599.3172.1830.15", ByteUtils.formatId(id));
		byte[] packet = new byte[16];
		ByteUtils.writeId(id, packet, 2);
		assertEquals(id, ByteUtils.readId(packet, 2));

		// Fewer than six fields, or a field that is not a number, gives null rather than an
		// exception.
		assertNull(ByteUtils.parseId("7.1.1599"));
		assertNull(ByteUtils.parseId("7.1.x.3172.1830.15"));
		assertEquals("4000000000.1.1.1.1.1", ByteUtils.formatId(ByteUtils.parseId("4000000000.1.1.1.1.1"))); // 36-bit provider
	}

	@Test
	public void endpointsAndNumbersAreLittleEndian() {
		SessionKey endpoint = new SessionKey();
		endpoint.value = 0x01020304;
		endpoint.extra = 0x0506;
		byte[] packet = new byte[8];
		ByteUtils.writeEndpoint(endpoint, packet, 1);
		// Offset 1 shifts everything by one byte and both ends stay zero: value's four bytes come
		// low byte first (4, 3, 2, 1), then extra's two bytes (6, 5).
		assertArrayEquals(new byte[] { 0, 4, 3, 2, 1, 6, 5, 0 }, packet);
		SessionKey read = ByteUtils.readEndpoint(packet, 1);
		assertEquals(endpoint.value, read.value);
		assertEquals(endpoint.extra, read.extra);

		ByteUtils.writeLong(-2L, packet, 0);
		assertEquals(-2L, ByteUtils.readLong(packet, 0));
		ByteUtils.writeShort(0xFFEE, packet, 0, 2);
		assertEquals(0xFFEE, ByteUtils.readShort(packet, 0, 2));
	}

	@Test
	public void appKeysAreHexAndServicesHashApart() {
		byte[] key = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
		assertArrayEquals(key, ByteUtils.hexToBytes("0123456789abcdef"));
		assertArrayEquals(key, ByteUtils.hexToBytes("0123456789ABCDEF"));
		assertNotEquals(ByteUtils.hash("news".getBytes()), ByteUtils.hash("sports".getBytes()));
	}
}
