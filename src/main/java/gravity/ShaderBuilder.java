package gravity;

import static org.lwjgl.opengl.GL11.GL_FALSE;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL32.GL_GEOMETRY_SHADER;

import java.util.ArrayList;
import java.util.Scanner;

/**
 * Builds a Shader program from the sources /shaders/NAME.vert, NAME.geom and NAME.frag on the
 * classpath. Needs the GL context to be current.
 */
public class ShaderBuilder {
    private final String name;
    private final Shader shader;
    private final ArrayList<Integer> stages = new ArrayList<>();

    private ShaderBuilder (String name) {
        this.name = name;
        this.shader = new Shader(glCreateProgram());
    }

    public static ShaderBuilder start (String name) {
        return new ShaderBuilder(name);
    }

    /**
     * Compiles the stage whose source has the extension type: vert, geom or frag.
     */
    public ShaderBuilder load (String type) {
        int stage = glCreateShader(type.equals("vert") ? GL_VERTEX_SHADER : type.equals("geom") ? GL_GEOMETRY_SHADER : GL_FRAGMENT_SHADER);
        String file = "/shaders/" + this.name + "." + type;
        glShaderSource(stage, new Scanner(ShaderBuilder.class.getResourceAsStream(file), "UTF-8").useDelimiter("\\A").next());
        glCompileShader(stage);
        if (glGetShaderi(stage, GL_COMPILE_STATUS) == GL_FALSE)
            throw new RuntimeException("Could not compile " + file + ":\n" + glGetShaderInfoLog(stage, glGetShaderi(stage, GL_INFO_LOG_LENGTH)));
        this.stages.add(stage);
        return this;
    }

    /**
     * Binds the attributes to locations 0, 1, 2... in the order given.
     */
    public ShaderBuilder bindAttribs (String... names) {
        for (int i = 0; i < names.length; i++) this.shader.bindAttribute(i, names[i]);
        return this;
    }

    public ShaderBuilder attatchAll () {
        for (int stage : this.stages) glAttachShader(this.shader.shaderID, stage);
        return this;
    }

    public Shader linkAndFinish () {
        int id = this.shader.shaderID;
        glLinkProgram(id);
        // The linked program keeps what it needs, so the stages can go.
        for (int stage : this.stages) {
            glDetachShader(id, stage);
            glDeleteShader(stage);
        }
        if (glGetProgrami(id, GL_LINK_STATUS) == GL_FALSE)
            throw new RuntimeException("Could not link " + this.name + ":\n" + glGetProgramInfoLog(id, glGetProgrami(id, GL_INFO_LOG_LENGTH)));
        return this.shader;
    }
}
