// Depth pass: positions only.
attribute vec4 vertex_position;
uniform mat4 modelviewprojection_matrix;

void main() {
    gl_Position = modelviewprojection_matrix * vertex_position;
}
