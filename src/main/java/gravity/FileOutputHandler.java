package gravity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Writes pushed frames on a background thread in push order and keeps the header's frame count
 * current after each one.
 */
public class FileOutputHandler implements OutputHandler {
	
	
	private volatile LinkedList<ByteBuffer> saveQueue = new LinkedList<ByteBuffer>();
	private Object saveWaitObject = new Object();
	private RandomAccessFile saveFile;
	public final Thread thread;
	
	
	
	
	public FileOutputHandler(File file) throws FileNotFoundException {
		saveFile = new RandomAccessFile(file, "rw");
		thread = new Thread(this::performSaves);
		thread.start();
		
	}// constructor
	
	
	
	
	public void pushBuffer(ByteBuffer buffer) {
		synchronized (saveWaitObject) {
			saveQueue.addLast(buffer);
			saveWaitObject.notify();
		}// synchronized
	}// pushBuffer()
	
	
	
	
	private void performSaves() {
		int totalFrames = 0;
		while (true) {
			ByteBuffer buffer;
			synchronized (saveWaitObject) {
				// Interruption is only acted on while the queue is empty, so frames already queued
				// are written first.
				if (saveQueue.isEmpty()) {
					if (Thread.interrupted())
						break;
					try {
						saveWaitObject.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}// catch
					continue;
				}// if
				buffer = saveQueue.removeFirst();
			}// synchronized
			try {
				// Not through the file's channel: an interrupt would close it mid-write.
				saveFile.write(buffer.array(), buffer.position(), buffer.remaining());
				// update the frame count stored in the header
				long prev = saveFile.getFilePointer();
				// Offset 2 skips the magic and version bytes to reach the int frame count. The
				// pointer is restored so the next frame appends after this one.
				saveFile.seek(2);
				saveFile.writeInt(++totalFrames);
				saveFile.seek(prev);
			} catch (IOException e) {
				e.printStackTrace();
			}// catch
			
		}// while
		try {
			saveFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}// catch
	}// performSaves()
	
	
	public void destroy() {
		thread.interrupt();
	}// destroy()
	
	
	/**
	 * Must run before any frame is pushed, since frames are written at the file pointer this
	 * leaves behind.
	 */
	public void writeMetaData(byte[] meta) throws IOException {
		// header: magic byte, version, frame count, metadata length, metadata
		saveFile.seek(0);
		saveFile.writeByte(0x47);
		saveFile.writeByte(0x01);
		saveFile.writeInt(0);
		saveFile.writeShort(meta.length);
		saveFile.write(meta);
	}// writeMetaData()
	
	
	
	
	
}// class FileOutputHandler
