/*
 * Runs one motorbike race: it loads a course's track pieces and models, simulates the player and
 * rivals each frame, draws the rider, bikes, road and background, and draws the HUD. The usual
 * order is loadAssets to allocate the renderer and mesh holders, setupHud to lay out the menu and
 * load textures, then loadCourse or startPresetRace, which build the track and set gameState to 5.
 * While loader.started is true, updateFrame performs staged loading; after that it runs the race.
 * Any code requests a transition by writing nextState, and drawOverlay applies it at the end of
 * each frame through updateState. onKeyPressed and onTouch share InputController state with
 * updateFrame and open or close the pause menu.
 */
package app.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

import fr.norletia.nightriders.R;

/**
 * Race state lives in public mutable fields that persist across frames; updateState with gameState
 * 5 is where the per-race values are zeroed before each start or restart.
 */
public final class RaceScene
{
    // =====================================================================
    // ゲーム状態・フェーズ管理
    // =====================================================================

    /** 現在のゲーム状態 (2=走行中, 3=ゴール, 4=ゲームオーバー, 5=レース準備, 6=終了) */
    public int gameState;
    /** 次に遷移するゲーム状態 (1=遷移なし) */
    public int nextState;
    /** 遷移待ちの状態 */
    public int pendingState = 1;
    /** 同一トラック3周のレースなら true */
    public boolean finishOnly;
    /** モデル姿勢パラメータ (スティック入力から算出) */
    public float cameraDistance = 1.0f;

    // =====================================================================
    // タイマー関連
    // =====================================================================

    /** 経過時間 (ミリ秒) */
    public long elapsedMillis;
    /** 累計経過時間 (ミリ秒) */
    public long totalTimeMillis;
    /** ラップタイム (秒) */
    public float lapSeconds;
    /** 総経過時間 (秒) */
    public float totalSeconds;
    /** 残り時間 (ミリ秒) */
    public long timeRemainingMillis;
    /** タイムリミット有効フラグ */
    public boolean timeLimited;
    /** タイムリミット (ミリ秒) */
    public final long timeLimitMillis = 25000;

    // =====================================================================
    // ハンドリング・車両制御関連
    // =====================================================================

    /** カーブによる横方向の流れ */
    public float steerForce;
    /** ステアリングによる横移動量 */
    public float lateralAccel;
    /** 車輪回転角度 */
    public float wheelAngle;
    /** 道路描画に渡すフレーム毎の進行量 */
    public float wheelSpin;
    /** トラック進行距離 */
    public float trackPosition;
    /** 横方向オフセット */
    public float lateralOffset;
    /** プレイヤーX座標 */
    public float playerX;
    /** 速度 (0.6〜3.5) */
    public float speed;
    /** 速度比 (speed / 3.5) */
    public float throttle;
    /** ロードオフセット */
    public float roadOffset;
    /** 前方の道路高さ */
    public float lookAheadHeight;
    /** カーブに応じた傾き (±4) */
    public float pitch;
    /** スクロールオフセット */
    public float scrollOffset;
    /** 背景の縦オフセット */
    public float tilt;
    /** コース外逸脱フラグ */
    public boolean offRoad;

    // =====================================================================
    // ゴール後のカメラ
    // =====================================================================

    /** ゴール後のカメラ後退量 */
    public float elapsedRide;

    // =====================================================================
    // トラック/チェックポイント
    // =====================================================================

    /** 現在のチェックポイント */
    public Material currentCheckpoint;

    // =====================================================================
    // UI要素
    // =====================================================================

    /** ローディングバー */
    public final HudBar loader = new HudBar();
    /** メニュー/HUDタイル */
    public final TileList hud;
    /** タッチコントロール状態 */
    public final ControlState touchControls;

    // =====================================================================
    // テキストフェードエフェクト
    // =====================================================================

    /** セクション名表示 */
    public final TextLabel trackNameLabel;
    /** ラップタイム表示 */
    public final TextLabel lapFade;
    /** トータルタイム表示 */
    public final TextLabel totalTimeLabel;
    /** COMPLETED/FINISH表示 */
    public final TextLabel resultLabel;
    /** Game Over表示 */
    public final TextLabel gameOverLabel;

    // =====================================================================
    // カメラ・道路レンダラー
    // =====================================================================

    /** カメラ */
    public final Camera camera;
    /** 道路/背景/パーティクルレンダラー */
    public RoadRenderer scene;

    // =====================================================================
    // トラック・敵関連
    // =====================================================================

    /** トラックデータ */
    public final RoadTrack track;
    /** 敵バイク群 */
    public final Swarm rivals;

    // =====================================================================
    // 3Dモデル（スケルタルメッシュ）
    // =====================================================================

    /** ライダーモデル */
    public final SkinnedMesh trackMesh;
    /** 敵バイク */
    public final AnimatedMesh rivalMesh;
    /** バイクモデル */
    public final AnimatedMesh bikeMesh;
    /** 後輪 */
    public final AnimatedMesh wheelBackMesh;
    /** 前輪 */
    public final AnimatedMesh wheelFrontMesh;

    // =====================================================================
    // ボーン階層（スケルトン）
    // =====================================================================

    public final Skeleton bikeLayer;
    /**
     * Pose holder for the player's rear wheel; it is sized to wheelBackMesh.jointCount during
     * loading, and updateFrame writes the spin angle into the joint that
     * wheelBackMesh.findJointIndex(2) returns.
     */
    public final Skeleton wheelBackLayer;
    /**
     * Pose holder for the player's front wheel, sized and spun the same way as wheelBackLayer but
     * from wheelFrontMesh.
     */
    public final Skeleton wheelFrontLayer;

    // =====================================================================
    // ユーティリティ
    // =====================================================================

    /** リソースユーティリティ */
    public final GameUtils resourceUtil;
    /** HUDレイアウト座標 */
    public int hudLeft, hudTop, hudRight, hudBottom;
    /** ラップ表示テキスト */
    public String lapText = "";
    /** 記録保存用 */
    public SharedPreferences prefs;
    /**
     * One editor is opened in loadAssets and reused for every record write; each branch that
     * writes records commits before moving on, so lap and course records are stored as soon as
     * they are earned.
     */
    public SharedPreferences.Editor prefsEditor;

    /**
     * Only creates empty holders for UI, camera, track, rivals, meshes and skeletons; scene stays
     * null until loadAssets, so loadAssets, setupHud and a course load must run before updateFrame
     * or drawFrame use it.
     */
    public RaceScene()
    {
        // State/UI initialization
        hud = new TileList();
        touchControls = new ControlState();
        trackNameLabel = new TextLabel();
        lapFade = new TextLabel();
        totalTimeLabel = new TextLabel();
        resultLabel = new TextLabel();
        gameOverLabel = new TextLabel();
        camera = new Camera();
        track = new RoadTrack();
        rivals = new Swarm();
        resourceUtil = new GameUtils();
        trackMesh = new SkinnedMesh();
        rivalMesh = new AnimatedMesh();
        bikeMesh = new AnimatedMesh();
        wheelBackMesh = new AnimatedMesh();
        wheelFrontMesh = new AnimatedMesh();
        bikeLayer = new Skeleton();
        wheelBackLayer = new Skeleton();
        wheelFrontLayer = new Skeleton();
    }

    // =====================================================================
    // キー/タッチ入力ハンドリング
    // =====================================================================

    public final boolean onKeyPressed(int keyCode) {
        // Keys are ignored entirely while loading. The menu gets the first chance at each key, and
        // any selection other than -1 is dispatched as a menu action.
        if (!loader.started) {
            int selection = hud.handleKey(keyCode);
            if (selection != -1) {
                handleMenuAction(selection);
                return true;
            }
            // Pause keys work only in the three state kinds that GameState.indexOf maps to 1, 2 or
            // 3. The back key, or a key matching mapping 8, toggles: if the menu is animating it
            // resumes, otherwise it pauses. A key matching mapping 7 can only resume.
            int stateKind = GameState.indexOf(gameState);
            if (stateKind == 1 || stateKind == 2 || stateKind == 3) {
                if (keyCode == KeyEvent.KEYCODE_BACK || InputController.matchesKey(keyCode, 8)) {
                    if (hud.isAnimating()) {
                        resume();
                    } else {
                        pause();
                    }
                    return true;
                } else if (InputController.matchesKey(keyCode, 7) && hud.isAnimating()) {
                    resume();
                    return true;
                }
            }
        }
        // False reports the key as not consumed, which is the result for every key while loading
        // and for keys no branch above handles.
        return false;
    }

    /**
     * Offers one pointer event, in order, to the menu, the virtual stick, the accelerate button
     * and the pause button; the first that consumes it returns true. The sensitivity argument is
     * used as the raw stick value and deadZone is passed only to hud.hitTest.
     */
    public final boolean onTouch(int pointerId, int action, float x, float y, float sensitivity, float deadZone) {
        if (!loader.started) {
            int stateKind = GameState.indexOf(gameState);
            if (stateKind == 1 || stateKind == 2 || stateKind == 3) {
                int selection = hud.hitTest(action, x, y, deadZone);
                if (selection != -1) {
                    handleMenuAction(selection);
                    return true;
                }

                // The stick owns at most one pointer id; a kind-2 event inside its box captures it
                // further below, and later events from that same pointer land here to update or
                // release it.
                StickState stick = InputController.stickState;
                if (stick.pointerId == pointerId) {
                    // A kind-2 event from the pointer that already owns the stick is consumed with
                    // no other effect.
                    int pointerState = GameState.indexOf(action);
                    if (pointerState == 2) {
                        return true;
                    }
                    // A kind-3 event inside the stick box, widened by radius on every side, sets
                    // the knob from the sensitivity value: it is clamped to half the stick size
                    // either way and scaled to -1..1. Example: size 100 and value 80 clamps to 50,
                    // giving 50*2/100 = 1.0; value -20 gives -0.4.
                    if (pointerState == 3
                            && x >= stick.centerX - stick.radius
                            && x < stick.centerX + stick.size + stick.radius
                            && y >= stick.centerY - stick.radius
                            && y < stick.centerY + stick.size + stick.radius) {
                        stick.knobOffset = sensitivity;
                        if (stick.knobOffset > stick.size / 2) {
                            stick.knobOffset = stick.size / 2;
                        } else if (stick.knobOffset < -stick.size / 2) {
                            stick.knobOffset = -stick.size / 2;
                        }
                        stick.knobOffset = stick.knobOffset * 2 / stick.size;
                        return true;
                    }
                    // Any other event from the owning pointer, including kind 3 outside the
                    // widened box, sets stick.pressed and clears the owner to -1, so the next
                    // kind-2 event inside the box can capture the stick again.
                    stick.pressed = true;
                    stick.pointerId = -1;
                } else {
                    // The accelerate button also owns at most one pointer; updateFrame reads its
                    // state when computing speed and steering.
                    ButtonState button = InputController.buttonState;
                    if (button.pointerId == pointerId) {
                        int pointerState = GameState.indexOf(action);
                        // While the button owns this pointer, kinds 2 and 3 keep it held; any
                        // other kind releases the pointer and clears touched.
                        if (pointerState == 2 || pointerState == 3) {
                            return true;
                        }
                        button.pointerId = -1;
                        button.touched = false;
                    } else if (GameState.indexOf(action) == 2) {
                        if (x >= button.buttonX
                                && x < button.buttonX + button.buttonSize
                                && y >= button.buttonY
                                && y < button.buttonY + button.buttonSize) {
                            button.pointerId = pointerId;
                            button.touched = true;
                            return true;
                        } else if (x >= stick.centerX - stick.radius
                                && x < stick.centerX + stick.size + stick.radius
                                && y >= stick.centerY - stick.radius
                                && y < stick.centerY + stick.size + stick.radius) {
                            stick.pointerId = pointerId;
                            return true;
                        }
                    }
                }

                // The pause button's x is its left edge and its y field holds the side length set
                // in setupHud, so the hit box runs from x to x+y across and from 0 to y down from
                // the top. An owning pointer's events of kinds 2 and 3 are consumed; any other
                // kind releases it.
                ControlState pauseButton = touchControls;
                if (pauseButton.pointerId == pointerId) {
                    int pointerState = GameState.indexOf(action);
                    if (pointerState != 2 && pointerState != 3) {
                        pauseButton.pointerId = -1;
                    } else {
                        return true;
                    }
                } else if (GameState.indexOf(action) == 2
                        && x >= pauseButton.x
                        && x < pauseButton.x + pauseButton.y
                        && y >= 0
                        && y < pauseButton.y) {
                    // Capturing the pointer toggles pause once per press; later events from the
                    // same finger are swallowed by the owner branch above, so holding the button
                    // does not toggle repeatedly.
                    pauseButton.pointerId = pointerId;
                    if (hud.isAnimating()) {
                        resume();
                    } else {
                        pause();
                    }
                    return true;
                }
            }
        }
        // False means no control consumed the event, which is always the case while loading or in
        // state kinds other than 1 to 3.
        return false;
    }

    // =====================================================================
    // コース読み込み
    // =====================================================================

    public final void loadCourse(Activity activity, String courseName) {
        // State 5 asks updateStateIt to reset race values when it runs at the end of this method,
        // and nextState 1 means no transition is pending. The course is bracketed by the prerace
        // and postrace pieces, which updateFrame treats as the start line and the finish.
        gameState = 5;
        nextState = 1;
        finishOnly = false;
        track.reset();

        // author holds the course name and becomes the suffix of the course_name_* and
        // course_player_* record keys; updateState skips those keys when author is empty.
        track.author = courseName;
        track.load(activity, "prerace", 0);

        // The course file is found by name at run time as raw resource course_<name>;
        // getIdentifier returns 0 for an unknown name, and openRawResource then throws
        // Resources.NotFoundException, so a bad course name fails here.
        String resourceFile = "course_" + courseName;
        Resources resources = activity.getResources();
        InputStream raw = resources.openRawResource(resources.getIdentifier(resourceFile, "raw", activity.getPackageName()));
        InputStreamReader reader = new InputStreamReader(raw);
        BufferedReader buffered = new BufferedReader(reader);
        String line;
        // A read error ends the loop just like end of stream, so a partly read course still gets
        // the postrace piece, its name and its rival setup.
        while (true) {
            try {
                line = buffered.readLine();
            } catch (IOException ex) {
                break;
            }
            if (line == null) break;
            String trimmed = line.trim();
            if (trimmed.equals("")) continue;
            // Lines split on runs of spaces, not tabs. Blank lines and lines whose first token is
            // "#" are skipped; only lines of exactly three tokens with first token "r" load a
            // piece, in the form "r <track> <millis>". Other lines are ignored silently.
            String[] tokens = trimmed.split("[ ]+");
            int tokenCount = tokens.length;
            if (tokenCount <= 0 || !tokens[0].equals("#")) {
                if (tokenCount == 3 && tokens[0].equals("r")) {
                    // The third token is a time value that Integer.parseInt reads, throwing
                    // NumberFormatException if it is not an integer. Easier difficulties add more:
                    // "r city 10000" loads with 13000 at difficulty 0, 11500 at 1, 10500 at 2,
                    // 10100 at 3, and 10000 for any other difficulty.
                    int time = Integer.parseInt(tokens[2]);
                    if (GameConfig.difficulty == 0) {
                        time += 3000;
                    } else if (GameConfig.difficulty == 1) {
                        time += 1500;
                    } else if (GameConfig.difficulty == 2) {
                        time += 500;
                    } else if (GameConfig.difficulty == 3) {
                        time += 100;
                    }
                    track.load(activity, tokens[1], time);
                }
            }
        }
        // A failure while closing is ignored because every line has already been read.
        try {
            buffered.close();
        } catch (IOException ignored) {
        }
        // track.name is set after the pieces load and keys the course_duration_* and
        // course_duration_byplayer_* records in updateState.
        track.name = courseName;
        track.load(activity, "postrace", 0);
        // The factor is 15 for difficulty 0 or 1, 20 for 2 or 3 and 25 otherwise, scaled by track
        // length per 900 units and truncated. Example: maxLength 1800 at difficulty 2 gives
        // 20*1800/900 = 40. A negative result is raised to 0 before rivals.setup reads the track.
        int maxLaps = 25;
        if (GameConfig.difficulty == 0 || GameConfig.difficulty == 1) {
            maxLaps = 15;
        } else if (GameConfig.difficulty == 2 || GameConfig.difficulty == 3) {
            maxLaps = 20;
        }
        track.difficulty = (int)(maxLaps * track.maxLength / 900.0f);
        if (track.difficulty < 0) track.difficulty = 0;
        rivals.setup(track);
        // With gameState 5 this zeroes the race values and queues nextState 2. It touches
        // scene.currentSegment, so loadAssets must have run first.
        updateState();
    }

    /**
     * Builds a three-lap race of one named track: the same piece loads three times between prerace
     * and postrace, each with a time argument of 0. finishOnly true stops the countdown in
     * updateFrame and makes the finish banner read FINISH instead of COMPLETED.
     */
    public final void startPresetRace(Activity activity, String track) {
        gameState = 5;
        nextState = 1;
        finishOnly = true;
        this.track.reset();
        this.track.load(activity, "prerace", 0);
        this.track.load(activity, track, 0);
        this.track.load(activity, track, 0);
        this.track.load(activity, track, 0);
        this.track.load(activity, "postrace", 0);
        // The "x3" suffix keeps three-lap records under course keys distinct from records of a
        // course file that has the bare track name.
        this.track.name = track + "x3";
        // Same difficulty factor as loadCourse: 15, 20 or 25 scaled by maxLength/900, truncated
        // and kept at 0 or above.
        int maxLaps = 25;
        if (GameConfig.difficulty == 0 || GameConfig.difficulty == 1) {
            maxLaps = 15;
        } else if (GameConfig.difficulty == 2 || GameConfig.difficulty == 3) {
            maxLaps = 20;
        }
        this.track.difficulty = (int)(maxLaps * this.track.maxLength / 900.0f);
        if (this.track.difficulty < 0) this.track.difficulty = 0;
        rivals.setup(this.track);
        updateState();
    }

    // =====================================================================
    // 初期化
    // =====================================================================

    public final void loadAssets(Activity activity) {
        // loader.start switches the scene into loading mode, where updateFrame performs staged
        // loading and drawFrame and drawBackground return without drawing.
        loader.start();
        RoadRenderer renderer = new RoadRenderer();
        scene = renderer;
        // Each road layer has eleven texture slots indexed by a piece's segmentIndex, so every
        // loaded piece's segmentIndex must lie in 0..10 for the texture and release loops to stay
        // in bounds.
        renderer.leftSegments = new TextureLoader[11];
        renderer.rightSegments = new TextureLoader[11];
        renderer.centerSegments = new TextureLoader[11];
        renderer.fillSegment = new TextureLoader();
        for (int i = 0; i < 11; i++) {
            renderer.leftSegments[i] = new TextureLoader();
            renderer.rightSegments[i] = new TextureLoader();
            renderer.centerSegments[i] = new TextureLoader();
        }
        renderer.fadeAnimator = new FadeAnimator();
        renderer.edgeSegment = new TextureLoader();
        // Sixteen stars get a random x across the screen width, a random y in the top third of the
        // screen, a brightness that is the reciprocal of randomInt(1, 10) and therefore at most 1,
        // and a speed that is the reciprocal of randomInt(20, 100).
        renderer.columnX = new float[16];
        renderer.columnTop = new int[16];
        renderer.columnProgress = new float[16];
        renderer.columnSpeed = new float[16];
        renderer.columnFalling = new boolean[16];
        // 星の初期配置 (画面上部1/3にランダム)
        for (int i = 0; i < 16; i++) {
            renderer.columnX[i] = RoadRenderer.randomInt(0, GameConfig.screenWidth);
            renderer.columnTop[i] = RoadRenderer.randomInt(0, GameConfig.screenHeight / 3);
            renderer.columnProgress[i] = 1.0f / RoadRenderer.randomInt(1, 10);
            renderer.columnSpeed[i] = 1.0f / RoadRenderer.randomInt(20, 100);
            renderer.columnFalling[i] = true;
        }
        // rowCount 0 against lastRow 1 makes the first loading frame in updateFrame run the road
        // texture pass exactly once; after that rowCount equals lastRow and the pass is skipped.
        // drawOverlay also counts these two values into the loading bar.
        renderer.rowCount = 0;
        renderer.lastRow = 1;

        // Records and track unlocks are read and written through the default shared preferences of
        // this activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefsEditor = prefs.edit();

        // Three menu tiles whose indices match handleMenuAction: 0 returns home, 1 restarts and 2
        // resumes.
        hud.init(3, 2, 1);
        hud.focused = true;
        hud.tiles[0].setBadgeWithInterval(R.drawable.icon_return, 1);
        hud.tiles[1].setBadgeWithInterval(R.drawable.icon_restart, 1);
        hud.tiles[2].setBadgeWithInterval(R.drawable.icon_resume, 1);

        // The name "biker" selects the rider's assets: mesh_biker.bin is parsed in updateFrame,
        // and textures and animations are loaded by that name. One texture slot and one animation
        // slot are created, and loaded false makes the next loading pass parse the mesh.
        trackMesh.name = "biker";
        SpriteBank parts = trackMesh.parts;
        parts.spriteCount = 1;
        parts.sprites = new TextureLoader[1];
        for (int i = 0; i < parts.spriteCount; i++) {
            ((TextureLoader[]) parts.sprites)[i] = new TextureLoader();
        }
        SpriteBank animators = trackMesh.animators;
        animators.spriteCount = 1;
        animators.sprites = new KeyframeTrack[1];
        for (int i = 0; i < animators.spriteCount; i++) {
            ((KeyframeTrack[]) animators.sprites)[i] = new KeyframeTrack();
        }
        trackMesh.loaded = false;

        // Each mesh keeps the name given here, and its load and loadTextures calls use that name
        // to find its assets.
        rivalMesh.init(5, "rival");
        bikeMesh.init(6, "bike");
        wheelBackMesh.init(1, "wheel_back");
        wheelFrontMesh.init(1, "wheel_front");
    }

    public final void setupHud(Activity activity) {
        // Restarts loading mode so updateFrame reloads road textures and models after this layout.
        // The menu box spans 20% to 60% of the view width and 15% to 70% of its height; a 1280x720
        // view gives 256, 108, 768, 504.
        loader.start();
        hudLeft = (int)(GameConfig.viewWidth * 0.2f);
        hudTop = (int)(GameConfig.viewHeight * 0.15f);
        hudRight = (int)(GameConfig.viewWidth - GameConfig.viewWidth * 0.4f);
        hudBottom = (int)(GameConfig.viewHeight - GameConfig.viewHeight * 0.3f);
        // Clearing rowCount while lastRow stays 1 makes the next loading frame run the road
        // texture pass again.
        scene.rowCount = 0;

        hud.tiles[0].setButton(0, resourceUtil.getStringResource(activity, "ingame_home"), 2, 1.0f, 1);
        hud.tiles[1].setButton(0, resourceUtil.getStringResource(activity, "ingame_restart"), 2, 1.0f, 1);
        hud.tiles[2].setButton(0, resourceUtil.getStringResource(activity, "ingame_resume"), 2, 1.0f, 1);
        hud.tiles[2].setButton(1, resourceUtil.getStringResource(activity, "ingame_resume_help"), 3, 1.0f, 1);
        hud.layout(hudLeft, hudTop, hudRight, hudBottom);

        // Both pause-button textures are released before reloading, so repeated setupHud calls
        // reload into the same holders.
        touchControls.texture.release();
        touchControls.bgTexture.release();
        // The pause button size scales with unit, and x places the button flush against the
        // right edge at viewWidth.
        touchControls.y = (int)(GameConfig.unit * 48.0f);
        // Example: unit 2.0 gives a 96-pixel square, and on a 1280-wide view its left edge lands
        // at 1184.
        touchControls.x = GameConfig.viewWidth - touchControls.y;
        touchControls.texture.loadTexture(activity, R.drawable.input_bt_pause, 2);
        touchControls.bgTexture.loadTexture(activity, R.drawable.input_bt_bg, 2);

        // Mesh textures are loaded by mesh name, so each mesh's name must already be set by
        // loadAssets.
        trackMesh.parts.loadTextures(activity, trackMesh.name);
        rivalMesh.parts.loadTextures(activity, rivalMesh.name);
        bikeMesh.parts.loadTextures(activity, bikeMesh.name);
        wheelBackMesh.parts.loadTextures(activity, wheelBackMesh.name);
        wheelFrontMesh.parts.loadTextures(activity, wheelFrontMesh.name);
    }


    // =====================================================================
    // ゲーム状態遷移
    // =====================================================================

    /**
     * ポーズ解除(ゲーム再開へ)。
     */
    public final void resume() {
        // Turns input back on and calls InputController.reset, then restarts music only when
        // soundEnabled is set; the home action and a race reset clear that flag so a stopped track
        // is not restarted. The engine loop resumes only when a stream exists (streamId not 0).
        // touchControls.pressed false drops the pause button's highlight in drawOverlay.
        InputController.enabled = true;
        InputController.reset();
        GameConfig.playSound(GameConfig.menuSoundHandle);

        if (GameGlobals.music != null && GameGlobals.soundEnabled) {
            GameGlobals.music.start();
        }

        ViewState sound = GameConfig.speedSoundHandle;
        if (GameConfig.sfxEnabled && GameConfig.soundPool != null
                && sound.soundId != -1 && sound.streamId != 0) {
            GameConfig.soundPool.resume(sound.streamId);
        }

        hud.prepareExit();
        touchControls.pressed = false;
    }

    /**
     * メニュー項目選択アクション。
     * @param itemIndex HUDタイルのインデックス
     */
    public final void handleMenuAction(int itemIndex) {
        // Index 2 resumes. Index 1 resumes and requests state 5, which resets the race when
        // drawOverlay next applies it. Index 0 stops music, clears soundEnabled so a later resume
        // will not restart it, stops sound, records 8 in pendingState and requests state 6, which
        // frees the race resources. Other indices only play the click and set hud.selected.
        GameConfig.playSound(GameConfig.menuSoundHandle);
        hud.selected = itemIndex;
        if (itemIndex == 2) {
            resume();
        } else if (itemIndex == 1) {
            resume();
            nextState = 5;
        } else if (itemIndex == 0) {
            if (GameGlobals.music != null) {
                if (GameGlobals.music.isPlaying()) GameGlobals.music.stop();
                GameGlobals.soundEnabled = false;
            }
            GameConfig.stopSound();
            pendingState = 8;
            nextState = 6;
        }
    }

    /**
     * ゲーム状態チェック・状態遷移処理。
     * @return リソース解放処理中ならtrue
     */
    public final boolean updateState() {
        // State 3 is the finish. A stored course best of 0 means no record yet, so the time is
        // saved and shown in white. A faster time is saved and shown in green with the gain; a
        // slower one is shown in red with the loss and not saved. Example: best 60000 and total
        // 58500 shows TOTAL TIME: 58.5" (-1.50") and stores 58500.
        if (gameState == 3) {
            hud.selected = 0;
            totalSeconds = totalTimeMillis / 1000.0f;

            long bestTime = prefs.getLong("course_duration_millis_" + track.name, 0);
            if (bestTime == 0) {
                String text = "TOTAL TIME: " + String.format("%.1f\"", Float.valueOf(totalSeconds));
                totalTimeLabel.show(text, 1.0f, 1.0f, 1.0f, 2.25f);
                prefsEditor.putLong("course_duration_millis_" + track.name, totalTimeMillis);
                if (!track.author.equals("")) {
                    prefsEditor.putLong("course_name_duration_millis_" + track.author, totalTimeMillis);
                    prefsEditor.putInt("course_player_" + track.author, GameConfig.currentPlayer);
                }
                prefsEditor.commit();
            } else if (totalTimeMillis < bestTime) {
                String text = "TOTAL TIME: " + String.format("%.1f\"", Float.valueOf(totalSeconds))
                        + " (-" + String.format("%.2f\"", Float.valueOf((bestTime - totalTimeMillis) / 1000.0f)) + ")";
                totalTimeLabel.show(text, 0.0f, 1.0f, 0.0f, 2.25f);
                prefsEditor.putLong("course_duration_millis_" + track.name, totalTimeMillis);
                if (!track.author.equals("")) {
                    prefsEditor.putLong("course_name_duration_millis_" + track.author, totalTimeMillis);
                    prefsEditor.putInt("course_player_" + track.author, GameConfig.currentPlayer);
                }
                prefsEditor.commit();
            } else {
                String text = "TOTAL TIME: " + String.format("%.1f\"", Float.valueOf(totalSeconds))
                        + " (+" + String.format("%.2f\"", Float.valueOf((totalTimeMillis - bestTime) / 1000.0f)) + ")";
                totalTimeLabel.show(text, 1.0f, 0.0f, 0.0f, 2.25f);
            }

            // The per-player best is kept under its own key and is updated on a first or faster
            // time, independent of whether the overall record changed above.
            long playerBest = prefs.getLong("course_duration_byplayer_" + GameConfig.currentPlayer + "_" + track.name, 0);
            if (playerBest == 0 || totalTimeMillis < playerBest) {
                prefsEditor.putLong("course_duration_byplayer_" + GameConfig.currentPlayer + "_" + track.name, totalTimeMillis);
                if (!track.author.equals("")) {
                    prefsEditor.putLong("course_name_duration_byplayer_" + GameConfig.currentPlayer + "_" + track.author, totalTimeMillis);
                }
                prefsEditor.commit();
            }

            // finishOnly picks the banner text: preset three-lap races show FINISH, course files
            // show COMPLETED.
            if (!finishOnly) {
                resultLabel.show("COMPLETED !", 1.0f, 1.0f, 1.0f, 2.25f);
            } else {
                resultLabel.show("FINISH !", 1.0f, 1.0f, 1.0f, 2.25f);
            }
            GameConfig.stopSound();
            return false;
        } else if (gameState == 4) {
            hud.selected = 1;
            GameConfig.stopSound();
            return false;
        } else if (gameState == 5) {
            hud.selected = 2;
            lapText = "";
            trackPosition = 0;
            lateralOffset = 0;
            playerX = 0;
            speed = 0;
            throttle = 0;
            roadOffset = 0;
            lookAheadHeight = 0;
            pitch = 0;
            scrollOffset = 0;
            tilt = 0;
            offRoad = false;
            elapsedRide = 0;
            wheelAngle = 0;
            elapsedMillis = 0;
            totalTimeMillis = 0;
            lapSeconds = 0;
            totalSeconds = 0;
            wheelSpin = 0;
            timeLimited = false;
            timeRemainingMillis = 0;
            currentCheckpoint = null;
            scene.currentSegment = 0;
            scene.previousSegment = 0;
            hud.animProgress = -1.0f;
            hud.state = 7;
            hud.selected = 2;

            if (GameGlobals.music != null) {
                if (GameGlobals.music.isPlaying()) GameGlobals.music.stop();
                GameGlobals.soundEnabled = false;
            }

            totalTimeLabel.visible = false;
            totalTimeLabel.fade.reset();
            resultLabel.visible = false;
            resultLabel.fade.reset();
            gameOverLabel.visible = false;
            gameOverLabel.fade.reset();
            nextState = 2;
            GameConfig.stopSound();
            return false;
        } else if (gameState == 6) {
            InputController.enabled = false;
            GameConfig.stopSound();
            hud.reset();
            RoadRenderer scene = this.scene;
            for (int i = 0; i < track.pieceCount; i++) {
                int idx = ((Material) track.pieces.get(i)).segmentIndex;
                scene.leftSegments[idx].release();
                scene.rightSegments[idx].release();
                scene.centerSegments[idx].release();
            }
            scene.edgeSegment.release();
            scene.fillSegment.release();
            scene.rowCount = 0;
            SkinnedMesh bike = trackMesh;
            bike.positions = null;
            bike.outPositions = null;
            bike.normals = null;
            bike.outNormals = null;
            bike.spare = null;
            bike.weights = null;
            bike.joints.clear();
            bike.positionBuffer.clear();
            bike.normalBuffer.clear();
            bike.uvBuffer.clear();
            for (int i = 0; i < bike.parts.spriteCount; i++) {
                ((TextureLoader[]) bike.parts.sprites)[i].release();
            }
            for (int i = 0; i < bike.animators.spriteCount; i++) {
                ((KeyframeTrack[]) bike.animators.sprites)[i].keyframes.clear();
            }
            bike.loaded = false;
            rivalMesh.release();
            bikeMesh.release();
            wheelBackMesh.release();
            wheelFrontMesh.release();
            bikeLayer.poses.clear();
            wheelBackLayer.poses.clear();
            wheelFrontLayer.poses.clear();
            return true;
        } else if (gameState == 2) {
            InputController.enabled = true;
            InputController.reset();
            touchControls.active = true;
            touchControls.pressed = false;
        }
        return false;
    }

    /**
     * ポーズ画面表示。
     */
    public final void pause() {
        // Disables input and calls InputController.reset, pauses music only if it is playing, and
        // pauses the engine loop only when a stream exists. beginEntering starts the menu
        // animation, whose progress is what the isAnimating checks elsewhere look at; pressed true
        // draws the pause button's highlight.
        InputController.enabled = false;
        InputController.reset();
        GameConfig.playSound(GameConfig.menuSoundHandle);

        if (GameGlobals.music != null && GameGlobals.music.isPlaying()) {
            GameGlobals.music.pause();
        }

        ViewState sound = GameConfig.speedSoundHandle;
        if (GameConfig.sfxEnabled && GameConfig.soundPool != null
                && sound.soundId != -1 && sound.streamId != 0) {
            GameConfig.soundPool.pause(sound.streamId);
        }

        hud.beginEntering();
        touchControls.pressed = true;
    }

    // =====================================================================
    // メインループ — フレーム更新
    // =====================================================================

    /**
     * フレーム毎の更新処理。
     * @param activity 親 Activity
     * @param deltaMillis 前フレームからの経過時間 (ms)
     * @param display 表示パラメータ
     * @return 1=ロード完了, それ以外は0
     */
    public final int updateFrame(Activity activity, long deltaMillis, EntryBuffer display) {
        // Has two modes. While loader.started is set it performs staged loading and returns 0
        // until hud loading finishes, then 1 once the meshes are loaded and the flag is cleared.
        // Otherwise it advances the race by deltaMillis and always returns 0.
        ViewState sound = GameConfig.speedSoundHandle;
        boolean started = loader.started;
        Skeleton wheelFront = wheelFrontLayer;
        Skeleton wheelBack = wheelBackLayer;
        SkinnedMesh bike = trackMesh;
        AnimatedMesh wheelFrontMesh = this.wheelFrontMesh;
        AnimatedMesh wheelBackMesh = this.wheelBackMesh;
        TileList hud = this.hud;
        RoadTrack track = this.track;

        if (started) {
            // --- ロード中 ---
            RoadRenderer scene = this.scene;
            // Road texture pass, one slot per segment index used by the track: leftSegments get
            // bg_<n> drawables used by drawBackground, rightSegments get road_center_<n> and
            // centerSegments get road_side_<n>, both drawn by drawFrame. Each slot is released
            // before loading, so a piece repeated in the track reloads the same slot.
            if (scene.rowCount != scene.lastRow && scene.lastRow >= 1) {
                // 道路テクスチャ読み込み
                for (int i = 0; i < track.pieceCount; i++) {
                    int idx = ((Material) track.pieces.get(i)).segmentIndex;
                    scene.leftSegments[idx].release();
                    scene.leftSegments[idx].loadTextureWrapped(activity, activity.getResources().getIdentifier("bg_" + idx, "drawable", activity.getPackageName()), 2);
                    scene.rightSegments[idx].release();
                    scene.rightSegments[idx].loadTextureWrapped(activity, activity.getResources().getIdentifier("road_center_" + idx, "drawable", activity.getPackageName()), 1);
                    scene.centerSegments[idx].release();
                    scene.centerSegments[idx].loadTextureWrapped(activity, activity.getResources().getIdentifier("road_side_" + idx, "drawable", activity.getPackageName()), 1);
                }
                scene.edgeSegment.release();
                scene.edgeSegment.loadTexture(activity, R.drawable.star, 2);
                scene.rowCount++;
                // With lastRow 1 a single pass brings rowCount to lastRow, so the method falls
                // through in the same frame instead of returning.
                if (scene.rowCount != scene.lastRow) return 0;
            }
            // advanceLoad returns false while menu tiles are still loading; the method returns 0
            // and the next frame starts again from the top, where the road pass is skipped.
            if (!hud.advanceLoad(activity)) return 0;
            // The mesh file holds an int joint count at byte 6, then 32-byte joint records from
            // byte 10 whose last three floats are read and dropped, then a triangle count, then
            // per vertex 3 position floats, one weight per joint, 3 normal floats and 2 UV floats.
            // Example: 2 joints make each vertex 12 + 8 + 20 = 40 bytes.
            if (!bike.loaded) {
                Vector poseList = bike.poses;
                Vector jointList = bike.joints;
                Matrix.setIdentityM(bike.rootMatrix, 0);
                jointList.clear();
                poseList.clear();
                byte[] rawData = GameUtils.readAsset(activity, "mesh_" + bike.name + ".bin");
                // A missing asset leaves loaded false; loading still completes and drawFrame then
                // skips the rider.
                if (rawData != null) {
                    bike.jointCount = GameUtils.readInt(rawData, 6);
                    int offset = 10;
                    for (int i = 0; i < bike.jointCount; i++) {
                        ParticleConfig joint = new ParticleConfig();
                        joint.type = GameUtils.readInt(rawData, offset);
                        joint.count = GameUtils.readInt(rawData, offset + 4);
                        joint.scale = GameUtils.readFloat(rawData, offset + 8);
                        joint.speed = GameUtils.readFloat(rawData, offset + 12);
                        joint.lifetime = GameUtils.readFloat(rawData, offset + 16);
                        GameUtils.readFloat(rawData, offset + 20);
                        GameUtils.readFloat(rawData, offset + 24);
                        GameUtils.readFloat(rawData, offset + 28);
                        offset += 32;
                        jointList.add(joint);
                        Pose pose = new Pose();
                        pose.angle = 0;
                        poseList.add(pose);
                    }
                    int count = GameUtils.readInt(rawData, offset);
                    offset += 4;
                    // count is triangles, so vertexCount is count*3, positions and normals hold
                    // count*9 = vertexCount*3 floats and spare holds count*6 = vertexCount*2 UV
                    // floats.
                    bike.vertexCount = count * 3;
                    // メッシュ頂点データを読み込み GPU 用バッファに転送
                    bike.positions = new float[count * 9];
                    bike.outPositions = new float[count * 9];
                    bike.normals = new float[count * 9];
                    bike.outNormals = new float[count * 9];
                    bike.weights = new float[bike.vertexCount * bike.jointCount];
                    bike.spare = new float[count * 6];
                    for (int i = 0; i < bike.vertexCount; i++) {
                        bike.positions[i * 3] = GameUtils.readFloat(rawData, offset);
                        bike.positions[i * 3 + 1] = GameUtils.readFloat(rawData, offset + 4);
                        bike.positions[i * 3 + 2] = GameUtils.readFloat(rawData, offset + 8);
                        offset += 12;
                        for (int j = 0; j < bike.jointCount; j++) {
                            bike.weights[bike.jointCount * i + j] = GameUtils.readFloat(rawData, offset);
                            offset += 4;
                        }
                        bike.normals[i * 3] = GameUtils.readFloat(rawData, offset);
                        bike.normals[i * 3 + 1] = GameUtils.readFloat(rawData, offset + 4);
                        bike.normals[i * 3 + 2] = GameUtils.readFloat(rawData, offset + 8);
                        bike.spare[i * 2] = GameUtils.readFloat(rawData, offset + 12);
                        bike.spare[i * 2 + 1] = GameUtils.readFloat(rawData, offset + 16);
                        offset += 20;
                    }
                    // Direct buffers in native byte order at 4 bytes per float, 3 floats per
                    // vertex for positions and normals and 2 for UVs. position(0) rewinds each
                    // buffer after put so GL reads from the start; spare is dropped once copied.
                    ByteBuffer positionBuffer = ByteBuffer.allocateDirect(bike.vertexCount * 4 * 3);
                    positionBuffer.order(ByteOrder.nativeOrder());
                    bike.positionBuffer = positionBuffer.asFloatBuffer();
                    bike.positionBuffer.put(bike.positions);
                    bike.positionBuffer.position(0);
                    ByteBuffer normalBuffer = ByteBuffer.allocateDirect(bike.vertexCount * 4 * 3);
                    normalBuffer.order(ByteOrder.nativeOrder());
                    bike.normalBuffer = normalBuffer.asFloatBuffer();
                    bike.normalBuffer.put(bike.normals);
                    bike.normalBuffer.position(0);
                    ByteBuffer uvBuffer = ByteBuffer.allocateDirect(bike.vertexCount * 4 * 2);
                    uvBuffer.order(ByteOrder.nativeOrder());
                    bike.uvBuffer = uvBuffer.asFloatBuffer();
                    bike.uvBuffer.put(bike.spare);
                    bike.uvBuffer.position(0);
                    bike.spare = null;
                    bike.animators.loadAnimations(activity, bike.name);
                    bike.loaded = true;
                }
            }
            // 各モデルのデータを読み込み
            rivalMesh.load(activity);
            bikeMesh.load(activity);
            wheelBackMesh.load(activity);
            wheelFrontMesh.load(activity);
            bikeLayer.resize(bikeMesh.jointCount);
            wheelBackLayer.resize(wheelBackMesh.jointCount);
            wheelFrontLayer.resize(wheelFrontMesh.jointCount);
            // Clearing loader.started ends loading mode, so the next frame runs the race and
            // drawing resumes.
            if (loader.started) {
                loader.started = false;
                return 1;
            }
            return 1;
        }
        // The menu animates every frame; while it is open nothing below runs, which freezes the
        // race, the timers and the label fades during pause.
        hud.animate(deltaMillis);
        if (!hud.isAnimating()) {
            if (gameState != 2) {
                // After the finish, input is off, the camera distance is fixed at 31 and
                // elapsedRide grows 0.5 per 16.67 ms frame, pushing the rider back along z; after
                // one second that is about 30 units.
                if (gameState == 3) {
                    InputController.enabled = false;
                    cameraDistance = 31.0f;
                    elapsedRide += 0.5f * deltaMillis / 16.6666f;
                } else if (gameState == 4) {
                    InputController.enabled = false;
                }
            } else {
                // The countdown runs only on a timed course file; it clamps at 0, shows the game
                // over banner and queues state 4 on the same frame.
                if (timeLimited && !finishOnly) {
                    timeRemainingMillis -= deltaMillis;
                    if (timeRemainingMillis < 0) {
                        timeRemainingMillis = 0;
                        gameOverLabel.show("Game Over !", 1.0f, 0.0f, 0.0f, 0.5f);
                        nextState = 4;
                    }
                }
                // Stick -1..1 maps to a distance of 1..61, and stick 0 gives 31, the same value
                // used after the finish.
                cameraDistance = (InputController.stickState.knobOffset + 1.0f) * 30.0f + 1.0f;
                elapsedMillis += deltaMillis;
                // Rates are per 60 fps frame, scaled by deltaMillis/16.6666. Off road, speed falls
                // 0.05 per frame; on road it rises 0.01 times the button alpha and falls 0.025
                // when the button is inactive; the brake key takes another 0.05. Example: a 33 ms
                // frame at alpha 1 adds about 0.02.
                if (offRoad) {
                    speed -= 0.05f * deltaMillis / 16.6666f;
                } else {
                    speed += InputController.buttonState.alpha * 0.01f * deltaMillis / 16.6666f;
                    if (!InputController.buttonState.active) {
                        speed -= 0.025f * deltaMillis / 16.6666f;
                    }
                }
                if (InputController.keyState.down) {
                    speed -= 0.05f * deltaMillis / 16.6666f;
                }
                if (speed > 3.5f) {
                    speed = 3.5f;
                } else if (speed < 0.6f) {
                    speed = 0.6f;
                }
                // After clamping, throttle runs from about 0.17 to 1, and the engine rate is 0.5 +
                // 1.5*throttle, about 0.76 to 2.0. setRate is called only when the rate moves by
                // more than 0.01 from the last value stored in sound.scale.
                throttle = speed / 3.5f;
                float pitchEffect = throttle * 1.5f + 0.5f;
                if (GameConfig.sfxEnabled && GameConfig.soundPool != null
                        && sound.soundId != -1 && sound.streamId != 0
                        && Math.abs(Math.abs(sound.scale) - Math.abs(pitchEffect)) > 0.01f) {
                    GameConfig.soundPool.setRate(sound.streamId, pitchEffect);
                    sound.scale = pitchEffect;
                }
                // Position advances throttle*0.5 per frame, so top speed covers 30 units a second.
                // wheelSpin is a quarter of that, and above speed 2 it is multiplied by 1 +
                // 0.5*speed/3.5, which is 1.5 at top speed.
                float step = throttle * 0.5f * deltaMillis / 16.6666f;
                trackPosition += step;
                wheelSpin = step / 4.0f;
                if (speed > 2.0f) {
                    wheelSpin = ((1.0f - (3.5f - speed) / 3.5f) * 0.5f + 1.0f) * wheelSpin;
                }
            }
            // Road, camera, bikes, rivals and checkpoints update in every state except game over,
            // so they keep moving after the finish.
            if (gameState != 4) {
                scene.render(deltaMillis, trackPosition, wheelSpin, track);
                float steeringAngle1 = 0;
                float steeringAngle2 = 0;
                float steeringAngle3 = 0;
                float steeringAngle4 = 0;
                int idx = 0;
                // Samples 32 points 4 units apart and integrates twice: shifts accumulates
                // leftHeightAt, widths accumulates shifts, and sides and heights do the same with
                // rightHeightAt. Each slot stores the running value before adding, so a constant
                // input c gives shifts 0, c, 2c, 3c and widths 0, 0, c, 3c.
                for (int i = 0; i < 32; i++) {
                    float input = trackPosition + i * 4.0f;
                    track.widths[idx] = steeringAngle1;
                    track.shifts[idx] = steeringAngle2;
                    track.sides[idx] = steeringAngle3;
                    track.heights[idx] = steeringAngle4;
                    idx++;
                    steeringAngle1 += steeringAngle2;
                    steeringAngle2 += track.leftHeightAt(input);
                    steeringAngle3 += steeringAngle4;
                    steeringAngle4 += track.rightHeightAt(input);
                }
                // roadOffset is the left curve value 2 units ahead; it drives the steering push,
                // pitch, background scroll and the player's x.
                lookAheadHeight = track.sideAt(2.0f);
                roadOffset = track.leftHeightAt(trackPosition + 2.0f);
                // Steering happens only while racing. With the button active, the key not pressed
                // and speed above 2, the stick gets factor 0.05 and the full curve push. Otherwise
                // the factor is 0.025 + 0.025*throttle, about 0.029 at speed 0.6, and the curve
                // push is a quarter.
                if (gameState == 2) {
                    if (InputController.buttonState.active && !InputController.keyState.pressed && speed > 2.0f) {
                        lateralAccel = InputController.stickState.knobOffset * throttle * 0.05f * deltaMillis / 16.6666f;
                        steerForce = throttle * 1.0f * (-roadOffset) * deltaMillis / 16.6666f;
                    } else {
                        float factor = 0.05f - ((3.5f - speed) / 3.5f) * 0.025f;
                        if (factor > 0.05f) factor = 0.05f;
                        if (factor < 0.025f) factor = 0.025f;
                        lateralAccel = InputController.stickState.knobOffset * throttle * factor * deltaMillis / 16.6666f;
                        steerForce = throttle * 0.25f * (-roadOffset) * deltaMillis / 16.6666f;
                    }
                    lateralOffset += lateralAccel + steerForce;
                    // Beyond 2 units either side the bike is off road, which slows it on the next
                    // frame, and the offset is clamped at 2.125 either way.
                    if (lateralOffset < -2.0f) {
                        offRoad = true;
                        if (lateralOffset < -2.125f) lateralOffset = -2.125f;
                    } else if (lateralOffset > 2.0f) {
                        offRoad = true;
                        if (lateralOffset > 2.125f) lateralOffset = 2.125f;
                    } else {
                        offRoad = false;
                    }
                }
                // Pitch is four times roadOffset, clamped to ±4. scrollOffset builds up for the
                // background scroll and tilt follows the right curve value 2 units ahead.
                pitch = roadOffset * 4.0f;
                if (pitch > 4.0f) pitch = 4.0f;
                if (pitch < -4.0f) pitch = -4.0f;
                scrollOffset += throttle * 0.05f * roadOffset * deltaMillis / 16.6666f;
                tilt = -track.rightHeightAt(trackPosition + 2.0f) * 0.25f;
                // The camera eye sits at height 0.75 above the player's x and looks toward -z,
                // dropping 0.01 over one unit.
                playerX = roadOffset + lateralOffset;
                camera.lookAt(playerX, 0.75f, 0.0f, playerX, 0.74f, -1.0f, 1.0f, 0.0f);
                float lookAtY = pitch / 2.0f;
                // Entry 0 is the view drawFrame's pass 1 gives the shadow renderer; its eye x
                // follows half the pitch and it looks at the origin.
                if (display.count > 0) {
                    display.entries[0].lookAt(lookAtY, 4.0f, -3.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
                }
                // Wheels turn 32*throttle degrees per frame with the same high-speed boost as
                // wheelSpin. Only positive angles are folded back below 360, which is the only
                // direction this adds.
                float wheelSpeed = throttle * 32.0f * deltaMillis / 16.6666f;
                if (speed > 2.0f) {
                    wheelSpeed = wheelSpeed * ((1.0f - (3.5f - speed) / 3.5f) * 0.5f + 1.0f);
                }
                wheelAngle += wheelSpeed;
                if (wheelAngle > 0) {
                    while (wheelAngle > 360) wheelAngle -= 360;
                }
                ((Pose) wheelBack.poses.get(wheelBackMesh.findJointIndex(2))).angle = wheelAngle;
                ((Pose) wheelFront.poses.get(wheelFrontMesh.findJointIndex(2))).angle = wheelAngle;
                // Player rider, bike and both wheels share one placement at z -2 - elapsedRide, so
                // they recede together after the finish.
                bike.updatePose(playerX, lookAheadHeight, -2.0f - elapsedRide, cameraDistance);
                bikeMesh.computePose(playerX, lookAheadHeight, -2.0f - elapsedRide, cameraDistance, bikeLayer);
                wheelBackMesh.computePose(playerX, lookAheadHeight, -2.0f - elapsedRide, cameraDistance, wheelBack);
                wheelFrontMesh.computePose(playerX, lookAheadHeight, -2.0f - elapsedRide, cameraDistance, wheelFront);
                // rivals.update reports a collision with true; speed drops to 0 and the clamp on
                // the next racing frame raises it back to 0.6.
                float rivalZ = -2.0f - elapsedRide;
                float steerAngle = 45.0f * InputController.stickState.knobOffset;
                if (rivals.update(deltaMillis, track, trackPosition, rivalZ, playerX, steerAngle, rivalMesh, wheelBackMesh, wheelFrontMesh)) {
                    speed = 0.0f;
                    GameConfig.playSound(GameConfig.collisionSoundHandle);
                }
                // 近くに並んだライバルがいれば速度を0にする
                for (int i = 0; i < rivals.count; i++) {
                    // Pairwise check over all active rivals: rival i stops when another active
                    // rival is between 0 and 0.75 farther in absolute z and within 0.25 in x. Each
                    // rival stops at most once per frame because of the break.
                    if (rivals.active[i]) {
                        float distance = Math.abs(rivals.riders[i].offsetZ);
                        for (int j = 0; j < rivals.count; j++) {
                            if (i != j && rivals.active[j]) {
                                float otherDistance = Math.abs(rivals.riders[j].offsetZ);
                                if (otherDistance >= distance && otherDistance - distance <= 0.75f
                                        && Math.abs(rivals.riders[i].offsetX - rivals.riders[j].offsetX) <= 0.25f) {
                                    rivals.speeds[i] = 0.0f;
                                    break;
                                }
                            }
                        }
                    }
                }
                // On entering a new piece, the piece just left unlocks its track for this player;
                // the lock key defaults to true, so the first pass writes false once and later
                // passes skip the write.
                Material piece = track.pieceAt(trackPosition);
                if (currentCheckpoint != piece) {
                    if (currentCheckpoint != null && !currentCheckpoint.name.equals("prerace") && !currentCheckpoint.name.equals("postrace")) {
                        String key = "is_track_locked_" + currentCheckpoint.name + "_" + GameConfig.currentPlayer;
                        if (prefs.getBoolean(key, true)) {
                            prefsEditor.putBoolean(key, false);
                            prefsEditor.commit();
                        }
                    }
                    // The first piece after a reset starts the race: the engine loop plays at rate
                    // 0.5 with loop -1, and any music is stopped and released. musicMode 0 means
                    // no music, mode 2 picks a random track, other modes keep musicTrack. Track 0
                    // is the bundled tune; higher numbers index the music list minus one, as files
                    // in the nightriders/music folder on external storage. Any failure leaves no
                    // music.
                    if (currentCheckpoint == null) {
                        timeRemainingMillis = 0;
                        GameConfig.stopSound();
                        if (GameConfig.sfxEnabled && GameConfig.soundPool != null
                                && sound.soundId != -1) {
                            sound.streamId = GameConfig.soundPool.play(sound.soundId,
                                    0.5f, 0.5f, 1, -1, 0.5f);
                            sound.scale = 0.5f;
                        }
                        Vector chapterMusic = GameGlobals.sounds;
                        GameGlobals.soundEnabled = false;
                        if (GameGlobals.music != null) {
                            if (GameGlobals.music.isPlaying()) GameGlobals.music.stop();
                            GameGlobals.music.release();
                            GameGlobals.music = null;
                            GameGlobals.soundEnabled = false;
                        }
                        if (GameConfig.musicMode != 0) {
                            if (GameConfig.musicMode == 2) {
                                if (chapterMusic.size() <= 0) {
                                    GameConfig.musicTrack = 0;
                                } else {
                                    GameConfig.musicTrack = GameUtils.randomInt(0, chapterMusic.size());
                                }
                            }
                            if (GameConfig.musicTrack != -1 && GameConfig.musicTrack <= chapterMusic.size()) {
                                try {
                                    if (GameConfig.musicTrack == 0) {
                                        GameGlobals.music = MediaPlayer.create(activity, R.raw.music1);
                                        GameGlobals.music.setLooping(true);
                                        GameGlobals.music.start();
                                        GameGlobals.soundEnabled = true;
                                    } else {
                                        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/nightriders/music/" + (String) chapterMusic.get(GameConfig.musicTrack - 1));
                                        if (file.exists()) {
                                            GameGlobals.music = MediaPlayer.create(activity, Uri.fromFile(file));
                                            GameGlobals.music.setLooping(true);
                                            GameGlobals.music.start();
                                            GameGlobals.soundEnabled = true;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    } else if (currentCheckpoint.name.equals("prerace")) {
                        // Leaving prerace starts timing: timers are cleared, the countdown gets
                        // the next piece's bonus and the time limit switches on.
                        elapsedMillis = 0;
                        totalTimeMillis = 0;
                        timeRemainingMillis = piece.timeBonusMillis;
                        timeLimited = true;
                        GameConfig.playSound(GameConfig.lapSoundHandle);
                    } else {
                        // Leaving a track piece records its lap. A stored best of 0 means no
                        // record, saved in white; faster is saved and shown green with the gain;
                        // slower is shown red with the loss. Example: best 20000 and lap 18400
                        // shows LAP TIME: 18.4" (-1.60").
                        GameConfig.playSound(GameConfig.lapSoundHandle);
                        currentCheckpoint.lapTimeMillis = elapsedMillis;
                        lapSeconds = elapsedMillis / 1000.0f;
                        totalTimeMillis += elapsedMillis;
                        long bestLap = prefs.getLong("track_duration_millis_" + currentCheckpoint.name, 0);
                        if (bestLap == 0) {
                            String text = "LAP TIME: " + String.format("%.1f\"", Float.valueOf(lapSeconds));
                            lapFade.show(text, 1.0f, 1.0f, 1.0f, 0.0f);
                            prefsEditor.putLong("track_duration_millis_" + currentCheckpoint.name, currentCheckpoint.lapTimeMillis);
                            prefsEditor.putInt("track_player_" + currentCheckpoint.name, GameConfig.currentPlayer);
                            prefsEditor.commit();
                        } else if (currentCheckpoint.lapTimeMillis < bestLap) {
                            prefsEditor.putLong("track_duration_millis_" + currentCheckpoint.name, currentCheckpoint.lapTimeMillis);
                            prefsEditor.putInt("track_player_" + currentCheckpoint.name, GameConfig.currentPlayer);
                            prefsEditor.commit();
                            String text = "LAP TIME: " + String.format("%.1f\"", Float.valueOf(lapSeconds))
                                    + " (-" + String.format("%.2f\"", Float.valueOf((bestLap - currentCheckpoint.lapTimeMillis) / 1000.0f)) + ")";
                            lapFade.show(text, 0.0f, 1.0f, 0.0f, 0.0f);
                        } else {
                            String text = "LAP TIME: " + String.format("%.1f\"", Float.valueOf(lapSeconds))
                                    + " (+" + String.format("%.2f\"", Float.valueOf((currentCheckpoint.lapTimeMillis - bestLap) / 1000.0f)) + ")";
                            lapFade.show(text, 1.0f, 0.0f, 0.0f, 0.0f);
                        }
                        // The per-player lap best is kept apart and updated on a first or faster
                        // lap.
                        long playerBest = prefs.getLong("track_duration_byplayer_" + GameConfig.currentPlayer + "_" + currentCheckpoint.name, 0);
                        if (playerBest == 0 || currentCheckpoint.lapTimeMillis < playerBest) {
                            prefsEditor.putLong("track_duration_byplayer_" + GameConfig.currentPlayer + "_" + currentCheckpoint.name, currentCheckpoint.lapTimeMillis);
                            prefsEditor.commit();
                        }
                        // Entering postrace jumps the position to 120 units before the track end,
                        // clears elapsedRide and wheelSpin and requests the finish; any other
                        // piece adds its bonus to the time left.
                        elapsedMillis = 0;
                        if (piece.name.equals("postrace")) {
                            trackPosition = track.maxLength - 120.0f;
                            elapsedRide = 0;
                            wheelSpin = 0;
                            nextState = 3;
                        } else {
                            timeRemainingMillis += piece.timeBonusMillis;
                        }
                    }
                    // Finds the last piece whose start is at or before trackPosition; its label,
                    // with underscores as spaces, becomes the section name. Before the first piece
                    // the name is empty.
                    Vector pieces = track.pieces;
                    idx = -1;
                    for (int i = 0; i < track.pieceCount && trackPosition >= ((Material) pieces.get(i)).startPosition; i++) {
                        idx = i;
                    }
                    String trackName = "";
                    if (idx >= 0) {
                        trackName = "" + ((Material) pieces.get(idx)).label.replace("_", " ");
                    }
                    trackNameLabel.show(trackName, 1.0f, 1.0f, 1.0f, 0.0f);
                    idx = -1;
                    for (int i = 0; i < track.pieceCount && trackPosition >= ((Material) pieces.get(i)).startPosition; i++) {
                        idx = i;
                    }
                    // The counter leaves out prerace and postrace. Example: prerace, three tracks
                    // and postrace make 5 pieces, so prerace shows 0/3, the third track 3/3 and
                    // postrace also 3/3.
                    lapText = idx >= 0 ? (idx < track.pieceCount - 1
                            ? idx + "/" + (track.pieceCount - 2)
                            : (track.pieceCount - 2) + "/" + (track.pieceCount - 2)) : "";
                    // Stored last, so the previous-piece logic above runs once per change of
                    // piece.
                    currentCheckpoint = piece;
                }
            }
            // When a label's fade reports 3 while visible, it starts hiding. For the total, result
            // and game over labels, a fade that reports 3 once hidden opens the pause menu if it
            // is closed, which is how the finish and game over reach the menu.
            if (trackNameLabel.fade.update(deltaMillis) == 3 && trackNameLabel.visible) {
                trackNameLabel.hide(2.0f);
            }
            if (lapFade.fade.update(deltaMillis) == 3 && lapFade.visible) {
                lapFade.hide(2.0f);
            }
            if (totalTimeLabel.fade.update(deltaMillis) == 3 && !totalTimeLabel.visible && !hud.isAnimating()) {
                pause();
            }
            if (resultLabel.fade.update(deltaMillis) == 3) {
                if (resultLabel.visible) {
                    resultLabel.hide(4.0f);
                } else if (!hud.isAnimating()) {
                    pause();
                }
            }
            if (gameOverLabel.fade.update(deltaMillis) == 3) {
                if (gameOverLabel.visible) {
                    gameOverLabel.hide(4.0f);
                } else if (!hud.isAnimating()) {
                    pause();
                }
            }
        }
        // Race frames always return 0; only the loading branch returns 1.
        return 0;
    }

    // =====================================================================
    // フレーム描画
    // =====================================================================

    /**
     * フレーム描画。
     * パス0ではライダー・バイク・道路を描画し、1以上ではシャドウ用に描画する。
     * @param pass シャドウパス (0=フラット, 1+=シャドウインデックス)
     * @param display 表示パラメータ
     */
    public final void drawFrame(int pass, EntryBuffer display) {
        // Nothing is drawn while loading. A fade alpha of exactly 1 uses the piece under the
        // player as is; otherwise lighting and fog are blended from the previous piece to the
        // current one. Example: alpha 0.25 gives fogMul = prev + (cur - prev)*0.25. The blend goes
        // into track.blendPiece, which is overwritten on every call.
        if (loader.started) {
            return;
        }
        float steerAccel = trackPosition;
        float cameraAngle = scene.fadeAnimator.alpha;
        Material trackSegment = null;
        RoadTrack track = this.track;
        Vector pieces = track.pieces;
        if (cameraAngle == 1.0f) {
            trackSegment = track.pieceAt(steerAccel);
        } else {
            int segmentIdx = -1;
            for (int i = 0; i < track.pieceCount && steerAccel >= ((Material) pieces.get(i)).startPosition; i++) {
                segmentIdx = i;
            }
            if (segmentIdx == 0) {
                trackSegment = (Material) pieces.get(segmentIdx);
            } else if (segmentIdx > 0) {
                // 前後のピースの照明・フォグを補間
                Material curPiece = (Material) pieces.get(segmentIdx - 1);
                Material nextPiece = (Material) pieces.get(segmentIdx);
                trackSegment = track.blendPiece;
                trackSegment.minDiff = curPiece.minDiff + (nextPiece.minDiff - curPiece.minDiff) * cameraAngle;
                trackSegment.maxDiff = curPiece.maxDiff + (nextPiece.maxDiff - curPiece.maxDiff) * cameraAngle;
                trackSegment.specMax = curPiece.specMax + (nextPiece.specMax - curPiece.specMax) * cameraAngle;
                trackSegment.fogMul = curPiece.fogMul + (nextPiece.fogMul - curPiece.fogMul) * cameraAngle;
                trackSegment.fogR = curPiece.fogR + (nextPiece.fogR - curPiece.fogR) * cameraAngle;
                trackSegment.fogG = curPiece.fogG + (nextPiece.fogG - curPiece.fogG) * cameraAngle;
                trackSegment.fogB = curPiece.fogB + (nextPiece.fogB - curPiece.fogB) * cameraAngle;
            }
        }
        SkinnedMesh bike = trackMesh;
        float[] worldMatrix = bike.rootMatrix;
        // The rider draws only once its mesh has loaded. Pass 1 and above render positions only
        // for a shadow view taken from display.entries[pass - 1]; pass 0 renders with lighting and
        // the fog chosen above.
        if (bike.loaded) {
            if (pass > 0) {
                // シャドウパス
                GameConfig.shadowRenderer.begin(display.entries[pass - 1]);
                GameConfig.shadowRenderer.vertexCount = bike.vertexCount;
                GLES20.glVertexAttribPointer(GameConfig.shadowRenderer.vertexPositionLocation, 3, GLES20.GL_FLOAT, false, 12, bike.positionBuffer);
                GLES20.glEnableVertexAttribArray(GameConfig.shadowRenderer.vertexPositionLocation);
                GameConfig.shadowRenderer.draw(worldMatrix);
                GLES20.glDisableVertexAttribArray(GameConfig.shadowRenderer.vertexPositionLocation);
            } else {
                // 最終描画パス
                GameConfig.lightingProgram.bind(camera);
                GLES20.glUniform1f(GameConfig.lightingProgram.opacityUniform, 1.0f);
                GLES20.glUniform1f(GameConfig.lightingProgram.fogMulUniform, trackSegment.fogMul);
                GLES20.glUniform1f(GameConfig.lightingProgram.fogRUniform, trackSegment.fogR);
                GLES20.glUniform1f(GameConfig.lightingProgram.fogGUniform, trackSegment.fogG);
                GLES20.glUniform1f(GameConfig.lightingProgram.fogBUniform, trackSegment.fogB);
                GLES20.glUniform1f(GameConfig.lightingProgram.minDiffUniform, trackSegment.minDiff);
                GLES20.glUniform1f(GameConfig.lightingProgram.maxDiffUniform, trackSegment.maxDiff);
                GLES20.glUniform1f(GameConfig.lightingProgram.specMaxUniform, trackSegment.specMax);
                GameConfig.lightingProgram.setVertexBuffers(bike.vertexCount, bike.positionBuffer, bike.uvBuffer, bike.normalBuffer);
                GameConfig.lightingProgram.bindTextures(((TextureLoader[]) bike.parts.sprites)[0].textureId, display);
                GameConfig.lightingProgram.draw(worldMatrix, display);
                // The rider's attribute arrays are turned off after drawing, so later programs
                // start from disabled arrays.
                GLES20.glDisableVertexAttribArray(GameConfig.lightingProgram.normalAttrib);
                GLES20.glDisableVertexAttribArray(GameConfig.lightingProgram.textureCoordAttrib);
                GLES20.glDisableVertexAttribArray(GameConfig.lightingProgram.positionAttrib);
            }
        }
        // The player's bike and wheels draw with a fourth argument of 1 and the player skeletons;
        // each active rival uses levels[i] for the rider and levels[i] + 1 for its bike, with its
        // own wheel poses.
        bikeMesh.draw(pass, display, camera, 1, trackSegment, bikeLayer);
        wheelBackMesh.draw(pass, display, camera, 1, trackSegment, wheelBackLayer);
        wheelFrontMesh.draw(pass, display, camera, 1, trackSegment, wheelFrontLayer);
        // ライバルバイクの描画
        for (int i = 0; i < rivals.count; i++) {
            if (rivals.active[i]) {
                rivalMesh.draw(pass, display, camera, rivals.levels[i], trackSegment, rivals.riders[i]);
                bikeMesh.draw(pass, display, camera, rivals.levels[i] + 1, trackSegment, rivals.riders[i]);
                wheelBackMesh.draw(pass, display, camera, 1, trackSegment, rivals.backWheels[i]);
                wheelFrontMesh.draw(pass, display, camera, 1, trackSegment, rivals.frontWheels[i]);
            }
        }
        // The road draws only in pass 0. Uniform and attribute locations are looked up again on
        // each call. Depth test uses LEQUAL with writes on, back faces are culled and blending is
        // off. Layer 1 uses the road_center textures and layer 2 the road_side textures, each
        // blending from previousSegment to currentSegment.
        RoadRenderer scene = this.scene;
        if (pass <= 0) {
            // 地形シェーダーの設定
            TerrainMesh mesh2 = GameConfig.terrainMesh;
            GLES20.glUseProgram(mesh2.programId);
            mesh2.scene = camera;
            mesh2.textureUniform = GLES20.glGetUniformLocation(mesh2.programId, "sampler_texture_1");
            mesh2.shadowTextureUniform = GLES20.glGetUniformLocation(mesh2.programId, "sampler_texture_2");
            mesh2.texCoordAttrib = GLES20.glGetAttribLocation(mesh2.programId, "texture_coordinate");
            GLES20.glVertexAttribPointer(mesh2.texCoordAttrib, 2, GLES20.GL_FLOAT, false, 8, mesh2.uvBuffer);
            GLES20.glEnableVertexAttribArray(mesh2.texCoordAttrib);
            mesh2.modelviewUniform2 = GLES20.glGetUniformLocation(mesh2.programId, "modelviewprojection_matrix");
            mesh2.viewProjectionUniform = GLES20.glGetUniformLocation(mesh2.programId, "modelview_matrix");
            mesh2.mvpUniform = GLES20.glGetUniformLocation(mesh2.programId, "view_matrix");
            mesh2.opacityUniform = GLES20.glGetUniformLocation(mesh2.programId, "opacity");
            mesh2.fromY = GLES20.glGetUniformLocation(mesh2.programId, "from_y");
            mesh2.minDiffUniform = GLES20.glGetUniformLocation(mesh2.programId, "min_diff");
            mesh2.maxDiffUniform = GLES20.glGetUniformLocation(mesh2.programId, "max_diff");
            mesh2.specMaxUniform = GLES20.glGetUniformLocation(mesh2.programId, "spec_max");
            mesh2.fogMulUniform = GLES20.glGetUniformLocation(mesh2.programId, "fog_mul");
            mesh2.fogRUniform = GLES20.glGetUniformLocation(mesh2.programId, "fog_r");
            mesh2.fogGUniform = GLES20.glGetUniformLocation(mesh2.programId, "fog_g");
            mesh2.fogBUniform = GLES20.glGetUniformLocation(mesh2.programId, "fog_b");
            mesh2.normalAttrib = GLES20.glGetAttribLocation(mesh2.programId, "normal");
            GLES20.glVertexAttribPointer(mesh2.normalAttrib, 3, GLES20.GL_FLOAT, false, 12, mesh2.normalBuffer);
            GLES20.glEnableVertexAttribArray(mesh2.normalAttrib);
            for (int i = 0; i < mesh2.lightCount; i++) {
                mesh2.lightMvpUniforms[i] = GLES20.glGetUniformLocation(mesh2.programId, "light_mvp_matrix_" + (i + 1));
                mesh2.lightPosUniforms[i] = GLES20.glGetUniformLocation(mesh2.programId, "in_light_" + (i + 1));
            }
            for (int i = 0; i < mesh2.shadowCount; i++) {
                mesh2.shadowSamplerUniforms[i] = GLES20.glGetUniformLocation(mesh2.programId, "sampler_texture_shadow_" + (i + 1));
            }
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glDepthMask(true);
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            // The road's opacity is the fade alpha clamped to at most 1.
            float fadeParameter = scene.fadeAnimator.alpha;
            if (fadeParameter > 1.0f) fadeParameter = 1.0f;
            GLES20.glUniform1f(mesh2.opacityUniform, fadeParameter);
            GLES20.glUniform1f(mesh2.fromY, scene.scrollOffset);
            GLES20.glUniform1f(mesh2.fogMulUniform, trackSegment.fogMul);
            GLES20.glUniform1f(mesh2.fogRUniform, trackSegment.fogR);
            GLES20.glUniform1f(mesh2.fogGUniform, trackSegment.fogG);
            GLES20.glUniform1f(mesh2.fogBUniform, trackSegment.fogB);
            GLES20.glUniform1f(mesh2.minDiffUniform, trackSegment.minDiff);
            GLES20.glUniform1f(mesh2.maxDiffUniform, trackSegment.maxDiff);
            GLES20.glUniform1f(mesh2.specMaxUniform, trackSegment.specMax);
            mesh2.bindTextures(scene.rightSegments[scene.currentSegment].textureId, scene.rightSegments[scene.previousSegment].textureId, display);
            mesh2.bindVertices(1);
            mesh2.draw(-0.01f, 4.0f, display);
            mesh2.bindTextures(scene.centerSegments[scene.currentSegment].textureId, scene.centerSegments[scene.previousSegment].textureId, display);
            mesh2.bindVertices(2);
            mesh2.draw(-0.04f, 392.0f, display);
            GLES20.glDisableVertexAttribArray(mesh2.normalAttrib);
            GLES20.glDisableVertexAttribArray(mesh2.texCoordAttrib);
            GLES20.glDisableVertexAttribArray(mesh2.positionAttrib);
            return;
        }
    }

    /**
     * 背景描画。
     */
    public final void drawBackground() {
        // The current segment's background fills the screen; during a crossfade the previous one
        // draws over it at alpha 1 - fade. yOffset is tilt + 0.25 clamped to 0..0.5, and xOffset
        // is half the aspect ratio, about 0.889 on a 16:9 screen. Stars draw only when their
        // texture is a live GL texture, at half resolutionScale and never smaller than 1 pixel.
        if (loader.started) {
            return;
        }
        RoadRenderer roadRenderer = scene;
        float offset = scrollOffset;
        float fadeAlpha = tilt;
        float ratio = (float) GameConfig.screenWidth / GameConfig.screenHeight;
        float yOffset = fadeAlpha + 0.25f;
        float xOffset = ratio * 0.5f;
        if (yOffset > 0.5f) {
            yOffset = 0.5f;
        }
        if (yOffset < 0) {
            yOffset = 0;
        }
        GameConfig.spriteRenderer.enable(false);
        GameConfig.spriteRenderer.bindTexture(roadRenderer.leftSegments[roadRenderer.currentSegment].textureId);
        GameConfig.spriteRenderer.drawQuad(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 1.0f, offset + roadRenderer.fallSpeed, yOffset, xOffset, 0.5f);
        GameConfig.spriteRenderer.disableVertexArray();
        FadeAnimator fadeAnim = roadRenderer.fadeAnimator;
        if (fadeAnim.alpha < 1.0f) {
            GameConfig.spriteRenderer.enable(true);
            GameConfig.spriteRenderer.bindTexture(roadRenderer.leftSegments[roadRenderer.previousSegment].textureId);
            GameConfig.spriteRenderer.drawQuad(0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 1.0f - fadeAnim.alpha, offset + roadRenderer.fallSpeed, yOffset, xOffset, 0.5f);
            GameConfig.spriteRenderer.disableVertexArray();
        }
        TextureLoader starTexture = roadRenderer.edgeSegment;
        if (starTexture != null && GLES20.glIsTexture(starTexture.textureId)) {
            GameConfig.spriteRenderer.enable(true);
            GameConfig.spriteRenderer.bindTexture(roadRenderer.edgeSegment.textureId);
            int starSize = (int)(GameConfig.resolutionScale * 0.5f);
            if (starSize < 1) starSize = 1;
            for (int i = 0; i < 16; i++) {
                float x = (float)(0 + roadRenderer.columnX[i]);
                int y = roadRenderer.columnTop[i];
                GameConfig.spriteRenderer.draw((int)x, y, starSize, starSize, roadRenderer.columnProgress[i]);
            }
            GameConfig.spriteRenderer.disableVertexArray();
        }
    }

    /**
     * ステータスバー / HUDオーバーレイ描画。
     * @return 状態遷移でリソースを解放したら true
     */
    public final boolean drawOverlay() {
        if (loader.started) {
            // While loading, the bar shows finished tiles plus road passes over their totals; 3 of
            // 9 tiles with the road pass done gives 4/10.
            float progress = (hud.tileIndex + scene.rowCount) / ((float)hud.tileTotal + scene.lastRow);
            HudBar.drawBar(progress);
        } else {
            // The shown speed is speed*50, from 30 to 175 K/H; its color goes from green at low
            // throttle to red at full throttle.
            if (gameState == 2) {
                float alpha = throttle;
                String speedText = "SPEED: " + (int)(throttle * 3.5f * 50.0f) + " K/H";
                TextRenderer.drawText(speedText, GameConfig.marginX, GameConfig.marginY, GameConfig.viewWidth - GameConfig.marginX * 2, 1.0f, 3, alpha, 1.0f - alpha, 0.0f, 1.0f);
                trackNameLabel.draw(4, 2.0f);
                lapFade.draw(6, 1.0f);
            } else if (gameState == 3) {
                totalTimeLabel.draw(6, 1.0f);
                resultLabel.draw(4, 2.0f);
                trackNameLabel.draw(4, 2.0f);
                lapFade.draw(6, 1.0f);
            } else if (gameState == 4) {
                gameOverLabel.draw(4, 2.0f);
                lapFade.draw(6, 1.0f);
            }
            // The timer shows in every state, with red as the share of the 25000 ms limit already
            // used and green as the share left; 10000 ms left gives 0.6 red and 0.4 green. Time
            // left above the limit clamps green to 1, and red goes negative.
            float limit = timeLimitMillis;
            float remaining = timeRemainingMillis;
            float timePercent = (limit - remaining) / limit;
            float timeRemainingPercent = remaining / limit;
            if (timePercent > 1.0f) timePercent = 1.0f;
            if (timeRemainingPercent > 1.0f) timeRemainingPercent = 1.0f;
            String timeText = String.format("%.1f\"", Float.valueOf(remaining / 1000.0f));
            TextRenderer.drawText(timeText, GameConfig.marginX, GameConfig.marginY, GameConfig.viewWidth - GameConfig.marginX * 2, 2.0f, 2, timePercent, timeRemainingPercent, 0.0f, 1.0f);
            // The lap counter sits one glyph height below the timer.
            String lapText2 = "LAP: " + lapText;
            TextRenderer.drawText(lapText2, GameConfig.marginX, GameConfig.marginY + GameConfig.glyphSize, GameConfig.viewWidth - GameConfig.marginX * 2, 1.0f, 3, 1.0f, 1.0f, 1.0f, 1.0f);
            hud.draw();
            GameConfig.spriteRenderer.enable(true);
            ControlState controls = touchControls;
            // The pause button draws only when enabled and UI is on, with its background while
            // pressed, which is set during pause.
            if (controls.active && GameConfig.uiEnabled) {
                if (controls.pressed) {
                    GameConfig.spriteRenderer.bindTexture(controls.bgTexture.textureId);
                    GameConfig.spriteRenderer.draw(controls.x, 0, controls.y, controls.y, 1.0f);
                }
                GameConfig.spriteRenderer.bindTexture(controls.texture.textureId);
                GameConfig.spriteRenderer.draw(controls.x, 0, controls.y, controls.y, 1.0f);
            }
            GameConfig.spriteRenderer.disableVertexArray();
        }
        // Pending transitions apply at the end of each overlay draw: gameState takes nextState,
        // nextState goes back to 1 and updateState runs. A value updateState sets again, such as 2
        // after a reset, applies on the next frame. True is returned only after the state 6
        // teardown.
        int nextState = this.nextState;
        if (nextState != 1) {
            gameState = nextState;
            this.nextState = 1;
            if (updateState()) {
                return true;
            }
        }
        return false;
    }
}
