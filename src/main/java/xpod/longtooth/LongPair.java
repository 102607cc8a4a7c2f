/*
 * Two-long identifier key. equals needs both fields to match, while hashCode uses only second, so
 * keys differing only in first share a hash.
 */
package xpod.longtooth;

import java.io.Serializable;

final class LongPair implements Serializable {

	long first;
	long second;

	@Override
	public final int hashCode() {
		return Long.valueOf(this.second).hashCode();
	}

	@Override
	public final boolean equals(Object right) {

		if (right instanceof LongPair) {

			LongPair that = (LongPair) right;

			return (that.first==this.first && that.second == this.second);

		}

		return false;

	}

}
