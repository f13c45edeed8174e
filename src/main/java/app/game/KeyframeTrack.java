/*
 * Stores the keyframes loaded for one animation and samples any channel at a given time. Only the
 * first count entries of keyframes are searched, so count must track the list's size.
 */
package app.game;

import java.util.Vector;

public final class KeyframeTrack {
    public int count = 0;
    public final Vector keyframes = new Vector();
    public final GameUtils helper = new GameUtils();

    /**
     * Takes the last matching keyframe in list order with time ≤ t, then the next matching one
     * after it, and interpolates linearly between them, which relies on each channel being stored
     * in time order. For example, keys (0, 2) and (10, 6) at t 5 give 4 + offset. With no later
     * key it holds the previous value, and with no key at or before t it returns only offset.
     */
    public final float interpolate(int index1, int index2, float t, float offset) {
        int idx = -1;
        for (int i = 0; i < count; i++) {
            if (((Keyframe) keyframes.get(i)).column != index1 || ((Keyframe) keyframes.get(i)).row != index2 || ((Keyframe) keyframes.get(i)).time > t || i <= idx) {
                continue;
            }
            idx = i;
        }
        if (idx != -1) {
            float prevTime = ((Keyframe) keyframes.get(idx)).time;
            float prevValue = ((Keyframe) keyframes.get(idx)).value;
            int nextIdx = -1;
            for (int i = idx + 1; i < count; i++) {
                if (((Keyframe) keyframes.get(i)).column != index1 || ((Keyframe) keyframes.get(i)).row != index2 || i <= nextIdx) {
                    continue;
                }
                nextIdx = i;
                break;
            }

            if (nextIdx != -1) {
                float nextTime = ((Keyframe) keyframes.get(nextIdx)).time;
                float nextValue = ((Keyframe) keyframes.get(nextIdx)).value;
                float factor = (t - prevTime) / (nextTime - prevTime);
                return prevValue + (nextValue - prevValue) * factor + offset;
            } else {
                return prevValue + offset;
            }
        }
        return offset;
    }
}
