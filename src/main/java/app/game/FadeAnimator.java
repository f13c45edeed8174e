package app.game;

/**
 * Two-phase timer: a delay runs first, then the fade drives alpha; both count down from 60.
 */
public final class FadeAnimator {
    public int mode;
    public float fadeLeft;
    public float fadeRate;
    public float delayLeft;
    public float delayRate;
    public float alpha;

    public FadeAnimator() {
        alpha = 1.0F;
        fadeLeft = 0.0F;
        fadeRate = 0.0F;
        delayLeft = 0.0F;
        delayRate = 0.0F;
    }

    public final void reset() {
        delayRate = 0.0F;
        delayLeft = 0.0F;
        fadeRate = 0.0F;
        fadeLeft = 0.0F;
    }

    public final void start(int mode, float fadeSeconds, float delaySeconds) {
        this.mode = mode;
        fadeLeft = 60F;
        // Rate per millisecond: 60 units over fadeSeconds, e.g. 0.25 gives 0.24, so 250 ms.
        fadeRate = 0.06F / fadeSeconds;
        if (delaySeconds > 0.0F) {
            delayLeft = 60F;
            delayRate = 0.06F / delaySeconds;
        } else {
            delayLeft = 0.0F;
            // A zero delay skips the delay on the first update; the large rate has no
            // effect then.
            delayRate = 100F;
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
        if (delayLeft > 0.0F) {
            delayLeft -= delayRate * deltaTime;
            if (delayLeft <= 0.0F) {
                delayLeft = 0.0F;
            }
            // Alpha stays unchanged during the delay phase.
            return 1;
        }
        if (fadeLeft > 0.0F) {
            fadeLeft -= fadeRate * deltaTime;
            if (mode == 1) {
                alpha = 1.0F - fadeLeft / 60F;
            } else if (mode == 2) {
                alpha = fadeLeft / 60F;
            }
            // Clamping is needed because a large deltaTime can push fadeLeft below zero.
            if (alpha > 1.0F) {
                alpha = 1.0F;
            } else if (alpha < 0.0F) {
                alpha = 0.0F;
            }
            if (fadeLeft <= 0.0F) {
                fadeLeft = 0.0F;
                return 3;
            }
            return 2;
        }
        return 4;
    }
}
