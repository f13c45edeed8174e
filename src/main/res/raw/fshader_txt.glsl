precision mediump float;
// One glyph of the 16x16 font atlas: trans_u/trans_v pick its cell, uv_normalisation is the
// grid size. The mask's alpha cuts the glyph, and r, g, b colour it.
uniform sampler2D sampler_texture_1;
uniform sampler2D sampler_texture_2;
uniform float opacity;
uniform float trans_u, trans_v, uv_normalisation;
uniform float r, g, b;
varying vec2 out_texture_coordinate;

void main() {
    vec2 uv = out_texture_coordinate / uv_normalisation + vec2(trans_u, trans_v);
    float a = texture2D(sampler_texture_1, uv).a * texture2D(sampler_texture_2, uv).a * opacity;
    gl_FragColor = vec4(vec3(r, g, b) * a, a);
}
