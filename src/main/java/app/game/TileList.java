/*
 * Lays out tiles in rows and columns, scrolls them vertically, and slides the whole list sideways
 * on entry and exit. It also turns pointer and key input into a chosen tile index. init creates
 * the tiles and the row count, layout places them and restarts loading, and advanceLoad loads one
 * tile texture per call. draw, hitTest, handleKey and animate do nothing until tileIndex reaches
 * tileTotal.
 */
package app.game;

import android.app.Activity;

/**
 * Scrolling grid of {@link Tile} entries with animated entrance and exit,
 * pointer hit-testing, key navigation and incremental texture loading.
 */
public final class TileList {

    /**
     * Starts at 1. animate moves states 2 and 3 to the interactive state 4, and states 5 and 6 to
     * state 7.
     */
    public int state = 1;
    public Tile[] tiles = null;
    public int count;
    public int tileTotal;
    /**
     * Index of the next tile for advanceLoad; it equals tileTotal once every texture is loaded.
     */
    public int tileIndex;
    public float animProgress = 0.0f;
    /**
     * scrollOffset is the committed vertical shift and dragOffset the part from a drag in
     * progress. Their sum is used everywhere, and clampScroll keeps it between
     * height-contentHeight and 0.
     */
    public float scrollOffset;
    public float dragOffset;
    public int innerWidth;
    public int contentHeight;
    public int thumbSize;
    public int left;
    public int top;
    public int right;
    public int height;
    /**
     * -1 means no selection, and handleKey then picks the first or last tile. init does not reset
     * this field.
     */
    public int selected = 0;
    public int gap;
    public int baseLeft;
    public int baseTop;
    public int columns;
    public int rowCount;
    public boolean focused = false;

    public final void draw() {
        final float[] accent = GameConfig.lightBlue;

        if (tileIndex != tileTotal)
            return;

        // Only the stages 1 to 5 are drawn.
        int stage = GameState.indexOf(state);
        int scroll;
        switch (stage) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // After clamping the sum is zero or negative, so adding it to tile.y moves tiles
                // up.
                scroll = (int) (dragOffset + scrollOffset);
                break;
            default:
                return;
        }
        
        for (int ti=0; ti<count; ti++) {
            Tile tile = tiles[ti];
            
            //--- Skip tiles that are outside of view after scrolling
            if (tile.y+scroll>GameConfig.viewHeight || tile.y+tile.height+scroll<0)
                continue;
            
            //--- Draw selected tile highlight
            boolean focus = (ti == selected);
            final float anim = animProgress;
            final boolean motionActive = focused;
            // animProgress runs from -1 to 1, so every element is shifted horizontally by up to
            // one GameConfig.viewWidth. At 0 the list sits in place.
            final int wipe = (int) (GameConfig.viewWidth * anim);
            // Drawn before the background and inflated by padding on every side, so only an accent
            // border stays visible around the tile.
            if (focus) {
                final int inflate = GameConfig.padding;
                GameConfig.colorProgram.begin();
                GameConfig.colorProgram.drawQuad(
                        (tile.x-inflate)+wipe, tile.y-inflate+scroll, 
                        tile.width+inflate*2, tile.height+inflate*2, 
                        accent, 
                        1);
                GameConfig.colorProgram.end();
            }
            
            //--- Draw tile background
            GameConfig.colorProgram.begin();
            if (motionActive) {
                GameConfig.colorProgram.drawQuad(tile.x+wipe, tile.y+scroll, 
                        tile.width, tile.height, 
                        GameConfig.darkGreyTranslucent, 
                        1);
            } else {
                GameConfig.colorProgram.drawQuad(tile.x+wipe, tile.y+scroll, 
                        tile.width, tile.height, 
                        GameConfig.darkGrey, 
                        1);
            }
            GameConfig.colorProgram.end();

            //--- Draw tile image
            if (tile.badgeId>0) {
                GameConfig.spriteRenderer.enable(true);

                GameConfig.spriteRenderer.bindTexture(tile.effect.textureId);
                // The image size is badgeSize and badgeDirty scaled by rowHeight. setBadge and
                // setBadgeWithInterval both set badgeDirty to 1.
                GameConfig.spriteRenderer.draw(tile.x+wipe, tile.y+scroll, GameConfig.rowHeight*tile.badgeSize, GameConfig.rowHeight*tile.badgeDirty, 1);
                GameConfig.spriteRenderer.disableVertexArray();
            }

            //--- Draw tile buttons.
            for (int bi=0; bi<Tile.BUTTON_COUNT; bi++) {
                // Labels receive the slide and scroll offsets at render time rather than having
                // them in their stored positions.
                tile.buttons[bi].render(wipe, scroll);
            }
            
            //--- Draw tile cover
            if (tile.disabled) {
                // Drawn after the labels, so a disabled tile's text is covered too.
                GameConfig.colorProgram.begin();
                
                if (motionActive) {
                    GameConfig.colorProgram.drawQuad(tile.x+wipe, tile.y+scroll, 
                            tile.width, tile.height, 
                            GameConfig.lightGreyTranslucent, 
                            1);
                } else {
                    GameConfig.colorProgram.drawQuad(tile.x+wipe, tile.y+scroll, 
                            tile.width, tile.height, 
                            GameConfig.grey, 
                            1);
                }
                
                GameConfig.colorProgram.end();
            }
        }
        
        //--- Draw scroll bar
        if (contentHeight>height) {
            // The bar's x is left+right, past the tiles, which layout keeps within right minus two
            // paddings. Its top moves down by height*|scroll|/contentHeight. With height 400,
            // contentHeight 800 and scroll -200, it sits 100 below top and the thumb is 200 tall.
            GameConfig.colorProgram.begin();
            GameConfig.colorProgram.drawQuad((left+right)+(int)(GameConfig.viewWidth*animProgress), 
                    top-(int)(((float)height*(dragOffset+scrollOffset))/(float)contentHeight), 
                    GameConfig.padding, 
                    thumbSize, 
                    accent, 
                    1);
            GameConfig.colorProgram.end();
        }
    }

    /**
     * code is mapped through GameState.indexOf. Kind 3 replaces dragOffset with the total drag
     * distance and clamps it. Kinds 4 to 6 commit the drag into scrollOffset. Kind 1 commits it
     * and then looks for the tapped tile, whose index is returned; every other case returns -1.
     */
    public final int hitTest(int code, float touchX, float touchY, float dragging) {
        if (tileIndex != tileTotal)
            return -1;

        if (state != 4)
            return -1;

        int kind = GameState.indexOf(code);
        switch (kind) {
            case 3:
                dragOffset = dragging;
                clampScroll();
                return -1;

            case 4:
            case 5:
            case 6:
                scrollOffset += dragOffset;
                dragOffset = 0.0f;
                return -1;

            case 1:
                // handled below
                break;

            default:
                return -1;
        }
        scrollOffset += dragOffset;
        dragOffset = 0.0f;

        for (int ti = 0; ti < count; ti++) {
            Tile tile = tiles[ti];
            int scroll = (int) (dragOffset + scrollOffset);

            // Disabled tiles never count as hit, and the first matching tile in index order wins.
            int tapCode = (!tile.disabled
                    && touchX >= tile.x && touchX <= tile.x + tile.width
                    && touchY >= tile.y + scroll && touchY <= tile.y + tile.height + scroll)
                    ? 2 : 1;
            if (GameState.indexOf(tapCode) == 1) {
                return ti;
            }
        }
        return -1;
    }

    /**
     * Keys 5 and 4 step a whole row forward or back, keys 3 and 2 step one tile, and key 6 returns
     * the selection. Steps wrap to the other end, not to the same column: with 3 columns and 7
     * tiles, a row step from 5 lands on 0.
     */
    public final int handleKey(int keyCode) {
        if (tileIndex != tileTotal)
            return -1;

        if (state != 4)
            return -1;

        if (InputController.matchesKey(keyCode, 5)) {
            if (count >= 1) {
                if (selected == -1) {
                    selected = 0;
                } else {
                    selected += columns;
                    if (selected >= count) {
                        selected = 0;
                    }
                }
                snapToSelected();
            }
        } else if (InputController.matchesKey(keyCode, 4)) {
            if (count >= 1) {
                if (selected == -1) {
                    selected = count - 1;
                } else {
                    selected -= columns;
                    if (selected < 0) {
                        selected = count - 1;
                    }
                }
                snapToSelected();
            }
        } else if (InputController.matchesKey(keyCode, 3)) {
            if (count >= 1) {
                if (selected == -1) {
                    selected = 0;
                } else {
                    selected++;
                    if (selected >= count) {
                        selected = 0;
                    }
                }
                snapToSelected();
            }
        } else if (InputController.matchesKey(keyCode, 2)) {
            if (count >= 1) {
                if (selected == -1) {
                    selected = count - 1;
                } else {
                    selected--;
                    if (selected < 0) {
                        selected = count - 1;
                    }
                }
                snapToSelected();
            }
        } else if (InputController.matchesKey(keyCode, 6)) {
            // The disabled check stops covered tiles from being chosen by keyboard, just as
            // hitTest skips them. A selection left past the end by a shorter init picks nothing.
            if (selected!=-1 && selected<count && !tiles[selected].disabled) {
                return selected;
            }
        }

        return -1;
    }

    /**
     * The test reduces to state being 2 to 6. It is therefore also true in the settled state 4,
     * and false for 1, 7 and any other value.
     */
    public final boolean isAnimating() {
        return state != 1
            && state != 7
            && (state == 2
            || state == 3
            || state == 4
            || state == 5
            || state == 6);
    }
    
    /**
     * Loads one tile per call and releases that tile's previous texture first; tiles without a
     * badge are only released. Returns false while tiles remain, and true after the last one or
     * when the list is empty.
     */
    public final boolean advanceLoad(Activity activity) {
        //--- Is this instance all loaded? Then stop
        if (tileIndex!=tileTotal && tileTotal>=1) {
            Tile tile = tiles[tileIndex];

            tile.effect.release();
            if (tile.badgeId>0) {
                tile.effect.loadTextureWrapped(activity, tile.badgeId, tile.delay);
            }
        
            tileIndex++;
            if (tileIndex!=tileTotal) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scrolls only when the selected row falls outside the window |scroll| to |scroll|+height,
     * then puts the row's top at the view's top and clamps. The local top shadows the field and
     * holds the lower visible edge. Example: rowHeight 64, gap 2, 3 columns and selection 7 give a
     * row spanning 160 to 240. With scroll 0 and height 200 that row is cut off, so scrollOffset
     * becomes -160.
     */
    public final void snapToSelected() {
        float top = Math.abs(dragOffset+scrollOffset)+height;
        // The row pitch is rowHeight * (2*gap+1) / 4. For example, with rowHeight 64 and gap 2
        // it is 64*5/4 = 80.
        int endRow = (selected+columns)/columns*GameConfig.rowHeight;
        int startRow = selected/columns;
        startRow *= GameConfig.rowHeight;
        if (top<(2*gap+1)*endRow/4 || Math.abs(dragOffset+scrollOffset)>(2*gap+1)*startRow/4) {
            dragOffset = 0.0f;
            startRow = selected/columns;
            startRow *= GameConfig.rowHeight;
            scrollOffset = -((2*gap+1)*startRow/4);
            clampScroll();
        }
    }

    /**
     * Drops any drag and keeps the sum between height-contentHeight and 0. With contentHeight 256
     * and height 400, a sum of -10 fails the lower test. scrollOffset is first set to 144, then
     * pinned to 0 because the content is shorter than the view.
     */
    public final void clampScroll() {
        if (dragOffset+scrollOffset>0) {
            scrollOffset = 0.0f;
            dragOffset = 0.0f;
        } else {
            if ((int)(dragOffset+scrollOffset)+contentHeight<height) {
                scrollOffset = height-contentHeight;
                dragOffset = 0.0f;
                if (contentHeight<height) {
                    scrollOffset = 0.0f;
                }
            }
        }
    }

    /**
     * cols must be at least 1, since layout divides by it. rowCount rounds up, so 7 tiles in 3
     * columns make 3 rows. Every tile is replaced, so badges and labels must be set again.
     */
    public final void init(int tileCount, int vGap, int cols) {
        scrollOffset = 0.0f;
        dragOffset = 0.0f;
        thumbSize = 0;
        count = tileCount;
        gap = vGap;
        tiles = new Tile[count];
        for (int i=0; i<count; i++) {
            tiles[i] = new Tile();
        }
        tileTotal = count;
        tileIndex = 0;
        columns = cols;
        rowCount = (int) Math.ceil((float) count / cols);
    }

    /**
     * Must follow init and the tiles' setBadge calls, because each label's left inset depends on
     * badgeId and badgeSize.
     */
    public final void layout(int l, int t, int r, int h) {
        left = l;
        top = t;
        right = r;
        height = h;
        baseLeft = l;
        baseTop = t;
        // The inner width leaves room for the scroll bar, one padding on each side.
        innerWidth = right-(GameConfig.padding*2);
        
        int neededH = rowCount*GameConfig.rowHeight;
        // The content height is rows times the pitch plus a quarter rowHeight of padding. For
        // example, 3 rows at pitch 80 with rowHeight 64 give 240+16 = 256.
        neededH = neededH*(2*gap+1)/4+GameConfig.rowHeight/4;
        contentHeight = neededH;
        if (contentHeight<height) {
            thumbSize = height;
        } else {
            // The thumb is height squared over contentHeight, rounded up. When the content fits,
            // it spans the whole height.
            thumbSize = (int)Math.ceil((float)(height*height)/(float)contentHeight);
        }
        
        int pad = GameConfig.rowHeight/4;
        // Columns share the inner width with a gap of rowHeight/4 between them. Integer division
        // can leave a few pixels unused on the right.
        int cellW = (innerWidth-(columns-1)*pad)/columns;

        for (int i=0; i<count; i++) {
            int tileIndex = i;
            int row = tileIndex/columns;
            int offsetY = row*GameConfig.rowHeight;
            // Rows use the same pitch as snapToSelected, and stepY adds a quarter rowHeight of top
            // padding.
            offsetY = offsetY*(2*gap+1)/4;
            Tile tile = tiles[i];
            int originX = baseLeft;
            int colOffset = tileIndex%columns;
            // With rowHeight 64, pad is 16. An inner width of 400 with 3 columns gives cellW
            // (400-32)/3 = 122, so column 2 starts 276 to the right of baseLeft.
            int stepX = (cellW+pad)*colOffset;
            int stepY = baseTop+offsetY+pad;
            // The tile height is rowHeight*gap/2, which is less than the row pitch, so rows are
            // separated by empty space.
            int cellH = GameConfig.rowHeight*gap/2;
            TextLabel2[] buttons = tile.buttons;
            
            
            tile.x = originX+stepX;
            tile.y = stepY;
            tile.width = cellW;
            tile.height = cellH;
            
            // With glyphSize 32 the inset is 96/16/2 = 3.
            int textInset = (GameConfig.glyphSize*3)/16/2;
            int imgSize = 0;
            if (tile.badgeId>0) {
                imgSize = tile.badgeSize*GameConfig.rowHeight;
            }
            // Labels start after the inset and, when a badge is present, after badgeSize
            // rowHeights of image width.
            int leftEdge = tile.x+(textInset+imgSize);
            int cellWidth = tile.width-(textInset+imgSize);

            int btnTop = stepY;
            for (int bi=0; bi<Tile.BUTTON_COUNT; bi++) {
                TextLabel2 button = buttons[bi];
                button.x = leftEdge;
                button.y = btnTop;
                button.width = cellWidth;
                button.lastText = "";
                // Labels stack downward, each placed below the previous label's text height.
                btnTop += button.textHeight();
            }
        }
        
        // Restarts loading, so draw and input stay disabled until advanceLoad has passed over
        // every tile again.
        tileIndex = 0;
    }

    /**
     * Releases every tile texture and restarts loading, so advanceLoad must run again before the
     * list draws.
     */
    public final void reset() {
        for (int i=0; i<count; i++) {
            tiles[i].effect.release();
        }
        tileIndex = 0;
    }

    /**
     * Starts one view width to the left and slides in. updateButtons reapplies each label's
     * visibility and colour from its mode.
     */
    public final void beginEntering() {
        state = 2;
        animProgress = -1.0f;
        for (int i=0; i<count; i++) {
            tiles[i].updateButtons();
        }
    }

    /**
     * Starts one view width to the right and slides back to 0.
     */
    public final void beginLeaving() {
        state = 3;
        animProgress = 1.0f;
        for (int i=0; i<count; i++) {
            tiles[i].updateButtons();
        }
    }

    /**
     * Slides left from 0 until animProgress passes -1 and state becomes 7.
     */
    public final void prepareExit() {
        state = 5;
        animProgress = 0.0f;
    }

    /**
     * Slides right from 0 until animProgress passes 1 and state becomes 7.
     */
    public final void prepareEnter() {
        state = 6;
        animProgress = 0.0f;
    }

    /**
     * animProgress moves 0.06 per 16.666 ms, so a full slide of 1.0 takes about 278 ms. An
     * overshoot is clamped before the state switches. In state 4 only the label animations
     * advance.
     */
    public final void animate(long ms) {
        if (tileIndex != tileTotal) {
            return;
        }
        if (state == 4) {
            for (int t=0; t<count; t++) {
                Tile tile = tiles[t];
                for (int i=0; i<Tile.BUTTON_COUNT; i++) {
                    tile.buttons[i].anim.update(ms);
                }
            }
        } else {
            switch (state) {
                case 2:
                    animProgress += (0.06F*ms)/16.666F;
                    if (animProgress>0) {
                        animProgress = 0;
                        state = 4;
                    }
                    break;
                case 5:
                    animProgress -= (0.06F*ms)/16.666F;
                    if (animProgress<-1) {
                        animProgress = -1;
                        state = 7;
                    }
                    break;
                case 3:
                    animProgress -= (0.06F*ms)/16.666F;
                    if (animProgress<0) {
                        animProgress = 0;
                        state = 4;
                    }
                    break;
                case 6:
                    animProgress += (0.06F*ms)/16.666F;
                    if (animProgress>1) {
                        animProgress = 1;
                        state = 7;
                    }
                    break;
            }
        }
    }
    
}
