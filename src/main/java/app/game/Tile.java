/*
 * Holds one grid cell of a TileList: its bounds, four text labels, and an optional image texture
 * described by badgeId, badgeSize and delay. setBadge must come before TileList.layout, which
 * reserves image width from badgeSize. It must also come before TileList.advanceLoad, which loads
 * the texture only when badgeId is positive.
 */
package app.game;

public final class Tile {
    
    /**
     * Passed as the last argument of effect.loadTextureWrapped when the tile's texture is loaded.
     */
    public int delay;
    public int x;
    public int y;
    public int width;
    public int height;
    public final TextureLoader effect;
    public final TextLabel2[] buttons;
    public boolean disabled;
    public int badgeId;
    public int badgeSize;
    /**
     * Used by TileList.draw as the image height in rowHeight units.
     */
    public int badgeDirty;
    
    public static final int BUTTON_COUNT = 4;
    
    public Tile() {
        disabled = false;
        effect = new TextureLoader();
        delay = 2;
        buttons = new TextLabel2[BUTTON_COUNT];
        badgeId = 0;
        badgeDirty = 0;
        badgeSize = 0;
        for (int i=0; i<BUTTON_COUNT; i++) {
            buttons[i] = new TextLabel2();
        }
    }

    /**
     * scaleMode 2 hides a label in its normal colour, 3 shows it highlighted, and 4 hides it in
     * its selected colour. Any other mode leaves the label untouched.
     */
    public final void updateButtons() {
        for (int i=0; i<BUTTON_COUNT; i++) {
            TextLabel2 button = buttons[i];
            if (button.scaleMode==2) {
                button.setVisible(false);
                button.applyNormalColor();
            } else {
                if (button.scaleMode==3) {
                    button.setVisible(true);
                    button.applyHighlightColor();
                } else {
                    if (button.scaleMode==4) {
                        button.setVisible(false);
                        button.applySelectedColor();
                    }
                }
            }
        }
    }

    /**
     * Applies the same mode mapping as updateButtons at once; index must be 0 to 3. offsetX is
     * stored as textScale and baseSize as lineScale.
     */
    public final void setButton(int index, String text, int mode, float offsetX, int baseSize) {
        TextLabel2 button = buttons[index];
        button.lineScale = baseSize;
        button.textScale = offsetX;
        button.scaleMode = mode;
        button.text = text;
        button.align = 2;
        if (button.scaleMode==2) {
            button.setVisible(false);
            button.applyNormalColor();
        } else {
            if (button.scaleMode==3) {
                button.setVisible(true);
                button.applyHighlightColor();
            } else {
                if (button.scaleMode==4) {
                    button.setVisible(false);
                    button.applySelectedColor();
                }
            }
        }
    }

    public final void setBadge(int textureId, int size) {
        badgeId = textureId;
        badgeSize = size;
        badgeDirty = 1;
    }

    /**
     * The size is fixed at 1 rowHeight. The interval is passed to the texture loader in place of
     * the default delay of 2.
     */
    public final void setBadgeWithInterval(int textureId, int interval) {
        badgeId = textureId;
        badgeSize = 1;
        badgeDirty = 1;
        delay = interval;
    }
}
