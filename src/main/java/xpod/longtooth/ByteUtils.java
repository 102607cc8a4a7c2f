/*
 * Encodes and decodes little-endian shorts, ints and longs in byte arrays. It builds on those to
 * pack twelve-octet ids held as two 48-bit halves and six-octet endpoints, and to give ids a
 * dotted decimal text form. It also parses hex, hashes bytes and computes digests. Every id and
 * endpoint layout goes through writeInt, writeLong, readInt and readLong, so all multi-octet
 * fields share one byte order. The only shared state is the two constant tables.
 */
package xpod.longtooth;

import java.security.MessageDigest;

/** Byte array manipulation. */
final class ByteUtils
{
	/**
	 * Thirty-six digit characters, 0 to 9 then A to Z, enough for any radix up to 36.
	 */
	final static char[] digits = {'0','1','2','3','4','5','6','7','8',
		'9','A','B','C','D','E','F','G','H','I','J','K',
		'L','M','N','O','P','Q','R','S','T','U','V','W',
		'X','Y','Z'};

	/**
	 * Entry n has the low n bits cleared, for n from 0 to 31; for example entry 8 is 0xFFFFFF00.
	 */
	final static int[] bitmask = {
		0xFFFFFFFF,0xFFFFFFFE,0xFFFFFFFC,0xFFFFFFF8,0xFFFFFFF0,
		0xFFFFFFE0,0xFFFFFFC0,0xFFFFFF80,0xFFFFFF00,0xFFFFFE00,
		0xFFFFFC00,0xFFFFF800,0xFFFFF000,0xFFFFE000,0xFFFFC000,0xFFFF8000,
		0xFFFF0000,0xFFFE0000,0xFFFC0000,0xFFF80000,0xFFF00000,0xFFE00000,
		0xFFC00000,0xFF800000,0xFF000000,0xFE000000,0xFC000000,0xF8000000,
		0xF0000000,0xE0000000,0xC0000000,0x80000000};

	ByteUtils() {}

	/**
	 * Each pair of characters becomes one byte, high nibble first, so "1f" gives 0x1F; digits and
	 * the letters a to f in either case are converted, and any other character is left as its raw
	 * code.
	 */
	final static byte[] hexToBytes(String x)
	{
		byte[] bytes = new byte[x.length()/2];
		byte[] T = x.getBytes();
		int T_size = T.length;
		for (int i = 0; i < T_size; i += 2) {
			int l = T[i];
			if (l >= 'a' && l < 'g') {
				l = l - 87;
			} else if (l >= 'A' && l < 'G') {
				l = l - 55;
			} else if (l >= '0' && l <= '9') {
				l = l - 48;
			}
			int r = 0;
			if (i + 1 < T_size) {
				r = T[i + 1];
				if (r >= 'a' && r < 'g') {
					r = r - 87;
				} else if (r >= 'A' && r < 'G') {
					r = r - 55;
				} else if (r >= '0' && r <= '9') {
					r = r - 48;
				}
			}
			bytes[i/2] = (byte)((l << 4) | r);
		}
		return bytes;
	}

	/**
	 * Reads a little-endian int into value and an unsigned 16-bit extra from the next two octets,
	 * so extra ranges from 0 to 65535.
	 */
	final static SessionKey readEndpoint(byte[] buffer, int offset)
	{
		SessionKey endpoint = new SessionKey();
		endpoint.value = readInt(buffer, offset);
		endpoint.extra =
			(buffer[offset+4] & 0x00ff) |
			((buffer[offset+5]<<8)& 0xff00);
		return endpoint;
	}

	/**
	 * Inverse of readEndpoint; only the low 16 bits of extra are kept, so an extra of -1 reads
	 * back as 65535.
	 */
	final static void writeEndpoint(SessionKey endpoint, byte[] buffer,
		int offset)
	{
		writeInt(endpoint.value, buffer, offset);
		buffer[offset+4] = (byte)(endpoint.extra);
		buffer[offset+5] = (byte)(endpoint.extra >> 8);
	}

	/**
	 * Prints six dot-separated decimal fields: the low 36 bits of first, bits 36 to 47 of first,
	 * then second split into four 12-bit groups from high to low, the same fields parseId accepts.
	 */
	final static String formatId(LongPair id)
	{
		return
			((id.first) & 0xFFFFFFFFFL) + "." +
			((id.first >> 36) & 0xFFFL) + "." +
			((id.second >> 36) & 0xFFFL) + "." +
			((id.second >> 24) & 0xFFFL) + "." +
			((id.second >> 12) & 0xFFFL) + "." +
			(id.second & 0xFFFL);
	}

	/**
	 * first fills the low 48 bits of an eight-octet long, and bits 32 to 47 of second go to its
	 * top 16 bits; the low 32 bits of second follow at offset plus 8.
	 */
	final static void writeId(LongPair id, byte[] buffer, int offset)
	{
		long value = 
			((id.second << 16) & 0x0FFFF000000000000L) |
			id.first;
		int signature = (int)id.second;
		writeLong(value, buffer, offset);
		writeInt(signature, buffer, offset + 8);
	}

	/**
	 * Reverses writeId: the long's top 16 bits shift back to bits 32 to 47 of second and are
	 * joined with the unsigned int read at offset plus 8.
	 */
	final static LongPair readId(byte[] buffer, int offset)
	{
		LongPair id = new LongPair();
		long x = readLong(buffer, offset);
		id.first = x & 0x0000FFFFFFFFFFFFL;
		id.second = ((x >> 16) & 0xFFFF00000000L) |
			(readInt(buffer, offset + 8) & 0xFFFFFFFFL);
		return id;
	}

	/**
	 * Returns null and prints a message unless there are exactly six numeric fields. Each field is
	 * masked, so an oversized value wraps silently: "1.2.3.4.5.4097" stores 1 in the last 12-bit
	 * group. For "1.2.3.4.5.6", first becomes 1 | 2<<36.
	 */
	final static LongPair parseId(String s)
	{
		LongPair id = null;
		String[] parts = s.trim().split("[.]");
		try {
			if (parts.length != 6)
				throw new Exception();

			id = new LongPair();
			id.first = (Long.valueOf(parts[0]) & 0xFFFFFFFFFL) |
				((Integer.valueOf(parts[1]) & 0xFFFL) << 36);

			id.second = ((Integer.valueOf(parts[2]) & 0xFFFL) << 36) |
				((Integer.valueOf(parts[3]) & 0xFFFL) << 24) |
				((Integer.valueOf(parts[4]) & 0xFFFL) << 12) |
				(Integer.valueOf(parts[5]) & 0xFFFL);
		} catch (Throwable t) {
			id = null;
			System.out.println("Invalid LongTooth ID string '" + s + "'");
		}
		return id;
	}

	/**
	 * The top byte needs no mask because shifting left by 24 discards its sign-extended bits; the
	 * other bytes are masked to stay unsigned.
	 */
	private final static int bytesToInt(byte lowest, byte low, byte high,
		byte highest)
	{
		return (highest << 24) |
			((high & 0xff) << 16) |
			((low & 0xff) << 8) |
			(lowest & 0xff);
	}

	/**
	 * Returns an unsigned value from 0 to 65535 built from two little-endian octets.
	 */
	final static int readShort(byte[] buffer, int offset, int size)
	{
		return bytesToInt(buffer[offset], buffer[offset+1], (byte)0, (byte)0);
	}

	final static void writeShort(int x, byte[] buffer, int offset, int size)
	{
		buffer[offset] = (byte)x;
		buffer[offset+1] = (byte)(x >> 8);
	}

	final static int readInt(byte[] buffer, int offset)
	{
		return bytesToInt(
			buffer[offset],
			buffer[offset+1],
			buffer[offset+2],
			buffer[offset+3]);
	}

	/**
	 * Stores the low octet first, matching readInt.
	 */
	final static void writeInt(int x, byte[] buffer, int offset)
	{
		buffer[offset] = (byte)x;
		buffer[offset+1] = (byte)(x >> 8);
		buffer[offset+2] = (byte)(x >> 16);
		buffer[offset+3] = (byte)(x >> 24);
	}

	final static void writeLong(long x, byte[] buffer, int offset)
	{
		buffer[offset] = (byte)x;
		buffer[offset+1] = (byte)(x >> 8);
		buffer[offset+2] = (byte)(x >> 16);
		buffer[offset+3] = (byte)(x >> 24);
		buffer[offset+4] = (byte)(x >> 32);
		buffer[offset+5] = (byte)(x >> 40);
		buffer[offset+6] = (byte)(x >> 48);
		buffer[offset+7] = (byte)(x >> 56);
	}

	// Little-endian read of eight octets.
	final static long readLong(byte[] buffer, int offset)
	{
		byte b0 = buffer[offset+0];
		byte b1 = buffer[offset+1];
		byte b2 = buffer[offset+2];
		byte b3 = buffer[offset+3];
		byte b4 = buffer[offset+4];
		byte b5 = buffer[offset+5];
		byte b6 = buffer[offset+6];
		byte b7 = buffer[offset+7];
		return (((long)b7 << 56) |
			((b6 & 0xffL) << 48) |
			((b5 & 0xffL) << 40) |
			((b4 & 0xffL) << 32) |
			((b3 & 0xffL) << 24) |
			((b2 & 0xffL) << 16) |
			((b1 & 0xffL) << 8) |
			(b0 & 0xffL));
	}

	// 32 bit FNV style hash with a zero offset basis.
	final static int hash(byte[] data)
	{
		// Multiplies by the FNV prime before folding in each octet, so an empty array hashes to 0,
		// and so do any leading zero octets; a single octet 0x01 gives 1.
		long h = 0L;
		for (int p = 0; p < data.length; p++) {
			h *= 0x01000193;
			h &= 0xfffffffffL;
			h ^= (data[p] & 0xff);
		}
		return (int)h;
	}

	final static void copyBytes(byte[] to, int toOffset,
		byte[] from, int fromOffset, int size)
	{
		// A null array on either side makes the copy a silent no-op, while bad ranges still throw
		// from System.arraycopy.
		if (to == null || from == null)
			return;
		System.arraycopy(from, fromOffset, to, toOffset, size);
	}

	final static void md5(byte[] dataIn, byte[] dataOut, int dataOutOffset)
	{
		// A missing algorithm or a too-small output buffer is caught and printed instead of
		// thrown.
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(dataIn);
			digest.digest(dataOut, 0, 16);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	final static void sha256(byte[] dataIn, byte[] dataOut, int dataOutOffset)
	{
		// Failures are printed rather than thrown, so callers see no error.
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.update(dataIn);
			sha.digest(dataOut, 20, 32);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
