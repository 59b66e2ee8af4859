#version 330 core

in vec3 geomColor;
in vec2 corner;

out vec4 fragColor;

void main () {
    // Cuts the square down to a round sprite.
    if (dot(corner, corner) > 1.0)
        discard;
    fragColor = vec4(geomColor, 1.0);
}
