/*
 * Runs a side-scrolling brawler on a full-screen canvas. paint is the frame loop: it advances
 * cycle timers, loads images in batches, then shows either the title and menu or the stage. In the
 * stage it moves the camera, draws parallax, decor and actors, runs enemy AI and the actor state
 * machine, resolves hits and draws the HUD, then adds curtains, sequences and overlay screens to
 * an offscreen buffer. keyPressed and keyReleased only set held-key flags and the screen value,
 * which paint reads on the next frame. Stage content lives in shared pools (actors, decor,
 * bullets), a floor height grid and spawn flags; startStage resets them and buildStage fills them.
 */
package stone;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 游戏画布：主循环（paint）、输入处理、关卡构建与演员状态机。
 */
public class RollerCanvas extends FullCanvas implements CommandListener {

    // ============================================================
    // MIDlet 引用与资源
    // ============================================================

    /** 父 MIDlet 引用 */
    RollerMIDlet owner;

    /** 标题音乐 */
    MediaPlayerThread titleMusic;

    /** 命中音效 */
    MediaPlayerThread hitSound;

    /** 姓名输入框（保存分数表单） */
    TextField nameField;

    /** 高分表 */
    HighScoreStore highScores;

    /** 保存分数时输入的姓名 */
    String playerName;

    /** 高分表姓名与分数 */
    String[] labels = new String[HighScoreStore.maxEntries];
    int[] values = new int[HighScoreStore.maxEntries];

    Command backCommand = new Command("返回", Command.BACK, 0);
    /**
     * showSaveScoreForm stores a new Command here before adding it to the form. commandAction
     * matches by identity against this field, so the field and the form's command must stay the
     * same object.
     */
    Command okCommand = new Command("确定", Command.OK, 0);

    /**
     * Wraps bufferGraphics, so mirrored sprites drawn through drawDirect land in the offscreen
     * buffer. It is created on the first frame right after the buffer and cannot be used before
     * then.
     */
    DirectGraphics directGraphics;

    private static final int ROW_HEIGHT = 20;
    private static final int MIN_GAP = 17;
    private static final int HEIGHT_A = 24;
    private static final int HEIGHT_B = 36;
    private static final int TILE_LIMIT = 40;

    private boolean running;
    private volatile Thread gameThread;
    private boolean loading;
    private boolean ready;

    static final int FLOOR_TOP = 50;

    // ============================================================
    // 屏幕（screen 字段的取值）
    // ============================================================

    static final int SCREEN_MAIN_MENU    = 0;
    static final int SCREEN_PAUSE        = 1;
    static final int SCREEN_INSTRUCTIONS = 2;
    static final int SCREEN_HIGHSCORES   = 3;
    static final int SCREEN_ABOUT        = 4;
    /**
     * paint tests transitionTimer before screen, so the title and menu take over while it is
     * positive. Pause and the other overlays skip the world update and are drawn over whatever the
     * buffer last held.
     */
    static final int SCREEN_GAME         = 9;
    static final int SCREEN_SAVE_SCORE   = 10;
    static final int SCREEN_INTRO        = 11;
    static final int SCREEN_PROMPT       = 12;  // 生命用尽 / 关卡锁定提示
    static final int SCREEN_BOUGHT       = 13;
    static final int SCREEN_SAVED        = 14;

    // ============================================================
    // 输入状态
    // ============================================================

    boolean leftHeld;
    boolean rightHeld;
    boolean upHeld;
    boolean downHeld;
    boolean key1Held;
    boolean key2Held;
    boolean key0Held;
    boolean key4Held;
    /**
     * Set by the FIRE game action or key 5. While it is true the idle player starts an attack, an
     * attack past frame 13 chains into the combo, and a jump starts its aerial strike.
     */
    boolean attackHeld;
    boolean key6Held;
    boolean key7Held;
    boolean key8Held;
    boolean key9Held;
    boolean jumpHeld;
    boolean unusedFlag1;
    boolean unusedFlag2;
    boolean unusedFlag3;
    boolean unusedFlag4;
    boolean unusedFlag5;
    boolean fireHeld;
    /**
     * True from a press until the next release once assets are loaded; keyPressed forces it false
     * during loading.
     */
    boolean keyDown;

    int unusedValue1;
    int unusedValue2;

    /** 左/右方向键连续按住的帧数 */
    int leftHoldFrames;
    int rightHoldFrames;

    /** 绘制顺序 */
    byte maxVisible;
    /**
     * Number of filled entries in drawOrder, counted from index 1 and capped at maxVisible.
     */
    byte visibleCount;
    /**
     * Actor slot numbers sorted top to bottom by buildDrawOrder. paint moves, draws and updates
     * actors only through this list, so an actor missing from it neither moves nor runs its state
     * machine.
     */
    byte[] drawOrder;

    /** 图片资源槽 */
    int imageSlots;
    /**
     * Indexes are fixed by loadImages. 1-6 and 64-65 hold menu art, 7-17 splash, banner and
     * overlay art, 21-42 backgrounds and decor, 51-55 stage names and 66-75 help, score, pause and
     * about art. Sprite sets start at 101, 121, 131, 141, 151, 161 and 171.
     */
    Image[] images;

    /** 伪随机数源 */
    Random random;

    /** 屏幕尺寸 */
    int screenWidth;
    /**
     * The canvas size is fixed at 180x210 here rather than read from the device. Layout, clamps
     * and the offscreen buffer all use these values.
     */
    int screenHeight;

    int lastX;
    int lastY;

    /** 帧计数器与循环计时器 */
    int frameCount;
    /**
     * Each timerN counts 1..N and wraps in paint, one step per frame, so timer5 == 1 holds on one
     * frame in five. Code uses these timers to run work at a lower rate or to alternate poses.
     */
    int timer200;
    int timer100;
    int timer50;
    int timer40;
    int timer30;
    int timer20;
    int timer10;
    int timer8;
    int timer12;
    int timer5;
    int timer2;

    int unusedValue3;
    int unusedValue4;

    /** 状态计时器 */
    int stageClearTimer;
    /**
     * Counts 1..35 while the stage banner shows. Below 30 it holds fadeTimer at 20, so the curtain
     * stays closed under the banner.
     */
    int bannerTimer;
    /**
     * Set to 1 when the player dies or falls in a pit. paint then takes a life and restarts the
     * stage once the counter reaches 20.
     */
    int retryTimer;
    /**
     * Closing-curtain counter; any positive value grows the bands every frame until startStage
     * clears it.
     */
    int flashTimer;
    /**
     * Opening-curtain counter that counts down from 20. Waiting enemies are not woken until it
     * reaches 0.
     */
    int fadeTimer;
    /**
     * Frame counters for the game-over and victory sequences; both end on SCREEN_SAVE_SCORE.
     */
    int gameOverTimer;
    int victoryTimer;
    int unusedTimer1;
    /**
     * Drives the title and menu branch. Values 1-100 keep the intro and 101-200 keep the main
     * menu, and paint pins the value inside its band, so it only changes when a key sets a new
     * value.
     */
    int transitionTimer;
    int unusedTimer2;

    /**
     * Runs 1-5. startStage derives difficulty from it, and the HUD and banner draw images[50 +
     * stageNumber].
     */
    int stageNumber;
    /**
     * Also used directly as an index into numberImages for the HUD.
     */
    int lives;

    /** 相机位置 */
    int cameraX;

    /** 视差背景偏移 */
    int bgX1;
    /**
     * Parallax offsets, each wrapped within one tile width (90, 40, 200 or 300 px depending on
     * stage and layer). bgX2 also drives the stage 4 foreground and the intro scenery.
     */
    int bgX2;
    int bgX3;
    int bgX4;

    /**
     * Top of the view in world pixels. It follows the player's drawn height y + z and is clamped
     * to cameraMinY..cameraMaxY - screenHeight.
     */
    int cameraY;

    /** 演员类型与状态值 */
    int stateNone;
    int kindPlayer;
    int kindProp;
    int kindUnused1;
    int kindUnused2;
    /**
     * The action states 201-209 run in paint's block guarded by state > 200. The timed ones end
     * with setActorState(actor, actor.kind), which returns the actor to its normal state.
     */
    int stateFall;
    int stateAttack;
    int statePit;
    int stateJump;
    int stateDash;
    int stateCombo;
    int stateHurt;
    int stateKnockdown;
    int stateLeap;
    /**
     * Enemy kinds 301-306 double as each enemy's normal state, so state > 300 means walking under
     * updateEnemy. Tests such as kind >= kindBrute rely on this order and group brute, shooter,
     * tank and boss as the strong kinds.
     */
    int kindGrunt;
    int kindRunner;
    int kindBrute;
    int kindShooter;
    int kindTank;
    int kindBoss;
    int kindUnused3;
    int kindUnused4;
    int kindUnused5;
    /**
     * States 101-102 form the dormant band (above 100, below 200) that paint checks every fifth
     * frame. Every spawned actor, the player included, starts in stateWaiting.
     */
    int stateWaiting;
    int stateHold;

    /** 生成计数器（spawnTaken 的下标） */
    int spawnCounter;
    /**
     * Counts buildStage calls for the stage. The stage blocks do not read it, so every rebuild
     * replays the same spawn list.
     */
    int sectionIndex;
    /**
     * Camera x beyond which paint calls buildStage again; each build sets it to cameraX + 150.
     */
    int nextSectionX;
    /**
     * Pixels the camera advances per frame regardless of the player: 1 on stage 3, 0 elsewhere.
     * While it is non-zero the camera does not follow the player in x and the scrollStop clamp is
     * skipped.
     */
    int autoScroll;
    int lastCameraX;
    /**
     * Camera movement this frame; the stage parallax layers scroll by it.
     */
    int scrollDelta;
    int score;
    /**
     * 1 on stage 1, 2 on stages 2-3 and 3 from stage 4. updateEnemy uses it to raise speeds and
     * attack rate and to shorten wind-ups.
     */
    int difficulty;
    /**
     * Becomes 1 once the view's right edge is within 50 px of cameraMaxX. Stage clear requires it,
     * and it releases the scrollStop clamp.
     */
    int endReached;
    int unusedValue5;
    /**
     * Right limit for cameraX while awake enemies remain in the current section.
     */
    int scrollStop;

    /** 快速双击方向键的判定计时 */
    int leftTapTimer;
    int rightTapTimer;
    int shakeTimer;

    /** 地面网格单元尺寸 */
    int tileWidth;
    /**
     * Floor cells are 10x10 px. A world position maps to floor[x / tileWidth][y / tileHeight], and
     * a cell value times tileHeight gives a surface height in z units.
     */
    int tileHeight;

    /** 关卡构建时的世界偏移 */
    int buildOffsetX;
    int buildOffsetY;

    /**
     * Slot of the player in actors. It stays 0 until the stage's player spawn succeeds, and it is
     * kept across rebuilds because the player's spawn id stays taken.
     */
    int playerIndex;
    /**
     * 0 on frames 1-4 of the 8-frame cycle and 1 on frames 5-8; it is added to baseImage for the
     * two-pose walk.
     */
    int animFrame;

    /** 相机边界 */
    int cameraMinX;
    /**
     * Per-stage limits for cameraX and cameraY, set by buildStage. cameraMinX rises to cameraX on
     * every build, so the view never scrolls back.
     */
    int cameraMinY;
    int cameraMaxX;
    int cameraMaxY;

    /**
     * World pixel offset of stage coordinates. buildStage adds it to every spawn position, so
     * stage layouts can start at 0.
     */
    int worldOriginX;
    int worldOriginY;
    int worldMaxX;
    int worldMaxY;
    int worldWidth;
    int worldHeight;

    /** 对象池 */
    int actorPoolSize;
    /**
     * Highest actor slot filled since startStage. Loops visit 1..actorCount, inactive slots
     * included, and the value only goes back to 0 in startStage.
     */
    int actorCount;
    /**
     * Capacity of spawnTaken. Each spawn call in a stage block consumes one id, so a block can
     * make at most this many calls.
     */
    int spawnFlagCount;
    int bulletPoolSize;
    /**
     * Last bullet slot written. spawnBullet advances it and wraps from bulletPoolSize back to 1.
     */
    int bulletIndex;

    /**
     * One of the SCREEN_ constants. Key handling sets it, and so do the stage-clear, retry and
     * victory sequences.
     */
    int screen = SCREEN_MAIN_MENU;
    int mainMenuCursor = 0;
    int pauseCursor = 0;
    int instructionsPage = 0;
    /**
     * Holds 1 or 0. It also serves as an image offset (images[5 - soundOn], images[65 - soundOn])
     * to pick the on or off toggle art.
     */
    int soundOn = 1;
    /**
     * Set to 1 while the game screen paints and to 0 by startStage. It decides whether the
     * instructions back key returns to pause or to the main menu.
     */
    int fromPause = 0;
    /**
     * 0 for the out-of-lives prompt and 1 for the stage-unlock prompt. SCREEN_BOUGHT reuses it to
     * pick its message and what a key does.
     */
    int promptType;

    Bullet[] bullets;
    /**
     * One flag per spawn id, set when the call at that position in a stage block produced an
     * object. deactivateActor clears it, but an actor set to stateNone keeps it, so defeated
     * enemies are not placed again by later rebuilds.
     */
    byte[] spawnTaken;
    Actor[] actors;
    int decorPoolSize;
    int decorCount;
    /**
     * Decor pieces reuse Actor mainly for position, image and spawn id. They are drawn in slot
     * order before the actors and never run the state machine.
     */
    Actor[] decor;

    /** 地面高度网格 */
    byte[][] floor;

    /** 数字图片 */
    Image[] numberImages;

    short loadProgress;
    /**
     * Batch number for loadImages; it advances once per call that completes.
     */
    short loadStep;
    /**
     * Set on the thirteenth loadImages call. Until then paint shows only the loading screens and
     * keyPressed ignores input.
     */
    boolean assetsLoaded;

    /** 离屏缓冲 */
    Image buffer;
    /**
     * All drawing goes to buffer through this Graphics; paint copies buffer to the screen at the
     * end of each frame.
     */
    Graphics bufferGraphics;

    GameCanvas gameCanvas;
    RollerMIDlet midlet;
    Display display;

    // ============================================================
    // 构造
    // ============================================================

    RollerCanvas(GameCanvas gameCanvas, RollerMIDlet owner) {
        // Only arrays and codes are set up here. The objects inside the pools, the offscreen
        // buffer and the Random actually used are created on the first paint, so no pool slot can
        // be touched before then.
        this.owner = owner;

        if (titleMusic == null) {
            titleMusic = new MediaPlayerThread("/title.mid", 1);
        }
        if (hitSound == null) {
            hitSound = new MediaPlayerThread("/hithard.wav", 0);
        }

        running = false;
        gameThread = null;
        loading = false;
        ready = false;
        maxVisible = 100;
        // Arrays are used from index 1: slot 0 exists but the loops start at 1, which is why this
        // size and the pool sizes below add 1.
        drawOrder = new byte[maxVisible + 1];
        imageSlots = 180;
        images = new Image[imageSlots + 1];
        random = new Random();
        screenWidth = 180;
        screenHeight = 210;
        lastX = 0;
        lastY = 0;
        frameCount = 0;
        timer200 = 0;
        timer100 = 0;
        timer50 = 0;
        timer40 = 0;
        timer30 = 0;
        timer20 = 0;
        timer10 = 0;
        timer8 = 0;
        timer12 = 0;
        timer5 = 0;
        timer2 = 0;
        stageClearTimer = 0;
        bannerTimer = 0;
        retryTimer = 0;
        flashTimer = 0;
        fadeTimer = 0;
        gameOverTimer = 0;
        victoryTimer = 0;
        unusedTimer1 = 0;
        transitionTimer = 0;
        unusedTimer2 = 0;
        stageNumber = 0;
        lives = 0;
        // Kind and state codes fall in bands. 1-2 are non-enemy kinds, 101-102 dormant states,
        // 201-209 action states, and 301-306 enemy kinds that are also their normal states. paint
        // dispatches on these ranges, so any new code has to stay inside the right band.
        stateNone = 0;
        kindPlayer = 1;
        kindProp = 2;
        kindUnused1 = 3;
        kindUnused2 = 4;
        stateFall = 201;
        stateAttack = 202;
        statePit = 203;
        stateJump = 204;
        stateDash = 205;
        stateCombo = 206;
        stateHurt = 207;
        stateKnockdown = 208;
        stateLeap = 209;
        kindGrunt = 301;
        kindRunner = 302;
        kindBrute = 303;
        kindShooter = 304;
        kindTank = 305;
        kindBoss = 306;
        kindUnused3 = 307;
        kindUnused4 = 308;
        kindUnused5 = 309;
        stateWaiting = 101;
        stateHold = 102;
        tileWidth = 10;
        tileHeight = 10;
        playerIndex = 0;
        worldOriginX = 50;
        worldOriginY = 50;
        worldMaxX = worldOriginX + 1000;
        worldMaxY = worldOriginY + 260;
        worldWidth = worldMaxX - worldOriginX;
        worldHeight = worldMaxY - worldOriginY;
        actorPoolSize = 30;
        actorCount = 0;
        // Spawn ids run 1..1000, matching the spawnTaken size below.
        spawnFlagCount = 1000;
        bulletPoolSize = 3;
        // Pool slot 0 is allocated with the rest on the first frame, but update and draw loops
        // only visit 1..size.
        bullets = new Bullet[bulletPoolSize + 1];
        spawnTaken = new byte[spawnFlagCount + 1];
        actors = new Actor[actorPoolSize + 1];
        decorPoolSize = 150;
        decorCount = 0;
        decor = new Actor[decorPoolSize + 1];
        // Floor heights in tile units, 151 columns by 51 rows. 0 is ground level, negative values
        // are raised surfaces (-2 is 20 px up), positive values are pits, and -100 marks a wall
        // that blocks movement.
        floor = new byte[151][51];
        // Indexes 0-9 hold the digit images and 10 the score label.
        numberImages = new Image[12];
        loadProgress = 0;
        loadStep = 0;
        assetsLoaded = false;
        this.gameCanvas = gameCanvas;
    }

    // ============================================================
    // 敌人 AI
    // ============================================================

    /** 敌人每帧的追逐与攻击判定 */
    void updateEnemy(Actor actor, int speedX, int speedY) {
        // Called each frame for an enemy in its normal state (state == kind) with that kind's step
        // sizes. It may switch the actor to fall, jump, leap or attack; otherwise it sets vx and
        // vy, which paint applies on the next frame. attackMode only gates attacking: any positive
        // value allows it.
        int attackMode = 0;
        int reachY = 5;
        // Difficulty adds speed. A grunt's (3, 1) becomes (4, 2) at difficulty 2 and (4, 3) at
        // difficulty 3.
        if (difficulty > 1) {
            speedX++;
            speedY++;
        }
        if (difficulty > 2) {
            speedY++;
        }
        int playerIdx = this.playerIndex;
        // setActorState leaves stateTimer at 0, so a value of 1 marks the first AI frame after
        // each return to the normal state.
        actor.stateTimer++;
        if (actor.stateTimer == 1) {
            // Picks a flank. The side the actor occupies gets a random 0-3 head start, every
            // active actor's side is tallied, and the actor takes side 1 when the -1 count is
            // larger, else -1. Example: the actor is left of the player and randomInt gives 2;
            // with three others on -1 and one on 1 the counts are -2 + 3 = 1 against 1, so side
            // becomes -1.
            int leftCount = 0;
            int rightCount = 0;
            if (actor.x < actors[playerIdx].x) {
                leftCount -= randomInt(4);
            } else {
                rightCount -= randomInt(4);
            }
            for (int i = 1; i <= actorCount; i++) {
                if (actors[i].state > 0) {
                    if (actors[i].side < 0) {
                        leftCount++;
                    }
                    if (actors[i].side > 0) {
                        rightCount++;
                    }
                }
            }
            actor.side = -1;
            if (leftCount > rightCount) {
                actor.side = 1;
            }
        }
        // Once per 20 frames the goal is refreshed to a point facing * 80 plus 0-29 px from the
        // player in x, and -20..+19 px from the player in y. Example: player at x 300, actor
        // facing -1, random 10 gives targetX 230.
        if (timer20 == 1) {
            actor.targetX = actors[playerIdx].x + actor.facing * 80 + randomInt(30);
            actor.targetY = actors[playerIdx].y - 20 + randomInt(40);
        }
        // z is 0 at ground and negative upward, so floor * tileHeight > z means the surface here
        // lies below the actor. When that cell is a pit, last frame's x move and then its y move
        // are undone and the matching velocity is zeroed.
        if (floor[actor.x / tileWidth][actor.y / tileHeight] * tileHeight > actor.z) {
            if (floor[actor.x / tileWidth][actor.y / tileHeight] * tileHeight > 0) {
                actor.x -= actor.vx;
                actor.vx = 0;
            }
            if (floor[actor.x / tileWidth][actor.y / tileHeight] * tileHeight > 0) {
                actor.y -= actor.vy;
                actor.vy = 0;
            }
        }
        // If the actor is still above a lower surface after the undo, it enters the fall state and
        // the rest of the AI is skipped this frame.
        if (floor[actor.x / tileWidth][actor.y / tileHeight] * tileHeight > actor.z) {
            System.out.println("floor=" + floor[actor.x / tileWidth][actor.y / tileHeight] + " m.z=" + actor.z);
            setActorState(actor, stateFall);
            return;
        }
        // Looks one step ahead using last frame's velocity. A surface higher than z by less than
        // 50 px starts a jump, whose arc peaks 72 px up. A wall cell (-100, i.e. 1000 px up) is
        // beyond that limit and starts no jump.
        int aheadFloor = floor[(actor.x + actor.vx) / tileWidth][(actor.y + actor.vy) / tileHeight] * tileHeight;
        if (aheadFloor < actor.z && aheadFloor > actor.z - 50) {
            setActorState(actor, stateJump);
            actor.vy /= 2;
        }
        // 卡住不动时换一个目标 Y
        if (actor.x == actor.prevX && actor.y == actor.prevY) {
            actor.targetY = actor.y + 20;
            if (timer20 > 10) {
                actor.targetY = actor.y - 20;
            }
        }
        // prevX and prevY keep this frame's position for the stuck test on the next frame. An
        // unchanged position moves targetY 20 px down, or 20 px up in the second half of the
        // 20-frame cycle.
        actor.prevX = actor.x;
        actor.prevY = actor.y;
        // Velocity is rebuilt from scratch every frame. Each axis moves only while the target is
        // more than one step away, which stops the enemy jittering around it. Example: speedX 3, x
        // 100, targetX 102 gives vx 0.
        actor.vx = 0;
        actor.vy = 0;
        actor.facing = 1;
        if (actor.x > actors[playerIdx].x) {
            actor.facing = -1;
        }
        if (actor.x + speedX < actor.targetX) {
            actor.vx = speedX;
        }
        if (actor.x - speedX > actor.targetX) {
            actor.vx = -speedX;
        }
        if (actor.y + speedY < actor.targetY) {
            actor.vy = speedY;
        }
        if (actor.y - speedY > actor.targetY) {
            actor.vy = -speedY;
        }
        // The walk pose is set only while moving; a standing enemy keeps whatever image it last
        // had.
        if (actor.vx != 0 || actor.vy != 0) {
            actor.image = actor.baseImage + animFrame;
        }
        // Attack chance per frame: difficulty 1 allows it on one frame in five, difficulty 2 on
        // two in five, difficulty 3 on every frame.
        if (difficulty == 1 && timer5 == 1) {
            attackMode = 20;
        }
        if (difficulty == 2 && (timer5 == 1 || timer5 == 3)) {
            attackMode = 1;
        }
        if (difficulty == 3) {
            attackMode = 1;
        }
        // No new attack starts while the player is knocked down. On an allowed frame a 15% roll
        // may start a leap from range: within 150 px in x (100 for strong kinds) and 5 px in y.
        // For the tank the reach is 0, and the two strict comparisons cannot both hold, so tanks
        // never leap.
        if (attackMode > 0 && actors[this.playerIndex].state != stateKnockdown) {
            if (randomInt(100) < 15) {
                int reachX = 150;
                if (actor.kind >= kindBrute) {
                    reachX = 100;
                }
                if (actor.kind == kindTank) {
                    reachX = 0;
                }
                if (actor.x + reachX > actors[playerIdx].x && actor.x - reachX < actors[playerIdx].x
                        && actor.y + reachY > actors[playerIdx].y && actor.y - reachY < actors[playerIdx].y) {
                    setActorState(actor, stateLeap);
                    // Lower difficulties lengthen the wind-up of weaker kinds by pushing
                    // stateTimer below zero, and the leap does not run until its timer passes 0.
                    // Example: difficulty 1 with randomInt(3) = 1 sets stateTimer to -7, adding
                    // seven frames before the dash phase.
                    if (difficulty == 1 && actor.kind < kindBrute && randomInt(10) < 7) {
                        actor.stateTimer -= 6 + randomInt(3);
                    }
                    if (difficulty == 2 && actor.kind < kindBrute && randomInt(10) < 5) {
                        actor.stateTimer -= 3 + randomInt(3);
                    }
                }
            }
            // The close attack is checked on every allowed frame, not only after the roll, and
            // replaces a leap chosen just above. Its reach is 50 px, 60 for strong kinds and 80
            // for the tank, within the same 5 px band in y.
            int reachX = 50;
            if (actor.kind >= kindBrute) {
                reachX = 60;
            }
            if (actor.kind == kindTank) {
                reachX = 80;
            }
            if (actor.x + reachX > actors[playerIdx].x && actor.x - reachX < actors[playerIdx].x
                    && actor.y + reachY > actors[playerIdx].y && actor.y - reachY < actors[playerIdx].y) {
                setActorState(actor, stateAttack);
                // Wind-up delays work as for the leap and push back the hits on frames 3 and 10; a
                // brute always gets 2 extra frames.
                if (difficulty == 1 && actor.kind < kindBrute && randomInt(10) < 8) {
                    actor.stateTimer -= 7 + randomInt(3);
                }
                if (difficulty == 2 && actor.kind < kindBrute && randomInt(10) < 7) {
                    actor.stateTimer -= 4 + randomInt(3);
                }
                if (actor.kind == kindBrute) {
                    actor.stateTimer -= 2;
                }
            }
        }
    }

    // ============================================================
    // 图片分步加载（每次调用加载一批）
    // ============================================================

    public synchronized void loadImages() {
        // Loads one batch per call, keyed by loadStep, so paint can redraw the loading screen
        // between batches. Steps 7-11 load nothing and step 12 sets assetsLoaded, so loading
        // completes on the thirteenth call. An exception escaping a batch skips loadStep++, and
        // the same batch is tried again on the next call.
        try {
            switch (loadStep) {
                case 0:
                    images[0] = loadImage("/blank.png");
                    images[7] = loadImage("/log0.png");
                    images[8] = loadImage("/log1.png");
                    images[9] = loadImage("/log2.png");
                    images[11] = loadImage("/ready.png");
                    images[17] = loadImage("/title.png");
                    images[73] = loadImage("/loading1.png");
                    images[74] = loadImage("/loading2.png");
                    images[75] = loadImage("/phb.png");
                    break;
                case 1:
                    images[12] = loadImage("/gameover.png");
                    images[13] = loadImage("/stageclear.png");
                    images[14] = loadImage("/menu_pause.png");
                    images[15] = loadImage("/menu4.png");
                    images[16] = loadImage("/congratulations.png");
                    images[66] = loadImage("/help1.png");
                    images[67] = loadImage("/help2.png");
                    images[68] = loadImage("/help_back.png");
                    images[69] = loadImage("/help_next.png");
                    images[70] = loadImage("/score.png");
                    images[71] = loadImage("/pause.png");
                    images[72] = loadImage("/about.png");
                    break;
                case 2:
                    // Digits are stored by value, so numberImages[d] draws digit d.
                    for (int i = 0; i <= 9; i++) {
                        numberImages[i] = loadImage("/num" + i + ".png");
                    }
                    numberImages[10] = loadImage("/score.png");
                    break;
                case 3:
                    // back1-back19 fill images[21..39], including the pit frames 38-39 and the
                    // decor images that spawnPlatform gives floor footprints.
                    for (int i = 1; i <= 10; i++) {
                        images[20 + i] = loadImage("/back" + i + ".png");
                    }
                    for (int i = 11; i <= 19; i++) {
                        images[20 + i] = loadImage("/back" + i + ".png");
                    }
                    break;
                case 4:
                    // images[41] and images[42] both come from back21.png. Stages 1-3 draw 41;
                    // stage 4 and the intro draw 42.
                    for (int i = 21; i <= 22; i++) {
                        images[20 + i] = loadImage("/back21.png");
                    }
                    for (int i = 1; i <= 5; i++) {
                        images[50 + i] = loadImage("/area" + i + ".png");
                    }
                    break;
                case 5:
                    // The same a1-a9 files fill two sets, 101-109 for the player and 121-129 for
                    // the grunt, so each kind has its own base index.
                    for (int i = 1; i <= 9; i++) {
                        images[100 + i] = loadImage("/a" + i + ".png");
                    }
                    for (int i = 1; i <= 9; i++) {
                        images[120 + i] = loadImage("/a" + i + ".png");
                    }
                    break;
                case 6:
                    // e1-e7 are loaded three times, for the runner (131), brute (151) and boss
                    // (171). The tank's set at 161 takes e1-e8, and the shooter's set at 141 takes
                    // c1-c7.
                    for (int i = 1; i <= 7; i++) {
                        images[130 + i] = loadImage("/e" + i + ".png");
                    }
                    for (int i = 1; i <= 7; i++) {
                        images[140 + i] = loadImage("/c" + i + ".png");
                    }
                    for (int i = 1; i <= 7; i++) {
                        images[150 + i] = loadImage("/e" + i + ".png");
                    }
                    for (int i = 1; i <= 8; i++) {
                        images[160 + i] = loadImage("/e" + i + ".png");
                    }
                    for (int i = 1; i <= 7; i++) {
                        images[170 + i] = loadImage("/e" + i + ".png");
                    }
                    break;
                case 12:
                    assetsLoaded = true;
                    break;
                default:
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            System.out.println("error in load images");
        }
    }

    // ============================================================
    // 工具方法
    // ============================================================

    /** 随机整数，范围 [0, modulus-1] */
    public int randomInt(int modulus) {
        // Java's % keeps the sign of the dividend, so a negative remainder is flipped. Example:
        // nextInt() = -17 with modulus 4 gives -1, returned as 1. modulus must be positive; 0
        // throws ArithmeticException.
        int value = random.nextInt() % modulus;
        if (value < 0) {
            value *= -1;
        }
        return value;
    }

    /** 填充地面高度网格 */
    void fillFloor(int startX, int startY, int width, int height, int level) {
        // Only a negative startY is clamped, and height is not reduced, so the block still spans
        // height rows starting at row 0. Cells outside the 151x51 grid throw
        // ArrayIndexOutOfBoundsException. A width or height of 0 writes nothing.
        if (startY < 0) {
            startY = 0;
        }
        // Bounds are inclusive of the start: width 8 from column 53 covers columns 53..60.
        for (int x = startX; x <= startX - 1 + width; x++) {
            for (int y = startY; y <= startY - 1 + height; y++) {
                floor[x][y] = (byte) level;
            }
        }
    }

    /** 计算已激活且存活的敌人数量 */
    int countEnemies() {
        // Counts team 2 actors with hp left that have woken up. Dormant ones in stateWaiting are
        // not counted, but ones in stateHold are. paint uses the count to decide when to move
        // scrollStop forward.
        int count = 0;
        for (int i = 1; i <= actorCount; i++) {
            if (actors[i].team == 2 && actors[i].hp > 0 && actors[i].state != stateWaiting) {
                count++;
            }
        }
        return count;
    }

    /** 关卡尽头且强敌全灭时进入过关 */
    void checkWaveEnd() {
        // Runs only before the clear has started. Grunts and runners are ignored: the stage ends
        // once every brute, shooter, tank and boss has hp 0 and endReached is set.
        if (stageClearTimer < 1) {
            int remaining = 0;
            for (int i = 1; i <= actorCount; i++) {
                if (actors[i].kind == kindBrute && actors[i].hp > 0) {
                    remaining++;
                }
                if (actors[i].kind == kindShooter && actors[i].hp > 0) {
                    remaining++;
                }
                if (actors[i].kind == kindTank && actors[i].hp > 0) {
                    remaining++;
                }
                if (actors[i].kind == kindBoss && actors[i].hp > 0) {
                    remaining++;
                }
            }
            if (remaining < 1 && endReached > 0) {
                // stageClearTimer is set before clearEnemies, so clearEnemies skips its call back
                // into this method and the recursion stops after one level.
                stageClearTimer = 1;
                clearEnemies();
            }
        }
    }

    /** 击倒所有敌人 */
    void clearEnemies() {
        // Each active enemy gets hp 0 and a knockdown, so it flashes out and scores like a normal
        // kill. Team 0 removes it from hit checks, enemy counts and jump targeting.
        for (int i = 1; i <= actorCount; i++) {
            if (actors[i].team == 2 && actors[i].state > 0) {
                actors[i].hp = 0;
                setActorState(actors[i], stateKnockdown);
                actors[i].team = 0;
            }
        }
        // When called before a clear has started, this checks whether the end condition now holds.
        if (stageClearTimer < 1) {
            checkWaveEnd();
        }
    }

    /** 以默认判定范围（20, 10, 10）生成攻击判定 */
    int spawnBulletAt(int x, int y, int z, int team) {
        return spawnBullet(x, y, z, 20, 10, 10, team);
    }

    /** 生成一个攻击判定 */
    int spawnBullet(int x, int y, int z, int rangeX, int rangeY, int rangeZ, int team) {
        // Slots 1..bulletPoolSize form a ring: with bulletIndex 3 the next call wraps to 1 and
        // overwrites that slot. Bullets are resolved by applyBulletHits after the frame's actor
        // pass, so a fourth spawn in one frame replaces the first before it is checked.
        int index = ++bulletIndex;
        if (bulletIndex > this.bulletPoolSize) {
            bulletIndex = 1;
            index = 1;
        }
        bullets[index].team = team;
        bullets[index].x = x;
        bullets[index].y = y;
        bullets[index].z = z;
        bullets[index].rangeX = rangeX;
        bullets[index].rangeY = rangeY;
        bullets[index].rangeZ = rangeZ;
        // Defaults are 10 hp and 40 stamina; callers adjust the fields through the returned slot.
        // With stamina starting at 100, three default hits knock an actor down.
        bullets[index].damage = 10;
        bullets[index].staminaDamage = 40;
        return index;
    }

    /** 对所有攻击判定做命中检测并清空 */
    void applyBulletHits() {
        // Each bullet is tested against every actor, so one bullet can hit several. Setting team =
        // 0 afterwards empties the slot, so every bullet lasts exactly one frame.
        int reachX = 20;
        int reachZ = 50;
        for (int b = 1; b <= bulletPoolSize; b++) {
            for (int i = 1; i <= actorCount; i++) {
                // team == 3 - actor.team makes team 1 bullets hit team 2 actors and the reverse;
                // empty bullets and team 0 actors never match. The box is the bullet range widened
                // by 20 px in x and 50 px upward in z, with y strictly inside rangeY. Example: a
                // bullet at x 130 with rangeX 20 reaches actors at x 91 to 169.
                if (bullets[b].team == 3 - actors[i].team
                        && bullets[b].x + bullets[b].rangeX > actors[i].x - reachX
                        && bullets[b].x - bullets[b].rangeX < actors[i].x + reachX
                        && bullets[b].y + bullets[b].rangeY > actors[i].y
                        && bullets[b].y - bullets[b].rangeY < actors[i].y
                        && bullets[b].z + bullets[b].rangeZ > actors[i].z - reachZ
                        && bullets[b].z - bullets[b].rangeZ < actors[i].z
                        && actors[i].invincible < 1) {
                    // Invincible actors are skipped. hp is clamped at 0 so the death checks (hp <
                    // 1) see it. A hit always enters stateHurt, which turns into a knockdown once
                    // stamina has run out, and the victim turns to face the bullet.
                    actors[i].stamina -= bullets[b].staminaDamage;
                    actors[i].hp -= bullets[b].damage;
                    if (actors[i].hp < 0) {
                        actors[i].hp = 0;
                    }
                    setActorState(actors[i], stateHurt);
                    if (actors[i].x < bullets[b].x) {
                        actors[i].facing = 1;
                    }
                    if (actors[i].x > bullets[b].x) {
                        actors[i].facing = -1;
                    }
                }
            }
            bullets[b].team = 0;
        }
    }

    // ============================================================
    // 关卡
    // ============================================================

    /** 开始指定关卡：重置相机、计时器、对象池与地面，构建第 1 段 */
    void startStage(int stage) {
        // Resets all stage-local state and builds the first section. resetGame, stage clear, retry
        // and the buy screens all start stages through here.
        cameraMinX = worldOriginX;
        cameraMinY = worldOriginY;
        cameraMaxX = 1000;
        cameraMaxY = 1000;
        autoScroll = 0;
        cameraX = cameraMinX;
        this.stageNumber = stage;
        difficulty = 1;
        if (this.stageNumber > 1) {
            difficulty = 2;
        }
        if (this.stageNumber > 3) {
            difficulty = 3;
        }
        fromPause = 0;
        transitionTimer = 0;
        victoryTimer = 0;
        gameOverTimer = 0;
        unusedTimer1 = 0;
        stageClearTimer = 0;
        retryTimer = 0;
        flashTimer = 0;
        // fadeTimer 20 plus bannerTimer 1 start the stage with the curtain closed and the banner
        // showing. The banner keeps the curtain shut until its counter passes 30.
        fadeTimer = 20;
        bannerTimer = 1;
        actorCount = 0;
        decorCount = 0;
        // The pools are cleared through deactivateActor, which frees their spawn flags, and then
        // every flag is cleared for the whole stage.
        for (int i = 1; i <= actorPoolSize; i++) {
            deactivateActor(actors[i]);
        }
        for (int i = 1; i <= decorPoolSize; i++) {
            deactivateActor(decor[i]);
        }
        for (int i = 1; i <= spawnFlagCount; i++) {
            spawnTaken[i] = 0;
        }
        // Makes every cell a wall (-100) before decor carves out ground and platforms, so any cell
        // no decor covers stays impassable. Column 150 and row 50 lie outside this fill.
        fillFloor(0, 0, 150, 50, -100);
        playerIndex = 0;
        endReached = 0;
        buildStage(1);
    }

    /** 构建关卡的一段：放置地形、装饰与演员 */
    void buildStage(int section) {
        // Stage coordinates are relative. The spawn helpers add this offset while building, and it
        // is set back to 0 at the end.
        buildOffsetX = this.worldOriginX;
        buildOffsetY = worldOriginY;
        this.sectionIndex = section;
        // Spawn ids restart at 1 on every build, so each call's position in a stage block is its
        // id. Inserting, removing or conditionally skipping a call shifts the ids of every later
        // call and breaks the already-spawned checks.
        spawnCounter = 0;
        // Drops actors more than 200 px behind the camera and frees their spawn flags.
        for (int i = 1; i <= actorCount; i++) {
            if (actors[i].x < cameraX - 200) {
                deactivateActor(actors[i]);
            }
        }
        // All decor is removed here and placed again by the list below, which also rewrites the
        // floor cells. Clearing the flags lets the same calls succeed again.
        for (int i = 1; i <= decorCount; i++) {
            deactivateActor(decor[i]);
        }
        decorCount = 0;
        // The view can no longer scroll left of this point. The camera is held at scrollStop until
        // the section's enemies are gone, and passing nextSectionX starts the next build. Example:
        // a first build at cameraX 50 sets both to 200.
        cameraMinX = cameraX;
        scrollStop = nextSectionX = cameraX + 150;
        System.out.println("getstory");

        // Stage 1: image 26 ground blocks every 80 px, image 31 and 33 platforms 20-40 px up, and
        // enemies that end with two brutes on a ledge 80 px up. Where footprints overlap, later
        // calls overwrite earlier floor cells.
        if (stageNumber == 1) {
            spawnGround(480, 140, 26);
            spawnGround(720, 140, 26);
            spawnGround(809, 38, 28);
            spawnGround(800, 140, 26);
            spawnGround(640, 140, 26);
            spawnGround(560, 140, 26);
            spawnGround(0, 140, 26);
            spawnGround(80, 140, 26);
            spawnGround(160, 140, 26);
            spawnGround(240, 140, 26);
            spawnGround(320, 140, 26);
            spawnGround(400, 140, 26);
            spawnGround(186, 12, 28);
            // spawnPlatform(130, 120, -20, 31) gives worldX 180 and footprint row (120 + 50 + 20)
            // / 10 = 19, so cells from (18, 19) are set to -2, a surface 20 px above ground.
            spawnPlatform(130, 120, -20, 31);
            spawnGround(458, 3, 28);
            spawnPlatform(360, 120, -20, 31);
            spawnPlatform(300, 100, -40, 33);
            spawnActorWithImage(10, 160, 0, kindProp, 28);
            spawnActorWithImage(111, 202, 0, kindProp, 28);
            spawnActorWithImage(306, 187, 0, kindProp, 28);
            spawnGround(560, 5, 28);
            spawnGround(705, 7, 28);
            spawnPlatform(550, 120, -20, 31);
            spawnPlatform(460, 80, -40, 31);
            spawnGround(875, 5, 28);
            spawnGround(880, 140, 26);
            // Only the last value written to cameraMaxX matters. Here it is 1010, so endReached is
            // set once cameraX reaches 780 (780 + 180 + 50).
            cameraMaxX = buildOffsetX + 960;
            // A failed spawn returns 0 (id already taken on a rebuild, or outside the ±300 px
            // window), so playerIndex is only replaced by a real slot.
            int playerSlot = spawnActorWithImage(50, 160, 0, kindPlayer, 101);
            if (playerSlot > 0) {
                playerIndex = playerSlot;
            }
            spawnActorWithImage(378, 208, 0, kindGrunt, 121);
            // An actor given a z starts on a raised surface. spawnActorWithImage moves its y down
            // by -z, so its ground position sits on the platform footprint.
            spawnActorWithImage(200, 153, -20, kindRunner, 131);
            spawnActorWithImage(170, 203, 0, kindRunner, 131);
            spawnActorWithImage(495, 173, -20, kindRunner, 131);
            spawnActorWithImage(560, 113, -40, kindRunner, 131);
            spawnActorWithImage(640, 160, -20, kindRunner, 131);
            spawnActorWithImage(680, 213, 0, kindGrunt, 121);
            spawnActorWithImage(790, 173, 0, kindRunner, 131);
            cameraMaxY = buildOffsetY + 220;
            spawnActorWithImage(720, 196, 0, kindProp, 28);
            spawnPlatform(890, 30, -80, 33);
            spawnActorWithImage(848, 203, 0, kindProp, 28);
            spawnActorWithImage(508, 223, 0, kindProp, 28);
            spawnActorWithImage(353, 118, -40, kindGrunt, 121);
            spawnActorWithImage(919, 42, -80, kindBrute, 151);
            spawnActorWithImage(951, 51, -80, kindBrute, 151);
            spawnActorWithImage(925, 54, -80, kindRunner, 131);
        }

        // Stage 2 starts with level-2 strips, pits 20 px below ground that remove whatever lands
        // in them. Platforms placed afterwards overwrite the pit cells they share.
        if (stageNumber == 2) {
            // (680 + 50) / 10 = 73 and (240 + 50) / 10 = 29, so this is a 40x10 cell pit covering
            // columns 73..112 and rows 29..38.
            fillFloor((680 + buildOffsetX) / tileWidth, (240 + buildOffsetY) / tileHeight, 40, 10, 2);
            fillFloor((680 + buildOffsetX) / tileWidth, (180 + buildOffsetY) / tileHeight, 40, 10, 2);
            fillFloor((400 + buildOffsetX) / tileWidth, (240 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnGround(103, 96, 28);
            fillFloor((0 + buildOffsetX) / tileWidth, (220 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnGround(183, 136, 28);
            spawnPlatform(0, 220, 0, 33);
            spawnPlatform(40, 200, -20, 33);
            spawnPlatform(220, 220, 0, 31);
            spawnPlatform(100, 180, -40, 33);
            spawnPlatform(400, 220, 0, 31);
            spawnPlatform(300, 110, 0, 32);
            spawnPlatform(420, 110, 0, 32);
            spawnPlatform(640, 130, -20, 31);
            spawnPlatform(540, 190, -20, 31);
            spawnPlatform(830, 130, -20, 31);
            spawnPlatform(730, 190, -20, 31);
            spawnPlatform(650, 20, -20, 32);
            spawnPlatform(750, 50, -20, 32);
            spawnActorWithImage(268, 265, 0, kindProp, 28);
            spawnActorWithImage(596, 240, -20, kindProp, 28);
            spawnActorWithImage(551, 211, -20, kindProp, 28);
            spawnActorWithImage(664, 201, -20, kindProp, 28);
            spawnActorWithImage(906, 154, 0, kindProp, 28);
            cameraMaxX = buildOffsetX + 980;
            spawnActorWithImage(510, 276, 0, kindGrunt, 121);
            spawnActorWithImage(290, 250, 0, kindRunner, 131);
            spawnActorWithImage(890, 206, -20, kindGrunt, 121);
            spawnActorWithImage(730, 190, -20, kindGrunt, 121);
            spawnActorWithImage(780, 216, -20, kindGrunt, 121);
            spawnActorWithImage(580, 230, -20, kindRunner, 131);
            int playerSlot = spawnActorWithImage(75, 216, -20, kindPlayer, 101);
            if (playerSlot > 0) {
                playerIndex = playerSlot;
            }
            cameraMaxY = buildOffsetY + 320;
            spawnActorWithImage(940, 156, -20, kindShooter, 141);
        }

        // Stage 3 scrolls by itself at 1 px per frame. Rows of image 25 ground (6x3 cells each)
        // laid after a pit strip overwrite its cells, and paint's screen-edge clamp pushes the
        // player along.
        if (stageNumber == 3) {
            autoScroll = 1;
            fillFloor((1010 + buildOffsetX) / tileWidth, (230 + buildOffsetY) / tileHeight, 40, 10, 2);
            fillFloor((800 + buildOffsetX) / tileWidth, (230 + buildOffsetY) / tileHeight, 40, 10, 2);
            fillFloor((0 + buildOffsetX) / tileWidth, (230 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnGround(60, 230, 25);
            fillFloor((400 + buildOffsetX) / tileWidth, (230 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnGround(430, 230, 25);
            spawnGround(0, 230, 25);
            spawnGround(370, 230, 25);
            spawnGround(270, 230, 25);
            spawnGround(210, 230, 25);
            spawnGround(150, 230, 25);
            spawnGround(240, 260, 25);
            spawnGround(180, 260, 25);
            spawnGround(980, 230, 25);
            spawnGround(920, 230, 25);
            spawnGround(1100, 230, 25);
            spawnGround(1040, 230, 25);
            spawnGround(1220, 230, 25);
            spawnGround(1160, 230, 25);
            spawnGround(1090, 260, 25);
            spawnGround(1030, 260, 25);
            spawnGround(970, 260, 25);
            spawnGround(1210, 260, 25);
            spawnGround(1150, 260, 25);
            cameraMaxX = buildOffsetX + 1300;
            spawnActorWithImage(460, 252, 0, kindRunner, 131);
            spawnActorWithImage(206, 243, 0, kindRunner, 131);
            spawnActorWithImage(250, 275, 0, kindGrunt, 121);
            spawnActorWithImage(820, 240, 0, kindBrute, 151);
            int playerSlot = spawnActorWithImage(50, 248, 0, kindPlayer, 101);
            if (playerSlot > 0) {
                playerIndex = playerSlot;
            }
            cameraMaxY = buildOffsetY + 320;
            spawnGround(1340, 220, 25);
            spawnGround(1280, 230, 25);
            spawnGround(1330, 250, 25);
            spawnGround(1270, 260, 25);
            spawnGround(590, 230, 25);
            spawnGround(530, 230, 25);
            spawnGround(650, 230, 25);
            spawnGround(580, 260, 25);
            spawnGround(640, 260, 25);
            spawnActorWithImage(630, 253, 0, kindRunner, 131);
            spawnActorWithImage(680, 280, 0, kindRunner, 131);
            spawnActorWithImage(1257, 250, 0, kindTank, 161);
            spawnActorWithImage(1171, 258, 0, kindRunner, 131);
            spawnActorWithImage(1213, 276, 0, kindGrunt, 121);
            spawnActorWithImage(1273, 276, 0, kindGrunt, 121);
            spawnGround(860, 230, 25);
            spawnGround(800, 230, 25);
            spawnGround(740, 230, 25);
            spawnActorWithImage(910, 250, 0, kindBrute, 151);
        }

        // Stage 4 climbs upward. Negative y places pieces above the world origin, cameraMinY drops
        // to -120 so the camera can follow, and platforms from 20 to 160 px up lead to the tanks.
        // Images 21 and 22 add 4x5 wall blocks.
        if (stageNumber == 4) {
            spawnGround(620, -180, 21);
            spawnGround(800, -180, 27);
            spawnGround(880, -180, 27);
            spawnGround(800, -190, 22);
            spawnGround(940, -189, 22);
            spawnGround(800, -100, 27);
            spawnGround(880, -100, 27);
            cameraMaxY = buildOffsetY + 170;
            fillFloor((0 + buildOffsetX) / tileWidth, (130 + buildOffsetY) / tileHeight, 40, 10, 2);
            fillFloor((590 + buildOffsetX) / tileWidth, (130 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnPlatform(0, 130, 0, 31);
            spawnGround(220, 4, 28);
            spawnGround(416, -28, 28);
            spawnGround(620, -100, 21);
            spawnGround(620, -140, 21);
            spawnGround(620, -25, 21);
            spawnGround(620, -65, 21);
            spawnGround(590, -20, 22);
            spawnGround(590, -140, 22);
            spawnGround(590, -100, 22);
            spawnGround(590, -60, 22);
            spawnGround(620, 90, 21);
            spawnGround(590, 100, 22);
            fillFloor((400 + buildOffsetX) / tileWidth, (130 + buildOffsetY) / tileHeight, 40, 10, 2);
            spawnGround(620, 50, 21);
            spawnGround(590, 60, 22);
            spawnGround(590, 20, 22);
            spawnGround(705, -117, 28);
            spawnGround(800, 10, 27);
            spawnGround(880, 10, 27);
            spawnGround(850, -160, 30);
            spawnGround(800, -151, 22);
            spawnGround(800, -111, 22);
            spawnGround(940, -150, 22);
            spawnGround(940, -110, 22);
            spawnActorWithImage(109, 149, 0, kindProp, 28);
            spawnActorWithImage(29, 159, 0, kindProp, 28);
            cameraMinY = buildOffsetY - 170;
            int playerSlot = spawnActorWithImage(60, 160, 0, kindPlayer, 101);
            if (playerSlot > 0) {
                playerIndex = playerSlot;
            }
            cameraMinY = buildOffsetY - 170;
            spawnGround(590, -180, 22);
            spawnPlatform(170, 110, -20, 33);
            spawnPlatform(230, 90, -40, 33);
            spawnPlatform(370, 70, -60, 33);
            spawnPlatform(430, 50, -80, 33);
            spawnPlatform(290, 70, -60, 33);
            spawnPlatform(490, 30, -100, 33);
            spawnPlatform(610, 10, -120, 33);
            spawnPlatform(670, -10, -140, 33);
            spawnPlatform(730, -30, -160, 33);
            spawnPlatform(810, -30, -160, 33);
            spawnGround(800, -70, 22);
            spawnPlatform(890, -30, -160, 33);
            spawnGround(940, -70, 22);
            spawnActorWithImage(918, -20, -160, kindTank, 161);
            spawnActorWithImage(868, -20, -160, kindTank, 161);
            spawnActorWithImage(790, -14, -160, kindShooter, 141);
            spawnActorWithImage(520, 56, -100, kindShooter, 141);
            spawnActorWithImage(380, 86, -60, kindShooter, 141);
            spawnActorWithImage(194, 126, -20, kindShooter, 141);
            spawnActorWithImage(650, 23, -120, kindRunner, 131);
            spawnActorWithImage(755, -7, -160, kindRunner, 131);
            cameraMaxX = buildOffsetX + 970;
        }

        // Stage 5 is a closed arena 400 px wide (cameraMinX 70 to cameraMaxX 470), framed by image
        // 21 and 22 wall blocks, where the boss waits with its escort.
        if (stageNumber == 5) {
            spawnGround(30, 0, 27);
            spawnGround(110, 0, 27);
            spawnGround(190, 0, 27);
            spawnGround(270, 0, 27);
            spawnGround(30, 80, 27);
            spawnGround(110, 80, 27);
            spawnGround(190, 80, 27);
            spawnGround(270, 80, 27);
            spawnGround(30, 140, 34);
            spawnGround(110, 140, 34);
            spawnGround(190, 140, 34);
            spawnGround(270, 140, 34);
            spawnPlatform(20, 180, 0, 33);
            spawnPlatform(100, 180, 0, 33);
            spawnPlatform(180, 180, 0, 33);
            spawnPlatform(260, 180, 0, 33);
            spawnGround(350, 0, 27);
            spawnGround(350, 80, 27);
            spawnGround(350, 140, 34);
            spawnPlatform(340, 180, 0, 33);
            spawnGround(70, 20, 21);
            spawnGround(70, 60, 21);
            spawnGround(70, 100, 21);
            spawnGround(50, 0, 21);
            spawnGround(50, 40, 21);
            spawnGround(50, 80, 21);
            spawnGround(50, 120, 21);
            spawnGround(30, 20, 22);
            spawnGround(30, 60, 22);
            spawnGround(30, 100, 22);
            spawnGround(30, 140, 22);
            cameraMinX = buildOffsetX + 20;
            spawnGround(0, 40, 22);
            spawnGround(0, 80, 22);
            spawnGround(0, 120, 22);
            spawnGround(0, 160, 22);
            spawnGround(330, 20, 21);
            spawnGround(330, 60, 21);
            spawnGround(330, 100, 21);
            spawnGround(350, 0, 21);
            spawnGround(350, 40, 21);
            spawnGround(350, 80, 21);
            spawnGround(350, 120, 21);
            spawnGround(370, 20, 22);
            spawnGround(370, 60, 22);
            spawnGround(370, 100, 22);
            spawnGround(370, 140, 22);
            spawnGround(400, 40, 22);
            spawnGround(400, 80, 22);
            spawnGround(400, 120, 22);
            spawnGround(400, 160, 22);
            cameraMaxX = buildOffsetX + 420;
            spawnGround(400, 0, 22);
            spawnGround(0, 0, 22);
            spawnGround(250, 100, 21);
            spawnGround(250, 60, 22);
            spawnGround(250, 20, 21);
            spawnGround(150, 100, 21);
            spawnGround(150, 60, 22);
            spawnGround(150, 20, 21);
            spawnGround(180, 20, 30);
            cameraMinY = buildOffsetY + 30;
            spawnActorWithImage(370, 190, 0, kindBoss, 171);
            spawnActorWithImage(256, 149, 0, kindTank, 161);
            spawnActorWithImage(318, 164, 0, kindBrute, 151);
            spawnActorWithImage(280, 186, 0, kindShooter, 141);
            spawnActorWithImage(300, 196, 0, kindShooter, 141);
            spawnActorWithImage(230, 166, 0, kindShooter, 141);
            spawnActorWithImage(343, 200, 0, kindGrunt, 121);
            int playerSlot = spawnActorWithImage(85, 196, 0, kindPlayer, 101);
            if (playerSlot > 0) {
                playerIndex = playerSlot;
            }
            cameraMaxY = buildOffsetY + 230;
        }

        // 移除远离相机的装饰物
        for (int i = 1; i <= decorCount; i++) {
            if (decor[i].x < cameraMinX - 200 || decor[i].x > cameraX + 400) {
                deactivateActor(decor[i]);
            }
        }
        // The offsets go back to 0, so spawns made outside a build use raw world coordinates.
        buildOffsetX = 0;
        buildOffsetY = 0;
    }

    // ============================================================
    // 装饰物/平台生成
    // ============================================================

    /** 生成一个装饰物并写入对应的地面网格；失败返回 0 */
    int spawnPlatform(int x, int y, int z, int image) {
        // Consumes the next spawn id even when nothing is placed, which keeps later ids aligned. A
        // piece is placed only if its id is free and x >= cameraMinX - 200.
        spawnCounter++;
        if (spawnTaken[spawnCounter] <= 0 && x >= cameraMinX - 200) {
            int worldX = x + buildOffsetX;
            // The footprint row is taken at y - z, where an actor standing on the piece has its
            // ground y, while the image is drawn at y. cellH = z / 10 is the surface level written
            // into the grid. Example: y 120 and z -20 give row (120 + 50 + 20) / 10 = 19 and level
            // -2.
            int worldY = y + (buildOffsetY - z);
            int cellX = worldX / tileWidth;
            int cellY = worldY / tileHeight;
            int cellH = z / tileHeight;
            // Takes the first decor slot whose image is below 1, the mark deactivateActor leaves
            // on freed slots.
            for (int slot = 1; slot <= slot; slot++) {
                if (decor[slot].image < 1) {
                    spawnTaken[spawnCounter] = 1;
                    decor[slot].spawnId = spawnCounter;
                    decor[slot].x = worldX;
                    decor[slot].y = worldY + z;
                    decor[slot].image = image;
                    decor[slot].baseImage = image;
                    // The image number selects the footprint. Images 25, 26, 31, 33 and 34 write
                    // walkable surfaces at level cellH, images 32, 30, 21 and 22 write -100 walls,
                    // and any other image is only drawn.
                    if (image == 25) {
                        fillFloor(cellX, cellY, 6, 3, cellH);
                    }
                    if (image == 26) {
                        fillFloor(cellX, cellY, 8, 8, cellH);
                    }
                    if (image == 31) {
                        fillFloor(cellX, cellY, 19, 3, cellH);
                        fillFloor(cellX, cellY + 3, 16, 1, cellH);
                        fillFloor(cellX + 2, cellY + 4, 14, 2, cellH);
                    }
                    if (image == 33) {
                        fillFloor(cellX, cellY, 8, 3, cellH);
                    }
                    if (image == 34) {
                        fillFloor(cellX, cellY, 8, 5, cellH);
                    }
                    if (image == 32) {
                        fillFloor(cellX, cellY, 12, 13, -100);
                        fillFloor(cellX + 3, cellY + 13, 7, 1, -100);
                    }
                    if (image == 30) {
                        fillFloor(cellX, cellY, 8, 13, -100);
                    }
                    if (image == 21 || image == 22) {
                        fillFloor(cellX, cellY, 4, 5, -100);
                    }
                    // decorCount tracks the highest used slot, so paint draws slots 1..decorCount.
                    if (slot > decorCount) {
                        decorCount = slot;
                    }
                    return slot;
                }
            }
            return 0;
        }
        return 0;
    }

    /** 高度偏移为 0 的装饰物 */
    int spawnGround(int x, int y, int image) {
        return spawnPlatform(x, y, 0, image);
    }

    // ============================================================
    // 演员对象池管理
    // ============================================================

    /** 速度清零 */
    void resetActor(Actor actor) {
        actor.vx = 0;
        actor.vy = 0;
        actor.vz = 0;
    }

    /** 切换演员状态（清零速度与计数器） */
    void setActorState(Actor actor, int state) {
        // Every state change zeroes all three velocities and both counters, so a state's first
        // frame sees stateTimer 1 after its own increment. Callers that want a longer wind-up
        // subtract from stateTimer afterwards.
        resetActor(actor);
        actor.state = state;
        actor.stateTimer = 0;
        actor.subCounter = 0;
        // stateNone frees the slot for spawnActor (state < 1) and zeroes team and hp. It leaves
        // the spawn flag set, so later rebuilds do not repeat the spawn.
        if (state == stateNone) {
            actor.team = 0;
            actor.hp = 0;
        }
    }

    /** 释放槽位 */
    void deactivateActor(Actor actor) {
        // Frees the slot and its spawn id, so a later rebuild can place the same stage entry
        // again. image 0 points at images[0], so freed decor slots that paint still draws show
        // blank.png.
        actor.state = 0;
        actor.image = 0;
        spawnTaken[actor.spawnId] = 0;
        actor.spawnId = 0;
        actor.team = 0;
    }

    /** 生成演员并设置图片与高度 */
    int spawnActorWithImage(int x, int y, int z, int kind, int image) {
        // Height is applied after spawnActor. y is lowered by -z so the ground position matches
        // the raised footprint, and paint draws the sprite at y + z. When spawnActor returns 0,
        // these writes land on actors[0], which the update loops starting at 1 never visit.
        int slot = spawnActor(x, y, kind);
        Actor actor = actors[slot];
        actors[slot].image = image;
        actor.baseImage = image;
        actors[slot].z = z;
        actors[slot].y -= z;
        return slot;
    }

    /** 在相机附近生成演员并按类型初始化属性；失败返回 0 */
    int spawnActor(int x, int y, int kind) {
        // Takes the next spawn id and spawns only if that id is free and x lies within 300 px of
        // cameraX. Every actor starts with hp 40 and stamina 100 unless its kind overrides hp. The
        // player gets hp 300 and team 1, enemy kinds get team 2 and face left, and props keep team
        // 0.
        spawnCounter++;
        if (spawnTaken[spawnCounter] <= 0 && x >= cameraX - 300 && x <= cameraX + 300) {
            int worldX = x + buildOffsetX;
            int worldY = y + buildOffsetY;
            for (int i = 1; i <= actorPoolSize; i++) {
                if (actors[i].state < 1) {
                    actors[i].spawnId = spawnCounter;
                    spawnTaken[spawnCounter] = 1;
                    actors[i].hp = 40;
                    actors[i].stamina = 100;
                    actors[i].x = worldX;
                    actors[i].y = worldY;
                    actors[i].facing = 0;
                    actors[i].team = 0;
                    actors[i].kind = kind;
                    if (kind == kindPlayer) {
                        actors[i].facing = 1;
                        actors[i].team = 1;
                        actors[i].hp = 300;
                        actors[i].offsetX = 20;
                    }
                    if (kind == kindGrunt) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                    }
                    if (kind == kindRunner) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                    }
                    if (kind == kindBrute) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                        actors[i].hp = 100;
                    }
                    if (kind == kindShooter) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                        actors[i].hp = 70;
                    }
                    if (kind == kindTank) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                        actors[i].hp = 150;
                    }
                    if (kind == kindBoss) {
                        actors[i].team = 2;
                        actors[i].offsetX = 20;
                        actors[i].hp = 200;
                    }
                    if (actors[i].team == 2) {
                        actors[i].facing = -1;
                    }
                    // Every spawn starts dormant. paint wakes it once the opening curtain is done
                    // and it is less than 120 px right of the player.
                    setActorState(actors[i], stateWaiting);
                    if (i >= actorCount) {
                        actorCount = i;
                    }
                    return i;
                }
            }
            return 0;
        }
        return 0;
    }

    /** 按 y 坐标分桶，生成演员绘制顺序 */
    void buildDrawOrder() {
        // Bucket sort on ground y. Each actor goes to bucket (y - cameraY - 30) / 2, clamped to
        // 0..90, and moves to the next free bucket on a clash; the 30 spare buckets past 90 hold a
        // full pool. Reading the buckets upward lists actors top to bottom, so nearer ones are
        // drawn over farther ones. Example: y = cameraY + 80 lands in bucket 25.
        byte[] order = new byte[90 + actorPoolSize + 1];
        int baseY = cameraY + 30;
        int divisor = 2;
        for (int i = 1; i <= maxVisible; i++) {
            drawOrder[i] = 0;
        }
        for (int i = 1; i <= actorCount; i++) {
            int row = (actors[i].y - baseY) / divisor;
            if (row < 0) {
                row = 0;
            }
            if (row > 90) {
                row = 90;
            }
            while (order[row] > 0) {
                row++;
            }
            order[row] = (byte) i;
        }
        visibleCount = 0;
        // The read starts at bucket 1, and inactive slots are listed too; paint skips them by
        // their state.
        for (int i = 1; i < 90 + actorPoolSize; i++) {
            if (order[i] > 0) {
                visibleCount++;
                if (visibleCount > maxVisible) {
                    visibleCount = maxVisible;
                }
                drawOrder[visibleCount] = order[i];
            }
        }
    }

    /** 逐步移动演员，直到离开地面高度为正的格子 */
    void moveActor(Actor actor, int dx, int dy) {
        // Moves by (dx, dy) at most tileWidth times and stops on the first cell at ground level or
        // above (value <= 0). Example: with dx 2 an actor leaving a pit moves at most 20 px.
        for (int step = 1; step <= tileWidth; step++) {
            actor.x += dx;
            actor.y += dy;
            if (floor[actor.x / tileWidth][actor.y / tileHeight] <= 0) {
                return;
            }
        }
    }

    /** 查找指定网格坐标处的装饰物 */
    int findImage(int cellX, int cellY) {
        // Returns the first decor slot whose position lies in the given cell, or 0 when there is
        // none.
        for (int i = 1; i <= decorCount; i++) {
            if (decor[i].x / tileWidth == cellX && decor[i].y / tileHeight == cellY) {
                System.out.println("findimage=" + i);
                return i;
            }
        }
        System.out.println("image not found");
        return 0;
    }

    /** 加分 */
    void addScore(int points) {
        score += points;
    }

    // ============================================================
    // 绘制辅助
    // ============================================================

    /** 以图片底边对齐 y 绘制 */
    private void drawAnchored(Graphics g, Image image, int x, int y) {
        // Puts the image's bottom edge at y by subtracting its height from a top-left anchor.
        g.drawImage(image, x, y - image.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /** 水平翻转绘制（右下角锚点） */
    private void drawDirect(Graphics g, Image image, int x, int y) {
        // Draws the sprite mirrored. With a bottom-right anchor x is the right edge, so callers
        // pass x + offsetX where the unmirrored draw uses x - offsetX.
        directGraphics.drawImage(image, x, y, Graphics.BOTTOM | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
    }

    // ============================================================
    // 短信发送
    // ============================================================

    /**
     * 发送短信。
     *
     * @return 发送成功且连接正常关闭时返回 true
     */
    public boolean sendSms(String number, String text) {
        MessageConnection connection = null;
        boolean success = true;
        try {
            String address = "sms://" + number;
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable t) {
            success = false;
        }
        if (connection != null) {
            try {
                connection.close();
                return success;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /** 重新开始游戏（第 1 关，3 条命，分数清零），进入标题画面 */
    void resetGame() {
        // startStage zeroes transitionTimer, so it is set to 1 afterwards to put paint into the
        // intro branch.
        startStage(1);
        lives = 3;
        score = 0;
        screen = SCREEN_INTRO;
        transitionTimer = 1;
    }

    // ============================================================
    // 逐帧渲染
    // ============================================================

    public void paint(Graphics g) {
        // Each call first advances every cycle timer, then takes one main branch: loading screens
        // until assetsLoaded, pool creation on frame 1, title and menu while transitionTimer > 0,
        // or the world while screen is SCREEN_GAME. Curtains, sequences and overlays follow after
        // the branch.
        frameCount++;
        timer2++;
        if (timer2 > 2) {
            timer2 = 1;
        }
        timer5++;
        if (timer5 > 5) {
            timer5 = 1;
        }
        timer8++;
        if (timer8 > 8) {
            timer8 = 1;
        }
        timer10++;
        if (timer10 > 10) {
            timer10 = 1;
        }
        timer12++;
        if (timer12 > 12) {
            timer12 = 1;
        }
        timer20++;
        if (timer20 > 20) {
            timer20 = 1;
        }
        timer30++;
        if (timer30 > 30) {
            timer30 = 1;
        }
        timer40++;
        if (timer40 > 40) {
            timer40 = 1;
        }
        timer50++;
        if (timer50 > 50) {
            timer50 = 1;
        }
        timer100++;
        if (timer100 > 100) {
            timer100 = 1;
        }
        timer200++;
        if (timer200 > 200) {
            timer200 = 1;
        }
        animFrame = 0;
        if (timer8 > 4) {
            animFrame = 1;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }

        // ---- 资源加载画面 ----
        if (!assetsLoaded && frameCount > 1) {
            bannerTimer = 0;
            loadImages();
            if (frameCount > 1 && frameCount <= 2) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.drawImage(images[7], screenWidth / 2, screenHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
                repaint();
                serviceRepaints();
            } else if (frameCount > 2 && frameCount <= 3) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.drawImage(images[8], screenWidth / 2, screenHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
                repaint();
                serviceRepaints();
            } else if (frameCount > 3 && frameCount <= 10) {
                if (frameCount == 4) {
                    titleMusic.play(true);
                }
                bufferGraphics.setColor(0x78bad8);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0x78bad8);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                bufferGraphics.setColor(0x474747);
                bufferGraphics.fillRect(20, screenHeight - 75, screenWidth - 50, 4);
                bufferGraphics.setColor(0xff0000);
                bufferGraphics.fillRect(20, screenHeight - 75, loadProgress, 3);
                bufferGraphics.drawImage(images[73 + frameCount % 2], loadProgress, screenHeight - 107,
                        Graphics.TOP | Graphics.LEFT);
                loadProgress += 40;
                if (loadProgress > screenWidth - 50) {
                    loadProgress = (short) (screenWidth - 50);
                }
                bufferGraphics.setColor(0xff0000);
                bufferGraphics.drawString("读取中...", screenWidth / 2, screenHeight / 2 - 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bannerTimer = 0;
            }
            // This branch returns before the frame-end repaint request.
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Frame 1 only. The pools must exist before resetGame, whose startStage and buildStage
        // write into actors and decor, and directGraphics has to follow the buffer. The menu art
        // is loaded here, outside the batches.
        if (frameCount <= 2) {
            // ---- 第 1 帧：创建对象池与离屏缓冲 ----
            if (frameCount == 1) {
                for (int i = 0; i <= bulletPoolSize; i++) {
                    bullets[i] = new Bullet();
                }
                for (int i = 0; i <= actorPoolSize; i++) {
                    actors[i] = new Actor();
                }
                for (int i = 0; i <= decorPoolSize; i++) {
                    decor[i] = new Actor();
                }
                random = new Random();
                buffer = Image.createImage(screenWidth, screenHeight);
                bufferGraphics = buffer.getGraphics();
                directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
                resetGame();
                images[1] = loadImage("/menuscreen.png");
                images[2] = loadImage("/menu1.png");
                images[3] = loadImage("/menu2.png");
                images[4] = loadImage("/menu2_open.png");
                images[5] = loadImage("/menu2_close.png");
                images[64] = loadImage("/menu1_open.png");
                images[65] = loadImage("/menu1_close.png");
                images[6] = loadImage("/menu3.png");
            }
        } else if (transitionTimer > 0) {
            // ---- 标题画面 / 主菜单 ----
            if (transitionTimer == 1) {
                fadeTimer = 20;
                bannerTimer = 0;
            }
            // The intro pins transitionTimer to 99 and the menu pins it to 199. The increment at
            // the end of the branch then makes it 100 or 200, so the value stays in its band until
            // a key changes it.
            if (transitionTimer > 0 && transitionTimer <= 200) {
                if (screen == SCREEN_INTRO) {
                    if (transitionTimer > 0 && transitionTimer <= 200) {
                        if (transitionTimer > 0 && transitionTimer <= 100) {
                            bufferGraphics.setClip(0, 0, 176, 208);
                            transitionTimer = 99;
                            // Three scenery layers scroll at 1, 2 and 3 px per frame and wrap
                            // every 90, 300 and 200 px; sprites from the player and enemy sets are
                            // reused as props.
                            bgX1--;
                            if (bgX1 < -90) {
                                bgX1 += 90;
                            }
                            bgX2 -= 2;
                            if (bgX2 < -300) {
                                bgX2 += 300;
                            }
                            bgX3 -= 3;
                            if (bgX3 < -200) {
                                bgX3 += 200;
                            }
                            for (int x = bgX1; x <= screenWidth; x += 90) {
                                bufferGraphics.drawImage(images[42], x, 0, Graphics.TOP | Graphics.LEFT);
                            }
                            for (int x = bgX2; x <= screenWidth; x += 300) {
                                bufferGraphics.drawImage(images[33], x + 60, 170, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[33], x, 150, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[33], x + 120, 150, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[33], x + 180, 130, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[107], x, 100, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[145], x + 100, 100, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[167], x + 200, 80, Graphics.TOP | Graphics.LEFT);
                            }
                            for (int x = bgX3; x <= screenWidth; x += 200) {
                                bufferGraphics.drawImage(images[28], x, 60, Graphics.TOP | Graphics.LEFT);
                                bufferGraphics.drawImage(images[28], x + 100, 140, Graphics.TOP | Graphics.LEFT);
                            }
                            bufferGraphics.drawImage(images[17], 20, 20, Graphics.TOP | Graphics.LEFT);
                            bufferGraphics.setColor(0);
                            bufferGraphics.drawString("按任意键继续...", screenWidth / 2, screenHeight / 2 + 45,
                                    Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                } else if (screen == SCREEN_MAIN_MENU) {
                    // Creates and starts the title music only when no player object exists.
                    if (titleMusic == null) {
                        titleMusic = new MediaPlayerThread("/title.mid", 1);
                        titleMusic.play(true);
                    }
                    if (transitionTimer > 100 && transitionTimer <= 200) {
                        transitionTimer = 199;
                        bufferGraphics.setColor(0xffffff);
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        bufferGraphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.drawImage(images[2], screenWidth / 2 - 35, screenHeight / 2 - 68,
                                Graphics.TOP | Graphics.LEFT);
                        // soundOn 1 draws images[64] (menu1_open); 0 draws images[65]
                        // (menu1_close).
                        bufferGraphics.drawImage(images[65 - soundOn], screenWidth / 2 + 12, screenHeight / 2 - 44,
                                Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.drawImage(images[6], screenWidth / 2 - 67,
                                screenHeight / 2 + (mainMenuCursor * 24 - 72), Graphics.TOP | Graphics.LEFT);
                        // The highlighted sheet images[3] is drawn only through a 62x24 clip at
                        // the cursor row, so only the selected entry shows the highlight; cursor 2
                        // clips rows 85..108. The clip is reset afterwards so later drawing is not
                        // cut off.
                        bufferGraphics.setClip(screenWidth / 2 - 35, screenHeight / 2 - 68 + mainMenuCursor * 24, 62, 24);
                        bufferGraphics.drawImage(images[3], screenWidth / 2 - 35, screenHeight / 2 - 68,
                                Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.drawImage(images[5 - soundOn], screenWidth / 2 + 12, screenHeight / 2 - 44,
                                Graphics.TOP | Graphics.LEFT);
                        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            // Values above 201 request a closing curtain at 202 and a stage 1 start at 300.
            if (transitionTimer > 201) {
                if (transitionTimer == 202) {
                    flashTimer = 1;
                }
                if (transitionTimer == 300) {
                    startStage(1);
                }
            }
            if (transitionTimer > 0 && transitionTimer < 200) {
                transitionTimer++;
            }
        } else if (screen == SCREEN_GAME) {
            // ---- 游戏界面 ----
            System.out.println("123456789987654321");
            // Marks that instructions opened from here should return to pause.
            fromPause = 1;
            // The camera cannot pass scrollStop until the section's enemies are cleared, unless
            // the stage scrolls itself or the end has been reached.
            if (cameraX > scrollStop && autoScroll == 0 && endReached < 1) {
                cameraX = scrollStop;
            }
            // Rebuilds as soon as the camera passes nextSectionX, which also resets scrollStop to
            // cameraX + 150.
            if (cameraX > nextSectionX) {
                buildStage(sectionIndex + 1);
            }
            // 敌人清空后放开相机
            if (timer10 == 6 && countEnemies() < 1 && cameraX + 100 > scrollStop) {
                // Checked once per ten frames. With no awake enemy and the camera within 100 px of
                // scrollStop, the stop moves to nextSectionX + 150, or to cameraMaxX once that is
                // within 100 px. Example: after a first build at cameraX 50 the stop moves from
                // 200 to 350.
                scrollStop = nextSectionX + 150;
                if (scrollStop + 100 >= cameraMaxX) {
                    scrollStop = cameraMaxX;
                }
            }
            scrollDelta = cameraX - lastCameraX;
            lastCameraX = cameraX;

            // 各关视差背景
            if (stageNumber == 1) {
                // Half-speed layer: a 10 px camera move shifts it 5 px, while 1 px moves shift it
                // 0. The offset is wrapped both ways into -90..0 because the camera may move in
                // either direction.
                bgX1 -= scrollDelta / 2;
                if (bgX1 < -90) {
                    bgX1 += 90;
                }
                if (bgX1 > 0) {
                    bgX1 -= 90;
                }
                for (int x = bgX1; x <= screenWidth; x += 90) {
                    bufferGraphics.drawImage(images[41], x, 0, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (stageNumber == 2) {
                bgX1 -= scrollDelta / 2;
                if (bgX1 < -90) {
                    bgX1 += 90;
                }
                if (bgX1 > 0) {
                    bgX1 -= 90;
                }
                for (int x = bgX1; x <= screenWidth; x += 90) {
                    bufferGraphics.drawImage(images[41], x, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The stage 2 and 3 strips scroll left at 3, 5 and 8 px per frame regardless of
                // the camera, each tiled every 40 px at a fixed world height.
                bgX2 -= 3;
                if (bgX2 < -40) {
                    bgX2 += 40;
                }
                for (int x = bgX2; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[24], x, 275 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                bgX3 -= 5;
                if (bgX3 < -40) {
                    bgX3 += 40;
                }
                for (int x = bgX3; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[24], x, 300 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                bgX4 -= 8;
                if (bgX4 < -40) {
                    bgX4 += 40;
                }
                for (int x = bgX4; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[23], x, 335 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (stageNumber == 3) {
                bgX1 -= scrollDelta / 2;
                if (bgX1 < -90) {
                    bgX1 += 90;
                }
                if (bgX1 > 0) {
                    bgX1 -= 90;
                }
                for (int x = bgX1; x <= screenWidth; x += 90) {
                    bufferGraphics.drawImage(images[41], x, 0, Graphics.TOP | Graphics.LEFT);
                }
                bgX2 -= 3;
                if (bgX2 < -40) {
                    bgX2 += 40;
                }
                for (int x = bgX2; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[24], x, 275 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                bgX3 -= 5;
                if (bgX3 < -40) {
                    bgX3 += 40;
                }
                for (int x = bgX3; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[24], x, 300 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
                bgX4 -= 8;
                if (bgX4 < -40) {
                    bgX4 += 40;
                }
                for (int x = bgX4; x <= screenWidth; x += 40) {
                    bufferGraphics.drawImage(images[23], x, 335 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (stageNumber == 4) {
                bgX1 -= scrollDelta / 2;
                if (bgX1 < -90) {
                    bgX1 += 90;
                }
                if (bgX1 > 0) {
                    bgX1 -= 90;
                }
                for (int x = bgX1; x <= screenWidth; x += 90) {
                    bufferGraphics.drawImage(images[42], x, 0, Graphics.TOP | Graphics.LEFT);
                }
            }

            // ---- 绘制装饰物 ----
            for (int i = 1; i <= decorCount; i++) {
                // Decor is drawn in slot order before any actor, so actors always appear in front
                // of it.
                bufferGraphics.drawImage(images[decor[i].image],
                        decor[i].x - decor[i].offsetX - cameraX,
                        decor[i].y - decor[i].offsetY - cameraY,
                        Graphics.TOP | Graphics.LEFT);
            }
            // The depth order is rebuilt once every ten frames, so a newly spawned actor can wait
            // up to ten frames before it is drawn and updated.
            if (timer10 == 1) {
                buildDrawOrder();
            }
            int playerIdx = this.playerIndex;

            // ---- 演员：移动、绘制、状态机 ----
            for (int i = 1; i <= visibleCount; i++) {
                // Actors are moved, drawn and updated in depth order. The vx and vy set by the
                // state code below are applied on the next frame's move.
                byte actorIndex = drawOrder[i];
                if (actors[actorIndex].state > 0) {
                    if (actors[actorIndex].invincible > 0) {
                        actors[actorIndex].invincible--;
                    }
                    // 移动，撞到更高的地面则退回
                    actors[actorIndex].x += actors[actorIndex].vx;
                    // x and y are moved and checked separately, so an actor blocked on one axis
                    // can still slide along the other. A cell whose surface is above z undoes the
                    // move: from ground (z 0) both a -2 platform (-20) and a wall (-1000) block.
                    // Stepping down to a lower cell is allowed and left to the fall checks.
                    if (floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight] * tileHeight
                            < actors[actorIndex].z) {
                        actors[actorIndex].x -= actors[actorIndex].vx;
                    }
                    actors[actorIndex].y += actors[actorIndex].vy;
                    if (floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight] * tileHeight
                            < actors[actorIndex].z) {
                        actors[actorIndex].y -= actors[actorIndex].vy;
                    }
                    // Plays the hit sound whenever an actor shows image 106 or 109, which lie in
                    // the 101 set given to the player. Turning sound off in pause sets hitSound to
                    // null, which silences this.
                    if (hitSound != null && (actors[actorIndex].image == 106 || actors[actorIndex].image == 109)) {
                        hitSound.startPlayer(false);
                    }
                    // Sprites facing right or 0 are drawn from the top-left with the image height
                    // subtracted, so y + z is their bottom edge; left-facing ones are mirrored.
                    if (actors[actorIndex].facing >= 0) {
                        bufferGraphics.drawImage(images[actors[actorIndex].image],
                                actors[actorIndex].x - actors[actorIndex].offsetX - cameraX,
                                actors[actorIndex].y - actors[actorIndex].offsetY
                                        - images[actors[actorIndex].image].getHeight()
                                        + actors[actorIndex].z - cameraY,
                                Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawDirect(bufferGraphics, images[actors[actorIndex].image],
                                actors[actorIndex].x - cameraX + actors[actorIndex].offsetX,
                                actors[actorIndex].y + actors[actorIndex].z - cameraY - actors[actorIndex].offsetY);
                    }

                    // 敌人 AI（状态值等于类型值时为常态）
                    if (actors[actorIndex].state > 300) {
                        // Step sizes per kind before difficulty bonuses: grunt and tank (3, 1),
                        // runner (2, 1), brute (3, 2), shooter (4, 3), boss (6, 5).
                        if (actors[actorIndex].state == kindGrunt) {
                            updateEnemy(actors[actorIndex], 3, 1);
                        }
                        if (actors[actorIndex].state == kindRunner) {
                            updateEnemy(actors[actorIndex], 2, 1);
                        }
                        if (actors[actorIndex].state == kindBrute) {
                            updateEnemy(actors[actorIndex], 3, 2);
                        }
                        if (actors[actorIndex].state == kindShooter) {
                            updateEnemy(actors[actorIndex], 4, 3);
                        }
                        if (actors[actorIndex].state == kindTank) {
                            updateEnemy(actors[actorIndex], 3, 1);
                        }
                        if (actors[actorIndex].state == kindBoss) {
                            updateEnemy(actors[actorIndex], 6, 5);
                        }
                    }

                    if (actors[actorIndex].state > 200) {
                        // ---- 飞扑攻击 ----
                        if (actors[actorIndex].state == stateLeap) {
                            // Leap: frames 1-4 run at 8 px per frame in the facing direction, and
                            // frame 5 launches with vz -10 and vx 6. Gravity then adds 1 per
                            // frame, and 2 after frame 10. From ground, z peaks at -39 on frame 12
                            // and lands on frame 19, and the hit comes on frame 9. A negative
                            // start timer first holds the base + 6 pose.
                            actors[actorIndex].stateTimer++;
                            actors[actorIndex].image = actors[actorIndex].baseImage + 6;
                            if (actors[actorIndex].stateTimer > 0 && actors[actorIndex].stateTimer < 5) {
                                actors[actorIndex].vx = actors[actorIndex].facing * 8;
                                actors[actorIndex].image = actors[actorIndex].baseImage + animFrame;
                            }
                            if (actors[actorIndex].stateTimer == 5) {
                                actors[actorIndex].vz = -10;
                                actors[actorIndex].vx = actors[actorIndex].facing * 6;
                            }
                            if (actors[actorIndex].stateTimer > 5) {
                                actors[actorIndex].vz++;
                                if (actors[actorIndex].stateTimer > 10) {
                                    actors[actorIndex].vz++;
                                }
                                actors[actorIndex].z += actors[actorIndex].vz;
                                actors[actorIndex].image = actors[actorIndex].baseImage + 6;
                                if (actors[actorIndex].stateTimer > 8) {
                                    actors[actorIndex].image = actors[actorIndex].baseImage + 5;
                                }
                                if (actors[actorIndex].stateTimer > 11) {
                                    actors[actorIndex].image = actors[actorIndex].baseImage + 4;
                                }
                                int floorHeight = floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight]
                                        * tileHeight;
                                // Landing returns the actor to its normal state, or to statePit
                                // when the cell lies below ground.
                                if (actors[actorIndex].z > floorHeight) {
                                    actors[actorIndex].z = floorHeight;
                                    setActorState(actors[actorIndex], actors[actorIndex].kind);
                                    if (floorHeight > 0) {
                                        setActorState(actors[actorIndex], statePit);
                                    }
                                }
                                if (actors[actorIndex].stateTimer == 9) {
                                    int bulletIdx = spawnBulletAt(
                                            actors[actorIndex].x + actors[actorIndex].facing * 25,
                                            actors[actorIndex].y,
                                            actors[actorIndex].z - 20,
                                            actors[actorIndex].team);
                                    // The leap hit is wider (30) and taller (25) than the default
                                    // and does 20 hp but only 10 stamina.
                                    bullets[bulletIdx].rangeX = 30;
                                    bullets[bulletIdx].rangeZ = 25;
                                    bullets[bulletIdx].staminaDamage = 10;
                                    bullets[bulletIdx].damage = 20;
                                }
                            }
                        }

                        // ---- 受击 ----
                        if (actors[actorIndex].state == stateHurt) {
                            // Hurt: for frames 1-3 the actor is pushed 3 px per frame away from
                            // the attacker while z jitters by 1. The base pose returns after frame
                            // 5 and the normal state after frame 7. If the hit used up stamina it
                            // becomes a knockdown instead, and checkWaveEnd runs in case this was
                            // the last strong enemy.
                            actors[actorIndex].stateTimer++;
                            actors[actorIndex].vx = 0;
                            if (actors[actorIndex].stateTimer < 4) {
                                actors[actorIndex].vx = -actors[actorIndex].facing * 3;
                            }
                            actors[actorIndex].image = actors[actorIndex].baseImage + 2;
                            if (actors[actorIndex].stateTimer < 4) {
                                if (timer2 == 1) {
                                    actors[actorIndex].z--;
                                } else {
                                    actors[actorIndex].z++;
                                }
                            }
                            if (actors[actorIndex].stateTimer > 5) {
                                actors[actorIndex].image = actors[actorIndex].baseImage;
                            }
                            if (actors[actorIndex].stateTimer > 7) {
                                setActorState(actors[actorIndex], actors[actorIndex].kind);
                            }
                            if (actors[actorIndex].stamina <= 0) {
                                setActorState(actors[actorIndex], stateKnockdown);
                                checkWaveEnd();
                            }
                        }

                        // ---- 被击倒（弹起、着地、死亡计分） ----
                        if (actors[actorIndex].state == stateKnockdown) {
                            // Knockdown renews invincibility every frame, so further hits miss.
                            // Frame 1 refills stamina and throws the actor up with vz -12, moving
                            // 3 px per frame backward. Gravity adds 2 per frame.
                            actors[actorIndex].invincible = 2;
                            actors[actorIndex].stateTimer++;
                            if (actors[actorIndex].stateTimer == 1) {
                                actors[actorIndex].stamina = 100;
                                actors[actorIndex].vx = -actors[actorIndex].facing * 3;
                                actors[actorIndex].vz = -12;
                            }
                            actors[actorIndex].z += actors[actorIndex].vz;
                            actors[actorIndex].vz += 2;
                            int floorHeight = floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight]
                                    * tileHeight;
                            actors[actorIndex].image = actors[actorIndex].baseImage + 2;
                            if (actors[actorIndex].stateTimer > 2) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 3;
                            }
                            // Landing clamps z and counts touches in subCounter. The first two
                            // touches bounce at a third of the speed, and x speed halves on
                            // touches 2, 8 and above 12. Once the actor has settled, gravity
                            // pushes z past the floor every frame, so subCounter then counts
                            // frames spent on the ground.
                            if (actors[actorIndex].z > floorHeight) {
                                actors[actorIndex].z = floorHeight;
                                actors[actorIndex].subCounter++;
                                if (actors[actorIndex].subCounter <= 2) {
                                    actors[actorIndex].vz = -actors[actorIndex].vz / 3;
                                }
                                if (actors[actorIndex].subCounter == 2 || actors[actorIndex].subCounter == 8
                                        || actors[actorIndex].subCounter > 12) {
                                    actors[actorIndex].vx /= 2;
                                }
                                // 玩家死亡
                                if (actors[actorIndex].hp < 1 && actors[actorIndex].subCounter == 1
                                        && actorIndex == this.playerIndex) {
                                    retryTimer = 1;
                                }
                                // An actor with hp left stands up after 10 ground frames. One
                                // without blinks (image 0 on alternate frames) and is removed
                                // after 20, scoring 300 for strong kinds and 50 for the rest.
                                if (actors[actorIndex].subCounter > 10 && actors[actorIndex].hp > 0) {
                                    actors[actorIndex].image = actors[actorIndex].baseImage;
                                    setActorState(actors[actorIndex], actors[actorIndex].kind);
                                }
                                // 闪烁后消失并计分
                                if (actors[actorIndex].subCounter > 10 && actors[actorIndex].hp < 1) {
                                    if (timer2 == 1) {
                                        actors[actorIndex].image = 0;
                                    }
                                    if (actors[actorIndex].subCounter > 20) {
                                        if (actors[actorIndex].kind >= kindBrute) {
                                            addScore(300);
                                        } else {
                                            addScore(50);
                                        }
                                        setActorState(actors[actorIndex], stateNone);
                                    }
                                }
                                // Landing below ground level sends the actor to the pit state.
                                if (actors[actorIndex].z > 0) {
                                    setActorState(actors[actorIndex], statePit);
                                }
                            }
                        }

                        // ---- 下落 ----
                        if (actors[actorIndex].state == stateFall) {
                            // Fall: gravity adds 2 per frame until the surface is reached. Landing
                            // in a pit cell (z > 0) leads to statePit.
                            actors[actorIndex].stateTimer++;
                            actors[actorIndex].image = actors[actorIndex].baseImage + 4;
                            actors[actorIndex].vz += 2;
                            actors[actorIndex].z += actors[actorIndex].vz;
                            int floorHeight = floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight]
                                    * tileHeight;
                            if (actors[actorIndex].z > floorHeight) {
                                actors[actorIndex].z = floorHeight;
                                setActorState(actors[actorIndex], actors[actorIndex].kind);
                                if (actors[actorIndex].z > 0) {
                                    setActorState(actors[actorIndex], statePit);
                                }
                            }
                        }

                        // ---- 落入坑中 ----
                        if (actors[actorIndex].state == statePit) {
                            // Pit: shows images 38 and 39, starts the player's retry on frame 7
                            // and removes the actor without score on frame 9. checkWaveEnd lets a
                            // strong enemy lost in a pit end the stage.
                            actors[actorIndex].stateTimer++;
                            if (actors[actorIndex].stateTimer == 1) {
                                actors[actorIndex].image = 38;
                            }
                            if (actors[actorIndex].stateTimer == 4) {
                                actors[actorIndex].image = 39;
                            }
                            if (actors[actorIndex].stateTimer == 7 && actorIndex == this.playerIndex) {
                                retryTimer = 1;
                            }
                            if (actors[actorIndex].stateTimer == 9) {
                                setActorState(actors[actorIndex], stateNone);
                                checkWaveEnd();
                            }
                        }

                        // ---- 跳跃（可空中攻击） ----
                        if (actors[actorIndex].state == stateJump) {
                            // Jump: vz -18, then gravity 2, so z = n^2 - 17n on frame n. From
                            // ground it peaks at -72 on frames 8-9 and lands on frame 18, which
                            // clears the ledges under 50 px that updateEnemy jumps at.
                            actors[actorIndex].stateTimer++;
                            if (actors[actorIndex].stateTimer == 1) {
                                actors[actorIndex].vz = -18;
                            }
                            if (actorIndex == this.playerIndex) {
                                // Only the player steers in the air. Attack starts the aerial
                                // strike if none is running.
                                if (leftHeld) {
                                    actors[actorIndex].vx = -4;
                                    actors[actorIndex].facing = -1;
                                }
                                if (rightHeld) {
                                    actors[actorIndex].vx = 4;
                                    actors[actorIndex].facing = 1;
                                }
                                if (attackHeld && actors[actorIndex].subCounter < 1) {
                                    actors[actorIndex].subCounter = 1;
                                }
                            }
                            // After frame 2, any jumper, the player included, starts the strike by
                            // itself when an opposing actor is within 80 px in x and 10 px in y.
                            if (actors[actorIndex].stateTimer > 2 && actors[actorIndex].subCounter < 1) {
                                for (int j = 1; j <= actorCount; j++) {
                                    if (actors[j].x + 80 > actors[actorIndex].x
                                            && actors[j].x - 80 < actors[actorIndex].x
                                            && actors[j].y + 10 > actors[actorIndex].y
                                            && actors[j].y - 10 < actors[actorIndex].y
                                            && actors[actorIndex].team == 3 - actors[j].team) {
                                        actors[actorIndex].subCounter = 1;
                                    }
                                }
                            }
                            actors[actorIndex].image = actors[actorIndex].baseImage + 4;
                            // The strike runs subCounter through 2-9 and then resets it to 0,
                            // which allows another strike. The counter is incremented before the
                            // checks, so a strike started this frame hits at once at 2 and again
                            // at 8. These hits reach 25 px in x and y and do 100 stamina, enough
                            // for an instant knockdown.
                            if (actors[actorIndex].subCounter > 0) {
                                actors[actorIndex].subCounter++;
                                actors[actorIndex].image = actors[actorIndex].baseImage + 5;
                                if (actors[actorIndex].subCounter > 3) {
                                    actors[actorIndex].image = actors[actorIndex].baseImage + 6;
                                }
                                if (actors[actorIndex].subCounter > 7) {
                                    actors[actorIndex].image = actors[actorIndex].baseImage + 5;
                                }
                                if (actors[actorIndex].subCounter > 9) {
                                    actors[actorIndex].subCounter = 0;
                                }
                                if (actors[actorIndex].subCounter == 2 || actors[actorIndex].subCounter == 8) {
                                    int bulletIdx = spawnBulletAt(
                                            actors[actorIndex].x + actors[actorIndex].facing * 25,
                                            actors[actorIndex].y,
                                            actors[actorIndex].z - 20,
                                            actors[actorIndex].team);
                                    bullets[bulletIdx].rangeX = 25;
                                    bullets[bulletIdx].rangeY = 25;
                                    bullets[bulletIdx].staminaDamage = 100;
                                    bullets[bulletIdx].damage = 20;
                                }
                            }
                            actors[actorIndex].vz += 2;
                            actors[actorIndex].z += actors[actorIndex].vz;
                            int floorHeight = floor[actors[actorIndex].x / tileWidth][actors[actorIndex].y / tileHeight]
                                    * tileHeight;
                            if (actors[actorIndex].z > floorHeight) {
                                actors[actorIndex].z = floorHeight;
                                setActorState(actors[actorIndex], actors[actorIndex].kind);
                                if (actors[actorIndex].z > 0) {
                                    setActorState(actors[actorIndex], statePit);
                                }
                            }
                        }

                        // ---- 普通攻击 ----
                        if (actors[actorIndex].state == stateAttack) {
                            // Attack: poses base + 6, 5, 4, 5, 6 over 16 frames, with hits on
                            // frames 3 and 10 placed 30 px ahead. Strong kinds do 50 stamina, and
                            // tank and boss reach 40 px. A player still holding attack after frame
                            // 13 goes into the combo.
                            actors[actorIndex].stateTimer++;
                            actors[actorIndex].image = actors[actorIndex].baseImage + 6;
                            if (actors[actorIndex].stateTimer > 2) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 5;
                            }
                            if (actors[actorIndex].stateTimer > 5) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 4;
                            }
                            if (actors[actorIndex].stateTimer > 9) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 5;
                            }
                            if (actors[actorIndex].stateTimer > 12) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 6;
                            }
                            // 玩家按住攻击键时接连续技
                            if (actorIndex == this.playerIndex && actors[actorIndex].stateTimer > 13 && attackHeld) {
                                setActorState(actors[actorIndex], stateCombo);
                            }
                            if (actors[actorIndex].stateTimer > 16) {
                                setActorState(actors[actorIndex], actors[actorIndex].kind);
                            }
                            if (actors[actorIndex].stateTimer == 3 || actors[actorIndex].stateTimer == 10) {
                                int bulletIdx = spawnBulletAt(
                                        actors[actorIndex].x + actors[actorIndex].facing * 30,
                                        actors[actorIndex].y,
                                        actors[actorIndex].z - 20,
                                        actors[actorIndex].team);
                                if (actors[actorIndex].kind >= kindBrute) {
                                    bullets[bulletIdx].staminaDamage = 50;
                                }
                                if (actors[actorIndex].kind >= kindTank) {
                                    bullets[bulletIdx].rangeX = 40;
                                }
                            }
                        }

                        // ---- 连续技 / 冲刺 ----
                        if (actors[actorIndex].state == stateCombo || actors[actorIndex].state == stateDash) {
                            // Combo and dash share poses +7 and +8 and hit on frames 6 and 8 (25
                            // px reach, 100 stamina). The dash sets vx 16 on frames 1-3 and the
                            // combo sets 12 on frame 4, and vx is halved right after, so the dash
                            // moves 8 px per frame, then 4, 2, 1. Both return to normal after
                            // frame 11.
                            actors[actorIndex].stateTimer++;
                            actors[actorIndex].image = actors[actorIndex].baseImage + 7;
                            if (actors[actorIndex].state == stateDash) {
                                if (actors[actorIndex].stateTimer <= 3) {
                                    actors[actorIndex].vx = actors[actorIndex].facing * 16;
                                }
                            } else if (actors[actorIndex].stateTimer == 4) {
                                actors[actorIndex].vx = actors[actorIndex].facing * 12;
                            }
                            actors[actorIndex].vx /= 2;
                            if (actors[actorIndex].stateTimer > 5) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 8;
                            }
                            if (actors[actorIndex].stateTimer > 11) {
                                actors[actorIndex].image = actors[actorIndex].baseImage + 7;
                                setActorState(actors[actorIndex], actors[actorIndex].kind);
                            }
                            if (actors[actorIndex].stateTimer == 6 || actors[actorIndex].stateTimer == 8) {
                                int bulletIdx = spawnBulletAt(
                                        actors[actorIndex].x + actors[actorIndex].facing * 27,
                                        actors[actorIndex].y,
                                        actors[actorIndex].z - 20,
                                        actors[actorIndex].team);
                                bullets[bulletIdx].rangeX = 25;
                                bullets[bulletIdx].staminaDamage = 100;
                            }
                        }
                    }
                }
            }

            // ---- 等待中的敌人激活（每 5 帧） ----
            if (timer5 == 1) {
                // Dormant actors are checked once every five frames, with invincibility that lasts
                // until the next check. A waiting actor wakes once the opening curtain is done and
                // its x is less than 120 px right of the player. A strong kind near the stage end
                // (camera within 200 px of the last screen) first enters stateHold and wakes about
                // 55 frames later, once on screen.
                for (int i = 1; i <= actorCount; i++) {
                    if (actors[i].state > 100 && actors[i].state < 200) {
                        if (actors[i].state == stateHold) {
                            actors[i].stateTimer++;
                            actors[i].invincible = 2;
                            if (actors[i].stateTimer > 10 && actors[i].x < cameraX + screenWidth) {
                                setActorState(actors[i], actors[i].kind);
                            }
                        }
                        if (actors[i].state == stateWaiting) {
                            actors[i].invincible = 6;
                            if (fadeTimer < 1 && actors[i].x < actors[playerIdx].x + 120) {
                                setActorState(actors[i], actors[i].kind);
                                if (actors[i].kind >= kindBrute && cameraX > cameraMaxX - screenWidth - 200) {
                                    setActorState(actors[i], stateHold);
                                }
                            }
                        }
                    }
                }
            }
            // Bullets spawned during this frame's actor pass are resolved here and then emptied.
            applyBulletHits();

            // 第 4 关前景视差
            if (stageNumber == 4) {
                // This layer moves at twice the camera speed and is drawn after the actors, so it
                // passes in front of them.
                bgX2 -= scrollDelta * 2;
                if (bgX2 < -300) {
                    bgX2 += 300;
                }
                if (bgX2 > 0) {
                    bgX2 -= 300;
                }
                for (int x = bgX2; x <= screenWidth; x += 300) {
                    bufferGraphics.drawImage(images[28], x, 80 - cameraY, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(images[28], x + 110, 110 - cameraY, Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.drawImage(images[28], x + 200, 90 - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // ---- HUD：关卡、生命数、血条 ----
            bufferGraphics.drawImage(images[50 + stageNumber], screenWidth / 2 - 90, 5, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[36], 5, 22, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[lives], 73, 23, Graphics.TOP | Graphics.LEFT);
            int barX = 42;
            int barY = 44;
            int barW = 40;
            // The bar scales hp against the player's starting 300: hp 150 fills 20 of the 40 px.
            // The clamps cover hp outside 0..300.
            int barFill = actors[this.playerIndex].hp * barW / 300;
            if (barFill < 0) {
                barFill = 0;
            }
            if (barFill > barW) {
                barFill = barW;
            }
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(barX - 1, barY - 1, barW + 2, 10);
            bufferGraphics.setColor(0xcc0000);
            bufferGraphics.fillRect(barX, barY, barW, 8);
            bufferGraphics.setColor(0xf9f400);
            bufferGraphics.fillRect(barX, barY, barFill, 8);

            // ---- 方向键双击检测（冲刺） ----
            if (leftHeld) {
                leftHoldFrames++;
            } else {
                leftHoldFrames = 0;
            }
            if (rightHeld) {
                rightHoldFrames++;
            } else {
                rightHoldFrames = 0;
            }
            // Each new press (the first held frame) adds 10 to that side's tap timer and clears
            // the other side's; the timers drop by 1 per frame. A second press within 8 frames
            // pushes the timer above 10, and the idle player reads that as a dash. Example: press,
            // release, press 3 frames later gives 9, 8, 7, then 7 + 10 - 1 = 16.
            if (leftHoldFrames == 1) {
                leftTapTimer += 10;
                rightTapTimer = 0;
            }
            if (rightHoldFrames == 1) {
                rightTapTimer += 10;
                leftTapTimer = 0;
            }
            if (leftTapTimer > 0) {
                leftTapTimer--;
            }
            if (rightTapTimer > 0) {
                rightTapTimer--;
            }
            // Example: with stage 1's cameraMaxX of 1010, endReached is set once cameraX reaches
            // 780.
            if (cameraX + screenWidth + 50 >= cameraMaxX && endReached < 1) {
                endReached = 1;
                checkWaveEnd();
            }

            // ---- 相机跟随玩家 ----
            int playerSlot = this.playerIndex;
            // The camera steps 10 px per frame toward centring the player in x and snaps to the
            // target when within 10. In y it follows the player's drawn height directly, keeping
            // the player 40 px below the centre. Auto-scroll is added afterwards, then both axes
            // are clamped to the stage bounds.
            if (actors[playerSlot].state > 0) {
                if (autoScroll == 0) {
                    int target = actors[playerSlot].x - screenWidth / 2;
                    if (cameraX < target) {
                        cameraX += 10;
                    }
                    if (cameraX > target) {
                        cameraX -= 10;
                    }
                    if (cameraX + 10 > target && cameraX - 10 < target) {
                        cameraX = target;
                    }
                }
                cameraY = actors[playerSlot].y + actors[playerSlot].z - screenHeight / 2 - 40;
            }
            cameraX += autoScroll;
            if (cameraX < cameraMinX) {
                cameraX = cameraMinX;
            }
            if (cameraX + screenWidth > cameraMaxX) {
                cameraX = cameraMaxX - screenWidth;
            }
            if (cameraY < cameraMinY) {
                cameraY = cameraMinY;
            }
            if (cameraY + screenHeight > cameraMaxY) {
                cameraY = cameraMaxY - screenHeight;
            }

            // ---- 玩家输入 ----
            if (actors[playerSlot].state == kindPlayer) {
                actors[playerSlot].vx = 0;
                actors[playerSlot].vy = 0;
                if (rightTapTimer > 10 || leftTapTimer > 10) {
                    leftTapTimer = 0;
                    rightTapTimer = 0;
                    setActorState(actors[playerSlot], stateDash);
                }
                if (leftHeld || key4Held) {
                    actors[playerSlot].facing = -1;
                    actors[playerSlot].vx = -4;
                }
                if (rightHeld || key6Held) {
                    actors[playerSlot].facing = 1;
                    actors[playerSlot].vx = 4;
                }
                if (upHeld || key2Held) {
                    actors[playerSlot].vy = -4;
                }
                if (downHeld || key8Held) {
                    actors[playerSlot].vy = 4;
                }
                if (jumpHeld || key0Held) {
                    setActorState(actors[playerSlot], stateJump);
                }
                if (attackHeld) {
                    setActorState(actors[playerSlot], stateAttack);
                }
                // 同时按住 1 和 9：击倒全部敌人
                if (key1Held && key9Held) {
                    clearEnemies();
                }
                actors[playerSlot].image = actors[playerSlot].baseImage;
                if (actors[playerSlot].vx != 0 || actors[playerSlot].vy != 0) {
                    actors[playerSlot].image = actors[playerSlot].baseImage + animFrame;
                }
                // The ground check runs last, so standing over a lower cell turns any action
                // chosen this frame into a fall.
                if (floor[actors[playerSlot].x / tileWidth][actors[playerSlot].y / tileHeight] * tileHeight
                        > actors[playerSlot].z) {
                    setActorState(actors[playerSlot], stateFall);
                }
            }
            // Keeps the player at least 20 px inside the view edges; on the self-scrolling stage
            // this pushes the player forward.
            if (actors[playerSlot].x < cameraX + 20) {
                actors[playerSlot].x = cameraX + 20;
            }
            if (actors[playerSlot].x > cameraX + screenWidth - 20) {
                actors[playerSlot].x = cameraX + screenWidth - 20;
            }

            // ---- 分数（5 位） ----
            int scoreX = screenWidth - 50;
            int scoreY = 37;
            int shown = score;
            // Shows five digits. One million is subtracted above 999999, then each digit is split
            // off by division. Example: 12345 draws 1, 2, 3, 4, 5.
            if (shown > 999999) {
                shown -= 1000000;
            }
            int digit5 = shown / 10000;
            int remain1 = digit5 * 10000;
            int digit4 = (shown - remain1) / 1000;
            int remain2 = remain1 + digit4 * 1000;
            int digit3 = (shown - remain2) / 100;
            int remain3 = remain2 + digit3 * 100;
            int digit2 = (shown - remain3) / 10;
            int digit1 = shown - (remain3 + digit2 * 10);
            bufferGraphics.drawImage(images[70], scoreX, 22, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[71], 10, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[digit5], scoreX + 2, scoreY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[digit4], scoreX + 10, scoreY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[digit3], scoreX + 18, scoreY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[digit2], scoreX + 26, scoreY, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(numberImages[digit1], scoreX + 34, scoreY, Graphics.TOP | Graphics.LEFT);
        }

        // ---- 闭合过渡（方框从四边向内扩大） ----
        if (flashTimer > 0) {
            // Closing curtain: each frame the top and bottom bands grow by 10 px and the side
            // bands by 8.7. At step 11 the top and bottom bands reach 110 px each and cover the
            // 210 px screen. The bands keep growing until startStage clears flashTimer.
            flashTimer++;
            int bandH = flashTimer * 100;
            int bandW = flashTimer * 87 / 10;
            int bandV = bandH / 10;
            bufferGraphics.setColor(0x4477);
            bufferGraphics.fillRect(0, 0, screenWidth, bandV);
            bufferGraphics.fillRect(0, screenHeight - bandV, screenWidth, bandV);
            bufferGraphics.fillRect(0, 0, bandW, screenHeight);
            bufferGraphics.fillRect(screenWidth - bandW, 0, bandW, screenHeight);
        }

        if (frameCount > 2) {
            // ---- 打开过渡 ----
            if (fadeTimer > 0) {
                // Opening curtain: the same bands shrink as fadeTimer counts down from 20 and are
                // fully open at 0. Loading frames skip it.
                fadeTimer--;
                int bandH = fadeTimer * 100;
                int bandW = fadeTimer * 87 / 10;
                int bandV = bandH / 10;
                bufferGraphics.setColor(0x4477);
                bufferGraphics.fillRect(0, 0, screenWidth, bandV);
                bufferGraphics.fillRect(0, screenHeight - bandV, screenWidth, bandV);
                bufferGraphics.fillRect(0, 0, bandW, screenHeight);
                bufferGraphics.fillRect(screenWidth - bandW, 0, bandW, screenHeight);
            }

            // ---- 过关 ----
            if (stageClearTimer > 0) {
                // Stage clear awards stage * 1000 on its first frame and closes the curtain at
                // frame 80, except after stage 5. At frame 100 it moves on.
                if (stageClearTimer == 1) {
                    addScore(stageNumber * 1000);
                }
                bufferGraphics.drawImage(images[13], screenWidth / 2 - 90, screenHeight / 2 - 5,
                        Graphics.TOP | Graphics.LEFT);
                stageClearTimer++;
                if (stageClearTimer == 80 && stageNumber < 5) {
                    flashTimer = 1;
                }
                if (stageClearTimer == 100) {
                    stageNumber++;
                    // 进入下一关前提示解锁
                    if (stageNumber > 1 && stageNumber <= 5) {
                        // startStage below builds the next stage and the unlock prompt appears
                        // over it. Declining leads to the game-over sequence; accepting starts the
                        // stage again.
                        screen = SCREEN_PROMPT;
                        promptType = 1;
                    }
                    // After stage 5 the victory sequence takes over instead.
                    if (stageNumber > 5) {
                        stageNumber = 5;
                        stageClearTimer = 0;
                        victoryTimer = 1;
                    } else {
                        startStage(stageNumber);
                    }
                }
            }
        }

        // ---- 通关 ----
        if (victoryTimer > 0) {
            // Victory and game over both close the curtain and then open the save-score form.
            victoryTimer++;
            bufferGraphics.drawImage(images[16], 0, screenWidth / 2 - 5, Graphics.TOP | Graphics.LEFT);
            if (victoryTimer == 60) {
                flashTimer = 1;
            }
            if (victoryTimer == 80) {
                screen = SCREEN_SAVE_SCORE;
            }
        }

        // ---- 关卡开始横幅 ----
        if (bannerTimer > 0) {
            // The banner shows from frame 6 to frame 35 over the closed curtain, because it is
            // drawn after the curtain bands.
            if (bannerTimer > 5) {
                bufferGraphics.drawImage(images[11], screenWidth / 2 - 90, screenHeight / 2 - 25,
                        Graphics.TOP | Graphics.LEFT);
                bufferGraphics.drawImage(images[50 + stageNumber], screenWidth / 2 - 90, screenHeight / 2 + 5,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (bannerTimer < 30) {
                fadeTimer = 20;
            }
            bannerTimer++;
            if (bannerTimer > 35) {
                bannerTimer = 0;
            }
        }

        // ---- 游戏结束 ----
        if (gameOverTimer > 0) {
            gameOverTimer++;
            if (gameOverTimer > 5) {
                bufferGraphics.drawImage(images[12], screenWidth / 2 - 90, screenHeight / 2 - 5,
                        Graphics.TOP | Graphics.LEFT);
            }
            if (gameOverTimer == 50) {
                flashTimer = 1;
            }
            if (gameOverTimer == 60) {
                screen = SCREEN_SAVE_SCORE;
            }
        }

        // ---- 失去一条命 ----
        if (retryTimer > 0) {
            // Runs once per death. A life is taken; with lives left the curtain closes and the
            // stage restarts 19 frames later. With none left the out-of-lives prompt appears, and
            // it clears retryTimer every frame.
            if (retryTimer == 1) {
                lives--;
                if (lives > 0) {
                    flashTimer = 1;
                } else {
                    screen = SCREEN_PROMPT;
                    promptType = 0;
                }
            }
            retryTimer++;
            if (retryTimer >= 20 && lives > 0) {
                startStage(stageNumber);
            }
        }

        // ---- 叠加画面 ----
        if (screen == SCREEN_PAUSE) {
            // Overlays are drawn over the buffer's last world frame, which stays frozen because
            // the game branch is skipped.
            bufferGraphics.drawImage(images[14], screenWidth / 2 - 54, screenHeight / 2 - 66,
                    Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[15], screenWidth / 2 - 57, screenHeight / 2 + (pauseCursor * 24 - 50),
                    Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[5 - soundOn], screenWidth / 2 + 15, screenHeight / 2 - 30,
                    Graphics.TOP | Graphics.LEFT);
        } else if (screen == SCREEN_INSTRUCTIONS) {
            bufferGraphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[69], 10, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[68], screenWidth - 40, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            if (instructionsPage == 0) {
                bufferGraphics.drawImage(images[66], 10, 15, Graphics.TOP | Graphics.LEFT);
            } else {
                bufferGraphics.drawImage(images[67], 10, 15, Graphics.TOP | Graphics.LEFT);
            }
        } else if (screen == SCREEN_HIGHSCORES) {
            bufferGraphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[75], screenWidth / 2 - 50, 10, Graphics.TOP | Graphics.LEFT);
            // Shows 8 rows 18 px apart from labels and values, which are filled only when high
            // scores are opened from the main menu.
            for (int i = 0; i < 8; i++) {
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(labels[i], 30, 50 + i * 18 - 5, 0);
                bufferGraphics.drawString("" + values[i], 130, 50 + i * 18 - 5, 0);
            }
            bufferGraphics.drawImage(images[68], screenWidth - 40, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
        } else if (screen == SCREEN_ABOUT) {
            bufferGraphics.drawImage(images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[72], 40, 30, Graphics.TOP | Graphics.LEFT);
            bufferGraphics.drawImage(images[68], screenWidth - 40, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
        } else if (screen == SCREEN_SAVE_SCORE) {
            // Builds and shows the save form, which replaces the canvas on the display.
            showSaveScoreForm();
        } else if (screen == SCREEN_PROMPT) {
            // Holding retryTimer at 0 stops the life-loss sequence while the prompt is up. The
            // text states a per-message SMS charge; the left soft key, drawn as yes on the left,
            // sends the message and the right soft key declines.
            retryTimer = 0;
            bufferGraphics.setColor(0x78bad8);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0xff0000);
            if (promptType == 0) {
                bufferGraphics.drawString("您的生命已经用尽！", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("发送短信可获得生命.", screenWidth / 2, screenHeight / 2 - 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("短信资费: 1元/条.", screenWidth / 2, screenHeight / 2 + 5,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else if (promptType == 1) {
                bufferGraphics.drawString("游戏已锁定！", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("发送短信可继续游戏.", screenWidth / 2, screenHeight / 2 - 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("短信资费: 1元/条.", screenWidth / 2, screenHeight / 2 + 5,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            bufferGraphics.drawString("是", 10, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("否", screenWidth - 10, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
            repaint();
            serviceRepaints();
        } else if (screen == SCREEN_BOUGHT) {
            bufferGraphics.setColor(0x78bad8);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0xff0000);
            if (promptType == 0) {
                bufferGraphics.drawString("恭喜您又获得2生命！", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("按任意键继续游戏。", screenWidth / 2, screenHeight / 2 - 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
            } else if (promptType == 1) {
                bufferGraphics.drawString("恭喜您购买到下一关！", screenWidth / 2, screenHeight / 2 - 25,
                        Graphics.BOTTOM | Graphics.HCENTER);
                bufferGraphics.drawString("按任意键继续游戏。", screenWidth / 2, screenHeight / 2 - 10,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            repaint();
            serviceRepaints();
        } else if (screen == SCREEN_SAVED) {
            // The left soft key sends an SMS carrying the score and the right soft key skips it;
            // both reset the game.
            bufferGraphics.setColor(0x78bad8);
            bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
            bufferGraphics.setColor(0xff0000);
            bufferGraphics.drawString("您的分数已成功保存！", screenWidth / 2, screenHeight / 2 - 25,
                    Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("发送短信可查看您的网络排名。", screenWidth / 2, screenHeight / 2 - 5,
                    Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("短信资费：1元/条。", screenWidth / 2, screenHeight / 2 + 15,
                    Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("是", 10, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
            bufferGraphics.drawString("否", screenWidth - 10, screenHeight - 20, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // ---- 输出离屏缓冲 ----
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Requesting the next repaint here keeps paint running frame after frame.
        repaint();
        serviceRepaints();
    }

    public void render(Graphics g) {
        // Delegates to paint, so callers can draw a frame into a given Graphics.
        paint(g);
    }

    /** 显示保存分数表单 */
    public void showSaveScoreForm() {
        // The name field accepts up to 6 characters of any kind.
        Form form = new Form("保存分数");
        nameField = new TextField("请输入姓名:", "", 6, TextField.ANY);
        // A new okCommand is stored before it is added, so commandAction's identity check matches
        // this form's command.
        okCommand = new Command("确定", Command.OK, 1);
        form.append(nameField);
        form.addCommand(okCommand);
        form.setCommandListener(this);
        RollerMIDlet.display.setCurrent(form);
        repaint();
    }

    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            // A blank or all-space name leaves the form on screen. Otherwise the score is inserted
            // and saved and the store closed, then the display returns to gameCanvas with
            // SCREEN_SAVED.
            String typed = nameField.getString();
            if (typed.trim().length() <= 0) {
                return;
            }
            playerName = typed;
            HighScoreStore store = new HighScoreStore();
            store.insertScore(playerName, score);
            store.saveDirty();
            store.close();
            RollerMIDlet.display.setCurrent(gameCanvas);
            screen = SCREEN_SAVED;
        }
    }

    // ============================================================
    // 输入处理
    // ============================================================

    public void keyPressed(int keyCode) {
        // Input is ignored until all images are loaded.
        if (!assetsLoaded) {
            keyDown = false;
        } else {
            keyDown = true;
            // Any key leaves the intro; 101 puts transitionTimer in the main-menu band.
            if (screen == SCREEN_INTRO && transitionTimer > 0) {
                // 任意键跳过标题画面
                screen = SCREEN_MAIN_MENU;
                transitionTimer = 101;
            } else if (screen == SCREEN_MAIN_MENU) {
                // On this platform -6 and -5 are the left soft and select keys, -1 and -2 are up
                // and down, and -7 is the right soft key. The cursor wraps over the six entries
                // 0..5.
                switch (keyCode) {
                    case -6: // 左软键
                    case -5: // 中间选择键
                    case Canvas.KEY_NUM5:
                        if (mainMenuCursor == 0) {
                            gameCanvas.restartGame();
                            break;
                        }
                        if (mainMenuCursor == 1) {
                            if (soundOn == 1) {
                                titleMusic.stopPlayer();
                                soundOn = 0;
                                break;
                            }
                            if (soundOn == 0) {
                                soundOn = 1;
                                titleMusic.startPlayer(true);
                            }
                            break;
                        }
                        if (mainMenuCursor == 2) {
                            screen = SCREEN_INSTRUCTIONS;
                            break;
                        }
                        if (mainMenuCursor == 3) {
                            // A store is opened just long enough to copy its names and scores for
                            // the high-score screen.
                            highScores = new HighScoreStore();
                            for (int i = 0; i < HighScoreStore.maxEntries; i++) {
                                labels[i] = highScores.names[i];
                                values[i] = highScores.scores[i];
                            }
                            highScores.close();
                            highScores = null;
                            screen = SCREEN_HIGHSCORES;
                            break;
                        }
                        if (mainMenuCursor == 4) {
                            screen = SCREEN_ABOUT;
                            break;
                        }
                        if (mainMenuCursor == 5) {
                            if (titleMusic != null) {
                                titleMusic.stopPlayer();
                            }
                            gameCanvas.quit();
                        }
                        break;
                    case -2: // 下方向键
                    case Canvas.KEY_NUM8:
                        if (mainMenuCursor == 5) {
                            mainMenuCursor = 0;
                            break;
                        }
                        mainMenuCursor++;
                        break;
                    case -1: // 上方向键
                    case Canvas.KEY_NUM2:
                        if (mainMenuCursor == 0) {
                            mainMenuCursor = 5;
                            break;
                        }
                        mainMenuCursor--;
                        break;
                    default:
                        break;
                }
            } else if (screen == SCREEN_GAME) {
                // During play, keys only set held flags for paint to read, and -6 opens pause.
                // Negative codes are mapped through getGameAction and digit keys are read
                // directly, so both the keypad and the navigation keys move the player.
                switch (keyCode) {
                    case -6:
                        screen = SCREEN_PAUSE;
                        break;
                    default:
                        break;
                }
                if (keyCode < 0) {
                    switch (getGameAction(keyCode)) {
                        case UP:
                            upHeld = true;
                            break;
                        case LEFT:
                            leftHeld = true;
                            break;
                        case RIGHT:
                            rightHeld = true;
                            break;
                        case DOWN:
                            downHeld = true;
                            break;
                        case FIRE:
                            fireHeld = true;
                            attackHeld = true;
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (keyCode) {
                        case Canvas.KEY_NUM0:
                            key0Held = true;
                            break;
                        case Canvas.KEY_NUM1:
                            key1Held = true;
                            break;
                        case Canvas.KEY_NUM2:
                            key2Held = true;
                            break;
                        case Canvas.KEY_NUM4:
                            key4Held = true;
                            break;
                        case Canvas.KEY_NUM5:
                            attackHeld = true;
                            break;
                        case Canvas.KEY_NUM6:
                            key6Held = true;
                            break;
                        case Canvas.KEY_NUM7:
                            key7Held = true;
                            break;
                        case Canvas.KEY_NUM8:
                            key8Held = true;
                            break;
                        case Canvas.KEY_NUM9:
                            key9Held = true;
                            break;
                        default:
                            break;
                    }
                }
            } else if (screen == SCREEN_PAUSE) {
                // Pause: the right soft key resumes. Select acts on the cursor: 0 resume, 1 sound,
                // 2 instructions, 3 save score, with the cursor wrapping over 0..3.
                switch (keyCode) {
                    case -7: // 右软键
                        gameCanvas.startGame();
                        owner.showGame();
                        screen = SCREEN_GAME;
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (pauseCursor == 0) {
                            gameCanvas.startGame();
                            screen = SCREEN_GAME;
                            break;
                        }
                        if (pauseCursor == 1) {
                            // Turning sound off drops the hit sound player, which paint tests for
                            // null; turning it on creates a new one.
                            if (soundOn == 1) {
                                soundOn = 0;
                                hitSound = null;
                                break;
                            }
                            soundOn = 1;
                            hitSound = new MediaPlayerThread("/hithard.wav", 0);
                            break;
                        }
                        if (pauseCursor == 2) {
                            screen = SCREEN_INSTRUCTIONS;
                            break;
                        }
                        if (pauseCursor == 3) {
                            screen = SCREEN_SAVE_SCORE;
                            repaint();
                            serviceRepaints();
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (pauseCursor == 3) {
                            pauseCursor = 0;
                        } else {
                            pauseCursor++;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (pauseCursor == 0) {
                            pauseCursor = 3;
                        } else {
                            pauseCursor--;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    default:
                        break;
                }
            } else if (screen == SCREEN_INSTRUCTIONS) {
                // The right soft key returns to wherever instructions were opened from; the left
                // soft key switches between the two pages.
                switch (keyCode) {
                    case -7:
                        if (fromPause == 1) {
                            screen = SCREEN_PAUSE;
                            break;
                        }
                        if (fromPause == 0) {
                            screen = SCREEN_MAIN_MENU;
                            transitionTimer = 101;
                        }
                        break;
                    case -6:
                        if (instructionsPage == 0) {
                            instructionsPage = 1;
                            break;
                        }
                        instructionsPage = 0;
                        break;
                    default:
                        break;
                }
            } else if (screen == SCREEN_HIGHSCORES) {
                if (keyCode == -7) {
                    screen = SCREEN_MAIN_MENU;
                    transitionTimer = 101;
                }
            } else if (screen == SCREEN_ABOUT) {
                if (keyCode == -7) {
                    screen = SCREEN_MAIN_MENU;
                    transitionTimer = 101;
                }
            } else if (screen != SCREEN_SAVE_SCORE) {
                // No key acts here while the save form is up; the form's command handles input
                // instead.
                if (screen == SCREEN_PROMPT) {
                    switch (keyCode) {
                        case -7:
                            screen = SCREEN_GAME;
                            gameOverTimer = 1;
                            break;
                        case -6:
                            // The first message is tried, and only if that send fails is the
                            // second sent. The buy screen opens when either succeeds; otherwise
                            // the prompt stays.
                            if (!sendSms("12345678", "SERVICE_CODE_1,GoodLuck!")
                                    && !sendSms("12345678", "SERVICE_CODE_2,GoodLuck!")) {
                                break;
                            }
                            screen = SCREEN_BOUGHT;
                            break;
                        default:
                            break;
                    }
                } else if (screen == SCREEN_BOUGHT) {
                    // Any key continues. After buying lives the player has 2 and the stage
                    // restarts; after an unlock the stage starts.
                    if (promptType == 0) {
                        screen = SCREEN_GAME;
                        lives = 2;
                        startStage(stageNumber);
                    } else if (promptType == 1) {
                        screen = SCREEN_GAME;
                        startStage(stageNumber);
                    }
                } else if (screen == SCREEN_SAVED) {
                    switch (keyCode) {
                        // Both choices return to the intro with sound on and a new title music
                        // player; the left soft key first sends the score by SMS.
                        case -7:
                            resetGame();
                            soundOn = 1;
                            titleMusic = new MediaPlayerThread("/title.mid", 1);
                            titleMusic.play(true);
                            break;
                        case -6:
                            sendSms("12345678", "SERVICE_CODE_3" + score + "i0i0");
                            resetGame();
                            soundOn = 1;
                            titleMusic = new MediaPlayerThread("/title.mid", 1);
                            titleMusic.play(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Releases clear flags on every screen, so a key let go while paused or in a menu does not
        // stay held when play resumes.
        keyDown = false;
        if (keyCode > 0) {
            switch (keyCode) {
                case Canvas.KEY_NUM0:
                    key0Held = false;
                    break;
                case Canvas.KEY_NUM1:
                    key1Held = false;
                    break;
                case Canvas.KEY_NUM2:
                    key2Held = false;
                    break;
                case Canvas.KEY_NUM4:
                    key4Held = false;
                    break;
                case Canvas.KEY_NUM5:
                    attackHeld = false;
                    break;
                case Canvas.KEY_NUM6:
                    key6Held = false;
                    break;
                case Canvas.KEY_NUM7:
                    key7Held = false;
                    break;
                case Canvas.KEY_NUM8:
                    key8Held = false;
                    break;
                case Canvas.KEY_NUM9:
                    key9Held = false;
                    break;
                default:
                    break;
            }
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    upHeld = false;
                    break;
                case LEFT:
                    leftHeld = false;
                    break;
                case RIGHT:
                    rightHeld = false;
                    break;
                case DOWN:
                    downHeld = false;
                    break;
                case FIRE:
                    fireHeld = false;
                    attackHeld = false;
                    break;
                default:
                    break;
            }
        }
    }

    public void hideNotify() {
        // When the canvas is hidden and the current displayable is not shown, asks gameCanvas to
        // show the pause menu.
        if (!RollerMIDlet.display.getCurrent().isShown()) {
            gameCanvas.showPauseMenu();
        }
    }

    // ============================================================
    // 图片加载
    // ============================================================

    /** 从 JAR 加载图片，失败时返回 null */
    public Image loadImage(String path) {
        // Only IOException is caught and logged, and the result is then null; a garbage collection
        // follows each load.
        Image image;
        try {
            image = Image.createImage(path);
            System.out.println(path + " loaded");
        } catch (IOException e) {
            System.out.println(path + " not loaded");
            image = null;
        }
        System.gc();
        return image;
    }

    // ============================================================
    // 对象池结构
    // ============================================================

    /** 演员与装饰物 */
    class Actor {
        /**
         * Shared by the actor and decor pools; decor mainly uses position, image and spawn id.
         */
        int spawnId;      // spawnTaken 中的下标
        int hp;           // 生命值
        int team;         // 1 = 玩家，2 = 敌人
        int facing;       // 朝向：1 右，-1 左
        int side;         // 包抄方向
        /**
         * x and y are the position on the ground plane. z is height, 0 at ground and negative
         * upward, and the sprite is drawn at y + z.
         */
        int x;
        int y;
        int z;            // 高度
        int targetX;      // AI 目标 X
        int targetY;      // AI 目标 Y
        int prevX;
        int prevY;
        int unusedFor;
        int unusedDo;
        int unusedIf;
        /**
         * Velocities that paint applies at the start of the actor's next update.
         */
        int vx;
        int vy;
        int vz;
        int image;        // 当前图片索引
        int baseImage;    // 动画起始图片索引
        int state;        // 状态机状态值
        int kind;         // 演员类型
        int subCounter;   // 次级计数器（弹跳次数、空中攻击帧）
        int stateTimer;   // 当前状态已持续的帧数
        int stamina;      // 耗尽时被击倒
        int offsetX;      // 绘制偏移
        int offsetY;
        int invincible;   // 无敌倒计时
    }

    /** 攻击判定 */
    class Bullet {
        /**
         * Centre of the hit box. rangeX, rangeY and rangeZ are half-extents, which applyBulletHits
         * widens in x and z.
         */
        int x;
        int y;
        int z;
        int unusedElse;
        int unusedCase;
        int damage;         // 扣除生命值
        int staminaDamage;  // 扣除 stamina
        int team;           // 0 = 空，1 = 玩家，2 = 敌人
        int rangeX;
        int rangeY;
        int rangeZ;
    }
}
