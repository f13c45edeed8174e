package app.game;

public final class HudBar {
    public boolean started;

    public HudBar() {
    }

    public static void drawBar(float alpha) {
        int width = (int) (alpha * GameConfig.touchY);
        // The bar is centred vertically at y = (scrollOffset - height) / 2 and spans alpha times
        // touchY.
        int height = GameConfig.pauseState * 4;
        int x = 0;
        int y = GameConfig.scrollOffset - height;
        y /= 2;
        GameConfig.directionalLight.begin();
        GameConfig.directionalLight.drawQuad(x, y, width, height, GameConfig.lightBlue, 1.0F);
        GameConfig.directionalLight.end();
    }

    public final void start() {
        // Only the first call has any effect.
        if (started) {
            return;
        } else {
            started = true;
            System.currentTimeMillis();
            return;
        }
    }
}
