/*
 * Draws a horizontal bar, using the shared colour program, whose length follows alpha; start only
 * marks the bar as started.
 */
package app.game;

public final class HudBar {
    public boolean started;

    public HudBar() {
    }

    public static void drawBar(float alpha) {
        // The width truncates toward zero: alpha 0.5 on an 800-pixel view gives 400.
        int width = (int) (alpha * GameConfig.viewWidth);
        // The bar is centred vertically at y = (viewHeight - height) / 2 and spans alpha times
        // viewWidth.
        int height = GameConfig.padding * 4;
        int x = 0;
        int y = GameConfig.viewHeight - height;
        y /= 2;
        GameConfig.colorProgram.begin();
        GameConfig.colorProgram.drawQuad(x, y, width, height, GameConfig.lightBlue, 1.0F);
        GameConfig.colorProgram.end();
    }

    public final void start() {
        if (started) {
            return;
        } else {
            started = true;
            return;
        }
    }
}
