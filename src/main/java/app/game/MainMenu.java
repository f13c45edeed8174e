/*
 * Runs the home-screen menu: six tile menus (main, course, track, player, music, difficulty), a
 * title overlay and drifting cloud quads. create() builds the fixed menus once and calls reset(),
 * which rebuilds the player and music menus from the player count and the audio files found on
 * external storage; layout() then fills in labels and sizes. While loader.started is set, tick()
 * advances loading and advance() draws only a progress bar; afterwards tick() animates and
 * advance() draws the menus. handleKey() and handleTouch() route input by GameState.indexOf(state)
 * to a select method, which saves choices in shared preferences and requests a state through
 * nextState; the next advance() applies it via applyState().
 */
package app.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import fr.norletia.nightriders.R;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

/**
 * All state is held in public fields. Input routing and applyState() test the class from
 * GameState.indexOf(state), while advance() and tick() compare the raw values 2 and 9 directly.
 */
public final class MainMenu {
    /**
     * Set by selectCourse and selectTrack to the lowercase key of the chosen course or track, the
     * same key the label methods use; reset() clears it to empty.
     */
    public String theme = "";
    /**
     * The margins and menu size are in pixels. layout() computes them from the view size and
     * passes the same four values to every menu's layout().
     */
    public int marginX;
    public int marginY;
    public int menuWidth;
    public int menuHeight;
    /**
     * The raw current state. reset() sets it to 2, and only advance() and reset() change it.
     */
    public int state;
    /**
     * The value 1 means no change is pending. advance() copies any other value into state,
     * restores 1 and then calls applyState(), so each request is applied once.
     */
    public int nextState;
    /**
     * Records which kind of exit led to the nextState 9 request: 6 for a course, 7 for a track, 3
     * from player tile 1 and 2 from main item 5.
     */
    public int subState = 1;
    /**
     * Main items 6 and 7 set this to 11 and 10 without touching nextState or starting any menu
     * animation.
     */
    public int pendingState = 1;
    /**
     * Opened in create() and read for player names, best times and track lock flags.
     */
    public SharedPreferences prefs;
    /**
     * Its started flag gates the class. create() and layout() set it, and tick() clears it once
     * every menu has finished loading. While it is set, input is refused and only the progress bar
     * is drawn.
     */
    public final HudBar loader = new HudBar();
    public final TextureLoader title = new TextureLoader();
    public final TextureLoader remastered = new TextureLoader();
    /**
     * Drives the intro fade of the title overlay. advance() uses its alpha for the overlay, and
     * tick() chains its phases.
     */
    public final FadeAnimator sky = new FadeAnimator();
    public final TileList mainMenu = new TileList();
    public final TileList courseMenu = new TileList();
    public final TileList trackMenu = new TileList();
    public final TileList playerMenu = new TileList();
    public final TileList musicMenu = new TileList();
    public final TileList difficultyMenu = new TileList();
    /**
     * Holds six Phase sprites created in create(). Each sprite's progress runs from 0 past 1
     * before it wraps, and its offset is rerolled on each wrap.
     */
    public final SpriteBank clouds = new SpriteBank();
    /**
     * Once this fade reports 3 while state is 9, tick() requests state 10.
     */
    public final FadeAnimator fade = new FadeAnimator();
    /**
     * Shared by every select method and by tick(); each change is followed by commit() so it is
     * written straight away.
     */
    public SharedPreferences.Editor editor;

    /**
     * Draws one frame, then applies any pending state change. It returns applyState()'s result
     * when a change was applied and false otherwise.
     */
    public final boolean advance() {
        if (this.loader.started) {
            // Loading progress summed over all menus
            float xPos = (float) (this.mainMenu.tileIndex + this.courseMenu.tileIndex + this.trackMenu.tileIndex + this.playerMenu.tileIndex + this.musicMenu.tileIndex + this.difficultyMenu.tileIndex);
            // The bar shows tiles loaded over tiles in total; for example, 10 loaded out of 40
            // draws the bar at 0.25.
            float xPos2 = (float) (this.mainMenu.tileTotal + this.courseMenu.tileTotal + this.trackMenu.tileTotal + this.playerMenu.tileTotal + this.musicMenu.tileTotal + this.difficultyMenu.tileTotal);
            HudBar.drawBar(xPos / xPos2);
        } else {
            int d;
            float x;
            float y;
            Phase element;
            // Clouds are not drawn in state 9. Each quad's alpha is 1 - progress, so a cloud fades
            // as it advances. Its colour is teamColors at the same index, so that array needs at
            // least spriteCount entries.
            if (this.state != 9 && this.clouds.spriteCount > 0) {
                GameConfig.colorProgram.begin();
                for (d = 0; d < this.clouds.spriteCount; d++) {
                    // The offset is scaled by viewHeight and the progress by twice viewWidth. On a
                    // 1280-wide view, progress 0.5 therefore gives 1280.
                    x = GameConfig.viewHeight;
                    y = GameConfig.viewWidth * 2.0f;
                    element = ((Phase[]) this.clouds.sprites)[d];
                    GameConfig.colorProgram.drawQuad(0, (int) (x * element.offset), (int) (y * element.progress), GameConfig.rowHeight / 2, GameConfig.teamColors[d], 1.0f - element.progress);
                }
                GameConfig.colorProgram.end();
            }
            // The title overlay is only drawn in state 2. Its height is viewWidth * 9/16, and it is
            // centred vertically against viewHeight. For example, viewWidth 1280 gives a height of
            // 720, and with viewHeight 800 it sits at y 40.
            if (this.state == 2) {
                GameConfig.spriteRenderer.enable(true);
                int newHeight = (int) ((GameConfig.viewWidth * 9.0f) / 16.0f);
                int newY = (GameConfig.viewHeight - newHeight) / 2;
                // Value 0 shows the remastered texture and any other value shows the title
                // texture. tick() sets the value to 1 after the first intro reaches the main menu,
                // so the remastered art only appears before that.
                if (GameConfig.remastered == 0) {
                    GameConfig.spriteRenderer.bindTexture(this.remastered.textureId);
                } else {
                    GameConfig.spriteRenderer.bindTexture(this.title.textureId);
                }
                GameConfig.spriteRenderer.draw(0, newY, GameConfig.viewWidth, newHeight, this.sky.alpha);
                GameConfig.spriteRenderer.disableVertexArray();
            }
            // All six menus are drawn every frame, whatever the state.
            this.mainMenu.draw();
            this.courseMenu.draw();
            this.trackMenu.draw();
            this.playerMenu.draw();
            this.musicMenu.draw();
            this.difficultyMenu.draw();
        }
        // This check also runs while loading, so a state requested during loading is still applied
        // here.
        if (this.nextState == 1) {
            return false;
        }
        this.state = this.nextState;
        this.nextState = 1;
        return applyState();
    }

    /**
     * Course tiles 1 to 4 set the theme key, set subState 6, start the course menu's exit and
     * request state 9. Tile 0 requests state 3 and calls mainMenu.beginEntering(). Any other index
     * returns false, but only after the sound has played and selected has been stored.
     */
    public final boolean selectCourse(int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.courseMenu.selected = idx;
        if (idx == 1) {
            this.theme = "beginner";
            this.subState = 6;
            this.courseMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 2) {
            this.theme = "intermediate";
            this.subState = 6;
            this.courseMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 3) {
            this.theme = "advanced";
            this.subState = 6;
            this.courseMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 4) {
            this.theme = "ultimate";
            this.subState = 6;
            this.courseMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx != 0) {
            return false;
        } else {
            this.nextState = 3;
            this.courseMenu.prepareEnter();
            this.mainMenu.beginEntering();
            return true;
        }
    }

    /**
     * Tiles 1 to 4 store difficulty idx - 1 (tile 3 gives 2), save it as "difficulty" and refresh
     * the labels, staying on this menu. Tile 0 goes back. Other indexes return false.
     */
    public final boolean selectDifficulty(Activity act, int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.difficultyMenu.selected = idx;
        if (idx >= 1 && idx <= 4) {
            GameConfig.difficulty = idx - 1;
            this.editor.putInt("difficulty", GameConfig.difficulty);
            this.editor.commit();
            updateDifficultyLabels(act);
            return true;
        } else if (idx != 0) {
            return false;
        } else {
            this.nextState = 3;
            this.difficultyMenu.prepareEnter();
            this.mainMenu.beginEntering();
            return true;
        }
    }

    /**
     * Key input is routed by GameState.indexOf(state), not by the raw state value. Key 4, or whatever
     * matches input 7, is treated as back from every submenu. On the main menu, key 4 only plays
     * the click sound and returns false, so the caller handles it.
     */
    public final boolean handleKey(Activity act, int key) {
        ViewState clickSound = GameConfig.menuSoundHandle;
        // No key is handled while loading. Returning false reports it as unhandled.
        if (this.loader.started) {
            return false;
        }
        // This local shadows the field and holds the class, not the raw value. The select methods
        // still read and write this.nextState.
        int state = GameState.indexOf(this.state);
        int index;
        if (state == 2) {
            if (key == 4) {
                GameConfig.playSound(clickSound);
                return false;
            }
            // A result of -1 means the key chose no tile. Any other result is a tile index passed
            // to the matching select method.
            index = this.mainMenu.handleKey(key);
            if (index != -1) {
                return selectMainItem(index);
            }
            return false;
        } else if (state == 4) {
            if (key == 4 || InputController.matchesKey(key, 7)) {
                GameConfig.playSound(clickSound);
                this.nextState = 3;
                this.courseMenu.prepareEnter();
                this.mainMenu.beginEntering();
                return true;
            }
            index = this.courseMenu.handleKey(key);
            if (index != -1) {
                return selectCourse(index);
            }
            return false;
        } else if (state == 3) {
            if (key == 4 || InputController.matchesKey(key, 7)) {
                GameConfig.playSound(clickSound);
                this.nextState = 3;
                this.trackMenu.prepareEnter();
                this.mainMenu.beginEntering();
                return true;
            }
            index = this.trackMenu.handleKey(key);
            if (index != -1) {
                return selectTrack(index);
            }
            return false;
        } else if (state == 5) {
            if (key == 4 || InputController.matchesKey(key, 7)) {
                GameConfig.playSound(clickSound);
                this.nextState = 3;
                this.playerMenu.prepareEnter();
                this.mainMenu.beginEntering();
                return true;
            }
            index = this.playerMenu.handleKey(key);
            if (index != -1) {
                // selectPlayer and selectMusic return nothing, so any tile chosen here counts as
                // handled.
                selectPlayer(act, index);
                return true;
            }
            return false;
        } else if (state == 6) {
            if (key == 4 || InputController.matchesKey(key, 7)) {
                GameConfig.playSound(clickSound);
                this.nextState = 3;
                this.musicMenu.prepareEnter();
                this.mainMenu.beginEntering();
                return true;
            }
            index = this.musicMenu.handleKey(key);
            if (index != -1) {
                selectMusic(act, index);
                return true;
            }
            return false;
        } else if (state != 7) {
            return false;
        } else {
            if (key == 4 || InputController.matchesKey(key, 7)) {
                GameConfig.playSound(clickSound);
                this.nextState = 3;
                this.difficultyMenu.prepareEnter();
                this.mainMenu.beginEntering();
                return true;
            }
            index = this.difficultyMenu.handleKey(key);
            if (index != -1) {
                return selectDifficulty(act, index);
            }
            return false;
        }
    }

    /**
     * Tile 0 goes back. Tile 1 sets musicMode 0, tile 2 sets musicMode 2 and tile 3 sets musicMode
     * 1 with track 0. Each change is saved as "music_mode", plus "music_current_track" in mode 1,
     * and then the labels are refreshed.
     */
    public final void selectMusic(Activity act, int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.musicMenu.selected = idx;
        if (idx == 0) {
            this.nextState = 3;
            this.musicMenu.prepareEnter();
            this.mainMenu.beginEntering();
        } else if (idx == 1) {
            GameConfig.musicMode = 0;
            this.editor.putInt("music_mode", 0);
            this.editor.commit();
            updateMusicLabels(act);
        } else if (idx == 2) {
            GameConfig.musicMode = 2;
            this.editor.putInt("music_mode", 2);
            this.editor.commit();
            updateMusicLabels(act);
        } else if (idx == 3) {
            GameConfig.musicMode = 1;
            GameConfig.musicTrack = 0;
            this.editor.putInt("music_mode", 1);
            this.editor.putInt("music_current_track", GameConfig.musicTrack);
            this.editor.commit();
            updateMusicLabels(act);
        } else {
            GameConfig.musicMode = 1;
            // Tile n from 4 up gives track n - 3, so tile 4 is track 1. updateMusicLabels maps
            // track t to GameGlobals.sounds index t - 1, so track 1 is the first file.
            GameConfig.musicTrack = idx - 3;
            this.editor.putInt("music_mode", 1);
            this.editor.putInt("music_current_track", GameConfig.musicTrack);
            this.editor.commit();
            updateMusicLabels(act);
        }
    }

    /**
     * Tile 1 sets subState 3, requests state 9 and starts the player menu's exit. Tile 0 goes
     * back. Tile n from 2 up makes player n - 1 current, so tile 2 is player 1, and saves it as
     * "player_current".
     */
    public final void selectPlayer(Activity act, int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.playerMenu.selected = idx;
        if (idx == 1) {
            this.subState = 3;
            this.nextState = 9;
            this.playerMenu.prepareExit();
        } else if (idx == 0) {
            this.nextState = 3;
            this.playerMenu.prepareEnter();
            this.mainMenu.beginEntering();
        } else {
            GameConfig.currentPlayer = idx - 1;
            // This also reruns every course and track label, because their gaps and track locks
            // depend on currentPlayer.
            updatePlayerLabels(act);
            this.editor.putInt("player_current", GameConfig.currentPlayer);
            this.editor.commit();
        }
    }

    /**
     * Items 0 to 4 each request the state of one submenu, start the main menu's exit and call
     * beginLeaving on that submenu: 0 player (6), 1 difficulty (8), 2 music (7), 3 course (5) and
     * 4 track (4). Item 5 requests state 9 with subState 2.
     */
    public final boolean selectMainItem(int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.mainMenu.selected = idx;
        if (idx == 0) {
            this.nextState = 6;
            this.mainMenu.prepareExit();
            this.playerMenu.beginLeaving();
            return true;
        } else if (idx == 1) {
            this.nextState = 8;
            this.mainMenu.prepareExit();
            this.difficultyMenu.beginLeaving();
            return true;
        } else if (idx == 2) {
            this.nextState = 7;
            this.mainMenu.prepareExit();
            this.musicMenu.beginLeaving();
            return true;
        } else if (idx == 3) {
            this.nextState = 5;
            this.mainMenu.prepareExit();
            this.courseMenu.beginLeaving();
            return true;
        } else if (idx == 4) {
            this.nextState = 4;
            this.mainMenu.prepareExit();
            this.trackMenu.beginLeaving();
            return true;
        } else if (idx == 5) {
            this.subState = 2;
            this.nextState = 9;
            this.mainMenu.prepareExit();
            return true;
        } else if (idx == 6) {
            // Items 6 and 7 change only pendingState, so the menus stay where they are. Both still
            // count as handled.
            this.pendingState = 11;
            return true;
        } else if (idx != 7) {
            return false;
        } else {
            this.pendingState = 10;
            return true;
        }
    }

    /**
     * Mirrors handleKey(), but uses each menu's hitTest. There is no back-key branch, so on touch
     * a submenu is left only through its tile 0.
     */
    public final boolean handleTouch(Activity act, int action, float x, float y, float pressure) {
        if (this.loader.started) {
            return false;
        }
        int state = GameState.indexOf(this.state);
        int index;
        if (state == 2) {
            index = this.mainMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                return selectMainItem(index);
            }
            return false;
        } else if (state == 4) {
            index = this.courseMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                return selectCourse(index);
            }
            return false;
        } else if (state == 3) {
            index = this.trackMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                return selectTrack(index);
            }
            return false;
        } else if (state == 5) {
            index = this.playerMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                selectPlayer(act, index);
                return true;
            }
            return false;
        } else if (state == 6) {
            index = this.musicMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                selectMusic(act, index);
                return true;
            }
            return false;
        } else if (state != 7) {
            return false;
        } else {
            index = this.difficultyMenu.hitTest(action, x, y, pressure);
            if (index != -1) {
                return selectDifficulty(act, index);
            }
            return false;
        }
    }

    /**
     * Tiles 1 to 10 set the theme key, set subState 7, start the track menu's exit and request
     * state 9. Tile 0 goes back. Other indexes return false.
     */
    public final boolean selectTrack(int idx) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        this.trackMenu.selected = idx;
        // Each key here must match the env passed to setTrackLabel for the same tile in
        // updatePlayerLabels; for example, tile 3 uses "night" in both.
        if (idx == 1) {
            this.theme = "nature";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 2) {
            this.theme = "desert";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 3) {
            this.theme = "night";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 4) {
            this.theme = "metropole";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 5) {
            this.theme = "sakura";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 6) {
            this.theme = "canyon";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 7) {
            this.theme = "dawn";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 8) {
            this.theme = "dark";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 9) {
            this.theme = "beach";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx == 10) {
            this.theme = "light";
            this.subState = 7;
            this.trackMenu.prepareExit();
            this.nextState = 9;
            return true;
        } else if (idx != 0) {
            return false;
        } else {
            this.nextState = 3;
            this.trackMenu.prepareEnter();
            this.mainMenu.beginEntering();
            return true;
        }
    }

    /**
     * Starts loading, opens preferences and builds the main (8 tiles), course (5), track (11) and
     * difficulty (5) menus with their badges and six cloud sprites. Labels are filled in later by
     * layout().
     */
    public final void create(Activity act) {
        int i;
        this.loader.start();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(act);
        this.editor = this.prefs.edit();
        // The tile count given to init must cover every tiles[] index set below, here 0 to 7.
        this.mainMenu.init(8, 2, 1);
        this.mainMenu.focused = true;
        this.mainMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_player, 1);
        this.mainMenu.tiles[1].setBadgeWithInterval(R.drawable.icon_difficulty, 1);
        this.mainMenu.tiles[2].setBadgeWithInterval(R.drawable.icon_music, 1);
        this.mainMenu.tiles[3].setBadgeWithInterval(R.drawable.icon_courses, 1);
        this.mainMenu.tiles[4].setBadgeWithInterval(R.drawable.icon_tracks, 1);
        this.mainMenu.tiles[5].setBadgeWithInterval(R.drawable.icon_options, 1);
        this.mainMenu.tiles[6].setBadgeWithInterval(R.drawable.icon_remastered, 2);
        this.mainMenu.tiles[7].setBadgeWithInterval(R.drawable.icon_web, 1);
        this.courseMenu.init(5, 2, 1);
        this.courseMenu.focused = true;
        this.courseMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        this.courseMenu.tiles[1].setBadge(R.drawable.course_icon_beginner, 4);
        this.courseMenu.tiles[2].setBadge(R.drawable.course_icon_intermediate, 4);
        this.courseMenu.tiles[3].setBadge(R.drawable.course_icon_advanced, 4);
        this.courseMenu.tiles[4].setBadge(R.drawable.course_icon_ultimate, 4);
        this.trackMenu.init(11, 2, 1);
        this.trackMenu.focused = true;
        this.trackMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        // The icon numbers do not follow tile order. Reordering tiles needs matching changes in
        // selectTrack and in the setTrackLabel calls.
        this.trackMenu.tiles[1].setBadge(R.drawable.road_icon_2, 2);
        this.trackMenu.tiles[2].setBadge(R.drawable.road_icon_5, 2);
        this.trackMenu.tiles[3].setBadge(R.drawable.road_icon_4, 2);
        this.trackMenu.tiles[4].setBadge(R.drawable.road_icon_6, 2);
        this.trackMenu.tiles[5].setBadge(R.drawable.road_icon_7, 2);
        this.trackMenu.tiles[6].setBadge(R.drawable.road_icon_3, 2);
        this.trackMenu.tiles[7].setBadge(R.drawable.road_icon_9, 2);
        this.trackMenu.tiles[8].setBadge(R.drawable.road_icon_1, 2);
        this.trackMenu.tiles[9].setBadge(R.drawable.road_icon_8, 2);
        this.trackMenu.tiles[10].setBadge(R.drawable.road_icon_10, 2);
        this.difficultyMenu.init(5, 2, 1);
        this.difficultyMenu.focused = true;
        this.difficultyMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        this.difficultyMenu.tiles[1].setBadgeWithInterval(R.drawable.icon_difficulty_1, 1);
        this.difficultyMenu.tiles[2].setBadgeWithInterval(R.drawable.icon_difficulty_2, 1);
        this.difficultyMenu.tiles[3].setBadgeWithInterval(R.drawable.icon_difficulty_3, 1);
        this.difficultyMenu.tiles[4].setBadgeWithInterval(R.drawable.icon_difficulty_4, 1);
        // advance() and tick() cast sprites to Phase[] and loop to spriteCount, so the array must
        // be a Phase array at least this long.
        this.clouds.spriteCount = 6;
        this.clouds.sprites = new Phase[6];
        for (i = 0; i < this.clouds.spriteCount; i++) {
            ((Phase[]) this.clouds.sprites)[i] = new Phase();
        }
        this.clouds.randomizeOffsets();
        // reset() builds the player and music menus, whose sizes depend on counts that can change,
        // so it runs last and can also be called on its own.
        reset();
    }

    /**
     * Sizes the menus to a 10% horizontal and a 15% vertical margin on each side. For example,
     * with viewWidth 1000 and viewHeight 600, the menu area is 800 by 420 starting at (100, 90).
     * This assumes reset() has already sized the player and music menus to the current counts.
     */
    public final void layout(Activity act) {
        // Restarting the loader makes tick() run advanceLoad on every menu again and reload both
        // textures. Input and normal drawing pause until that finishes.
        this.loader.start();
        this.marginX = (int) (GameConfig.viewWidth * 0.1f);
        this.marginY = (int) (GameConfig.viewHeight * 0.15f);
        this.menuWidth = (int) (GameConfig.viewWidth - (GameConfig.viewWidth * 0.2f));
        this.menuHeight = (int) (GameConfig.viewHeight - (GameConfig.viewHeight * 0.3f));
        // setButton's first argument is the text slot: slot 0 holds names and slot 1 holds help or
        // status lines throughout this class.
        updatePlayerLabels(act);
        this.mainMenu.tiles[0].setButton(0, GameUtils.getStringResource(act, "home_player"), 2, 1.0f, 1);
        this.mainMenu.tiles[1].setButton(0, GameUtils.getStringResource(act, "home_difficulty"), 2, 1.0f, 1);
        this.mainMenu.tiles[2].setButton(0, GameUtils.getStringResource(act, "home_music"), 2, 1.0f, 1);
        this.mainMenu.tiles[3].setButton(0, GameUtils.getStringResource(act, "home_course"), 2, 1.0f, 1);
        this.mainMenu.tiles[3].setButton(1, GameUtils.getStringResource(act, "home_course_help"), 3, 1.0f, 1);
        this.mainMenu.tiles[4].setButton(0, GameUtils.getStringResource(act, "home_track"), 2, 1.0f, 1);
        this.mainMenu.tiles[4].setButton(1, GameUtils.getStringResource(act, "home_track_help"), 3, 1.0f, 1);
        this.mainMenu.tiles[5].setButton(0, GameUtils.getStringResource(act, "home_options"), 2, 1.0f, 1);
        this.mainMenu.tiles[6].setButton(0, GameUtils.getStringResource(act, "ad1"), 2, 1.0f, 1);
        this.mainMenu.tiles[6].setButton(1, GameUtils.getStringResource(act, "ad1_sub"), 3, 1.0f, 1);
        this.mainMenu.tiles[7].setButton(0, "© Copyright 2013-2024 studio.example", 2, 1.0f, 1);
        this.mainMenu.tiles[7].setButton(1, GameUtils.getStringResource(act, "visit"), 3, 1.0f, 1);
        this.mainMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
        this.courseMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
        this.trackMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
        this.playerMenu.tiles[1].setButton(0, GameUtils.getStringResource(act, "player_create"), 2, 1.0f, 1);
        // Player tiles start at index 2. Player n's name comes from "player_name_n", or "?" if
        // unset. With playerCount 3, tiles 2, 3 and 4 get players 1 to 3.
        int index = 0;
        while (index < GameConfig.playerCount) {
            index++;
            String name = this.prefs.getString("player_name_" + index, "?");
            this.playerMenu.tiles[index + 1].setButton(0, name, 2, 1.0f, 1);
        }
        this.playerMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
        // Music tile 0 keeps its return badge but shows the help text. Tile 3 is the fixed track,
        // and file names fill tiles from 4 up.
        this.musicMenu.tiles[0].setButton(0, GameUtils.getStringResource(act, "tip"), 2, 1.0f, 1);
        this.musicMenu.tiles[0].setButton(1, GameUtils.getStringResource(act, "music_help"), 3, 1.0f, 2);
        this.musicMenu.tiles[1].setButton(0, GameUtils.getStringResource(act, "music_none"), 2, 1.0f, 1);
        this.musicMenu.tiles[2].setButton(0, GameUtils.getStringResource(act, "music_random"), 2, 1.0f, 1);
        this.musicMenu.tiles[3].setButton(0, "Ride the Night", 2, 1.0f, 1);
        for (index = 0; index < GameGlobals.sounds.size(); index++) {
            this.musicMenu.tiles[index + 4].setButton(0, (String) GameGlobals.sounds.get(index), 2, 1.0f, 1);
        }
        updateMusicLabels(act);
        this.musicMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
        this.difficultyMenu.tiles[1].setButton(0, GameUtils.getStringResource(act, "difficulty_veryeasy"), 2, 1.0f, 1);
        this.difficultyMenu.tiles[2].setButton(0, GameUtils.getStringResource(act, "difficulty_easy"), 2, 1.0f, 1);
        this.difficultyMenu.tiles[3].setButton(0, GameUtils.getStringResource(act, "difficulty_normal"), 2, 1.0f, 1);
        this.difficultyMenu.tiles[4].setButton(0, GameUtils.getStringResource(act, "difficulty_hard"), 2, 1.0f, 1);
        updateDifficultyLabels(act);
        this.difficultyMenu.layout(this.marginX, this.marginY, this.menuWidth, this.menuHeight);
    }

    public final void reset() {
        this.state = 2;
        this.nextState = 1;
        this.sky.reset();
        this.sky.alpha = 0.0f;
        // This is phase 1 of the intro. In tick(), its end starts phase 2, and the end of phase 2
        // in state 2 brings in the main menu.
        this.sky.start(1, 0.5f, 0.5f);
        this.theme = "";
        this.playerMenu.init(GameConfig.playerCount + 2, 2, 1);
        this.playerMenu.focused = true;
        this.playerMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        this.playerMenu.tiles[1].setBadgeWithInterval(R.drawable.icon_new_player, 1);
        Vector sounds = GameGlobals.sounds;
        sounds.clear();
        GameGlobals.soundEnabled = false;
        // Collect playable audio files from the music folder on external storage
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/nightriders/music/");
        File[] files = dir.listFiles();
        if (files != null) {
            // Files are sorted before filtering, so the music tiles follow FileNameComparator's
            // order.
            Arrays.sort(files, new FileNameComparator());
            for (int i = 0; i < files.length; i++) {
                // The extension test runs on a copy lowercased with the default locale, so
                // "SONG.MP3" passes, but the name is stored as found.
                String name = files[i].getName().toLowerCase(Locale.getDefault());
                if (name.endsWith(".mp3") || name.endsWith(".m4a") || name.endsWith(".wav") || name.endsWith(".aac") || name.endsWith(".mp4") || name.endsWith(".ogg") || name.endsWith(".flac")) {
                    sounds.add(files[i].getName());
                }
            }
        }
        // If the folder is missing or unreadable, listFiles returns null and the music menu gets
        // only its 4 fixed tiles.
        this.musicMenu.init(GameGlobals.sounds.size() + 4, 2, 1);
        this.musicMenu.focused = true;
        this.musicMenu.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        this.musicMenu.tiles[1].setBadgeWithInterval(R.drawable.icon_mute, 1);
        this.musicMenu.tiles[2].setBadgeWithInterval(R.drawable.icon_random, 1);
        this.clouds.randomizeOffsets();
        // The result is ignored here; applyState() runs for its side effects on the class of state
        // 2.
        applyState();
    }

    /**
     * Class 8 restarts fade and returns false. Class 9 releases both textures, resets all six
     * menus and returns true. Every other class returns false. advance() passes this result on.
     */
    public final boolean applyState() {
        int stateClass = GameState.indexOf(this.state);
        switch (stateClass) {
            case 8:
                this.fade.reset();
                this.fade.start(1, 1.0f, 0.0f);
                return false;
            case 9:
                this.remastered.release();
                this.title.release();
                this.mainMenu.reset();
                this.courseMenu.reset();
                this.trackMenu.reset();
                this.playerMenu.reset();
                this.musicMenu.reset();
                this.difficultyMenu.reset();
                return true;
            default:
                return false;
        }
    }

    /**
     * While loading, this returns 1 only on the call where all six menus finish, after both
     * textures are reloaded and started is cleared. Every other call returns 0.
     */
    public final int tick(Activity act, long delta) {
        if (this.loader.started) {
            // The && chain short-circuits, so a menu is advanced only once those before it return
            // true; each call stops at the first menu still loading.
            if (this.mainMenu.advanceLoad(act) && this.courseMenu.advanceLoad(act) && this.trackMenu.advanceLoad(act) && this.playerMenu.advanceLoad(act) && this.musicMenu.advanceLoad(act) && this.difficultyMenu.advanceLoad(act)) {
                TextureLoader textureLoader = this.remastered;
                textureLoader.release();
                textureLoader.loadTextureWrapped(act, R.drawable.remastered, 2);
                textureLoader = this.title;
                textureLoader.release();
                textureLoader.loadTextureWrapped(act, R.drawable.home_title, 2);
                if (this.loader.started) {
                    this.loader.started = false;
                }
                return 1;
            }
        } else if (this.clouds.spriteCount > 0) {
            // Lower-index clouds move faster; each restarts at a random offset once past the end
            for (int i = 0; i < this.clouds.spriteCount; i++) {
                Phase element = ((Phase[]) this.clouds.sprites)[i];
                // Progress is scaled by delta over 16.666. With delta 16.666, cloud 0 gains 0.0025
                // * 6 = 0.015 a frame and wraps after about 67 frames, while cloud 5 gains 0.0025
                // and takes 400.
                element.progress = 0.0025f * (6 - i) * delta / 16.666f + element.progress;
                if (element.progress > 1.0f) {
                    element.progress = 0.0f;
                    // The new offset is randomInt(0, 128) scaled by 1/128.
                    element.offset = GameUtils.randomInt(0, 128) / 128.0f;
                }
            }
        }
        if (!this.loader.started) {
            // When a sky phase reports 3 and it was phase 1, phase 2 starts, with a third argument
            // of 3.0 while remastered is 0 and 1.0 otherwise. When the later phase ends in state
            // 2, state 3 is requested, remastered is saved as 1 and the main menu begins entering.
            if (this.sky.update(delta) == 3) {
                if (this.sky.mode == 1) {
                    if (GameConfig.remastered == 0) {
                        this.sky.start(2, 0.5f, 3.0f);
                    } else {
                        this.sky.start(2, 0.5f, 1.0f);
                    }
                } else if (this.state == 2) {
                    this.nextState = 3;
                    if (GameConfig.remastered == 0) {
                        GameConfig.remastered = 1;
                        this.editor.putInt("remastered", 1);
                        this.editor.commit();
                    }
                    this.mainMenu.beginEntering();
                }
            }
            this.mainMenu.animate(delta);
            this.courseMenu.animate(delta);
            this.trackMenu.animate(delta);
            this.playerMenu.animate(delta);
            this.musicMenu.animate(delta);
            this.difficultyMenu.animate(delta);
            // Menus keep animating every frame. In state 9, the end of fade triggers the request
            // for state 10.
            if (this.state == 9 && this.fade.update(delta) == 3) {
                this.nextState = 10;
            }
        }
        return 0;
    }

    /**
     * Slot 0 gets the name. Slot 1 is written only when "course_name_duration_millis_<env>" holds
     * a time; otherwise it keeps its earlier text. The record holder comes from
     * "course_player_<env>", and a gap is added when the current player has their own time and is
     * not the holder.
     */
    public final void setCourseLabel(int index, String name, String env) {
        this.courseMenu.tiles[index].setButton(0, name, 2, 1.0f, 1);
        long millis = this.prefs.getLong("course_name_duration_millis_".concat(env), 0L);
        long pmillis = this.prefs.getLong("course_name_duration_byplayer_" + GameConfig.currentPlayer + "_" + env, 0L);
        if (millis > 0) {
            String player = "";
            int idx = this.prefs.getInt("course_player_".concat(env), 0);
            if (idx > 0) {
                player = this.prefs.getString("player_name_" + idx, "?") + " : ";
            }
            String pextra = "";
            if (!(pmillis == 0 || idx == GameConfig.currentPlayer)) {
                pextra = " (- " + String.format("%.2f\"", new Object[]{Float.valueOf((pmillis - millis) / 1000.0f)}) + ")";
            }
            // For example, a best of 61234 ms and an own time of 63500 ms give "61.2\" (- 2.27\")"
            // after the holder's name. String.format uses the default locale, so the decimal
            // separator can be a comma.
            this.courseMenu.tiles[index].setButton(1, player + String.format("%.1f\"", new Object[]{Float.valueOf(millis / 1000.0f)}) + pextra, 3, 1.0f, 1);
        }
    }

    /**
     * Marks tile difficulty + 1 as "selected", clears tiles 1 to 4 otherwise, and shows the level
     * name on main tile 1. A difficulty outside 0 to 3 leaves every label unchanged.
     */
    public final void updateDifficultyLabels(Activity act) {
        if (GameConfig.difficulty == 0) {
            this.difficultyMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.difficultyMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[4].setButton(1, "", 3, 1.0f, 1);
            this.mainMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "difficulty_veryeasy"), 3, 1.0f, 1);
        } else if (GameConfig.difficulty == 1) {
            this.difficultyMenu.tiles[1].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[2].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.difficultyMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[4].setButton(1, "", 3, 1.0f, 1);
            this.mainMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "difficulty_easy"), 3, 1.0f, 1);
        } else if (GameConfig.difficulty == 2) {
            this.difficultyMenu.tiles[1].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[3].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.difficultyMenu.tiles[4].setButton(1, "", 3, 1.0f, 1);
            this.mainMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "difficulty_normal"), 3, 1.0f, 1);
        } else if (GameConfig.difficulty == 3) {
            this.difficultyMenu.tiles[1].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
            this.difficultyMenu.tiles[4].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.mainMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "difficulty_hard"), 3, 1.0f, 1);
        }
    }

    /**
     * Mode 0 marks tile 1 and mode 2 marks tile 2. Any other mode is treated as one track: tile 3
     * for track 0, or tile track + 3 otherwise. Main tile 2 shows the current choice.
     */
    public final void updateMusicLabels(Activity act) {
        int i = 0;
        if (GameConfig.musicMode == 0) {
            this.musicMenu.tiles[1].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.musicMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
            this.musicMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
            while (i < GameGlobals.sounds.size()) {
                this.musicMenu.tiles[i + 4].setButton(1, "", 3, 1.0f, 1);
                i++;
            }
            this.mainMenu.tiles[2].setButton(1, GameUtils.getStringResource(act, "music_none"), 3, 1.0f, 1);
        } else if (GameConfig.musicMode == 2) {
            this.musicMenu.tiles[1].setButton(1, "", 3, 1.0f, 1);
            this.musicMenu.tiles[2].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
            this.musicMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
            while (i < GameGlobals.sounds.size()) {
                this.musicMenu.tiles[i + 4].setButton(1, "", 3, 1.0f, 1);
                i++;
            }
            this.mainMenu.tiles[2].setButton(1, GameUtils.getStringResource(act, "music_random"), 3, 1.0f, 1);
        } else {
            this.musicMenu.tiles[1].setButton(1, "", 3, 1.0f, 1);
            this.musicMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
            if (GameConfig.musicTrack == 0) {
                this.musicMenu.tiles[3].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
                this.mainMenu.tiles[2].setButton(1, "Ride the Night", 3, 1.0f, 1);
            } else {
                this.musicMenu.tiles[3].setButton(1, "", 3, 1.0f, 1);
                // A stored track past the file list, such as track 5 with 3 files, blanks main
                // tile 2, and the loop below marks no tile.
                if (GameConfig.musicTrack - 1 < 0 || GameConfig.musicTrack - 1 >= GameGlobals.sounds.size()) {
                    this.mainMenu.tiles[2].setButton(1, "", 3, 1.0f, 1);
                } else {
                    this.mainMenu.tiles[2].setButton(1, (String) GameGlobals.sounds.get(GameConfig.musicTrack - 1), 3, 1.0f, 1);
                }
            }
            for (i = 0; i < GameGlobals.sounds.size(); i++) {
                if (GameConfig.musicTrack == i + 1) {
                    this.musicMenu.tiles[i + 4].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
                } else {
                    this.musicMenu.tiles[i + 4].setButton(1, "", 3, 1.0f, 1);
                }
            }
        }
    }

    /**
     * Marks tile currentPlayer + 1 as selected and shows the current player's name on main tile 0,
     * or "?" when no name is stored, such as for player 0. It then refreshes every course and
     * track label for that player.
     */
    public final void updatePlayerLabels(Activity act) {
        for (int index = 0; index < GameConfig.playerCount; index++) {
            if (index + 1 < this.playerMenu.count) {
                if (GameConfig.currentPlayer == index + 1) {
                    this.playerMenu.tiles[index + 2].setButton(1, GameUtils.getStringResource(act, "selected"), 3, 1.0f, 1);
                } else {
                    this.playerMenu.tiles[index + 2].setButton(1, "", 3, 1.0f, 1);
                }
            }
        }
        String name = this.prefs.getString("player_name_" + GameConfig.currentPlayer, "?");
        this.mainMenu.tiles[0].setButton(1, name, 3, 1.0f, 1);
        // These indexes and env keys must stay in step with selectCourse and selectTrack.
        setCourseLabel(1, "Beginner", "beginner");
        setCourseLabel(2, "Intermediate", "intermediate");
        setCourseLabel(3, "Advanced", "advanced");
        setCourseLabel(4, "Ultimate", "ultimate");
        setTrackLabel(1, "Nature", "nature");
        setTrackLabel(2, "Desert", "desert");
        setTrackLabel(3, "Night", "night");
        setTrackLabel(4, "Metropole", "metropole");
        setTrackLabel(5, "Sakura", "sakura");
        setTrackLabel(6, "Canyon", "canyon");
        setTrackLabel(7, "Dawn", "dawn");
        setTrackLabel(8, "Dark", "dark");
        setTrackLabel(9, "Beach", "beach");
        setTrackLabel(10, "Light", "light");
    }

    /**
     * Works like setCourseLabel with the track_ keys, and also sets the tile's disabled flag from
     * the per-player lock.
     */
    public final void setTrackLabel(int index, String name, String env) {
        this.trackMenu.tiles[index].setButton(0, name, 2, 1.0f, 1);
        long millis = this.prefs.getLong("track_duration_millis_".concat(env), 0L);
        long pmillis = this.prefs.getLong("track_duration_byplayer_" + GameConfig.currentPlayer + "_" + env, 0L);
        if (millis > 0) {
            String player = "";
            int idx = this.prefs.getInt("track_player_".concat(env), 0);
            if (idx > 0) {
                player = this.prefs.getString("player_name_" + idx, "?") + " : ";
            }
            String pextra = "";
            if (!(pmillis == 0 || idx == GameConfig.currentPlayer)) {
                pextra = " (- " + String.format("%.2f\"", new Object[]{Float.valueOf((pmillis - millis) / 1000.0f)}) + ")";
            }
            this.trackMenu.tiles[index].setButton(1, player + String.format("%.1f\"", new Object[]{Float.valueOf(millis / 1000.0f)}) + pextra, 3, 1.0f, 1);
        }
        // The lock flag defaults to true, so a track with no stored flag is disabled for the
        // current player.
        if (this.prefs.getBoolean("is_track_locked_" + env + "_" + GameConfig.currentPlayer, true)) {
            this.trackMenu.tiles[index].disabled = true;
        } else {
            this.trackMenu.tiles[index].disabled = false;
        }
    }
}
