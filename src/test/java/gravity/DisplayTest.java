/*
 * Checks the program against a real X display. One test makes a small OpenGL context and checks
 * that Shader.init links the particle program with its attributes at locations 0 to 2 and its
 * matrix uniforms found. The other two start the program in a JVM of its own through
 * SimulationTest: one records in a window, and one plays back a headless recording while xdotool
 * presses keys in the window.
 */
package gravity;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.PixelFormat;

/**
 * Needs an X display, such as Xvfb through xvfb-run, and xdotool to press keys.
 */
public class DisplayTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void shaderInitBuildsTheParticleProgram() throws Exception {
		// GravityDisplay's static block points LWJGL at its native library.
		assertEquals(960, GravityDisplay.width);
		Display.setDisplayMode(new DisplayMode(64, 64));
		Display.create(new PixelFormat().withAlphaBits(8).withSamples(2), new ContextAttribs(3, 3));
		try {
			Shader.init();
			assertEquals(GL11.GL_TRUE, GL20.glGetProgrami(Shader.particle.shaderID, GL20.GL_LINK_STATUS));
			// ShaderBuilder.bindAttribs binds each name to its index, so these locations follow
			// the order the names were given in.
			assertEquals(0, Shader.particle.getAttribLocation("position"));
			assertEquals(1, Shader.particle.getAttribLocation("color"));
			assertEquals(2, Shader.particle.getAttribLocation("mass"));
			assertNotEquals(-1, Shader.particle.getUniformLocation("projMat"));
			assertNotEquals(-1, Shader.particle.getUniformLocation("viewMat"));
		} finally {
			// Shaders are freed before the display, while the context they belong to is still
			// current.
			Shader.cleanUp();
			Display.destroy();
		}
	}
	
	@Test
	public void windowRecordingEndsWithEveryFrameWritten() throws Exception {
		File file = new File(folder.getRoot(), "run.sim");
		SimulationTest.run(folder, "file=" + file, "part=50", "frames=120");
		// The header's first int is the number of frames written, so 120 means every frame
		// requested reached the file.
		assertEquals(120, SimulationTest.metaData(file).getInt());
	}
	
	private static void xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		// An exit status other than 0, such as from a search that finds nothing, fails the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}
	
	/**
	 * Holds the key long enough for the display loop to see it.
	 */
	private static void press(String key) throws Exception {
		xdotool("keydown", key);
		Thread.sleep(200);
		xdotool("keyup", key);
		Thread.sleep(800);
	}
	
	@Test
	public void playbackInTheWindowTakesKeysAndEnds() throws Exception {
		File file = new File(folder.getRoot(), "run.sim");
		SimulationTest.run(folder, "file=" + file, "part=20", "frames=480", "nodisplay");
		
		File log = folder.newFile();
		Process process = SimulationTest.start(log, "file=" + file);
		// Keys go to the window under the pointer, as there is no window manager.
		xdotool("search", "--sync", "--name", "Gravity", "mousemove", "--window", "%1", "100", "100");
		press("f");
		press("f");
		press("i");
		String output = SimulationTest.finish(process, log);
		
		// Splitting on the marker gives one more piece than there are matches, so this asks for
		// exactly one information print, from the single i press.
		assertEquals(output, 1, output.split("Information at ").length - 1);
		assertTrue(output, output.contains("Average energy: "));
		assertTrue(output, output.contains("Reached the end of the file."));
		assertFalse(output, output.contains("OpenGL error"));
	}
}
