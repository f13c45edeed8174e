/*
 * Drives an options screen: it loads the tile menu and panel in steps, then lets the player cycle
 * stored settings by key or touch, or leave with back. tickScene advances loading and animations.
 * update draws either a progress bar or the menu, then applies any transition queued in nextState
 * through advanceState. init must run before any input, since it fetches the preferences that
 * cycleOption and refreshLabels read. Each option change is written to SharedPreferences, reloaded
 * into GameConfig and shown again on its tile.
 */
package app.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import fr.norletia.nightriders.R;

public final class MenuController {
    public int menuLeft;
    public int menuTop;
    public int menuWidth;
    public int menuHeight;

    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;

    /**
     * Current state; advanceState maps it through GameState.indexOf before branching, while
     * tickScene compares the raw value 4.
     */
    public int state;
    /**
     * Pending state, where 1 means nothing is queued; update applies any other value once, then
     * resets it to 1.
     */
    public int nextState;

    public MenuController() {
        mode = 1;
        subMode = 1;
        timer = new HudBar();
        panel = new Toolbar();
        labels = new GameUtils();
        menu = new TileList();
        restartNeeded = false;
        fade = new FadeAnimator();
    }

    public final boolean update() {
        if (timer.started) {
            // Progress counts finished panel steps plus loaded tiles over their totals, e.g.
            // panel.index 0, tileIndex 3, tileTotal 7 and count 1 give 3/8 = 0.375.
            HudBar.drawBar((float) (panel.index + menu.tileIndex) / (menu.tileTotal + panel.count));
        } else {
            menu.draw();
            panel.draw();
        }
        int nextState2 = this.nextState;
        // The queued state is consumed here so advanceState runs once per transition, and its true
        // result from the teardown branch is passed to the caller.
        if (nextState2 != 1) {
            this.state = nextState2;
            this.nextState = 1;
            return advanceState();
        }
        return false;
    }

    /**
     * Handles a chosen tile: 0 leaves the screen, 1 to 6 each step one stored setting, and any
     * other value returns false as unhandled. Every handled choice plays the menu sound first.
     */
    public final boolean onOption(Activity activity, int item) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        menu.selected = item;
        if (item == 1) {
            // Passing -1 instead of the item makes refreshLabels rebuild every tile's text, not
            // only tile 1's value.
            cycleOption(activity, -1, "lang", 0);
        } else if (item == 2) {
            // Set before cycleOption so the refresh it triggers already shows the restart notice.
            // The default index must match the one refreshLabels uses for this key, or the first
            // press starts from a value other than the one shown.
            restartNeeded = true;
            cycleOption(activity, item, "internal_size_multiplier", GameConfig.largeScreen ? 4 : 3);
        } else if (item == 3) {
            restartNeeded = true;
            cycleOption(activity, item, "shadow_cnt", 0);
        } else if (item == 4) {
            cycleOption(activity, item, "fps_limit", 0);
        } else if (item == 5) {
            cycleOption(activity, item, "sfx", 0);
        } else if (item == 6) {
            cycleOption(activity, item, "ingame_ui", GameConfig.largeScreen ? 1 : 0);
        } else if (item == 0) {
            // With a pending restart only subMode changes and the screen stays open. Otherwise the
            // menu plays its exit and state 4 is queued, after which tickScene waits for the fade
            // before queuing 5.
            if (restartNeeded) {
                subMode = 4;
            } else {
                mode = 8;
                menu.prepareExit();
                nextState = 4;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Keys count only after loading and while GameState.indexOf(state) is 2. Back, or a key
     * InputController matches for 7, queues 5 directly without the prepareExit of tile 0. Other
     * keys are mapped to a tile by the menu, with -1 meaning none.
     */
    public final boolean onKeyDown(Activity activity, int keyCode) {
        if (!timer.started && GameState.indexOf(state) == 2) {
            if (keyCode != KeyEvent.KEYCODE_BACK && !InputController.matchesKey(keyCode, 7)) {
                int item = menu.handleKey(keyCode);
                if (item != -1) {
                    return onOption(activity, item);
                }
                return false;
            }
            GameConfig.playSound(GameConfig.menuSoundHandle);
            if (restartNeeded) {
                subMode = 4;
            } else {
                mode = 8;
                nextState = 5;
            }
            return true;
        }
        return false;
    }

    public final boolean onTouch(Activity activity, int action, float x, float y, float pressure) {
        if (!timer.started && GameState.indexOf(state) == 2) {
            // Same gate as onKeyDown; hitTest returns -1 when the touch lands on no tile.
            int item = menu.hitTest(action, x, y, pressure);
            if (item != -1) {
                return onOption(activity, item);
            }
            return false;
        }
        return false;
    }

    /**
     * Starts loading, binds the default preferences and sets up a 7-tile menu with a one-step
     * panel. State 2 is then run through advanceState directly rather than waiting for update.
     */
    public final void init(Activity activity) {
        timer.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();
        menu.init(7, 3, 1);
        menu.focused = true;
        panel.count = 1;
        panel.index = 0;
        panel.badgeId = R.drawable.icon_options;
        panel.delay = 1;
        state = 2;
        nextState = 1;
        advanceState();
    }

    /**
     * Margins are 10% on each side horizontally and 15% vertically, so on a 1000x600 screen the
     * menu sits at (100, 90) and is 800x420. The tile area starts rowHeight pixels lower to leave
     * room for the panel.
     */
    public final void layoutMenu(Activity activity) {
        timer.start();
        // panel margins as fractions of the screen size
        menuLeft = (int)(0.10f * GameConfig.screenWidth);
        menuTop = (int)(0.15f * GameConfig.screenHeight);
        // Width and height keep 80% and 70% of the screen, matching the margins on both sides.
        menuWidth = (int)(GameConfig.screenWidth - 0.2f * GameConfig.screenWidth);
        menuHeight = (int)(GameConfig.screenHeight - 0.3f * GameConfig.screenHeight);
        // -1 fills the title and all six option tiles from the stored indexes.
        refreshLabels(activity, -1, "", 0);
        int offsetLeft = GameConfig.padding;
        // The panel reaches padding pixels past the menu on each side, e.g. padding 20 turns left
        // 100 and width 800 into 80 and 840.
        panel.setBounds(menuLeft - offsetLeft, menuTop, menuWidth + 2 * offsetLeft);
        menu.layout(menuLeft, menuTop + GameConfig.rowHeight,
            menuWidth, menuHeight - GameConfig.rowHeight);
    }

    /**
     * Runs the entry action for the current state. Index 1 queues state 3 and starts the menu's
     * entry, index 3 restarts the fade, and 4 releases the panel effect and resets the menu. Only
     * 4 returns true.
     */
    public final boolean advanceState() {
        int nextState2 = GameState.indexOf(state);
        if (nextState2 == 1) {
            nextState = 3;
            menu.beginEntering();
            return false;
        } else if (nextState2 == 3) {
            fade.reset();
            fade.start(1, 1.0f, 0.0f);
            return false;
        } else if (nextState2 != 4) {
            return false;
        } else {
            panel.effect.release();
            menu.reset();
            return true;
        }
    }

    /**
     * Advances one setting and wraps at the end of its resource array, e.g. with three values a
     * stored index 2 becomes 3 and then 0. An unset preference counts as defaultIdx, so the first
     * press yields defaultIdx + 1. The commit comes before GameConfig.loadPreferences, so the
     * reload reads the new index.
     */
    public final void cycleOption(Activity activity, int item, String key, int defaultIdx) {
        Resources resources = activity.getResources();
        // The array is looked up by name, so each key needs a matching
        // preferences_<key>_value_array resource.
        String[] valueArray = resources.getStringArray(resources.getIdentifier(
            "preferences_" + key + "_value_array", "array", activity.getPackageName()));
        int idx = prefs.getInt("preferences_" + key + "_idx", defaultIdx) + 1;
        if (idx >= valueArray.length) { idx = 0; }
        prefsEditor.putInt("preferences_" + key + "_idx", idx);
        prefsEditor.commit();
        GameConfig.loadPreferences(activity, prefs);
        refreshLabels(activity, item, key, defaultIdx);
    }

    public final void refreshLabels(Activity activity, int item, String key, int defaultIdx) {
        int newValue;
        // Tile 0 is the exit button, so its text follows restartNeeded.
        if (restartNeeded) {
            panel.subtitleLabel.text = labels.getStringResource(activity,
                "options_need_restart");
            panel.subtitleLabel.align = 2;
            panel.subtitleLabel.setVisible(true);
            panel.subtitleLabel.applyHighlightColor();
            menu.tiles[0].setButton(0, labels.getStringResource(activity,
                "options_need_restart"), 3, 1.0f, 1);
        } else {
            menu.tiles[0].setButton(0, labels.getStringResource(activity,
                "options_start_game"), 3, 1.0f, 1);
        }
        // A full rebuild fills three slots per option tile: the name in 0, the description in 1
        // and the current value in 2. Its defaults mirror those onOption passes for the same keys.
        if (item == -1) {
            panel.titleLabel.text = labels.getStringResource(activity, "options");
            panel.titleLabel.align = 2;
            panel.titleLabel.setVisible(false);
            panel.titleLabel.applyNormalColor();

            menu.tiles[1].setButton(0, labels.getStringResource(activity, "options_lang"), 2, 1.0f, 1);
            menu.tiles[1].setButton(1, labels.getStringResource(activity, "options_lang_sub"), 4, 1.0f, 1);
            int langIdx = prefs.getInt("preferences_lang_idx", 0);
            menu.tiles[1].setButton(2, GameConfig.getLocalizedPreference(activity, "lang", langIdx), 3, 1.0f, 1);

            menu.tiles[2].setButton(0, labels.getStringResource(activity, "options_internal_size_multiplier"), 2, 1.0f, 1);
            menu.tiles[2].setButton(1, labels.getStringResource(activity, "options_internal_size_multiplier_sub"), 4, 1.0f, 1);
            int sizeIdx = prefs.getInt("preferences_internal_size_multiplier_idx", GameConfig.largeScreen ? 4 : 3);
            menu.tiles[2].setButton(2, GameConfig.getLocalizedPreference(activity, "internal_size_multiplier", sizeIdx), 3, 1.0f, 1);

            menu.tiles[3].setButton(0, labels.getStringResource(activity, "options_shadow_cnt"), 2, 1.0f, 1);
            menu.tiles[3].setButton(1, labels.getStringResource(activity, "options_shadow_cnt_sub"), 4, 1.0f, 1);
            int shadowIdx = prefs.getInt("preferences_shadow_cnt_idx", 0);
            menu.tiles[3].setButton(2, GameConfig.getLocalizedPreference(activity, "shadow_cnt", shadowIdx), 3, 1.0f, 1);

            menu.tiles[4].setButton(0, labels.getStringResource(activity, "options_fps_limit"), 2, 1.0f, 1);
            menu.tiles[4].setButton(1, labels.getStringResource(activity, "options_fps_limit_sub"), 4, 1.0f, 1);
            int fpsIdx = prefs.getInt("preferences_fps_limit_idx", 0);
            menu.tiles[4].setButton(2, GameConfig.getLocalizedPreference(activity, "fps_limit", fpsIdx), 3, 1.0f, 1);

            menu.tiles[5].setButton(0, labels.getStringResource(activity, "options_sfx"), 2, 1.0f, 1);
            menu.tiles[5].setButton(1, labels.getStringResource(activity, "options_sfx_sub"), 4, 1.0f, 1);
            int sfxIdx = prefs.getInt("preferences_sfx_idx", 0);
            menu.tiles[5].setButton(2, GameConfig.getLocalizedPreference(activity, "sfx", sfxIdx), 3, 1.0f, 1);

            menu.tiles[6].setButton(0, labels.getStringResource(activity, "options_ingame_ui"), 2, 1.0f, 1);
            menu.tiles[6].setButton(1, labels.getStringResource(activity, "options_ingame_ui_sub"), 4, 1.0f, 1);
            int uiIdx = prefs.getInt("preferences_ingame_ui_idx", GameConfig.largeScreen ? 1 : 0);
            menu.tiles[6].setButton(2, GameConfig.getLocalizedPreference(activity, "ingame_ui", uiIdx), 3, 1.0f, 1);
        } else {
            // For a single item only slot 2 is rewritten, with the value stored under key.
            switch (item) {
                default: {
                    newValue = prefs.getInt("preferences_" + key + "_idx", defaultIdx);
                    menu.tiles[item].setButton(2, GameConfig.getLocalizedPreference(activity, key, newValue), 3, 1.0f, 1);
                    break;
                }
            }
        }
    }

    /**
     * Returns 1 only on the tick where loading ends, otherwise 0. panel.advance is called only on
     * ticks where menu.advanceLoad returns true.
     */
    public final int tickScene(Activity activity, long currentTimeMilli) {
        if (timer.started && menu.advanceLoad(activity) && panel.advance(activity)) {
            if (timer.started) {
                timer.started = false;
            }
            return 1;
        }
        if (!timer.started) {
            // Panel labels animate only once the panel has finished all its steps.
            if (panel.index == panel.count) {
                panel.titleLabel.anim.update(currentTimeMilli);
                panel.subtitleLabel.anim.update(currentTimeMilli);
            }
            menu.animate(currentTimeMilli);
            // In state 4, a fade result of 3 queues state 5 for the next update.
            if (state == 4 && fade.update(currentTimeMilli) == 3) {
                nextState = 5;
            }
        }
        return 0;
    }

    public int mode;
    public int subMode;

    public final HudBar timer;

    public final Toolbar panel;

    public final GameUtils labels;

    public final TileList menu;

    /**
     * Only the constructor clears this, so once item 2 or 3 is used, leaving always sets subMode 4
     * instead.
     */
    public boolean restartNeeded;

    public final FadeAnimator fade;
}
