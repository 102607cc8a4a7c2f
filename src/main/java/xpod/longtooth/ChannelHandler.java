/*
 * Callbacks that a selector loop drives for one registered channel: read and write readiness with
 * shared buffers, outbound sends, registration and disconnect.
 */
package xpod.longtooth;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

interface ChannelHandler {

	void onRead(ByteBuffer buffer, byte[] tempBuffer) throws IOException;

	void onWrite(ByteBuffer buffer);
	
	void send(SocketAddress remote, byte[] data );
	
	SelectableChannel getSelectableChannel();

	void onRegistered( SelectionKey key );
	
	void disconnect();

}
