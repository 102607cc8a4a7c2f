package xpod.longtooth;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is a friendly interface for mobile developers, it will handle all the details for P2P communication. 
 * Firstly, an initial setting needs to be done once: <code>setRegisterHost(String, int)</code>, 
 * Then, invoke the <code>start(..)</code> methods successively to start the engine. Finally, the higher application 
 * layer needs to handle the <code>LongToothEventHandler</code> to handle LongTooth network and service state notifications. The additional 
 * <code>LongToothServiceRequestHandler</code> is used to receive requests from other peer, and <code>LongToothServiceResponseHandler</code> is used to handle  the request event feedback response.
 * <code>LongTooth.request(..)</code>,<code>LongTooth.respond(..)</code> can transfer data streams and data packets
 *
 */
public class LongTooth {

	private static TunnelEngine engine;

	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * Must be called before start(); it only sets static fields read by the passport client.
	 */
	public static void setRegisterHost(String host, int port) {

		PassportClient.passportHost = host;
		PassportClient.passportPort = port;

	}

	/**
	 * Throws NullPointerException if start() has not created the engine yet.
	 */
	public static String getId() {
		
		return LongTooth.engine.localIdText;
		
	}

	/**
	 * Register a service processing callback-handler
	 */
	public static void addService(String service, LongToothServiceRequestHandler handler) {

		LongTooth.engine.registerService(service, handler);

	}
	
	public static LongToothServiceRequestHandler getService(String service) {
	
		return LongTooth.engine.getService( service);
		
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	public static void start(final Context context, long provider, int vendor, 
			final String appKey, final LongToothEventHandler handler) throws Exception {

		// Null appKey or handler is rejected before any state is changed.
		if(appKey==null || handler==null) 
			throw new NullPointerException();
		
		try {
			
			LongTooth.lock.lock();
			
			// Only the first call builds the engine; later calls do nothing, even if they pass a
			// different handler or appKey.
			if (LongTooth.engine == null) {

				TunnelEngine.clock = new Clock(context);

				// multicast group settings
				try {
					TunnelEngine.multicastPort = 30531;
					TunnelEngine.multicastGroup = InetAddress.getByName("224.0.0.251");
					TunnelEngine.multicastAddress = new InetSocketAddress(TunnelEngine.multicastGroup, TunnelEngine.multicastPort);
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				LongTooth.engine = new TunnelEngine(provider, vendor, handler);
				
				// start service daemon
				new Thread() {
					@Override
					public final void run() {
											
						// start multicast listener thread
						Thread t = new MulticastListener( context, LongTooth.engine);	
						t.start();
						
						// activate engine
						LongTooth.engine.passport.connect(appKey);
						
					}
				}.start();
				
			}
			
		} finally {
			LongTooth.lock.unlock();
		}
		
	}

	public static LongToothTunnel request(String longtoothId, String serviceName, int type, byte[] bytes, int offset, int count, LongToothAttachment param, LongToothServiceResponseHandler handler) {
		return engine.openTunnelWithBytes(longtoothId, serviceName, type, bytes, offset, count, param, handler);
	}

	public static LongToothTunnel request(String longtoothId, String serviceName, int type, String text, LongToothAttachment param, LongToothServiceResponseHandler handler) {
		
		return engine.openTunnel(longtoothId, serviceName, type, text, param, handler);

	}

	public static int respond(LongToothTunnel ltt, int type, byte[] data, int offset, int count, LongToothAttachment param) {

		return engine.sendTunnelBytes(ltt, type, data, offset, count, param);

	}

	public static int respond(LongToothTunnel ltt, int type, String text, LongToothAttachment param) {

		return engine.sendTunnelText(ltt, type, text, param);

	}
	
	/**
	 * Always returns -1, whether or not the broadcast was sent; with no engine it does nothing.
	 */
	public static int broadcast(String serviceName, byte[] data, int offset,int count) {
		
		if( engine!=null ) {
		
			engine.sendToService(serviceName, data, offset, count);
		  
		}		
		
		return -1;
	}
	
	public static int broadcast(String serviceName, String text) {
        
        if( engine!=null ) {
            
            byte[] bytes;
            
            try {
                // Falls back to the platform default charset if "utf8" is not supported.
                bytes = text.getBytes("utf8");
            } catch (UnsupportedEncodingException e) {
                bytes = text.getBytes();
            }
  
            engine.sendToService(serviceName, bytes, 0, bytes.length);
          
        }       
        
        return -1;
    }

}
