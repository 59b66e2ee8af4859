package gravity;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulationTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Starts the program in a JVM of its own, as a user does, printing into log.
	 */
	static Process start(File log, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "gravity.Simulation"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}
	
	/**
	 * Waits for the program to end by itself and returns what it printed.
	 */
	static String finish(Process process, File log) throws Exception {
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		process.destroyForcibly();
		String output = new String(Files.readAllBytes(log.toPath()));
		assertTrue("the program did not end:\n" + output, ended);
		assertEquals(output, 0, process.exitValue());
		return output;
	}
	
	static String run(TemporaryFolder folder, String... args) throws Exception {
		File log = folder.newFile();
		return finish(start(log, args), log);
	}
	
	/**
	 * The header's frame count, then the metadata, as FileInputHandler reads them.
	 */
	static ByteBuffer metaData(File file) throws IOException {
		return new FileInputHandler(file).getMetaData();
	}
	
	/**
	 * The first float (position x of particle 0) of the given frame.
	 */
	static float firstFloat(File file, int frame, int particles) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			in.seek(8 + metaData(file).remaining() - 4 + frame * (4 + particles * 28L) + 4);
			return in.readFloat();
		}
	}
	
	@Test
	public void headlessRecordingEndsWithEveryFrameWritten() throws Exception {
		File file = new File(folder.getRoot(), "run.sim");
		run(folder, "file=" + file, "part=20", "frames=30", "seed=3", "nodisplay");
		
		ByteBuffer meta = metaData(file);
		assertEquals(30, meta.getInt());
		String pairs = new String(meta.array(), meta.position(), meta.remaining());
		assertTrue(pairs, pairs.startsWith("\u0004part\u000220\u0004seed\u00013\u0004prec\u00038.0\u0001g"));
		assertEquals(8 + meta.remaining() + 30 * (4 + 20 * 28), file.length());
	}
	
	@Test
	public void overwriteRecordsOverAnExistingFile() throws Exception {
		File file = folder.newFile("old.sim");
		Files.write(file.toPath(), "not a savefile".getBytes());
		run(folder, "FILE=" + file, "part=10", "frames=5", "Overwrite", "nodisplay");
		assertEquals(5, metaData(file).getInt());
	}
	
	@Test
	public void aFileThatIsNotASavefileIsRejected() throws Exception {
		File file = folder.newFile("text.sim");
		Files.write(file.toPath(), "not a savefile".getBytes());
		try {
			metaData(file);
			fail("read as a savefile");
		} catch (IOException e) {
			assertEquals("This is not a Gravity savefile", e.getMessage());
		}
	}
	
	@Test
	public void playbackLoadsTheRecordedFramesUntilTheEnd() throws Exception {
		File file = new File(folder.getRoot(), "run.sim");
		run(folder, "file=" + file, "part=2", "frames=200000", "nodisplay");
		
		// The file's metadata overrides part from the command line.
		Simulation.main(new String[] {"file=" + file, "part=5", "nodisplay"});
		Simulation simulation = Simulation.simulation;
		assertTrue(simulation.playingSimulation);
		assertEquals(2, simulation.numParticles);
		assertEquals(200000, simulation.framesRequested);
		
		float first = firstFloat(file, 0, 2);
		for (int i = 0; simulation.position[0] != first && i < 2000; i++) {
			simulation.loadDataFromInput();
			Thread.sleep(1);
		}
		assertEquals(first, simulation.position[0], 0);
		
		// Without sleeping, so taking a frame often meets the loader adding one.
		long end = System.currentTimeMillis() + 30000;
		while (simulation.running && System.currentTimeMillis() < end)
			simulation.loadDataFromInput();
		assertFalse("the end of the file was not reached", simulation.running);
		assertEquals(firstFloat(file, 199999, 2), simulation.position[0], 0);
		simulation.destroy();
	}
}
