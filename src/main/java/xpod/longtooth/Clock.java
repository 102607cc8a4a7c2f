/*
 * Provides the time base and a 48-bit machine id. getMachineId first reads a stored string from
 * private preferences. When none is stored, it tries the telephony device id, then the Wi-Fi MAC
 * address, and saves the first non-blank result so later calls reuse it. The string is hashed with
 * MD5, and the low 48 bits of the digest's first eight little-endian octets become the id; the
 * result is null when no source gives a value.
 */
package xpod.longtooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

/** A monotonic clock. */
class Clock
{
	private Context context;

	public Long getMachineId()
	{
		SharedPreferences prefs =
			context.getSharedPreferences("lt_machine_id", Context.MODE_PRIVATE);
		String s = prefs.getString("id", "");
		if (s == null || s.trim().length() == 0) {
			TelephonyManager telephony = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephony != null) {
				s = telephony.getDeviceId();
			}
			if (s == null || s.trim().length() == 0) {
				WifiManager wifi = (WifiManager)
					context.getSystemService(Context.WIFI_SERVICE);
				if (wifi != null) {
					WifiInfo info = wifi.getConnectionInfo();
					s = info.getMacAddress();
				}
			}
			if (s != null && s.trim().length() > 0) {
				SharedPreferences.Editor ed =
					context.getSharedPreferences("lt_machine_id",
						Context.MODE_PRIVATE).edit();
				ed.putString("id", s);
				ed.commit();
			} else {
				s = null;
			}
		}
		Long machineId = null;
		if (s != null) {
			byte[] md5 = new byte[16];
			ByteUtils.md5(s.getBytes(), md5, 0);
			machineId = ByteUtils.readLong(md5, 0) & 0xFFFFFFFFFFFFL;
		}
		return machineId;
	}

	/** Elapsed time in milliseconds unaffected by wall clock time changes. */
	public long getUptimeMillis()
	{
		return SystemClock.uptimeMillis();
	}

	Clock(Context ctx)
	{
		context = ctx;
	}
}
