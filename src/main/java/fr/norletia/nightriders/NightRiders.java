/*
 * Runs the whole game as one Android activity that is also its GL renderer and its input-device
 * listener. onCreate sets up a full-screen window, preferences, the GL surface view and four scene
 * objects; the GL thread then calls onSurfaceCreated to build shared programs into GameConfig,
 * onSurfaceChanged to size the layout, and onDrawFrame once per frame. The mode field, passed
 * through GameState.indexOf, picks the active scene: categories 1, 2, 4 and 7 lead to titleScene,
 * gameScene, playScene and menuScene in the touch, key, joystick, update and render switches.
 * Scenes request a change that onDrawFrame copies into nextMode and applies after drawing, and
 * touch input is reduced to per-pointer arrays that become action codes for onTouchAction.
 */
package fr.norletia.nightriders;

import app.game.ColorProgram;
import app.game.CutoutHelper;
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One object serves as activity, renderer and device listener, so the GL callbacks and the
 * UI-thread input callbacks all reach the same scene fields.
 */
public class NightRiders extends Activity implements GLSurfaceView.Renderer, InputManager.InputDeviceListener
{
	public GLSurfaceView surfaceView = null; // On the view for our Activity.

	/**
	 * Wall-clock millis of the previous frame; 0 means no frame yet, and onDrawFrame then keeps
	 * its fallback delta. enterScene, onResume and a scene update returning 1 all reset it, so the
	 * time spent before it is not fed into the next delta.
	 */
	public long lastFrameTime = 0;
	/**
	 * Millis gathered in the current one-second window; once it passes 1000 it drops to 0 and
	 * frameCount restarts at 1, so frameCount holds the frames counted in the current window.
	 */
	public long elapsedTime = 0;
	public int frameCount = 0;

	/**
	 * Default shared preferences, read in onCreate for the first-start time and handed to
	 * GameConfig.loadPreferences; the editor is opened once and kept.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;

	/**
	 * Axis state for the last device seen; replaced when an event comes from another device
	 * object, and cleared by each device added, changed or removed callback.
	 */
	public JoystickAxes currentDevice;

    /**
     * Passed to GameState.indexOf to pick the active scene; the switches here act only on
     * categories 1, 2, 4 and 7, and any other category does nothing.
     */
    public int mode = 8;
    /**
     * Pending mode, where 1 means no change; onDrawFrame copies any other value into mode after
     * the frame, resets this to 1 and calls enterScene.
     */
    public int nextMode = 1;

    /**
     * Each scene is created once in onCreate and is reached only while mode maps to its category:
     * playScene 4, titleScene 1, menuScene 7, gameScene 2.
     */
    public RaceScene playScene = null;
    public MenuController titleScene = null;
    public MainMenu menuScene = null;
    public NameEntryScreen gameScene = null;

    /**
     * Render target for the race scene: allocated in onSurfaceCreated with objectPool, resized in
     * onSurfaceChanged, and bound once per cascade in onDrawFrame.
     */
    public final RenderTarget sceneRenderer = new RenderTarget();
    /**
     * Allocated in onCreate from GameConfig.shadowCount; its capacity sets how many extra passes
     * each race frame draws.
     */
    public EntryBuffer objectPool = null;
    public final GameUtils strings = new GameUtils();

	/**
	 * Returns null when the event has no device, so callers fall back to the default dispatch.
	 * Otherwise it returns the cached state when it wraps the same device object, by reference,
	 * and builds and caches a new one when none is cached or the object differs.
	 */
	public final JoystickAxes getDeviceState(InputEvent event)
	{
		InputDevice device = event.getDevice();
		if (device == null)
		{
			return null;
		}

		if (currentDevice == null)
			currentDevice = new JoystickAxes(device);

		if (currentDevice.device == device)
			return currentDevice;
		else
		{
			currentDevice = new JoystickAxes(device);
			return currentDevice;
		}
	}

	/**
	 * Screen position of the surface view, refreshed on every touch event and subtracted from the
	 * raw coordinates before they reach a scene.
	 */
	public final int[] viewOffset = new int[2];

	/**
	 * Per-pointer touch state indexed by pointer id, for ids 0 to 9: down position and time,
	 * travel since down, up time, whether a move was seen, and a direction code that is 1 for
	 * none, 8 for rightward and 9 for leftward, set on the first move.
	 */
	public final float[] downX = new float[10];
	public final float[] downY = new float[10];
	public final float[] moveDx = new float[10];
	public final float[] moveDy = new float[10];
	public final long[] downTime = new long[10];
	public final long[] upTime = new long[10];
	public final boolean[] pointerDragging = new boolean[10];
	public final int[] pointerDirection = new int[10];

	/**
	 * Puts each pointer slot into its released state, with no drag and direction 1.
	 */
	public NightRiders()
	{
		super();

		for (int i = 0; i < 10; i++)
		{
			upTime[i] = 0;
			downTime[i] = 0;
			pointerDragging[i] = false;
			pointerDirection[i] = 1;
		}
	}

	// Route a touch event to the active scene.
	public final void onTouchAction(int pointer, int action, float x, float y, float moveDx, float moveDy)
	{
		// The action codes come from onTouchEvent: 3 on down, 4 on each move after the first, 2
		// for a tap, 5 for horizontal travel, 6 for vertical travel and 7 for any other release.
		// Only playScene gets the pointer id and horizontal travel; the other scenes get only the
		// vertical travel, and titleScene and menuScene also get this activity.
		int state = GameState.indexOf(mode);
		switch (state)
		{
		case 1:
			titleScene.onTouch(this, action, x, y, moveDy);
			break;
		case 2:
			gameScene.onTouch(action, x, y, moveDy);
			break;
		case 4:
			playScene.onTouch(pointer, action, x, y, moveDx, moveDy);
			break;
		case 7:
			menuScene.handleTouch(this, action, x, y, moveDy);
			break;
		default:
		}
	}

	// Lay out the active scene and restart the frame clock.
	public final void enterScene(NightRiders app)
	{
		// Called after each mode change and at the end of onSurfaceChanged, so a scene lays itself
		// out against the current GameConfig sizes before its next update; the clock reset keeps
		// the layout time out of the next delta.
		int state = GameState.indexOf(mode);
		switch (state)
		{
		case 1:
			titleScene.layoutMenu(app);
			break;
		case 2:
			gameScene.onLayout(app);
			break;
		case 4:
			playScene.setupHud(app);
			break;
		case 7:
			menuScene.layout(app);
			break;
		default:
		}
		lastFrameTime = System.currentTimeMillis();
	}

	// Reads the stick and hat axes of one motion sample.
	// The hat is mapped to D-pad key codes (19 = up, 20 = down, 21 = left, 22 = right)
	// and sent to the active scene.
	public final void handleJoystickAxes(InputDevice device, MotionEvent event, int historyPos)
	{
		// A negative historyPos reads the current sample and any other value reads that history
		// slot; an axis the device lacks stays 0. Up and down are tested before left and right, so
		// a diagonal hat sends the vertical code: hatY -1 with hatX 1 gives 19.
		float x = 0;
		float y = 0;
		InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X, event.getSource());
		if (range != null)
		{
			x = JoystickAxes.normalize(range,
				((historyPos < 0) ? event.getAxisValue(MotionEvent.AXIS_X) :
					event.getHistoricalAxisValue(MotionEvent.AXIS_X, historyPos)));
		}

		range = device.getMotionRange(MotionEvent.AXIS_Y, event.getSource());
		if (range != null)
		{
			y = JoystickAxes.normalize(range,
				((historyPos < 0) ? event.getAxisValue(MotionEvent.AXIS_Y) :
					event.getHistoricalAxisValue(MotionEvent.AXIS_Y, historyPos)));
		}

		float hatX = 0;
		float hatY = 0;
		int code = KeyEvent.KEYCODE_UNKNOWN;
		range = device.getMotionRange(MotionEvent.AXIS_HAT_X, event.getSource());
		if (range != null)
		{
			hatX = JoystickAxes.normalize(range,
				((historyPos < 0) ? event.getAxisValue(MotionEvent.AXIS_HAT_X) :
					event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_X, historyPos)));
		}

		range = device.getMotionRange(MotionEvent.AXIS_HAT_Y, event.getSource());
		if (range != null)
		{
			hatY = JoystickAxes.normalize(range,
				((historyPos < 0) ? event.getAxisValue(MotionEvent.AXIS_HAT_Y) :
					event.getHistoricalAxisValue(MotionEvent.AXIS_HAT_Y, historyPos)));
		}
		// Use hat axis value for keyboard/dpad direction simulation.
		InputController.stickState.knobOffset = x;
		// The ±0.5 thresholds on the normalised hat leave a dead zone, so a centred hat sends no
		// key and no scene is called for that sample.
		if (hatY < -0.5f)
		{
			code = KeyEvent.KEYCODE_DPAD_UP;
		}
		else if (hatY > 0.5f)
		{
			code = KeyEvent.KEYCODE_DPAD_DOWN;
		}
		else if (hatX < -0.5f)
		{
			code = KeyEvent.KEYCODE_DPAD_LEFT;
		}
		else if (hatX > 0.5f)
		{
			code = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		if (code != KeyEvent.KEYCODE_UNKNOWN)
		{
			// Same switch as onKeyUp, so a hat direction reaches the scene the way a released
			// D-pad key does; it is sent once per motion sample, so a held hat repeats the call.
			int state = GameState.indexOf(mode);
			switch (state)
			{
			case 1:
				titleScene.onKeyDown(this, code);
				break;
			case 2:
				gameScene.onKeyDown(code);
				break;
			case 4:
				playScene.onKeyPressed(code);
				break;
			case 7:
				menuScene.handleKey(this, code);
				break;
			default:
			}
		}
	}

	/**
	 * Only joystick-class move events are consumed; anything else, or an event without a device,
	 * goes to the default dispatch. History samples run oldest first and the current sample last,
	 * so the scenes see them in time order.
	 */
	@Override // Joystick support.
	public final boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// Check that the event came from a joystick.
		if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0 &&
			event.getAction() == MotionEvent.ACTION_MOVE)
		{
			final JoystickAxes axesState = getDeviceState(event);
			if (axesState == null)
				return super.dispatchGenericMotionEvent(event);

			final InputDevice device = axesState.device;
			// Process all historical movement samples in the batch.
			final int historySize = event.getHistorySize();

			if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0)
				return super.dispatchGenericMotionEvent(event);

			for (int i = 0; i < axesState.axes.length; i++)
			{
				final int axis = axesState.axes[i];
			}
			for (int i = 0; i < historySize; i++)
			{
				handleJoystickAxes(device, event, i);
			}
			// Process the current movement sample in the batch.
			handleJoystickAxes(device, event, -1);
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	/**
	 * Takes D-pad and gamepad-button keys from any event that has a device: a first press stores 1
	 * in the device's axisMap and goes to onKeyDown, a release stores 0 and goes to onKeyUp. Other
	 * keys fall through to the default dispatch.
	 */
	@Override // Joystick support.
	public final boolean dispatchKeyEvent(KeyEvent event)
	{
		final JoystickAxes axesState = getDeviceState(event);
		if (axesState == null)
			return super.dispatchKeyEvent(event);

		boolean handled = false;
		final SparseIntArray keyState = axesState.axisMap;
		switch (event.getAction())
		{
		case KeyEvent.ACTION_DOWN:
			int keyCode = event.getKeyCode();
			// Auto-repeated presses are never marked handled, so a held key reaches onKeyDown only
			// once and its repeats go to the default dispatch.
			if (event.getRepeatCount() == 0)
			{
				switch (keyCode)
				{
				// Handle directional keys.
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					handled = true;
					break;
				default:
					if (KeyEvent.isGamepadButton(keyCode))
						handled = true;
				}
				if (handled)
				{
					keyState.put(keyCode, 1);
				}
			}
			if (handled)
			{
				return onKeyDown(event.getKeyCode(), event);
			}
			break;
		// Releases are handled whatever their repeat count.
		case KeyEvent.ACTION_UP:
			keyCode = event.getKeyCode();
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				handled = true;
				break;
			default:
				if (KeyEvent.isGamepadButton(keyCode))
					handled = true;
			}
			if (handled)
			{
				keyState.put(keyCode, 0);
			}
			if (handled)
			{
				return onKeyUp(event.getKeyCode(), event);
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.i("nightriders", "Mobile");
		// requestWindowFeature has to run before setContentView further down, or the platform
		// rejects it.
		GameConfig.largeScreen = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Allow drawing into the display cutout area.
		if (Build.VERSION.SDK_INT >= 28)
		{
			// The attributes are fetched, changed and written back, because edits to the returned
			// object take effect only through setAttributes; cutout modes exist from API 28.
			WindowManager.LayoutParams dm = getWindow().getAttributes();
			CutoutHelper.allowCutoutAlways(dm);
			getWindow().setAttributes(dm);
		}

		// Hide notification bar to gain additional screen area.
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Hide the navigation bar and enter immersive mode.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// Remember the time of the first start.
		long first_start = prefs.getLong("first_start", 0);
		// A missing key reads as 0, so the time is stored only on the first launch; commit writes
		// it synchronously.
		if (first_start == 0)
		{
			// Gets the current system time in milliseconds.
			first_start = System.currentTimeMillis();
			prefsEditor.putLong("first_start", first_start);
			prefsEditor.commit();
		}

		GameConfig.loadPreferences(this, prefs);

		// Must exist before the surface view is attached, because onSurfaceCreated passes it to
		// sceneRenderer.allocate.
		objectPool = new EntryBuffer();
		objectPool.allocate(GameConfig.shadowCount);

		// Create our GLSurfaceView and set our Renderer to the view.
		surfaceView = new GLSurfaceView(this);
		// The client version has to be set before setRenderer, and the GLES20 calls in this class
		// need a version 2 context.
		surfaceView.setEGLContextClientVersion(2);
		surfaceView.setRenderer(this);
		surfaceView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		setContentView(surfaceView);

		// Initialise the scenes.
		if (playScene == null)
		{
			// The null checks keep an existing instance, so each scene is built and loaded at most
			// once.
			playScene = new RaceScene();
			playScene.loadAssets(this);
		}

		if (titleScene == null)
		{
			titleScene = new MenuController();
			titleScene.init(this);
		}

		if (menuScene == null)
		{
			menuScene = new MainMenu();
			// Create the main menu scene
			menuScene.create(this);
		}

		if (gameScene == null)
		{
			// Create the name entry scene
			gameScene = new NameEntryScreen();
			gameScene.onEnter(this);
		}

		// Path of the additional music folder.
		new File(Environment.getExternalStorageDirectory().getPath() + "/nightriders/music/");

		// Device callbacks are registered with a null handler, so they arrive on this thread's
		// looper; each one clears currentDevice.
		GameConfig.loadSounds(this);
		((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(this, null);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public final void onDrawFrame(GL10 gl)
	{
		long deltaTime = 0;
		// Fallback delta used only for the first frame, while lastFrameTime is still 0; later
		// frames use the measured wall-clock gap.
		if (GameConfig.frameDelayMs == 0)
			deltaTime = 16; // Assume ~60fps.
		else
			deltaTime = 1000 / GameConfig.frameDelayMs;

		long thisTime = System.currentTimeMillis();
		if (lastFrameTime > 0)
			deltaTime = thisTime - lastFrameTime;
		lastFrameTime = thisTime;

		// With frameDelayMs set, a frame that came early sleeps the rest, counts as exactly
		// frameDelayMs and moves lastFrameTime forward by the sleep, so the next gap is measured
		// from after it. Example: frameDelayMs 33 and a measured delta of 20 sleeps 13 and updates
		// with 33. If the sleep is interrupted the measured delta is kept.
		if (GameConfig.frameDelayMs != 0 && deltaTime < GameConfig.frameDelayMs)
		{
			long ms = GameConfig.frameDelayMs - deltaTime;
			try
			{
				Thread.sleep(ms);
				deltaTime = GameConfig.frameDelayMs;
				lastFrameTime += ms;
			}
			catch (java.lang.InterruptedException e)
			{
			}
		}

		// Count the frames of each second.
		elapsedTime += deltaTime;
		// Example: deltas of 16 add up to 1008 on the 63rd frame, which resets the window and sets
		// frameCount to 1.
		if (elapsedTime > 1000)
		{
			elapsedTime = 0;
			frameCount = 1;
		}
		else
		{
			frameCount++;
		}

		// InputController is advanced with the same delta before the scene update.
		InputController.advance(deltaTime);

		// Update the active scene.
		int updateCat = GameState.indexOf(mode);
		boolean stateChanged = false;
		switch (updateCat)
		{
		case 1:
			stateChanged = titleScene.tickScene(this, deltaTime) == 1;
			break;
		case 2:
			stateChanged = gameScene.tick(this, deltaTime) == 1;
			break;
		case 4:
			stateChanged = playScene.updateFrame(this, deltaTime, objectPool) == 1;
			break;
		case 7:
			stateChanged = menuScene.tick(this, deltaTime) == 1;
			break;
		default:
		}
		if (stateChanged)
			lastFrameTime = System.currentTimeMillis();

		// Render the active scene.
		int renderCat = GameState.indexOf(mode);
		switch (renderCat)
		{
		case 1:
		case 2:
			sceneRenderer.clearScreen();
			break;
		case 4:
			// Draws pass i + 1 into each cascade target, since index 0 is the main pass. The main
			// target then gets the background, then a cleared depth buffer so the main pass is not
			// depth-tested against the background, then pass 0, and finally presentToScreen.
			for (int i = 0; i < objectPool.capacity; i++)
			{
				sceneRenderer.bindCascade(i, objectPool);
				if (GameState.indexOf(mode) == 4)
				{
					// Index 0 is the main pass, cascades follow it.
					playScene.drawFrame(i + 1, objectPool);
				}
			}
			sceneRenderer.bindMain();
			if (GameState.indexOf(mode) == 4)
			{
				playScene.drawBackground();
			}
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
			if (GameState.indexOf(mode) == 4)
			{
				playScene.drawFrame(0, objectPool);
			}
			sceneRenderer.presentToScreen();
			break;
		case 7:
			sceneRenderer.clearScreen();
			break;
		default:
		}

		int overlayMode;

		// Handle scene changes requested by the active scene.
		overlayMode = GameState.indexOf(mode);
		boolean subStateChanged;
		switch (overlayMode)
		{
		case 1:
			if (subStateChanged = titleScene.update())
			{
				if (GameState.indexOf(titleScene.mode) == 7)
				{
					nextMode = titleScene.mode;
					titleScene.mode = 1;
					menuScene.reset();
				}
			}
			HudBar titleHud = titleScene.timer;
			break;
		case 2:
			if (subStateChanged = gameScene.update())
			{
				if (GameState.indexOf(gameScene.cursorPosition) == 7)
				{
					nextMode = gameScene.cursorPosition;
					gameScene.cursorPosition = 1;
					menuScene.reset();
				}
			}
			HudBar gameHud = gameScene.hudBar;
			break;
		case 4:
			subStateChanged = playScene.drawOverlay();
			if (subStateChanged)
			{
				int state = playScene.pendingState;
				state = GameState.indexOf(state);
				if (state == 7)
				{
					nextMode = playScene.pendingState;
					playScene.pendingState = 1;
					menuScene.reset();
				}
			}
			HudBar playHud = playScene.loader;
			break;
		case 7:
			subStateChanged = menuScene.advance();
			if (subStateChanged)
			{
				overlayMode = GameState.indexOf(menuScene.subState);
				switch (overlayMode)
				{
				// Returning to the title sets titleScene.state to 2 and nextState to 1, then
				// advanceState applies them.
				case 1:
					nextMode = menuScene.subState;
					menuScene.subState = 1;
					titleScene.state = 2;
					titleScene.nextState = 1;
					titleScene.advanceState();
					break;
				case 2:
					nextMode = menuScene.subState;
					menuScene.subState = 1;
					gameScene.reset();
					break;
				// Both race cases enter mode 5; they differ only in which playScene call prepares
				// the race from menuScene.theme.
				case 5:
					nextMode = 5;
					menuScene.subState = 1;
					playScene.loadCourse(this, menuScene.theme);
					break;
				case 6:
					nextMode = 5;
					menuScene.subState = 1;
					playScene.startPresetRace(this, menuScene.theme);
					break;
				default:
				}
			}
			HudBar menuHud = menuScene.loader;
			break;
		default:
		}

		// Input controls are drawn over every scene, between enabling the sprite renderer and
		// disabling its vertex array.
		GameConfig.spriteRenderer.enable(true);
		InputController.draw();
		GameConfig.spriteRenderer.disableVertexArray();

		// The switch is applied only after this frame's update, render and overlay, so the new
		// scene is laid out by enterScene before its first update on the next frame.
		if (nextMode != 1)
		{
			mode = nextMode;
			nextMode = 1;
			enterScene(this);
		}

		// Reads mode again after any switch. Category 1 with titleScene.subMode 4 closes the
		// activity; category 7 turns menuScene.pendingState 9 to 12 into a share chooser or a view
		// intent, setting pendingState back to 1 first so each request fires once.
		overlayMode = GameState.indexOf(mode);
		switch (overlayMode)
		{
		case 1:
			if (titleScene.subMode == 4)
			{
				titleScene.subMode = 1;
				finish();
			}
			break;
		case 7:
			overlayMode = menuScene.pendingState;
			switch (overlayMode)
			{
			case 9:
				menuScene.pendingState = 1;
				// Share text and chooser title come from named string resources.
				String title = strings.getStringResource(this, "share_msg");
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(Intent.createChooser(sharingIntent, strings.getStringResource(this, "home_share")));
				break;
			case 10:
				menuScene.pendingState = 1;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Link intents go through GameUtils.openLink rather than startActivity, with
				// GameConfig.language appended as a query value.
				intent.setData(Uri.parse("https://studio.example/?lang=" + GameConfig.language));
				GameUtils.openLink(this, intent);
				break;
			case 11:
				menuScene.pendingState = 1;
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=APP_PACKAGE_ID"));
				GameUtils.openLink(this, intent);
				break;
			case 12:
				menuScene.pendingState = 1;
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://studio.example/SNR2016?lang=" + GameConfig.language));
				GameUtils.openLink(this, intent);
				break;
			default:
			}
			break;
		default:
		}
	}

	@Override
	public final void onInputDeviceAdded(int deviceId)
	{
		// Any device change drops the cache, so the next event builds fresh axis state.
		currentDevice = null;
	}

	@Override
	public final void onInputDeviceChanged(int deviceId)
	{
		currentDevice = null;
	}

	@Override
	public final void onInputDeviceRemoved(int deviceId)
	{
		currentDevice = null;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key presses go only to InputController; scenes get keys on release, in onKeyUp.
		// Unhandled keys fall back to the default behaviour.
		boolean handled = InputController.onKeyDown(keyCode);
		if (handled)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// The active scene gets the key first; InputController.onKeyUp runs only when the scene
		// did not handle it, because || short-circuits.
		int state = GameState.indexOf(mode);
		switch (state)
		{
		case 1:
			handled = titleScene.onKeyDown(this, keyCode);
			break;
		case 2:
			handled = gameScene.onKeyDown(keyCode);
			break;
		case 4:
			handled = playScene.onKeyPressed(keyCode);
			break;
		case 7:
			handled = menuScene.handleKey(this, keyCode);
			break;
		default:
			break;
		}

		handled = handled || InputController.onKeyUp(keyCode);

		if (handled)
		{
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		// Only the race scene has a pause step; surfaceView.onPause is needed so the GL thread
		// stops rendering while the activity is in the background.
		int state = GameState.indexOf(mode);
		switch (state)
		{
		case 4:
			playScene.pause();
			break;
		default:
			break;
		}

		surfaceView.onPause();

		isFinishing();
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		// Restarting the frame clock keeps the paused interval from reaching the first update as
		// one huge delta.
		lastFrameTime = System.currentTimeMillis();
		surfaceView.onResume();
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height)
	{
		GameConfig.viewWidth = width;
		GameConfig.viewHeight = height;

		// Compute control sizes and positions.
		GameConfig.marginX = (int) (width * 10.0f / 100.0f);
		GameConfig.marginY = (int) (height * 10.0f / 100.0f);

		GameConfig.unit = Math.round(85f * width / 25600f);
		if (GameConfig.unit < 1)
			GameConfig.unit = 1;

		GameConfig.padding = GameConfig.unit;
		GameConfig.glyphSize = GameConfig.unit * 8;
		GameConfig.fontSize = GameConfig.unit * 8 - (GameConfig.unit * 32) / 16;
		GameConfig.rowHeight = GameConfig.unit * 16;

		// Get the opengl limits
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, GameConfig.maxTextureSize, 0);

		sceneRenderer.setSize(GameConfig.viewWidth, GameConfig.viewHeight);

		// Load the main font image and its supporting mask.
		TextRenderer.fontAtlas.pending = true;
		TextRenderer.fontAtlas.loadTextureWrapped(this, R.drawable.font, 1);
		TextRenderer.fontMask.pending = true;
		TextRenderer.fontMask.loadTextureWrapped(this, R.drawable.font_bg, 1);

		InputController.loadTextures(this);

		// Runs last so the active scene lays out against the sizes set above.
		enterScene(this);
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig glConfig)
	{
		// Premultiplied-alpha blending: the source is added as is and the destination scaled by
		// one minus source alpha. All programs are rebuilt here, since GL objects belong to the
		// context and a new surface can come with a new context.
		GLES20.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Instantiate all renderers globally.
		GameConfig.screenProgram = new ScreenProgram(this);
		GameConfig.colorProgram = new ColorProgram(this);
		GameConfig.textRenderer = new TextRenderer(this);
		GameConfig.spriteRenderer = new SpriteRenderer(this);

		GameConfig.spriteProgram = new SpriteProgram(this, 1);
		GameConfig.depthProgram = new SpriteProgram(this, 0);
		GameConfig.shadowRenderer = new ShadowRenderer(this);
		GameConfig.lightingProgram = new LightingProgram(GameConfig.shadowCount);
		GameConfig.terrainMesh = new TerrainMesh(GameConfig.shadowCount);

		// Allocated from GameConfig.screenWidth and screenHeight; onSurfaceChanged later calls
		// setSize with the view size.
		sceneRenderer.allocate(
			GameConfig.screenWidth,
			GameConfig.screenHeight, objectPool);
	}

	// Tracks each pointer and turns its movement into presses, drags, taps
	// and swipes for the active scene.
	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		surfaceView.getLocationOnScreen(viewOffset);
		int action = event.getActionMasked();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			int i = event.getActionIndex();
			int pointer = event.getPointerId(i);
			float x = event.getX(i) - viewOffset[0];
			float y = event.getY(i) - viewOffset[1];

			downX[pointer] = x;
			downY[pointer] = y;
			downTime[pointer] = System.currentTimeMillis();
			pointerDragging[pointer] = false;
			pointerDirection[pointer] = 1;

			onTouchAction(pointer, 3, x, y, moveDx[pointer],
				moveDy[pointer]);

			return true;
		// The first move of a pointer only marks it dragging and sets its direction from the sign
		// of moveDx; code 4 is sent from the second move on.
		case MotionEvent.ACTION_MOVE:
			for (i = 0; i < event.getPointerCount(); i++)
			{
				pointer = event.getPointerId(i);
				x = event.getX(i) - viewOffset[0];
				y = event.getY(i) - viewOffset[1];

				moveDx[pointer] = x - downX[pointer];
				moveDy[pointer] = y - downY[pointer];

				if (pointerDragging[pointer])
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 4, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else
				{
					pointerDragging[pointer] = true;
					if (moveDx[pointer] > 0)
						pointerDirection[pointer] = 8;
					else if (moveDx[pointer] < 0)
						pointerDirection[pointer] = 9;
					else
						pointerDirection[pointer] = 1;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			i = event.getActionIndex();
			pointer = event.getPointerId(i);
			x = event.getX(i) - viewOffset[0];
			y = event.getY(i) - viewOffset[1];
			long now = System.currentTimeMillis();
			upTime[pointer] = now;

			moveDx[pointer] = x - downX[pointer];
			moveDy[pointer] = y - downY[pointer];

			if (pointerDragging[pointer])
			{
				// A dragged pointer is classified in order: under 200 ms and within 1/64 of the
				// view on both axes is a tap; horizontal travel over 1/8 of the width, or over
				// 1/32 within 200 ms, sends 5; the same tests on height send 6; anything else
				// sends 7. Example on a 1280-wide view: 100 pixels in 150 ms passes 40 and sends
				// 5, while the same move over 400 ms misses 160 and falls to the vertical tests.
				if (now - downTime[pointer] < 200 &&
					Math.abs(moveDx[pointer]) < GameConfig.viewWidth / 64.0f &&
					Math.abs(moveDy[pointer]) < GameConfig.viewHeight / 64.0f)
				{
					onTouchAction(pointer, 2, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else if (Math.abs(moveDx[pointer]) > GameConfig.viewWidth / 8.0f)
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 5, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else if (upTime[pointer] - downTime[pointer] < 200 &&
					Math.abs(moveDx[pointer]) > GameConfig.viewWidth / 32.0f)
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 5, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else if (Math.abs(moveDy[pointer]) > GameConfig.viewHeight / 8.0f)
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 6, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else if (upTime[pointer] - downTime[pointer] < 200 &&
					Math.abs(moveDy[pointer]) > GameConfig.viewHeight / 32.0f)
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 6, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
				else
				{
					int direction = pointerDirection[pointer];
					onTouchAction(pointer, 7, x, y,
						moveDx[pointer], moveDy[pointer]);
				}
			}
			else
			{
				// A pointer released without any move event always counts as a tap.
				onTouchAction(pointer, 2, x, y,
					moveDx[pointer], moveDy[pointer]);
			}

			// Clears the slot so the next down on this id starts fresh.
			pointerDragging[pointer] = false;
			pointerDirection[pointer] = 1;

			return true;
		default:
			// Other actions, such as cancel, are left to the default handling.
			return super.onTouchEvent(event);
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus)
	{
		// Re-applies the flags from onCreate each time focus returns, so the hidden bars stay
		// hidden after the window regains focus.
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
}
