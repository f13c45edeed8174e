/*
 * Lets the player type a name of up to three characters on an on-screen grid of 39 tiles and saves
 * it to shared preferences as a new player profile. onEnter and onLayout start the loading bar and
 * build the tiles. tick drives loading and animation, and the key and touch handlers turn tile
 * picks into onKey actions. Actions never switch state directly: they write a pending value into
 * previousState, which the next update copies into state before running handleState, with 1
 * meaning nothing is pending. refreshName keeps nameChars, nameLength and the tile disabled flags
 * in step.
 */
package app.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import fr.norletia.nightriders.R;

public final class NameEntryScreen
{
    // player name entry state (virtual keyboard)
    public final HudBar hudBar = new HudBar();
    public final Toolbar toolbar = new Toolbar();
    public final GameUtils utils = new GameUtils();
    public int cursorPosition = 1;
    public final TileList tileList = new TileList();
    public int nameX, nameY, nameWidth, nameHeight;
    /**
     * Created in onEnter, so onEnter must run before an OK press reaches onKey, which writes
     * through this editor.
     */
    public SharedPreferences.Editor prefsEditor;
    public String playerName;
    /**
     * Written by onKey, onKeyDown and tick, and consumed by update; reset sets it to 1 so no
     * transition is waiting.
     */
    public int previousState;
    public int state;
    /**
     * Only the first nameLength entries count. Slots past it may hold stale characters, which
     * refreshName and the OK save both ignore.
     */
    public final char nameChars[] = {' ', ' ', ' '};
    public int nameLength = 0;
    public final FadeAnimator fader = new FadeAnimator();


    public NameEntryScreen() {
    }

    public final boolean update() {
        if (hudBar.started) {
            float loaded = tileList.tileIndex;
            // Progress is loaded tiles plus loaded toolbar items over their totals: 10 of 39 tiles
            // and 0 of 1 toolbar item draw 10/40 = 0.25. tileIndex passes through a float first so
            // the division is not integer division.
            HudBar.drawBar((toolbar.index + loaded) / (tileList.tileTotal + toolbar.count));
        } else {
            tileList.draw();
            toolbar.draw();
        }
        // Hands a queued state over exactly once. previousState goes back to 1 before handleState
        // runs, so handleState can queue the next state itself without it being lost.
        if (previousState != 1) {
            state = previousState;
            previousState = 1;
            return handleState();
        }
        return false;
    }

    public final boolean onKey(int index) {
        GameConfig.playSound(GameConfig.menuSoundHandle);
        tileList.selected = index;

        if (index == 0) { // CANCEL
            cursorPosition = 8;
            tileList.prepareExit();
            previousState = 4;
            return true;
        } else if (index == 1) { // OK
            // The new profile takes the next number, so with two players already saved the name
            // goes under player_name_3 and player 3 becomes the current player.
            GameConfig.playerCount++;
            String name = "";
            for (int i = 0; i < nameLength; i++) {
                name += nameChars[i];
            }
            prefsEditor.putString("player_name_" + GameConfig.playerCount, name);
            prefsEditor.putInt("player_cnt", GameConfig.playerCount);
            prefsEditor.putInt("player_current", GameConfig.playerCount);
            // commit writes synchronously, so the count and the name are stored before the screen
            // starts leaving.
            prefsEditor.commit();
            GameConfig.currentPlayer = GameConfig.playerCount;
            cursorPosition = 8;
            tileList.prepareExit();
            previousState = 4;
            return true;
        } else if (index == 2) { // DELETE
            // Deleting from an empty name does nothing; otherwise refreshName brings back the
            // underscore and reenables the character tiles.
            if (nameLength > 0) {
                nameLength--;
                refreshName();
            }
            return true;
        } else {
            // Once three characters are typed, further character picks are ignored and the method
            // returns false.
            if (nameLength < 3) {
                if (index >= 3 && index < 29) {
                    // Each tile index maps to the character onLayout labels it with: tile i+3
                    // shows char i+65, and index+62 gives that same code. Digit tiles j+29 show
                    // j+48, matched by index+19.
                    nameChars[nameLength] = (char) (index + 62);
                } else if (index >= 29 && index < 39) {
                    nameChars[nameLength] = (char) (index + 19);
                }
                nameLength++;
                refreshName();
            }
        }
        return false;
    }

    public final boolean onKeyDown(int keyCode) {
        // Input is ignored until loading has finished.
        if (hudBar.started) return false;
        int s = state;
        if (GameState.indexOf(s) == 2) {
            // Back queues state 5 at once, skipping the exit through state 4 that OK and CANCEL
            // take.
            if (keyCode == KeyEvent.KEYCODE_BACK || InputController.matchesKey(keyCode, 7)) {
                GameConfig.playSound(GameConfig.menuSoundHandle);
                cursorPosition = 8;
                previousState = 5;
                return true;
            }
            // Any result other than -1 is treated as a tile pick and handled exactly like a touch.
            int key = tileList.handleKey(keyCode);
            if (key != -1) {
                return onKey(key);
            }
        }
        return false;
    }

    public final boolean onTouch(int action, float x, float y, float pressure) {
        if (hudBar.started) return false;
        int s = state;
        if (GameState.indexOf(s) == 2) {
            int key = tileList.hitTest(action, x, y, pressure);
            if (key != -1) {
                return onKey(key);
            }
        }
        return false;
    }

    public final void onEnter(Activity activity) {
        // Loading restarts here. Until tick reports it finished, update draws only the progress
        // bar and every input handler returns false.
        hudBar.start();
        prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        toolbar.count = 1;
        toolbar.index = 0;
        toolbar.badgeId = R.drawable.icon_new_player;
        toolbar.delay = 1;
        // 39 tiles: 0 is return, 1 is OK, 2 is DEL, 3 to 28 hold 26 character tiles and 29 to 38
        // hold 10 more. onKey and onLayout use the same numbering.
        tileList.init(39, 2, 8);
        tileList.focused = true;
        tileList.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        // reset clears any name left from an earlier visit and queues the tiles' entry animation.
        reset();
    }

    public final void onLayout(Activity activity) {
        hudBar.start();
        // The name area is inset 10% of the width and 15% of the height on each side: an 800x480
        // view gives x 80, y 72, width 640, height 336.
        nameX = (int) (GameConfig.viewWidth * 0.1f);
        nameY = (int) (GameConfig.viewHeight * 0.15f);
        nameWidth = (int) (GameConfig.viewWidth - (GameConfig.viewWidth * 0.1f * 2.0f));
        nameHeight = (int) (GameConfig.viewHeight - (GameConfig.viewHeight * 0.15f * 2.0f));

        String titleText = utils.getStringResource(activity, "player_create");
        Toolbar t = toolbar;
        t.titleLabel.text = titleText;
        TextLabel2 title = t.titleLabel;
        title.align = 2;
        title.setVisible(false);
        title.applyNormalColor();
        refreshName();

        int barX = nameX - GameConfig.padding;
        // The toolbar is widened by padding on both sides, so it reaches past the tile grid's
        // edges.
        t.setBounds(barX, nameY, nameWidth + GameConfig.padding * 2);

        tileList.tiles[0].setButton(0, "", 2, 1.0f, 1);
        tileList.tiles[1].setButton(0, "OK", 2, 2.0f, 1);
        tileList.tiles[2].setButton(0, "DEL", 2, 2.0f, 1);

        for (int i = 0; i < 26; i++) {
            tileList.tiles[i + 3].setButton(0, "" + (char) (i + 65), 2, 2.0f, 1);
        }
        for (int j = 0; j < 10; j++) {
            tileList.tiles[j + 29].setButton(0, "" + (char) (j + 48), 2, 2.0f, 1);
        }

        // The tiles fill the name area below the first row, which the toolbar occupies.
        tileList.layout(nameX, nameY + GameConfig.rowHeight, nameWidth, nameHeight - GameConfig.rowHeight);
    }

    public final void reset() {
        state = 2;
        previousState = 1;
        playerName = "";
        nameChars[0] = ' ';
        nameChars[1] = ' ';
        nameChars[2] = ' ';
        nameLength = 0;
        // State 2 is index 1 in handleState, which queues state 3 and starts the tiles' entry.
        handleState();
    }

    public final boolean handleState() {
        switch (GameState.indexOf(state)) {
            case 1:
                previousState = 3;
                tileList.beginEntering();
                break;
            case 3:
                fader.reset();
                fader.start(1, 1.0f, 0.0f);
                break;
            // Case 4 frees the tiles and the toolbar effect and returns true, which update passes
            // back to its caller.
            case 4:
                tileList.reset();
                toolbar.effect.release();
                return true;
        }
        return false;
    }

    public final int tick(Activity activity, long time) {
        if (hudBar.started) {
            // The && short-circuits, so tile loading advances only once the toolbar reports it is
            // done. The method returns 1 only when both are done.
            if (toolbar.advance(activity) && tileList.advanceLoad(activity)) {
                if (hudBar.started) {
                    hudBar.started = false;
                }
                return 1;
            }
        } else {
            // Label animations run only after every toolbar item has loaded.
            if (toolbar.index == toolbar.count) {
                toolbar.titleLabel.anim.update(time);
                toolbar.subtitleLabel.anim.update(time);
            }
            tileList.animate(time);
            int s = state;
            // state is compared raw here, not through GameState.indexOf. In state 4 each tick
            // advances the fader, and once its update returns 3, state 5 is queued.
            if (s == 4 && fader.update(time) == 3) {
                previousState = 5;
            }
        }
        return 0;
    }

    public final void refreshName() {
        playerName = "";
        for (int i = 0; i < nameLength; i++) {
            playerName += nameChars[i];
        }
        if (nameLength < 3) {
            // The underscore marks the next free slot. Two typed characters show as AB_, while
            // three show as ABC with no underscore.
            playerName += "_";
        }
        Toolbar t = toolbar;
        t.subtitleLabel.text = playerName;
        TextLabel2 sub = t.subtitleLabel;
        sub.align = 2;
        sub.setVisible(true);
        sub.applyHighlightColor();

        TileList tl = tileList;
        // An empty name can be neither saved nor shortened, so OK and DEL are disabled.
        if (nameLength == 0) {
            tl.tiles[1].disabled = true;
            tl.tiles[2].disabled = true;
        } else {
            tl.tiles[1].disabled = false;
            tl.tiles[2].disabled = false;
        }

        // A full name disables all 36 character tiles and moves the selection and scroll back to
        // the OK tile.
        if (nameLength == 3) {
            tl.dragOffset = 0.0f;
            tl.scrollOffset = 0.0f;
            tl.selected = 1;
            for (int i = 0; i < 36; i++) {
                tl.tiles[i + 3].disabled = true;
            }
        } else {
            for (int i = 0; i < 36; i++) {
                tl.tiles[i + 3].disabled = false;
            }
        }
    }
}
