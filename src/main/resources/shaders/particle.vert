#version 330 core

in vec3 position;
in vec3 color;
in float mass;

out vec3 vertColor;
out float vertMass;

uniform mat4 viewMat;

void main () {
    gl_Position = viewMat * vec4(position, 1.0);
    vertColor = color;
    vertMass = mass;
}
