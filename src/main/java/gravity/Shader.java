/*
 * Wraps OpenGL shader programs and keeps a static registry of every instance, so they can be
 * enabled in turn or deleted together. init first deletes any existing programs, then builds the
 * particle program from vertex, geometry and fragment stages, binding its attributes before
 * linking. Uniform and attribute locations are fetched once per name and cached per program.
 * Uniform setters act on whichever program is current, so enable must come first.
 */
package gravity;

import static org.lwjgl.opengl.GL20.*;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Matrix4f;

public class Shader {
    /**
     * Every constructed Shader is appended here, and cleanUp empties it.
     */
    private static final ArrayList<Shader> shaders = new ArrayList<>();

    public static Shader particle;

    public static void init () {
        Shader.cleanUp();
        particle = ShaderBuilder.start("particle")
            .load("vert")
            .load("geom")
            .load("frag")
            .bindAttribs("position", "color", "mass")
            .attatchAll()
            .linkAndFinish();
    }

    /**
     * A single 16-float scratch buffer, reused by every instance to upload a 4x4 matrix.
     */
    private static FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);

    private HashMap<String, Integer> uniformLocations = new HashMap<>();
    private HashMap<String, Integer> attributeLocations = new HashMap<>();
    public final int shaderID;

    Shader (int id) {
        this.shaderID = id;
        shaders.add(this);
    }

    /**
     * The lookup result is cached even when it is -1, so an unknown name is only queried once.
     */
    public int getUniformLocation (String name) {
        Integer loc = this.uniformLocations.get(name);
        if (loc == null) {
            loc = glGetUniformLocation(this.shaderID, name);
            this.uniformLocations.put(name, loc);
        }
        return loc;
    }

    public int getAttribLocation (String name) {
        Integer loc = this.attributeLocations.get(name);
        if (loc == null) {
            loc = glGetAttribLocation(this.shaderID, name);
            this.attributeLocations.put(name, loc);
        }
        return loc;
    }

    /**
     * A binding only takes effect at the next link, so it has to be made before linking.
     */
    public void bindAttribute (int loc, String name) {
        glBindAttribLocation(this.shaderID, loc, name);
    }

    public void setUniform1i (String name, int value) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        glUniform1i(loc, value);
    }

    public void setUniform1f (String name, float value) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        glUniform1f(loc, value);
    }

    public void setUniform2f (String name, float x, float y) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        glUniform2f(loc, x, y);
    }

    public void setUniform3f (String name, float x, float y, float z) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        glUniform3f(loc, x, y, z);
    }

    public void setUniform4f (String name, float x, float y, float z, float w) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        glUniform4f(loc, x, y, z, w);
    }

    public void setUniformMat4 (String name, Matrix4f matrix) {
        int loc = this.getUniformLocation(name);
        if (loc == -1) return;
        // store fills 16 floats and flip sets position 0 and limit 16, so the upload reads the
        // whole matrix; clear readies the buffer for the next call.
        matrix.store(matrixBuffer);
        matrixBuffer.flip();
        glUniformMatrix4(loc, false, matrixBuffer);
        matrixBuffer.clear();
    }

    public void enable () {
        glUseProgram(this.shaderID);
    }

    public void delete () {
        glDeleteProgram(this.shaderID);
    }

    public static void forEachShader (Consumer<Shader> action) {
        // Enabling each program before the action runs makes setters inside the action hit that
        // program; the last program stays current afterwards.
        shaders.forEach(s -> {s.enable(); action.accept(s);});
    }

    public static void cleanUp () {
        // Unbinding first means no deleted program is left in use.
        glUseProgram(0);
        for (Shader s : shaders) s.delete();
        shaders.clear();
    }
}
