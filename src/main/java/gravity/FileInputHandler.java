package gravity;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.LinkedList;

/**
 * Loads a savefile on a background thread, keeping up to queueSize frame buffers ready so
 * getBuffer never waits on disk.
 */
public class FileInputHandler implements InputHandler {
	
	private final int queueSize = 10;
	private volatile LinkedList<ByteBuffer> queue = new LinkedList<ByteBuffer>();
	private Object loadWaitObject = new Object();
	private volatile boolean endOfFile = false;
	private RandomAccessFile saveFile;
	public final Thread thread;
	
	
	
	
	public FileInputHandler(File file) throws FileNotFoundException {
		saveFile = new RandomAccessFile(file, "r");
		thread = new Thread(this::performLoads);
	}// constructor
	
	
	
	
	public void startReading() {
		if (!thread.isAlive())
			thread.start();
	}// startReading()
	
	
	
	
	/**
	 * Returns the next frame, or null when none is loaded yet. A null after end of file with an
	 * empty queue also stops the simulation.
	 */
	public ByteBuffer getBuffer() {
		// The queue is shared with the loader thread, so it is only used under this lock.
		synchronized (loadWaitObject) {
			if (queue.isEmpty()) {
				if (endOfFile) {
					Simulation.simulation.running = false;
					System.out.println("Reached the end of the file.");
				}
				return null;
			}
			ByteBuffer buffer = queue.removeFirst();
			loadWaitObject.notify();
			return buffer;
		}// synchronized
	}// getBuffer()
	
	
	
	
	private void performLoads() {
		while (!Thread.interrupted()) {
			// With queueSize buffers waiting, the loader blocks until getBuffer takes one and
			// notifies.
			try {
				synchronized (loadWaitObject) {
					if (queue.size() == queueSize)
						loadWaitObject.wait();
				}// synchronized
			} catch (InterruptedException e) {
				break;
			}// catch
			ByteBuffer buffer;
			try {
				// each frame is stored as its byte length followed by the data
				int count = saveFile.readInt();
				buffer = ByteBuffer.allocate(count);
				saveFile.getChannel().read(buffer);
				// Flip so the consumer reads from position 0 up to the bytes actually read.
				buffer.flip();
			} catch (EOFException eof) {
				// Running out of data ends loading; getBuffer reports the end only once the queue
				// has drained.
				endOfFile = true;
				break;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed read also ends the file, so playback stops instead of waiting forever.
				endOfFile = true;
				break;
			}// catch
			synchronized (loadWaitObject) {
				queue.addLast(buffer);
			}// synchronized
		}// while
		try {
			saveFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}// catch
	}// performLoads()
	
	
	
	
	public void skipFrames(int num) {
		
	}// skipFrames()
	
	
	
	
	public void destroy() {
		thread.interrupt();
	}// destroy()
	
	
	
	
	/**
	 * Leaves the file pointer just past the metadata, where frames begin, so call this before
	 * startReading. The result holds the frame count then the metadata, e.g. metaLen 10 gives 14
	 * bytes.
	 */
	public ByteBuffer getMetaData() throws IOException {
			FileChannel fc = saveFile.getChannel();
			
			saveFile.seek(0);
			if (saveFile.readByte() != 0x47) {
				saveFile.seek(0);
				throw new IOException("This is not a Gravity savefile");
			}
			byte version = saveFile.readByte();
			if (version != 0x01)
				System.err.println("The version of this file (" + Integer.toHexString(version) + ") is not supported.\n"
					+ "Attempting to read it using version 01");
			int totalFrames = saveFile.readInt();
			
			short metaLen = saveFile.readShort();
			
			ByteBuffer meta = ByteBuffer.allocate(metaLen + 4);
			meta.putInt(totalFrames);
			fc.read(meta);
			
			meta.flip();
			return meta;
	}// getMetaData()
	
	
	
}// class FileInputHandler
