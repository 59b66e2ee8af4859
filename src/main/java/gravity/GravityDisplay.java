/*
 * Opens an OpenGL window on its own thread and draws every particle of the simulation as a point.
 * Each point's colour comes from its speed along each axis, and its radius attribute comes from
 * its mass. The thread created in the constructor first creates the window and context, then
 * builds the shader and vertex layout, then runs a loop. That loop advances input and the camera
 * in fixed steps of 1/60 s and renders once per pass. A step can pull the next recorded frame from
 * the simulation, turns and moves the camera from the keyboard, and about once a second refreshes
 * the title with rates.
 */
package gravity;

import java.net.URL;
import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

public class GravityDisplay {
	
	
	
	/**
	 * Window size in windowed mode; the fullscreen toggle uses it to go back to a window.
	 */
	public static int width, height;
	
	/**
	 * Particles drawn per batch: render splits the particle list into batches of this many, and
	 * init sizes the staging buffer to hold exactly one batch.
	 */
	public static final int bufferSize = 100 * 7;
	
	/**
	 * Axes that the arrow-key turns rotate about.
	 */
	private static final Vector3f unitX, unitY, unitZ;
	static {
		String path;
		// Picks the native library folder by matching the OS name; any name not matching the first
		// three falls back to linux.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win"))
			path = "windows";
		else if (os.contains("mac"))
			path = "macosx";
		else if (os.contains("sol"))
			path = "solaris";
		else
			path = "linux";
		
		URL libPath = GravityDisplay.class.getResource("/native/" + path);
		// Set only when that folder is bundled as a resource; otherwise the property is left
		// untouched.
		if (libPath != null)
			System.setProperty("org.lwjgl.librarypath", libPath.getPath());
		
		width = 960;
		height = 540;
		
		unitX = new Vector3f(1, 0, 0);
		unitY = new Vector3f(0, 1, 0);
		unitZ = new Vector3f(0, 0, 1);
	}// static init
	
	
	
	
	private final Simulation simulation;// the simulation which this class displays
	private Matrix4f projMat;
	private Matrix4f viewMat;
	/**
	 * Camera position in world space. Between update steps, viewMat always ends with a translation
	 * by its negation.
	 */
	private Vector3f position;
	private int vaoID = 0, vboID = 0;
	/**
	 * Staging buffer for one batch of vertex data, cleared and refilled for each batch in render.
	 */
	private ByteBuffer buffer;
	private Thread displayThread;
	protected Object displayUpdateObject = new Object();
	
	
	
	
	protected GravityDisplay(Simulation simulation) {
		this.simulation = simulation;
		
		// All GL work runs on this thread, because the context made in initGL is current only on
		// the thread that created it; init needs that context, and loop needs both.
		displayThread = new Thread(() -> { initGL(); init(); loop(); });
		displayThread.start();
	}// constructor
	
	
	
	
	private void init() {
		// 70 degree field of view at a 16:9 aspect, the same shape as the 960 by 540 window.
		projMat = projectionMatrix(70, 16f / 9f, 0.1f, 1000, null);
		
		viewMat = new Matrix4f();
		position = new Vector3f(0, 0, 2);
		// The camera starts 2 units along +z, and the view matrix holds the opposite translation.
		Matrix4f.translate(position.negate(null), viewMat, viewMat);
		
		Shader.init();
		Shader.particle.enable();
		Shader.particle.setUniformMat4("projMat", projMat);
		
		vaoID = GL30.glGenVertexArrays();
		vboID = GL15.glGenBuffers();
		
		GL30.glBindVertexArray(vaoID);
		// 700 particles times 7 floats times 4 bytes gives 19 600 bytes, one full batch.
		buffer = BufferUtils.createByteBuffer(bufferSize * 7 * 4);
		GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboID);
		GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer.limit(), GL15.GL_STREAM_DRAW);
		
		// Interleaved layout with a 28-byte stride per particle: position at byte 0, colour at 12,
		// radius at 24. The VAO records these pointers against vboID, so render only rebinds both.
		GL20.glEnableVertexAttribArray(0);// position
		GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 7 * 4, 0);
		GL20.glEnableVertexAttribArray(1);// color
		GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 7 * 4, 3 * 4);
		GL20.glEnableVertexAttribArray(2);// radius
		GL20.glVertexAttribPointer(2, 1, GL11.GL_FLOAT, false, 7 * 4, 6 * 4);
		
	}// init()
	
	
	
	
	
	private void render() {
		// Render to the screen
		double[] pos = simulation.position;
		double[] vel = simulation.velocity;
		double[] mass = simulation.mass;
		
		Shader.particle.enable();
		// Number of batches, rounded up: 1500 particles give 1500 / 700 = 2 with 100 left over, so
		// 3 batches. 1400 particles give exactly 2, and zero particles draw nothing.
		int len = simulation.numParticles / bufferSize + (simulation.numParticles % bufferSize == 0 ? 0 : 1);
		
		for (int j = 0; j < len; j++) {
			buffer.clear();
			// Only the last batch can be short. With 1500 particles it holds 100 and the others
			// hold 700; when the count divides evenly, every batch is full.
			int iLen = (j >= len - 1 && simulation.numParticles % bufferSize != 0 ? simulation.numParticles % bufferSize : bufferSize);
			for (int i = 0; i < iLen; i++) {
				// pos and vel hold three doubles per particle and mass holds one, so particle k
				// starts at index k*3 in the first two arrays.
				buffer.putFloat((float) pos[((j * bufferSize) + i) * 3 + 0]);// pos X
				buffer.putFloat((float) pos[((j * bufferSize) + i) * 3 + 1]);// pos Y
				buffer.putFloat((float) pos[((j * bufferSize) + i) * 3 + 2]);// pos Z
				
				// Each channel is the absolute velocity on that axis times 10 plus 0.5, so vx =
				// 0.03 gives 0.8.
				buffer.putFloat((float) Math.abs(vel[((j * bufferSize) + i) * 3 + 0]) * 10 + 0.5f);// color R
				buffer.putFloat((float) Math.abs(vel[((j * bufferSize) + i) * 3 + 1]) * 10 + 0.5f);// color G
				buffer.putFloat((float) Math.abs(vel[((j * bufferSize) + i) * 3 + 2]) * 10 + 0.5f);// color B
				
				buffer.putFloat((float) mass[j * bufferSize + i]);// radius
			}// for
			// Flipping sets the limit to the bytes written, 28 per particle, and that limit sizes
			// both the storage and the upload below.
			buffer.flip();
			
			GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vboID);
			// Storage is re-specified at this batch's byte size, then filled from the buffer's
			// position to its limit.
			GL15.glBufferData(GL15.GL_ARRAY_BUFFER, buffer.limit(), GL15.GL_STREAM_DRAW);
			GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0, buffer);
			
			GL30.glBindVertexArray(vaoID);
			GL11.glDrawArrays(GL11.GL_POINTS, 0, iLen);
		}// for
		
	}// render()
	
	
	
	
	private void loop() {
		Vector3f move = new Vector3f();
		Vector4f rotationAdd = new Vector4f();
		Vector4f move4f = new Vector4f();
		Matrix4f rotAddMat = new Matrix4f();
		Matrix4f viewMatInv = new Matrix4f();
		
		int ticks = 0;
		int fps = 0;
		
		boolean freeRotation = false;
		boolean R_down = false;
		boolean F_down = false;
		boolean I_down = false;
		
		long prevTime = System.nanoTime();
		long prevSecond = prevTime;
		long curTime;
		int delta;
		for (; !Display.isCloseRequested() && simulation.running; ) {
			
			curTime = System.nanoTime();
			// Counts whole 1/60 s steps since prevTime. Because prevTime advances by one step per
			// iteration, the leftover fraction carries over: 40 ms gives 2.4, so 2 steps run and
			// about 6.7 ms remain.
			delta = (int) ((curTime - prevTime) * 0.000000001d * 60);
			for (int d = 0; d < delta; d++) {
				
				// -------------------------- Update -------------------------- //
				if (simulation.playingSimulation)
					simulation.loadDataFromInput();
					
				// -------------------------- Input Update -------------------------- //
				float speed;
				// Left Ctrl cuts both turning and moving to a tenth, and right Ctrl makes them
				// fifty times faster. Turns are in radians per step, moves in units per step.
				if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL))
					speed = 0.002f;
				else if (Keyboard.isKeyDown(Keyboard.KEY_RCONTROL))
					speed = 1f;
				else
					speed = 0.02f;
				
				
				// Reset every step so angles do not build up here; viewMat carries the accumulated
				// turn.
				rotationAdd.set(0, 0, 0, 1);
				if (Keyboard.isKeyDown(Keyboard.KEY_LEFT))
					rotationAdd.y += speed;
				if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT))
					rotationAdd.y -= speed;
				if (Keyboard.isKeyDown(Keyboard.KEY_UP))
					rotationAdd.x += speed;
				if (Keyboard.isKeyDown(Keyboard.KEY_DOWN))
					rotationAdd.x -= speed;
				
				
				// The move is in camera axes, where W goes along -z, the view direction.
				move.set(0, 0, 0);
				
				if (Keyboard.isKeyDown(Keyboard.KEY_W))
					move.z -= 1;
				if (Keyboard.isKeyDown(Keyboard.KEY_S))
					move.z += 1;
				if (Keyboard.isKeyDown(Keyboard.KEY_A))
					move.x -= 1;
				if (Keyboard.isKeyDown(Keyboard.KEY_D))
					move.x += 1;
				if (Keyboard.isKeyDown(Keyboard.KEY_SPACE))
					move.y += 1;
				if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT))
					move.y -= 1;
				move.scale(speed);
				
				// Edge-detected, so the toggle fires once per press rather than once per step
				// while the key is held.
				if (Keyboard.isKeyDown(Keyboard.KEY_R)) {
					if (!R_down) {
						R_down = true;
						freeRotation = !freeRotation;
					}// if
				} else
					R_down = false;
				
				
				// Edge-detected like R. The display is switched while it lives, so the GL context
				// and what init made in it are kept.
				if (Keyboard.isKeyDown(Keyboard.KEY_F)) {
					if (!F_down) {
						F_down = true;
						try {// === Toggle fullscreen ===
							if (!Display.isFullscreen()) {
								Display.setDisplayModeAndFullscreen(Display.getDesktopDisplayMode());
								Display.setFullscreen(true);
							} else {
								Display.setDisplayMode(new DisplayMode(width, height));
								Display.setFullscreen(false);
							}// if
							GL11.glViewport(0, 0, Display.getWidth(), Display.getHeight());
						} catch (LWJGLException e) {
							e.printStackTrace();
						}// catch
					}// if
				} else
					F_down = false;
				
				
				// Prints once per press, using the same edge detection as R.
				if (Keyboard.isKeyDown(Keyboard.KEY_I)) {
					if (!I_down) {
						I_down = true;
						
						// Information
						System.out.println("Information at " + (simulation.time * 0.000000001f) + "s");
						// Sums the kinetic energy m*v*v/2. With no particles each average prints
						// NaN, since 0.0 divided by 0 is NaN for doubles.
						double E = 0;
						for (int j = 0; j < simulation.numParticles; j++) {
							double x = simulation.velocity[j * 3 + 0],
									y = simulation.velocity[j * 3 + 1],
									z = simulation.velocity[j * 3 + 2];
							E += (simulation.mass[j] * (x * x + y * y + z * z)) / 2.0;
						}// for
						System.out.println("Average energy: " + (E / simulation.numParticles));
						
						double x, y, z;
						x = 0; y = 0; z = 0;
						for (int j = 0; j < simulation.numParticles; j++) {
							x += simulation.mass[j] * simulation.velocity[j * 3 + 0];
							y += simulation.mass[j] * simulation.velocity[j * 3 + 1];
							z += simulation.mass[j] * simulation.velocity[j * 3 + 2];
						}// for
						System.out.println("Average momentum: (" + (x / simulation.numParticles) + ", " + (y / simulation.numParticles) + ", " + (z / simulation.numParticles) + ")");
						
						x = 0; y = 0; z = 0;
						for (int j = 0; j < simulation.numParticles; j++) {
							x += simulation.velocity[j * 3 + 0];
							y += simulation.velocity[j * 3 + 1];
							z += simulation.velocity[j * 3 + 2];
						}// for
						System.out.println("Average velocity: (" + (x / simulation.numParticles) + ", " + (y / simulation.numParticles) + ", " + (z / simulation.numParticles) + ")");
						
						System.out.println();
					}// if
				} else
					I_down = false;
				
				
				// Update view matrix
				rotAddMat.setIdentity();
				// The turn is wrapped in translations by the position, so it pivots about the
				// view-space point at minus the position. From the start position (0, 0, 2) that
				// point lies 2 units ahead, at the world origin.
				if (!freeRotation) {
					Matrix4f.translate(position.negate(null), rotAddMat, rotAddMat);
					Matrix4f.rotate(rotationAdd.z, unitZ, rotAddMat, rotAddMat);
					Matrix4f.rotate(rotationAdd.x, unitX, rotAddMat, rotAddMat);
					Matrix4f.rotate(rotationAdd.y, unitY, rotAddMat, rotAddMat);
					Matrix4f.translate(position, rotAddMat, rotAddMat);
				} else {
					// Angles are negated and applied directly, so the view turns about the camera
					// itself.
					Matrix4f.rotate(-rotationAdd.z, unitZ, rotAddMat, rotAddMat);
					Matrix4f.rotate(-rotationAdd.x, unitX, rotAddMat, rotAddMat);
					Matrix4f.rotate(-rotationAdd.y, unitY, rotAddMat, rotAddMat);
				}// if
				// Pre-multiplying applies this turn in camera space, on top of what viewMat
				// already holds.
				Matrix4f.mul(rotAddMat, viewMat, viewMat);
				Matrix4f.invert(viewMat, viewMatInv);
				// Removes the trailing translation by -position that the previous step appended,
				// so the position can change before it is put back.
				Matrix4f.translate(position, viewMat, viewMat);
				
				
				// set(x, y, z) leaves w at its initial 0, so the transform applies only the
				// rotational part of the inverse and turns the camera-relative move into world
				// axes.
				move4f.set(move.x, move.y, move.z);
				Matrix4f.transform(viewMatInv, move4f, move4f);
				move.set(move4f.x, move4f.y, move4f.z);
				
				Vector3f.add(position, move, position);
				// Appends the translation by the new -position, restoring the form viewMat = turn
				// times T(-position).
				Matrix4f.translate(position.negate(null), viewMat, viewMat);
				
				Shader.particle.setUniformMat4("viewMat", viewMat);
				
				// Advances by exactly one step of about 16 666 667 ns; the compound assignment
				// stores it as whole nanoseconds.
				prevTime += 1000000000d / 60;// UPDATE_TIME
				ticks++;
				
				
				// Runs every 60 steps, about once a second; the rate uses the interval actually
				// measured.
				if (ticks % 60 == 0) {
					// === Update Every Second ===
					double sinceLastSecond = (curTime - prevSecond) * 0.000000001d;
					prevSecond = curTime;
					// The count is read and then reset, so each refresh shows updates since the
					// last one. For example, 3 000 000 updates over 1.02 s shows 2 941 176 ups.
					long ups = simulation.ups;
					simulation.ups = 0;
					if (simulation.playingSimulation) {
						// Progress is simulated seconds times 6000 divided by framesRequested, so
						// 5 s with 600 requested shows 50%. A value of Integer.MAX_VALUE hides it.
						Display.setTitle("Gravity " + Simulation.version + "    " + fps + " fps    |    " + simulation.filePath + "    " + simulation.numParticles + " particles    " + (simulation.time * 0.000000001f) + "s" + (simulation.framesRequested == Integer.MAX_VALUE ? "" : "  (" + (int)((simulation.time * 0.000000001f * 6000) / simulation.framesRequested) + "%)") // Render FPS
								);
					} else {
						Display.setTitle("Gravity " + Simulation.version + "    " + fps + " fps    |    " + simulation.filePath + "    " + simulation.numParticles + " particles    " + (simulation.time * 0.000000001f) + "s" + (simulation.framesRequested == Integer.MAX_VALUE ? "" : "  (" + (int)((simulation.time * 0.000000001f * 6000) / simulation.framesRequested) + "%)") + "    |    " + simulation.fps + " fps    " + formatLongNicely((long)(ups / sinceLastSecond)) // Simulation updates per second
								+ " ups    " + formatLongNicely(simulation.upf) + " upf" // Simulation updates per frame
								);
					}// if
					simulation.updates = 0;
					// fps counts the frames rendered since the previous refresh.
					fps = 0;
					
					
					// Check for GL errors
					int error = GL11.glGetError();
					if (error != 0) {
						System.out.println("OpenGL error: " + error);
					}// if
					
				}// if
				
			}// for
			
			// -------------------------- Render -------------------------- //
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
			
			// === Render to the buffer ===
			render();
			
			// Update display
			fps++;
			// Swaps the buffers and polls input, which Keyboard.isKeyDown reads in the next steps.
			Display.update();
			
			Display.sync(60);
			
		}// for
		
		// Reached once the window is closed or running becomes false; it stops the static
		// Simulation.simulation instance.
		Simulation.simulation.stop();
		
	}// loop()
	
	
	
	
	/**
	 * Groups digits by thousands with spaces. For 1234567 the groups come out as 567, then 234,
	 * then 1, giving 1 234 567.
	 */
	private String formatLongNicely(long num) {
		StringBuilder str = new StringBuilder(40);
		for (int i = 0; i < 12; i++) {
			long mod = num % 1000;
			str.insert(0, mod);
			num /= 1000;
			if (num == 0) break;
			// Pads each group after the leading one to three digits, so 1005 becomes 1 005. A zero
			// input returns just 0.
			if (mod < 100) str.insert(0, '0');
			if (mod < 10) str.insert(0, '0');
			str.insert(0, ' ');
		}// for
		return str.toString();
	}// formatLongNicely
	
	
	
	
	public static Matrix4f projectionMatrix(float fov, float aspect, float near, float far, Matrix4f matr) {
		if (matr == null) matr = new Matrix4f();
		else matr.setIdentity();
		
		// x_scale ends up as the cotangent of half the field of view, so fov is horizontal. For 70
		// degrees at 16:9, x_scale ≈ 1.428 and y_scale ≈ 2.539.
		float y_scale = (float) (1 / Math.tan(Math.PI / 180 * fov / 2) * aspect);
		float x_scale = y_scale / aspect;
		
		// near minus far is negative: 0.1 - 1000 = -999.9, so m22 ≈ -1.0002 and m32 ≈ -0.2.
		float frustLen = near - far;
		
		matr.m00 = x_scale;
		matr.m11 = y_scale;
		matr.m22 = (near + far) / frustLen;
		// Makes clip w equal to minus eye-space z, which gives the perspective divide; m33 = 0
		// clears the identity's 1.
		matr.m23 = -1;
		matr.m32 = 2 * near * far / frustLen;
		matr.m33 = 0;
		
		return matr;
	}// projectionMatrix()
	
	
	
	
	private void initGL() {
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			if (simulation.playingSimulation)
				Display.setTitle("Gravity " + Simulation.version + "    --- fps    |    " + simulation.filePath + "    " + simulation.numParticles + " particles    " + (simulation.time * 0.000000001f) + "s" + (simulation.framesRequested == Integer.MAX_VALUE ? "" : "  (" + (int)((simulation.time * 0.000000001f * 6000) / simulation.framesRequested) + "%)") // Render FPS
						);
			else
				Display.setTitle("Gravity " + Simulation.version + "    --- fps    |    " + simulation.filePath + "    " + simulation.numParticles + " particles    " + (simulation.time * 0.000000001f) + "s" + (simulation.framesRequested == Integer.MAX_VALUE ? "" : "  (" + (int)((simulation.time * 0.000000001f * 6000) / simulation.framesRequested) + "%)") + "    |    " + simulation.fps + " fps    --- ups    --- upf"
						);
				
			// Requests 2 samples for the multisampling enabled below, 8 alpha bits, and an OpenGL
			// 3.3 context for the VAO and shaders.
			Display.create(new PixelFormat().withAlphaBits(8).withSamples(2), new ContextAttribs(3, 3));
			Keyboard.create();
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing below can run without the window and its context.
			System.exit(1);
		}// catch
		
		GL11.glClearColor(0, 0, 0, 0);
		GL11.glEnable(GL11.GL_BLEND);
		GL11.glEnable(GL13.GL_MULTISAMPLE);
		// The result is the source times its alpha plus the destination times the source colour.
		GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_SRC_COLOR);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
	}// initGL()
	
	
	
	
	/**
	 * Releases the GL objects made in init, then the shaders, the keyboard and the window.
	 */
	public void destroy() {
		GL30.glDeleteVertexArrays(vaoID);
		GL15.glDeleteBuffers(vboID);
		
		Shader.cleanUp();
		Keyboard.destroy();
		Display.destroy();
	}// destroy()
	
	
	
	
}// class GravityDisplay
