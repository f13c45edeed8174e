/*
 * Drives one on-screen stick and one action button from hardware keys, all through static shared
 * state. The key handlers map key codes to actions through matchesKey and only set targets and
 * flags. advance, called with the elapsed milliseconds, turns these into knob movement, button
 * highlight alpha and menu-key flags, and draw renders the result. loadTextures must run before
 * draw so that textures and layout exist. reset clears the key-driven input.
 */
package app.game;

import android.app.Activity;
import android.view.KeyEvent;

import fr.norletia.nightriders.R;

public abstract class InputController {
    /**
     * When this is false, draw renders nothing; the key handlers and advance do not check it.
     */
    public static boolean enabled;
    public static final StickState stickState = new StickState();
    public static final ButtonState buttonState = new ButtonState();
    public static final KeyState keyState = new KeyState();
    public static long lastKeyTime = 0L;

    public static void draw() {
        if (!enabled || !GameConfig.uiEnabled) {
            return;
        }
        SpriteRenderer renderer = GameConfig.spriteRenderer;
        StickState stick = stickState;
        renderer.bindTexture(stick.stickBgTexture.textureId);
        renderer.draw(stick.centerX, stick.centerY, stick.size, stick.size, 1.0F);
        renderer.bindTexture(stick.stickTexture.textureId);
        // The knob moves only horizontally, by up to half the stick size: with size 128 and
        // knobOffset 1, it sits 64 pixels right of centerX.
        int knobX = (int) (stick.knobOffset * (float) stick.size / 2.0F) + stick.centerX;
        int knobY = (int) 0.0F + stick.centerY;
        renderer.draw(knobX, knobY, stick.size, stick.size, 1.0F);
        ButtonState button = buttonState;
        // The background glow is drawn only while the highlight alpha is above zero; the button
        // face on top is always fully opaque.
        if (button.alpha > 0.0F) {
            renderer.bindTexture(button.buttonBgTexture.textureId);
            renderer.draw(button.buttonX, button.buttonY, button.buttonSize, button.buttonSize, button.alpha);
        }
        renderer.bindTexture(button.buttonTexture.textureId);
        renderer.draw(button.buttonX, button.buttonY, button.buttonSize, button.buttonSize, 1.0F);
    }

    /**
     * Returns true when the key was consumed. Actions 2 and 3 set knobTarget to -0.1 or 0.1, the
     * per-frame step that advance applies while the key is down.
     */
    public static boolean onKeyDown(int keyCode) {
        if (matchesKey(keyCode, 6)) {
            buttonState.keyHeld = true;
            return true;
        }
        if (matchesKey(keyCode, 7)) {
            keyState.held = true;
            return true;
        }
        if (matchesKey(keyCode, 2)) {
            stickState.knobTarget = -0.1F;
            return true;
        }
        if (matchesKey(keyCode, 3)) {
            stickState.knobTarget = 0.1F;
            return true;
        }
        return false;
    }

    /**
     * Releasing action 2 or 3 zeroes knobTarget and sets pressed, so advance glides the knob back
     * to centre instead of leaving it where it stopped.
     */
    public static boolean onKeyUp(int keyCode) {
        if (matchesKey(keyCode, 6)) {
            buttonState.keyHeld = false;
            return true;
        }
        if (matchesKey(keyCode, 7)) {
            keyState.held = false;
            return true;
        }
        if (matchesKey(keyCode, 2)) {
            stickState.knobTarget = 0.0F;
            stickState.pressed = true;
            return true;
        }
        if (matchesKey(keyCode, 3)) {
            stickState.knobTarget = 0.0F;
            stickState.pressed = true;
            return true;
        }
        return false;
    }

    /**
     * The case is picked from GameState.indexOf(action), not from action itself, so bindings
     * follow that mapping; any other result matches no key.
     */
    public static boolean matchesKey(int keyCode, int action) {
        switch (GameState.indexOf(action)) {
            default:
                return false;

            case 2:
                return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_2;

            case 1:
                return keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_3;

            case 4:
                return keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_4;

            case 3:
                return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_BUTTON_1;

            case 5:
                return keyCode == KeyEvent.KEYCODE_BUTTON_A || keyCode == KeyEvent.KEYCODE_BUTTON_13 ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_SELECT ||
                        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_R1 ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_R2;

            case 6:
                return keyCode == KeyEvent.KEYCODE_BUTTON_Y || keyCode == KeyEvent.KEYCODE_BUTTON_14 ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_X ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_L2;

            case 7:
                // menu/back keys are debounced to one press per 500 ms
                if (keyCode == KeyEvent.KEYCODE_BUTTON_START ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_10 || keyCode == KeyEvent.KEYCODE_MENU ||
                        keyCode == KeyEvent.KEYCODE_BUTTON_B || keyCode == KeyEvent.KEYCODE_BACK) {
                    // The timestamp is stored only on an accepted press, so presses inside the
                    // window keep being rejected until 500 ms after the last accepted one.
                    long now = System.currentTimeMillis();
                    if (now - lastKeyTime > 500L) {
                        lastKeyTime = now;
                        return true;
                    }
                    return false;
                }
                return false;
        }
    }

    /**
     * Each texture is released before it is loaded again, so the layout can be recomputed by
     * calling this again. For example, with unit 2, viewWidth 1280 and viewHeight 720, the stick
     * has size 128, radius 32 and centre (32, 560), and the button has size 96 at (1168, 576).
     */
    public static void loadTextures(Activity activity) {
        StickState stick = stickState;
        TextureLoader t = stick.stickTexture;
        t.release();
        t = stick.stickBgTexture;
        t.release();
        // Sizes scale with unit; the stick sits one quarter size in from the left and above
        // viewHeight.
        stick.size = 64 * GameConfig.unit;
        stick.radius = stick.size / 4;
        stick.centerX = stick.radius;
        stick.centerY = -stick.radius + GameConfig.viewHeight - stick.size;
        stick.stickTexture.loadTextureWrapped(activity, R.drawable.input_stick, 2);
        stick.stickBgTexture.loadTextureWrapped(activity, R.drawable.input_stick_bg, 2);
        t = buttonState.buttonTexture;
        t.release();
        t = buttonState.buttonBgTexture;
        t.release();
        buttonState.buttonSize = 48 * GameConfig.unit;
        // The button is right-aligned with an 8-unit margin, both scaled by unit.
        buttonState.buttonX = GameConfig.viewWidth - buttonState.buttonSize - 8 * GameConfig.unit;
        buttonState.buttonY = -buttonState.buttonSize + GameConfig.viewHeight - 24 * GameConfig.unit;
        buttonState.buttonTexture.loadTextureWrapped(activity, R.drawable.input_bt1, 2);
        buttonState.buttonBgTexture.loadTextureWrapped(activity, R.drawable.input_bt_bg, 2);
    }

    /**
     * Clears the key-driven flags and snaps the knob to centre without the glide; the button alpha
     * is left for advance to fade.
     */
    public static void reset() {
        buttonState.keyHeld = false;
        keyState.held = false;
        stickState.knobTarget = 0.0F;
        stickState.pressed = false;
        stickState.knobOffset = 0.0F;
    }

    /**
     * Steps are scaled by deltaTime / 16.666, so speeds are per 60 Hz frame: with knobTarget 0.1
     * and a 33 ms frame, the knob moves about 0.2, clamped to [-1, 1].
     */
    public static void advance(long deltaTime) {
        StickState stick = stickState;
        if (stick.knobTarget != 0.0F) {
            stick.knobOffset += stick.knobTarget * (float) deltaTime / 16.666F;
            if (stick.knobOffset > 1.0F) {
                stick.knobOffset = 1.0F;
            } else if (stick.knobOffset < -1F) {
                stick.knobOffset = -1F;
            }
        } else if (stick.pressed) {
            if (stick.knobOffset > 0.0F) {
                stick.knobOffset -= 0.1F * (float) deltaTime / 16.666F;
                if (stick.knobOffset < 0.0F) {
                    stick.knobOffset = 0.0F;
                    stick.pressed = false;
                }
            } else if (stick.knobOffset < 0.0F) {
                stick.knobOffset += 0.1F * (float) deltaTime / 16.666F;
                if (stick.knobOffset > 0.0F) {
                    stick.knobOffset = 0.0F;
                    stick.pressed = false;
                }
            } else {
                // A knob already at 0 just clears pressed.
                stick.pressed = false;
            }
        }
        ButtonState button = buttonState;
        // The highlight rises 0.01 and falls 0.02 per 60 Hz frame, so it takes about 100 frames to
        // appear fully and 50 to fade out.
        if (button.touched || button.keyHeld) {
            button.active = true;
            button.alpha += 0.01F * (float) deltaTime / 16.6666F;
        } else {
            button.active = false;
            button.alpha -= 0.02F * (float) deltaTime / 16.6666F;
        }
        if (button.alpha > 1.0F) {
            button.alpha = 1.0F;
        } else if (button.alpha < 0.0F) {
            button.alpha = 0.0F;
        }
        KeyState ks = keyState;
        // After every advance, pressed and down both equal held.
        if (!ks.held) {
            ks.pressed = false;
            ks.down = false;
            return;
        }
        ks.pressed = true;
        ks.down = true;
        return;
    }
}
