/*
 * Runs the game in one fullscreen Activity that is also the OpenGL ES 2 renderer and an
 * input-device listener. onCreate loads preferences and configuration, builds the four screen
 * objects and the GL view. onSurfaceCreated and onSurfaceChanged then fill GameConfig with shared
 * GL programs and size values. Each onDrawFrame measures the time step, ticks and draws the screen
 * chosen by GameState.indexOf(currentState), applies any state change requested through nextState,
 * and launches intents the menu asked for. Touch, joystick and key events become gesture codes or
 * key codes that the same state index routes to the active screen, so currentState, nextState and
 * timePrevious are shared by the GL thread and the UI-thread input handlers.
 */
package fr.norletia.nightriders;

import app.game.ColorProgram;
import app.game.EntryBuffer;
import app.game.GameConfig;
import app.game.GameState;
import app.game.GameUtils;
import app.game.HudBar;
import app.game.InputController;
import app.game.JoystickAxes;
import app.game.LightingProgram;
import app.game.MainMenu;
import app.game.MenuController;
import app.game.NameEntryScreen;
import app.game.RaceScene;
import app.game.RenderTarget;
import app.game.ScreenProgram;
import app.game.ShadowRenderer;
import app.game.SpriteProgram;
import app.game.SpriteRenderer;
import app.game.TerrainMesh;
import app.game.TextRenderer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Small application class that creates a fullscreen view
 */
public class TVNightRiders extends Activity implements GLSurfaceView.Renderer, InputManager.InputDeviceListener {
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Cached axis state for the last input device seen; the three device callbacks set it to null
	 * so the next event rebuilds it.
	 */
	public JoystickAxes deviceState;
	public GLSurfaceView glView = null;
	/**
	 * Wall-clock milliseconds of the last frame, with 0 meaning not yet measured; onResume,
	 * updateScene and a tick returning 1 reset it so a pause or slow step is not counted as
	 * elapsed game time.
	 */
	public long timePrevious = 0;
	/**
	 * Milliseconds summed over frames; once past 1000 it drops to 0 and frameCount restarts at 1,
	 * so frameCount counts frames within the current window of about one second.
	 */
	public long accumulator = 0;
	public int frameCount = 0;
	/**
	 * Raw state value; every dispatch in this class compares GameState.indexOf(currentState), not
	 * this value itself.
	 */
	public int currentState = 8;
	/**
	 * A value of 1 means no change is pending; any other value replaces currentState at the end of
	 * onDrawFrame.
	 */
	public int nextState = 1;
	public RaceScene glGame = null;
	public MenuController uiStateTitle = null;
	public MainMenu uiStateConfigure = null;
	public NameEntryScreen uiStateEnd = null;
	/**
	 * Render targets, allocated in onSurfaceCreated and resized in onSurfaceChanged.
	 */
	public final RenderTarget framebufferHandles = new RenderTarget();
	/**
	 * Sized from GameConfig.shadowCount; its capacity sets how many extra passes the race scene
	 * draws each frame before the main pass.
	 */
	public EntryBuffer targetBuffer = null;
	public final GameUtils droidplayResources = new GameUtils();
	/**
	 * Screen position of glView, refreshed on every touch event so raw coordinates become
	 * view-relative.
	 */
	public final int[] view_location = { 0, 0 };
	/**
	 * These per-pointer arrays are indexed directly by the MotionEvent pointer id, so they cover
	 * ids 0 to 9.
	 */
	public final float[] pointer_x_start = new float[10];
	public final float[] pointer_y_start = new float[10];
	public final float[] pointer_x_dist = new float[10];
	public final float[] pointer_y_dist = new float[10];
	public final long[] pointer_down_time = new long[10];
	public final long[] pointer_up_time = new long[10];
	public final boolean[] pointer_move = new boolean[10];
	/**
	 * Direction recorded at a pointer's first move: 8 for positive x distance, 9 for negative, 1
	 * for none or reset.
	 */
	public final int[] pointer_direction = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i("nightriders", "TV");

		GameConfig.largeScreen = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// first_start is written only while it reads 0, so it keeps the time of the first launch;
		// commit writes it synchronously.
		final long firstStart = prefs.getLong("first_start", 0);
		if (firstStart == 0) {
			final long firstStartNew = System.currentTimeMillis();
			prefsEditor.putLong("first_start", firstStartNew);
			prefsEditor.commit();
		}

		// Configuration must load before targetBuffer is sized from GameConfig.shadowCount, and
		// both come before setRenderer, whose callbacks use targetBuffer.
		GameConfig.loadPreferences(this, prefs);
		targetBuffer = new EntryBuffer();
		targetBuffer.allocate(GameConfig.shadowCount);

		// Allocate an OpenGL ES 2 view
		glView = new GLSurfaceView(this);
		// An ES 2 context is requested because all drawing goes through GLES20 shader programs.
		glView.setEGLContextClientVersion(2);
		glView.setRenderer(this);

		// Make it the main context view
		setContentView(glView);

		// The null checks create each screen object once per Activity instance.
		if (glGame == null) {
			glGame = new RaceScene();
			glGame.loadAssets(this);
		}
		if (uiStateTitle == null) {
			uiStateTitle = new MenuController();
			uiStateTitle.init(this);
		}
		if (uiStateConfigure == null) {
			uiStateConfigure = new MainMenu();
			uiStateConfigure.create(this);
		}
		if (uiStateEnd == null) {
			uiStateEnd = new NameEntryScreen();
			uiStateEnd.onEnter(this);
		}

		final File customMusicDir = new File(Environment.getExternalStorageDirectory().getPath() + "/nightriders/music/");

		GameConfig.loadSounds(this);
		((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(this, null);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The race scene is paused before glView.onPause suspends the render thread.
		if (GameState.indexOf(currentState) == 4) {
			glGame.pause();
		}
		glView.onPause();
		if (this.isFinishing()) {
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Restarting the clock here keeps the time spent paused out of the first frame's elapsed
		// value.
		timePrevious = System.currentTimeMillis();
		glView.onResume();
	}

	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
		// Premultiplied-alpha blending: source colour added as is, destination scaled by one minus
		// source alpha.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// Create the shared render objects
		GameConfig.screenProgram = new ScreenProgram(this);
		GameConfig.colorProgram = new ColorProgram(this);
		GameConfig.textRenderer = new TextRenderer(this);
		GameConfig.spriteRenderer = new SpriteRenderer(this);
		GameConfig.spriteProgram = new SpriteProgram(this, 1);
		GameConfig.depthProgram = new SpriteProgram(this, 0);
		GameConfig.shadowRenderer = new ShadowRenderer(this);
		GameConfig.lightingProgram = new LightingProgram(GameConfig.shadowCount);
		GameConfig.terrainMesh = new TerrainMesh(GameConfig.shadowCount);
		// Offscreen targets use GameConfig.screenWidth and screenHeight, then setSize in
		// onSurfaceChanged applies the view size.
		framebufferHandles.allocate(GameConfig.screenWidth, GameConfig.screenHeight, targetBuffer);
	}

	@Override
	public final void onSurfaceChanged(final GL10 gl, final int width, final int height) {
		// width and height are stored in viewWidth and viewHeight. marginX and marginY
		// become 10% of each. unit is scaled from the width and never below 1; for
		// example, 1920 * 85 / 25600 = 6.375, which rounds to 6. The other sizes are multiples of
		// that unit: glyphSize = 8u, fontSize = 8u - 2u = 6u, rowHeight = 16u.
		GameConfig.viewWidth = width;
		GameConfig.viewHeight = height;
		GameConfig.marginX = (int)(GameConfig.viewWidth * 10.0f / 100.0f);
		GameConfig.marginY = (int)(GameConfig.viewHeight * 10.0f / 100.0f);
		GameConfig.unit = Math.round(width * 85.0f / 25600.0f);
		if (GameConfig.unit < 1) {
			GameConfig.unit = 1;
		}
		GameConfig.padding = GameConfig.unit;
		GameConfig.glyphSize = GameConfig.unit * 8;
		GameConfig.fontSize = GameConfig.glyphSize - (GameConfig.unit * 32 / 16);
		GameConfig.rowHeight = GameConfig.unit * 16;
		// Writes the driver's texture size limit into element 0 of GameConfig.maxTextureSize.
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, GameConfig.maxTextureSize, 0);
		framebufferHandles.setSize(GameConfig.viewWidth, GameConfig.viewHeight);
		// Font textures are reloaded with pending set on every surface change, because GL textures
		// from an earlier context may be gone.
		TextRenderer.fontAtlas.pending = true;
		TextRenderer.fontAtlas.loadTextureWrapped(this, R.drawable.font, 1);
		TextRenderer.fontMask.pending = true;
		TextRenderer.fontMask.loadTextureWrapped(this, R.drawable.font_bg, 1);
		InputController.loadTextures(this);
		// Lays out the active screen for the new size and restarts the frame clock.
		updateScene(this);
    }

	@Override
	public final void onDrawFrame(final GL10 gl) {

		// Calculate the elapsed time
		long elapsed = GameConfig.frameDelayMs == 0 ? 16 : (1000 / GameConfig.frameDelayMs);
		final long timeNow = System.currentTimeMillis();
		if (timePrevious > 0) {
			elapsed = (timeNow - timePrevious);
		}
		timePrevious = timeNow;
		// Frame cap: with frameDelayMs 33 and a measured 10 ms, the thread sleeps 23 ms, elapsed
		// becomes 33 and timePrevious moves forward 23 so the next frame measures from after the
		// sleep; an interrupted sleep keeps the measured value.
		if (GameConfig.frameDelayMs != 0 && elapsed < GameConfig.frameDelayMs) {
			final long sleepTime = GameConfig.frameDelayMs - elapsed;
			try {
				Thread.sleep(sleepTime);
				elapsed = GameConfig.frameDelayMs;
				timePrevious += sleepTime;
			} catch (InterruptedException e) {
			}
		}
		accumulator += elapsed;
		if (accumulator > 1000) {
			accumulator = 0;
			frameCount = 1;
		} else {
			frameCount++;
		}

		// Input overlay timers advance for every state, before the screen tick.
		InputController.advance(elapsed);

		// Only the active screen is ticked; a return of 1 restarts the clock so the time spent in
		// that tick is not fed into the next frame.
		boolean doClear = false;
		if (GameState.indexOf(currentState) == 1) {
			doClear = uiStateTitle.tickScene(this, elapsed) == 1;
		} else if (GameState.indexOf(currentState) == 2) {
			doClear = uiStateEnd.tick(this, elapsed) == 1;
		} else if (GameState.indexOf(currentState) == 4) {
			doClear = glGame.updateFrame(this, elapsed, targetBuffer) == 1;
		} else if (GameState.indexOf(currentState) == 7) {
			doClear = uiStateConfigure.tick(this, elapsed) == 1;
		}

		if (doClear) {
			timePrevious = System.currentTimeMillis();
		}

		// Render our scene
		if (GameState.indexOf(currentState) == 4) {
			for (int gl_target = 0; gl_target < targetBuffer.capacity; gl_target++) {
				framebufferHandles.bindCascade(gl_target, targetBuffer);
				if (GameState.indexOf(currentState) == 4) {
					glGame.drawFrame(gl_target + 1, targetBuffer);
				}
			}
			framebufferHandles.bindMain();
			if (GameState.indexOf(currentState) == 4) {
				glGame.drawBackground();
			}
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
			if (GameState.indexOf(currentState) == 4) {
				glGame.drawFrame(0, targetBuffer);
			}
			framebufferHandles.presentToScreen();
		} else if (GameState.indexOf(currentState) == 2 || GameState.indexOf(currentState) == 1 || GameState.indexOf(currentState) == 7) {
			framebufferHandles.clearScreen();
		}

		// Each screen reports a request through a field; the target goes to nextState and the
		// field is set back to 1 so the request is taken once.
		if (GameState.indexOf(currentState) == 7) {
			final boolean stateUpdate = uiStateConfigure.advance();
			if (stateUpdate) {
				// Case 1 also resets the title screen and case 2 the name-entry screen; cases 5
				// and 6 both switch to state 5 after loading a course or a preset race with the
				// chosen theme.
				switch(GameState.indexOf(uiStateConfigure.subState)) {
					case 1:
						nextState = uiStateConfigure.subState;
						uiStateConfigure.subState = 1;
						uiStateTitle.state = 2;
						uiStateTitle.nextState = 1;
						uiStateTitle.advanceState();
						break;
					case 2:
						nextState = uiStateConfigure.subState;
						uiStateConfigure.subState = 1;
						uiStateEnd.reset();
						break;
					case 5:
						nextState = 5;
						uiStateConfigure.subState = 1;
						glGame.loadCourse(this, uiStateConfigure.theme);
						break;
					case 6:
						nextState = 5;
						uiStateConfigure.subState = 1;
						glGame.startPresetRace(this, uiStateConfigure.theme);
						break;
				}
			}
			final HudBar uiBar = uiStateConfigure.loader;
		} else if (GameState.indexOf(currentState) == 4) {
			if (glGame.drawOverlay()) {
				// The race, name-entry and title screens hand off only when their request maps to
				// index 7, resetting the menu before it shows.
				if (GameState.indexOf(glGame.pendingState) == 7) {
					nextState = glGame.pendingState;
					glGame.pendingState = 1;
					uiStateConfigure.reset();
				}
			}
			final HudBar uiBar = glGame.loader;
		} else if (GameState.indexOf(currentState) == 2) {
			if (uiStateEnd.update()) {
				if (GameState.indexOf(uiStateEnd.cursorPosition) == 7) {
					nextState = uiStateEnd.cursorPosition;
					uiStateEnd.cursorPosition = 1;
					uiStateConfigure.reset();
				}
			}
			final HudBar uiBar = uiStateEnd.hudBar;
		} else if (GameState.indexOf(currentState) == 1) {
			if (uiStateTitle.update()) {
				if (GameState.indexOf(uiStateTitle.mode) == 7) {
					nextState = uiStateTitle.mode;
					uiStateTitle.mode = 1;
					uiStateConfigure.reset();
				}
			}
			final HudBar uiBar = uiStateTitle.timer;
		}

		// The input overlay is drawn last, over every state, with the sprite renderer enabled and
		// its vertex array disabled afterwards.
		GameConfig.spriteRenderer.enable(true);
		InputController.draw();
		GameConfig.spriteRenderer.disableVertexArray();

		// The switch happens after drawing so the whole frame used one state; updateScene then
		// lays out the new screen and restarts the clock.
		if (nextState != 1) {
			currentState = nextState;
			nextState = 1;
			updateScene(this);
		}

		if (GameState.indexOf(currentState) == 1) {
			// Title subMode 4 ends the Activity, after reset to 1.
			if (uiStateTitle.subMode == 4) {
				uiStateTitle.subMode = 1;
				finish();
			}
		} else if (GameState.indexOf(currentState) == 7) {
			// Menu pendingState 9 opens a share chooser with a text message, and 10 to 12 open
			// view intents through GameUtils.openLink; each is reset to 1 first so it fires once.
			if (uiStateConfigure.pendingState == 9) {
				uiStateConfigure.pendingState = 1;
				final String sharebody = droidplayResources.getStringResource(this, "share_msg");
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, sharebody);
				startActivity(Intent.createChooser(sendIntent, droidplayResources.getStringResource(this, "home_share")));
			} else if (uiStateConfigure.pendingState == 10) {
				uiStateConfigure.pendingState = 1;
				final Intent openWeb = new Intent(Intent.ACTION_VIEW);
				openWeb.setData(Uri.parse("https://games.example/?lang=".concat(GameConfig.language)));
				GameUtils.openLink(this, openWeb);
			} else if (uiStateConfigure.pendingState == 11) {
				uiStateConfigure.pendingState = 1;
				final Intent openMore = new Intent(Intent.ACTION_VIEW);
				openMore.setData(Uri.parse("market://details?id=your.app.id"));
				GameUtils.openLink(this, openMore);
			} else if (uiStateConfigure.pendingState == 12) {
				uiStateConfigure.pendingState = 1;
				final Intent openNews = new Intent(Intent.ACTION_VIEW);
				openNews.setData(Uri.parse("https://games.example/SNR2016?lang=".concat(GameConfig.language)));
				GameUtils.openLink(this, openNews);
			}
		}
	}

	/* Override this method to handle touch events */
	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		glView.getLocationOnScreen(view_location);
		int pointerIndex;
		int pointerId;
		float pointer_x;
		float pointer_y;
		int gesture;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				pointerIndex = event.getActionIndex();
				pointerId = event.getPointerId(pointerIndex);
				// Coordinates become relative to glView by subtracting its screen position.
				pointer_x = event.getX(pointerIndex) - view_location[0];
				pointer_y = event.getY(pointerIndex) - view_location[1];
				pointer_x_start[pointerId] = pointer_x;
				pointer_y_start[pointerId] = pointer_y;
				pointer_down_time[pointerId] = System.currentTimeMillis();
				pointer_move[pointerId] = false;
				pointer_direction[pointerId] = 1;
				// The distances passed on down are those left from the pointer's previous use of
				// this id.
				dispatchPointerAction(pointerId, 3, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				break;
			case MotionEvent.ACTION_MOVE:
				for (pointerIndex = 0; pointerIndex < event.getPointerCount(); pointerIndex++) {
					pointerId = event.getPointerId(pointerIndex);
					pointer_x = event.getX(pointerIndex) - view_location[0];
					pointer_y = event.getY(pointerIndex) - view_location[1];
					// Distances are from the down position, not from the previous move.
					pointer_x_dist[pointerId] = pointer_x - pointer_x_start[pointerId];
					pointer_y_dist[pointerId] = pointer_y - pointer_y_start[pointerId];
					// The first move only sets the moved flag and the direction from the x sign
					// and dispatches nothing; later moves dispatch gesture 4.
					if (pointer_move[pointerId]) {
						int pdir = pointer_direction[pointerId];
						gesture = 4;
						dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
					} else {
						pointer_move[pointerId] = true;
						if (pointer_x_dist[pointerId] > 0) { 
							pointer_direction[pointerId] = 8;
						} else if (pointer_x_dist[pointerId] < 0) { 
							pointer_direction[pointerId] = 9;
						} else {
							pointer_direction[pointerId] = 1;
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pointerIndex = event.getActionIndex();
				pointerId = event.getPointerId(pointerIndex);
				pointer_x = event.getX(pointerIndex) - view_location[0];
				pointer_y = event.getY(pointerIndex) - view_location[1];
				final long downTime = System.currentTimeMillis();
				pointer_up_time[pointerId] = downTime;
				pointer_x_dist[pointerId] = pointer_x - pointer_x_start[pointerId];
				pointer_y_dist[pointerId] = pointer_y - pointer_y_start[pointerId];
				// Release order: no move, or a move under 200 ms inside 1/64 of the view on both
				// axes, is a tap (2); horizontal tests run before vertical, so a diagonal past
				// both limits gives 5. With width 1920 the limits are 30, 60 and 240 pixels: a
				// 100-pixel horizontal drag in 150 ms gives 5, the same drag in 300 ms falls
				// through to 7 unless the vertical tests match.
				if (!pointer_move[pointerId]) {
					dispatchPointerAction(pointerId, 2, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else if (downTime - pointer_down_time[pointerId] < 200 && Math.abs(pointer_x_dist[pointerId]) < GameConfig.viewWidth / 64.0f && Math.abs(pointer_y_dist[pointerId]) < GameConfig.viewHeight / 64.0f) {
					gesture = 2;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else if (Math.abs(pointer_x_dist[pointerId]) > GameConfig.viewWidth / 8.0f) {
					int pdir = pointer_direction[pointerId];
					gesture = 5;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else if (pointer_up_time[pointerId] - pointer_down_time[pointerId] < 200 && Math.abs(pointer_x_dist[pointerId]) > GameConfig.viewWidth / 32.0f) {
					int pdir = pointer_direction[pointerId];
					gesture = 5;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else if (Math.abs(pointer_y_dist[pointerId]) > GameConfig.viewHeight / 8.0f) {
					int pdir = pointer_direction[pointerId];
					gesture = 6;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else if (pointer_up_time[pointerId] - pointer_down_time[pointerId] < 200 && Math.abs(pointer_y_dist[pointerId]) > GameConfig.viewHeight / 32.0f) {
					int pdir = pointer_direction[pointerId];
					gesture = 6;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				} else {
					int pdir = pointer_direction[pointerId];
					gesture = 7;
					dispatchPointerAction(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist[pointerId], pointer_y_dist[pointerId]);
				}
				// Reset so the next down on this id starts unmoved.
				pointer_move[pointerId] = false; 
				pointer_direction[pointerId] = 1; 
				break;
			default:
				// Other masked actions, such as cancel, go to the default handling and leave the
				// pointer arrays untouched.
				return super.onTouchEvent(event);
		}

		return true;
	}

	/*
	 * Handle pointer input
	 */
	public final void dispatchPointerAction(final int pointerId, final int gesture, final float pointer_x, final float pointer_y, final float pointer_x_dist, final float pointer_y_dist) {
		final int gameState = GameState.indexOf(currentState);
		if (gameState == 1) {
			uiStateTitle.onTouch(this, gesture, pointer_x, pointer_y, pointer_y_dist);
		} else if (gameState == 7) {
			uiStateConfigure.handleTouch(this, gesture, pointer_x, pointer_y, pointer_y_dist);
		} else if (gameState == 2) {
			uiStateEnd.onTouch(gesture, pointer_x, pointer_y, pointer_y_dist);
		} else if (gameState == 4) {
			glGame.onTouch(pointerId, gesture, pointer_x, pointer_y, pointer_x_dist, pointer_y_dist);
		}
	}

	/*
	 * Helper that updates the game scene
	 */
	public final void updateScene(final TVNightRiders context) {
		final int gameState = GameState.indexOf(currentState);
		if (gameState == 1) {
			uiStateTitle.layoutMenu(context);
		} else if (gameState == 7) {
			uiStateConfigure.layout(context);
		} else if (gameState == 2) {
			uiStateEnd.onLayout(context);
		} else if (gameState == 4) {
			glGame.setupHud(context);
		}
		timePrevious = System.currentTimeMillis();
	}

	/**
	 * Returns the cached axes when the event comes from the same InputDevice object (reference
	 * compare), builds a new one for a different device, and returns null when the event has no
	 * device.
	 */
	public final JoystickAxes getDeviceState(final InputEvent event) {
		final InputDevice device = event.getDevice();
		if (device == null) {
			return null;
		}
		if (deviceState == null) {
			deviceState = new JoystickAxes(device);
		}
		if (deviceState.device == device) {
			return deviceState;
		}
		deviceState = new JoystickAxes(device);
		return deviceState;
	}

	/*
	 * Intercept joystick events and build deviceState
	 */
	@Override
	public final boolean dispatchGenericMotionEvent(final MotionEvent event) {
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 && event.getAction() == MotionEvent.ACTION_MOVE) {
			final JoystickAxes state = getDeviceState(event);
			if (state == null) {
				return super.dispatchGenericMotionEvent(event);
			}
			final InputDevice inputDevice = state.device;
			if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
				for (int i = 0; i < state.axes.length; i++) {
					final int axis = state.axes[i];
				}
				final int historySize = event.getHistorySize();
				for (int i = 0; i < historySize; i++) {
					handleJoystickAxes(inputDevice, event, i);
				}
				handleJoystickAxes(inputDevice, event, -1);
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	/*
	 * Event handler for joystick events
	 */
	public final void handleJoystickAxes(final InputDevice device, final MotionEvent event, final int historyPos) {
		float xstate2 = 0.0f;
		final InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X, event.getSource());
		if (range != null) {
			float value;
			if (historyPos < 0) {
				value = event.getAxisValue(MotionEvent.AXIS_X);
			} else {
				value = event.getHistoricalAxisValue(MotionEvent.AXIS_X, historyPos);
			}
			xstate2 = JoystickAxes.normalize(range, value);
		}
		float ystate2 = 0.0f;
		final InputDevice.MotionRange range2 = device.getMotionRange(MotionEvent.AXIS_Y, event.getSource());
		if (range2 != null) {
			if (historyPos < 0) {
				ystate2 = event.getAxisValue(MotionEvent.AXIS_Y);
			} else {
				ystate2 = event.getHistoricalAxisValue(MotionEvent.AXIS_Y, historyPos);
			}
			ystate2 = JoystickAxes.normalize(range2, ystate2);
		}
		float xstate = 0.0f;
		float ystate = 0.0f;
		final InputDevice.MotionRange range2hat = device.getMotionRange(MotionEvent.AXIS_HAT_X, event.getSource());
		if (range2hat != null) {
			if (historyPos < 0) {
				xstate = event.getAxisValue(MotionEvent.AXIS_HAT_X);
			} else {
				xstate = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, historyPos);
			}
			xstate = JoystickAxes.normalize(range2hat, xstate);
		}
		final InputDevice.MotionRange range2hat2 = device.getMotionRange(MotionEvent.AXIS_HAT_Y, event.getSource());
		if (range2hat2 != null) {
			if (historyPos < 0) {
				ystate = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
			} else {
				ystate = event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, historyPos);
			}
			ystate = JoystickAxes.normalize(range2hat2, ystate);
		}
		// Only the normalised X stick value reaches the input overlay's knob.
		InputController.stickState.knobOffset = xstate2;
		int hatAxis = 0;
		// Hat values past 0.5 become D-pad key codes with priority up, down, left, right, so a
		// diagonal hat sends the vertical key; each sample past the limit sends the key again.
		if (ystate < -0.5f) {
			hatAxis = KeyEvent.KEYCODE_DPAD_UP;
		} else if (ystate > 0.5f) {
			hatAxis = KeyEvent.KEYCODE_DPAD_DOWN;
		} else if (xstate < -0.5f) {
			hatAxis = KeyEvent.KEYCODE_DPAD_LEFT;
		} else if (xstate > 0.5f) {
			hatAxis = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		if (hatAxis != 0) {
			final int gameState = GameState.indexOf(currentState);
			if (gameState == 1) {
				uiStateTitle.onKeyDown(this, hatAxis);
			} else if (gameState == 7) {
				uiStateConfigure.handleKey(this, hatAxis);
			} else if (gameState == 2) {
				uiStateEnd.onKeyDown(hatAxis);
			} else if (gameState == 4) {
				glGame.onKeyPressed(hatAxis);
			}
		}
	}

	@Override
	public final boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean keyState = false;
		final int gameState = GameState.indexOf(currentState);
		if (gameState == 1) {
			keyState = uiStateTitle.onKeyDown(this, keyCode);
		} else if (gameState == 7) {
			keyState = uiStateConfigure.handleKey(this, keyCode);
		} else if (gameState == 2) {
			keyState = uiStateEnd.onKeyDown(keyCode);
		} else if (gameState == 4) {
			keyState = glGame.onKeyPressed(keyCode);
		}
		if (keyState || InputController.onKeyUp(keyCode)) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Key presses go only to InputController.
		if (InputController.onKeyDown(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onInputDeviceAdded(final int deviceId) {
		// Any device change drops the cached axes so getDeviceState rebuilds them from the current
		// device.
		deviceState = null;
	}

	@Override
	public final void onInputDeviceChanged(final int deviceId) {
		deviceState = null;
	}

	@Override
	public final void onInputDeviceRemoved(final int deviceId) {
		deviceState = null;
	}

	@Override
	public final boolean dispatchKeyEvent(final KeyEvent event) {
		final JoystickAxes state = getDeviceState(event);
		if (state == null) {
			return super.dispatchKeyEvent(event);
		}
		final SparseIntArray mappingArray = state.axisMap;
		final int keyCode = event.getKeyCode();
		switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN: {
				final int keyRepeat = event.getRepeatCount();
				boolean processedEvent = false;
				// Auto-repeated presses are not recorded here and fall through to the default
				// dispatch.
				if (keyRepeat == 0) {
					boolean keyGood = false;
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_DPAD_LEFT:
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							keyGood = true;
							break;
						default:
							keyGood = KeyEvent.isGamepadButton(keyCode);
							break;
					}
					if (keyGood) {
						mappingArray.put(keyCode, 1);
						processedEvent = true;
					}
				}
				if (processedEvent) {
					return onKeyDown(event.getKeyCode(), event);
				}
				}
			break;
			case KeyEvent.ACTION_UP: {
				boolean processedEvent = false;
				boolean keyGood = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						keyGood =true;
						break;
					default:
						keyGood = KeyEvent.isGamepadButton(keyCode);
						break;
				}
				if (keyGood) {
					mappingArray.put(keyCode, 0);
					processedEvent = true;
				}
				if (processedEvent) {
					return onKeyUp(event.getKeyCode(), event);
				}
				}
			break;
		}
		return super.dispatchKeyEvent(event);
	}
}
