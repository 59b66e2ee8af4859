/*
 * Runs an N-body gravity simulation and either records it to a file or loads a recorded one for
 * playback. The constructor turns key=value arguments into settings. In playback it reads the
 * recorded settings from the file, and when recording it writes them there first, then builds the
 * particle arrays and calls reset. Every particle pair is a timed event in a sorted set. tick
 * handles the earliest pair, moves both particles to that time, recomputes their shared
 * acceleration and reschedules the pair, until the 1/60 s frame boundary. When recording, loop
 * runs one tick per frame and pushes each frame to the output handler; playback returns from loop
 * at once and relies on callers of loadDataFromInput.
 */
package gravity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeSet;

import org.lwjgl.util.vector.Vector3f;

public class Simulation {
	public static final String version = "1.0";
	public final int numParticles;
	public final double G, precision;
	public final boolean playingSimulation;
	public final long randomSeed;
	public final int framesRequested;
	public final String filePath;
	
	
	/**
	 * One scheduled pair event: time is the simulation time in nanoseconds at which the pair's
	 * acceleration is next recomputed, and pair packs i * numParticles + j with i < j.
	 */
	private class GravityActionClassForTheStupidSet {
		long time;
		int pair;
		
		GravityActionClassForTheStupidSet(long time, int pair) {
			this.time = time;
			this.pair = pair;
		}
	}
	
	protected final static Vector3f unitX = new Vector3f(1, 0, 0);
	protected final static Vector3f unitY = new Vector3f(0, 1, 0);
	protected final static Vector3f unitZ = new Vector3f(0, 0, 1);
	
	public static Simulation simulation;
	
	protected boolean running = true;
	
	/**
	 * position and velocity keep x, y, z of particle i at index i * 3 + axis.
	 */
	protected double[] mass, position, velocity;
	/**
	 * accTotal is each particle's summed acceleration. acc keeps each pair's share, at (j *
	 * numParticles + i) * 3 for the pull of j on i, so an old share can be subtracted exactly
	 * before its new value is added. acc grows with numParticles squared: 1000 particles need
	 * 3,000,000 doubles.
	 */
	private double[] accTotal, acc;
	
	/**
	 * Simulation time each particle was last moved to; a particle only moves when one of its pairs
	 * fires or a frame ends.
	 */
	private long[] lastUpdated;
	
	protected long time;
	
	private long framesTicked;
	protected volatile long ups = 0;
	protected volatile int updates = 0;
	/**
	 * upf is the number of pair updates in the last frame; fps is the reciprocal of that tick's
	 * wall-clock time.
	 */
	protected long upf = 0;
	protected float fps = 0;
	
	/**
	 * Sorts by time ascending and breaks ties by pair descending; it returns 0 only when both time
	 * and pair match, and each pair has a single entry, so no event is dropped as a duplicate.
	 */
	private TreeSet<GravityActionClassForTheStupidSet> updateList = new TreeSet<GravityActionClassForTheStupidSet>((e1, e2) -> {
		return (e1.time == e2.time) ? (e2.pair - e1.pair) : ((e2.time < e1.time) ? 1 : -1);
	});
	
	private Random random;
	
	private OutputHandler outputHandler;
	private InputHandler inputHandler;
	
	private GravityDisplay display;
	
	protected HashMap<String, String> settings = new HashMap<String, String>();
	
	/**
	 * A bare argument stores "true". Keys are lowercased but values are not, and a later duplicate
	 * key overwrites an earlier one.
	 */
	private Simulation(String[] argv) {
		simulation = this;
		
		for (String arg : argv) {
			int index = arg.indexOf('=');
			if (index == -1) {
				settings.put(arg.toLowerCase(), "true");
			} else {
				settings.put(arg.substring(0, index).toLowerCase(), arg.substring(index + 1, arg.length()));
			}
		}
		
		filePath = getSetting("file", "test.sim");
		File file = new File(filePath);
		
		// Any value of overwrite other than "false" forces a new recording.
		playingSimulation = file.exists() && !getSetting("overwrite", false);
		
		if (playingSimulation) {
			try {
				inputHandler = new FileInputHandler(file);
				// Metadata is a 4-byte frame count followed by key and value strings, each
				// prefixed by one unsigned length byte; these override command-line settings, so
				// playback reuses the recorded parameters.
				ByteBuffer metaBuffer = inputHandler.getMetaData();
				inputHandler.startReading();
				settings.put("frames", metaBuffer.getInt() + "");
				while (metaBuffer.remaining() > 0) {
					int len = metaBuffer.get() & 0xFF;
					String key = new String(metaBuffer.array(), metaBuffer.position(), len);
					metaBuffer.position(metaBuffer.position() + len);
					len = metaBuffer.get() & 0xFF;
					String value = new String(metaBuffer.array(), metaBuffer.position(), len);
					metaBuffer.position(metaBuffer.position() + len);
					settings.put(key, value);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		numParticles = getSetting("part", 1000);
		// precision is 10^prec (default 1e8) and turns a pair's squared distance into nanoseconds
		// until its next update.
		precision = Math.pow(10, getSetting("prec", 8));
		// The default G shrinks as numParticles^(-2/3): for 1000 particles cbrt gives 10, so G =
		// 0.01 / 100 = 1e-4.
		G = getSetting("g", .01 / Math.pow(Math.cbrt(numParticles), 2));
		// A fresh seed is drawn when none is given, and it is then recorded so the run can be
		// rebuilt.
		randomSeed = getSetting("seed", new Random().nextLong());
		framesRequested = getSetting("frames", Integer.MAX_VALUE);
		
		if (!playingSimulation) {
			try {
				if (file.exists()) {
					file.delete();
				}
				file.createNewFile();
				
				// The parameters are stored twice: as user-defined file attributes and in the
				// length-prefixed metadata block that the playback branch parses.
				UserDefinedFileAttributeView view = Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
				view.write("Number of particles", Charset.defaultCharset().encode("" + numParticles));
				view.write("Random seed", Charset.defaultCharset().encode("" + randomSeed));
				view.write("Precision", Charset.defaultCharset().encode("" + precision));
				view.write("G", Charset.defaultCharset().encode("" + G));
				
				outputHandler = new FileOutputHandler(file);
				ByteBuffer buf = ByteBuffer.allocate(100);
				byte[] bytes = "part".getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = Integer.toString(numParticles).getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = "seed".getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = Long.toString(randomSeed).getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = "prec".getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = Double.toString(Math.log10(precision)).getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = "g".getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				bytes = Double.toString(G).getBytes();
				buf.put((byte)bytes.length);
				buf.put(bytes);
				buf.flip();
				byte[] metaBytes = new byte[buf.limit()];
				buf.get(metaBytes);
				outputHandler.writeMetaData(metaBytes);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		mass = new double[numParticles];
		position = new double[numParticles * 3];
		velocity = new double[numParticles * 3];
		accTotal = new double[numParticles * 3];
		acc = new double[numParticles * numParticles * 3];
		lastUpdated = new long[numParticles];
		
		random = new Random(randomSeed);
		
		// The nodisplay flag runs headless with no window.
		display = (getSetting("nodisplay", false)) ? null : new GravityDisplay(this);
		
		reset();
	}
	
	/**
	 * Each overload is chosen by the type of the default and returns def when the key is absent;
	 * the numeric overloads also return def when parsing fails.
	 */
	private String getSetting(String name, String def) {
		String val = settings.get(name);
		return (val != null) ? val : def;
	}
	
	private boolean getSetting(String name, boolean def) {
		String val = settings.get(name);
		if (val == null) {
			return def;
		}
		try {
			// Any value except exactly "false" counts as true.
			return ("false".equals(val)) ? false : true;
		} catch (Exception e) {
			return def;
		}
	}
	
	private int getSetting(String name, int def) {
		String val = settings.get(name);
		if (val == null) {
			return def;
		}
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return def;
		}
	}
	
	private long getSetting(String name, long def) {
		String val = settings.get(name);
		if (val == null) {
			return def;
		}
		try {
			return Long.parseLong(val);
		} catch (Exception e) {
			return def;
		}
	}
	
	private double getSetting(String name, double def) {
		String val = settings.get(name);
		if (val == null) {
			return def;
		}
		try {
			return Double.parseDouble(val);
		} catch (Exception e) {
			return def;
		}
	}
	
	/**
	 * Places particles uniformly in the cube [-1, 1]^3 at rest, with masses in [0.1, 10] that lean
	 * toward light ones. Then it computes every pair's acceleration once and schedules the pair.
	 */
	protected void reset() {
		updateList.clear();
		
		// Initialize values
		for (int i = 0; i < numParticles; i ++) {
			position[i * 3 + 0] = random.nextDouble() * 2 - 1;
			position[i * 3 + 1] = random.nextDouble() * 2 - 1;
			position[i * 3 + 2] = random.nextDouble() * 2 - 1;
			
			mass[i] = Math.abs((random.nextDouble() * 2 - 1) * (random.nextDouble() * 2 - 1)) * (10 - .1) + .1;
			
			velocity[i * 3 + 0] = velocity[i * 3 + 1] = velocity[i * 3 + 2] = 0;
			accTotal[i * 3 + 0] = accTotal[i * 3 + 1] = accTotal[i * 3 + 2] = 0;
			lastUpdated[i] = 0;
		}
		
		// Initialize acceleration interactions
		for (int i = 0; i < numParticles; i ++) {
			for (int j = i + 1; j < numParticles; j ++) {
				double dx = position[j * 3 + 0] - position[i * 3 + 0];
				double dy = position[j * 3 + 1] - position[i * 3 + 1];
				double dz = position[j * 3 + 2] - position[i * 3 + 2];
				
				double drSq = dx * dx + dy * dy + dz * dz;
				
				// G / r^3 multiplied by the offset gives G * m / r^2 along the line between the
				// two particles; i is pulled toward j and j toward i.
				double accToI = G / drSq / Math.sqrt(drSq);
				double accToJ = accToI * mass[i];
				accToI *= mass[j];
				
				// The delay is precision * drSq, clamped below at 0.001 and above at 10 plus a
				// random fraction. Example with precision 1e8: drSq 0.25 gives 25,000,000 ns,
				// which is 1.5 frames of 1/60 s.
				long timeToAdd = (long) (precision * ((drSq < 0.001) ? 0.001 : ((drSq > 10) ? (10 + Math.random()) : drSq)));
				
				accTotal[i * 3 + 0] += acc[(j * numParticles + i) * 3 + 0] = accToI * dx;
				accTotal[i * 3 + 1] += acc[(j * numParticles + i) * 3 + 1] = accToI * dy;
				accTotal[i * 3 + 2] += acc[(j * numParticles + i) * 3 + 2] = accToI * dz;
				accTotal[j * 3 + 0] += acc[(i * numParticles + j) * 3 + 0] = -accToJ * dx;
				accTotal[j * 3 + 1] += acc[(i * numParticles + j) * 3 + 1] = -accToJ * dy;
				accTotal[j * 3 + 2] += acc[(i * numParticles + j) * 3 + 2] = -accToJ * dz;
				
				updateList.add(new GravityActionClassForTheStupidSet(timeToAdd, i * numParticles + j));
			}
		}
		
		time = 0;
		framesTicked = 0;
	}
	
	private long tick() {
		// endTime is taken before the counter is increased, so the first call ends at 0 and only
		// moves nothing; frame 3 ends at 50,000,000 ns.
		long endTime = (framesTicked * 1000000000L) / 60;
		long internalUps = 0;
		
		framesTicked ++;
		
		while (true) {
			// With fewer than two particles the set is empty and first() throws
			// NoSuchElementException.
			GravityActionClassForTheStupidSet entry = updateList.first();
			long nextTime = entry.time;
			
			if (nextTime > endTime) { // Don't jump to a point in time after we want to end the frame.
				nextTime = endTime;
			}
			
			// pair packs the two particles as i * numParticles + j, with i < j.
			int i = entry.pair / numParticles;
			int j = entry.pair % numParticles;
			
			// Each particle has its own gap since its last move. The step applies x += v dt + a
			// dt^2 / 2 and then v += a dt, treating acceleration as constant over the gap.
			double dt1 = (nextTime - lastUpdated[i]) * 1E-9;
			double dt2 = (nextTime - lastUpdated[j]) * 1E-9;
			
			position[i * 3 + 0] += velocity[i * 3 + 0] * dt1 + accTotal[i * 3 + 0] * dt1 * dt1 * .5;
			position[i * 3 + 1] += velocity[i * 3 + 1] * dt1 + accTotal[i * 3 + 1] * dt1 * dt1 * .5;
			position[i * 3 + 2] += velocity[i * 3 + 2] * dt1 + accTotal[i * 3 + 2] * dt1 * dt1 * .5;
			
			position[j * 3 + 0] += velocity[j * 3 + 0] * dt2 + accTotal[j * 3 + 0] * dt2 * dt2 * .5;
			position[j * 3 + 1] += velocity[j * 3 + 1] * dt2 + accTotal[j * 3 + 1] * dt2 * dt2 * .5;
			position[j * 3 + 2] += velocity[j * 3 + 2] * dt2 + accTotal[j * 3 + 2] * dt2 * dt2 * .5;
			
			velocity[i * 3 + 0] += accTotal[i * 3 + 0] * dt1;
			velocity[i * 3 + 1] += accTotal[i * 3 + 1] * dt1;
			velocity[i * 3 + 2] += accTotal[i * 3 + 2] * dt1;
			
			velocity[j * 3 + 0] += accTotal[j * 3 + 0] * dt2;
			velocity[j * 3 + 1] += accTotal[j * 3 + 1] * dt2;
			velocity[j * 3 + 2] += accTotal[j * 3 + 2] * dt2;
			
			lastUpdated[j] = lastUpdated[i] = time = nextTime;
			
			// The clamped entry is not processed, so it stays in the set at its original time for
			// the next frame.
			if (time == endTime) { // Bring every particle up to the end of the frame, then end the loop.
				for (int k = 0; k < numParticles; k ++) {
					double delta = (time - lastUpdated[k]) * 1E-9;
					position[k * 3 + 0] += velocity[k * 3 + 0] * delta + accTotal[k * 3 + 0] * delta * delta * .5;
					position[k * 3 + 1] += velocity[k * 3 + 1] * delta + accTotal[k * 3 + 1] * delta * delta * .5;
					position[k * 3 + 2] += velocity[k * 3 + 2] * delta + accTotal[k * 3 + 2] * delta * delta * .5;
					velocity[k * 3 + 0] += accTotal[k * 3 + 0] * delta;
					velocity[k * 3 + 1] += accTotal[k * 3 + 1] * delta;
					velocity[k * 3 + 2] += accTotal[k * 3 + 2] * delta;
					lastUpdated[k] = time;
				}
				break;
			}
			
			// The set's ordering depends on entry.time, so the entry must leave before its time
			// changes and go back in after.
			updateList.remove(entry); // Tree order isn't modified unless I remove and add from it
			internalUps ++;
			ups ++;
			
			// Only this pair's old share is replaced; every other pair's share stays as last
			// computed until that pair fires.
			accTotal[i * 3 + 0] -= acc[(j * numParticles + i) * 3 + 0];
			accTotal[i * 3 + 1] -= acc[(j * numParticles + i) * 3 + 1];
			accTotal[i * 3 + 2] -= acc[(j * numParticles + i) * 3 + 2];
			accTotal[j * 3 + 0] -= acc[(i * numParticles + j) * 3 + 0];
			accTotal[j * 3 + 1] -= acc[(i * numParticles + j) * 3 + 1];
			accTotal[j * 3 + 2] -= acc[(i * numParticles + j) * 3 + 2];
			
			double dx = position[j * 3 + 0] - position[i * 3 + 0];
			double dy = position[j * 3 + 1] - position[i * 3 + 1];
			double dz = position[j * 3 + 2] - position[i * 3 + 2];
			double drSq = dx * dx + dy * dy + dz * dz;
			
			double accToI = G / drSq / Math.sqrt(drSq);
			double accToJ = accToI * mass[i];
			accToI *= mass[j];
			
			entry.time += (long) (precision * ((drSq < 0.001) ? 0.001 : ((drSq > 10) ? (10 + Math.random()) : drSq)));
			
			accTotal[i * 3 + 0] += acc[(j * numParticles + i) * 3 + 0] = accToI * dx;
			accTotal[i * 3 + 1] += acc[(j * numParticles + i) * 3 + 1] = accToI * dy;
			accTotal[i * 3 + 2] += acc[(j * numParticles + i) * 3 + 2] = accToI * dz;
			accTotal[j * 3 + 0] += acc[(i * numParticles + j) * 3 + 0] = -accToJ * dx;
			accTotal[j * 3 + 1] += acc[(i * numParticles + j) * 3 + 1] = -accToJ * dy;
			accTotal[j * 3 + 2] += acc[(i * numParticles + j) * 3 + 2] = -accToJ * dz;
			
			updateList.add(entry); // Refer to updateList.remove
		}
		
		return internalUps;
	}
	
	private void loop() {
		if (playingSimulation) {
			return;
		}
		while (running) {
			// framesRequested defaults to Integer.MAX_VALUE, so without a frames setting the loop
			// runs until running is cleared.
			if (framesTicked >= framesRequested) {
				running = false;
				break;
			}
			
			long startTime = System.nanoTime();
			upf = tick();
			// The fps figure times only the tick, not the output step.
			fps = 1000000000F / (System.nanoTime() - startTime);
			updates ++;
			
			sendDataToOutput();
		}
		// Without a window, nothing else stops the run once its frames are pushed.
		if (display == null)
			stop();
	}
	
	private void sendDataToOutput() {
		// One frame is a 4-byte length followed by 7 floats (28 bytes) per particle; for 1000
		// particles the length is 28,000 and the buffer holds 28,004 bytes. Doubles are narrowed
		// to float.
		ByteBuffer buffer = ByteBuffer.allocate(numParticles * 7 * 4 + 4);
		buffer.putInt(buffer.capacity() - 4);
		for (int i = 0; i < numParticles; i ++) {
			buffer.putFloat((float) position[i * 3 + 0]);
			buffer.putFloat((float) position[i * 3 + 1]);
			buffer.putFloat((float) position[i * 3 + 2]);
			buffer.putFloat((float) velocity[i * 3 + 0]);
			buffer.putFloat((float) velocity[i * 3 + 1]);
			buffer.putFloat((float) velocity[i * 3 + 2]);
			buffer.putFloat((float) mass[i]);
		}
		buffer.flip();
		outputHandler.pushBuffer(buffer);
	}
	
	/**
	 * Moves the frame counter and time forward as tick's endTime does but after the increment,
	 * then reads the same 7-float layout into the arrays.
	 */
	public void loadDataFromInput() {
		framesTicked ++;
		time = (framesTicked * 1000000000L) / 60;
		ByteBuffer buffer = inputHandler.getBuffer();
		
		// Nothing to load if no buffer is available
		if (buffer == null) {
			// Time has still moved forward here, and the arrays keep the previous frame.
			return;
		}
		
		for (int i = 0; i < numParticles; i ++) {
			position[i * 3 + 0] = buffer.getFloat();
			position[i * 3 + 1] = buffer.getFloat();
			position[i * 3 + 2] = buffer.getFloat();
			velocity[i * 3 + 0] = buffer.getFloat();
			velocity[i * 3 + 1] = buffer.getFloat();
			velocity[i * 3 + 2] = buffer.getFloat();
			mass[i] = buffer.getFloat();
		}
	}
	
	public void stop() {
		running = false;
		destroy();
	}
	
	/**
	 * Each handle is checked because a run creates either an input or an output handler, not both,
	 * and the display may be absent.
	 */
	public void destroy() {
		if (outputHandler != null) {
			outputHandler.destroy();
		}
		
		if (inputHandler != null) {
			inputHandler.destroy();
		}
		
		if (display != null) {
			display.destroy();
		}
	}
	
	public static void main(String[] args) {
		new Simulation(args).loop();
	}
}
