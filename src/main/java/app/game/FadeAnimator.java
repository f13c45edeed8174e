package app.game;

/**
 * Two-phase timer: phase two runs first as a delay, then phase one drives alpha; both count down
 * from 60.
 */
public final class FadeAnimator {
    public int mode;
    public float phaseOneTime;
    public float phaseOneRate;
    public float phaseTwoTime;
    public float phaseTwoRate;
    public float alpha;

    public FadeAnimator() {
        alpha = 1.0F;
        phaseOneTime = 0.0F;
        phaseOneRate = 0.0F;
        phaseTwoTime = 0.0F;
        phaseTwoRate = 0.0F;
    }

    public final void reset() {
        phaseTwoRate = 0.0F;
        phaseTwoTime = 0.0F;
        phaseOneRate = 0.0F;
        phaseOneTime = 0.0F;
    }

    public final void start(int mode, float phaseOneFrames, float phaseTwoFrames) {
        this.mode = mode;
        phaseOneTime = 60F;
        // Rate per millisecond: 60 units over phaseOneFrames frames of about 16.7 ms, e.g. 30
        // frames gives 0.002, about 500 ms.
        phaseOneRate = 0.06F / phaseOneFrames;
        if (phaseTwoFrames > 0.0F) {
            phaseTwoTime = 60F;
            phaseTwoRate = 0.06F / phaseTwoFrames;
        } else {
            phaseTwoTime = 0.0F;
            // A zero phase-two time skips the delay on the first update; the large rate has no
            // effect then.
            phaseTwoRate = 100F;
        }
        if (mode == 1) {
            alpha = 0.0F;
        } else if (mode == 2) {
            alpha = 1.0F;
        }
    }

    /**
     * Returns 1 while delaying, 2 while fading, 3 on the update that finishes the fade, and 4 once
     * idle.
     */
    public final int update(long deltaTime) {
        if (phaseTwoTime > 0.0F) {
            phaseTwoTime -= phaseTwoRate * (float) deltaTime;
            if (phaseTwoTime <= 0.0F) {
                phaseTwoTime = 0.0F;
            }
            // Alpha stays unchanged during the delay phase.
            return 1;
        }
        if (phaseOneTime > 0.0F) {
            phaseOneTime -= phaseOneRate * (float) deltaTime;
            if (mode == 1) {
                alpha = 1.0F - phaseOneTime / 60F;
            } else if (mode == 2) {
                alpha = phaseOneTime / 60F;
            }
            // Clamping is needed because a large deltaTime can push phaseOneTime below zero.
            if (alpha > 1.0F) {
                alpha = 1.0F;
            } else if (alpha < 0.0F) {
                alpha = 0.0F;
            }
            if (phaseOneTime <= 0.0F) {
                phaseOneTime = 0.0F;
                return 3;
            }
            return 2;
        }
        return 4;
    }
}
