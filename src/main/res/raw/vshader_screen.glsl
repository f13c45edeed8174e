// Screen quad: draws the offscreen texture onto the display.
attribute vec4 vertex_position;
attribute vec2 texture_coordinate;
uniform mat4 modelviewprojection_matrix;
varying vec2 out_texture_coordinate;

void main() {
    out_texture_coordinate = texture_coordinate;
    gl_Position = modelviewprojection_matrix * vertex_position;
}
