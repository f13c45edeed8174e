#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
// Packs the depth into RGBA, alpha most significant, as GameConfig's unpack() reads it back.

void main() {
    const vec4 shift = vec4(256.0 * 256.0 * 256.0, 256.0 * 256.0, 256.0, 1.0);
    const vec4 mask = vec4(0.0, 1.0 / 256.0, 1.0 / 256.0, 1.0 / 256.0);
    vec4 depth = fract(gl_FragCoord.z * shift);
    gl_FragColor = depth - depth.xxyz * mask;
}
