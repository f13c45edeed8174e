precision mediump float;
// The colour is premultiplied by its alpha, as the blend function expects.
uniform vec4 vertex_color;
uniform float opacity;

void main() {
    gl_FragColor = vertex_color * opacity;
}
