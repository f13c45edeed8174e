precision mediump float;
uniform sampler2D sampler_texture_1;
uniform float opacity;
varying vec2 out_texture_coordinate;

void main() {
    gl_FragColor = texture2D(sampler_texture_1, out_texture_coordinate) * opacity;
}
