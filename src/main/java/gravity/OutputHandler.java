/*
 * Stores a recording: writeMetaData writes the header, then pushBuffer queues each frame to be
 * written.
 */
package gravity;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface OutputHandler {
	
	
	public void writeMetaData(byte[] meta) throws IOException;
	
	public void pushBuffer(ByteBuffer buffer);
	
	public void destroy();
	
	
	
}// interface OutputHandler
