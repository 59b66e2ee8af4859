/*
 * Supplies a recording: its metadata first, then, after startReading, frames one at a time through
 * getBuffer.
 */
package gravity;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface InputHandler {
	
	public ByteBuffer getMetaData() throws IOException;
	
	public ByteBuffer getBuffer();
	
	public void startReading();
	
	public void skipFrames(int num);
	
	public void destroy();
	
	
	
}// interface InputHandler
