/*
 * hashCode returns value alone; equals is not overridden, so equality stays identity-based.
 */
package xpod.longtooth;

final class SessionKey {

	int value;
	int extra;

	@Override
	public final int hashCode() {
		return value;
	}

}
