package xpod.longtooth;

/**
 * The enumerate type of LongTooth Event.<br>
 * e.g. LongToothEvent.EVENT_LONGTOOTH_STARTED, LongToothEvent.EVENT_SERVICE_NOT_EXIST, etc.
 *
 */
public class LongToothEvent {
	
	// ltp state
	public static final int EVENT_LONGTOOTH_STOPPED = 0x00020000;
	/**
	 * Lifecycle events share the 0x0002 prefix; 0x00028xxx are errors and 0x00040xxx are service
	 * errors.
	 */
	public static final int EVENT_LONGTOOTH_STARTED = 0x00020001; // registed
	public static final int EVENT_LONGTOOTH_ACTIVATED = 0x00020002; // activated
	public static final int EVENT_LONGTOOTH_KEEPALIVE = 0x00020004; // sent heartbeat
	public static final int EVENT_LONGTOOTH_KEEPALIVE_ACK = 0x00020005; // recv heartbeat reply
	public static final int EVENT_LONGTOOTH_KEEPALIVE_FAILED = 0x00020006; // uncheck recv heartbeat reply

	// ltp error
	public static final int EVENT_LONGTOOTH_INVALID = 0x00028001;
	public static final int EVENT_LONGTOOTH_TIMEOUT = 0x00028002;
	public static final int EVENT_LONGTOOTH_UNREACHABLE = 0x00028003;
	public static final int EVENT_LONGTOOTH_OFFLINE = 0x00028004;
	public static final int EVENT_LONGTOOTH_BROADCAST = 0x00028005;
	
	public static final int EVENT_LONGTOOTH_THREADPOOL_FULL = 0x00029001;
		
	// service error
	public static final int EVENT_SERVICE_NOT_EXIST = 0x00040001;
	public static final int EVENT_SERVICE_INVALID = 0x00040002;
	public static final int EVENT_SERVICE_EXCEPTION = 0x00040003;
	public static final int EVENT_SERVICE_TIMEOUT = 0x00040004;
	
}
