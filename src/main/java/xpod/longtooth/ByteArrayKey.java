/*
 * Wraps a byte array as a hash key compared by content; the array is kept as passed, so altering
 * it later changes equality and hash.
 */
package xpod.longtooth;

import java.util.Arrays;

final class ByteArrayKey {
    private byte[] data;

    ByteArrayKey(byte[] data) {
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean eq = true;
        if (this != obj) {
            if (!(obj instanceof ByteArrayKey)) {
                eq = false;
            } else {
                eq = Arrays.equals(data, ((ByteArrayKey) obj).data);
            }
        }
        return eq;
    }

    @Override
    public final int hashCode() {
        int result = 1;
        // Walks the bytes from last to first; equal contents still give equal hashes.
        for (int i = data.length - 1; i >= 0; i--) {
            result = 31 * result + data[i];
        }
        return result;
    }
}
