/*
 * Holds the game's process-wide settings, shared GL programs, sound handles and colour constants
 * as static fields, with helpers that build, compile and link GLSL shaders and load preferences
 * and raw text resources. loadPreferences reads stored indices and resolves each one to a value
 * through getPreferenceValue. From those values it derives the frame delay, the internal
 * resolution and the language that getLocalizedPreference later uses. buildVertexShader and
 * buildFragmentShader produce sources whose varyings match by name, and compileShader and
 * linkProgram turn them into a GL program or throw. loadSounds fills a SoundPool and four handles
 * that playSound and stopSound then use, and applyProjection pushes one screen matrix into
 * programs that must already exist.
 */
package app.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import fr.norletia.nightriders.R;

/**
 * Declared abstract and holding only static members, so all state lives on the class itself and no
 * instance is needed to use it.
 */
public abstract class GameConfig {
    public static int playerCount = 0;// players count
    public static int currentPlayer = 0;// which player we are
    /**
     * loadPreferences sets this from the stored difficulty and uses 2 when the key is absent.
     */
    public static int difficulty;
    public static boolean sfxEnabled;// enable sound effects
    public static boolean uiEnabled;// show ingame UI
    public static int shadowCount = 0;// how many shadow to render?
    /**
     * Stored as an int in preferences; loadPreferences defaults it to 0.
     */
    public static int remastered = 0;
    public static int musicTrack = 0;// music track
    /**
     * loadPreferences defaults this to 1 when no value is stored.
     */
    public static int musicMode;
    /**
     * getLocalizedPreference builds resource names from this value, so loadPreferences must run
     * before it to set fr or en.
     */
    public static String language = "";// language code
    /**
     * Colours are RGBA floats in the range 0 to 1; final fixes only the array reference, so
     * elements can still be written by any caller.
     */
    public static final float[] darkGrey = {0.25f, 0.25f, 0.25f, 1f};// dark grey color
    public static final float[] darkGreyTranslucent = {0.25f, 0.25f, 0.25f, 0.85f};// dark grey color slightly transparent
    public static final float[] grey = {0.5f, 0.5f, 0.5f, 1f};// grey color
    public static final float[] lightGreyTranslucent = {0.75f, 0.75f, 0.75f, 0.85f};// light grey color slightly transparent
    public static final float[] lightGrey = {0.75f, 0.75f, 0.75f, 1f};// light grey color
    public static final float[] white = {1f, 1f, 1f, 1f};// white color
    public static final float[] lightBlue = {0.529411764705882f, 0.768627450980392f, 1f, 1f};// light blue color
    public static final float[] black = {0f, 0f, 0f, 1f};// black color
    /**
     * Six RGBA rows, so only indices 0 to 5 are valid and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final float[][] teamColors = {
            {0.988235294117647f, 0f, 0f, 1f},// red
            {0f, 0.133333333333333f, 0.988235294117647f, 1f},// blue
            {0.031372549019608f, 0.988235294117647f, 0f, 1f},// green
            {0.988235294117647f, 0.478431372549020f, 0f, 1f},// orange
            {0.988235294117647f, 0.882352941176471f, 0f, 1f},// yellow
            {0.988235294117647f, 0.494117647058824f, 0.713725490196078f, 1f}// pink
    };
    /**
     * GL_MAX_TEXTURE_SIZE, read into element 0 when the surface changes.
     */
    public static final int[] maxTextureSize = new int[1];
    /**
     * Null until loadSounds runs; playSound and stopSound check for null, so they do nothing
     * before that.
     */
    public static SoundPool soundPool;
    /**
     * Each handle keeps the soundId from SoundPool.load and the streamId of its latest play; a
     * soundId of -1 makes playSound skip it.
     */
    public static final ViewState speedSoundHandle = new ViewState();
    public static final ViewState menuSoundHandle = new ViewState();
    public static final ViewState collisionSoundHandle = new ViewState();
    public static final ViewState lapSoundHandle = new ViewState();
    /**
     * These nine programs and renderers are created outside this class; applyProjection
     * dereferences every one, so all must be non-null before it is called.
     */
    public static ScreenProgram screenProgram;
    public static ColorProgram colorProgram;
    public static TextRenderer textRenderer;
    public static SpriteRenderer spriteRenderer;
    public static SpriteProgram spriteProgram;
    public static SpriteProgram depthProgram;
    public static ShadowRenderer shadowRenderer;
    public static LightingProgram lightingProgram;
    public static TerrainMesh terrainMesh;
    public static int fontSize = 0;
    /**
     * loadPreferences multiplies it out into screenWidth and screenHeight; for example, 3 gives a
     * 960 by 540 target.
     */
    public static int resolutionScale = 0;// internal resolution, base is 320x180
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Set by loadPreferences to 1000 divided by the fps limit using integer division, so 30 fps
     * gives 33 and 60 gives 16; it is 0 when the limit value is 0 or less.
     */
    public static int frameDelayMs = 0;// frame delay in ms from the fps limit
    public static int marginY = 0;
    public static int marginX = 0;
    public static int viewHeight = 0;
    public static int unit;
    public static int viewWidth;
    public static int glyphSize = 0;
    /**
     * loadPreferences reads this to choose default indices for internal size and in-game UI, so it
     * must be set before that call.
     */
    public static boolean largeScreen = false;// is screen large?
    public static int nextTextureId = 1;
    public static int padding = 0;
    public static int rowHeight = 0;

    /**
     * Returns a non-zero shader handle or throws RuntimeException. A GL context must be current on
     * the calling thread; without one glCreateShader yields 0 and the method throws. The compile
     * log is not read, so the exception carries no detail.
     */
    public static int compileShader(final int type, final String shaderCode) {
        int shader = GLES20.glCreateShader(type);// We create a shader handle

        // If shader gave proper result, we send it code and compile it
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderCode);
            GLES20.glCompileShader(shader);

            // We check if compilation succeded
            final int[] compileStatus = new int[1];
            // The GLES20 binding writes the status into element 0 of the array at the given
            // offset.
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // If there were errors, we delete the shader
            if (compileStatus[0] == 0) {
                // Deleting the failed shader here releases its GL object before the throw below,
                // so callers have nothing to clean up on failure.
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }

        // Reached both when glCreateShader returned 0 and when compilation failed, so both cases
        // end in the same exception.
        if (shader == 0) {
            throw new RuntimeException("Error creating shader.");
        }

        return shader;
    }

    /**
     * Returns a non-zero program handle or throws. The two shaders stay attached and are not
     * deleted here, so the caller keeps ownership of both shader handles.
     */
    public static int linkProgram(int vertexShaderHandle, int fragmentShaderHandle) {

        // We create a program class that holds our shaders
        int shaderProgram = GLES20.glCreateProgram();// We create a shader program handle

        // If service gave proper result, we attach the shader instance to the
        // program and link it
        if (shaderProgram != 0) {
            GLES20.glAttachShader(shaderProgram, vertexShaderHandle);
            GLES20.glAttachShader(shaderProgram, fragmentShaderHandle);

            // Linking fails when the vertex and fragment sources disagree on a varying, which is
            // why the builders below emit matching names.
            GLES20.glLinkProgram(shaderProgram);

            // We verify if there is errors during the linking
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(shaderProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);

            // A failed program is deleted before the throw, so no GL object is left behind on the
            // error path.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(shaderProgram);
                shaderProgram = 0;
            }
        }

        if (shaderProgram == 0) {
            throw new RuntimeException("Error creating shader program.");
        }

        return shaderProgram;
    }

    /**
     * Builds a resource name from the current language and key and returns the element at index
     * value. For example, language en and key sfx give preferences_en_sfx_array. An unknown name
     * makes getIdentifier return 0 and getStringArray then throws Resources.NotFoundException; an
     * index out of range throws ArrayIndexOutOfBoundsException.
     */
    public static String getLocalizedPreference(Activity mainActivity, String key, int value) {
        return mainActivity.getResources().getStringArray(mainActivity.getResources().getIdentifier("preferences_" + language + "_" + key + "_array", "array", mainActivity.getPackageName()))[value];
    }

    /**
     * Same lookup without the language: key fps_limit maps to preferences_fps_limit_value_array.
     * The string at index value is returned, and loadPreferences parses it as an int.
     */
    public static String getPreferenceValue(Activity mainActivity, String key, int value) {
        return mainActivity.getResources().getStringArray(mainActivity.getResources().getIdentifier("preferences_" + key + "_value_array", "array", mainActivity.getPackageName()))[value];

    }

    /**
     * Emits GLSL ES vertex source. Its varyings N, v, out_position, out_texture_coordinate,
     * shadow_coords_1 and out_light_1 must match those declared by buildFragmentShader, or
     * linkProgram throws.
     */
    public static String buildVertexShader() {
        String result = "precision mediump float;\nprecision lowp int;\n";
        // The loop runs once with i equal to 1, so only the _1 set of light uniforms and varyings
        // is declared.
        for (int i = 1; i <= 1; i++)
            result += "uniform vec3 in_light_" + i + ";\nuniform mat4 light_mvp_matrix_" + i + ";\nvarying vec4 shadow_coords_" + i + ";\nvarying vec3 out_light_" + i + ";\n";
        // get_out_light multiplies by a vector whose w is 0, so only the rotation and scale of
        // view_matrix apply and its translation is dropped. get_shadow_coords gives the vertex
        // position in the light's clip space for the fragment shadow lookup.
        result += "uniform mat4 view_matrix;\n" +
                "uniform mat4 modelview_matrix;\n" +
                "uniform mat4 modelviewprojection_matrix;\n" +
                "attribute vec4 vertex_position;\n" +
                "attribute vec2 texture_coordinate;\n" +
                "attribute vec3 normal;\n" +
                "varying vec2 out_texture_coordinate;\n" +
                "varying vec3 N;\n" +
                "varying vec4 out_position;\n" +
                "varying vec3 v;\n" +
                "vec3 get_out_light(vec3 _vec){\n" +
                "\treturn vec3(view_matrix * vec4(_vec, 0.0));\n" +
                "}\n" +
                "vec4 get_shadow_coords(mat4 _matrix){\n" +
                "\treturn _matrix * vertex_position;\n" +
                "}\n" +
                "void main(){\n" +
                "\tN = normalize(vec3(modelview_matrix * vec4(normal, 0.0)));\n" +
                "\tv = vec3(modelview_matrix * vertex_position);\n" +
                "\tout_texture_coordinate = texture_coordinate;\n" +
                "\tgl_Position = modelviewprojection_matrix * vertex_position;\n" +
                "\tout_position = gl_Position;\n";
        // Fills the per-light varyings after gl_Position is set, again only for index 1.
        for (int i = 1; i <= 1; i++)
            result += "\tout_light_" + i + " = get_out_light(in_light_" + i + ");\n\tshadow_coords_" + i + " = get_shadow_coords(light_mvp_matrix_" + i + ");\n";
        result += "}\n";
        return result;
    }

    /**
     * Returns fragment source for form 2 or form 3. Form 2 samples one texture, fogs over 48 units
     * and applies the 12-tap model shadow. Form 3 cross-fades two textures shifted by from_y, fogs
     * over 128 units and applies the single-tap road shadow. shadow_count adds that many sampler
     * uniforms and shadow calls, but def declares shadow_coords only for index 1, so the source
     * compiles only for shadow_count 0 or 1.
     */
    public static String buildFragmentShader(final int shadow_count, final int form) {
        String result, light_prog, def, uni, a, c, shadow_road, shadow_tex, shadow_model;
        def = "";
        uni = "";
        for (int i = 1; i <= 1; i++)
            def += "uniform vec3 in_light_" + i + ";\nuniform mat4 light_mvp_matrix_" + i + ";\nvarying vec4 shadow_coords_" + i + ";\nvarying vec3 out_light_" + i + ";\n";
        // With shadow_count 0 no shadow sampler is declared and main gets no shadow call.
        for (int i = 1; i <= shadow_count; i++)
            uni += "uniform sampler2D sampler_texture_shadow_" + i + ";\n";
        c = "";
        // unpack reads a depth stored across the four RGBA channels and recombines them with
        // base-256 weights; for example, channels (0, 0, 0.5, 0.25) give 0.5/256 + 0.25. Each form
        // adds it before the shadow functions because GLSL requires a function to be declared
        // before it is used.
        c += "float unpack(sampler2D _sampler, vec2 _uv)\n" +
                "{\n" +
                "\tvec4 packedZValue = texture2D(_sampler, _uv);\n" +
                "\tconst vec4 bitShifts = vec4(\n" +
                "\t\t1.0 / (256.0 * 256.0 * 256.0),\n" +
                "\t\t1.0 / (256.0 * 256.0),\n" +
                "\t\t1.0 / 256.0,\n" +
                "\t\t1\n" +
                "\t);\n" +
                "\treturn dot(packedZValue , bitShifts);\n" +
                "}\n";
        if (form == 2) {
            a = "#define SPEC_SHININESS 8.0\n";
            a += "uniform sampler2D sampler_texture_1;\n";
            // The twelve offsets below are divided by spread, which makes them fractions of 1/1024
            // around each lookup point; get_shadow_model reads one depth sample at each.
            a += "const float spread = 1024.0;";
            a += "const vec2 poisson_disk_1 = vec2( -0.3527631, 0.1416009) / spread;";
            a += "const vec2 poisson_disk_2 = vec2( 0.4125137, 0.1109607) / spread;";
            a += "const vec2 poisson_disk_3 = vec2( -0.4528067, -0.5264733) / spread;";
            a += "const vec2 poisson_disk_4 = vec2( -0.8467462, -0.04159627) / spread;";
            a += "const vec2 poisson_disk_5 = vec2( -0.02207195, 0.660177) / spread;";
            a += "const vec2 poisson_disk_6 = vec2( 0.2539271, -0.4699351) / spread;";
            a += "const vec2 poisson_disk_7 = vec2( 0.8165025, -0.5218735) / spread;";
            a += "const vec2 poisson_disk_8 = vec2( -0.0533806, -0.973252) / spread;";
            a += "const vec2 poisson_disk_9 = vec2( 0.9966872, -0.04607931) / spread;";
            a += "const vec2 poisson_disk_10 = vec2( 0.4964008, 0.8613864) / spread;";
            a += "const vec2 poisson_disk_11 = vec2( -0.6809464, 0.6708443) / spread;";
            a += "const vec2 poisson_disk_12 = vec2( 0.8646415, 0.4654508) / spread;";
            // fog_mul scales the fog distance and fog_r, fog_g, fog_b set the fog colour added in
            // main. min_diff is both the lower diffuse clamp and the darkest shadow factor.
            a += "uniform float fog_mul, fog_r, fog_g, fog_b;\n";
            a += "uniform float opacity;\n";
            a += "uniform float min_diff, max_diff, spec_max;\n";
            a += "varying vec2 out_texture_coordinate;\n" +
                    "varying vec3 N;\n" +
                    "varying vec4 out_position;\n" +
                    "varying vec3 v;\n";
            a += "const vec3 diff_color = vec3(1.0, 1.0, 1.0);\n";
            a += c;
            shadow_model = "";
            shadow_tex = "";
            if (shadow_count > 0)
                shadow_tex += "\tfloat shadow = 1.0;\n";
            else
                shadow_tex += "";
            for (int i = 1; i <= shadow_count; i++) {
                shadow_tex += "\tshadow *= get_shadow_road(shadow_coords_" + i + ", sampler_texture_shadow_" + i + ");\n";
            }
            if (shadow_count > 0)
                shadow_tex += "\tgl_FragColor.rgb = (gl_FragColor.rgb * shadow);\n";
            // For shadow_count 1 the snippet declares shadow as 1.0, multiplies it by the lookup
            // for index 1, then scales gl_FragColor.rgb by it.
            if (shadow_count > 0)
                shadow_model += "\tfloat shadow = 1.0;\n";
            else
                shadow_model += "";
            for (int i = 1; i <= shadow_count; i++) {
                shadow_model += "\tshadow *= get_shadow_model(shadow_coords_" + i + ", sampler_texture_shadow_" + i + ", out_light_1);\n";
            }
            if (shadow_count > 0)
                shadow_model += "\tgl_FragColor.rgb = (gl_FragColor.rgb * shadow);\n";
            // Maps the light-space position to texture coordinates, so an x/w of 0.5 gives u =
            // 0.75. sh stays 1.0 when w is not positive or u or v lies outside the open range 0 to
            // 1. The bias is 0.005 times tan of the angle between N and L, clamped to 0 to 0.01:
            // at 45 degrees it is 0.005 and grazing angles cap at 0.01. Each occluded tap
            // subtracts (1 - min_diff)/12, so with min_diff 0.4, six occluded taps give 0.7 and
            // twelve give 0.4.
            a += "float get_shadow_model(vec4 _shadow_coords, sampler2D _sampler, vec3 _light){\n" +
                    "\tfloat zz = 0.0, zzz = 0.0;\n" +
                    "\tfloat sh = 1.0;\n" +
                    "\tif(_shadow_coords.w > 0.0){\n" +
                    "\t\tfloat uu = ((_shadow_coords.x / _shadow_coords.w) + 1.0) * 0.5;\n" +
                    "\t\tfloat vv = ((_shadow_coords.y / _shadow_coords.w) + 1.0) * 0.5;\n" +
                    "\t\tif((uu > 0.0) && (uu < 1.0) && (vv > 0.0) && (vv < 1.0)){\n" +
                    "\t\t\tvec3 L = normalize(_light - v);" +
                    "\t\t\tfloat bias = 0.005; float new_bias = clamp(bias * tan(acos(dot(N, L))), 0.0, bias * 2.0);" +
                    "\t\t\tzzz = (_shadow_coords.z / _shadow_coords.w) - new_bias;\n" +
                    "\t\t\tfloat sh_diff = (1.0 - min_diff) / 12.0;" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_1);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_2);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_3);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_4);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_5);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_6);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_7);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_8);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_9);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_10);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_11);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_12);if(zz < zzz){\tsh -= sh_diff;}";
            a += "\t\t}\n";
            a += "\t}\n";
            a += "\treturn sh;\n";
            a += "}\n";
            // A single tap with a fixed 0.005 bias, so the result is either 1.0 or exactly
            // min_diff with no soft edge. It uses the same w and 0 to 1 range checks as
            // get_shadow_model.
            a += "float get_shadow_road(vec4 _shadow_coords, sampler2D _sampler){\n" +
                    "\tfloat zz = 0.0, zzz = 0.0;\n" +
                    "\tfloat _shadow = 1.0;\n" +
                    "\tif(_shadow_coords.w > 0.0){\n" +
                    "\t\tfloat uu = ((_shadow_coords.x / _shadow_coords.w) + 1.0) / 2.0;\n" +
                    "\t\tfloat vv = ((_shadow_coords.y / _shadow_coords.w) + 1.0) / 2.0;\n" +
                    "\t\tif((uu > 0.0) && (uu < 1.0) && (vv > 0.0) && (vv < 1.0)){\n" +
                    "\t\t\tzz = unpack(_sampler, vec2(uu, vv));\n" +
                    "\t\t\tzzz = _shadow_coords.z / _shadow_coords.w;\n" +
                    "\t\t\tif(zz < zzz - 0.005) _shadow = min_diff;\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\treturn _shadow;\n" +
                    "}\n";
            // fog_factor grows linearly with the absolute clip-space depth. With fog_mul 1, a
            // depth of 24 gives 0.5 and halves the texture colour here, and from 48 onward the
            // texture term is zero.
            a += "void main(){\n";
            a += "\tfloat fog_factor = clamp(abs(out_position.z) / (48.0 * fog_mul), 0.0, 1.0);\n" +
                    "\tgl_FragColor = texture2D(sampler_texture_1, out_texture_coordinate) * (1.0 - fog_factor);\n";
            // Diffuse is N·L clamped to min_diff through max_diff, so surfaces facing away still
            // receive min_diff. Specular uses an exponent of 0.3 × 8 = 2.4 and is capped at
            // spec_max. Only light 1 contributes, and dividing by 1.0 leaves both sums unchanged.
            light_prog = "";
            light_prog += "\tvec3 diff_factor = vec3(0.0, 0.0, 0.0);\n";
            light_prog += "\tvec3 spec_factor = vec3(0.0, 0.0, 0.0);\n";
            light_prog += "\tvec3 L, diff, E, R, spec;\n";
            light_prog += "\tL = normalize(out_light_" + 1 + " - v);\n" +
                    "\tdiff = diff_color * max(dot(N,L), 0.0);\n" +
                    "\tdiff = clamp(diff, min_diff, max_diff);\n" +
                    "\tdiff_factor += diff / 1.0;\n" +
                    "\tE = normalize(-v);\n" +
                    "   R = normalize(-reflect(L,N));\n" +
                    "\tspec = vec3(1.0, 1.0, 1.0) * pow(max(dot(R,E), 0.0), 0.3 * SPEC_SHININESS);\n" +
                    "   spec = clamp(spec, 0.0, spec_max);\n" +
                    "\tspec_factor += spec / 1.0;\n";
            a += light_prog;

            // Order matters here: lighting scales the fogged texture and adds specular, the shadow
            // factor then darkens both, and fog colour is added last so it is neither lit nor
            // shadowed.
            a += "\tgl_FragColor.rgb = ((gl_FragColor.rgb * diff_factor) + spec_factor);\n";
            a += shadow_model;
            a += "\tgl_FragColor += vec4(fog_r, fog_g, fog_b, 0.0) * fog_factor;\n";
            // Alpha is forced to 1, so the output is opaque whatever the texture alpha or opacity.
            a += "\tgl_FragColor.a = 1.0;\n";
            a += "}\n";
            // Precision lines come first, and def and uni precede the body, so every uniform and
            // varying is declared before the functions that read it.
            result = "precision mediump float;\nprecision lowp int;\n" + def + uni + a;
            return result;
        }
        if (form == 3) {
            a = "#define SPEC_SHININESS 8.0\n";
            a += "uniform sampler2D sampler_texture_1, sampler_texture_2;\n";
            // from_y is subtracted from the v coordinate of both texture lookups in main, which
            // shifts where along v they sample.
            a += "uniform float from_y;\n";
            a += "const float spread = 1024.0;";
            a += "const vec2 poisson_disk_1 = vec2( -0.3527631, 0.1416009) / spread;";
            a += "const vec2 poisson_disk_2 = vec2( 0.4125137, 0.1109607) / spread;";
            a += "const vec2 poisson_disk_3 = vec2( -0.4528067, -0.5264733) / spread;";
            a += "const vec2 poisson_disk_4 = vec2( -0.8467462, -0.04159627) / spread;";
            a += "const vec2 poisson_disk_5 = vec2( -0.02207195, 0.660177) / spread;";
            a += "const vec2 poisson_disk_6 = vec2( 0.2539271, -0.4699351) / spread;";
            a += "const vec2 poisson_disk_7 = vec2( 0.8165025, -0.5218735) / spread;";
            a += "const vec2 poisson_disk_8 = vec2( -0.0533806, -0.973252) / spread;";
            a += "const vec2 poisson_disk_9 = vec2( 0.9966872, -0.04607931) / spread;";
            a += "const vec2 poisson_disk_10 = vec2( 0.4964008, 0.8613864) / spread;";
            a += "const vec2 poisson_disk_11 = vec2( -0.6809464, 0.6708443) / spread;";
            a += "const vec2 poisson_disk_12 = vec2( 0.8646415, 0.4654508) / spread;";
            a += "uniform float fog_mul, fog_r, fog_g, fog_b;\n";
            a += "uniform float opacity;\n";
            a += "uniform float min_diff, max_diff, spec_max;\n";
            a += "varying vec2 out_texture_coordinate;\n" +
                    "varying vec3 N;\n" +
                    "varying vec4 out_position;\n" +
                    "varying vec3 v;\n";
            a += "const vec3 diff_color = vec3(1.0, 1.0, 1.0);\n";
            a += c;
            shadow_model = "";
            shadow_road = "";
            if (shadow_count > 0)
                shadow_road += "\tfloat shadow = 1.0;\n";
            else
                shadow_road += "";
            for (int i = 1; i <= shadow_count; i++) {
                shadow_road += "\tshadow *= get_shadow_road(shadow_coords_" + i + ", sampler_texture_shadow_" + i + ");\n";
            }
            if (shadow_count > 0)
                shadow_road += "\tgl_FragColor.rgb = (gl_FragColor.rgb * shadow);\n";
            if (shadow_count > 0)
                shadow_model += "\tfloat shadow = 1.0;\n";
            else
                shadow_model += "";
            for (int i = 1; i <= shadow_count; i++) {
                shadow_model += "\tshadow *= get_shadow_model(shadow_coords_" + i + ", sampler_texture_shadow_" + i + ", out_light_1);\n";
            }
            if (shadow_count > 0)
                shadow_model += "\tgl_FragColor.rgb = (gl_FragColor.rgb * shadow);\n";
            a += "float get_shadow_model(vec4 _shadow_coords, sampler2D _sampler, vec3 _light){\n" +
                    "\tfloat zz = 0.0, zzz = 0.0;\n" +
                    "\tfloat sh = 1.0;\n" +
                    "\tif(_shadow_coords.w > 0.0){\n" +
                    "\t\tfloat uu = ((_shadow_coords.x / _shadow_coords.w) + 1.0) * 0.5;\n" +
                    "\t\tfloat vv = ((_shadow_coords.y / _shadow_coords.w) + 1.0) * 0.5;\n" +
                    "\t\tif((uu > 0.0) && (uu < 1.0) && (vv > 0.0) && (vv < 1.0)){\n" +
                    "\t\t\tvec3 L = normalize(_light - v);" +
                    "\t\t\tfloat bias = 0.005; float new_bias = clamp(bias * tan(acos(dot(N, L))), 0.0, bias * 2.0);" +
                    "\t\t\tzzz = (_shadow_coords.z / _shadow_coords.w) - new_bias;\n" +
                    "\t\t\tfloat sh_diff = (1.0 - min_diff) / 12.0;" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_1);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_2);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_3);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_4);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_5);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_6);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_7);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_8);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_9);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_10);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_11);if(zz < zzz){\tsh -= sh_diff;}" +
                    "zz = unpack(_sampler, vec2(uu, vv) + poisson_disk_12);if(zz < zzz){\tsh -= sh_diff;}";
            a += "\t\t}\n";
            a += "\t}\n";
            a += "\treturn sh;\n";
            a += "}\n";
            a += "float get_shadow_road(vec4 _shadow_coords, sampler2D _sampler){\n" +
                    "\tfloat zz = 0.0, zzz = 0.0;\n" +
                    "\tfloat _shadow = 1.0;\n" +
                    "\tif(_shadow_coords.w > 0.0){\n" +
                    "\t\tfloat uu = ((_shadow_coords.x / _shadow_coords.w) + 1.0) / 2.0;\n" +
                    "\t\tfloat vv = ((_shadow_coords.y / _shadow_coords.w) + 1.0) / 2.0;\n" +
                    "\t\tif((uu > 0.0) && (uu < 1.0) && (vv > 0.0) && (vv < 1.0)){\n" +
                    "\t\t\tzz = unpack(_sampler, vec2(uu, vv));\n" +
                    "\t\t\tzzz = _shadow_coords.z / _shadow_coords.w;\n" +
                    "\t\t\tif(zz < zzz - 0.005) _shadow = min_diff;\n" +
                    "\t\t}\n" +
                    "\t}\n" +
                    "\treturn _shadow;\n" +
                    "}\n";
            a += "void main(){\n";
            // opacity cross-fades the two textures. At 1 only sampler_texture_1 shows, and at 0.25
            // the mix is a quarter of texture 1 and three quarters of texture 2, both scaled by 1
            // - fog_factor. Fog here spans 128 units instead of 48.
            a += "\tfloat fog_factor = clamp(abs(out_position.z) / (128.0 * fog_mul), 0.0, 1.0);\n" +
                    "\tgl_FragColor = texture2D(sampler_texture_1, vec2(out_texture_coordinate.x, out_texture_coordinate.y - from_y)) * opacity * (1.0 - fog_factor);\n" +
                    "\tgl_FragColor += texture2D(sampler_texture_2, vec2(out_texture_coordinate.x, out_texture_coordinate.y - from_y)) * (1.0 - opacity) * (1.0 - fog_factor);\n";
            light_prog = "";
            light_prog += "\tvec3 diff_factor = vec3(0.0, 0.0, 0.0);\n";
            light_prog += "\tvec3 spec_factor = vec3(0.0, 0.0, 0.0);\n";
            light_prog += "\tvec3 L, diff, E, R, spec;\n";
            light_prog += "\tL = normalize(out_light_" + 1 + " - v);\n" +
                    "\tdiff = diff_color * max(dot(N,L), 0.0);\n" +
                    "\tdiff = clamp(diff, min_diff, max_diff);\n" +
                    "\tdiff_factor += diff / 1.0;\n" +
                    "\tE = normalize(-v);\n" +
                    "   R = normalize(-reflect(L,N));\n" +
                    "\tspec = vec3(1.0, 1.0, 1.0) * pow(max(dot(R,E), 0.0), 0.3 * SPEC_SHININESS);\n" +
                    "   spec = clamp(spec, 0.0, spec_max);\n" +
                    "\tspec_factor += spec / 1.0;\n";
            a += light_prog;

            a += "\tgl_FragColor.rgb = ((gl_FragColor.rgb * diff_factor) + spec_factor);\n";
            // This form appends the single-tap road shadow rather than the 12-tap model shadow.
            a += shadow_road;
            a += "\tgl_FragColor += vec4(fog_r, fog_g, fog_b, 0.0) * fog_factor;\n";
            a += "\tgl_FragColor.a = 1.0;\n";
            a += "}\n";
            result = "precision mediump float;\nprecision lowp int;\n" + def + uni + a;
            return result;
        }
        // Any form other than 2 or 3 falls through to an empty string.
        return "";
    }

    /**
     * Creates a pool of at most 16 simultaneous streams on the music stream and loads four
     * samples. SoundPool.load works asynchronously, so a play issued before a sample has finished
     * loading produces no sound.
     */
    public static void loadSounds(Activity mainActivity) {
        GameConfig.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        menuSoundHandle.soundId = GameConfig.soundPool.load(mainActivity, R.raw.sfx_menu, 1);
        GameConfig.lapSoundHandle.soundId = GameConfig.soundPool.load(mainActivity, R.raw.sfx_laptime, 1);
        GameConfig.collisionSoundHandle.soundId = GameConfig.soundPool.load(mainActivity, R.raw.sfx_collision, 1);
        GameConfig.speedSoundHandle.soundId = GameConfig.soundPool.load(mainActivity, R.raw.sfx_speed, 1);
    }

    /**
     * Plays at full volume on both channels with priority 0, no loop and normal rate. It does
     * nothing when sound effects are off or the pool has not been created.
     */
    public static void playSound(ViewState sound) {
        // A handle of -1 means the sound has no loaded sample. The stream id returned by play is
        // stored in streamId so that stopSound can stop it later.
        if (GameConfig.sfxEnabled && (GameConfig.soundPool != null) && (sound.soundId != -1))
            sound.streamId = GameConfig.soundPool.play(sound.soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Stops only the latest stream of the speed sound. A streamId of 0 means no stream, and
     * resetting it to 0 makes a second call do nothing. The other sounds play once without looping
     * and are left to finish.
     */
    public static void stopSound() {
        if (GameConfig.sfxEnabled && (GameConfig.soundPool != null) && (GameConfig.speedSoundHandle.soundId != -1)) {
            if (GameConfig.speedSoundHandle.streamId != 0) {
                GameConfig.soundPool.stop(GameConfig.speedSoundHandle.streamId);
                GameConfig.speedSoundHandle.streamId = 0;
            }
        }
    }

    /**
     * Hands every screen-quad program the same screen matrix m and the target's left and bottom
     * offsets, so each one sees the same reference m and later changes to m reach all of them.
     * Every program must be built before this is called: a missing one throws
     * NullPointerException.
     */
    public static void applyProjection(final int left, final int bottom, final float[] m) {
        // The six programs are each reached through the LightParams type, which exposes
        // projectionMatrix, offsetX and offsetY, so one local serves each assignment in turn.
        LightParams ltParams;
        ltParams = GameConfig.screenProgram;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        ltParams = GameConfig.colorProgram;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        ltParams = GameConfig.textRenderer;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        ltParams = GameConfig.spriteRenderer;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        ltParams = GameConfig.spriteProgram;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        ltParams = GameConfig.depthProgram;
        ltParams.projectionMatrix = m;
        ltParams.offsetX = left;
        ltParams.offsetY = bottom;
        // The lighting, shadow and terrain programs receive no screen values here; the getClass
        // calls only fail fast if one of them is still null.
        GameConfig.lightingProgram.getClass();
        GameConfig.shadowRenderer.getClass();
        GameConfig.terrainMesh.getClass();
    }

    /**
     * Returns null if reading fails. Every line, including the last, ends in '\n'. The stream is
     * closed either way.
     */
    public static String readRawResource(Activity mainActivity, int resource_id) {
        // openRawResource throws Resources.NotFoundException for an unknown id before the try
        // block, so that case is not turned into null.
        InputStream inputStream = mainActivity.getResources().openRawResource(resource_id);

        // No charset is given, so the reader decodes with the platform default charset.
        InputStreamReader inputStreamReader = new InputStreamReader(
                inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        String nextLine;
        StringBuilder body = new StringBuilder();
        try {
            // readLine strips the line terminator and '\n' is appended back, so CRLF input comes
            // back with plain '\n' endings.
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }

        return body.toString();
    }

    /**
     * Must run after largeScreen is set and before getLocalizedPreference, since it reads the
     * former for defaults and sets language for the latter. Each stored index is resolved to a
     * value string through getPreferenceValue, and Integer.parseInt throws NumberFormatException
     * if an entry is not an integer.
     */
    public static void loadPreferences(Activity mainActivity, SharedPreferences sharedPreferences) {
        remastered = sharedPreferences.getInt("remastered", 0);
        playerCount = sharedPreferences.getInt("player_cnt", 0);
        currentPlayer = sharedPreferences.getInt("player_current", 0);
        musicTrack = sharedPreferences.getInt("music_current_track", 0);
        musicMode = sharedPreferences.getInt("music_mode", 1);
        // The fps value is looked up and parsed twice, once for the sign test and once for the
        // division; for example, a value of 30 gives 1000/30 = 33 ms.
        if (Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "fps_limit", sharedPreferences.getInt("preferences_fps_limit_idx", 0))) > 0)
            frameDelayMs = (1000 / Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "fps_limit", sharedPreferences.getInt("preferences_fps_limit_idx", 0))));
        else
            frameDelayMs = 0;
        // The default index is 4 on large screens and 3 otherwise. The value at that index becomes
        // resolutionScale, and screenWidth and screenHeight become 320 and 180 times it.
        GameConfig.resolutionScale = Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "internal_size_multiplier", sharedPreferences.getInt("preferences_internal_size_multiplier_idx", largeScreen ? 4 : 3)));
        GameConfig.screenWidth = (320 * resolutionScale);
        GameConfig.screenHeight = (180 * resolutionScale);
        // shadowCount is parsed from the value array at the stored index, which defaults to 0.
        GameConfig.shadowCount = Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "shadow_cnt", sharedPreferences.getInt("preferences_shadow_cnt_idx", 0)));
        GameConfig.difficulty = sharedPreferences.getInt("difficulty", 2);
        // Sound effects are on only when the value parses to exactly 1; any other integer turns
        // them off.
        if (Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "sfx", sharedPreferences.getInt("preferences_sfx_idx", 0))) == 1)
            GameConfig.sfxEnabled = true;
        else
            GameConfig.sfxEnabled = false;

        // The default index is 1 on large screens and 0 otherwise, as the options screen shows it.
        if (Integer.parseInt(GameConfig.getPreferenceValue(mainActivity, "ingame_ui", sharedPreferences.getInt("preferences_ingame_ui_idx", largeScreen ? 1 : 0))) == 1)
            GameConfig.uiEnabled = true;
        else
            GameConfig.uiEnabled = false;

        // A stored fr or en takes precedence. Otherwise the device language is used if it is fr or
        // en, and en is used if not; for example, any other stored value on a device set to de
        // ends as en.
        String lang = getPreferenceValue(mainActivity, "lang", sharedPreferences.getInt("preferences_lang_idx", 0));
        String device_lang = Locale.getDefault().getLanguage();
        device_lang = device_lang.equals("fr") == true || device_lang.equals("en") == true ? device_lang : "en";
        if (lang.equals("fr") == true || lang.equals("en") == true)
            language = lang;
        else
            language = device_lang;
        String hash = sharedPreferences.getString("hash", null);
    }

}
