#version 330 core

// Turns each point into a square facing the camera, with the mass as its radius.
layout(points) in;
layout(triangle_strip, max_vertices = 4) out;

in vec3 vertColor[];
in float vertMass[];

out vec3 geomColor;
out vec2 corner;

uniform mat4 projMat;

void main () {
    // A mass of 10 gives a radius of 0.02 world units.
    float radius = vertMass[0] * 0.002;
    for (int i = 0; i < 4; i++) {
        corner = vec2(i % 2, i / 2) * 2.0 - 1.0;
        geomColor = vertColor[0];
        gl_Position = projMat * (gl_in[0].gl_Position + vec4(corner * radius, 0.0, 0.0));
        EmitVertex();
    }
    EndPrimitive();
}
