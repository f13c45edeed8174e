/*
 * Loads per-sprite data named by a prefix and a 1-based index. sprites is an untyped array that
 * each method casts to KeyframeTrack[], TextureLoader[] or Phase[], so a method works only when
 * sprites holds that array type. spriteCount bounds every loop, and both constructors leave these
 * defaults.
 */
package app.game;

import android.app.Activity;

public final class SpriteBank {
    public int spriteCount = 0;
    public Object[] sprites = null;

    public SpriteBank(boolean flag) {
    }

    public SpriteBank() {
    }

    public void loadAnimations(Activity activity, String prefix) {
        for (int i = 0; i < spriteCount; i++) {
            KeyframeTrack keyframe = ((KeyframeTrack[]) sprites)[i];
            String suffix = prefix + "_" + (i + 1);
            keyframe.keyframes.clear();
            // Reads ani_<prefix>_<n>.bin; when the asset is missing, the track is left with its
            // keyframes cleared.
            byte data[] = keyframe.helper.readAsset(activity, "ani_" + suffix + ".bin");
            if (data == null) {
                continue;
            }
            keyframe.count = 0;
            // Skips a 6-byte header, then reads 16-byte records: int column, int row, float time,
            // float value.
            for (int offset = 6; data.length > offset; offset += 16) {
                Keyframe k = new Keyframe();
                k.column = GameUtils.readInt(data, offset);
                k.row = GameUtils.readInt(data, offset + 4);
                k.time = GameUtils.readFloat(data, offset + 8);
                k.value = GameUtils.readFloat(data, offset + 12);
                keyframe.keyframes.add(k);
                keyframe.count++;
            }
        }
    }

    public void loadTextures(Activity activity, String prefix) {
        for (int i = 0; i < spriteCount; i++) {
            ((TextureLoader[]) sprites)[i].release();
            TextureLoader atlas = ((TextureLoader[]) sprites)[i];
            // Looks up the drawable texture_<prefix>_<n> by name at run time.
            atlas.loadTextureWrapped(activity, activity.getResources().getIdentifier("texture_" + prefix + "_" + (i + 1), "drawable", activity.getPackageName()), 2);
        }
    }

    public void randomizeOffsets() {
        for (int i = 0; i < spriteCount; i++) {
            Phase p = ((Phase[]) sprites)[i];
            p.progress = 0.0F;
            // randomInt is inclusive, so this yields 0 to 1; a draw of 64 gives 0.5.
            p.offset = GameUtils.randomInt(0, 128) / 128F;
        }
    }
}
