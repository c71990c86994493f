/*
 * Runs the game's rules and flow: update handles a waiting key press and then tick, and render
 * draws the current scene, both switching on currentScene. Scene changes go through setState,
 * either at once or queued in pendingScene behind a transition that applyPendingState finishes at
 * phase 2. Field play (scene 22) reads map, actor and task tables from resource files into
 * GameData, and builds the player, the enemies and four pools of slot actors. Each field tick then
 * runs input, enemy AI, animation, collisions, mission checks and exits in a fixed order. Notices
 * flow through a small command queue that render advances. Progress is kept in one record store
 * through writeState and readState, and purchase counters are kept in a second store.
 */
package unnamed;

import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.media.Manager;

/**
 * 游戏逻辑类
 */
public final class GameLogic {
    //指向游戏界面的引用
    public GameScreen screen;

    /**
     * Counts ticks since the scene last changed. tick raises it before anything else, and setState
     * and applyPendingState set it back to 0. Most scenes use it as a timer (the logo leaves once
     * it passes 80). Scene 1 and scene 30 use it as a read position in a list, and
     * onChapterSelectKey sets it to 50 directly.
     */
    public int flags = -1;

    /**
     * Counts ticks since startScene set it to 0. tick clears hitsTaken each time it is a multiple
     * of 100, and updateEnemyAi lets no enemy act until it reaches 20.
     */
    public int sceneTicks = -1;

    /**
     * Counts ticks spent in scene 22 since the last loadScene, which sets it back to 0.
     */
    public int fieldTicks = -1;

    /**
     * Shared through nextRandom and randomRange by every caller. It is created in the constructor,
     * so neither helper may run before a GameLogic exists.
     */
    public static Random random = null;

    //界面宽度
    public int width;

    //界面高度
    public int height;

    //界面宽度的一半
    public int halfWidth;

    //界面高度的一半
    public int halfHeight;

    /**
     * Key code of the press being handled, or -1 for none. setState also writes -1, so the first
     * field tick after a switch sees no key and handleHeroKey picks the idle action.
     */
    public int score = 0;

    /**
     * Set by setKey and cleared by releaseKey. update calls handleInput only while it is true.
     */
    public boolean keyHeld = false;

    /**
     * Marks a press that handleInput has not consumed yet. handleInput clears it on the first pass
     * not held back by a transition, so each setKey is acted on once.
     */
    public boolean active = true;

    /**
     * The scene id that tick, render and handleInput switch on. The logo timeout in tick and
     * initGameplay write it directly, so they skip the previousScene bookkeeping done in setState.
     */
    public byte currentScene = 0;

    /**
     * Scene that the help and volume screens go back to. setState records the scene being left
     * here, except scene 9.
     */
    public byte previousScene = -1;

    /**
     * Target of a switch queued by setState mode 0. applyPendingState moves it into currentScene,
     * or into resumeScene while scene 9 is showing.
     */
    public byte pendingScene = -1;

    /**
     * Scene that scene 9 opens on key 4 or 5. applyPendingState fills it when a queued switch
     * arrives while scene 9 is up, so scene 9 is never replaced directly.
     */
    public byte resumeScene = -1;

    /**
     * Scene to return to after the purchase screen 34. startLevel stores currentScene here unless
     * it is already 34, and applyAction switches to it. Some purchase outcomes overwrite it with
     * 22 first.
     */
    public int cursor = -1;

    /**
     * Holds one row per actor id, each with ten aiState candidates. runStateMachine state 0 draws
     * one entry with nextRandom() % 10, so repeated values weight the draw. Row 0 gives state 2
     * three times in ten, and state 0, which only redraws next time, five times. With thirty rows,
     * actor ids must stay below 30.
     */
    private byte[][] aiStateChoices = {
            {1, 1, 0, 2, 2, 2, 0, 0, 0, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
            {1, 1, 0, 2, 2, 5, 5, 5, 5, 0},

            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {5, 2, 1, 5, 2, 5, 2, 1, 5, 2},
            {1, 2, 5, 2, 1, 2, 2, 1, 5, 2},
            {1, 1, 1, 5, 2, 2, 2, 5, 2, 2},
            {1, 5, 2, 2, 2, 5, 2, 1, 1, 2},
            {1, 1, 2, 5, 2, 2, 2, 1, 2, 5},
            {1, 1, 1, 5, 2, 2, 2, 2, 2, 5},
            {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
            {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
            {2, 1, 2, 5, 2, 1, 2, 2, 1, 5},

            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {1, 1, 1, 5, 2, 2, 2, 2, 2, 5},
            {5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
            {2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
            {2, 1, 2, 5, 2, 1, 2, 2, 1, 5},
            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
            {1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
    };

    /**
     * The row index is actor.character. Column 0 bounds the horizontal distance to the player and
     * column 1 the vertical one. Each must be strictly greater than the distance for
     * enterStateIfInRange to switch to state 6.
     */
    public byte[][] attackRanges = {
            {40, 6},
            {40, 6},
            {60, 6},
            {120, 6},
            {30, 6},
            {60, 6},
            {70, 6},
            {80, 6},
            {100, 6},
    };

    //游戏画面偏移
    public int offsetX = 0;
    /**
     * Added to world positions to get screen positions: computeBounds tests posX + offsetX against
     * the screen, and floating texts store y + offsetY. updateCamera keeps each offset between its
     * minimum and 0.
     */
    public int offsetY = 0;

    //游戏画面偏移的下限
    public int minOffsetX = 0;
    /**
     * The lowest offsets allowed for the scene, set by loadScene. If a scene is narrower than the
     * screen, the minimum is positive, and the clamp leaves offsetX at that minimum because the
     * lower bound is applied last.
     */
    public int minOffsetY = 0;
    /**
     * The screen row the camera keeps the player on. updateCamera sets offsetY to baseY -
     * player.posY and then clamps it.
     */
    public int baseY = 0;

    /**
     * Picture ids that scene 1 loads one per tick. It must be non-null before scene 1 runs, since
     * tick reads its length without a check.
     */
    public int[] loadingPictureIds = null;

    /**
     * The map number last passed to loadMap, 0 to 9. It picks the stat file, gates hints and camp
     * resets, and indexes attackLevelThresholds and chainDropKinds. The value 9 marks the duel
     * map.
     */
    public byte chainLevel = 0;

    /**
     * Index of the loaded scene in the per-scene map tables: mapTiles records, mapMoves,
     * mapTriggers, mapScripts and sceneObjects.
     */
    public int currentSide = 0;

    /**
     * Scene mode from column 7 of the scene's mapTiles record. Mode 1 switches input to
     * handleRunnerKey, AI to assignMovement and the camera to automatic scrolling. Mode 7 counts
     * duel wins and mode 8 turns on inCamp.
     */
    public byte mode = 0;

    //场景区域属性
    public int sceneWidth = 0;
    /**
     * Scene size and walkable box, read from the scene's mapTiles record by loadScene.
     * clampToBounds keeps every actor that is not entering inside arenaLeft..arenaRight and
     * arenaTop..arenaBottom.
     */
    public int sceneHeight = 0;
    public int arenaLeft = 0;
    public int arenaRight = 0;
    public int arenaTop = 0;
    public int arenaBottom = 0;

    /**
     * Value 0 to 3 from loadMap's mapKinds table. It picks the tileset picture and is the default
     * music track in scene 22.
     */
    public byte mapTheme = 0;

    /**
     * Picture that load-script code 101 loads, always 28 plus mapTheme.
     */
    public byte tilesetPicture = 0;

    /**
     * Hits the player has taken in the current 100-tick window. On the third hit the player's
     * reaction becomes an alternateStateTable action and the count starts again.
     */
    public int hitsTaken = 0;

    /**
     * Transition step. setState mode 0 sets it to 1, and applyPendingState acts only at 2 and then
     * sets 3. While it is above 0, setState drops every request and handleInput leaves the press
     * waiting.
     */
    public int transitionPhase = 0;

    /**
     * Frame counter for the transition. setState sets it to 0 when it queues a switch.
     */
    public int transitionFrame = 0;

    /**
     * Stream shared by all resource loaders. Each loader sets it back to null after closing it, so
     * only one load may be in progress at a time.
     */
    private InputStream dataStream = null;

    /**
     * Option highlighted on the story prompt (scene 5): 0 plays the story, 1 goes back to the main
     * menu.
     */
    public int confirmChoice = 0;

    /**
     * Enemy index that the last hit connected with, or -1 for none. It is cleared when that enemy
     * dies or a scene loads, and duels set it to 0.
     */
    public int focusIndex = -1;

    /**
     * Handle for the save store. Each access opens and closes it, so it is not kept open between
     * calls.
     */
    private RecordStore recordStore;

    /**
     * sceneStarted, finishing and actionReady form the settle handshake. startScene or startFinish
     * sets them, and finishScene waits six calls before it sets actionReady.
     */
    public boolean sceneStarted = false;

    public boolean finishing = false;

    /**
     * Field input, enemy AI and exits do nothing until this is true, and render keeps notices
     * hidden in scene 22 until then.
     */
    public boolean actionReady = false;

    /**
     * Calls counted by finishScene since the handshake last restarted.
     */
    public byte settleTicks;

    /**
     * True once a save record exists or has been written. With a save, the main menu opens on its
     * second entry. Without one, entry 22 only shows command 0.
     */
    public boolean hasSavedGame = false;

    /**
     * Scene ids for the main menu rows, in order. onMainMenuKey handles 5, 7 and 22 itself, and -1
     * stops the screen. Any other id is opened with setState.
     */
    private byte[] mainMenuEntries = {5, 22, 6, 7, 16, 8, -1};

    /**
     * menuCursor is the chosen entry, and menuCursorRow is its visible row, 0 to 3. menuScroll is
     * the first entry shown, and menuDrawnScroll copies it only when the scroll animation is
     * within one step of its end.
     */
    public byte menuCursor = 0;
    public byte menuCursorRow = 0;
    public byte menuScroll = 0;
    public byte menuDrawnScroll = 0;
    /**
     * Scene ids of the four pause menu rows. 34 runs advanceOrPrompt, 3 saves and leaves through
     * load script 2, and key 6 always opens entry 1.
     */
    private byte[] pauseMenuEntries = {34, 22, 6, 3};
    public byte pauseMenuCursor = 0;

    /**
     * The hero actor, created on loading tick 6. Field code reads it without null checks, so
     * nothing in scene 22 may run before that tick.
     */
    public Actor player = null;
    /**
     * Enemy actors of the scene. After setupActors there is always at least one element, because
     * an empty side gets a hidden placeholder. In mode 1, spawnWave and spawnBoss replace the
     * whole array.
     */
    public Actor[] enemies = null;
    /**
     * Indexed by player.level, so levels must stay within 0..4.
     */
    public byte[] attackActions = {2, 2, 3, 4, 5};
    /**
     * Action for key 11, indexed by player.level, when player.kind is 9 or below. Action 6 must be
     * paid for through useEnergy, or the key falls back to action 0.
     */
    public byte[] skillActions = {0, 6, 7, 8, 9};
    /**
     * Same lookup for player kinds above 9, where every level after 0 gives action 6.
     */
    public byte[] highKindSkillActions = {0, 6, 6, 6, 6};

    /**
     * Actors for kind 1 level objects. loadTiles builds them and updateFrame updates them each
     * tick; the array is null when the scene has none.
     */
    public Actor[] backMapObjects = null;

    /**
     * Actors for kind 3 level objects, built and updated the same way as backMapObjects.
     */
    public Actor[] frontMapObjects = null;

    /**
     * Length of backMapObjects after loadTiles, which also uses it as the fill position while
     * building.
     */
    public byte backMapObjectCount = 0;

    /**
     * Length of frontMapObjects after loadTiles, used the same way.
     */
    public byte frontMapObjectCount = 0;

    /**
     * Cursor and arrow actors of the menu or dialog on screen. Each menu rebuilds the array, and
     * setupTask sets it to null except for question tasks.
     */
    public Actor[] uiSprites = null;

    //各层描画对象的数量
    /**
     * These are the sizes of pools 0 to 3; each slotInUse row has one more byte than its pool.
     */
    public final byte[] slotCounts = {20, 20, 20, 40};

    //各层描画对象
    public Actor[][] slots = null;

    // per pool: one use flag per slot, the last entry counts the used slots
    public byte[][] slotInUse = new byte[4][];

    /**
     * Live pool-2 effects sorted by category each tick in sortTypeItems: category 3 goes here, 2
     * to midEffects and 1 to backEffects. Only midEffects joins the sorted draw list.
     */
    public Vector frontEffects = new Vector();

    public Vector midEffects = new Vector();

    public Vector backEffects = new Vector();

    /**
     * Live kind 2 scene objects, rebuilt by updateSceneObjects. collideBlockingObjects pushes the
     * player out of them.
     */
    public Vector blockingObjects = new Vector();

    /**
     * Live kind 6 scene objects, rebuilt in the same pass.
     */
    public Vector kindSixObjects = new Vector();

    /**
     * Main menu scroll animation. stepCursor moves menuScrollStep one unit per tick toward
     * menuScrollTarget and clears menuScrolling on the tick after they meet. uiSprites stop
     * updating while it is set, and key presses are ignored.
     */
    public boolean menuScrolling = false;

    public byte menuScrollStep = 0;

    public byte menuScrollTarget = 0;

    /**
     * Shorts per scene record in GameData.mapTiles. loadScene, loadMap and buildSceneObjects all
     * index with it.
     */
    public byte mapTileStride = 10;

    /**
     * Columns per row of GameData.mapGrid, as loadMap reads them.
     */
    public byte mapGridColumns = 5;

    /**
     * When false, checkScriptTriggers fires no exits. loadScene sets it true, and then a mission
     * tied to the scene, an ended mission or the opening game turns it off.
     */
    public boolean canAct = true;

    /**
     * Kind that the player goes back to when leaving kind 6. It is saved just before each switch
     * to kind 6, and spendHorseStamina also uses it, minus 3, outside modes 1 and 7.
     */
    public byte savedPlayerKind = 3;

    /**
     * Mode of the equip screen: 0 to 2 equip from category heroState % 3, and 3 to 5 store the new
     * item into that category. loadTask reuses 0 to 2 on the task screen, where 0 offers the task.
     */
    public byte heroState = 0;

    /**
     * Notice being shown, or -1 for none. tickCommand takes it from the queue and clears it once
     * commandTicks passes commandMaxTicks.
     */
    public byte currentCommand = -1;

    /**
     * Frames the current notice has been shown. It restarts at 0 for each notice, and a notice
     * lasts commandMaxTicks + 1 frames unless a pause holds it.
     */
    public byte commandTicks = 0;
    public byte commandMaxTicks = 32;

    /**
     * Nine waiting notices, filled from index 0 by enqueueCommand and shifted down by tickCommand.
     * -1 marks a free place.
     */
    public byte[] commandQueue =
            {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    public byte talkState = 0;

    public byte flag = 0;

    public byte curSkill = -1;

    /**
     * This is the main gauge, from 0 to 1000. reserveGauge is the second gauge, with the same cap.
     */
    public short energyGauge = 0;

    public short reserveGauge = 0;
    /**
     * Which special attack is running: 1 after action 10 from a full main gauge, 2 after action 11
     * from a full second gauge, 0 for none. While it is set, useEnergy refuses and generals make
     * no new choices.
     */
    public byte specialAttackLevel = 0;

    /**
     * This is the horse's current stamina. horseStaminaMax is its maximum and horseStaminaRegen the refill per tick.
     */
    public short horseStamina = 0;

    public short horseStaminaMax = 0;

    /**
     * Ticks until stamina refill finishes. spendHorseStamina sets 200, rechargeHorseStamina counts
     * it down, and -1 means idle.
     */
    public short staminaRegenDelay = -1;

    public short horseStaminaRegen = 0;

    /**
     * Hits in the current chain. checkRankUp raises it and tickComboTimer resets it. maxCombo
     * keeps the best chain of the stage.
     */
    public short combo = 0;

    public short maxCombo = 0;
    /**
     * Ticks until the combo resets, set to 60 by each hit. -1 means no timer is running.
     */
    public byte comboTimeout = -1;

    /**
     * Short hold after each hit, set to 3, during which the combo cannot reset.
     */
    public byte comboHitTimer = 0;

    /**
     * Kills in the stage. It drives the kill milestones and the stage rating.
     */
    public short enemiesKilled = 0;

    /**
     * General kills in the stage, counted when a rank 3 enemy with a reward dies.
     */
    public short generalsKilled = 0;
    /**
     * Lifetime given to each new floating text.
     */
    public byte floatingTextLife = 6;

    // floating texts, four entries each: lifetime, value, x, y
    public int[] floatingTexts = new int[60];
    /**
     * Ticks of camera shake left, or -1 for none.
     */
    public byte cameraShake = -1;

    /**
     * Ticks of victory screen shake left, or -1 for none.
     */
    public byte victoryShake = -1;
    public byte cooldownC = -1;
    /**
     * Actor index allowed to animate during a time stop, with -1 for the player. timeStopTimer
     * counts the stop down, and -1 means none.
     */
    public byte timeStopOwner = -1;

    public byte timeStopTimer = -1;

    /**
     * Rank 3 enemies still alive in the scene. setupActors counts them and updateEnemyList lowers
     * the count as they die.
     */
    public byte generalsLeft = 0;
    /**
     * Unit that condition kind 9 puts in place of enemies[0] in scene missionUnitSide. resetScript
     * fills kind, speed and side from a2IdData and a2PropData.
     */
    public byte missionUnitKind = -1;

    public byte missionUnitSpeed = -1;

    public byte missionUnitSide = -1;

    /**
     * Extra item rolls owed on the reward screen. stepRound and endAction spend them, and pickup
     * effect 4 and duels above 20 wins add to them.
     */
    public int fireCount = 0;

    /**
     * Non-zero while a pausing notice is up. tick skips all game logic then, and only key 4 clears
     * it. noticePauseTick is the notice frame at which the hold starts.
     */
    private byte noticePaused = 0;
    private byte noticePauseTick = 16;
    /**
     * 1 while key 10 repeats in the field. Any other key clears it.
     */
    public byte mapKeyHeld = 0;

    /**
     * Refill rounds that updatePhase has run in the current mode 1 scene.
     */
    public int itemPlaceRounds = 0;

    /**
     * Marker code per scene for the map screen. 1 marks the mission path and 4 the exit. 3 marks a
     * scene whose first actor has a boxStats entry above 2, or the mission unit's scene. 2 marks a
     * key scene, and 5 a key scene that was also 3.
     */
    public byte[] sideIconStates = null;

    public byte fieldDrawn = 0;
    /**
     * x,y pairs from every kind 11 condition, filled by resetScript.
     */
    public short[] markerPositions = null;

    /**
     * Number of low-rank enemies that may still be placed again after dying, from column 8 of the
     * scene record. Kill-all conditions also wait for it to reach 0.
     */
    public int respawnBudget = 0;

    /**
     * Sprite id taken from pathData for the current scene, or -1 when the scene is not on the
     * mission path.
     */
    public byte blinkSpriteId = -1;
    /**
     * Entrance marker actors built by createSprites, one for each enabled map script entry.
     */
    public Actor[] spriteList = null;

    public byte activeFlag = 0;

    /**
     * storyPlaying is set once the story starts. storyCharCount then counts ticks, and startGame
     * runs after 70.
     */
    public byte storyPlaying = 0;
    public byte storyCharCount = 0;

    /**
     * 0 only from startGame until the opening battle ends in updateFrame. While it is 0, enemies
     * outside mode 1 and flying items cannot hurt the player, and keys 5 and 6 do nothing in the
     * field. The mission also ends as soon as the enemies are cleared.
     */
    public byte bombs = 1;

    /**
     * Set once command 34 has been queued, so the tip shows only once.
     */
    public byte specialTipShown = 0;
    /**
     * Help pages available (ten text lines each) and the page on screen.
     */
    public byte helpPageCount = 0;
    public byte helpPage = 0;

    /**
     * Step of the reward screen handled by stepRound: 0 finishes, 2 stores a rolled item, 3 rolls
     * the next one. openResults sets 4, which stepRound ignores.
     */
    public byte phase = 4;
    /**
     * 0 when the item shown came from fireCount, so storing it uses up a roll. 2 for a task reward
     * item, which uses none.
     */
    public byte actionFlag = 0;

    /**
     * Experience waiting to be granted when the next scene settles, taken from a negative
     * taskReward. -1 means none.
     */
    public int moveTarget = -1;
    /**
     * Set when advanceTurn offers the level purchase, so the next advance does not offer it again.
     */
    public boolean isPaused = false;

    /**
     * When 1, updateActivePost starts task 57 once flags passes 20 in camp.
     */
    private byte openingDialogPending = 0;
    /**
     * Ticks in the current intro step of scene 2. introStep 0 waits for the sound choice, 1 loads
     * initSpriteIds, and 5 ends the intro.
     */
    public int introTicks = 0;

    public byte introStep = 0;

    /**
     * Pictures loaded one per tick in intro step 1. initGameplay unloads them again.
     */
    public byte[] initSpriteIds = {1, 2, 3, 4, 5, 9, 10, 11, 17, 18, 19, 28, 36};

    /**
     * Facing before the last left or right key. handleHeroKey compares it to detect a second press
     * in the same direction.
     */
    private byte prevFacing = 0;

    /**
     * aiState an enemy takes when hit, indexed by impactLevel.
     */
    public byte[] enemyHitStates = {9, 8, 7, 11, 10};

    /**
     * Player action on every third hit taken, indexed by impactLevel.
     */
    public byte[] alternateStateTable = {13, 18, 20, 12, 22};
    /**
     * Per chainLevel, the actor level a rank 0 or 1 enemy must exceed before chooseAttackAction
     * gives it action 2.
     */
    private byte[] attackLevelThresholds = {8, 2, 0, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Indexed by state or action number, so both must stay below 24. Index 12 and index 20 hold 1,
     * which keeps an actor's effect slot and lets a dying actor finish its animation. Index 14
     * holds 2. updateDyingEnemy does not start death handling while the current action has a
     * non-zero entry.
     */
    public byte[] skipTable = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            1,
            0,
            2,
            0, 0,
            0,
            0, 0,
            1,
            0, 0, 0};

    /**
     * Draw list rebuilt each field tick by rebuildSpriteList and ordered by y.
     */
    public Vector activeSprites = new Vector();

    /**
     * Size of activeSprites when addSprite started.
     */
    private int drawListSize = 0;

    /**
     * Field menu (scene 19) entry highlighted, and the number of entries that can be chosen.
     */
    public byte categoryCursor = 0;

    public byte categoryCount = 0;

    /**
     * Scene for each field menu entry. 11 opens character info, and 24 opens the equip screen for
     * category categoryCursor - 1.
     */
    public byte[] categoryStates = {11, 24, 24, 24};

    /**
     * Option highlighted on the character info screen, 0 to 2.
     */
    public byte newsCursor = 0;

    /**
     * Category the equip screen lists: 0 weapons, 1 armor, 2 horses.
     */
    public byte equipCategory = 0;

    /**
     * Per category (0 weapon, 1 armor, 2 horse), the slot that storeItem writes into.
     */
    public byte[] selectedSlots = {0, 0, 0};

    /**
     * First visible list row for each category.
     */
    public byte[] cursorOffset = {0, 0, 0};
    /**
     * hpBarLen is the number of visible rows and maxFrames the number of rows in the equip lists.
     * initHeroState sets 5 and 10, or 3 and 3 while savedValues[2] is 0.
     */
    public byte hpBarLen = 5;
    public byte maxFrames = 10;

    /**
     * 1 keeps the mounted unit when the equip screen closes. 0 drops the player back to the base
     * tier.
     */
    public byte stayMounted = 0;

    /**
     * replacePrompt is the equip screen prompt before overwriting a slot, and discardPrompt the
     * prompt before throwing the new item away.
     */
    public byte replacePrompt = -1;
    public byte discardPrompt = -1;

    /**
     * Per enemy id, the damage that enemy deals to the hero, set by computeEnemyStats. Index 0 is
     * never set.
     */
    public int[] enemyHitDamage = new int[25];
    /**
     * Per enemy id, hit points handed to applyStats when the enemy is placed.
     */
    public int[] enemyHpStats = new int[25];

    /**
     * Hero attack and defense totals, rebuilt by recalcStats from s0Data, the level row and
     * equipment.
     */
    public int heroAttack = 0;
    public int heroDefense = 0;

    /**
     * Hero maximum hp, rebuilt by recalcStats. applyStats gives it to the player actor.
     */
    public int heroMaxHp = 0;

    /**
     * Percent chance that a strike uses heroCritDamage. It also scales that damage in
     * computeEnemyStats.
     */
    public int attackChance = 0;

    /**
     * Damage the hero deals to each enemy id on a normal strike.
     */
    public int[] heroHitDamage = new int[25];

    /**
     * Damage the hero deals to each enemy id on a critical strike.
     */
    public int[] heroCritDamage = new int[25];

    /**
     * Experience for each enemy id. Drops and scene object items also use it as their amount.
     */
    public int[] killExp = new int[25];

    /**
     * 1 while the mission list was opened from a camp post. Stage starts, tasks and the duel
     * prompt reset it to 0.
     */
    public byte ammo = 0;

    /**
     * Scene that answer 0 of task 58 travels to.
     */
    public byte travelSide = -1;

    /**
     * Entrance used within travelSide.
     */
    public byte travelEntry = -1;

    /**
     * Row of the running task in d1Data, which has 5 values per task, and in d2Data.
     */
    public int currentTask = -1;

    /**
     * Dialog steps shown so far, compared with stepCount.
     */
    public byte dialogStep = -1;

    /**
     * Task type from column 0 of d1Data. 4 is a two-answer question and 5 returns to the scene in
     * column 4. Keys 4 and 5 only advance types 4 and up.
     */
    public byte taskType = -1;

    /**
     * Answer highlighted on the last step of a question, 0 or 1.
     */
    public byte answerIndex = -1;
    /**
     * Scene opened when the dialog ends.
     */
    public byte afterTaskScene = -1;

    /**
     * Number of dialog steps in the task, from d2Data.
     */
    public byte stepCount = 0;

    /**
     * Portrait for the dialog, from column 3 of the task row.
     */
    public byte portraitId = -1;

    /**
     * Next d1Data row to trigger in this event and scene, or -1. taskChainDone stops the chain.
     */
    public int nextTaskIndex = -1;
    public boolean taskChainDone = false;

    /**
     * Ten weapon slots. slot0Ids holds the item id, and -1 marks an empty slot. weaponFlags,
     * weaponSkills and weaponAttacks hold the rest of each slot.
     */
    public byte[] slot0Ids = new byte[10];

    public byte[] weaponFlags = new byte[10];

    public int[] weaponSkills = new int[10];

    public int[] weaponAttacks = new int[10];

    /**
     * Armor slot ids, with -1 for empty. armorFlags, armorSkills, armorDefenses and armorHps hold
     * the rest.
     */
    public byte[] buffTypes = new byte[10];

    public byte[] armorFlags = new byte[10];

    public int[] armorSkills = new int[10];

    public int[] armorDefenses = new int[10];

    public int[] armorHps = new int[10];

    /**
     * Horse slot ids, with -1 for empty. horseFlags, horseSkills, horseDefenses and horseStaminas
     * hold the rest.
     */
    public byte[] itemFlags = new byte[10];

    public byte[] horseFlags = new byte[10];

    public int[] horseSkills = new int[10];

    public int[] horseDefenses = new int[10];

    public int[] horseStaminas = new int[10];

    /**
     * Slot index of the equipped weapon, or -1 for none.
     */
    public byte equippedWeapon = -1;

    /**
     * Slot index of the equipped armor, or -1 for none.
     */
    public byte equippedArmor = -1;

    /**
     * Slot index of the equipped horse, or -1 for none or after the horse ran off.
     */
    public byte equippedHorse = -1;

    /**
     * Used as the hero's level: it picks the upData row in recalcStats, rises in addProgress, and
     * stops at 98.
     */
    public byte attackCount = 0;

    /**
     * Running experience total, compared against goldEarned to level up.
     */
    public int bagCount = 0;

    /**
     * Clear count per stage. -1 locks a stage, and stage 0 starts unlocked at 0.
     */
    public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};

    /**
     * Saved phase choice per stage, restored when that stage is picked.
     */
    public byte[] stagePhases = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Experience total at which the next level starts, from upData column 3.
     */
    public int goldEarned = 0;

    /**
     * Experience between the start of this level and the next threshold.
     */
    public int levelExpSpan = 0;

    /**
     * Experience total at which the current level started.
     */
    public int levelStartExp = 0;

    /**
     * Stage highlighted in the list and being played.
     */
    public byte currentStage = 0;

    /**
     * 0 while picking a stage, 1 while picking its phase.
     */
    public byte inPickMode = 0;

    /**
     * Position of the chosen phase in phaseIds.
     */
    public byte phaseIndex = 0;

    /**
     * Task id at phaseIndex. loadMap uses it to pick the file of maps 1 to 8.
     */
    public byte phaseId = 0;

    /**
     * Task ids of the current stage's phases, consecutive from its warData range start.
     */
    public byte[] phaseIds = null;

    /**
     * 1 when the chosen phase is the stage's last.
     */
    public byte onLastPhase = 0;

    /**
     * Scene index of the map's exit tile, from findExitIndex.
     */
    public byte startSide = 0;

    /**
     * Where the player is placed when the map restarts.
     */
    public short spawnX = 0;
    public short spawnY = 0;

    /**
     * First row shown in the stage list.
     */
    public byte stageListTop = 0;

    /**
     * Stage list rows that fit on screen.
     */
    public byte stageListRows = 5;
    /**
     * Set to 1 when the last event of a stage is reached, then to -1 once completeArea has run,
     * and 0 otherwise.
     */
    private byte exitTimer = 0;

    /**
     * Map loaded for the stage, always stage + 1.
     */
    private int currentMap = 0;
    /**
     * Mission state: -1 none, 0 field only, 1 running, 2 won, 3 lost.
     */
    public byte missionState = -1;

    /**
     * Countdown after a mission ends. At 40 a notice shows and at 0 the outcome is applied.
     */
    public byte delayFrames = 0;

    /**
     * Start value copied into delayFrames.
     */
    public byte baseDelay = 100;

    /**
     * Event index within the stage.
     */
    public int currentEvent = -1;

    /**
     * Event index one past the stage's last event.
     */
    public int endEvent = 0;

    /**
     * Progress count per condition kind, or -1 when the kind is not part of the task.
     */
    public int[] counters = null;

    /**
     * Per condition kind, the value the count is compared against.
     */
    public int[] conditionTargets = null;

    /**
     * Kind of the first condition when it is one of the counted kinds, for display.
     */
    public int firstConditionKind = -1;

    /**
     * Goal of that first condition.
     */
    public int firstGoal = -1;

    /**
     * Row of the timer condition (kind 13), or -1 for none.
     */
    public byte timerEntry = -1;

    /**
     * Scene the mission is tied to, or -1. Counts made in other scenes are ignored.
     */
    public byte taskSide = -1;

    /**
     * 0 while the timer counts down, -1 while it is frozen.
     */
    public byte timerState = -1;

    /**
     * 1 when the task includes a kind 7 fight entry.
     */
    public byte taskHasMission = -1;

    /**
     * Answer to the last question plus 1. It is 0 while a kind 12 condition waits and -1
     * otherwise.
     */
    public byte chosenAnswer = -1;

    /**
     * The answer not chosen, always 3 minus chosenAnswer.
     */
    public byte otherAnswer = -1;

    /**
     * Task reward: an item id when 0 or more, experience when negative.
     */
    public int taskReward = -1;

    /**
     * Set once command 10 has been queued for the task.
     */
    public byte taskTipQueued = 0;

    /**
     * Condition rows of the task: a kind, then two parameters whose meaning depends on the kind.
     */
    public short[][] taskConditions = null;

    /**
     * When set, applyBonus fills both gauges.
     */
    public byte refillGauges = 0;

    /**
     * 1 while the scene has an unmet kill-all condition.
     */
    public byte killAllPrompt = 0;

    public byte musicTrack = -1;

    /**
     * Ticks left on the combo rank banner.
     */
    public byte flashTimer = -1;

    /**
     * Highest combo rank reached, -1 for none.
     */
    public byte comboRank = -1;

    /**
     * Ticks left on the pickup notice.
     */
    public byte pickupTimer = -1;

    /**
     * Item kind shown by the pickup notice.
     */
    public byte pickupItem = 0;

    /**
     * Amount shown by the pickup notice.
     */
    public int pickupAmount = 0;

    /**
     * Drop kind that replaces kind 38, indexed by chainLevel.
     */
    private byte[] chainDropKinds =
            {38, 38, 38, 44, 44, 45, 45, 46, 46, 46};

    /**
     * Per scene, the surviving kind 2 level objects as rows of kind, x, y and frame. Outside mode
     * 1, updateCombat rewrites the current scene's rows each tick, so struck objects stay gone
     * when the scene is entered again.
     */
    public short[][][] sceneObjects = null;

    /**
     * 0 is the fastest stage time, 1 to 3 the highest combo, kills and generals, and 4 the duel
     * wins of the last restart.
     */
    public int[] bestRecords = new int[10];

    /**
     * Rating kept for each stage.
     */
    public int[] stageRatings = new int[8];

    /**
     * Page shown on the ranking screen, 0 or 1.
     */
    public byte rankingPage = 0;

    /**
     * Last stage's time, best combo, kills, generals and damage percent.
     */
    public int[] stageStats = new int[5];

    /**
     * Clock time, in milliseconds, when the stage started.
     */
    public long stageStartTime = 0L;

    /**
     * Whole seconds the stage took.
     */
    public int stageSeconds = 0;

    /**
     * Damage the player took in the stage.
     */
    public int damageTaken = 0;
    /**
     * Damage taken as a percent of player.hp.
     */
    public int damagePercent = 0;

    /**
     * Tier from tierOf, 0 to 3.
     */
    public byte stageRating = 0;
    /**
     * Kind, x and y of each enemy when a mode 1 scene loads, so restoreUnits can put them back.
     */
    public short[] savedUnits = null;

    /**
     * fightData row of the mission.
     */
    public byte missionIndex = -1;
    /**
     * 1 when the mission came from a task, 0 when it was picked from the list.
     */
    public byte missionFromTask = 0;

    /**
     * Mode 1 battle settings from the fightData row: refill rounds, wave size, boss kind and boss
     * speed.
     */
    public byte refillRounds = 1;
    public byte waveSize = 3;
    public byte bossKind = 40;

    public byte bossSpeed = 26;
    /**
     * Mode 1 battle step: 0 refills, 1 wave, 2 boss.
     */
    public byte battlePhase = 0;

    /**
     * Player kind before a mission changed it.
     */
    public byte baseKind = 0;
    /**
     * First row shown in the mission list, and the number of rows that fit.
     */
    public byte menuTopRow = 0;

    public byte menuVisibleRows = 5;
    /**
     * Event to return to after a mission or a restart.
     */
    private int resumeEvent = 0;
    /**
     * Ticks left in countdown scene 20.
     */
    public byte countdown = -1;

    /**
     * Ticks left on the kill milestone banner.
     */
    public byte milestoneTimer = -1;
    /**
     * Kill milestone reached, 0 to 3, or -1.
     */
    public byte killMilestone = -1;
    /**
     * Duel foe in use, foes beaten, and ticks before the next round.
     */
    public int bossIndex = 0;
    public int duelWins = 0;
    public int bossDelay = 0;
    /**
     * Victory screen fill steps shown, ticks counted, and ticks per step.
     */
    public byte victoryStep = 0;
    public byte victoryTicks = 0;

    public byte victoryStepTicks = 15;

    /**
     * True while a hint screen is open.
     */
    public boolean isShopOpen = false;
    /**
     * True when no hint may start.
     */
    public boolean hintsBlocked = false;
    /**
     * 1 once the hint of each type has been shown.
     */
    public byte specialHintDone = 0;
    public byte ultimateHintDone = 0;
    public byte superUltimateHintDone = 0;
    public byte mapHintDone = 0;

    public byte horseHintDone = 0;
    /**
     * Hint on screen.
     */
    public byte currentHint = 0;
    /**
     * Key 14 presses on the hint screen.
     */
    public byte eventCount = 0;
    /**
     * Row of loadScripts being run.
     */
    public byte loadScriptIndex = 0;

    /**
     * Scene entered after each load script finishes.
     */
    public byte[] loadScriptNextState = {22, 22, 3, 15, 22, 12};

    /**
     * Load scripts, one row per script. runLoadScriptStep runs one entry per tick.
     */
    public byte[][] loadScripts = {
            {0, 102, -32, -100, -101, 102, 102, 102, 30, 100, 41},
            {0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100},
            {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},
            {-100, -28, -29, -30, -31, -41, 102, 102, 102, 31},
            {-100, -41, -101, 102, 102, 102, 102, 101, 100},
            {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},};

    /**
     * The three camp post actors.
     */
    public Actor[] campPosts = new Actor[3];
    /**
     * 1 for each post that is open.
     */
    public byte[] campPostOpen = {0, 0, 0};
    /**
     * Per post: its type, x, y and index.
     */
    public short[][] campPostInfo = null;

    /**
     * Post the player is standing at, or -1.
     */
    public byte activePost = -1;
    /**
     * Pool 2 slot of that post's marker, or -1.
     */
    public byte postMarkerSlot = -1;
    /**
     * True in mode 8 scenes.
     */
    public boolean inCamp;
    /**
     * Skill flags and the hp regen amount from equipped gear, set by recalcStats.
     */
    public byte hpRegenSkill;
    public int hpRegenAmount;
    public byte energyRegenSkill;
    public byte expBoostSkill;
    public byte extraDropSkill;
    /**
     * The item waiting to be stored: category, id, flag, skill and stats.
     */
    public byte newItemCategory;
    public byte newItemId;
    public byte newItemFlag;
    public int newItemSkill;
    public int newItemMainStat;

    public int newItemSecondStat;
    /**
     * 1 once the last stage has been cleared. It doubles enemy damage and hp, adds drops and
     * changes item rolls.
     */
    public byte finalStageCleared;
    /**
     * Notices that have been queued once per session.
     */
    public byte horseNoticeQueued;
    public byte weaponNoticeQueued;
    /**
     * 1 for each horse slot whose horse ran off. Such a horse cannot be equipped.
     */
    public byte[] horseFled = new byte[10];
    /**
     * Music track per scene id.
     */
    public byte[] mlistData = null;
    /**
     * Track loaded, or -1 for none.
     */
    public byte musicId = -1;
    private Player musicPlayer;
    public boolean musicOn = true;
    /**
     * Volume step 0 to 9. It is multiplied by 10 for the volume level.
     */
    public int musicVolume = 4;
    private VolumeControl volumeControl;
    /**
     * Asks updateAudioState to choose the track again.
     */
    public boolean musicUpdatePending;
    /**
     * Scenes whose entry asks for a music update.
     */
    public byte[] musicScenes = {3, 4, 22, 25, 12, 23, 17, 26};
    private SmsSender smsSender;
    /**
     * Store for the purchase flags and counts.
     */
    private RecordStore recordStore2;

    /**
     * 1 after the revive purchase. Gauges then refill after each special attack and each refused
     * energy use.
     */
    private byte unlimitedEnergy;

    /**
     * Saved together with the purchase records.
     */
    private byte[] levelData = new byte[8];

    /**
     * Purchase flag per option, kept in the second store.
     */
    public int[] savedValues = new int[6];

    /**
     * Send attempts per option.
     */
    public byte[] attemptCounts = new byte[6];

    /**
     * 0 idle, 1 sending, 2 failed, 3 done.
     */
    public byte purchaseState;

    /**
     * Purchase option being offered.
     */
    public byte currentLevel = -1;

    /**
     * Ticks the player blinks. In mode 1 no enemy hits land while it runs; -1 means off.
     */
    public int invincibleTimer = -1;

    /**
     * Cleared on key 5 of scene 34.
     */
    public static String[] stringTable = null;

    /**
     * Its length sets how many key 5 presses on scene 34 come before a send.
     */
    public static int[][] colorTable = null;

    /**
     * Counts those key 5 presses.
     */
    public static int instanceCounter = 0;

    public byte slowMotion = 0;
    public byte arenaIndex = -1;
    public byte weaponLook = 0;
    public byte armorLook = 0;
    public byte mountLook = 0;

    /**
     * 游戏逻辑类
     */
    public GameLogic(GameScreen gameView, int screenWidth, int height, GameMIDlet gameMIDlet) {
        // Screen size is fixed here; halfWidth and halfHeight are shifts of it, so 240 gives 120.
        screen = gameView;
        width = screenWidth;
        this.height = height;

        //计算画面宽度、高度的一半
        halfWidth = width >> 1;
        halfHeight = this.height >> 1;

        //生成随机数
        random = new Random();
        // flags starts at 0, so the logo scene counts from the first tick.
        flags = 0;
        // Music stays off until the sound prompt is answered.
        musicOn = false;

        // The NPC tables are sized from npcNames first. The data files are read next, and only then
        // is each NPC set up by index.
        allocShortArrays(GameData.npcNames.length);

        //读出各种数据文件
        loadDataFiles();

        //逐个初始化NPC
        for (int i = 0; i < GameData.npcNames.length; i++) {
            loadNpcRecord(i);
        }

        // Reads the purchase store. On a first run there is no record 1, so the exception is
        // printed and the array defaults stay until initRecordStore2 creates the record.
        loadRecords();

        //设置短信发送
        initSms();

        //文本资源
        readTextResource("/yichaTip.txt");
        readTextResource("/yicha.txt");
    }

    private void initSms() {
        try {
            // SmsSender's constructor can throw ClassNotFoundException. In that case smsSender
            // stays null.
            smsSender = new SmsSender(this);
            smsSender.address = "sms://";
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    //从文件读出各种数据
    private void loadDataFiles() {
        // Each loader reads a 4-byte size header and then a payload that starts with its own
        // count. Results land in GameData statics, and a loader returns null when a read throws
        // IOException.
        GameData.actData = loadByteResource("/data/npc/act.data");
        GameData.moveData = loadShortResource("/data/npc/move.data");
        GameData.moveRanges = loadByteTable("/data/npc/moveR.data");
        GameData.aebData = loadShortResource("/data/npc/a_e_b.data");
        GameData.aemData = loadShortResource("/data/npc/a_e_m.data");
        GameData.aeData = loadByteResource("/data/npc/a_e.data");
        GameData.aepData = loadByteResource("/data/npc/a_e_p.data");
        GameData.manActData = loadByteResource("/data/npc/man_act.data");
        GameData.s1Data = loadIntResource("/data/npc/s1.data");
        GameData.s2Data = loadIntResource("/data/npc/s2.data");
        GameData.s3Data = loadIntResource("/data/npc/s3.data");
        GameData.upData = loadIntResource("/data/npc/up.data");
        GameData.iconData = loadByteResource("/data/npc/icon.data");
        GameData.s0Data = loadByteResource("/data/npc/s0.data");
        loadByteResource("/data/npc/s_1.data");
        GameData.warData = loadByteResource("/data/task/war.data");
        GameData.fightData = loadShortResource("/data/task/fight.data");
        GameData.manSkillData = loadByteResource("/data/npc/man_skill.data");
        GameData.a2IdData = loadByteResource("/data/npc/a2_id.data");
        GameData.a2PropData = loadByteResource("/data/npc/a2_prop.data");
        GameData.onealData = loadShortResource("/data/npc/oneal.data");
        GameData.manxData = loadByteResource("/data/npc/manx.data");
        GameData.duelData = loadByteResource("/data/npc/duel.data");
        GameData.duel1Data = loadByteResource("/data/npc/duel1.data");
        GameData.nameData = loadByteResource("/data/npc/name.data");
        GameData.d1Data = loadShortResource("/data/other/d1.data");
        GameData.d2Data = loadShortTable("/data/other/d2.data");
        mlistData = loadByteResource("/data/mid/mlist.data");
        GameData.g1Data = loadIntResource("/data/task/g1.data");
        GameData.g2Data = loadByteResource("/data/task/g2.data");
        GameData.pathData = loadByteTable("/data/task/path.data");
        loadUiData();
    }

    /**
     * 读取游戏文本资源
     */
    private void loadTextData() {
        // Runs on loading tick 5, after the first loading pictures. Every table is read again
        // whole, so calling it twice only replaces the arrays.
        GameData.runData = loadShortResource("/data/npc/run.data");
        GameData.runText = readTextLines("/data/task/run.xtx");
        GameData.downText = readTextLines("/data/other/down.xtx");
        GameData.npcText = readTextLines("/data/other/npc.xtx");
        GameData.npc1Text = readTextLines("/data/other/npc1.xtx");
        GameData.dialogText = readTextLines("/data/other/dialog.xtx");
        GameData.nameText = readTextLines("/data/other/name.xtx");
        readTextLines("/data/other/desc.xtx");
        GameData.tipsText = readTextLines("/data/other/tips.xtx");
        GameData.warText = readTextLines("/data/task/war.xtx");
        readTextLines("/data/task/war1.xtx");
        GameData.fightText = readTextLines("/data/task/fight.xtx");
        GameData.dialogText = readTextLines("/data/other/dialog.xtx");
        GameData.nameText = readTextLines("/data/other/name.xtx");
        readTextLines("/data/other/desc.xtx");
        GameData.tipsText = readTextLines("/data/other/tips.xtx");
        GameData.warText = readTextLines("/data/task/war.xtx");
        readTextLines("/data/task/war1.xtx");
        GameData.fightText = readTextLines("/data/task/fight.xtx");
        GameData.fight1Text = readTextLines("/data/task/fight1.xtx");
        GameData.headText = readTextLines("/data/other/head.xtx");
    }

    /**
     * 载入场景
     */
    private void loadScene(int side) {
        // These counters start over for each scene, so key holds and refills from the last scene
        // do not carry over.
        fieldTicks = 0;
        mapKeyHeld = 0;
        itemPlaceRounds = 0;
        currentSide = side;

        // Only missions with a path entry for this side get a sprite id; indexOfTrack gives -1
        // outside missionState 1.
        if (indexOfTrack(side) >= 0) {
            blinkSpriteId = GameData.pathData[currentEvent][indexOfTrack(side) + 1];
        } else {
            blinkSpriteId = -1;
        }

        //每个场景占场景表中的10项
        sceneWidth = GameData.mapTiles[side * mapTileStride + 0];
        sceneHeight = GameData.mapTiles[side * mapTileStride + 1];
        arenaLeft = GameData.mapTiles[side * mapTileStride + 3];
        arenaRight = GameData.mapTiles[side * mapTileStride + 4];
        arenaTop = GameData.mapTiles[side * mapTileStride + 5];
        arenaBottom = GameData.mapTiles[side * mapTileStride + 6];
        mode = (byte) GameData.mapTiles[side * mapTileStride + 7];

        // Each scene loads its own respawn budget, so kills in earlier visits do not reduce it.
        respawnBudget = GameData.mapTiles[side * mapTileStride + 8];

        inCamp = false;

        // Mode 8 turns on inCamp. Actor layout happens here, before the offsets are clamped and
        // before the slots are rebuilt.
        if (mode == 8) {
            inCamp = true;
            placeCampPosts();

            if (player.kind == 6) {
                // switchPlayerUnit may change the player's facing, so it is saved and put back. This
                // keeps the temporary move from turning the player.
                byte savedFacing = player.facing;
                switchPlayerUnit(savedPlayerKind, player.posX, player.posY, 1);
                player.facing = savedFacing;
            }
        }

        // The offset limits follow from the scene size. With width 240 and sceneWidth 480, minOffsetX is
        // -240, so offsetX stays in [-240, 0].
        minOffsetX = width - sceneWidth;
        // The scene height is reduced by 48 more pixels. With height 320 and sceneHeight 400, minOffsetY is
        // 320 - 48 - 400 = -128.
        minOffsetY = height - 48 - sceneHeight;
        baseY = halfHeight + 24;

        //把画面偏移限制在有效范围内
        if (offsetX > 0) {
            offsetX = 0;
        }
        if (offsetY > 0) {
            offsetY = 0;
        }
        if (offsetX < minOffsetX) {
            offsetX = minOffsetX;
        }
        if (offsetY < minOffsetY) {
            offsetY = minOffsetY;
        }

        // Post, marker and focus indices refer to the old scene's actors, so they are cleared
        // before new actors are made.
        focusIndex = -1;
        activePost = -1;
        postMarkerSlot = -1;

        player.setState(0);
        player.pushY = 0;

        // Every lifetime drops by one, so texts on their last tick become free (-1) when the scene
        // changes.
        decrementFloatingTexts();

        // All four pools are rebuilt empty. loadTiles then refills pool 0, so this must come
        // before it, and older actors from the last scene are dropped.
        slots = new Actor[slotCounts.length][];
        allocateSlots(0);
        allocateSlots(1);
        allocateSlots(2);
        allocateSlots(3);

        frontEffects.removeAllElements();
        midEffects.removeAllElements();
        backEffects.removeAllElements();

        // loadTiles comes before setupActors, and setupActors ends in startScene, which starts the
        // settle handshake for the new scene.
        loadTiles();
        setupActors();

        // canAct is set back to true on every load. It must come before the missionState block,
        // which may turn it off again for the scene that matches taskSide.
        canAct = true;
        musicUpdatePending = true;

        if (missionState == 1) {
            // resetScript runs only when taskSide names a different scene. A negative taskSide
            // leaves the script untouched.
            if (taskSide >= 0 && taskSide != side) {
                resetScript();
            }

            if (taskSide == side) {
                timerState = 0;
                canAct = false;
            }

            nextTaskIndex = findTaskIndex(currentEvent, currentSide);
        }

        // Entering a camp queues command 1 and writes the save record.
        if (inCamp) {
            queueTipAndSave();
        }

        specialAttackLevel = 0;

        // Entrance markers exist only when the scene has a script table.
        if (GameData.mapScripts[side] != null) {
            createSprites(GameData.mapScripts[side]);
        }
        // Banners and combo state are reset, so none carries over from the last scene.
        countdown = -1;
        milestoneTimer = -1;
        killMilestone = -1;
        flashTimer = -1;
        comboRank = -1;
        combo = 0;
    }

    private void queueTipAndSave() {
        // Command 1 is queued before saving, so the notice shows even if the save throws.
        enqueueCommand(1);
        saveGame();
    }

    /**
     * 根据场景对象表生成精灵
     */
    private void createSprites(short[][] objectRows) {
        // A scene with no rows leaves spriteList null, and updateSceneSprites then skips it.
        spriteList = null;

        int count = 0;
        if (objectRows == null || objectRows.length == 0) {
            return;
        }

        //统计首项不为0的条目个数
        for (int k = 0; k < objectRows.length; k++) {
            // Column 0 is the enable flag. loadMap sets it to 1, and a kind 14 condition sets it
            // to 0.
            if (objectRows[k][0] != 0) {
                count++;
            }
        }

        spriteList = new Actor[count];

        int index = 0;

        for (int k = 0; k < objectRows.length; k++) {
            if (objectRows[k][0] == 0) {
                continue;
            }

            spriteList[index] = new Actor();

            //区域中心
            int cx = objectRows[k][1] + (objectRows[k][3] - objectRows[k][1]) / 2;
            int cy = objectRows[k][2] + (objectRows[k][4] - objectRows[k][2]) / 2;

            //根据物体方向偏移中心位置
            switch (objectRows[k][8]) {
                case 0:
                    cx += 20;
                    break;

                case 1:
                    cy += 20;
                    break;

                case 2:
                    cx -= 20;
                    break;

                case 3:
                    cy -= 40;
                    break;

                default:
                    break;
            }

            // The sprite number is 27 plus the side, so each side gets its own marker.
            spriteList[index].init(26, 27 + objectRows[k][8], cx, cy, -1, 0);

            //记下对应的条目序号
            spriteList[index].sourceIndex = k;
            // index only counts enabled rows, so spriteList is packed with no gaps.
            index++;
        }
    }

    /**
     * 更新场景中的精灵
     */
    private void updateSceneSprites() {
        // Every entrance marker advances one animation step per field tick.
        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i].update();
            }
        }
    }

  
  /**
   * Builds the kind 1 and kind 3 level object arrays for currentSide, then places this scene's
   * surviving sceneObjects rows into pool 0.
   */
  private void loadTiles() {
    this.backMapObjectCount = 0;
    this.frontMapObjectCount = 0;
    int i;
    // First pass counts only, so each array is sized exactly: column 3 of a level object is its
    // kind, 1 going to backMapObjects and 3 to frontMapObjects. Other kinds are ignored.
    for (i = 0; i < GameData.mapTriggers[this.currentSide].length; i++) {
      if (GameData.mapTriggers[this.currentSide][i][3] == 1) {
        this.backMapObjectCount++;
      } else if (GameData.mapTriggers[this.currentSide][i][3] == 3) {
        this.frontMapObjectCount++;
      } 
    } 
    this.backMapObjects = null;
    this.frontMapObjects = null;
    if (this.backMapObjectCount > 0)
      this.backMapObjects = new Actor[this.backMapObjectCount]; 
    if (this.frontMapObjectCount > 0)
      this.frontMapObjects = new Actor[this.frontMapObjectCount]; 
    this.backMapObjectCount = 0;
    this.frontMapObjectCount = 0;
    // The second pass reuses backMapObjectCount and frontMapObjectCount as fill positions, so after it they again
    // equal the counts from the first pass. A null array is never indexed, because an entry is
    // only written when its kind matched in the count.
    for (i = 0; i < GameData.mapTriggers[this.currentSide].length; i++) {
      if (GameData.mapTriggers[this.currentSide][i][3] == 1) {
        this.backMapObjects[this.backMapObjectCount] = new Actor();
        this.backMapObjects[this.backMapObjectCount++].init(26, GameData.mapTriggers[this.currentSide][i][0], GameData.mapTriggers[this.currentSide][i][1], GameData.mapTriggers[this.currentSide][i][2], -1, 0);
        continue;
      } 
      if (GameData.mapTriggers[this.currentSide][i][3] == 3) {
        this.frontMapObjects[this.frontMapObjectCount] = new Actor();
        this.frontMapObjects[this.frontMapObjectCount++].init(26, GameData.mapTriggers[this.currentSide][i][0], GameData.mapTriggers[this.currentSide][i][1], GameData.mapTriggers[this.currentSide][i][2], -1, 0);
        continue;
      } 
    } 
    // Rows with a kind below 0 were struck earlier and are skipped, so those objects stay gone.
    for (i = 0; i < this.sceneObjects[this.currentSide].length; i++) {
      if (this.sceneObjects[this.currentSide][i][0] >= 0) {
        byte slot = findFreeSlot(0);
        initItem(0, slot, 26, this.sceneObjects[this.currentSide][i][0], this.sceneObjects[this.currentSide][i][1], this.sceneObjects[this.currentSide][i][2], -1, 0);
        // Column 3 is kept in param. For kind 3 objects, trySpawnItem later uses it to pick the
        // item.
        this.slots[0][slot].param = this.sceneObjects[this.currentSide][i][3];
      } 
    } 
  }
  
  private void setupActors() {
    // A fresh array is built every load, and generalsLeft is counted again from the actors below.
    this.enemies = null;
    this.generalsLeft = 0;
    if (GameData.mapMoves[this.currentSide] != null && (GameData.mapMoves[this.currentSide]).length > 0) {
      this.enemies = new Actor[(GameData.mapMoves[this.currentSide]).length];
      for (int i = 0; i < this.enemies.length; i++) {
        this.enemies[i] = new Actor();
        // The actor kind is column 0 plus 8 (7 + 1). buildSideIconStates uses the same offset into
        // boxStats.
        int actorKind = GameData.mapMoves[this.currentSide][i][0] + 7 + 1;
        this.enemies[i].init(actorKind, GameData.mapMoves[this.currentSide][i][4], GameData.mapMoves[this.currentSide][i][3], GameData.mapMoves[this.currentSide][i][1], GameData.mapMoves[this.currentSide][i][2], GameData.mapMoves[this.currentSide][i][5], i);
        // hp comes from enemyHpStats by kind, so recalcStats must have run for the current map
        // first.
        this.enemies[i].applyStats(this.enemyHpStats[this.enemies[i].kind]);
        if (this.enemies[i].rank == 3) {
          // A general asks for the music to be picked again: scene 22 plays track 6 while
          // enemies[0] is a general.
          this.generalsLeft++;
          this.musicUpdatePending = true;
        } 
      } 
      // Replaces the first actor with kind missionUnitKind, keeping its variant, facing and position. The
      // side's flag then moves from 2 to 5, or from anything else to 3.
      if (this.missionState == 1 && this.counters[9] >= 0 && this.currentSide == this.missionUnitSide) {
        this.enemies[0].init(this.missionUnitKind, this.enemies[0].facing, this.enemies[0].level, this.enemies[0].posX, this.enemies[0].posY, this.missionUnitSpeed, 0);
        this.enemies[0].applyStats(this.enemyHpStats[this.enemies[0].kind]);
        if (this.sideIconStates[this.currentSide] == 2) {
          this.sideIconStates[this.currentSide] = 5;
        } else {
          this.sideIconStates[this.currentSide] = 3;
        } 
      } 
      // Falls back to enemyHpStats[2] when the first actor's own kind gave a zero param.
      if ((this.enemies[0]).maxHp == 0)
        this.enemies[0].applyStats(this.enemyHpStats[2]); 
      // The snapshot is taken after any mission unit swap, so restoreUnits brings back the swapped
      // unit.
      snapshotUnits();
    } else {
      // A side with no actors still gets one hidden actor far off screen at y -15000, so enemies[0]
      // always exists for the code above and elsewhere.
      this.enemies = new Actor[1];
      this.enemies[0] = new Actor();
      this.enemies[0].init(22, 0, 0, 150, -15000, 0, 0);
      this.enemies[0].visible = false;
      // It has no hp; killed keeps it from counting as a kill (exp, kill count, mission tallies).
      this.enemies[0].killed = 1;
      // The duel map (chainLevel 9) has no actors, so setupBossFight fills enemies[0] with the
      // first foe.
      if (this.chainLevel == 9)
        setupBossFight(); 
    } 
    startScene();
  }
  
  private void startScene() {
    // The handshake starts with sceneStarted set and actionReady cleared, so input and AI wait out
    // the settle calls.
    this.sceneStarted = true;
    this.actionReady = false;
    this.settleTicks = 0;
    this.sceneTicks = 0;
  }
  
  private void startFinish() {
    // Called after loadScene when leaving through an entrance. finishScene then treats the pair as
    // a restart and waits another six calls.
    this.sceneStarted = false;
    this.finishing = true;
    this.actionReady = false;
    this.settleTicks = 0;
  }
  
  private void finishScene() {
    if (this.actionReady)
      return; 
    // settleTicks counts calls. The closing work runs on the call that finds it at 6, so the first six
    // calls after a reset only increment it.
    if (this.settleTicks > 5) {
      // A new scene loaded while a finish was pending only restarts the wait, so the closing work
      // runs once, for the newest scene.
      if (this.finishing && this.sceneStarted) {
        this.finishing = false;
        this.settleTicks = 0;
        return;
      } 
      // The queue is cleared before the closing notices below are queued, so only those show.
      clearCommands();
      // addProgress runs at least once, and repeats while bagCount is still at or above goldEarned
      // after the call. The check on 98 keeps this away from the capped level.
      if (this.sceneStarted && this.moveTarget >= 0 && this.attackCount < 98) {
        do {
          addProgress(this.moveTarget);
        } while (this.bagCount >= this.goldEarned);
        this.moveTarget = -1;
      } 
      if (this.missionState == 1 && this.taskTipQueued == 0) {
        enqueueCommand(10);
        this.taskTipQueued = 1;
      } 
      // Entering a camp after the first map clears horseFled, so every horse can be equipped
      // again.
      if (this.chainLevel != 0 && this.inCamp)
        resetFlags(); 
      if (this.chainLevel > 0 && this.chainLevel < 9 && this.missionState < 1 && this.exitTimer == 0)
        enqueueCommand(3); 
      // During the opening battle every queued notice is dropped, and only command 33 shows.
      if (this.bombs == 0) {
        clearCommands();
        enqueueCommand(33);
      } 
      this.sceneStarted = false;
      this.finishing = false;
      this.actionReady = true;
      this.settleTicks = 0;
      return;
    } 
    this.settleTicks++;
  }
  
  public final void update() {
    // Input is handled before the tick, so a key pressed this frame affects this tick's logic.
    if (this.keyHeld)
      handleInput(); 
    tick();
  }
  
  private void tick() {
    // While noticePaused is above zero the whole tick is skipped, including applyPendingState and the audio
    // update.
    if (this.noticePaused > 0)
      return; 
    // Every 100 ticks hitsTaken goes back to zero.
    this.sceneTicks++;
    if (this.sceneTicks % 100 == 0)
      this.hitsTaken = 0; 
    // flags rises before the switch, so a scene's first tick sees 1.
    this.flags++;
    switch (this.currentScene) {
      case 0:
        // currentScene is written directly, so flags keeps counting and previousScene is not
        // updated.
        if (this.flags > 80)
          this.currentScene = 2; 
        break;
      case 1:
        // flags is 1 on the first loading tick, so it indexes loadingPictureIds from 0. Text loads on tick
        // 5, and tick 6 builds placeholder actors and 18 counters set to -1.
        if (this.flags - 1 < this.loadingPictureIds.length) {
          loadPicture(this.loadingPictureIds[this.flags - 1]);
          if (this.flags == 5)
            loadTextData(); 
          if (this.flags == 6) {
            initCampPosts();
            this.player = new Actor();
            this.player.init(0, 0, 0, 100, 100, 0, -1);
            this.enemies = new Actor[1];
            this.enemies[0] = new Actor();
            this.enemies[0].init(0, 0, 0, 100, 100, 0, -1);
            this.enemies[0].visible = false;
            this.counters = new int[18];
            fillInts(this.counters, -1);
          } 
        } else {
          setState(3, 0);
        } 
        break;
      case 2:
        // Intro steps above 0 count ticks and animate the UI sprites.
        if (this.introStep > 0) {
          this.introTicks++;
          updateUiSprites();
        } 
        if (this.introStep == 1) {
          if (this.introTicks > this.initSpriteIds.length) {
            this.screen.updateSpriteSets(8, 8);
            this.introStep = 2;
            this.introTicks = 1;
          } else {
            // One picture per tick, taken from initSpriteIds in order, before the hero's look is set.
            loadPicture(this.initSpriteIds[this.introTicks - 1]);
          } 
        } 
        // Each step from 2 to 4 lasts 60 ticks. Step 4 sets the first sprite's state to 1 and
        // moves the camera, and flags restarts there.
        if (this.introTicks > 60 && this.introStep < 5) {
          this.introTicks = 0;
          this.introStep++;
          if (this.introStep == 4) {
            (this.uiSprites[0]).state = 1;
            this.offsetX = -703;
            this.flags = 0;
          } 
        } 
        // At level 5, introTicks grows at 497 and again here, two per tick, so 100 is reached after
        // about 50 ticks.
        if (this.introStep == 5) {
          this.introTicks++;
          if (this.introTicks >= 100)
            initGameplay(); 
        } 
        break;
      case 4:
        // Arrows show only when the cursor can still move that way. mainMenuEntries has 7 entries, so
        // the right arrow hides at index 6.
        if (abs(this.menuScrollStep - this.menuScrollTarget) == 1 || !this.menuScrolling)
          this.menuDrawnScroll = this.menuScroll; 
        // stepCursor runs before updateUiSprites, so the sprites resume on the tick the scroll
        // ends.
        stepCursor();
        updateUiSprites();
        (this.uiSprites[1]).visible = (this.menuCursor > 0);
        (this.uiSprites[2]).visible = (this.menuCursor < this.mainMenuEntries.length - 1);
        break;
      case 5:
        // The story runs 70 ticks once started; key 14 skips it through handleOption.
        if (this.storyPlaying > 0) {
          this.storyCharCount++;
          if (this.storyCharCount > 70)
            startGame(); 
        } 
        break;
      case 6:
        // Music starts lazily here. The volume level is musicVolume times 10, in 0 to 90.
        if (this.musicOn && this.musicPlayer == null) {
          // Starts the track for scene 3 from mlistData the first time settings opens with music
          // on and no player.
          this.musicId = this.mlistData[3];
          loadMusic(this.musicId);
          playMusic();
          this.volumeControl.setLevel(this.musicVolume * 10);
        } 
        break;
      case 15:
        // Scene 15 ignores keys and leaves once bossDelay runs out.
        tickStageDelay();
        break;
      case 17:
        tickGauge();
        break;
      case 18:
        // The arrows show whether the pause cursor can still move up or down.
        updateUiSprites();
        (this.uiSprites[1]).visible = (this.pauseMenuCursor > 0);
        (this.uiSprites[2]).visible = (this.pauseMenuCursor < this.pauseMenuEntries.length - 1);
        break;
      case 20:
        tickCountdown();
        break;
      case 22:
        // The order matters. dispatchAction sets actions before updateEnemyAi, which also
        // recomputes hit boxes. updateCamera then animates every actor, updateCombat tests the
        // boxes, and rebuildSpriteList orders the survivors. finishScene runs last, so a scene
        // loaded this tick starts settling at once.
        this.fieldTicks++;
        dispatchAction();
        updateEnemyAi();
        onPlayerDeath();
        updateCamera();
        tickFieldShake();
        updateCombat();
        rebuildSpriteList();
        updateFrame();
        finishScene();
        break;
      case 25:
        // Scene 25 lasts 200 ticks before it queues scene 27 behind a transition.
        if (this.flags > 200)
          setState(27, 2); 
        break;
      case 27:
        // After 60 ticks, scene 27 starts load script 2.
        if (this.flags > 60)
          beginLoadScript(2); 
        break;
      case 28:
        updateUiSprites();
        break;
      case 30:
        // Each tick runs one script entry, since flags is the read position and rises once per
        // tick.
        runLoadScriptStep();
        break;
    } 
    // Queued switches are applied after the scene logic, so the new scene starts on the next tick.
    applyPendingState();
    updateAudioState();
  }
  
  /**
   * Draws the scene, then the fade on top. It also advances the notice queue, so notices age once
   * per frame drawn.
   */
  public final void render() {
    switch (this.currentScene) {
      case 0:
        this.screen.drawLogo();
        break;
      case 1:
        this.screen.drawLoading();
        break;
      case 2:
        this.screen.drawBattleIntro();
        break;
      case 3:
        this.screen.drawTitleScreen();
        break;
      case 4:
        this.screen.drawMainMenu();
        break;
      case 5:
        this.screen.drawStory();
        break;
      case 6:
        this.screen.drawSettings();
        break;
      case 13:
        this.screen.drawAttackSelect();
        break;
      case 7:
        this.screen.drawHelp();
        break;
      case 8:
        this.screen.drawAbout();
        break;
      case 12:
        this.screen.drawChapterSelect();
        break;
      case 15:
        this.screen.drawBattleStart();
        break;
      case 9:
        this.screen.drawPressFiveToReturn();
        break;
      case 17:
        this.screen.drawVictoryScreen();
        break;
      case 32:
        this.screen.drawRewardScreen();
        break;
      case 31:
        this.screen.drawSummaryScreen();
        break;
      case 10:
        this.screen.drawTaskScreen();
        break;
      case 11:
        this.screen.drawNewsScreen();
        break;
      case 14:
        this.screen.drawGeneralSelect();
        break;
      case 16:
        this.screen.drawRankingScreen();
        break;
      case 18:
        this.screen.drawCostumeMenu();
        break;
      case 29:
        this.screen.drawControlHints();
        break;
      case 30:
        this.screen.drawProgressLoading();
        break;
      case 35:
        this.screen.drawSendStatus();
        break;
      case 34:
        this.screen.drawMessageScreen();
        break;
      case 20:
        this.screen.drawBattle();
        break;
      case 22:
        this.screen.drawField();
        break;
      case 27:
        this.screen.drawEndingArt();
        break;
      case 28:
        this.screen.drawDialogScreen();
        break;
      case 23:
        this.screen.drawEvaluation();
        break;
      case 24:
        this.screen.drawEquipMenu();
        break;
      case 25:
        this.screen.drawCongratulations();
        break;
      case 26:
        this.screen.drawResultScreen();
        break;
      case 19:
        this.screen.drawCategoryMenu();
        break;
    } 
    // The fade is drawn over every scene, including those with no case here.
    this.screen.drawFadeTransition();
    // Dialog (28) and hint (29) screens neither advance nor draw notices. Scene 22 does both only
    // after it settles.
    if (this.currentScene != 28 && this.currentScene != 29) {
      if (this.currentScene == 22 && !this.actionReady)
        return; 
      tickCommand();
      if (this.currentCommand >= 0)
        this.screen.drawNotices(); 
    } 
  }
  
  public final void setKey(int keyAction) {
    // score holds the key code currently pressed. keyHeld and active mark that a press is
    // waiting.
    this.score = keyAction;
    this.keyHeld = true;
    this.active = true;
  }
  
  public final void releaseKey(int keyAction) {
    // Both flags are cleared, so a press not yet handled is dropped when the key comes up.
    this.keyHeld = false;
    this.active = false;
    // A release of a different key leaves score alone, so a newer press is not lost.
    if (this.score == keyAction)
      this.score = -1; 
  }
  
  private void handleInput() {
    if (!this.active)
      return; 
    if (this.transitionPhase > 0)
      return; 
    // Consumes the press, so each setKey is handled at most once. A positive transitionPhase keeps the
    // press waiting instead.
    this.active = false;
    if (this.noticePaused > 0 && this.currentScene != 9) {
      // While paused, only key 4 resumes, and only when commandTicks equals noticePauseTick (16). It
      // then jumps to commandMaxTicks (32). The interruption screen 9 still takes its own keys.
      if (this.score == 4 && this.commandTicks == this.noticePauseTick) {
        this.noticePaused = 0;
        this.commandTicks = this.commandMaxTicks;
      } 
      return;
    } 
    // Scenes 15 and 21 take no keys, and any scene not listed ignores them too.
    switch (this.currentScene) {
      case 19:
        onFieldMenuKey(this.score);
        break;
      case 29:
        onHintKey(this.score);
        break;
      case 35:
        handleKey6(this.score);
        break;
      case 31:
        onRewardKey(this.score);
        break;
      case 32:
        stepRound();
        break;
      case 18:
        onPauseMenuKey(this.score);
        break;
      case 3:
        onTitleKey(this.score);
        break;
      case 13:
        onMissionListKey(this.score);
        break;
      case 12:
        onChapterSelectKey(this.score);
        break;
      case 7:
        handleScroll();
        break;
      case 17:
        onVictoryKey(this.score);
        break;
      case 11:
        onCharacterInfoKey(this.score);
        break;
      case 16:
        onRankingKey(this.score);
        break;
      case 2:
        onSoundPromptKey(this.score);
        break;
      case 8:
        handleBack(this.score);
        break;
      case 9:
        onBackKey(this.score);
        break;
      case 15:
        break;
      case 4:
        onMainMenuKey(this.score);
        break;
      case 10:
        handleSelect(this.score);
        break;
      case 6:
        handleVolume(this.score);
        break;
      case 21:
        break;
      case 28:
        onDialogKey(this.score);
        break;
      case 14:
        handleConfirm(this.score);
        break;
      case 5:
        handleOption(this.score);
        break;
      case 34:
        handleMenuKey3(this.score);
        break;
      case 24:
        onEquipKey(this.score);
        break;
      case 22:
        onGameKey(this.score);
        break;
      case 23:
        onSoftKey(this.score);
        break;
      case 25:
        onCongratulationsKey(this.score);
        break;
      case 26:
        onRetryKey(this.score);
        break;
    } 
  }
  
  private void handleConfirm(int key) {
    // Keys 4 and 5 start the duel map. Key 6 returns to the field.
    if (key == 5 || key == 4) {
      this.activeFlag = 1;
      startDuelMode();
    } 
    if (key == 6)
      setState(22, 2); 
  }
  
  private void showConfirm() {
    // Entering the duel prompt saves currentEvent, so restartStage and advanceTurn resume from it.
    this.ammo = 0;
    setState(14, 2);
    this.resumeEvent = this.currentEvent;
  }
  
  private void handleSelect(int key) {
    // Task screen keys. With heroState 0, keys 4 and 5 accept the task; otherwise they only return
    // to the field through pickTarget.
    switch (key) {
      case 4:
      case 5:
        if (this.heroState == 0) {
          // A task with a fight entry needs an equipped horse. Without one, command 5 is shown and
          // the task is not taken.
          if (this.taskHasMission > 0 && this.equippedHorse < 0) {
            enqueueCommand(5);
            setState(22, 2);
            return;
          } 
          this.missionState = 1;
          // The current map is reloaded, so the mission starts from a fresh copy of its tables.
          loadMap(this.currentMap);
          recalcStats();
          this.canAct = true;
          if (this.taskHasMission > 0) {
            int row = 0;
            // find the row of the current event in the flat event table
            for (int i = 0; i < GameData.fightData.length; i += GameData.missionStride) {
              if (GameData.fightData[i + 0] == this.currentEvent) {
                // The table is flat with missionStride values per row, so with stride 4 a match at
                // index 8 is row 2.
                row = i / GameData.missionStride;
                break;
              } 
            } 
            // missionFromTask is 1, so loadMission reloads the task data instead of using a picked
            // mission, and it returns to the field directly.
            this.missionFromTask = 1;
            loadMission(row);
          } 
        } 
        pickTarget();
        return;
      case 6:
        // Declining ends the trigger chain for this event, so checkTrigger and tryAdvance stop.
        this.taskChainDone = true;
        this.nextTaskIndex = -1;
        pickTarget();
        break;
    } 
  }
  
  private void onDialogKey(int key) {
    switch (key) {
      case 0:
        // answerIndex only takes 0 or 1 and wraps in both directions.
        if (isLastStep() && --this.answerIndex < 0)
          this.answerIndex = 1; 
        break;
      case 1:
        if (isLastStep() && ++this.answerIndex > 1)
          this.answerIndex = 0; 
        break;
      case 4:
      case 5:
      case 14:
        // Keys 4 and 5 do nothing until taskType reaches 4. Key 14 always advances.
        if (this.taskType < 4 && (key == 4 || key == 5))
          return; 
        // The step is raised first, and the check below steps it back when the dialog has run out.
        this.dialogStep = (byte)(this.dialogStep + 1);
        if (isFinished()) {
          // Stepping back keeps dialogStep on the last valid step once the sequence is finished.
          this.dialogStep = (byte)(this.dialogStep - 1);
          // A kind 12 condition naming this task wins the mission: scene 22 opens and the end
          // countdown starts.
          if (this.missionState > 0 && this.counters[12] >= 0 && this.conditionTargets[12] == this.currentTask) {
            this.afterTaskScene = 22;
            this.missionState = 2;
            this.delayFrames = this.baseDelay;
            enqueueCommand(7);
          } 
          setState(this.afterTaskScene, 2);
          if (this.taskType == 5)
            applyDialogAnswer(); 
          if (this.taskType == 4) {
            // Task 58 uses answer 0 to travel. It is placed like a scene exit, with loadScene and
            // then startFinish.
            if (this.currentTask == 58) {
              if (this.answerIndex == 0) {
                moveToEntry(GameData.mapScripts[this.travelSide][this.travelEntry]);
                loadScene(this.travelSide);
                startFinish();
              } 
            } else {
              this.missionState = 2;
              this.delayFrames = this.baseDelay;
              this.chosenAnswer = (byte)(this.answerIndex + 1);
              // chosenAnswer and otherAnswer are always opposite: answerIndex 0 gives 1 and 2, answerIndex
              // 1 gives 2 and 1.
              this.otherAnswer = (byte)(3 - this.chosenAnswer);
            } 
            setState(22, 2);
          } 
        } 
        break;
      case 6:
        closeDialog();
        break;
    } 
    // The answer cursor sits at x 40, y 260 for answer 0 and y 280 for answer 1, only on a
    // question's last step.
    if (!isFinished() && 
      isLastStep()) {
      (this.uiSprites[0]).posX = 40;
      (this.uiSprites[0]).posY = 260 + 20 * this.answerIndex;
    } 
  }
  
  private void applyDialogAnswer() {
    // The answer becomes heroState, so loadTask or the inventory opened next sees which answer was
    // taken.
    this.heroState = this.answerIndex;
    resumeAfterDialog(this.afterTaskScene);
    this.previousScene = 22;
  }
  
  private void resumeAfterDialog(int stateId) {
    // The queue is cleared first, so notices from the dialog do not show over the next screen.
    clearCommands();
    switch (stateId) {
      case 10:
        loadTask();
        return;
      case 21:
        openInventory();
        break;
    } 
  }
  
  private void handleOption(int key) {
    if (this.storyPlaying == 0) {
      // Before the story starts, keys 2 and 3 switch the choice, and keys 4 and 5 act on it.
      if (key == 2 || key == 3) {
        // Left and right toggle confirmChoice between 0 and 1.
        this.confirmChoice = (this.confirmChoice + 1) % 2;
      } else if (key == 4 || key == 5) {
        if (this.confirmChoice == 0) {
          this.storyPlaying = 1;
          this.storyCharCount = 0;
          this.specialTipShown = 0;
        } else {
          openMainMenu();
        } 
      } else if (key == 6) {
        openMainMenu();
      } 
    } else if (key == 14) {
      startGame();
    } 
  }
  
  private void startGame() {
    // The inventory is reset and written to the save before enterFight reads the save back, so the
    // new game starts from the defaults.
    initArrays();
    saveGame();
    this.hasSavedGame = true;
    enterFight();
    // Stage 7 is forced as the opening stage. The first onChapterSelectKey(4) opens its phase
    // pick, and the second, now in pick mode, starts phase 4 through startPhase and load script 1.
    this.currentStage = 7;
    // clearedStages[7] is 0 only for the first onChapterSelectKey(4) call and is back to -1 before the
    // second.
    this.clearedStages[7] = 0;
    onChapterSelectKey(4);
    this.clearedStages[7] = -1;
    this.phaseIndex = 4;
    onChapterSelectKey(4);
    // Stats for the opening use man0.data whatever loadMap chose, and scene 4 is loaded with exits
    // disabled.
    GameData.npcData = loadIntResource("/data/npc/man0.data");
    recalcStats();
    loadScene(4);
    this.canAct = false;
    this.openingDialogPending = 1;
    this.bombs = 0;
  }
  
  private void handleVolume(int key) {
    // Key 2 lowers the volume step. Reaching 0 turns music off and closes the player.
    if (key == 2) {
      this.musicVolume--;
      // musicVolume is clamped to 0..9, so the volume level stays in 0..90.
      if (this.musicVolume < 0)
        this.musicVolume = 0; 
      if (!this.musicOn && this.musicVolume > 0)
        this.musicId = -1; 
      this.musicOn = !(this.musicVolume == 0);
      if (!this.musicOn) {
        stopPlayer();
      } else {
        this.volumeControl.setLevel(this.musicVolume * 10);
      } 
    } 
    // Key 3 raises the step, capped at 9, and turns music back on with track mlistData[6] when it
    // was off.
    if (key == 3) {
      this.musicVolume++;
      if (this.musicVolume > 9)
        this.musicVolume = 9; 
      if (!this.musicOn) {
        this.musicOn = true;
        this.musicId = this.mlistData[6];
        loadMusic(this.musicId);
        playMusic();
      } 
      this.volumeControl.setLevel(this.musicVolume * 10);
    } else if (key == 6) {
      this.musicOn = !(this.musicVolume == 0);
      if (!this.musicOn)
        stopPlayer(); 
      if (this.currentScene != 4)
        setState(this.previousScene, 2); 
    } 
  }
  
  private void handleScroll() {
    switch (this.score) {
      case 2:
        this.helpPage--;
        if (this.helpPage < 0) {
          // The page index wraps within 0 to helpPageCount-1.
          this.helpPage = (byte)(this.helpPageCount - 1);
          break;
        } 
        break;
      case 3:
        this.helpPage = (byte)(this.helpPage + 1);
        if (this.helpPage >= this.helpPageCount) {
          this.helpPage = 0;
          break;
        } 
        break;
      case 6:
        closeHelp();
        break;
    } 
  }
  
  private void loadHelp() {
    // Ten lines make a page, and the division drops a partial last page: 35 lines give 3 pages.
    GameData.helpText = readTextLines("/data/other/help.xtx");
    this.helpPageCount = (byte)(GameData.helpText.length / 10);
    setState(7, 2);
  }
  
  private void closeHelp() {
    // The help text is released on close, and loadHelp reads it again next time.
    GameData.helpText = null;
    this.screen.collectGarbage();
    if (this.currentScene != 4)
      setState(this.previousScene, 2); 
  }
  
  private void handleBack(int key) {
    // Only key 6 leaves the about screen, and always to the main menu.
    if (key == 6)
      setState(4, 2); 
  }
  
  /**
   * selectedSlots is the selected row in list category, and cursorOffset is the first row of a
   * visible window hpBarLen rows tall.
   */
  private void moveCursor(int key, int category) {
    // Key 2 moves up and key 3 down. Wrapping also resets the window: going up from 0 shows rows 5
    // to 9 of 10.
    switch (key) {
      case 2:
        this.selectedSlots[category] = (byte)(this.selectedSlots[category] - 1);
        if (this.selectedSlots[category] < 0) {
          this.selectedSlots[category] = (byte)(this.maxFrames - 1);
          this.cursorOffset[category] = (byte)(this.maxFrames - this.hpBarLen);
          break;
        } 
        if (this.cursorOffset[category] > this.selectedSlots[category])
          this.cursorOffset[category] = this.selectedSlots[category]; 
        break;
      case 3:
        this.selectedSlots[category] = (byte)(this.selectedSlots[category] + 1);
        if (this.selectedSlots[category] >= this.maxFrames) {
          this.selectedSlots[category] = 0;
          this.cursorOffset[category] = 0;
          break;
        } 
        // Moving down past the window drags it along: selecting row 5 with 5 visible rows raises
        // cursorOffset from 0 to 1.
        if (this.cursorOffset[category] < this.selectedSlots[category] - this.hpBarLen + 1)
          this.cursorOffset[category] = (byte)(this.selectedSlots[category] - this.hpBarLen + 1); 
        break;
    } 
  }
  
  /**
   * An id of 0 or more marks an occupied entry. Category 2 also needs its horseFled entry to be
   * 0.
   */
  private boolean hasItem(int category) {
    // Reads the slot highlighted in the given category. Category values outside 0 to 2 return
    // false.
    switch (category) {
      case 0:
        if (this.slot0Ids[this.selectedSlots[0]] >= 0)
          return true; 
        return false;
      case 1:
        if (this.buffTypes[this.selectedSlots[1]] >= 0)
          return true; 
        return false;
      case 2:
        if (this.itemFlags[this.selectedSlots[2]] >= 0 && this.horseFled[this.selectedSlots[2]] == 0)
          return true; 
        return false;
    } 
    return false;
  }
  
  private void selectSlot(int category) {
    // Equips the highlighted slot only when it holds an item; an empty or fled slot leaves the
    // choice as it was.
    switch (category) {
      case 0:
        if (this.slot0Ids[this.selectedSlots[0]] >= 0)
          this.equippedWeapon = this.selectedSlots[0]; 
        break;
      case 1:
        if (this.buffTypes[this.selectedSlots[1]] >= 0)
          this.equippedArmor = this.selectedSlots[1]; 
        break;
      case 2:
        if (this.itemFlags[this.selectedSlots[2]] >= 0 && this.horseFled[this.selectedSlots[2]] == 0)
          this.equippedHorse = this.selectedSlots[2]; 
        break;
    } 
  }


    /**
     * Copies the pending item into the slot chosen by selectedSlots[category] and clears newItemId.
     * It refuses to overwrite the equipped slot. Weapons carry no extra value. An unknown category
     * stores nothing but still returns true.
     */
    private boolean storeItem(int category) {
        // The slot is the equip screen selection, so callers set selectedSlots[category] first
        // when storing elsewhere.
        byte slot = selectedSlots[category];
        switch (category) {
            case 0:
                if (slot == equippedWeapon) {
                    // Command 32 tells the player the equipped slot cannot be overwritten.
                    enqueueCommand(32);
                    return false;
                }
                slot0Ids[slot] = newItemId;
                weaponFlags[slot] = newItemFlag;
                weaponSkills[slot] = newItemSkill;
                weaponAttacks[slot] = newItemMainStat;
                newItemId = -1;
                break;
            case 1:
                if (slot == equippedArmor) {
                    enqueueCommand(32);
                    return false;
                }
                buffTypes[slot] = newItemId;
                armorFlags[slot] = newItemFlag;
                armorSkills[slot] = newItemSkill;
                armorDefenses[slot] = newItemMainStat;
                armorHps[slot] = newItemSecondStat;
                newItemId = -1;
                break;
            case 2:
                if (slot == equippedHorse) {
                    enqueueCommand(32);
                    return false;
                }
                itemFlags[slot] = newItemId;
                horseFlags[slot] = newItemFlag;
                horseSkills[slot] = newItemSkill;
                horseDefenses[slot] = newItemMainStat;
                horseStaminas[slot] = newItemSecondStat;
                newItemId = -1;
                break;
            default:
                break;
        }
        return true;
    }

    private void openInventory() {
        // Scene 21 takes no keys in handleInput.
        setState(21, 2);
    }

    private void onBackKey(int key) {
        // Keys 4 and 5 close the interruption and open the scene it held back.
        if (key == 4 || key == 5) {
            setState(resumeScene, 2);
        }
    }

    private void onRetryKey(int key) {
        // Key 6 restarts the stage, and fieldDrawn is cleared so the field is drawn again.
        if (key == 6) {
            restartStage();
            fieldDrawn = 0;
        }
    }

    /**
     * Reloads the current stage. mode is read before loading, so the final branch uses the
     * mode the restart began in.
     */
    private void restartStage() {
        // Purchased unlimited energy ends with a restart.
        unlimitedEnergy = 0;
        byte kind = player.kind;
        byte mode = this.mode;
        // In mode 1 the restart uses baseKind, the kind held before the mission.
        if (this.mode == 1) {
            kind = baseKind;
        }
        // duelWins counts the generals beaten. Example: 24 beaten records 24 in bestRecords[4] and adds
        // 4 chests for the generals beyond 20.
        if (this.mode == 7) {
            bestRecords[4] = duelWins;
            if (duelWins > 20) {
                fireCount += duelWins - 20;
            }
        }
        // loadMap runs first, so findExitIndex and the spawn point come from the reloaded tables.
        loadMap(currentMap);
        startSide = findExitIndex();
        switchPlayerUnit(kind, spawnX, spawnY, 0);
        // The event goes back to the one saved when the mission or duel began.
        currentEvent = resumeEvent;
        timerEntry = 0;
        missionState = 0;
        loadScene(startSide);
        player.action = 0;
        player.frame = 0;
        // The horse gauge and kill count start over for the restart.
        horseStamina = 0;
        horseStaminaMax = 0;
        enemiesKilled = 0;
        // Modes 1 and 7 restart through beginLoadScript. Other modes return straight to state 22.
        if (mode != 1 && mode != 7) {
            setState(22, 2);
            return;
        }
        beginLoadScript(1);
    }

    private void onCongratulationsKey(int key) {
        if (key == 6) {
            setState(27, 2);
        }
    }

    private void onPauseMenuKey(int key) {
        // Keys 0 and 1 move the cursor with wrapping, and each row is 50 pixels below the last,
        // starting at y 90.
        if (key == 0) {
            if (--pauseMenuCursor < 0) {
                pauseMenuCursor = (byte) (pauseMenuEntries.length - 1);
            }
            uiSprites[0].setup(27, 0, halfWidth, 90 + pauseMenuCursor * 50, -1, 0, 1);
            return;
        }
        if (key == 1) {
            if (++pauseMenuCursor >= pauseMenuEntries.length) {
                pauseMenuCursor = 0;
            }
            uiSprites[0].setup(27, 0, halfWidth, 90 + pauseMenuCursor * 50, -1, 0, 1);
            return;
        }
        if (key != 5 && key != 4) {
            if (key == 6) {
                setState(pauseMenuEntries[1], 2);
            }
            return;
        }
        // Keys 4 and 5 act on the highlighted entry.
        switch (pauseMenuEntries[pauseMenuCursor]) {
            case 3:
                // Leaving to the title saves first. The energy purchase effect ends there.
                saveGame();
                hasSavedGame = true;
                beginLoadScript(2);
                unlimitedEnergy = 0;
                return;
            case 34:
                advanceOrPrompt();
                return;
            default:
                setState(pauseMenuEntries[pauseMenuCursor], 2);
                return;
        }
    }

    private void onGameKey(int key) {
        switch (key) {
            // Key 5 opens the field menu and key 6 the pause menu; both do nothing during the
            // opening battle.
            case 5:
                if (bombs > 0) {
                    updateMenuLayout();
                    return;
                }
                break;
            case 6:
                if (bombs > 0) {
                    initObjects();
                    return;
                }
                break;
            case 10:
                return;
            // Toggles between a kind and kind + 3 using player.mode. It needs an equipped, unlocked
            // horse, is blocked in mode 1, and is blocked when player.state is above 1.
            case 12:
                if (mode == 1) {
                    return;
                }
                if (player.state > 1) {
                    return;
                }
                if (equippedHorse < 0) {
                    enqueueCommand(24);
                    return;
                }
                if (equippedHorse >= 0 && horseFled[equippedHorse] != 0) {
                    enqueueCommand(24);
                    return;
                }
                if (player.mode == 0) {
                    switchPlayerUnit(savedPlayerKind - 3, player.posX, player.posY, 1);
                    return;
                }
                switchPlayerUnit(player.kind + 3, player.posX, player.posY, 1);
                return;
            case 14:
                // Key 14 offers the full-gear purchase, but only after the unlock purchase, on
                // later maps, and outside a hint.
                if (savedValues[4] == 0 && isReadyToAdvance()) {
                    advanceOrPrompt();
                }
                break;
            default:
                break;
        }
    }

    private void showResults() {
        // Opens the results screen and sets the reward step.
        openResults();
    }

    private void openResults() {
        // The reward screen starts with no experience pending and phase 4, which stepRound ignores
        // until onRewardKey sets a real phase.
        setState(31, 2);
        moveTarget = -1;
        phase = 4;
    }

    /**
     * A non-negative reward is an item id. A negative reward is a value, stored as a positive
     * moveTarget.
     */
    private void onRewardKey(int key) {
        if (key == 5 || key == 4) {
            // Mission data is dropped once the reward is taken; the next task loads its own.
            missionState = 0;
            counters = null;
            conditionTargets = null;
            taskConditions = null;
            newItemSkill = 0;
            if (taskReward >= 0) {
                // An item reward is prepared and shown. phase 2 stores it on the next key, and
                // actionFlag 2 keeps it from using up a roll.
                prepareItem(taskReward);
                actionFlag = 2;
                showRewardScreen();
                phase = 2;
                return;
            }
            // Negative rewards are experience, granted as moveTarget when the next scene settles.
            moveTarget = -taskReward;
            // Any extra rolls are offered before moving on.
            if (fireCount > 0) {
                phase = 3;
                actionFlag = 0;
                showRewardScreen();
                return;
            }
            phase = 0;
            advanceTurn();
        }
    }

    /**
     * Ids 0-8 are weapons, 9-17 are armor and 18-26 are horses. The index is rebased per table, so
     * id 12 reads armor row 3. Weapons leave newItemSecondStat as it was. This is only called with reward
     * >= 0.
     */
    private void prepareItem(int id) {
        // The id goes into newItemId and is rebased for its table below, so it must be 0 to 26.
        this.newItemId = (byte) id;
        int index = this.newItemId;
        if (id < 9) {
            newItemCategory = 0;
            // The main stat sits 40% of the way through the row's range, so a reward item is
            // always the same.
            newItemMainStat = blend(GameData.s1Data[index * GameData.weaponStride + 1], GameData.s1Data[index * GameData.weaponStride + 2]);
            queueWeaponNotice();
            return;
        }
        if (id >= 9 && id < 18) {
            index -= 9;
            newItemMainStat = blend(GameData.s2Data[index * GameData.armorStride + 1], GameData.s2Data[index * GameData.armorStride + 2]);
            newItemSecondStat = blend(GameData.s2Data[index * GameData.armorStride + 3], GameData.s2Data[index * GameData.armorStride + 4]);
            newItemCategory = 1;
            queueArmorNotice();
            return;
        }
        if (id >= 18 && id < 27) {
            index -= 18;
            newItemCategory = 2;
            newItemMainStat = blend(GameData.s3Data[index * GameData.horseStride + 1], GameData.s3Data[index * GameData.horseStride + 2]);
            newItemSecondStat = blend(GameData.s3Data[index * GameData.horseStride + 3], GameData.s3Data[index * GameData.horseStride + 4]);
            queueHorseNotice();
        }
    }

    /**
     * Points selectedSlots at a free slot only for the storeItem call, then restores the equipped
     * choice. If no slot is free, it shows the notice for category + 3 instead.
     */
    private void addItem() {
        // A full category opens the equip screen in store mode (category + 3), so the player can
        // replace or discard an item.
        byte slot;
        if ((slot = (byte) findSlot(newItemCategory)) == -1) {
            initHeroState(newItemCategory + 3);
            return;
        }
        byte current = selectedSlots[newItemCategory];
        selectedSlots[newItemCategory] = slot;
        storeItem(newItemCategory);
        selectedSlots[newItemCategory] = current;
    }

    // Value 40% of the way from low to high.
    private static int blend(int low, int high) {
        // The division truncates toward zero: low 10 and high 20 give 14, while 10 and 13 give 11.
        return low + (high - low) * 40 / 100;
    }

    private int findSlot(int category) {
        // Returns the first empty slot in the category, or -1 when all ten are full or the
        // category is unknown.
        switch (category) {
            case 0:
                return indexOf(slot0Ids, -1);
            case 1:
                return indexOf(buffTypes, -1);
            case 2:
                return indexOf(itemFlags, -1);
            default:
                return -1;
        }
    }

    private static int indexOf(byte[] values, int value) {
        // Linear search, returning the first match or -1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Progress restarts from resumeEvent and then moves by taskSide, by timerState, or by 1.
     * Both step counts are single-use and reset to -1.
     */
    private void advanceTurn() {
        // Progress restarts from resumeEvent, and notices from the finished step are cleared.
        currentEvent = resumeEvent;
        clearCommands();
        if (taskSide > 0) {
            currentEvent += taskSide;
            taskSide = -1;
            setState(22, 2);
            return;
        }
        if (timerState > 0) {
            currentEvent += timerState;
            timerState = -1;
        } else {
            currentEvent++;
        }
        // Reaching endEvent records damage taken as a percent of current hp. exitTimer then makes
        // updateFrame close the stage.
        if (currentEvent == endEvent) {
            // player.hp must be non-zero here, or the division throws.
            damagePercent = damageTaken * 100 / player.hp;
            exitTimer = 1;
            stayMounted = 0;
        }
        // A timed mission reloads the map at its exit scene, then either starts over through load
        // script 1 or keeps the mission reward path.
        if (timerEntry > 0) {
            timerEntry = -1;
            // kind is captured before player.kind is overwritten in mode 1, so switchPlayerUnit receives
            // the earlier kind.
            byte kind = player.kind;
            if (mode == 1) {
                player.kind = baseKind;
            }
            if (missionState == 3) {
                missionState = 0;
            }
            loadMap(currentMap);
            startSide = findExitIndex();
            switchPlayerUnit(kind, spawnX, spawnY, 0);
            loadScene(startSide);
            // With missionFromTask 0, the stage goes back to phase 1 and progress is reset again,
            // bypassing the hint.
            if (missionFromTask == 0) {
                beginLoadScript(1);
                currentEvent = resumeEvent;
                return;
            }
            // A task mission's reward is used up here.
            taskReward = -1;
        } else {
            // Otherwise the player goes to the exit scene of the current map with the same kind.
            startSide = findExitIndex();
            loadScene(startSide);
            switchPlayerUnit(player.kind, spawnX, spawnY, 0);
            player.posX = spawnX;
            player.posY = spawnY;
        }
        // isPaused holds back the tip for the next advance only. It is cleared below on the
        // following pass.
        if (savedValues[3] == 0 && !isPaused) {
            // From level 18, while the level purchase is not yet owned, the purchase screen is
            // offered before returning to the field.
            if (attackCount >= 18) {
                startLevel(3);
                isPaused = true;
                return;
            }
            setState(22, 2);
            return;
        }
        setState(22, 2);
        isPaused = false;
    }

    private void onMainMenuKey(int key) {
        // Keys are ignored while the list slides.
        if (menuScrolling) {
            return;
        }
        switch (key) {
            case 0:
                // Moving up keeps the cursor at 0 or above. When the row would go above the top,
                // the list scrolls down by one and slides.
                if (--menuCursor < 0) {
                    menuCursor = 0;
                }
                menuCursorRow--;
                if (menuCursorRow < 0) {
                    menuCursorRow = 0;
                    if (menuScroll != menuCursor - menuCursorRow) {
                        menuScroll = (byte) (menuCursor - menuCursorRow);
                        setCursorTarget(0, -5);
                    }
                }
                uiSprites[0].setup(27, 0, halfWidth, 90 + menuCursorRow * 50, -1, 0, 1);
                return;
            case 1:
                // Moving down stops at the last entry. Past row 3 the list scrolls, so entry 4 at
                // row 3 gives menuScroll 1.
                if (++menuCursor >= mainMenuEntries.length) {
                    menuCursor = (byte) (mainMenuEntries.length - 1);
                }
                menuCursorRow++;
                if (menuCursorRow > 3) {
                    menuCursorRow = 3;
                    if (menuScroll != menuCursor - menuCursorRow) {
                        menuScroll = (byte) (menuCursor - menuCursorRow);
                        setCursorTarget(0, 5);
                    }
                }
                uiSprites[0].setup(27, 0, halfWidth, 90 + menuCursorRow * 50, -1, 0, 1);
                return;
            case 4:
            case 5:
                switch (mainMenuEntries[menuCursor]) {
                    case -1:
                        screen.stop();
                        return;
                    case 5:
                        // Without a save, the new game skips the story prompt, since
                        // handleOption(4) with choice 0 starts the story at once.
                        if (!hasSavedGame) {
                            openingDialogPending = 1;
                            setState(mainMenuEntries[menuCursor], 2);
                            setState(5, 2);
                            confirmChoice = 0;
                            handleOption(4);
                            return;
                        }
                        storyPlaying = 0;
                        setState(5, 2);
                        return;
                    case 7:
                        loadHelp();
                        return;
                    case 22:
                        // Continue offers the unlock purchase when it is not owned and an event is
                        // active. Without a save it shows command 0 instead.
                        if (savedValues[0] == 0 && currentEvent >= 0) {
                            startLevel(0);
                            return;
                        }
                        if (!hasSavedGame) {
                            enqueueCommand(0);
                            return;
                        }
                        openingDialogPending = 0;
                        enterFight();
                        return;
                    default:
                        setState(mainMenuEntries[menuCursor], 2);
                        return;
                }
            case 6:
                // Key 6 goes back to the title screen behind a transition.
                setState(3, 0);
                break;
            default:
                break;
        }
    }

    private void onTitleKey(int key) {
        // Only key 4 leaves the title screen.
        if (key == 4) {
            resetMainMenu();
            openMainMenu();
        }
    }

    private void openMainMenu() {
        // Picture 0 is freed on entering the menu, and the three menu sprites are made again.
        screen.unloadImage(0);
        setState(4, 2);
        uiSprites = new Actor[3];
        for (int i = 0; i < uiSprites.length; i++) {
            uiSprites[i] = new Actor();
        }
        uiSprites[0].setup(27, 0, halfWidth, 90 + menuCursorRow * 50, -1, 0, 1);
        // Actor 0 is the moving cursor. Sprites 1 and 2 are fixed at y 50 and y 270.
        uiSprites[1].setup(27, 2, halfWidth, 50, -1, 0, 1);
        uiSprites[2].setup(27, 4, halfWidth, 270, -1, 0, 1);
    }

    private void resetMainMenu() {
        // With a save, the cursor starts on entry 1 (continue).
        menuCursor = 0;
        menuCursorRow = 0;
        if (hasSavedGame) {
            menuCursor = 1;
            menuCursorRow = 1;
        }
        menuScroll = 0;
        menuDrawnScroll = 0;
    }

    private void onSoundPromptKey(int key) {
        // At step 0, keys 4 and 5 turn music on at step 4 and play the title track. Key 6 starts
        // the intro silently.
        if (introStep == 0) {
            if (key == 5 || key == 4) {
                musicOn = true;
                musicVolume = 4;
                startIntro();
                mlistData[2] = mlistData[3];
                musicId = mlistData[2];
                loadMusic(musicId);
                playMusic();
                return;
            }
            if (key == 6) {
                musicVolume = 0;
                musicOn = false;
                startIntro();
                return;
            }
        } else if (introStep > 1 && key == 14) {
            initGameplay();
        }
    }

    private void startIntro() {
        // The intro scene uses map 1 for its backdrop. It starts at step 1 with one sprite.
        loadMap(1);
        introStep = 1;
        introTicks = 0;
        uiSprites = new Actor[1];
        uiSprites[0] = new Actor();
        uiSprites[0].setup(0, 34, 0, 0, -1, 0, 0);
    }

    /**
     * Writes state directly, bypassing setState's transition guard and previousScene bookkeeping.
     */
    private void initGameplay() {
        // Intro pictures are freed before loading starts.
        for (int i = 0; i < initSpriteIds.length; i++) {
            unloadPicture(initSpriteIds[i]);
        }
        flags = 0;
        currentScene = 1;
        // The save store is prepared before initArrays sets the defaults that loadGame then
        // overwrites from the record.
        initRecordStore();
        initRecordStore2();
        initArrays();
        loadGame();
        screen.collectGarbage();
    }

    // Mode 0 queues the state behind a transition; other modes switch at once.
    private void setState(int newState, int mode) {
        // Requests during a transition are dropped, not queued.
        if (transitionPhase > 0) {
            return;
        }
        score = -1;
        if (mode == 0) {
            pendingScene = (byte) newState;
            transitionFrame = 0;
            transitionPhase = 1;
            return;
        }
        // State 9 is never recorded as previousScene.
        if (currentScene != 9) {
            previousScene = currentScene;
        }
        currentScene = (byte) newState;
        flags = 0;
        // Entering a scene listed in musicScenes asks updateAudioState to choose the track again.
        if (containsByte(currentScene, musicScenes)) {
            musicUpdatePending = true;
        }
    }

    /**
     * Only acts at transition phase 2 and then moves the transition to phase 3. Leaving
     * resumeScene does not overwrite previousScene. An interruption (9) stays, and its key 5 goes
     * to the pending state.
     */
    private void applyPendingState() {
        if (transitionPhase == 2) {
            if (currentScene == 9) {
                resumeScene = pendingScene;
            } else if (pendingScene != currentScene) {
                if (currentScene != resumeScene) {
                    previousScene = currentScene;
                }
                currentScene = pendingScene;
            }
            transitionPhase = 3;
            flags = 0;
            if (containsByte(currentScene, musicScenes)) {
                musicUpdatePending = true;
            }
        }
    }

    private void loadMusic(int track) {
        // Track -1 only stops music. Track 99 plays file 0. With music off nothing is loaded.
        if (track == -1) {
            stopPlayer();
            return;
        }
        if (!musicOn) {
            return;
        }
        try {
            if (track == 99) {
                track = 0;
            }
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("/data/mid/" + track + ".mid");
            // The old player is closed before the new one is made, so only one exists at a time.
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
                screen.collectGarbage();
            }
            musicPlayer = Manager.createPlayer(resourceAsStream, "audio/midi");
            musicPlayer.realize();
            volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
            // Volume is set from musicVolume at once, so a new track plays at the chosen level.
            volumeControl.setLevel(musicVolume * 10);
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    private void playMusic() {
        try {
            if (musicOn) {
                // Loop count -1 repeats the track forever. Any exception leaves the music silent.
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void dispatchAction() {
        // Dead players and unsettled scenes take no key.
        if (player.hp > 0 && actionReady) {
            // player.level is the combo step: 1 at rest, 2..4 during or right after the first three
            // attacks (states 2..4, then 15..17), 0 otherwise.
            player.level = player.state <= 1 ? 1 : player.state <= 4 ? player.state
                    : player.state >= 15 && player.state <= 17 ? player.state - 13 : 0;
            // Mode 1 scenes read keys through handleRunnerKey and the other modes through
            // handleHeroKey.
            if (mode != 1) {
                handleHeroKey(score);
                return;
            }
            handleRunnerKey(score);
            return;
        }
    }

    private void handleHeroKey(int key) {
        switch (key) {
            // -1 means no key; setState also writes it. The idle action depends on player.state.
            case -1:
                if (player.state == 2) {
                    player.action = 15;
                    break;
                }
                if (player.state == 3) {
                    player.action = 16;
                    break;
                }
                if (player.state == 4) {
                    player.action = 17;
                    break;
                }
                player.action = 0;
                break;
            case 0:
                // Keys 0 and 1 move along y: moveDir 1 toward smaller y, moveDir 3 toward larger
                // y.
                player.action = 1;
                player.moveDir = 1;
                break;
            case 1:
                player.action = 1;
                player.moveDir = 3;
                break;
            case 2:
                // Key 2 faces left (facing 1, moveDir 0). A second press while walking with charge
                // switches to kind 6, and pressing it as kind 6 while facing right switches back
                // with action 21.
                prevFacing = player.facing;
                if (player.state <= 1) {
                    player.facing = 1;
                }
                player.action = 1;
                if (player.mode == 0 && !inCamp) {
                    if (prevFacing == 1) {
                        if (player.kind != 6 && player.state == 1 && player.charge > 0) {
                            savedPlayerKind = player.kind;
                            switchPlayerUnit(6, player.posX, player.posY, 1);
                        }
                    } else if (player.kind == 6) {
                        switchPlayerUnit(savedPlayerKind, player.posX, player.posY, 1);
                        player.facing = 0;
                        player.action = 21;
                        break;
                    }
                }
                player.moveDir = 0;
                break;
            case 3:
                // Key 3 mirrors key 2 for the right: facing 0, moveDir 2.
                prevFacing = player.facing;
                if (player.state <= 1) {
                    player.facing = 0;
                }
                player.action = 1;
                if (player.mode == 0 && !inCamp) {
                    if (prevFacing == 0) {
                        if (player.kind != 6 && player.state == 1 && player.charge > 0) {
                            savedPlayerKind = player.kind;
                            switchPlayerUnit(6, player.posX, player.posY, 1);
                        }
                    } else if (player.kind == 6) {
                        switchPlayerUnit(savedPlayerKind, player.posX, player.posY, 1);
                        player.facing = 1;
                        player.action = 21;
                        break;
                    }
                }
                player.moveDir = 2;
                break;
            case 4:
                // In camp, key 4 talks to the post the player stands at. Without the unlock
                // purchase it offers that first.
                if (inCamp && activePost >= 0 && exitTimer == 0) {
                    if (savedValues[0] == 0 && currentEvent >= 0) {
                        startLevel(0);
                        return;
                    }
                    useCampPost(campPostInfo[activePost][0]);
                    break;
                }
                // Outside camp, key 4 attacks with the action for the current combo step.
                player.action = attackActions[player.level];
                break;
            case 10:
                if (mode == 7) {
                    return;
                }
                mapKeyHeld = 1;
                break;
            case 11:
                // State 6 cannot chain into another skill.
                if (player.state == 6) {
                    player.action = 0;
                    return;
                }
                if (player.kind <= 9) {
                    player.action = skillActions[player.level];
                } else {
                    player.action = highKindSkillActions[player.level];
                }
                // Action 6 needs energy; when useEnergy refuses, the key does nothing.
                if (player.action == 6 && !useEnergy()) {
                    player.action = 0;
                }
                break;
            case 12:
            case 14:
                break;
            case 13:
                // No special attack starts during a time stop.
                if (timeStopOwner >= 0) {
                    return;
                }
                if (player.mode == 0 && player.kind == 6) {
                    switchPlayerUnit(savedPlayerKind, player.posX, player.posY, 1);
                }
                // A full second gauge spends both gauges on action 11. A full main gauge spends
                // only itself on action 10, and the second gauge's value moves into it.
                if (reserveGauge == 1000) {
                    player.action = 11;
                    reserveGauge = 0;
                    energyGauge = 0;
                    specialAttackLevel = 2;
                    player.state = 1;
                    animateActor(player, -1);
                    break;
                }
                if (energyGauge == 1000) {
                    player.action = 10;
                    energyGauge = reserveGauge;
                    reserveGauge = 0;
                    specialAttackLevel = 1;
                    player.state = 1;
                    animateActor(player, -1);
                    break;
                }
                player.action = 0;
                break;
            default:
                player.action = 0;
                break;
        }
        // Keeps mapKeyHeld only while key 10 repeats. The early returns above skip this reset.
        if (key != 10) {
            mapKeyHeld = 0;
        }
    }

    private void handleRunnerKey(int key) {
        switch (key) {
            // Every move key adds player.speed to posX. Keys 0 and 1 add the full speed only while
            // state is 1 or lower, and keys 2 and 3 always add half.
            case 0:
                if (player.state <= 1) {
                    player.posX += player.speed;
                }
                player.action = 1;
                player.moveDir = 1;
                return;
            case 1:
                if (player.state <= 1) {
                    player.posX += player.speed;
                }
                player.action = 1;
                player.moveDir = 3;
                return;
            case 2:
                player.posX += player.speed >> 1;
                player.action = 1;
                player.moveDir = 0;
                return;
            case 3:
                player.action = 1;
                player.posX += player.speed >> 1;
                player.moveDir = 2;
                return;
            case 4:
                // Mode 1 attacks use the same combo table as other modes.
                player.action = attackActions[player.level];
                return;
            default:
                player.action = 0;
                return;
        }
    }

    private static byte find(int value, byte[] values) {
        // Returns the first index holding value, or -1.
        for (int i = 0; i < values.length; i++) {
            if (value == values[i]) {
                return (byte) i;
            }
        }
        return -1;
    }


    public static int abs(int value)
    {
        // abs(Integer.MIN_VALUE) gives Integer.MIN_VALUE, because the negation overflows.
        if(value < 0)
            value *= -1;
        return value;
    }

    private void updateEnemyAi()
    {
        // Player bounds are refreshed even before the scene settles, but enemies wait for
        // actionReady and 20 scene ticks.
        if (!player.alive) {
            return;
        }

        computeBounds(player);

        if ((!actionReady) || (sceneTicks < 20)) {
            return;
        }

        int distX = 0;
        int distY = 0;
        int rand = 0;

        for (int i = 0; i < enemies.length; i++) {
            // Dying actors (action 14) and dead ones are skipped.
            if ((enemies[i].action != 14) && (enemies[i].alive))
            {
                computeBounds(enemies[i]);

                // Only enemies[0] checks the task triggers in checkTrigger.
                if (i == 0) {
                    checkTrigger(enemies[i]);
                }

                distX = abs(enemies[i].posX - player.posX);
                distY = abs(enemies[i].posY - player.posY);
                // One random roll per enemy per tick is shared by every choice below.
                rand = randomRange(0, 100);

                if (mode == 1) {
                    assignMovement(enemies[i], i, distX, distY, rand);
                } else {
                    // Idle enemies turn to face the player when its hit box lies wholly to one
                    // side.
                    if (enemies[i].state <= 1) {
                        if (enemies[i].hitLeft > player.posX) {
                            enemies[i].facing = 1;
                        } else if (enemies[i].hitRight < player.posX) {
                            enemies[i].facing = 0;
                        }
                    }

                    if (enemies[i].stance == 4) {
                        enemies[i].action = 0;
                    } else {
                        if (enemies[i].stateTimer < 0) {
                            enemies[i].aiState = 0;
                        }

                        // For the first 10 ticks after a scene switch enemies are reset to state
                        // 0, except those reeling from a thrown item (state 11).
                        if ((flags < 10) && (enemies[i].aiState != 11)) {
                            enemies[i].aiState = 0;
                        }

                        // An entering actor keeps approaching (state 1) until its hit box reaches
                        // the arena.
                        if (enemies[i].entering) {
                            if (intersects(new int[] { arenaLeft, arenaTop, arenaRight, arenaBottom }, enemies[i].hitBox())) {
                                enemies[i].entering = false;
                            }
                            enemies[i].aiState = 1;
                        }

                        if (specialAttackLevel == 0) {
                            chooseGeneralAiState(enemies[i], distX, distY, rand);
                        }

                        runStateMachine(enemies[i], i, distX, distY, rand);
                    }
                }
            }
        }
    }

    private static void chooseGeneralAiState(Actor actor, int distX, int distY, int rand) {
        // Only rank 3 enemies choose here, and only when their timer has run out or after a
        // knock-down.
        if (actor.rank != 3) {
            return;
        }

        // A general that was knocked down (action 12 or 20) and is no longer hurt picks state 19.
        if ((actor.hurtCount == 0) && ((actor.previousAction == 12) || (actor.previousAction == 20))) {
            actor.aiState = 19;
            return;
        }

        if (actor.stateTimer < 0)
        {
            actor.aiState = 0;

            // Each character has its own odds: 6 acts on rolls under 60, 7 under 60 with 21 below
            // 20, and 8 under 70 with 21 below 40.
            switch (actor.character) {
            case 6:
                if (rand >= 60) {
                    return;
                }
                // A close foe in line gets state 17. A far foe still in line gets 18. Character 6
                // with distY 3 and distX 90 fails the first test and gets 18.
                if (distY < 6) {
                    if (distX < 60) {
                        actor.aiState = 17;
                        return;
                    }
                }
                if (distY < 4) {
                    if (distX < 60) {
                        return;
                    }
                    actor.aiState = 18;
                }
                return;
            case 7:
                if (rand >= 60)
                    return;
                if (rand < 20) {
                    actor.aiState = 21;
                    return;
                }
                if (distY < 6) {
                    if (distX < 80) {
                        actor.aiState = 17;
                        return;
                    }
                }
                if (distY < 4) {
                    if (distX < 80) {
                        return;
                    }
                    actor.aiState = 18;
                }
                return;
            case 8:
                if (rand >= 70) {
                    return;
                }
                if (rand < 40) {
                    actor.aiState = 21;
                    return;
                }
                if (distY < 6) {
                    if (distX < 80) {
                        actor.aiState = 17;
                        return;
                    }
                }
                if (distY < 4) {
                    if (distX < 80) {
                        return;
                    }
                    actor.aiState = 18;
                }
            }
        }
    }

    private void assignMovement(Actor actor, int index, int distX, int distY, int rand)
    {
        // Ranks 2 and up roam. Ranks 0 and 1 only face left and wait for the range check.
        if (actor.rank >= 2) {
            if (actor.hp <= 0) {
                // Action 14 removes the actor from updateEnemyAi's loop.
                actor.action = 14;
                return;
            }

            actor.facing = 0;
            // A hurt roamer not in state 13 picks state 9. A roamer whose timer ran out draws a
            // state from 13 to 16 for 20 ticks.
            if ((actor.hurtCount > 0) && (actor.state != 13))
                actor.aiState = 9;
            else if (actor.stateTimer < 0) {
                actor.aiState = ((byte)randomRange(13, 4));
                actor.stateTimer = 20;
            } else {
                // A close roamer attacks 10% of the time. Otherwise it is turned back when it
                // leaves the screen and moved directly, and no action is set this tick.
                if ((rand < 10) && (distX < 30) && (distY < 20)) {
                    actor.aiState = 6;
                } else {
                    if (actor.posX + offsetX < 0) {
                        actor.aiState = 14;
                    }
                    if (actor.posX + offsetX > width) {
                        actor.aiState = 13;
                    }
                    // States 14 and 16 move 10 right, others 5 left. State 15 also moves up 5, and
                    // state 13 down 5.
                    if ((actor.aiState == 14) || (actor.aiState == 16)) {
                        actor.posX += 10;
                    } else {
                        actor.posX -= 5;
                    }
                    if (actor.aiState == 15) {
                        actor.posY -= 5;
                    }
                    else if (actor.aiState == 13) {
                        actor.posY += 5;
                    }
                    return;
                }
            }
        } else {
            actor.facing = 1;
        }

        computeBounds(actor);

        enterStateIfInRange(actor, distX, distY, rand);

        // Every state from 0 to 5 becomes idle state 5.
        if (actor.aiState <= 5) {
            actor.aiState = 5;
        }
        switch (actor.aiState)
        {
        case 5:
            if (actor.rank < 2) {
                actor.action = 0;
                return;
            }
            // Ranks 2 and 3 in state 5 fall through to action 21. Ranks above 3 set no action.
            if ((actor.rank != 2) && (actor.rank != 3)) break;
        case 16:
            actor.action = 21;
            return;
        case 6:
            chooseAttackAction(actor);
            return;
        case 7:
            actor.action = 20;
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 8:
            actor.action = 18;
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 9:
            actor.action = 13;
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 10:
            actor.action = 22;
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 11:
            // A thrown unit is pushed 0, 3, 5 or 7 in x and away from the player's row in y.
            byte[] offsets = { 0, 3, 5, 7 };
            actor.pushX = offsets[randomRange(0, 4)];
            actor.pushY = ((byte)((player.posY > actor.posY ? -1 : 1) * offsets[randomRange(0, 4)]));
            actor.action = 12;
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 12:
            actor.action = 21;
            return;
        case 13:
            actor.action = 21;
            return;
        case 14:
            actor.action = 21;
            return;
        case 15:
            actor.action = 21;
        }
    }

    private void runStateMachine(Actor actor, int index, int distX, int distY, int rand)
    {
        if (actor.entering) {
            if (intersects(new int[] { arenaLeft, arenaTop, arenaRight, arenaBottom }, actor.hitBox())) {
                actor.entering = false;
            }
            actor.aiState = 1;
        }
        // States that only set an action (7 to 11 and 19 to 21) break to the common tail, which
        // sets state 2 for 10 ticks.
        switch (actor.aiState) {
        case 0:
            // Picks the next state from the actor's row in aiStateChoices and keeps it for 20
            // ticks.
            actor.aiState = aiStateChoices[actor.id][nextRandom() % aiStateChoices[actor.id].length];
            actor.stateTimer = 20;
            return;
        case 1:
            // State 1 walks toward the player until the hit boxes overlap in x. Range or timeout
            // ends it.
            actor.action = 1;
            if (actor.hitLeft > player.hitRight) actor.moveDir = 0;
            else if (actor.hitRight < player.hitLeft) {
                actor.moveDir = 2;
            }
            enterStateIfInRange(actor, distX, distY, rand);
            // Any action other than walking means the range check fired, so the actor idles in
            // state 5 for 30 ticks.
            if (actor.action != 1) {
                actor.aiState = 5;
                actor.stateTimer = 30;
            }
            if (actor.stateTimer <= 0) {
                actor.aiState = 0;
            }
            return;
        case 2:
            // State 2 lines up with the player's row, moving while more than 6 away, and then
            // switches to state 1.
            actor.action = 1;
            if (actor.posY - player.posY > 6) actor.moveDir = 1;
            else if (player.posY - actor.posY > 6) actor.moveDir = 3;
            else if (abs(actor.posY - player.posY) < 6) {
                actor.aiState = 1;
            }
            enterStateIfInRange(actor, distX, distY, rand);
            if (actor.action != 1) {
                actor.aiState = 5;
                actor.stateTimer = 30;
            }
            if (actor.stateTimer <= 0) {
                actor.aiState = 0;
            }
            return;
        case 5:
            actor.action = 0;
            // State 5 idles until its timer runs out, then draws again.
            if (actor.aiState == 5) {
                if (actor.stateTimer <= 0) {
                    actor.aiState = 0;
                }
            }
            return;
        case 6:
            // chooseAttackAction sets stateTimer to 0, so this always drops to idle state 5 for 30 ticks.
            chooseAttackAction(actor);
            if (actor.stateTimer <= 0) {
                actor.aiState = 5;
                actor.stateTimer = 30;
            }
            return;
        case 7:
            actor.action = 20;
            break;
        case 8:
            actor.action = 18;
            break;
        case 9:
            actor.action = 13;
            break;
        case 10:
            actor.action = 22;
            break;
        case 11:
            byte[] offsets = { 0, 3, 5, 7 };
            actor.pushX = offsets[randomRange(0, 4)];
            actor.pushY = ((byte)((player.posY > actor.posY ? -1 : 1) * offsets[randomRange(0, 4)]));
            actor.action = 12;
            break;
        case 17:
            // Character 6 picks action 2 or 3, and the others use action 2.
            if (actor.character == 6)
                actor.action = randomRange(2, 2);
            else {
                actor.action = 2;
            }
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 18:
            // Character 6 uses action 4, character 7 action 3, and character 8 action 3 or 4.
            if (actor.character == 6)
                actor.action = 4;
            else if (actor.character == 7)
                actor.action = 3;
            else if (actor.character == 8)
                actor.action = randomRange(3, 2);
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 19:
            actor.action = 7;
            break;
        case 20:
            actor.action = 6;
            break;
        case 21:
            // Character 7 uses action 3 and character 8 action 3 or 4. Other characters keep the
            // action they had.
            if (actor.character == 7) {
                actor.action = 3;
                break;
            }
            if (actor.character == 8) {
                actor.action = randomRange(3, 2);
            }
            break;
        default:
            return;
        }
        actor.aiState = 2;
        actor.stateTimer = 10;
    }

    private void chooseAttackAction(Actor actor)
    {
        switch (actor.rank) {
        case 0:
        case 1:
            // attackLevelThresholds is indexed by chainLevel, so chainLevel must stay 0..9; from level 3 on
            // every entry is -1 and any non-negative level attacks.
            if (actor.level > attackLevelThresholds[chainLevel]) {
                actor.action = 2;
            }
            if (actor.character == 4) {
                actor.action = randomRange(2, 2);
            }
            break;
        case 2:
            actor.action = 2;
            if (actor.character == 4) {
                actor.action = randomRange(2, 2);
            }
            break;
        case 3:
            // Generals use action 2, 3 or 4 at random.
            actor.action = randomRange(2, 3);
            break;
        default:
            break;
        }

        // Zeroing the timer lets runStateMachine state 6 drop to idle on the same tick.
        actor.stateTimer = 0;
    }

    private void enterStateIfInRange(Actor actor, int distX, int distY, int rand)
    {
        // attackRanges rows are per kind, X range then Y range, so kind must be 0..8. Kind 3 enters
        // state 6 with 40% chance inside 120 by 6.
        if ((rand < 40) && (distX < attackRanges[actor.character][0]) && (distY < attackRanges[actor.character][1]))
            actor.aiState = 6;
    }

    private void computeBounds(Actor actor)
    {
        if (!actor.alive) {
            return;
        }

        int i = actor.frame * 4;

        // Facing 1 mirrors the box in x: posX 100 with a box of -10 to 20 gives hitLeft 80 and
        // hitRight 110.
        if (actor.facing == 0) {
            actor.attackLeft = (actor.posX + GameData.npcTable1[actor.id][i]);
            actor.attackRight = (actor.posX + GameData.npcTable1[actor.id][(i + 2)]);
            actor.hitLeft = (actor.posX + GameData.npcTable0[actor.id][i]);
            actor.hitRight = (actor.posX + GameData.npcTable0[actor.id][(i + 2)]);
        } else {
            actor.hitLeft = (actor.posX - GameData.npcTable0[actor.id][(i + 2)]);
            actor.hitRight = (actor.posX - GameData.npcTable0[actor.id][i]);
            actor.attackLeft = (actor.posX - GameData.npcTable1[actor.id][(i + 2)]);
            actor.attackRight = (actor.posX - GameData.npcTable1[actor.id][i]);
        }

        actor.hitTop = (actor.posY + GameData.npcTable0[actor.id][(i + 1)]);
        actor.hitBottom = (actor.posY + GameData.npcTable0[actor.id][(i + 3)]);
        actor.attackTop = (actor.posY + GameData.npcTable1[actor.id][(i + 1)]);
        actor.attackBottom = (actor.posY + GameData.npcTable1[actor.id][(i + 3)]);

        // Stance 4 zeroes both boxes vertically, so hasHitBox and hasAttackBox come out false and
        // the actor can neither hit nor be hit.
        if (actor.stance == 4) {
            actor.hitBottom = (actor.hitTop = actor.attackBottom = actor.attackTop = 0);
        }

        // An actor counts as visible within 32 pixels outside the screen. Collision checks skip
        // invisible enemies.
        actor.visible = rectContains(actor.posX + offsetX, actor.posY + offsetY, -32, -32, width + 32, height + 32);

        actor.hasAttackBox = ((actor.attackTop != actor.attackBottom) && (actor.attackLeft != actor.attackRight));
        actor.hasHitBox = ((actor.hitLeft != actor.hitRight) && (actor.hitTop != actor.hitBottom));
    }

    private void updateCamera() {
        if (mode != 1) {
            // Mode 1 owns offsetX through its own scrolling in animateActor.
            offsetX = (halfWidth - player.posX);
        }
        offsetY = (baseY - player.posY);

        // Offsets stay between the minimums minOffsetX or minOffsetY and 0; halfWidth 120 with player X 50
        // gives 70, clamped to 0.
        if (offsetX > 0) {
            offsetX = 0;
        }
        if (offsetY > 0) {
            offsetY = 0;
        }

        if (offsetX < minOffsetX) {
            offsetX = minOffsetX;
        }
        if (offsetY < minOffsetY) {
            offsetY = minOffsetY;
        }

        // Actors animate after the camera moves, so their positions are clamped against the new
        // view.
        updatePlayer();
        updateEnemyList();
    }

    private void updatePlayer() {
        // The player animates every tick. The owner -1 makes time stops and mode 1 scrolling
        // apply.
        animateActor(player, -1);

        clampToBounds(player);

        updateActivePost();

        // At 20% hp or less the player gains 6 energy per tick.
        if (player.hpPercent <= 20) {
            addEnergy(6);
        }
        rechargeHorseStamina();

        tickComboTimer();
    }

    private void updateActivePost()
    {
        if (!inCamp) {
            return;
        }

        // Runs setupTask(57) at most once per time openingDialogPending is set to 1, since it is cleared
        // first.
        if ((openingDialogPending == 1) && (flags > 20)) {
            // The opening dialog waits until the scene has run 20 ticks.
            openingDialogPending = 0;
            setupTask(57);
        }

        byte index = -1;

        // Each pair is a point with a 30 by 20 trigger box around it; the pair index also selects
        // campPostOpen and campPosts, both of length 3.
        for (int i = 0; i < campPostInfo.length; i++)
        {

            if ((rectsOverlap(player.hitLeft, player.hitTop, player.hitRight, player.hitBottom, campPostInfo[i][1] - 15,
                    campPostInfo[i][2] - 10, campPostInfo[i][1] + 15,
                    campPostInfo[i][2] + 10)) && (campPostOpen[i] > 0))
            {
                index = (byte) i;

                // Staying at the same post does nothing more this tick.
                if (i == activePost) {
                    break;
                }
                // Moving to a new pair replaces the marker 60 above its point and switches that
                // post to frame 6 + 2i; leaving all pairs switches it back to 5 + 2i.
                if (postMarkerSlot >= 0) {
                    // Only one marker exists at a time; the old one is flagged dead.
                    slots[2][postMarkerSlot].dead = true;
                }
                postMarkerSlot = findFreeSlot(2);

                initItem(2, postMarkerSlot, 26, 31, campPostInfo[i][1], -60 +
                        campPostInfo[i][2], -1, 0);

                activePost = index;
                campPosts[activePost].setup(27, 6 + activePost * 2,
                        campPosts[activePost].posX, campPosts[activePost].posY, -1, 0, 2);

                // Re-running setup resets value, so it is copied back from spawnData.
                campPosts[activePost].value = GameData.spawnData[(10 + activePost * 3)];
                break;
            }
        }

        // Leaving every post removes the marker and returns the post to its closed frame.
        if ((index == -1) && (postMarkerSlot != -1)) {
            slots[2][postMarkerSlot].dead = true;

            campPosts[activePost].setup(27, 5 + activePost * 2,
                    campPosts[activePost].posX, campPosts[activePost].posY, -1, 0, 2);

            campPosts[activePost].value = GameData.spawnData[(10 + activePost * 3)];

            postMarkerSlot = -1;

            activePost = -1;
        }
    }

    private void animateActor(Actor actor, int owner)
    {
        if (!actor.alive) {
            return;
        }

        // While timeStopTimer is set, only the actor whose index equals timeStopOwner animates; the
        // player's owner is -1, so the player moves only when timeStopOwner is -1.
        if ((timeStopTimer >= 0) && (timeStopOwner != owner))
        {
            return;
        }

        // A hurt actor plays its hurt variant of the current action.
        if (actor.hurtCount > 0) {
            actor.playHurt(actor.action);
        } else {
            actor.play(actor.action);
        }
        if (owner < 0)
        {
            if (mode == 1) {
                actor.facing = 0;

                // Mode 1 scrolls by itself: offsetX drops 8 per tick while the player lives and
                // wraps to 0 once it reaches minOffsetX.
                if (offsetX <= minOffsetX) {
                    offsetX = 0;
                    focusIndex = -1;
                    updatePhase();
                    // When the scroll wraps, updatePhase advances the battle and the player moves
                    // back by the same scene span, so the view stays continuous.
                    actor.posX = actor.posX - sceneWidth + width;
                }

                if (actor.hp > 0) {
                    offsetX -= 8;
                }

                // The player is kept within the visible span: a posX left of the view moves to
                // -offsetX.
                if (-actor.posX > offsetX) {
                    actor.posX = (-offsetX);
                }
                if (-actor.posX < offsetX - width) {
                    actor.posX = (width - offsetX);
                }
                if (offsetX < minOffsetX)
                    offsetX = minOffsetX;
            }
        }
        else if ((missionState == 1) && (actor.rank <= 1) && (actor.frameTick == 0)) {
            // In missions, each new action of an enemy of rank 0 or 1 counts toward kind 10.
            countMatch(10, actor.action);
        }

        // spawn every event scheduled for the current frame
        while ((actor.nextEvent >= 0) && (actor.frameTick == actor.nextEvent)) {
            // Each scheduled event spawns an effect into pool 2. A full pool reuses slot 0,
            // because findFreeSlot falls back to it.
            byte slot = findFreeSlot(2);

            int[] params = actor.spawnParams();

            applyParams(2, slot, params);
            if (skipTable[actor.state] != 1) {
                actor.effectSlot = -1;
            }

            // Effect kinds 24 and above are commands run by runScriptAction. The effect's own slot
            // stays in use.
            if (slots[2][slot].kind >= 24) {
                runScriptAction(actor, owner, slots[2][slot].kind, params[4]);
            }
            else if (slots[2][slot].kind == 0) {
                params = actor.spawnParams();

                params[1] = randomRange(2, 2);
                params[3] -= 25;
                params[6] = 0;

                slot = findFreeSlot(2);

                if (actor.effectSlot >= 0) {
                    slot = actor.effectSlot;
                }
                applyParams(2, slot, params);

                actor.effectSlot = slot;
            }

            // An effect with a target becomes a damaging pool 1 item. Player-owned items carry 0
            // damage here, and collideItem adds the hero's strike instead.
            if (slots[2][slot].target >= 0) {
                slots[2][slot].alive = false;

                byte hitSlot = findFreeSlot(1);

                applyParams(1, hitSlot, actor.spawnParams());
                if (owner < 0)
                    slots[1][hitSlot].value = 0;
                else {
                    slots[1][hitSlot].value = lookupDamage(owner, owner, 0);
                }

                // amount holds the owner index, so collideItem skips the actor that fired it.
                slots[1][hitSlot].amount = owner;
            }
            actor.eventIndex += 1;

            // Events come from aebData, 5 values per row, with the frame in column 0.
            if (actor.eventIndex >= actor.eventCount) {
                actor.nextEvent = -1;
            } else {
                actor.nextEvent = GameData.aebData[(actor.eventIndex * 5)];
            }
        }
    }

    private void updateEnemyList()
    {
        for (int i = 0; i < enemies.length; i++) {
            // Death handling runs before animateActor, which then returns at once for the now-dead
            // actor.
            if (updateDyingEnemy(enemies[i])) {
                if (i == 0) {
                    // When the first enemy dies, the next task trigger fires.
                    tryAdvance();
                }
                enemies[i].alive = false;

                if (enemies[i].rank == 3) {
                    generalsLeft -= 1;
                }

                // A low-rank enemy may be placed again at a random entrance while the respawn
                // budget lasts.
                spawnRandomUnit(enemies[i], i);

                if (i == focusIndex) {
                    focusIndex = -1;
                }
                if (mode == 7) {
                    // Each duel win brings the next foe at once.
                    duelWins += 1;

                    setupBossFight();
                }

            }

            animateActor(enemies[i], i);

            clampToBounds(enemies[i]);
        }
    }

    private void clampToBounds(Actor actor)
    {
        // Entering actors may stand outside the arena until they reach it.
        if (actor.entering) {
            return;
        }
        if (actor.posX < arenaLeft) {
            actor.posX = arenaLeft;
        }
        if (actor.posY < arenaTop) {
            actor.posY = arenaTop;
        }
        if (actor.posX > arenaRight) {
            actor.posX = arenaRight;
        }
        if (actor.posY > arenaBottom)
            actor.posY = arenaBottom;
    }

    private void updateCombat()
    {
        int j;
        int i;

        // Mode 1 strikes scene objects without rewriting sceneObjects, so struck objects come back
        // when the scene is entered again.
        if (mode == 1)
        {
            checkRunnerCollisions();

            for (j = 0; j < slotCounts[0]; j++) {
                if (slotInUse[0][j] <= 0)
                    continue;
                strikeSceneObject(j);
            }
            collideBlockingObjects();
        }
        else {
            checkFieldCollisions();

            // The current scene's rows are rebuilt from live pool 0 objects, sized by the pool's
            // used count.
            sceneObjects[currentSide] = null;
            // The row count is read from the entry just past the per-slot counts, so slotInUse[0]
            // needs at least slotCounts[0] + 1 entries.
            sceneObjects[currentSide] = new short[slotInUse[0][slotCounts[0]]][4];

            j = 0;

            for (i = 0; i < slotCounts[0]; i++) {
                if (slotInUse[0][i] > 0) {
                    if (strikeSceneObject(i) >= 0) {
                        sceneObjects[currentSide][j][0] = slots[0][i].kind;

                        sceneObjects[currentSide][j][1] = (short) slots[0][i].posX;

                        sceneObjects[currentSide][j][2] = (short) slots[0][i].posY;

                        // A kept object writes its kind, position and frame, and j advances. An
                        // object reporting -1 only marks row j, which the next kept object may
                        // overwrite.
                        sceneObjects[currentSide][j++][3] = slots[0][i].frame;
                    } else {
                        sceneObjects[currentSide][j][0] = -1;
                    }
                }
            }

            // Blocking objects push the player after the strike pass.
            collideBlockingObjects();
        }
    }

    private void checkRunnerCollisions()
    {
        int anyHit = 0;
        int target = -1;

        for (int i = 0; i < enemies.length; i++) {
            if ((!enemies[i].alive) || (!enemies[i].visible)) {
                continue;
            }
            if ((player.hasAttackBox) && (enemies[i].hasHitBox) &&
                    (intersects(player.attackBox(), enemies[i].hitBox())))
            {
                // The focus goes to the highest-rank enemy struck, with later enemies winning
                // ties.
                if ((target == -1) || (enemies[i].rank >= enemies[target].rank)) {
                    target = i;
                }

                anyHit = 1;
                enemies[i].damage = lookupDamage(-1, i, -1);
                // An idle player (state 1 or lower) deals 1. Against ranks 2 and up, continue
                // skips the rest of this enemy's checks, including its own attack, for this tick.
                if (player.state <= 1) {
                    enemies[i].damage = 1;
                    if (enemies[i].rank >= 2) {
                        continue;
                    }
                }

                // A roll under attackChance replaces the damage with the critical value and shows
                // it.
                if (randomRange(0, 100) < attackChance) {
                    enemies[i].damage = lookupDamage(-1, i, 0);

                    addFloatingText(enemies[i].damage, enemies[i].posX, enemies[i].posY - 40);
                }

                enemies[i].hp -= enemies[i].damage;

                // impactLevel must return 0..4 to index enemyHitStates.
                enemies[i].aiState = enemyHitStates[impactLevel(player, enemies[i])];

                enemies[i].hurtCount++;

                anyHit = 1;
                target = i;

                // Each landed hit raises the combo and may show a rank banner.
                checkRankUp();
            }

            // An enemy's attack box hurts the player unless the invincibility timer runs.
            if ((!enemies[i].hasAttackBox) || (!player.hasHitBox) ||
                    (!intersects(enemies[i].attackBox(), player.hitBox())) || (invincibleTimer >= 0))
                continue;
            player.action = 13;
            hitsTaken += 1;

            if (hitsTaken > 2) {
                hitsTaken = 0;
                player.action = alternateStateTable[impactLevel(enemies[i], player)];
            }

            // The hit reaction plays at once, so the next check sees the new state.
            animateActor(player, -1);

            player.hp -= lookupDamage(i, i, 0);

            anyHit = 1;
            target = i;

            // Taking a hit adds 100 energy and drains 30 horse stamina.
            addEnergy(100);
            spendHorseStamina(30);
        }

        if (anyHit != 0) {
            if (combo > maxCombo) {
                maxCombo = combo;
            }
            comboTimeout = 60;
            comboHitTimer = 3;

            // The camera shakes for three ticks when anything hit this tick and no shake is
            // already running.
            startFieldShake(2);

            focusIndex = target;

            addEnergy(40);
            if ((missionState == 1) && (specialAttackLevel == 0))
                countMatch(5, player.state);
        }
    }


    private void checkFieldCollisions() {
        // Resolves hits both ways outside mode 1. Then, if any hit landed, it refreshes the combo,
        // gains energy and counts the mission state.
        int hit = 0;
        int target = -1;

        for (int index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].alive && this.enemies[index].visible) {
                if (this.player.hasAttackBox && this.enemies[index].hasHitBox && intersects(this.player.attackBox(), this.enemies[index].hitBox())) {
                    if (target < 0 || this.enemies[index].rank >= this.enemies[target].rank) {
                        target = index;
                    }

                    hit = 1;
                    this.enemies[index].damage = this.lookupDamage(-1, index, -1);
                    // Only an attacking player (state above 1) against a living enemy can crit.
                    // Every other contact deals 1.
                    if (this.player.state > 1 && this.enemies[index].hp > 0) {
                        if (randomRange(0, 100) < attackChance) {
                            this.enemies[index].damage = this.lookupDamage(-1, index, 0);
                            this.addFloatingText(this.enemies[index].damage, this.enemies[index].posX, this.enemies[index].posY - 40);
                        }
                    } else {
                        this.enemies[index].damage = 1;
                    }

                    this.enemies[index].hp -= this.enemies[index].damage;
                    // The impactLevel result indexes the five-entry enemyHitStates, so it must stay
                    // within 0..4.
                    this.enemies[index].aiState = this.enemyHitStates[this.impactLevel(this.player, this.enemies[index])];
                    ++this.enemies[index].hurtCount;
                    this.checkRankUp();
                }

                // The player is hurt only while bombs is positive, and invincibility is not
                // checked here.
                if (this.enemies[index].hasAttackBox && this.player.hasHitBox && intersects(this.enemies[index].attackBox(), this.player.hitBox()) && bombs > 0) {
                    target = index;
                    this.player.action = 13;
                    ++hitsTaken;
                    if (hitsTaken > 2) {
                        hitsTaken = 0;
                        this.player.action = alternateStateTable[this.impactLevel(this.enemies[index], this.player)];
                    }

                    this.animateActor(this.player, -1);
                    // The player turns to face the enemy that hit it.
                    this.player.facing = (byte) ((this.enemies[index].facing + 1) % 2);
                    this.player.damage = this.lookupDamage(index, index, 0);
                    this.player.hp -= this.player.damage;
                    // damageTaken feeds the stage's damage percent.
                    damageTaken += this.player.damage;
                    hit = 1;
                    this.addEnergy(100);
                    this.spendHorseStamina(30);
                }
            }
        }

        if (hit != 0) {
            // Only the player's own attacks shake the camera here.
            if (this.player.state > 1) {
                this.startFieldShake(2);
            }

            if (this.combo > this.maxCombo) {
                this.maxCombo = this.combo;
            }

            this.comboTimeout = 60;
            this.comboHitTimer = 3;
            this.focusIndex = target;
            this.addEnergy(40);
            if (this.missionState == 1 && this.specialAttackLevel == 0) {
                this.countMatch(5, this.player.state);
            }
        }
    }

    /**
     * A negative attacker reads heroCritDamage for variant 0 and heroHitDamage otherwise. Any other
     * attacker reads enemyHitDamage. All three are indexed by enemy id, so ids must stay below 25.
     */
    private int lookupDamage(int attacker, int enemyIndex, int variant) {
        // Enemy damage ignores attacker, and the enemy id picks the row.
        if (attacker < 0) {
            return variant == 0 ? this.heroCritDamage[this.enemies[enemyIndex].id] : this.heroHitDamage[this.enemies[enemyIndex].id];
        } else {
            return this.enemyHitDamage[this.enemies[enemyIndex].id];
        }
    }

    private byte impactLevel(final Actor attacker, final Actor defender) {
        // The stronger of the attack level and the guard level decides the reaction.
        return (byte) maxOf(GameData.attackLevel(attacker.character, attacker.state),
                GameData.guardLevel(defender.character, defender.state, defender.id));
    }

    private static int maxOf(int first, int second) {
        return first >= second ? first : second;
    }

    private void onPlayerDeath() {
        this.tickPlayerDeath();
    }

    private void tickPlayerDeath() {
        // The first dead tick plays action 12 and starts the timer. Later ticks play action 14,
        // and the timer does not run while the state is 12.
        if (this.player.hp <= 0) {
            if (this.player.deathTimer == this.player.deathTimerStart) {
                this.player.action = 12;
                --this.player.deathTimer;
            } else {
                if (this.player.state != 12) {
                    --this.player.deathTimer;
                }

                this.player.action = 14;
                if (this.player.deathTimer <= 0) {
                    // When the timer runs out, the revive purchase is offered.
                    this.startLevel(1);
                }
            }
        }
    }

    private boolean updateDyingEnemy(final Actor actor) {
        // killed makes the kill rewards run once per death.
        if (actor.hp <= 0 && actor.killed == 0) {
            actor.killed = 1;
            this.addProgress(killExp[actor.id]);
            ++enemiesKilled;
            // Each milestone also requires the previous one's killMilestone, so messages 0..3 appear in
            // order at 50, 100, 200 and 500 kills.
            if (enemiesKilled == 50 && killMilestone == -1) {
                this.setMessage(0);
            } else if (enemiesKilled == 100 && killMilestone == 0) {
                this.setMessage(1);
            } else if (enemiesKilled == 200 && killMilestone == 1) {
                this.setMessage(2);
            } else if (enemiesKilled == 500 && killMilestone == 2) {
                this.setMessage(3);
            }

            // A general with a reward starts countdown scene 20.
            if (actor.rank == 3 && actor.reward > 0) {
                ++generalsKilled;
                this.startCountdown();
            }

            // Missions count the kill by character, rank and kind - 1.
            if (this.missionState == 1) {
                this.tallyEvent(1, actor.character);
                this.tallyEvent(2, actor.rank);
                this.tallyEvent(8, actor.kind - 1);
            }
        }

        // A killed actor that is not hurt starts dying. States marked 1 in skipTable first finish
        // their animation.
        if (actor.killed > 0 && actor.hurtCount == 0 && skipTable[actor.action] == 0) {
            if (skipTable[actor.state] != 1) {
                actor.dying = 1;
                actor.action = 12;
            } else {
                actor.dying = 0;
                if (actor.frame + 1 >= actor.frameCount) {
                    actor.dying = 1;
                }
            }
        }

        if (actor.dying == 1) {
            // The first dying tick picks the death action and rolls the drops. There is always one
            // roll, another with finalStageCleared, another with extraDropSkill, and a fourth with
            // both.
            if (actor.deathTimer == actor.deathTimerStart) {
                if (actor.state != 12 && actor.state != 20) {
                    actor.action = 12;
                } else {
                    actor.action = 14;
                }

                // Duels drop nothing.
                if (this.mode != 7) {
                    // drops land beside the actor, stepping toward the player
                    int posX = actor.posX;
                    this.spawnRandomItem(actor.rank, posX, actor.posY, actor.facing, this.killExp[actor.id] * 3);
                    if (finalStageCleared > 0) {
                        posX += this.player.posX - actor.posX > 0 ? 20 : -20;
                        this.spawnRandomItem(actor.rank, posX, actor.posY, actor.facing, this.killExp[actor.id] * 3);
                    }

                    if (extraDropSkill > 0) {
                        posX += this.player.posX - actor.posX > 0 ? 20 : -20;
                        this.spawnRandomItem(actor.rank, posX, actor.posY, actor.facing, this.killExp[actor.id] * 3);
                        if (finalStageCleared > 0) {
                            posX += this.player.posX - actor.posX > 0 ? 20 : -20;
                            this.spawnRandomItem(actor.rank, posX, actor.posY, actor.facing, this.killExp[actor.id] * 3);
                        }
                    }
                }

                --actor.deathTimer;
            }

            // After the first tick the actor plays action 14 unless it is knocked down.
            if (actor.action != 12 && actor.action != 20) {
                actor.action = 14;
                --actor.deathTimer;
            }

            // The actor is removed once its timer passes below 0.
            return actor.deathTimer < 0;
        } else {
            return false;
        }
    }

    // keeps the draw list ordered by y
    private void addSprite(final Actor sprite) {
        // Equal y values go before the ones already listed: with y 10 and 30 listed, adding 20
        // inserts it at index 1.
        drawListSize = activeSprites.size();
        if (drawListSize == 0) {
            activeSprites.addElement(sprite);
        } else if (((Actor) activeSprites.elementAt(drawListSize - 1)).posY < sprite.posY) {
            activeSprites.addElement(sprite);
        } else {
            for (int i = 0; i < drawListSize; ++i) {
                if (((Actor) activeSprites.elementAt(i)).posY >= sprite.posY) {
                    activeSprites.insertElementAt(sprite, i);
                    return;
                }
            }
        }
    }

    private void addSpritesOfType(int type) {
        // Pools with no used slots are skipped entirely.
        if (countActive(type) > 0) {
            for (int i = 0; i < slotCounts[type]; ++i) {
                // A nonzero slotInUse entry marks an occupied slot. slotInUse[type] must have at
                // least slotCounts[type] entries.
                if (slotInUse[type][i] != 0) {
                    this.addSprite(slots[type][i]);
                }
            }
        }
    }

    private void addCampPostSprites() {
        for (int i = 0; i < campPosts.length; ++i) {
            // Only open posts are drawn.
            if (campPostOpen[i] > 0)
                this.addSprite(campPosts[i]);
        }
    }

    private void addAllSprites(final Vector vector) {
        // Effects are appended unsorted after every actor, so they draw on top.
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            activeSprites.addElement(vector.elementAt(i));
        }
    }

    private void rebuildSpriteList() {
        activeSprites.removeAllElements();
        // the player blinks while the invincibleTimer runs
        if (invincibleTimer >= 0) {
            --invincibleTimer;
            // While the invincibleTimer runs, the player enters the list only when either low bit of
            // flags is set. The invincibleTimer stops at -1.
            if ((flags & 3) != 0) {
                this.addSprite(player);
            }
        } else {
            this.addSprite(player);
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].alive && enemies[i].visible) {
                    this.addSprite(enemies[i]);
                }
            }
        }

        // Type 2 slots are never put in the list. Camp posts join only while inCamp is set.
        this.addSpritesOfType(0);
        this.addSpritesOfType(1);
        if (inCamp)
            this.addCampPostSprites();
        this.addSpritesOfType(3);
        this.addAllSprites(midEffects);
    }

    /**
     * Runs the field's per-tick bookkeeping after combat: mission end checks, the end countdown,
     * timers, pool updates, pickups, regen, hints and the stage exit.
     */
    private void updateFrame() {
        if (bombs == 0) {
            // Command 34 is queued once, when energyGauge is exactly 1000. specialTipShown blocks
            // repeats.
            if (specialTipShown == 0 && energyGauge == 1000) {
                enqueueCommand(34);
                specialTipShown = 1;
            }

            // During the opening battle the mission is won as soon as the enemies are cleared.
            if (missionState != 2 && enemiesCleared()) {
                missionState = 2;
                delayFrames = baseDelay;
            }
        }

        this.tickMessage();
        this.applyHpRegen();
        // Exits are checked before mission rules, so a scene change this tick is seen by
        // evaluateScript.
        this.checkScriptTriggers();
        // evaluateScript may set missionState. 2 starts the win countdown, and 3 stops input and
        // shows command 8.
        if (missionState == 1) {
            this.evaluateScript();
            if (missionState == 2) {
                delayFrames = baseDelay;
            }

            if (missionState == 3) {
                delayFrames = baseDelay;
                canAct = false;
                enqueueCommand(8);
            }
        }

        if (delayFrames >= 0) {
            --delayFrames;
            if (delayFrames == 40 && missionState == 2) {
                enqueueCommand(7);
                canAct = false;
                updateRefillGauges();
            }

            if (delayFrames == 0) {
                // The opening battle ends through load script 5, back to a fresh stage list, and
                // is saved.
                if (bombs == 0) {
                    this.beginLoadScript(5);
                    inPickMode = 0;
                    currentStage = 0;
                    stageListTop = 0;
                    bombs = 1;
                    saveGame();
                    return;
                }

                if (missionState == 3) {
                    // A lost mission reloads the map at its exit, puts the player back, and shows
                    // command 3.
                    byte restartKind = player.character;
                    // A pending taskHasMission restarts with savedPlayerKind instead of the current
                    // character. In mode 1 it also restores baseKind.
                    if (taskHasMission > 0) {
                        taskHasMission = -1;
                        if (mode == 1) {
                            player.character = baseKind;
                        }

                        restartKind = savedPlayerKind;
                    }

                    this.loadMap(currentMap);
                    currentEvent = resumeEvent;
                    missionState = 0;
                    startSide = findExitIndex();
                    loadScene(startSide);
                    this.switchPlayerUnit(restartKind, spawnX, spawnY, 0);
                    enqueueCommand(3);
                    // Without missionFromTask the queue is cleared and stage 1 starts, skipping this
                    // frame's updates.
                    if (missionFromTask == 0) {
                        this.clearCommands();
                        this.beginLoadScript(1);
                        return;
                    }
                } else if (missionState == 2) {
                    // A won mission opens the results screen.
                    this.showResults();
                }
            }
        }

        if (timeStopTimer >= 0) {
            --timeStopTimer;
        }

        this.tickFloatingTexts();
        updateAll(backMapObjects);
        updateAll(frontMapObjects);
        this.updateKindOneItems();
        this.updateSceneObjects();
        this.updateKindThreeItems();
        this.sortTypeItems();
        this.updateSceneSprites();
        this.updateCampPosts();
        this.collectItems();
        this.applyGaugeRegen();
        this.tickPickupNotice();
        this.tickRank();
        this.tickCooldownC();
        this.checkHints();
        // When the special attack animation ends, it is counted for the mission and cleared. A
        // kind 5 target of 10 also counts state 11 as a match for state 10.
        if (specialAttackLevel > 0 && (player.state == 11 || player.state == 10) && player.frame + 1 >= player.frameCount) {
            if (missionState == 1) {
                this.countMatch(5, player.state);
                if (conditionTargets[5] == 10 && player.state == 11) {
                    this.countMatch(5, conditionTargets[5]);
                }
            }

            specialAttackLevel = 0;
            this.applyBonus();
            // unlimitedEnergy refills both timers regardless of refillGauges.
            if (unlimitedEnergy > 0) {
                reserveGauge = 1000;
                energyGauge = 1000;
            }
        }

        // The stage exit waits for any pausing notice and for the scene to settle.
        if (exitTimer > 0 && noticePaused <= 0 && !sceneStarted) {
            this.clearCommands();
            this.enqueueCommand(6);
            this.completeArea();
            exitTimer = -1;
        }
    }

    private void updateRefillGauges() {
        // refillGauges is 1 only when equippedWeapon points into weaponSkills and that entry is exactly
        // 32.
        refillGauges = (byte) (equippedWeapon >= 0 && weaponSkills[equippedWeapon] == 32 ? 1 : 0);
    }

    private void applyBonus() {
        // Fills both gauges when the equipped weapon grants refills.
        if (refillGauges > 0) {
            reserveGauge = 1000;
            energyGauge = 1000;
        }
    }

    static private void updateBounds(final Actor sprite) {
        // Same box math as computeBounds for pooled actors, without the visibility test or
        // hasHitBox.
        int base = sprite.frame * 4;
        if (sprite.facing == 0) {
            sprite.attackLeft = sprite.posX + GameData.npcTable1[sprite.id][base];
            sprite.attackRight = sprite.posX + GameData.npcTable1[sprite.id][base + 2];
            sprite.hitLeft = sprite.posX + GameData.npcTable0[sprite.id][base];
            sprite.hitRight = sprite.posX + GameData.npcTable0[sprite.id][base + 2];
        } else {
            sprite.hitLeft = sprite.posX - GameData.npcTable0[sprite.id][base + 2];
            sprite.hitRight = sprite.posX - GameData.npcTable0[sprite.id][base + 0];
            sprite.attackLeft = sprite.posX - GameData.npcTable1[sprite.id][base + 2];
            sprite.attackRight = sprite.posX - GameData.npcTable1[sprite.id][base + 0];
        }

        sprite.hitTop = sprite.posY + GameData.npcTable0[sprite.id][base + 1];
        sprite.hitBottom = sprite.posY + GameData.npcTable0[sprite.id][base + 3];
        sprite.attackTop = sprite.posY + GameData.npcTable1[sprite.id][base + 1];
        sprite.attackBottom = sprite.posY + GameData.npcTable1[sprite.id][base + 3];
        sprite.hasAttackBox = sprite.attackTop != sprite.attackBottom && sprite.attackLeft != sprite.attackRight;
    }

    static private void updateAll(final Actor[] sprites) {
        // A null array is skipped.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].update();
            }
        }
    }

    private void loadPicture(int id) {
        // Both helpers hand the id straight to the screen.
        screen.loadPicture(id);
    }

    private void unloadPicture(int id) {
        screen.unloadImage(id);
    }

    private static boolean rectContains(int x, int y, int left, int top, int right, int bottom) {
        // Edges count as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    static public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Edges that only touch do not overlap.
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    private static boolean intersects(int[] a, int[] b) {
        // Arrays are left, top, right, bottom, and edges that only touch do not intersect.
        return a[0] < b[2] && a[2] > b[0] && a[1] < b[3] && a[3] > b[1];
    }

    private static boolean containsByte(byte value, byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        for (int i = 0; i < bytes.length; ++i) {
            if (value == bytes[i]) {
                return true;
            }
        }
        return false;
    }

    private void resetForNewRecord() {
        // Defaults are used when the save store is first created.
        initArrays();
    }

    private void loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("glue5", true);
            // getRecordSize throws when record 1 does not exist, so a first run keeps the defaults
            // and the exception is ignored.
            recordStore.getRecordSize(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(stream);
            this.readState(dis);
            // finalStageCleared comes from the last stage's clear count. loadGame only sets it,
            // never clears it.
            if (clearedStages[clearedStages.length - 1] > 0) {
                finalStageCleared = 1;
            }
            dis.close();
            stream.close();
        } catch (Exception ex) {
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private void initRecordStore() {
        try {
            recordStore = RecordStore.openRecordStore("glue5", true);
            // A new store gets a placeholder record 1, then the defaults are written over it.
            if (recordStore.getNumRecords() <= 0) {
                final byte[] initial = new byte[1];
                initial[0] = 0;
                recordStore.addRecord(initial, 0, initial.length);
                this.resetForNewRecord();
                this.saveGame();
            } else {
                this.hasSavedGame = true;
            }
        } catch (Exception ex) {
            System.out.println("rms_Init_Record have error." + ex.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private void saveGame() {
        try {
            // setRecord needs record 1 to exist, which initRecordStore provides.
            recordStore = RecordStore.openRecordStore("glue5", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            this.writeState(dos);
            byte[] array = stream.toByteArray();
            recordStore.setRecord(1, array, 0, array.length);
            dos.close();
            stream.close();

        } catch (Exception ex) {
            System.out.println("rms_Write_RMS have error." + ex.toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private static int nextRandom() {
        // Non-negative except for Integer.MIN_VALUE, which abs leaves negative.
        return abs(random.nextInt());
    }

    public static int randomRange(int min, int range) {
        // The result runs from min to min + range - 1: randomRange(13, 4) gives 13 to 16. A range
        // of 0 throws ArithmeticException.
        return min + nextRandom() % range;
    }

    // reads a UTF-8 resource and splits it into lines, dropping the character before each line break
    private String[] readTextLines(String path) {
        String text = "";
        InputStream in = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        final byte[] array = new byte[10240];
        try {
            int read = 0;

            in = getClass().getResourceAsStream(path);
            if (in != null) {
                // The whole resource is read before decoding, so a multi-byte character split
                // across reads decodes correctly.
                while ((read = in.read(array)) > 0) {
                    dos.write(array, 0, read);
                }
                text = new String(baos.toByteArray(), "UTF-8");
                in.close();
            }
            dos.close();
            baos.close();
        } catch (Exception ex) {
            System.out.println("getTextByUTF Error:" + ex.toString());
        }
        final Vector vector = new Vector();
        int i = 0;
        // Each line is cut just before the character preceding the next newline, and the newline
        // stays at the start of the next line until the loop below strips it: "ab\r\ncd" gives
        // "ab" and "cd".
        for (int pos = text.indexOf("\n", 1); pos != -1; pos = text.indexOf("\n", i + 1)) {
            vector.addElement(text.substring(i, pos - 1));
            i = pos;
        }

        vector.addElement(text.substring(i, text.length()));
        final String[] lines = new String[vector.size()];
        for (int n = 0; n < lines.length; ++n) {
            lines[n] = (String) vector.elementAt(n);
            if (lines[n].length() != 0) {
                if (lines[n].charAt(0) == '\n') {
                    lines[n] = lines[n].substring(1);
                }
            }
        }

        return lines;
    }

    private void updateMenuLayout() {
        // categoryCount is the number of selectable entries: 4 normally, only the first in mode 1 or while
        // a bonus runs.
        categoryCount = 4;
        if (mode == 1) {
            categoryCount = 1;
        }

        if (specialAttackLevel > 0) {
            categoryCount = 1;
        }

        if (categoryCursor >= categoryStates.length) {
            categoryCursor = 0;
        }

        this.setState(19, 2);
        if (categoryCount == 1) {
            categoryCursor = 0;
        }
    }

    private void onFieldMenuKey(int i) {
        // Keys 4 and 5 open the highlighted entry and key 6 returns to the field.
        switch (i) {
            // Keys 2 and 3 move the cursor and wrap within the categoryCount entries.
            case 2: {
                --categoryCursor;
                if (categoryCursor < 0) {
                    categoryCursor = (byte) (categoryCount - 1);
                }
                break;
            }

            case 3: {
                ++categoryCursor;
                if (categoryCursor >= categoryCount) {
                    categoryCursor = 0;
                }
                break;
            }

            case 4:
            case 5: {
                switch (categoryStates[categoryCursor]) {
                    case 11: {
                        this.showCharacterInfo();
                        break;
                    }

                    // Entries after the first map to initHeroState indices 0, 1 and 2.
                    case 24: {
                        this.initHeroState(categoryCursor - 1);
                    }
                }
                break;
            }

            case 6: {
                this.closeFieldMenu();
                break;
            }
        }
    }

    private void closeFieldMenu() {
        this.setState(22, 2);
    }

    private void showCharacterInfo() {
        this.setState(11, 2);
    }

    private void onCharacterInfoKey(int i) {
        // Key 6 goes back to the field menu.
        switch (i) {
            // newsCursor cycles over three options, 0..2, wrapping at both ends.
            case 2: {
                --newsCursor;
                if (newsCursor < 0) {
                    newsCursor = 2;
                }
                break;
            }

            case 3: {
                ++newsCursor;
                if (newsCursor > 2) {
                    newsCursor = 0;
                }
                break;
            }

            case 6: {
                this.setState(19, 2);
                break;
            }
        }
    }


	private static int bonusForItem(int id) {
		// Weapon skill 27 gives 2 and 28 gives 1; these are the player unit tiers.
		int bonusX = 0;
		if (id == 27) {
			bonusX = 2;
		}
		if (id == 28) {
			bonusX = 1;
		}
		return bonusX;
	}

	/**
	 * Item 27 gives tier 2, item 28 gives tier 1, and any other item gives 0. An equipped horse
	 * adds 3. Mode 1 with stayMounted 0 applies the move a second time at the base tier.
	 */
	private void applyEquipment(int allowDismount) {
		// The unit is rebuilt keeping hp, and the sprite sets follow the equipped weapon and
		// horse.
		int tier = 0;
		if (this.equippedWeapon >= 0) {
			tier = bonusForItem(this.weaponSkills[this.equippedWeapon]);
		}
		if (this.equippedHorse >= 0) {
			this.switchPlayerUnit(tier + 3, this.player.posX, this.player.posY, 1);
		} else {
			this.switchPlayerUnit(tier, this.player.posX, this.player.posY, 1);
		}
		if (allowDismount == 1 && this.stayMounted == 0) {
			this.switchPlayerUnit(tier, this.player.posX, this.player.posY, 1);
		}
		byte animId = -1;
		if (this.equippedWeapon >= 0) {
			animId = this.slot0Ids[this.equippedWeapon];
		}
		int frame = -1;
		if (this.equippedHorse >= 0) {
			// The horse frame is its item flag minus 18.
			frame = this.itemFlags[this.equippedHorse] - 18;
		}
		// Horse stamina is refilled to the new horse's value.
		this.screen.updateSpriteSets(animId, frame);
		this.resetHorseStamina();
	}

	/**
	 * replacePrompt and discardPrompt are two yes/no prompts: -1 means closed, 0 or 1 is the highlighted
	 * option. Keys 2 and 3 toggle, key 4 acts only on option 0 and otherwise closes, and key 6
	 * closes. With no prompt open, key 4 asks first when heroState >= 3 and the item exists, and
	 * key 6 opens its prompt on option 1.
	 */
	private void onEquipKey(int key) {
		// An open prompt takes every key; otherwise keys move the list cursor first.
		if (this.replacePrompt >= 0) {
			switch (key) {
				case 2:
				case 3:
					this.replacePrompt = (byte) (this.replacePrompt == 0 ? 1 : 0);
					return;
				case 4:
					if (this.replacePrompt == 0) {
						this.useSkill();
						return;
					}
					this.replacePrompt = -1;
					return;
				case 6:
					this.replacePrompt = -1;
					return;
				default: {
					return;
				}
			}
	}	else if (this.discardPrompt >= 0) {
		switch (key) {
			case 2:
			case 3:
				this.discardPrompt = (byte) (this.discardPrompt == 0 ? 1 : 0);
				return;
			case 4:
				if (this.discardPrompt == 0) {
					this.endAction();
					return;
				}
				this.discardPrompt = -1;
				return;
			case 6:
				this.discardPrompt = -1;
				return;
			default: {
				return;
			}
		}
	}	else {
		this.moveCursor(key, this.equipCategory);
		switch (key) {
			case 4:
				// In store mode, keys 4 over an occupied slot ask first. Otherwise key 4 equips or
				// stores at once.
				if (this.heroState >= 3 && this.hasItem(this.equipCategory)) {
					if (this.replacePrompt < 0) {
						this.replacePrompt = 0;
						return;
					}
				} else {
					this.useSkill();
					return;
				}
				break;
			case 6:
				// Leaving store mode with an item still pending asks before throwing it away.
				if (this.heroState >= 3 && this.newItemId > 0 && this.discardPrompt < 0) {
					this.discardPrompt = 1;
					return;
				}
				this.endAction();
				break;
			default: {
				return;
			}
		}
	}
}

private void useSkill() {
	// Modes 0 to 2 equip. Modes 3 and up store the new item and leave the screen.
	if (this.heroState < 3) {
		this.selectSlot(this.equipCategory);
	} else {
		// For heroState 3 and above, a failed save stops here, so stayMounted is left unchanged.
		if (!this.storeItem(this.equipCategory)) {
			return;
		}
		this.endAction();
	}
	// Choosing in the horse category with a horse equipped keeps the player mounted.
	if (this.heroState % 3 == 2 && this.equippedHorse >= 0) {
		this.stayMounted = 1;
	}
}

private void initHeroState(int state) {
	this.heroState = (byte) state;
	// equipCategory is 0..2 for any non-negative state.
	this.equipCategory = (byte) (this.heroState % 3);
	this.setState(24, 2);
	// stayMounted 1 keeps the hero mounted when leaving, 0 puts him back on foot (mode 1).
	if (this.player.mode == 0) {
		this.stayMounted = 1;
	} else {
		this.stayMounted = 0;
	}

	this.replacePrompt = -1;
	this.discardPrompt = -1;
	this.hpBarLen = 5;
	this.maxFrames = 10;
	if (this.savedValues[2] == 0) {
		this.hpBarLen = 3;
		this.maxFrames = 3;
	}

}

private void endAction() {
	// Equipment applies on leaving. Store mode goes to the reward screen, or on to the next event
	// when no rolls remain.
	this.applyEquipment(1);
	if (this.heroState > 2) {
		this.setState(32, 2);
		if (this.fireCount <= 0) {
			this.advanceTurn();
			return;
		}
	} else {
		this.setState(19, 2);
	}

}

private void initObjects() {
	this.setState(18, 2);
	// Reset before setup, so uiSprites[0] starts at y 90. The three objects sit at y 90, 50 and 260.
	this.pauseMenuCursor = 0;
	this.uiSprites = new Actor[3];

	int i;
	for (i = 0; i < this.uiSprites.length; ++i) {
		this.uiSprites[i] = new Actor();
	}

	this.uiSprites[0].setup(27, 0, this.halfWidth, 90 + this.pauseMenuCursor * 50, -1, 0, 1);
	this.uiSprites[1].setup(27, 2, this.halfWidth, 50, -1, 0, 1);
	this.uiSprites[2].setup(27, 4, this.halfWidth, 260, -1, 0, 1);
}

private static void allocShortArrays(int count) {
	// Sized before any NPC file is read, so loadNpcRecord can fill by index.
	GameData.npcTable0 = new short[count][];
	GameData.npcTable1 = new short[count][];
	GameData.npcTable2 = new short[count][];
	GameData.npcTable3 = new short[count][];
	GameData.npcTable4 = new short[count][];
	GameData.npcTable5 = new short[count][];
}

private void loadNpcRecord(int index) {
	// The first four bytes give the file size, including themselves.
	byte[] header = new byte[4];
	DataInputStream stream;

	try {
		this.dataStream = this.getClass().getResourceAsStream("/data/npc/" + GameData.npcNames[index] + ".data");
		// the first four bytes hold the total size, header included
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readInt(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		return;
	}

	try {
		// Counts are stored negated and give frames: -3 gives three boxes of four shorts. Failed
		// reads leave later tables null.
		GameData.npcTable0[index] = new short[-stream.readShort() * 4];

		int i;
		for (i = 0; i < GameData.npcTable0[index].length; ++i) {
			GameData.npcTable0[index][i] = stream.readShort();
		}

		GameData.npcTable1[index] = new short[-stream.readShort() * 4];

		for (i = 0; i < GameData.npcTable1[index].length; ++i) {
			GameData.npcTable1[index][i] = stream.readShort();
		}

		GameData.npcTable2[index] = new short[-stream.readShort() * 5];

		for (i = 0; i < GameData.npcTable2[index].length; ++i) {
			GameData.npcTable2[index][i] = stream.readShort();
		}

		GameData.npcTable3[index] = new short[-stream.readShort()];

		for (i = 0; i < GameData.npcTable3[index].length; ++i) {
			GameData.npcTable3[index][i] = stream.readShort();
		}

		GameData.npcTable4[index] = new short[-stream.readShort() * 2];

		for (i = 0; i < GameData.npcTable4[index].length; ++i) {
			GameData.npcTable4[index][i] = stream.readShort();
		}

		GameData.npcTable5[index] = new short[-stream.readShort()];

		for (i = 0; i < GameData.npcTable5[index].length; ++i) {
			GameData.npcTable5[index][i] = stream.readShort();
		}
	} catch (IOException e) {
		// truncated data leaves the remaining tables unset
	}

}

public final short[][] loadOtherMap(int mapId) {
	// Returns rows of four shorts, or null when the file cannot be opened.
	byte[] header = new byte[4];
	DataInputStream stream;

	try {
		this.dataStream = this.getClass().getResourceAsStream("/data/other/m" + mapId + ".data");
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readInt(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}

	short[][] table = null;

	try {
		// The row count is stored negated.
		table = new short[-stream.readShort()][4];

		for (int row = 0; row < table.length; ++row) {
			for (int col = 0; col < table[row].length; ++col) {
				table[row][col] = stream.readShort();
			}
		}
	} catch (IOException e) {
		// keep whatever was read
	}

	screen.collectGarbage();
	return table;
}

private void loadUiData() {
	byte[] header = new byte[4];
	DataInputStream stream;
	GameData.uiData0 = null;

	try {
		this.dataStream = this.getClass().getResourceAsStream("/data/other/ui.data");
		this.dataStream.read(header);
		// Here the header is read as an int directly, and the table counts are plain ints, not
		// negated.
		byte[] body = new byte[(new DataInputStream(new ByteArrayInputStream(header))).readInt() - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		this.dataStream = null;
		return;
	}

	try {
		GameData.uiData0 = new short[stream.readInt()];

		int i;
		for (i = 0; i < GameData.uiData0.length; ++i) {
			GameData.uiData0[i] = stream.readShort();
		}

		GameData.uiData1 = new short[stream.readInt()];

		for (i = 0; i < GameData.uiData1.length; ++i) {
			GameData.uiData1[i] = stream.readShort();
		}
	} catch (IOException e) {
		// keep whatever was read
	}

}

/**
 * Moves one step per call toward menuScrollTarget, and clears menuScrolling on the call after arriving.
 * setCursorTarget(2, 5) takes three steps plus one call to clear.
 */
private void stepCursor() {
	// Called once per main menu tick.
	if (this.menuScrolling) {
		if (this.menuScrollStep > this.menuScrollTarget) {
			--this.menuScrollStep;
		} else if (this.menuScrollStep < this.menuScrollTarget) {
			++this.menuScrollStep;
		} else {
			this.menuScrolling = false;
		}
	}
}

private void setCursorTarget(int from, int to) {
	// Equal values start no animation.
	this.menuScrollStep = (byte) from;
	this.menuScrollTarget = (byte) to;
	this.menuScrolling = from != to;
}

private void updateUiSprites() {
	// Menu sprites freeze while the list slides.
	if (this.uiSprites != null && !this.menuScrolling) {
		for (int i = 0; i < this.uiSprites.length; ++i) {
			this.uiSprites[i].update();
		}
	}

}

private void recalcStats() {
	// Starts from the base stats, then adds the level row and equipment.
	this.heroMaxHp = GameData.s0Data[0];
	this.heroAttack = GameData.s0Data[1];
	this.heroDefense = GameData.s0Data[2];
	this.attackChance = GameData.s0Data[3];
	// Level rows are levelStride wide, indexed by attackCount. Column 3 is the threshold for this
	// level, and levelStartExp takes the previous level's column 3 (0 at level 0).
	this.heroAttack += GameData.upData[this.attackCount * GameData.levelStride];
	this.heroDefense += GameData.upData[this.attackCount * GameData.levelStride + 1];
	this.heroMaxHp += GameData.upData[this.attackCount * GameData.levelStride + 2];
	this.goldEarned = GameData.upData[this.attackCount * GameData.levelStride + 3];
	if (this.attackCount == 0) {
		this.levelStartExp = 0;
	} else {
		this.levelStartExp = GameData.upData[(this.attackCount - 1) * GameData.levelStride + 3];
	}

	if (this.bagCount < this.levelStartExp) {
		this.bagCount = this.levelStartExp;
	}

	this.levelExpSpan = this.goldEarned - this.levelStartExp;
	// A weapon adds attack and, through skills 29 to 31, 10, 20 or 40 crit chance.
	if (this.equippedWeapon >= 0) {
		this.heroAttack += this.weaponAttacks[this.equippedWeapon];
		this.attackChance += timeLimitFor(this.weaponSkills[this.equippedWeapon]);
	}

	if (this.equippedArmor >= 0) {
		this.heroDefense += this.armorDefenses[this.equippedArmor];
		this.heroMaxHp += this.armorHps[this.equippedArmor];
	}

	if (this.equippedHorse >= 0) {
		this.heroDefense += this.horseDefenses[this.equippedHorse];
		this.resetHorseStamina();
	}

	int i;
	// Experience per enemy comes from column 3 of npcStats.
	for (i = 1; i < this.killExp.length; ++i) {
		this.killExp[i] = GameData.npcStats[(i - 1) * 4 + 3];
	}

	// Enemy damage depends on the totals, so it is computed after equipment is added.
	this.computeEnemyStats(this.heroAttack, this.heroDefense);
	this.updateHorseHpRegen();
	this.updateHorseGaugeRegen();
	this.updateArmorDropSkill();
	this.updateArmorRewardSkill();

	// Armor skill 34 adds half: 10 becomes 15.
	if (this.expBoostSkill > 0) {
		for (i = 1; i < this.killExp.length; ++i) {
			this.killExp[i] += this.killExp[i] / 2;
		}
	}

}

/**
 * Index 0 is skipped; entry i uses npcStats row i-1, 4 values per row. With stat1=6 and y=4,
 * enemyHitDamage = 36/4 = 9. With x=10 and stat2=5, heroHitDamage = 100/5 = 20, and attackChance 50 raises
 * heroCritDamage to 30.
 */
private void computeEnemyStats(int x, int y) {
	// stat2 comes from the file and must not be 0, or the division throws.
	for (int id = 1; id < this.enemyHitDamage.length; ++id) {
		int rowStart = (id - 1) * 4;
		int stat1 = GameData.npcStats[rowStart + 1];
		int stat2 = GameData.npcStats[rowStart + 2];
		if (y != 0) {
			this.enemyHitDamage[id] = stat1 * stat1 / y;
		} else {
			this.enemyHitDamage[id] = stat1 * stat1;
		}

		this.enemyHpStats[id] = GameData.npcStats[rowStart];
		if (this.finalStageCleared > 0) {
			this.enemyHitDamage[id] *= 2;
			this.enemyHpStats[id] *= 2;
		}

		this.heroHitDamage[id] = x * x / stat2;
		this.heroCritDamage[id] = this.heroHitDamage[id] * (100 + this.attackChance) / 100;
	}

}

private void loadMap(int mapIndex) {
	this.chainLevel = (byte) mapIndex;
	byte[] header = new byte[4];
	DataInputStream stream;
	String name;
	// Maps 0 and 1 use man0.data, maps 2 to 7 use man1 to man6, and maps 8 and 9 use man7.
	switch (mapIndex) {
		case 0:
		case 1:
			GameData.npcStats = this.loadIntResource("/data/npc/man0.data");
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			GameData.npcStats = this.loadIntResource("/data/npc/man" + (mapIndex - 1) + ".data");
			break;
		case 8:
			GameData.npcStats = this.loadIntResource("/data/npc/man7.data");
			break;
		case 9:
			GameData.npcStats = this.loadIntResource("/data/npc/man7.data");
			break;
		default:
			break;
	}

	// Old tables are dropped before the read, so a failed open leaves them null.
	GameData.mapTiles = null;
	GameData.mapGrid = null;
	GameData.mapScripts = null;
	byte[] mapKinds = new byte[]{(byte) 2, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 0, (byte) 3, (byte) 3, (byte) 2, (byte) 3};
	// mapKinds has 10 entries, so mapIndex must be 0..9. tilesetPicture then falls in 28..31.
	this.mapTheme = mapKinds[mapIndex];
	this.tilesetPicture = (byte) (this.mapTheme + 28);

	try {
		name = mapIndex + "";
		// Maps 1..8 take their file name from onealData[phaseId * 3 + 2]; for example, phaseId
		// 1 reads onealData[5]. Maps 0 and 9 use their own index.
		if (mapIndex > 0 && mapIndex < 9) {
			name = "" + GameData.onealData[this.phaseId * 3 + 2];
		}

		this.dataStream = this.getClass().getResourceAsStream("/data/map/m" + name + ".data");
		this.dataStream.read(header);
		byte[] body = new byte[(new DataInputStream(new ByteArrayInputStream(header))).readInt() - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		this.dataStream = null;
		return;
	}

	try {
		// The tile count is multiplied by mapTileStride (10), and findExitIndex walks the same array in
		// steps of 10, so the two record lengths must stay equal.
		GameData.mapTiles = new short[stream.readShort() * this.mapTileStride];

		int i;
		int j;
		for (i = 0; i < GameData.mapTiles.length; ++i) {
			GameData.mapTiles[i] = stream.readShort();
		}

		GameData.mapGrid = new short[stream.readShort()][this.mapGridColumns];

		for (i = 0; i < GameData.mapGrid.length; ++i) {
			for (j = 0; j < GameData.mapGrid[i].length; ++j) {
				GameData.mapGrid[i][j] = stream.readShort();
			}
		}

		GameData.mapLinks = new short[stream.readShort()];

		for (i = 0; i < GameData.mapLinks.length; ++i) {
			GameData.mapLinks[i] = stream.readShort();
		}

		GameData.mapFlags = new byte[stream.readShort()];

		for (i = 0; i < GameData.mapFlags.length; ++i) {
			GameData.mapFlags[i] = stream.readByte();
		}

		GameData.mapAttrs = new short[stream.readShort()];

		for (i = 0; i < GameData.mapAttrs.length; ++i) {
			GameData.mapAttrs[i] = stream.readShort();
		}

		GameData.mapScripts = new short[stream.readShort()][][];

		for (i = 0; i < GameData.mapScripts.length; ++i) {
			GameData.mapScripts[i] = new short[stream.readShort()][];

			for (j = 0; j < GameData.mapScripts[i].length; ++j) {
				GameData.mapScripts[i][j] = new short[11];

				for (int k = 0; k < GameData.mapScripts[i][j].length; ++k) {
					GameData.mapScripts[i][j][k] = stream.readShort();
				}

				// Every entrance starts enabled. A kind 14 condition may disable one later.
				GameData.mapScripts[i][j][0] = 1;
			}
		}

		GameData.mapMoves = new short[stream.readShort()][][];

		for (i = 0; i < GameData.mapMoves.length; ++i) {
			GameData.mapMoves[i] = new short[stream.readShort()][];

			for (j = 0; j < GameData.mapMoves[i].length; ++j) {
				GameData.mapMoves[i][j] = new short[10];

				for (int k = 0; k < GameData.mapMoves[i][j].length; ++k) {
					GameData.mapMoves[i][j][k] = stream.readShort();
				}
			}
		}

		GameData.mapTriggers = new short[stream.readShort()][][];

		for (i = 0; i < GameData.mapTriggers.length; ++i) {
			GameData.mapTriggers[i] = new short[stream.readShort()][];

			for (j = 0; j < GameData.mapTriggers[i].length; ++j) {
				GameData.mapTriggers[i][j] = new short[10];

				for (int k = 0; k < GameData.mapTriggers[i][j].length; ++k) {
					GameData.mapTriggers[i][j][k] = stream.readShort();
				}
			}
		}

		GameData.mapObjects = null;
		GameData.mapObjects = new short[stream.readShort()];

		for (i = 0; i < GameData.mapObjects.length; ++i) {
			GameData.mapObjects[i] = stream.readShort();
		}

		// The duel map keeps the side markers of the map before it.
		if (mapIndex != 9) {
			this.buildSideIconStates();
		}

		this.buildSceneObjects();
		System.out.println("_runed = " + this.ammo);
		// startSide points at the exit scene of the new map.
		this.startSide = findExitIndex();
	} catch (IOException e) {
		// keep whatever was read
	}

}

private static byte findExitIndex() {
	// Returns 0 when no record is the exit.
	byte exitIndex = 0;

	// tiles are stored in records of 10 shorts; type 8 marks the exit
	for (int i = 0; i < GameData.mapTiles.length; i += 10) {
		if (GameData.mapTiles[i + 7] == 8) {
			exitIndex = (byte) (i / 10);
			break;
		}
	}

	return exitIndex;
}

private void checkScriptTriggers() {
	// Exits fire only while walking (state 1) in a settled, unlocked scene.
	if (this.actionReady && this.canAct) {
		if (this.player.state == 1) {
			int count = GameData.mapScripts[this.currentSide].length;

			for (int i = 0; i < count; ++i) {
				// A script fires only if element 5 is at least 0, it is enabled, the player faces
				// direction element 8, and the 3x3 box around the player overlaps the rectangle in
				// elements 1..4. Element 6 is the target scene and element 5 the entry within it.
				// Only the first match fires.
				if (GameData.mapScripts[this.currentSide][i][5] > -1 && GameData.mapScripts[this.currentSide][i][0] != 0 && this.player.moveDir == GameData.mapScripts[this.currentSide][i][8] && this.rectsOverlap(this.player.posX - 1, this.player.posY - 1, this.player.posX + 1, this.player.posY + 1, GameData.mapScripts[this.currentSide][i][1], GameData.mapScripts[this.currentSide][i][2], GameData.mapScripts[this.currentSide][i][3], GameData.mapScripts[this.currentSide][i][4])) {
					byte scene = (byte) GameData.mapScripts[this.currentSide][i][6];
					byte entry = (byte) GameData.mapScripts[this.currentSide][i][5];
					this.moveToEntry(GameData.mapScripts[scene][entry]);
					this.loadScene(scene);
					this.startFinish();
					return;
				}
			}

		}
	}
}

private void moveToEntry(short[] ss) {
	// The player is placed at the middle of the entrance's edge facing inward: side 0 with y 100
	// to 140 gives the left edge at y 120.
	switch (ss[8]) {
		case 0:
			this.player.posX = ss[1];
			this.player.posY = ss[2] + (ss[4] - ss[2] >> 1);
			this.player.moveDir = 2;
			this.player.facing = 0;
			return;
		case 1:
			this.player.posX = ss[1] + (ss[3] - ss[1] >> 1);
			this.player.posY = ss[2];
			this.player.moveDir = 3;
			return;
		case 2:
			this.player.posX = ss[3];
			this.player.posY = ss[2] + (ss[4] - ss[2] >> 1);
			this.player.moveDir = 0;
			this.player.facing = 1;
			return;
		case 3:
			this.player.posX = ss[1] + (ss[3] - ss[1] >> 1);
			this.player.posY = ss[4];
			this.player.moveDir = 1;
			break;
		default:
			break;
	}

}

private byte[] loadByteResource(String path) {
	// Returns null when the read throws IOException.
	byte[] header = new byte[4];
	byte[] data = null;

	try {
		this.dataStream = this.getClass().getResourceAsStream(path);
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readInt(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		DataInputStream stream;
		data = new byte[(stream = new DataInputStream(new ByteArrayInputStream(body))).readInt()];

		for (int i = 0; i < data.length; ++i) {
			data[i] = stream.readByte();
		}
	} catch (IOException e) {
		e.printStackTrace();
		return null;
	}

	screen.collectGarbage();
	return data;
}

private byte[][] loadByteTable(String path) {
	byte[] header = new byte[4];
	byte[][] table = null;

	try {
		this.dataStream = this.getClass().getResourceAsStream(path);
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readInt(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		DataInputStream stream;
		table = new byte[(stream = new DataInputStream(new ByteArrayInputStream(body))).readInt()][];

		for (int i = 0; i < table.length; ++i) {
			// Row lengths are single bytes, so rows above 127 entries would read as negative.
			table[i] = new byte[stream.readByte()];

			for (int j = 0; j < table[i].length; ++j) {
				table[i][j] = stream.readByte();
			}
		}
	} catch (IOException e) {
		e.printStackTrace();
		return null;
	}

	screen.collectGarbage();
	return table;
}


   // Resource layout: a 4-byte length header, then a count followed by that many values.
   private int[] loadIntResource(String path) {
      // Returns null when the read throws IOException.
      byte[] header = new byte[4];
      DataInputStream stream = null;
      int[] values = null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         // readInt gives the resource's total size including the 4-byte header, so the payload
         // is 4 bytes shorter.
         byte[] payload = new byte[this.screen.readInt(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         values = new int[stream.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = stream.readInt();
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }

      this.screen.collectGarbage();
      return values;
   }

   private short[] loadShortResource(String path) {
      // Same layout as loadIntResource, with short values.
      byte[] header = new byte[4];
      DataInputStream stream = null;
      short[] values = null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         byte[] payload = new byte[this.screen.readInt(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         values = new short[stream.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = stream.readShort();
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }

      this.screen.collectGarbage();
      return values;
   }

   // Each row is stored as a byte length followed by its shorts.
   private short[][] loadShortTable(String path) {
      // Returns null when the read throws IOException.
      byte[] header = new byte[4];
      DataInputStream stream = null;
      short[][] rows = null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         byte[] payload = new byte[this.screen.readInt(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         rows = new short[stream.readInt()][];

         for(int row = 0; row < rows.length; ++row) {
            rows[row] = new short[stream.readByte()];

            for(int col = 0; col < rows[row].length; ++col) {
               rows[row][col] = stream.readShort();
            }
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }

      this.screen.collectGarbage();
      return rows;
   }

   // Trigger entries are 5 values wide: type, event, side, sound, scene.
   private static int findTaskIndex(int event, int side) {
      // Returns the row for the event and side, or -1.
      int found = -1;

      for(int pos = 0; pos < GameData.d1Data.length; pos += 5) {
         if(GameData.d1Data[pos + 1] == event && GameData.d1Data[pos + 2] == side) {
            found = pos / 5;
            break;
         }
      }

      return found;
   }

   private void checkTrigger(Actor actor) {
      // Only trigger types 0, 2 and 3 fire here. Type 1 fires through tryAdvance when enemies[0]
      // dies.
      if(!this.taskChainDone && this.nextTaskIndex >= 0) {
         int triggered = -1;
         switch(GameData.d1Data[this.nextTaskIndex * 5]) {
         case 0:
            if(actor.done) {
               triggered = this.nextTaskIndex;
            }
            break;
         case 2:
            if(actor.hp <= 50) {
               triggered = this.nextTaskIndex;
            }
            break;
         case 3:
            if(actor.hp <= 20) {
               triggered = this.nextTaskIndex;
            }
         }

         if(triggered >= 0) {
            this.advanceTask();
         }

      }
   }

   private void tryAdvance() {
      // Runs the next task when the first enemy dies.
      if(!this.taskChainDone && this.nextTaskIndex >= 0) {
         this.advanceTask();
      }
   }

   private void advanceTask() {
      // The task starts before the index moves on.
      this.setupTask(this.nextTaskIndex);
      ++this.nextTaskIndex;
      if(this.nextTaskIndex * 5 < GameData.d1Data.length) {
         // The chain of triggers continues only while the next entry belongs to the same event and
         // side. Otherwise taskChainDone is set and nextTaskIndex becomes -1, which stops both
         // checkTrigger and tryAdvance.
         if(GameData.d1Data[this.nextTaskIndex * 5 + 1] != this.currentEvent || GameData.d1Data[this.nextTaskIndex * 5 + 2] != this.currentSide) {
            this.taskChainDone = true;
            this.nextTaskIndex = -1;
         }

      } else {
         this.taskChainDone = true;
         this.nextTaskIndex = -1;
      }
   }

   private void setupTask(int task) {
      // Starts a dialog task and opens the dialog screen.
      this.currentTask = task;
      this.taskType = (byte)GameData.d1Data[this.currentTask * 5];
      this.uiSprites = null;
      this.dialogStep = 0;
      this.answerIndex = 0;
      // stepCount holds the number of steps and dialogStep counts the steps taken. isFinished and
      // isLastStep compare the two.
      this.stepCount = (byte)GameData.d2Data[this.currentTask].length;
      this.afterTaskScene = this.currentScene;
      this.portraitId = (byte)GameData.d1Data[this.currentTask * 5 + 3];
      // Task 58 is shown as type 1.
      if(this.currentTask == 58) {
         this.taskType = 1;
      }

      if(this.taskType == 4) {
         this.afterTaskScene = 22;
         this.uiSprites = new Actor[1];

         for(int i = 0; i < this.uiSprites.length; ++i) {
            this.uiSprites[i] = new Actor();
         }

         // Question tasks get an answer cursor sprite.
         this.uiSprites[0].setup(27, 3, -110, 5, -1, 0, 4);
      }

      if(this.taskType == 5) {
         this.afterTaskScene = (byte)GameData.d1Data[this.currentTask * 5 + 4];
      }

      this.setState(28, 2);
   }

   private boolean isFinished() {
      // True once every step has been shown.
      return this.dialogStep >= this.stepCount;
   }

   private boolean isLastStep() {
      // Only type-4 tasks have a last step. It is the final index, stepCount - 1.
      return this.taskType == 4 && this.dialogStep == this.stepCount - 1;
   }

   private void closeDialog() {
      // Key 6 closes the dialog and returns to the field.
      this.setState(22, 2);
   }

   private static byte timeLimitFor(int id) {
      // Weapon skills 29, 30 and 31 give 10, 20 and 40 crit chance. Others give 0.
      if(id > 0) {
         if(id == 29) {
            return 10;
         }

         if(id == 30) {
            return 20;
         }

         if(id == 31) {
            return 40;
         }
      }

      return 0;
   }

   private void initArrays() {
      // Each category gets empty slots (-1 ids), then the starting gear.
      this.slot0Ids = new byte[10];
      fillBytes(this.slot0Ids, -1);
      this.weaponFlags = new byte[10];
      this.weaponSkills = new int[10];
      this.weaponAttacks = new int[10];
      this.buffTypes = new byte[10];
      fillBytes(this.buffTypes, -1);
      this.armorFlags = new byte[10];
      this.armorSkills = new int[10];
      this.armorDefenses = new int[10];
      this.armorHps = new int[10];
      this.itemFlags = new byte[10];
      fillBytes(this.itemFlags, -1);
      this.horseFlags = new byte[10];
      this.horseSkills = new int[10];
      this.horseDefenses = new int[10];
      this.horseStaminas = new int[10];
      this.initStartingGear();
      // startValues overrides the equipped indices set by initStartingGear.
      this.equippedWeapon = (byte)GameData.startValues[4];
      this.equippedArmor = (byte)GameData.startValues[5];
      this.equippedHorse = (byte)GameData.startValues[6];
      this.attackCount = (byte)GameData.startValues[19];
      this.bagCount = 0;
      // Every stage but 0 starts locked.
      this.clearedStages = new int[8];
      fillInts(this.clearedStages, -1);
      this.clearedStages[0] = 0;
      this.bestRecords = new int[10];
      this.stageRatings = new int[8];
      this.stagePhases = new byte[8];
      this.currentStage = 0;
   }

   private void initStartingGear() {
      // Only slot 0 gets gear, from row 0 of each table.
      this.equippedWeapon = 0;
      this.equippedArmor = 0;
      this.equippedHorse = 0;

      for(int i = 0; i < 1; ++i) {
         this.slot0Ids[i] = (byte)GameData.s1Data[i * GameData.weaponStride];
         this.weaponFlags[i] = 0;
         this.weaponSkills[i] = 0;
         this.weaponAttacks[i] = GameData.s1Data[i * GameData.weaponStride + 1];
         this.buffTypes[i] = (byte)GameData.s2Data[i * GameData.armorStride + 0];
         this.armorFlags[i] = 0;
         this.armorSkills[i] = 0;
         this.armorDefenses[i] = GameData.s2Data[i * GameData.armorStride + 1];
         this.armorHps[i] = GameData.s2Data[i * GameData.armorStride + 3];
         this.itemFlags[i] = (byte)GameData.s3Data[i * GameData.horseStride + 0];
         this.horseFlags[i] = 0;
         this.horseSkills[i] = 0;
         this.horseDefenses[i] = GameData.s3Data[i * GameData.horseStride + 1];
         this.horseStaminas[i] = GameData.s3Data[i * GameData.horseStride + 3];
      }

   }

   private void readState(DataInputStream in) throws IOException {
      // Fields are read in the same order writeState writes them. writeState appends one more byte
      // that is not read here.
      readBytes(in, this.slot0Ids);
      readBytes(in, this.weaponFlags);
      readInts(in, this.weaponSkills);
      readInts(in, this.weaponAttacks);
      readBytes(in, this.buffTypes);
      readBytes(in, this.armorFlags);
      readInts(in, this.armorSkills);
      readInts(in, this.armorDefenses);
      readInts(in, this.armorHps);
      readBytes(in, this.itemFlags);
      readBytes(in, this.horseFlags);
      readInts(in, this.horseSkills);
      readInts(in, this.horseDefenses);
      readInts(in, this.horseStaminas);
      this.equippedWeapon = in.readByte();
      this.equippedArmor = in.readByte();
      this.equippedHorse = in.readByte();
      this.attackCount = in.readByte();
      this.bagCount = in.readInt();
      readInts(in, this.clearedStages);
      readInts(in, this.bestRecords);
      readInts(in, this.stageRatings);
      readBytes(in, this.stagePhases);
      this.currentStage = in.readByte();
   }

   private void writeState(DataOutputStream out) throws IOException {
      // The last byte is 0 during the opening battle and currentStage otherwise.
      writeBytes(out, this.slot0Ids);
      writeBytes(out, this.weaponFlags);
      writeInts(out, this.weaponSkills);
      writeInts(out, this.weaponAttacks);
      writeBytes(out, this.buffTypes);
      writeBytes(out, this.armorFlags);
      writeInts(out, this.armorSkills);
      writeInts(out, this.armorDefenses);
      writeInts(out, this.armorHps);
      writeBytes(out, this.itemFlags);
      writeBytes(out, this.horseFlags);
      writeInts(out, this.horseSkills);
      writeInts(out, this.horseDefenses);
      writeInts(out, this.horseStaminas);
      out.writeByte(this.equippedWeapon);
      out.writeByte(this.equippedArmor);
      out.writeByte(this.equippedHorse);
      out.writeByte(this.attackCount);
      out.writeInt(this.bagCount);
      writeInts(out, this.clearedStages);
      writeInts(out, this.bestRecords);
      writeInts(out, this.stageRatings);
      writeBytes(out, this.stagePhases);
      out.writeByte(this.currentStage);
      if(this.bombs == 0) {
         out.writeByte(0);
      } else {
         out.writeByte(this.currentStage);
      }
   }

   private static void readBytes(DataInputStream in, byte[] target) throws IOException {
      // Reads one byte per element.
      for(int i = 0; i < target.length; ++i) {
         target[i] = in.readByte();
      }

   }

   private static void readInts(DataInputStream in, int[] target) throws IOException {
      // Reads one int per element.
      for(int i = 0; i < target.length; ++i) {
         target[i] = in.readInt();
      }

   }

   private static void writeBytes(DataOutputStream out, byte[] source) throws IOException {
      // Writes one byte per element.
      for(int i = 0; i < source.length; ++i) {
         out.writeByte(source[i]);
      }

   }

   private static void writeInts(DataOutputStream out, int[] source) throws IOException {
      // Writes one int per element.
      for(int i = 0; i < source.length; ++i) {
         out.writeInt(source[i]);
      }

   }

   private static void fillInts(int[] target, int value) {
      // Sets every element.
      for(int i = 0; i < target.length; ++i) {
         target[i] = value;
      }

   }

   private static void fillBytes(byte[] target, int value) {
      // Sets every element, cast to byte.
      for(int i = 0; i < target.length; ++i) {
         target[i] = (byte)value;
      }

   }

   private void useCampPost(int postType) {
      // Post type 10 handles tasks, 13 opens the mission list, and 15 asks before a duel.
      byte taskIndex;
      if(postType == 10) {
         taskIndex = 2;
         // A question answered in this mission shows command 28 instead.
         if(this.missionState == 1 && this.chosenAnswer != 0) {
            this.clearCommands();
            this.enqueueCommand(28);
            return;
         }

         if(this.missionState != 2) {
            GameData.taskText = this.readTextLines("/data/task/task" + padIndex(this.currentEvent) + ".xtx");
            GameData.dialogText[6] = GameData.taskText[2];
            GameData.tipsText[10] = GameData.taskText[3];
            // The task chosen from conditionTargets[12] is set up here and returns to the field.
            if(this.missionState == 1 && this.counters[12] >= 0) {
               taskIndex = (byte)this.conditionTargets[12];
               this.setupTask(taskIndex);
               this.afterTaskScene = 22;
               return;
            }
         } else {
            taskIndex = -1;
         }
      } else {
         taskIndex = -1;
      }

      // For postType 10 this branch is taken unless a case above returned early or missionState is 2. So
      // loadTask below runs only when missionState is 2.
      if(taskIndex >= 0) {
         this.setupTask(taskIndex);
         return;
      }

      switch(postType) {
      case 10:
         this.loadTask();
         return;
      case 13:
         this.openMissionList();
         break;
      case 15:
         this.showConfirm();
         return;
      default:
         break;
      }
   }

   private void setPendingCommand(byte command) {
      // A new notice starts at frame 0.
      this.currentCommand = command;
      this.commandTicks = 0;
   }

   // Adds a command to the first free slot unless it repeats the one queued just before.
   private void enqueueCommand(int command) {
      // A full queue drops the command. Queuing 3 after 3 is dropped, while queuing 7 after 3
      // gives {3, 7}.
      for(int i = 0; i < this.commandQueue.length; ++i) {
         if(this.commandQueue[i] >= 0) {
            continue;
         }

         if(i == 0) {
            this.commandQueue[i] = (byte)command;
            return;
         }

         if(i > 0 && this.commandQueue[i - 1] != command) {
            this.commandQueue[i] = (byte)command;
            return;
         }
         break;
      }

   }

   private void clearCommands() {
      // Clearing also removes the notice on screen.
      for(int i = 0; i < this.commandQueue.length; ++i) {
         this.commandQueue[i] = -1;
      }

      this.currentCommand = -1;
   }

   private void tickCommand() {
      // While noticePaused is positive and commandTicks equals noticePauseTick, the tick does nothing, so the
      // pending command neither ages nor expires.
      if(this.noticePaused > 0 && this.commandTicks == this.noticePauseTick) {
         ;
      } else {
         // A notice runs 33 frames before the next one starts.
         if(this.currentCommand >= 0) {
            ++this.commandTicks;
            if(this.commandTicks > this.commandMaxTicks) {
               this.commandTicks = 0;
               this.currentCommand = -1;
            }
         } else if(this.commandQueue[0] >= 0) {
            // The queue shifts down by one and the last place is freed.
            this.setPendingCommand(this.commandQueue[0]);

            for(int i = 0; i < this.commandQueue.length - 1; ++i) {
               this.commandQueue[i] = this.commandQueue[i + 1];
            }

            this.commandQueue[this.commandQueue.length - 1] = -1;
         }

         // Commands 13 and 33 or above set noticePaused when they start. From then on, the guard at the
         // top of this method freezes the queue once commandTicks reaches noticePauseTick (16), until
         // noticePaused is cleared again.
         if(this.currentCommand == 13 || this.currentCommand >= 33) {
            if(this.commandTicks == 0) {
               this.noticePaused = 1;
               return;
            }
         }

      }
   }

   private void enterFight() {
      // The save is read back first, so the stage list shows saved progress.
      this.loadGame();
      this.clearCommands();
      this.inPickMode = 0;
      // Stepping the stage down and then up leaves currentStage where it was, but recomputes stageListTop
      // into the visible window. Example: at stage 0 it wraps to the last stage and then back to 0
      // with stageListTop 0. inPickMode must be 0 first, or both calls are ignored.
      this.onChapterSelectKey(0);
      this.onChapterSelectKey(1);
      this.setState(12, 2);
      this.currentEvent = -1;
      this.missionState = -1;
      GameData.fight1Text = this.readTextLines("/data/task/fight1.xtx");
   }

   private void exitFight() {
      // Stage text is released when leaving.
      GameData.fight1Text = null;
      this.openMainMenu();
   }

   private void onChapterSelectKey(int action) {
      // In stage mode, keys 0 and 1 move and wrap, keys 4 and 5 pick, and key 6 leaves.
      if(this.inPickMode == 0) {
         switch(action) {
         case 0:
            --this.currentStage;
            if(this.currentStage < 0) {
               // Wrapping up shows the last stages: 8 stages and 5 rows give stageListTop 3.
               this.currentStage = (byte)(GameData.warText.length - 1);
               this.stageListTop = (byte)(GameData.warText.length - this.stageListRows);
            } else if(this.stageListTop > this.currentStage) {
               this.stageListTop = this.currentStage;
            }
            break;
         case 1:
            ++this.currentStage;
            if(this.currentStage >= GameData.warText.length) {
               this.currentStage = 0;
               this.stageListTop = 0;
            } else if(this.stageListTop < this.currentStage - this.stageListRows + 1) {
               this.stageListTop = (byte)(this.currentStage - this.stageListRows + 1);
            }
         case 2:
         case 3:
         default:
            break;
         case 4:
         case 5:
            // Locked stages show command 9.
            if(this.clearedStages[this.currentStage] < 0) {
               this.enqueueCommand(9);
               return;
            }

            this.inPickMode = 1;
            this.phaseIds = null;
            this.phaseIds = new byte[GameData.warData[this.currentStage * 2 + 1]];

            for(int i = 0; i < this.phaseIds.length; ++i) {
               // phaseIds lists consecutive task ids. Example: range start 12 with count 3 gives
               // {12, 13, 14}.
               this.phaseIds[i] = (byte)(GameData.warData[this.currentStage * 2] + i);
            }

            this.phaseIndex = this.stagePhases[this.currentStage];
            // flags 50 skips past any early-tick timer of the pick screen.
            this.flags = 50;
            return;
         case 6:
            this.exitFight();
         }
      } else {
         switch(action) {
         // In phase mode, keys 4 and 5 start the phase through load script 1.
         case 4:
         case 5:
            this.activeFlag = 0;
            this.startPhase();
            this.beginLoadScript(1);
            this.ammo = 0;
            return;
         case 6:
            this.inPickMode = 0;
         default:
            return;
         }
      }

   }

   private void startPhase() {
      // Clamps the saved choice to the list. Choosing the last entry sets onLastPhase. Example:
      // list length 3 and phaseIndex 5 become 2, with onLastPhase 1.
      if(this.phaseIndex >= this.phaseIds.length - 1) {
         this.onLastPhase = 1;
         this.phaseIndex = (byte)(this.phaseIds.length - 1);
      } else {
         this.onLastPhase = 0;
      }

      // Starting a phase resets the exit, mission and timers before stats are applied.
      this.exitTimer = 0;
      this.phaseId = this.phaseIds[this.phaseIndex];
      this.loadPhase(this.currentStage, this.phaseIndex);
      this.missionState = 0;
      this.taskHasMission = -1;
      this.taskChainDone = false;
      this.nextTaskIndex = -1;
      this.setVictoryShake(0);
      this.resetTimers();
      this.recalcStats();
      this.player.applyStats(this.heroMaxHp);
      this.otherAnswer = -1;
      // The start point comes from startValues 7 to 9.
      this.spawnX = GameData.startValues[7];
      this.spawnY = GameData.startValues[8];
      this.player.posX = GameData.startValues[7];
      this.player.posY = GameData.startValues[8];
      this.player.facing = (byte)GameData.startValues[9];
   }

   private void loadPhase(int stage, int phaseSlot) {
      // The map number follows the stage: stage 0 loads map 1.
      this.currentMap = stage + 1;
      this.loadMap(this.currentMap);
      // onealData entries are 3 wide, indexed by task id, not by position in phaseIds.
      int rangePos = this.phaseIds[phaseSlot] * 3;
      this.recalcStats();
      this.loadScene(this.startSide);
      this.currentEvent = GameData.onealData[rangePos];
      // endEvent is the range start plus its length. Example: start 40 and length 6 give 46.
      this.endEvent = GameData.onealData[rangePos] + GameData.onealData[rangePos + 1];
   }

   private void loadTask() {
      // The mission list flag is cleared and the current event is saved to return to.
      this.ammo = 0;
      this.resumeEvent = this.currentEvent;
      // With missionState 2 the task data already loaded is kept and only the text is reread.
      if(this.missionState != 2) {
         this.loadTaskData();
      }

      GameData.taskText = this.readTextLines("/data/task/task" + padIndex(this.currentEvent) + ".xtx");
      if(this.missionState == 1) {
         this.evaluateScript();
      }

      // heroState is 1 for missionState 2, 2 for missionState 1 or 3, and 0 otherwise.
      this.heroState = 0;
      if(this.missionState == 2) {
         this.heroState = 1;
      }

      if(this.missionState == 1 || this.missionState == 3) {
         this.heroState = 2;
      }

      this.setState(10, 2);
   }

   // Zero-pads an index to three digits for task file names.
   private static String padIndex(int index) {
      // Task file names use three digits: 7 gives "007", and 45 gives "045".
      if(index < 10) {
         return "00" + String.valueOf(index);
      } else {
         return index >= 10 && index < 100?"0" + String.valueOf(index):String.valueOf(index);
      }
   }

   private void pickTarget() {
      // Returns to the field, showing the task notice when a mission is running.
      this.setState(22, 2);
      if(this.missionState == 1) {
         this.enqueueCommand(10);
         // Events 5 and 134 fill both gauges and show command 11.
         if(this.currentEvent == 5 || this.currentEvent == 134) {
            this.refillGauges = 1;
            this.applyBonus();
            this.enqueueCommand(11);
         }
      }

      if(this.indexOfTrack(this.currentSide) >= 0) {
         // blinkSpriteId is taken from the entry just after the matching track position in this event's
         // list.
         this.blinkSpriteId = GameData.pathData[this.currentEvent][this.indexOfTrack(this.currentSide) + 1];
      } else {
         this.blinkSpriteId = -1;
      }

   }

   // Task entries are 4 shorts wide; conditions are rows of 3 shorts.
   private void loadTaskData() {
      // Mission state starts fresh for the task.
      this.taskTipQueued = 0;
      this.taskChainDone = false;
      this.nextTaskIndex = -1;
      short[] tasks = this.loadShortResource("/data/task/task.data");
      short[] conditions = this.loadShortResource("/data/task/condition.data");
      this.counters = null;
      this.conditionTargets = null;
      this.counters = new int[18];
      this.conditionTargets = new int[18];
      // Counters start at -1, while conditionTargets stay at 0.
      fillInts(this.counters, -1);
      this.taskConditions = null;
      // A task entry supplies its first condition row at +1, the row count at +2 and taskReward at
      // +3. Example: first 10 with count 2 copies conditions[30..35].
      this.taskConditions = new short[tasks[this.currentEvent * 4 + 2]][3];
      int firstCondition = tasks[this.currentEvent * 4 + 1];

      for(int row = 0; row < this.taskConditions.length; ++row) {
         for(int col = 0; col < this.taskConditions[row].length; ++col) {
            this.taskConditions[row][col] = conditions[(firstCondition + row) * 3 + col];
         }
      }

      this.taskReward = tasks[this.currentEvent * 4 + 3];
      this.updateRefillGauges();
      this.resetScript();
      this.buildSideIconStates();
      this.screen.collectGarbage();
   }


    private void resetScript() {
        // Applies a task's conditions to counters, targets and side markers, then picks out the
        // first kind and the timer.
        firstConditionKind = -1;
        firstGoal = -1;
        timerEntry = -1;
        taskSide = -1;
        timerState = 0;
        chosenAnswer = -1;
        missionIndex = -1;
        missionUnitSide = -1;
        missionUnitKind = -1;
        missionUnitSpeed = -1;
        int shotCount = 0;
        // Path data is pairs of scene and sprite; scenes on the path are marked 1 unless already
        // marked.
        for (int k = 0; k < GameData.pathData[currentEvent].length; k += 2) {
            if (sideIconStates[GameData.pathData[currentEvent][k]] == 0) {
                sideIconStates[GameData.pathData[currentEvent][k]] = 1;
            }
        }
        for (int k = 0; k < taskConditions.length; k++) {
            // Every listed kind starts counting from 0 toward column 1.
            counters[taskConditions[k][0]] = 0;
            conditionTargets[taskConditions[k][0]] = taskConditions[k][1];
            // Kind 4 marks its key scene 2, or 5 when already 3. Column 2 of 0 ties the mission to
            // it.
            if (taskConditions[k][0] == 4) {
                if (sideIconStates[taskConditions[k][1]] == 3) {
                    sideIconStates[taskConditions[k][1]] = 5;
                } else {
                    sideIconStates[taskConditions[k][1]] = 2;
                }
                if (taskConditions[k][2] == 0) {
                    taskSide = (byte) taskConditions[k][1];
                }
            }
            if (taskConditions[k][0] == 7) {
                // This is the row of currentEvent in fightData. A match at index 8 with a stride
                // of 4 gives row 2; no match gives -1.
                missionIndex = (byte) findMissionIndex();
                if (missionIndex >= 0) {
                    taskHasMission = 1;
                } else {
                    System.out.println("data error");
                }
            }
            if (taskConditions[k][0] == 11) {
                shotCount++;
            }
            if (taskConditions[k][0] == 12) {
                chosenAnswer = 0;
            }
            if (taskConditions[k][0] == 14) {
                // Kind 14 disables the entrance at scene column 1, row column 2.
                GameData.mapScripts[taskConditions[k][1]][taskConditions[k][2]][0] = 0;
            }
            if (taskConditions[k][0] == 9) {
                // Kind 9 picks the mission unit.
                missionUnitSide = (byte) taskConditions[k][1];
                missionUnitSpeed = GameData.a2PropData[taskConditions[k][2]];
                missionUnitKind = GameData.a2IdData[taskConditions[k][2]];
            }
            if (taskConditions[k][0] == 17) {
                // Kind 17 uses column 2 as its target instead.
                conditionTargets[taskConditions[k][0]] = taskConditions[k][2];
            }
        }
        markerPositions = new short[shotCount * 2];
        int slot = 0;
        for (int index = 0; index < taskConditions.length; index++) {
            if (taskConditions[index][0] == 11) {
                markerPositions[slot * 2] = taskConditions[index][1];
                markerPositions[slot * 2 + 1] = taskConditions[index][2];
                slot++;
            }
        }
        // Only the listed counted kinds are shown as the first goal.
        if (find(taskConditions[0][0], new byte[] { 1, 2, 3, 5, 6, 8, 10, 15 }) >= 0) {
            firstConditionKind = taskConditions[0][0];
            firstGoal = taskConditions[0][2];
        }
        if (taskConditions[0][0] == 13) {
            timerEntry = 0;
        }
        // A mission entry at position 1 overrides one at position 0. timerEntry then indexes the
        // entry in use.
        if (taskConditions.length >= 2 && taskConditions[1][0] == 13) {
            timerEntry = 1;
        }
        if (timerEntry >= 0) {
            if (taskConditions[timerEntry][1] == 1) {
                timerState = -1;
            }
            counters[13] = taskConditions[timerEntry][2];
        }
    }

    private int findMissionIndex() {
        // Returns the fightData row for currentEvent, or -1.
        for (int i = 0; i < GameData.fightData.length; i += GameData.missionStride) {
            if (GameData.fightData[i] == currentEvent) {
                return i / GameData.missionStride;
            }
        }
        return -1;
    }

    private boolean countMatch(int kind, int value) {
        // Counts only in the mission's scene and only tracked kinds.
        if (taskSide >= 0 && taskSide != currentSide) {
            return false;
        }
        if (counters[kind] >= 0 && value == conditionTargets[kind]) {
            counters[kind]++;
            return true;
        }
        return false;
    }

    private boolean countMatchKind(int kind) {
        // Counts struck scene objects. Kind 1 counts as kind 0.
        if (taskSide >= 0 && taskSide != currentSide) {
            return false;
        }
        if (counters[6] >= 0) {
            if (kind == 1) {
                kind = 0;
            }
            // Targets 4 and 22 pair up: with target 4, striking 4 adds one and striking 22 takes
            // one away.
            if (conditionTargets[6] != 4 && conditionTargets[6] != 22 || kind != 4 && kind != 22) {
                if (kind == conditionTargets[6]) {
                    counters[6]++;
                }
            } else if (kind == conditionTargets[6]) {
                counters[6]++;
            } else {
                counters[6]--;
            }
            return true;
        }
        return false;
    }

    private void tallyEvent(int kind, int value) {
        // Counts only in the mission's scene.
        if (taskSide >= 0 && taskSide != currentSide) {
            return;
        }
        if (counters[kind] >= 0) {
            // A negative target counts any value.
            if (conditionTargets[kind] < 0) {
                value = conditionTargets[kind];
            }
            if (value == conditionTargets[kind]) {
                counters[kind]++;
            }
        }
    }

    private void evaluateScript() {
        // results[0] becomes the product of every entry, so one unmet entry keeps the mission
        // running.
        byte[] results = new byte[taskConditions.length];
        killAllPrompt = 0;
        for (int i = 0; i < taskConditions.length; i++) {
            switch (taskConditions[i][0]) {
                case 0:
                    if (taskSide == currentSide) {
                        killAllPrompt = 1;
                    } else {
                        killAllPrompt = 0;
                    }
                    // killAllPrompt marks the tied side. It is cleared when no threatening enemy is
                    // alive and respawnBudget is used up, which is also when this entry scores.
                    if (enemiesCleared() && respawnBudget <= 0) {
                        results[i] = 1;
                        killAllPrompt = 0;
                    }
                    break;
                case 4:
                    // Kind 4 needs the key scene. Column 2 of 2 becomes -1 and then counts in
                    // every scene.
                    if (currentSide == taskConditions[i][1]) {
                        if (taskConditions[i][2] == 2) {
                            taskConditions[i][2] = -1;
                        } else {
                            results[i] = 1;
                        }
                        // A column 2 of 1 counts only while taskChainDone is set.
                        if (taskConditions[i][2] == 1 && !taskChainDone) {
                            results[i] = 0;
                        }
                    }
                    if (taskConditions[i][2] == -1) {
                        results[i] = 1;
                    }
                    break;
                case 7:
                    results[i] = 1;
                    break;
                case 9:
                    results[i] = 1;
                    break;
                case 11:
                    results[i] = 1;
                    break;
                case 12:
                    break;
                // With column 1 at 0 the entry is met while time remains and running out loses the
                // mission; otherwise it is met only once time runs out.
                case 13:
                    // The countdown runs only while timerState is 0. A mission entry with column 1
                    // of 1 sets it to -1 in resetScript and freezes the countdown.
                    if (timerState == 0) {
                        if (--counters[13] < 0) {
                            results[i] = (byte) taskConditions[i][1];
                            if (results[i] == 0) {
                                missionState = 3;
                                stopPlayer();
                                return;
                            }
                        } else {
                            if (taskConditions[i][1] == 0) {
                                results[i] = 1;
                            }
                        }
                    }
                    break;
                case 14:
                    results[i] = 1;
                    break;
                case 15:
                    counters[15] = combo;
                    if (combo >= taskConditions[i][2]) {
                        results[i] = 1;
                    }
                    break;
                case 16:
                    break;
                case 17:
                    break;
                default:
                    // Other kinds are met once the count reaches column 2.
                    if (counters[taskConditions[i][0]] >= taskConditions[i][2]) {
                        results[i] = 1;
                    }
                    break;
            }
            results[0] *= results[i];
        }
        if (results[0] > 0) {
            missionState = 2;
            delayFrames = baseDelay;
        }
    }

    private boolean enemiesCleared() {
        // A null array counts as cleared. Actors with no max hp, such as the placeholder, are
        // ignored.
        if (enemies == null) {
            return true;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].maxHp > 0 && enemies[i].alive) {
                return false;
            }
        }
        return true;
    }

    private void addEnergy(int amount) {
        // Stance 2 and a dead player gain nothing.
        if (player.stance == 2 || player.hp <= 0) {
            return;
        }
        if (energyGauge < 1000) {
            // Overflow moves to the second gauge: 950 plus 100 gives 1000 and 50.
            energyGauge += amount;
            if (energyGauge > 1000) {
                reserveGauge += energyGauge - 1000;
                energyGauge = 1000;
            }
        } else {
            reserveGauge += amount;
            if (reserveGauge > 1000) {
                reserveGauge = 1000;
            }
        }
    }

    private boolean useEnergy() {
        // Kind 6 and running specials refuse.
        if (player.kind == 6 || specialAttackLevel != 0) {
            return false;
        }
        if (player.hp <= 0) {
            return false;
        }
        // The second gauge pays first, and a shortfall comes from the main one: 100 left takes 125
        // from the main gauge.
        if (reserveGauge > 0) {
            if (reserveGauge < 225) {
                energyGauge -= 225 - reserveGauge;
                reserveGauge = 0;
            } else {
                reserveGauge -= 225;
            }
            return true;
        }
        // With the second gauge empty, a main gauge of 1000 or more, or under 225, is not spent.
        // applyBonus runs instead, both gauges refill when unlimitedEnergy is positive, and the use is
        // refused.
        if (energyGauge >= 1000 || energyGauge < 225) {
            applyBonus();
            if (unlimitedEnergy > 0) {
                reserveGauge = 1000;
                energyGauge = 1000;
            }
            return false;
        }
        energyGauge -= 225;
        return true;
    }

    private void resetHorseStamina() {
        // Nothing happens without a horse.
        if (equippedHorse < 0) {
            return;
        }
        // Current and maximum stamina both start at the horse's stamina. The refill step is a
        // hundredth of it, so 2500 gives 25 per tick.
        horseStamina = horseStaminaMax = (short) horseStaminas[equippedHorse];
        horseStaminaRegen = (short) (horseStamina / 100);
    }

    private void spendHorseStamina(int amount) {
        // A dead player's stamina reads -1.
        if (player.hp <= 0) {
            horseStamina = -1;
        }
        // Only a mounted player with a horse spends stamina.
        if (equippedHorse < 0 || player.mode != 0) {
            return;
        }
        horseStamina -= amount;
        // An empty gauge drops the horse sprite, switches to the unit without it, marks the horse
        // as fled, and plays the fall.
        if (horseStamina <= 0) {
            horseStamina = 0;
            initItem(2, findFreeSlot(2), 25, 22, player.posX, player.posY, 1, player.facing);
            if (mode == 1) {
                if (baseKind >= 3) {
                    switchPlayerUnit(baseKind - 3, player.posX, player.posY, 1);
                } else {
                    switchPlayerUnit(baseKind, player.posX, player.posY, 1);
                }
            } else if (mode == 7) {
                if (player.kind >= 3) {
                    player.kind -= 3;
                }
                switchPlayerUnit(player.kind, player.posX, player.posY, 1);
            } else {
                switchPlayerUnit(savedPlayerKind - 3, player.posX, player.posY, 1);
            }
            if (equippedHorse >= 0) {
                markFlag(equippedHorse);
            }
            // animateActor runs with no horse. Mode 1 then restores the horse, sets state 26
            // and marks the player not alive.
            byte horse = equippedHorse;
            equippedHorse = -1;
            player.action = 12;
            animateActor(player, -1);
            if (mode == 1) {
                equippedHorse = horse;
                setState(26, 0);
                player.alive = false;
            }
        }
        // Refill waits 200 ticks from the last spend.
        staminaRegenDelay = 200;
    }

    private void rechargeHorseStamina() {
        // Refill runs only with a horse and a pending delay.
        if (equippedHorse < 0) {
            return;
        }
        if (staminaRegenDelay < 0) {
            return;
        }
        staminaRegenDelay--;
        // The first 100 ticks only wait. After that, horseStaminaRegen is added each tick until horseStaminaMax is
        // reached and staminaRegenDelay returns to -1.
        if (staminaRegenDelay < 100) {
            horseStamina += horseStaminaRegen;
            if (horseStamina >= horseStaminaMax) {
                horseStamina = horseStaminaMax;
                staminaRegenDelay = -1;
            }
        }
    }

    private void setRank(int rank) {
        // The banner shows for 40 ticks.
        comboRank = (byte) rank;
        flashTimer = 40;
    }

    private void tickRank() {
        // Counts the banner down to -1.
        if (flashTimer >= 0) {
            flashTimer--;
        }
    }

    private void checkRankUp() {
        // Each rank needs the one before: 100, 200, 500, 1000, 2000, 5000 and 10000 hits.
        combo++;
        if (combo % 100 == 0) {
            if (combo == 100 && comboRank == -1) {
                setRank(0);
            } else if (combo == 200 && comboRank == 0) {
                setRank(1);
            } else if (combo == 500 && comboRank == 1) {
                setRank(2);
            } else if (combo == 1000 && comboRank == 2) {
                setRank(3);
            } else if (combo == 2000 && comboRank == 3) {
                setRank(4);
            } else if (combo == 5000 && comboRank == 4) {
                setRank(5);
            } else if (combo == 10000 && comboRank == 5) {
                setRank(6);
            }
        }
    }

    private void tickComboTimer() {
        // Counts down to 0, where the reset below happens.
        if (comboTimeout > 0) {
            comboTimeout--;
        }
        // While comboHitTimer is positive, the combo reset is held back, though comboTimeout keeps
        // counting down. A comboTimeout of -1 means no timer.
        if (comboHitTimer > 0) {
            comboHitTimer--;
            return;
        }
        if (comboTimeout == 0) {
            comboTimeout = -1;
            combo = 0;
        }
    }

    private void tickFloatingTexts() {
        // Every fourth entry is a lifetime.
        for (int i = 0; i < floatingTexts.length; i += 4) {
            if (floatingTexts[i] >= 0) {
                floatingTexts[i]--;
                // Once the lifetime drops below floatingTextLife - 2, which is 4 with floatingTextLife at 6, y decreases
                // by 2 per tick.
                if (floatingTexts[i] < floatingTextLife - 2) {
                    floatingTexts[i + 3] -= 2;
                }
            }
        }
    }

    private void decrementFloatingTexts() {
        // Used when a scene changes.
        for (int i = 0; i < floatingTexts.length; i += 4) {
            floatingTexts[i]--;
        }
    }

    private void addFloatingText(int value, int x, int y) {
        int tens;
        // Values of 10 and up vary by up to value / 10 - 1: 45 shows 45 to 48.
        if ((tens = value / 10) > 0) {
            value += randomRange(0, tens);
        }
        int slot;
        for (slot = 0; slot < floatingTexts.length && floatingTexts[slot] >= 0; slot += 4)
            ;
        // With every slot busy, slot 0 is overwritten.
        if (slot >= floatingTexts.length) {
            slot = 0;
        }
        floatingTexts[slot] = floatingTextLife;
        floatingTexts[slot + 1] = value;
        // Screen positions are stored, so a text stays where it appeared.
        floatingTexts[slot + 2] = x - 10 + offsetX;
        floatingTexts[slot + 3] = y + offsetY;
    }

    private void startPickupNotice(int kind, int value) {
        // A new notice lasts 28 ticks.
        pickupItem = (byte) kind;
        pickupAmount = value;
        pickupTimer = 28;
    }

    private void showPickupNotice(int kind, int value) {
        // A notice near its end restarts counting from the time left; otherwise it holds at 24.
        pickupItem = (byte) kind;
        pickupAmount = value;
        if (pickupTimer < 0) {
            startPickupNotice(kind, value);
        } else if (pickupTimer < 4 && pickupTimer >= 0) {
            pickupTimer = (byte) (28 - pickupTimer);
        } else {
            pickupTimer = 24;
        }
    }

    private void tickPickupNotice() {
        // Counts down to -1.
        if (pickupTimer >= 0) {
            pickupTimer--;
        }
    }

    private void trySpawnItem(int x, int y, int dir, int param) {
        // Scene object params above 1 drop item kind param - 18.
        if (param > 1) {
            spawnItem(param - 18, x, y, dir, 0);
        }
    }

    /**
     * dropTable picks the drop table, while dropX and dropY carry the position and dropFacing the facing, as callers
     * pass them. The item lands 20 along the facing.
     */
    private void spawnRandomItem(int dropTable, int dropX, int dropY, int dropFacing, int dropAmount) {
        // The roll is 0 to 100. Tables 0, 1, 4 and 5 give kind 38 under 20. Table 2 gives it under
        // 40, or 40 to 42 at low hp. Table 3 always gives 43.
        byte kind = -1;
        int roll = randomRange(0, 101);
        switch (dropTable) {
            case 0:
            case 1:
                if (roll < 20) {
                    kind = 38;
                }
                break;
            case 2:
                if (roll < 40) {
                    kind = 38;
                    if (player.hpPercent <= 20) {
                        kind = (byte) randomRange(40, 3);
                    }
                }
                break;
            case 3:
                kind = 43;
                break;
            case 4:
            case 5:
                if (roll < 20) {
                    kind = 38;
                }
                break;
            default:
                break;
        }
        if (kind != -1) {
            spawnItem(kind, dropX + Actor.dirX[dropFacing] * 20, dropY, dropFacing, dropAmount);
        }
    }

    private void spawnItem(int itemKind, int x, int y, int dir, int quantity) {
        // A full pool overwrites slot 0.
        byte index = findFreeSlot(3);
        // A chainLevel above 2 swaps kind 38 for the kind in chainDropKinds, so chainLevel must stay
        // below 10.
        if (itemKind == 38 && chainLevel > 2) {
            itemKind = chainDropKinds[chainLevel];
        }
        initItem(3, index, 26, GameData.itemSprites[itemKind], x, y, -1, dir);
        // Kind and amount are what collectItems reads.
        slots[3][index].value = itemKind;
        slots[3][index].amount = quantity;
    }

    private void allocateSlots(int kind) {
        // The extra last entry counts used slots.
        slots[kind] = null;
        slots[kind] = new Actor[slotCounts[kind]];
        for (int i = 0; i < slotCounts[kind]; i++) {
            slots[kind][i] = null;
            slots[kind][i] = new Actor();
            slots[kind][i].pooled = true;
        }
        slotInUse[kind] = new byte[slotCounts[kind] + 1];
    }

    private byte findFreeSlot(int kind) {
        // Returns 0 when the pool is full, so callers overwrite slot 0.
        for (int i = 0; i < slotCounts[kind]; i++) {
            if (slotInUse[kind][i] == 0) {
                return (byte) i;
            }
        }
        return 0;
    }

    private void updateKindOneItems() {
        // Moves flying items and hits everything in their path, freeing dead slots.
        if (slots[1] == null) {
            return;
        }
        Actor item = null;
        for (int i = 0; i < slotCounts[1]; i++) {
            if (slotInUse[1][i] > 0) {
                slots[1][i].update();
                updateBounds(slots[1][i]);
                if ((item = slots[1][i]).hasAttackBox) {
                    for (int j = 0; j < enemies.length; j++) {
                        collideItem(item, enemies[j], j);
                    }
                    collideItem(item, player, -1);
                }
                if (!slots[1][i].alive) {
                    slotInUse[1][i] = 0;
                    slotInUse[1][slotCounts[1]]--;
                }
            }
        }
    }

    private void collideItem(Actor item, Actor target, int index) {
        // The owner is skipped, so shooters do not hit themselves.
        if (item.amount == index) {
            return;
        }
        if (index < 0) {
            // The player is hit only while bombs is positive, and each hit also drains the horse's stamina
            // by 30.
            if (bombs > 0 && target.hasHitBox && intersects(target.hitBox(), item.hitBox())) {
                player.hp -= item.value;
                player.action = 12;
                animateActor(player, -1);
                spendHorseStamina(30);
            }
        } else if (target.alive && target.hasHitBox && intersects(target.hitBox(), item.hitBox())) {
            // Enemies take the item's damage and reel from it (state 11).
            target.hp -= item.value;
            // Items fired by the player deal extra damage from lookupDamage.
            if (item.amount < 0) {
                target.hp -= lookupDamage(-1, index, 0);
            }
            target.aiState = 11;
        }
    }

    private void updateSceneObjects() {
        if (slots[0] == null) {
            return;
        }
        // These lists are rebuilt on each update. collideBlockingObjects reads blockingObjects, so it must run
        // after this.
        blockingObjects.removeAllElements();
        kindSixObjects.removeAllElements();
        Actor sceneObj = null;
        for (int i = 0; i < slotCounts[0]; i++) {
            if (slotInUse[0][i] > 0) {
                slots[0][i].update();
                updateBounds(slots[0][i]);
                // A kind 6 scene object at frame 30 releases a damaging item into pool 1. Its owner is 0,
                // so enemy 0 is never hit by it.
                if ((sceneObj = slots[0][i]).kind == 6 && sceneObj.frame == 30) {
                    byte index = findFreeSlot(1);
                    initItem(1, index, 25, 20, sceneObj.posX, sceneObj.posY, 1, 1);
                    slots[1][index].value = lookupDamage(0, 0, 0);
                    slots[1][index].amount = 0;
                }
                if (!sceneObj.alive) {
                    slotInUse[0][i] = 0;
                    slotInUse[0][slotCounts[0]]--;
                } else {
                    switch (sceneObj.kind) {
                        case 2:
                            blockingObjects.addElement(slots[0][i]);
                            break;
                        case 6:
                            kindSixObjects.addElement(slots[0][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates pool 2 effects and sorts the live ones by category.
     */
    private void sortTypeItems() {
        if (slots[2] == null) {
            return;
        }
        frontEffects.removeAllElements();
        midEffects.removeAllElements();
        backEffects.removeAllElements();
        for (int i = 0; i < slotCounts[2]; i++) {
            if (slotInUse[2][i] > 0) {
                slots[2][i].update();
                if (!slots[2][i].alive) {
                    slotInUse[2][i] = 0;
                    slotInUse[2][slotCounts[2]]--;
                } else {
                    switch (slots[2][i].category) {
                        case 1:
                            backEffects.addElement(slots[2][i]);
                            break;
                        case 2:
                            midEffects.addElement(slots[2][i]);
                            break;
                        case 3:
                            frontEffects.addElement(slots[2][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateKindThreeItems() {
        // Updates dropped items and frees dead ones.
        if (slots[3] == null) {
            return;
        }
        for (int i = 0; i < slotCounts[3]; i++) {
            if (slotInUse[3][i] > 0) {
                slots[3][i].update();
                updateBounds(slots[3][i]);
                if (!slots[3][i].alive) {
                    slotInUse[3][i] = 0;
                    slotInUse[3][slotCounts[3]]--;
                }
            }
        }
    }

    private int countActive(int kind) {
        // Reads the used count at the end of the pool's row.
        return slotInUse[kind][slotCounts[kind]];
    }

    private void applyParams(int kind, int index, int[] params) {
        // Places an effect and marks its slot used.
        slots[kind][index].init(params[0], params[1], params[2], params[3], params[4], params[5]);
        markUsed(kind, index);
    }

    private void initItem(int kind, int index, int action, int sprite, int x, int y, int step, int facing) {
        // Places a pool actor and marks its slot used.
        slots[kind][index].init(action, sprite, x, y, step, facing);
        markUsed(kind, index);
    }

    private void markUsed(int kind, int index) {
        // A slot already in use is not counted twice.
        if (slotInUse[kind][index] == 0) {
            slotInUse[kind][index] = 1;
            slotInUse[kind][slotCounts[kind]]++;
        }
    }

    /**
     * Blocking objects hurt the player by 1 each touch, besides pushing.
     */
    private void collideBlockingObjects() {
        int size = blockingObjects.size();
        Actor sceneObj = null;
        for (int i = 0; i < size; i++) {
            sceneObj = (Actor) blockingObjects.elementAt(i);
            // This is skipped in state 13. Otherwise the player is pushed one unit past the object's
            // edge on the side given by the player's moveDir.
            if (player.state == 13
                    || !rectContains(player.posX, player.posY, sceneObj.hitLeft, sceneObj.hitTop, sceneObj.hitRight, sceneObj.hitBottom)
                    || !intersects(sceneObj.hitBox(), player.hitBox())) {
                continue;
            }
            switch (player.moveDir) {
                case 0:
                    player.posX = sceneObj.hitRight + 1;
                    break;
                case 1:
                    player.posY = sceneObj.hitBottom + 1;
                    break;
                case 2:
                    player.posX = sceneObj.hitLeft - 1;
                    break;
                case 3:
                    player.posY = sceneObj.hitTop - 1;
                    break;
                default:
                    break;
            }
            // The player faces 1 when to the right of the object and 0 otherwise.
            player.facing = player.posX > sceneObj.posX ? (byte) 1 : (byte) 0;
            player.action = 13;
            player.hp--;
            animateActor(player, -1);
        }
    }

    private int strikeSceneObject(int index) {
        // Kinds 0 and 1 use drop tables 4 and 5, kind 3 drops its param item, and kind 5 reports
        // -1 and is not kept.
        Actor sceneObj = slots[0][index];
        // Only scene objects with a kind of 0 or more can be struck.
        if (player.hasAttackBox && sceneObj.kind >= 0 && intersects(player.attackBox(), sceneObj.hitBox())) {
            if (sceneObj.kind <= 1) {
                spawnRandomItem(4 + sceneObj.kind, sceneObj.posX, sceneObj.posY, sceneObj.facing, killExp[1]);
            }
            if (sceneObj.kind == 3) {
                trySpawnItem(sceneObj.posX, sceneObj.posY, sceneObj.facing, sceneObj.param);
            }
            if (sceneObj.kind == 5) {
                return -1;
            }
            if (missionState == 1) {
                countMatchKind(sceneObj.kind);
            }
            // The struck object is replaced by its broken sprite, from objectSprites in steps of
            // 4.
            initItem(0, index, 26, GameData.objectSprites[sceneObj.kind * 4], sceneObj.posX, sceneObj.posY,
                    sceneObj.kind != 4 && sceneObj.kind != 5 ? 1 : -1, sceneObj.facing);
        }
        return sceneObj.kind;
    }


	/** va chạm giữa player với vật phẩm nhóm 3
	 * @effect kiểm tra va chạm và áp dụng vật phẩm */
	private void collectItems() {


		// Pickups happen when the player's position lies inside the item's hit box.
		Actor item = null;
		for (int i = 0; i < slotCounts[3]; i++) {
			if (slotInUse[3][i] <= 0)
				continue;
			item = slots[3][i];
			if (!item.alive)
				continue;
			if (player.hp < 0)
				continue;
			if (rectContains(player.posX, player.posY, item.hitLeft, item.hitTop, item.hitRight, item.hitBottom)) {
				// applyItemEffect always returns -1, so every item touched is used up.
				if (applyItemEffect(item.value, item.amount) < 0) {

					if (missionState == 1)
						for (int unit = 0; unit < item.amount; unit++) {
							countMatch(3, item.value);
						}

					showPickupNotice(item.value, item.amount);
					slots[3][i].alive = false;
					slots[3][i].state = -1;

				}
			}

		}
	}

	/**
	 * @effect thực thi lệnh khi nhặt vật phẩm
	 */
	private byte applyItemEffect(int id, int value) {
		// Effect codes start at 32. 0 fills a gauge, 1 to 3 heal, 4 adds a roll, and 5 to 8 add
		// experience.
		switch (GameData.itemEffects[id] - 32) {
			case 0:
				if (energyGauge < 1000)
					energyGauge = 1000;
				else if (reserveGauge < 1000)
					reserveGauge = 1000;
				break;
			case 1:// bom healing
				// The division comes first: maxHp 250 heals 75.
				addHp(player.maxHp / 10 * 3);
				break;
			case 2:// bom healing
				addHp(player.maxHp >> 1);
				break;
			case 3:// bom healing
				player.hp = player.maxHp;
				break;
			case 4:
				fireCount++;
				break;
			case 5:
			case 6:
			case 7:
			case 8:
				addProgress(value);
				break;
			default:

		}

		return -1;
	}

	/**
	 * @modify m
	 * @effect thêm (không vượt quá m) HP cho hero
	 **/
	private void addHp(int value) {
		// Hp never goes above maxHp.
		player.hp += value;
		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
	}

	/**
	 * khóa colldown type A
	 */
	private boolean startFieldShake(int value) {
		// A cameraShake of -1 means no shake and 0 or more a running one, which is left unchanged.
		// Values above 127 wrap negative in the byte cast and start none.
		if (cameraShake >= 0)
			return false;
		// Only starts when none is running.
		cameraShake = (byte) value;
		return true;
	}

	/**
	 * rã khóa colldown type A
	 */
	private void tickFieldShake() {
		// The count falls to -1, which ends the shake, so startFieldShake(3) runs for four
		// calls here: 3, 2, 1, 0, -1.
		if (cameraShake >= 0)
			cameraShake--;
	}

	/**
	 * @modify victoryShake
	 */
	private void setVictoryShake(int value) {
		// The victory screen shakes for this many ticks.
		victoryShake = (byte) value;
	}

	private void tickVictoryShake() {
		// Counts down to -1.
		if (victoryShake >= 0)
			victoryShake--;
	}

	private void tickCooldownC() {
		// Counts down to -1.
		if (cooldownC >= 0)
			cooldownC--;
	}

	/**
	 * @effect đặt actor tại cạnh của vùng data
	 */
	private void placeUnit(Actor actor, int value, short data[]) {
		// The data row is a map script entrance, and the actor is placed at the middle of its
		// edge.
		switch (data[8]) {
			case 0:// left
				actor.posX = data[1];
				actor.posY = data[2] + (data[4] - data[2] >> 1);
				actor.moveDir = 2;
				actor.facing = 0;
				break;
			case 2:// right
				actor.posX = data[3];
				actor.posY = data[2] + (data[4] - data[2] >> 1);
				actor.moveDir = 0;
				actor.facing = 1;
				break;
			case 1:// up
				actor.posX = data[1] + (data[3] - data[1] >> 1);
				actor.posY = data[2];
				actor.moveDir = 3;
				break;
			case 3:// down
				actor.posX = data[1] + (data[3] - data[1] >> 1);
				actor.posY = data[4];
				actor.moveDir = 1;
				break;
			default:
		}
		actor.init(actor.kind, 0, actor.level, actor.posX, actor.posY,
				actor.speed, value);
		// Hp comes from the current table.
		actor.applyStats(enemyHpStats[actor.kind]);
	}

	/**
	 * @effect đặt actor tại một điểm ngẫu nhiên của bản đồ hiện tại
	 */
	private void spawnRandomUnit(Actor actor, int value) {
		// Each placement uses one unit of respawnBudget. Ranks 2 and 3 are not placed again.
		if (actor.rank < 2 && respawnBudget > 0) {
			// The budget falls by one for each placement.
			respawnBudget--;
			int pos = randomRange(0, GameData.mapScripts[currentSide].length);
			placeUnit(actor, value, GameData.mapScripts[currentSide][pos]);
		}
	}


	/**
	 * @effect thực thi lệnh script action
	 */
	private void runScriptAction(Actor actor, int index, int action, int level) {
		// Effect kinds from 24 run commands: 0 stops time, 1 shakes, 3 clears enemies, 4 and 5
		// fire items, 6 moves the actor, and 10 throws every enemy.
		int direct = 0;
		int x;
		switch (action - 24) {
			case 0:
				timeStopOwner = (byte) index;
				timeStopTimer = (byte) level;
				break;
			case 1:// tạo item

				setVictoryShake((byte) level);
				break;
			case 2:
				break;
			case 3:// kill all enemy unit except hero

				// The loop starts at 1, so enemies[0] keeps its hp.
				for (int i = 1; i < enemies.length; i++)
					enemies[i].hp = -1;
				break;
			case 4:
				// Items fly in from the edge behind the actor's facing, and level 5 fires 2.
				direct = 0;
				x = -offsetX;
				if (actor.facing != 0) {
					direct = 1;
					x += width;
				}
				if (level == 5)
					level = 2;
				for (int i = 0; i < level; i++) {
					byte nFree = findFreeSlot(1);
					initItem(1, nFree, 25, 21, x,
							randomRange(arenaTop, arenaBottom - arenaTop),
							1, direct);
					if (index < 0)
						slots[1][nFree].value = 0;
					else
						slots[1][nFree].value = lookupDamage(index, index, 0);
					slots[1][nFree].amount = index;
				}
				break;
			case 5:
				direct = 0;
				// Level 1 strikes the player's spot; other levels strike random spots.
				if (level == 1) {
					byte nFree = findFreeSlot(1);
					initItem(1, nFree, 25, 26,
							player.posX, player.posY, 1, direct);
					slots[1][nFree].value = lookupDamage(index, index, 0);
					slots[1][nFree].amount = index;
				} else
					for (int i = 0; i < level; i++) {
						byte nFree = findFreeSlot(1);
						initItem(1, nFree, 25, 26,
								randomRange(-offsetX, width),
								randomRange(arenaTop, arenaBottom - arenaTop),
								1, direct);
						slots[1][nFree].value = lookupDamage(index, index, 0);
						slots[1][nFree].amount = index;
					}
				break;
			case 6:
				// Level 1 moves the actor to a random spot; other levels move it behind the
				// player.
				if (level == 1) {
					actor.posX = randomRange(-offsetX, width);
					actor.posY = randomRange(arenaTop, arenaBottom - arenaTop);
				} else {
					actor.posX = player.posX - Actor.dirX[player.facing] * level;
					actor.posY = player.posY;
					actor.facing = player.facing;
				}
				break;
			case 10:
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].aiState = 11;
				}
				break;
			default:
		}
	}

	private void buildSceneObjects() {
		// Sized by the scene count in mapTiles, and filled from kind 2 triggers.
		sceneObjects = new short[GameData.mapTiles.length / mapTileStride][][];
		for (int i = 0; i < GameData.mapTriggers.length; i++) {

			int count = 0;
			for (int j = 0; j < GameData.mapTriggers[i].length; j++) {
				if (GameData.mapTriggers[i][j][3] == 2)
					count++;
			}
			sceneObjects[i] = new short[count][4];
			for (int j = 0, index = 0; j < GameData.mapTriggers[i].length; j++) {
				if (GameData.mapTriggers[i][j][3] != 2)
					continue;
				sceneObjects[i][index][0] = GameData.mapTriggers[i][j][0];
				sceneObjects[i][index][1] = GameData.mapTriggers[i][j][1];
				sceneObjects[i][index][2] = GameData.mapTriggers[i][j][2];
				sceneObjects[i][index++][3] = GameData.mapTriggers[i][j][4];
			}

		}
	}

	private void buildSideIconStates() {

		sideIconStates = new byte[GameData.mapMoves.length];
		for (int i = 0; i < GameData.mapMoves.length; i++) {
			if (GameData.mapMoves[i].length > 0) {
				// The kind offset is the same 8 that setupActors uses.
				if (GameData.boxStats[GameData.mapMoves[i][0][0] + 7 + 1] > 2)
					sideIconStates[i] = 3;
				if (missionUnitSide == i)
					sideIconStates[i] = 3;
			}// end if has box

			// if is item
			if (GameData.mapTiles[i * mapTileStride + 7] == 8)
				sideIconStates[i] = 4;
		}
		if (chainLevel != 0 && taskConditions != null)
			for (int i = 0; i < taskConditions.length; i++) {
				if (taskConditions[i][0] == 4) {
					if (sideIconStates[taskConditions[i][1]] == 3)
						sideIconStates[taskConditions[i][1]] = 5;
					else
						sideIconStates[taskConditions[i][1]] = 2;
					if (taskConditions[i][2] == 0)
						taskSide = (byte) taskConditions[i][1];
				}// end find key
			}// get key in current chain
		screen.buildIconStrip(chainLevel);
	}

	/** diem hẹn bởi id*/
	public final byte indexOfTrack(int mark) {
		// Only an in-range event with missionState 1 can match; everything else gives -1.
		if (currentEvent < 0 || currentEvent >= GameData.pathData.length
				|| missionState != 1)
			return -1;
		// Path entries are pairs, so the match is an even position.
		for (int i = 0; i < GameData.pathData[currentEvent].length; i += 2)
			if (GameData.pathData[currentEvent][i] == mark)
				return (byte) i;
		return -1;
	}

	private void completeArea() {
		// phaseIndex is raised before it is stored, so a stored choice is at least 1; onConfirm
		// stores 0 for no choice.
		phaseIndex++;
		// The phase is saved before stats, so the next pick resumes after it.
		stagePhases[currentStage] = phaseIndex;
		recordStageStats();
		setState(23, 0);
	}

	private void onConfirm() {
		// The last phase finishes the stage; otherwise the next phase starts.
		if (onLastPhase > 0) {
			stagePhases[currentStage] = 0;
			onStageDone();
		} else {
			startPhase();
			setState(22, 2);
		}
	}

	private void onSoftKey(int keyCode) {
		// Only key 6 leaves the evaluation.
		switch (keyCode) {
			case 6:
				onConfirm();
			default:
				return;
		}
	}

	private void onRankingKey(int keyCode) {
		// Keys 2, 3 and 5 flip the page, and key 6 returns to the menu.
		switch (keyCode) {
			case 2:
			case 3:
			case 5:
				rankingPage = (byte) (rankingPage == 0 ? 1 : 0);
				break;
			case 6:
				setState(4, 2);
				break;
			default:
				break;
		}
	}

	private void resetTimers() {
		// Every stage stat starts over.
		stageSeconds = 0;
		stageStartTime = System.currentTimeMillis();
		combo = 0;
		maxCombo = 0;
		enemiesKilled = 0;
		generalsKilled = 0;
		duelWins = 0;
		damageTaken = 0;
		damagePercent = 0;
		stageRating = 0;
	}

	private void recordStageStats() {
		// update clock list
		stageSeconds = (int) (System.currentTimeMillis() - stageStartTime) / 1000;
		stageStats[0] = stageSeconds;
		stageStats[1] = maxCombo;
		stageStats[2] = enemiesKilled;
		stageStats[3] = generalsKilled;
		stageStats[4] = damagePercent;
		// test best
		if (bestRecords[0] == 0 || bestRecords[0] > stageStats[0])
			bestRecords[0] = stageStats[0];
		for (int i = 1; i < 4; i++)
			if (bestRecords[i] < stageStats[i])
				bestRecords[i] = stageStats[i];
		int totalWeight = 0;
		// level
		for (int i = 0; i < stageStats.length; i++)
			totalWeight += levelWeight(stageStats[i], i);
		stageRating = (byte) tierOf(totalWeight);
	}

	private static int levelWeight(int value, int id) {
		// Each stat has three thresholds. Positive rows count those passed, and negative rows
		// count those not reached. The count picks weight 1, 2, 5 or 10, so a value of 25 against
		// 10, 20, 30 gives 5.
		int index = id * 4;
		int i = 0;
		byte weight[] = {1, 2, 5, 10};
		// ngưỡng dương: tính số ngưỡng bị vượt; ngưỡng âm: số ngưỡng chưa đạt
		if (GameData.g1Data[index] >= 0)
			while (i < 3 && value > GameData.g1Data[index + i])
				i++;
		else
			while (i < 3 && value < -GameData.g1Data[index + i])
				i++;
		return weight[i];
	}

	private static int tierOf(int weightSum) {

		int i = 0;
		// The result is 0 to 3 and counts the thresholds met, so g2Data must rise.
		while (i < 3 && weightSum >= GameData.g2Data[i])
			i++;
		return i;
	}

	private void snapshotUnits() {
		// Only mode 1 scenes keep a snapshot.
		battlePhase = 0;
		savedUnits = null;
		if (mode != 1)
			return;
		savedUnits = new short[enemies.length * 3];
		for (int i = 0; i < enemies.length; i++) {
			savedUnits[i * 3] = enemies[i].kind;
			savedUnits[i * 3 + 1] = (short) enemies[i].posX;
			savedUnits[i * 3 + 2] = (short) enemies[i].posY;
		}
	}

	private void updatePhase() {
		// Runs each time the mode 1 scroll wraps.
		switch (battlePhase) {
			case 0:
				// The map items are re-placed for refillRounds rounds before any wave. With no wave
				// count the mission is set to alert level 3.
				if (itemPlaceRounds < refillRounds) {
					itemPlaceRounds++;
					restoreUnits();
					allocateSlots(0);
					for (int i = 0; i < sceneObjects[currentSide].length; i++) {
						if ((sceneObjects[currentSide][i][0] < 0))
							continue;
						initItem(0, findFreeSlot(0), 26,
								sceneObjects[currentSide][i][0], sceneObjects[currentSide][i][1],
								sceneObjects[currentSide][i][2], -1, 0);
					}
				} else if (waveSize > 0) {
					spawnWave();
					battlePhase = 1;
				} else if (missionState != 3) {
					missionState = 3;
					delayFrames = baseDelay;
				}
				break;
			case 1:
				if (!enemiesCleared()) {
					// Living enemies follow the wrap, and those with no hp fade out.
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].posX = enemies[i].posX - sceneWidth + width;
						if (enemies[i].hp <= 0) {
							enemies[i].dying = 1;
							enemies[i].fading = 1;
							enemies[i].action = 14;
						}
					}
				} else if (bossKind <= 0) {
					if (missionState != 3) {
						missionState = 3;
						delayFrames = baseDelay;
					}
				} else {
					spawnBoss();
					battlePhase = 2;
				}

				break;
			case 2:
				// A dead boss wins the mission and moves off screen.
				if (enemies[0].hp <= 0) {
					if (missionState != 2) {
						missionState = 2;
						delayFrames = baseDelay;
					}
					enemies[0].posX = -500;

				} else
					enemies[0].posX = enemies[0].posX - sceneWidth + width;

				break;
			default:
		}
	}
	private void spawnBoss() {

		enemies = null;
		enemies = new Actor[1];
		enemies[0] = new Actor();
		// bossKind and bossSpeed take the kind and speed places that placeUnit fills from the actor.
		enemies[0].init(bossKind, 0, 0,
				player.posX + width, 150, bossSpeed, 0);
		enemies[0].applyStats(enemyHpStats[enemies[0].kind]);
		focusIndex = 0;
		battlePhase = 2;
	}

	private void restoreUnits() {
		// Puts every enemy back at its snapshot position, so enemies and savedUnits must have the
		// same length.
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].init(savedUnits[i * 3], 0,
					enemies[i].level,
					savedUnits[i * 3 + 1],
					savedUnits[i * 3 + 2],
					enemies[i].speed, i);
		}
	}

	private void spawnWave() {
		// Replaces all enemies with a wave of kinds 20 to 22.
		enemies = null;
		enemies = new Actor[waveSize];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Actor();
			// Each wave unit starts at x -50, left of the view, with aiState 14.
			enemies[i].init(randomRange(20, 3), 0, 0,
					-50, randomRange(arenaTop + 5, arenaBottom - arenaTop - 10),
					5, i);
			enemies[i].aiState = 14;
			enemies[i].applyStats(enemyHpStats[enemies[i].kind]);
		}
		battlePhase = 1;
	}

	private void onMissionListKey(int keyCode) {
		switch (keyCode) {
			case 0: {
				missionIndex--;
				if (missionIndex < 0) {
					// Going up from the top wraps to the last name and scrolls the window to the
					// end: 12 names and 5 rows give menuTopRow 7.
					missionIndex = (byte) (GameData.fightText.length - 1);
					menuTopRow = (byte) (GameData.fightText.length - menuVisibleRows);
					return;
				} else if (menuTopRow > missionIndex) {
					menuTopRow = missionIndex;
					return;
				}
			}
			break;
			case 1: {
				missionIndex++;
				if (missionIndex >= GameData.fightText.length) {
					missionIndex = 0;
					menuTopRow = 0;
					return;
				} else if (menuTopRow < (missionIndex - menuVisibleRows + 1)) {
					menuTopRow = (byte) (missionIndex - menuVisibleRows + 1);
					return;
				}
			}
			break;
			case 4:
			case 5: {
				// With no horse, command 5 is queued and the mission is not loaded.
				if (equippedHorse < 0) {
					enqueueCommand(5);
					setState(22, 2);
					return;
				}
				resumeEvent = currentEvent;
				missionFromTask = 0;
				loadMission(missionIndex);
			}
			break;
			case 6:
				setState(22, 2);
			default:
				return;
		}
	}

	// the mission's index
	private void loadMission(int id) {
		// The fightData row is missionStride wide: event, stage, phase, scene at column 4, then
		// refill rounds, wave size, boss kind, boss speed and battle step.
		int index = id * GameData.missionStride;
		byte target[] = null;
		if (missionFromTask > 0)
			loadTaskData();
		else {
			currentEvent = GameData.fightData[index];
			GameData.taskText = readTextLines("/data/task/task" + padIndex(currentEvent) + ".xtx");
			GameData.dialogText[6] = GameData.taskText[2];//current task name
			GameData.tipsText[10] = GameData.taskText[3];
			baseKind = player.kind;
			//-load preview page
			byte old = currentStage;
			byte tempAtk = phaseIndex;
			currentStage = (byte) (GameData.fightData[index + 1]);// index
			target = new byte[(GameData.warData[currentStage * 2 + 1])];
			for (int i = 0; i < target.length; i++) {
				target[i] = (byte) (GameData.warData[currentStage * 2] + i);
			}
			phaseIndex = (byte) (GameData.fightData[index + 2]);// index
			currentStage = old;
			loadTaskData();
			phaseId = target[phaseIndex];
			phaseIndex = tempAtk;

		}
		missionState = 1;
		if (timerEntry >= 0)
			timerState = 0;
		// The player becomes kind 6 before the map loads.
		switchPlayerUnit(6, player.posX, 0, 0);
		loadMap(GameData.fightData[index + 1] + 1);
		phaseId = phaseIds[phaseIndex];// index
		recalcStats();
		loadScene(GameData.fightData[index + 4]);
		itemPlaceRounds = 0;
		battlePhase = 0;
		refillRounds = (byte) (GameData.fightData[index + 5]);
		waveSize = (byte) (GameData.fightData[index + 6]);
		bossKind = (byte) (GameData.fightData[index + 7]);
		bossSpeed = (byte) (GameData.fightData[index + 8]);
		battlePhase = (byte) (GameData.fightData[index + 9]);
		// The saved battle step decides the opening: a refill, a wave or a boss.
		switch (battlePhase) {
			case 0:
				restoreUnits();
				break;
			case 1:
				spawnWave();
				break;
			case 2:
				spawnBoss();
			default:
		}

		player.applyStats(heroMaxHp);
		if (missionFromTask > 0) {
			setState(22, 2);
			return;
		}
		// A picked mission goes through load script 4.
		beginLoadScript(4);
	}

	private void openMissionList() {
		if (missionIndex < 0)
			missionIndex = 0;
		// Up then down leaves the selection where it was but recomputes menuTopRow around it. From
		// 0 it wraps to the last name and back to 0 with menuTopRow 0.
		onMissionListKey(0);
		onMissionListKey(1);
		ammo = 1;
		setState(13, 2);
	}

	private void startCountdown() {
		// The countdown scene lasts about 41 ticks.
		setState(20, 2);// start count
		countdown = 40;
	}

	private void tickCountdown() {
		// Counts down, then returns to the field.
		if (countdown >= 0)
			countdown--;
		else
			setState(22, 2);
	}

	private void setMessage(int type) {
		// killMilestone holds the message type and milestoneTimer the ticks left.
		killMilestone = (byte) type;
		// The banner shows for 40 ticks.
		milestoneTimer = 40;

	}

	private void tickMessage() {
		// Counts down to -1.
		if (milestoneTimer >= 0)
			milestoneTimer--;
	}

	/**
	 * @effect đổi unit của player; keepStats == 1 giữ lại HP và kinh nghiệm cũ
	 */
	private void switchPlayerUnit(int unitId, int x, int y, int keepStats) {
		// HP, max HP and horse stamina are saved before re-init. With keepStats == 1 they are put back;
		// otherwise the new stats stay.
		int savedHp = player.hp;
		// Stats are rebuilt for the new unit.
		int savedMaxHp = player.maxHp;
		short savedStamina = horseStamina;
		player.init(unitId, player.facing, 0, x, y, 0, -1);
		recalcStats();
		player.applyStats(heroMaxHp);

		if (keepStats == 1) {
			player.hp = savedHp;
			player.maxHp = savedMaxHp;
			horseStamina = savedStamina;
		}
	}

	private void finishRound() {
		// Queues the next duel round after a fresh sprite list.
		rebuildSpriteList();
		beginLoadScript(3);
	}

	private void endDuelIntro() {
		// The duel starts with focus on the foe.
		focusIndex = 0;
		setState(22, 2);
	}

	private void tickStageDelay() {
		// Scene 15 waits out bossDelay before the duel.
		if (bossDelay > 0)
			bossDelay--;
		else
			endDuelIntro();
	}

	private void startDuelMode() {
		// Duels use map 9 and scene 0.
		bossIndex = 0;
		duelWins = 0;
		loadMap(9);
		recalcStats();
		focusIndex = 0;
		loadScene(0);
	}

	private void setupBossFight() {
		// The final unit is picked in turn by duelWins modulo the type count; bossDelay gives
		// tickStageDelay 100 ticks.
		bossIndex = duelWins % GameData.duelData.length;
		bossDelay = 100;
		enemies[0] = null;
		enemies[0] = new Actor();
		// Each foe starts at x 200, and the player at x 29.
		enemies[0].init(GameData.duelData[bossIndex], 1, 0,
				200, 180, GameData.duel1Data[bossIndex], 0);
		enemies[0].applyStats(enemyHpStats[enemies[0].kind]);
		enemies[0].aiState = 5;
		enemies[0].sightRange = 100;
		enemies[0].stateTimer = 0;
		enemies[0].action = 0;
		animateActor(enemies[0], 0);
		player.posX = 29;
		player.posY = 178;
		player.facing = 0;
		player.action = 0;
		player.stateTimer = 0;
		animateActor(player, -1);
		updateCamera();
		rebuildSpriteList();
		finishRound();
	}

	private void advanceStage() {
		// The rating is stored before the stage index moves.
		stageRatings[currentStage] = stageRating;
		// The post-increment counts a clear for the finished stage and then moves on. stageListTop is
		// pushed so the new stage stays visible: stage 6 with 5 rows gives stageListTop at least 2.
		clearedStages[currentStage++]++;
		if (stageListTop < currentStage - stageListRows + 1)
			stageListTop = (byte) (currentStage - stageListRows + 1);
		// The next stage unlocks and the new-campaign tip is set.
		if (currentStage < clearedStages.length && clearedStages[currentStage] < 0) {
			clearedStages[currentStage] = 0;
			GameData.tipsText[12] = "Mở chiến dịch mới";
		}
		saveGame();
	}

	private void clearCounters() {
		// The victory fill starts over.
		victoryStep = 0;
		victoryTicks = 0;
	}

	private void tickGauge() {
		victoryTicks += 1;
		// At most five fills, one every victoryStepTicks ticks: with 15, at ticks 15, 30, 45, 60 and 75.
		if (victoryStep < 5 && victoryTicks % victoryStepTicks == 0) {
			victoryStep++;
			setVictoryShake(5);
		}
		tickVictoryShake();
	}

	private void onStageDone() {
		// The stage is saved before the victory screen queues.
		advanceStage();
		clearCounters();
		setState(17, 0);
	}

	private void onVictoryKey(int keyCode) {
		switch (keyCode) {
			case 6:
				// Key 6 works only with a full gauge. At the end of warText the stage index is
				// stepped back before state 25.
				if (victoryStep >= 5) {
					if (currentStage == GameData.warText.length) {
						currentStage--;
						setState(25, 2);
						return;
					}
					beginLoadScript(5);
					inPickMode = 0;
				}
			default:
				return;
		}
	}


    /**
     * Opens hint screen 29 for the given type.
     */
    private void beginHint(int type) {
        this.currentHint = (byte) type;
        this.isShopOpen = true;
        this.eventCount = 0;
        this.setState(29, 2);
    }

    private void checkHints() {
        if (this.currentStage == 0) {
            this.hintsBlocked = false;
        } else {
            this.hintsBlocked = true;
        }

        // Events start only when no stage is pending, chainLevel is in 1..8 or above 9, an action
        // is ready and mode is not 1. The else-if order sets priority. Event 3 is checked first,
        // and while inCamp is set no other event can start.
        if (!this.hintsBlocked && this.chainLevel > 0 && this.chainLevel != 9 && this.actionReady && this.mode != 1) {
            if (this.mapHintDone == 0 && this.flags > 60 && this.inCamp) {
                this.beginHint(3);
            } else if (this.inCamp) {
                ;
            } else if (this.horseHintDone == 0 && this.equippedHorse > 0 && this.itemFlags[this.equippedHorse] >= 0 && this.flags > 80) {
                this.beginHint(4);
            } else if (this.specialHintDone == 0 && this.flags > 100) {
                this.beginHint(0);
            } else if (this.ultimateHintDone == 0 && this.energyGauge == 1000) {
                this.beginHint(1);
            } else if (this.superUltimateHintDone == 0 && this.reserveGauge == 1000) {
                this.beginHint(2);
            }
        }
    }

    private void markHintDone() {
        // Marks the hint type as shown and returns to the field.
        switch (this.currentHint) {
            case 0:
                this.specialHintDone = 1;
                break;
            case 1:
                this.ultimateHintDone = 1;
                break;
            case 2:
                this.superUltimateHintDone = 1;
                break;
            case 3:
                this.mapHintDone = 1;
                break;
            case 4:
                this.horseHintDone = 1;
        }

        this.isShopOpen = false;
        // The product is positive only when all five done flags are non-zero, so hintsBlocked is set
        // only once every event type has finished.
        if (this.specialHintDone * this.ultimateHintDone * this.superUltimateHintDone * this.mapHintDone * this.horseHintDone > 0) {
            this.hintsBlocked = true;
        }

        this.setState(22, 2);
    }

    private void onHintKey(int key) {
        // Only key 14 closes a hint.
        if (key == 14) {
            ++this.eventCount;
            this.markHintDone();
            this.handleHeroKey(key);
        }
    }

    private void beginLoadScript(int script) {
        // The script starts at entry 0, since setState sets flags to 0 and tick raises it to 1
        // first.
        this.loadScriptIndex = (byte) script;
        this.setState(30, 2);
    }

    private void runLoadScriptStep() {
        byte command;
        // flags is the read position in the current script row. Once it passes the end, the state
        // comes from loadScriptNextState, and state 22 also rebuilds the sprite list.
        if (this.flags >= this.loadScripts[this.loadScriptIndex].length) {
            this.setState(this.loadScriptNextState[this.loadScriptIndex], 2);
            if (this.loadScriptNextState[this.loadScriptIndex] == 22) {
                this.rebuildSpriteList();
            }

        } else {
            // Entries below magnitude 100 load a picture when positive and unload one otherwise,
            // so 0 unloads picture 0. Magnitudes of 100 and above are special codes. The codes ±100
            // do nothing, and any code not listed is ignored.
            int magnitude = abs(command = this.loadScripts[this.loadScriptIndex][this.flags]);
            if (magnitude < 100) {
                if (command > 0)
                    this.screen.loadPicture(magnitude);
                else
                    this.screen.unloadImage(magnitude);
            } else {
                switch (command) {
                    case -101:
                        this.screen.unloadImage(28);
                        this.screen.unloadImage(29);
                        this.screen.unloadImage(30);
                        this.screen.unloadImage(31);
                        break;
                    case -100:
                        break;
                    case 100:
                        break;
                    case 101:
                        this.screen.loadPicture(this.tilesetPicture);
                        break;
                    case 102:
                        this.screen.collectGarbage();
                }

            }
        }
    }

    private void initCampPosts() {
        // Post i's data sits at spawnData 10 + 3i.
        int index;
        for (index = 0; index < this.campPosts.length; ++index) {
            this.campPosts[index] = new Actor();
            // spawnData holds three values per camp post, starting at index 10. Index 10+3i becomes
            // value, and 11+3i and 12+3i go to init. Post i uses id 5+2i, giving 5, 7 and 9.
            this.campPosts[index].setup(27, 5 + index * 2, GameData.spawnData[11 + index * 3], GameData.spawnData[12 + index * 3], -1, 0, 2);
            this.campPosts[index].value = GameData.spawnData[10 + index * 3];
        }

        this.campPostInfo = new short[3][4];

        for (index = 0; index < this.campPosts.length; ++index) {
            // Each campPostInfo row copies a post's parameters after init, and column 3 keeps the
            // post's index. Any change to value, posX or posY must be copied here as
            // well.
            this.campPostInfo[index][0] = (short) this.campPosts[index].value;
            this.campPostInfo[index][1] = (short) this.campPosts[index].posX;
            this.campPostInfo[index][2] = (short) this.campPosts[index].posY;
            this.campPostInfo[index][3] = (short) index;
        }

    }

    private void placeCampPosts() {
        // Posts sit at the vertical middle of the arena.
        for (int index = 0; index < this.campPosts.length; ++index) {
            // This is the midpoint of arenaTop and arenaBottom, truncated toward zero: arenaTop 20 and
            // arenaBottom 101 give 60.
            this.campPosts[index].posY = this.arenaTop + (this.arenaBottom - this.arenaTop) / 2;
            this.campPostInfo[index][2] = (short) this.campPosts[index].posY;
        }

        // Post 1 is always on, post 2 is on from stage 2, and post 0 is on from stage 7.
        this.campPostOpen[1] = 1;
        this.campPostOpen[2] = (byte) (this.currentStage > 1 ? 1 : 0);
        this.campPostOpen[0] = (byte) (this.currentStage > 6 ? 1 : 0);
    }

    private void updateCampPosts() {
        // Every post animates, open or not.
        for (int index = 0; index < this.campPosts.length; ++index) {
            this.campPosts[index].update();
        }

    }

    private void updateArmorDropSkill() {
        // equippedArmor -1 means nothing is selected, so it is checked before armorSkills is indexed.
        this.extraDropSkill = (byte) (this.equippedArmor >= 0 && this.armorSkills[this.equippedArmor] == 33 ? 1 : 0);
    }

    private void updateArmorRewardSkill() {
        // Armor skill 34 boosts experience.
        this.expBoostSkill = (byte) (this.equippedArmor >= 0 && this.armorSkills[this.equippedArmor] == 34 ? 1 : 0);
    }

    private void updateHorseHpRegen() {
        // Horse skill 35 heals maxHp / 800 per tick, so 1600 gives 2 and under 800 gives 0. It is
        // set only when the player was idle (state 0) at recalc time.
        this.hpRegenSkill = (byte) (this.player.state == 0 && this.equippedHorse >= 0 && this.horseSkills[this.equippedHorse] == 35 ? 1 : 0);
        if (this.hpRegenSkill > 0) {
            this.hpRegenAmount = this.player.maxHp / 800;
        }

    }

    private void updateHorseGaugeRegen() {
        // Horse skill 36 adds 1 energy per tick. It is set only when the player was idle at recalc
        // time.
        this.energyRegenSkill = (byte) (this.player.state == 0 && this.equippedHorse >= 0 && this.horseSkills[this.equippedHorse] == 36 ? 1 : 0);
    }

    private void applyGaugeRegen() {
        // Applied each field tick.
        if (this.energyRegenSkill > 0) {
            this.addEnergy(1);
        }

    }

    private void applyHpRegen() {
        // Applied each field tick while alive.
        if (this.hpRegenSkill > 0 && this.player.hp > 0) {
            this.addHp(this.hpRegenAmount);
        }

    }

    private void addProgress(int amount) {
        // Level 98 gains nothing more.
        if (this.attackCount != 98) {
            this.bagCount += amount;
            if (this.bagCount >= this.goldEarned) {
                // From level 18 the level purchase is offered when not owned.
                if (this.attackCount >= 18 && this.savedValues[3] == 0) {
                    this.startLevel(3);
                    return;
                }

                this.enqueueCommand(13);
                ++this.attackCount;
                this.recalcStats();
                // At 98 the total stops at the threshold.
                if (this.attackCount == 98) {
                    this.bagCount = this.goldEarned;
                }
            }

        }
    }

    /**
     * Rolls a random item of a random category for reward rounds.
     */
    private void rollNewItem(int base) {
        this.newItemCategory = 0;
        this.newItemId = 0;
        this.newItemSkill = 0;
        this.newItemMainStat = 0;
        this.newItemSecondStat = 0;
        byte roll = (byte) randomRange(0, 101);
        byte[][] chainRanges = new byte[][]{{27, 5}, {33, 2}, {35, 2}};
        this.newItemFlag = 0;
        // newItemId first holds a table row (base + finalStageCleared). It is replaced by that row's column 0
        // once the ranges are read. finalStageCleared indexes the two threshold rows, so it must be 0 or 1.
        this.newItemId = (byte) (base + this.finalStageCleared);
        byte[][] thresholds = new byte[][]{{35, 25, 65, 60, 90}, {35, 5, 65, 40, 70}};
        // With finalStageCleared 0, a roll up to 35 picks type 0, 36 to 65 picks type 1, and above 65 picks
        // type 2. Within each type, newItemSkill stays 0 unless the roll passes the second threshold
        // (25, 60 or 90). When finalStageCleared is set, newItemSkill is always rerolled from the type's range.
        if (roll <= thresholds[this.finalStageCleared][0]) {
            this.newItemCategory = 0;
            if (roll > thresholds[this.finalStageCleared][1]) {
                this.newItemSkill = randomRange(chainRanges[0][0], chainRanges[0][1]);
            }

            if (this.finalStageCleared > 0) {
                this.newItemSkill = randomRange(chainRanges[this.newItemCategory][0], chainRanges[this.newItemCategory][1]);
            }

            // Columns 1 and 2 of a row are the minimum and maximum. A row with 4 and 9 gives a
            // span of 6, so newItemMainStat is drawn from 4..9.
            this.newItemMainStat = randomRange(GameData.s1Data[this.newItemId * GameData.weaponStride + 1], GameData.s1Data[this.newItemId * GameData.weaponStride + 2] - GameData.s1Data[this.newItemId * GameData.weaponStride + 1] + 1);
            this.newItemId = (byte) GameData.s1Data[this.newItemId * GameData.weaponStride];
        } else if (roll > thresholds[this.finalStageCleared][0] && roll <= thresholds[this.finalStageCleared][2]) {
            this.newItemCategory = 1;
            if (roll > thresholds[this.finalStageCleared][3]) {
                this.newItemSkill = randomRange(chainRanges[1][0], chainRanges[1][1]);
            }

            if (this.finalStageCleared > 0) {
                this.newItemSkill = randomRange(chainRanges[this.newItemCategory][0], chainRanges[this.newItemCategory][1]);
            }

            this.newItemMainStat = randomRange(GameData.s2Data[this.newItemId * GameData.armorStride + 1], GameData.s2Data[this.newItemId * GameData.armorStride + 2] - GameData.s2Data[this.newItemId * GameData.armorStride + 1] + 1);
            this.newItemSecondStat = randomRange(GameData.s2Data[this.newItemId * GameData.armorStride + 3], GameData.s2Data[this.newItemId * GameData.armorStride + 4] - GameData.s2Data[this.newItemId * GameData.armorStride + 3] + 1);
            this.newItemId = (byte) GameData.s2Data[this.newItemId * GameData.armorStride];
        } else if (roll > thresholds[this.finalStageCleared][2]) {
            this.newItemCategory = 2;
            if (roll > thresholds[this.finalStageCleared][4]) {
                this.newItemSkill = randomRange(chainRanges[2][0], chainRanges[2][1]);
            }

            if (this.finalStageCleared > 0) {
                this.newItemSkill = randomRange(chainRanges[this.newItemCategory][0], chainRanges[this.newItemCategory][1]);
            }

            this.newItemMainStat = randomRange(GameData.s3Data[this.newItemId * GameData.horseStride + 1], GameData.s3Data[this.newItemId * GameData.horseStride + 2] - GameData.s3Data[this.newItemId * GameData.horseStride + 1] + 1);
            this.newItemSecondStat = randomRange(GameData.s3Data[this.newItemId * GameData.horseStride + 3], GameData.s3Data[this.newItemId * GameData.horseStride + 4] - GameData.s3Data[this.newItemId * GameData.horseStride + 3] + 1);
            this.newItemId = (byte) GameData.s3Data[this.newItemId * GameData.horseStride];
        }

        // The commands for type 2 and type 0 are latched by horseNoticeQueued and weaponNoticeQueued and fire once. The
        // type 1 command repeats on every type 1 round until a type 0 round sets weaponNoticeQueued.
        this.queueHorseNotice();
        this.queueWeaponNotice();
        this.queueArmorNotice();
    }

    private void queueHorseNotice() {
        // Queued once per session.
        if (this.horseNoticeQueued == 0 && this.newItemCategory == 2) {
            this.enqueueCommand(14);
            this.horseNoticeQueued = 1;
        }

    }

    private void queueWeaponNotice() {
        // Queued once per session.
        if (this.weaponNoticeQueued == 0 && this.newItemCategory == 0) {
            this.enqueueCommand(15);
            this.weaponNoticeQueued = 1;
        }

    }

    private void queueArmorNotice() {
        // Repeats until a weapon round latches.
        if (this.weaponNoticeQueued == 0 && this.newItemCategory == 1) {
            this.enqueueCommand(16);
        }

    }

    private void resetFlags() {
        fillBytes(this.horseFled, 0);
        // -1 marks that no horse is recorded. markFlag stores equippedHorse here, and purchase
        // level 1 restores it from here.
        this.musicTrack = -1;
    }

    private void markFlag(int index) {
        // The horse is remembered so the revive purchase can give it back.
        this.horseFled[index] = 1;
        this.musicTrack = this.equippedHorse;
    }

    private void updateAudioState() {
        // musicUpdatePending is a one-shot request that is cleared after handling. In scene 22 the later
        // checks override the earlier ones, so chainLevel 0 always gives track 5.
        if (this.musicUpdatePending) {
            // The track comes from the scene's entry in mlistData.
            byte track = this.mlistData[this.currentScene];
            if (this.currentScene == 22) {
                track = this.mapTheme;
                if (this.mode != 1 && this.mode != 7 && this.enemies[0].rank > 2) {
                    track = 6;
                }

                if (this.chainLevel == 0) {
                    track = 5;
                }
            }

            // A track already playing is not restarted.
            if (track != this.musicId) {
                this.musicId = track;
                this.loadMusic(this.musicId);
                this.playMusic();
            }

            this.musicUpdatePending = false;
        }

    }

    public final void stopPlayer() {
        // musicId -1 makes the next update load again.
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
            this.musicId = -1;
            this.screen.collectGarbage();
        }

    }

    private void showRewardScreen() {
        // Opens the reward screen.
        this.setState(32, 2);
    }

    private void stepRound() {
        switch (this.phase) {
            case 0:
                this.advanceTurn();
                break;
            case 1:
            default:
                break;
            case 2:
                // When the first three slots are full and the bag purchase is not owned, it is
                // offered first.
                if (findSlot(this.newItemCategory) > 2 && this.savedValues[2] == 0) {
                    this.startLevel(2);
                    return;
                }

                this.initHeroState(this.newItemCategory + 3);
                this.phase = 3;
                if (this.actionFlag == 0) {
                    --this.fireCount;
                }

                // initHeroState normally opens scene 24 at once, so this advances only when that
                // switch was dropped during a transition.
                if (this.fireCount <= 0 && this.currentScene != 24) {
                    this.advanceTurn();
                }

                this.actionFlag = 0;
                break;
            case 3:
                this.actionFlag = 0;
                // With no rolls left the reward ends.
                if (this.fireCount <= 0) {
                    this.phase = 0;
                    this.advanceTurn();
                    break;
                }

                // The roll uses the table row for this map.
                this.rollNewItem(this.chainLevel - 1);
                this.phase = 2;
        }

    }

    public final void setPurchaseResult(boolean success) {
        // Called with the send result. A success still short of the required attempts goes back to
        // idle for another send.
        this.purchaseState = (byte) (success ? 3 : 2);
        if (this.purchaseState == 3 && this.attemptCounts[this.currentLevel] < GameData.maxAttempts[this.currentLevel]) {
            this.purchaseState = 0;
            this.saveRecords();
        }

        // A failure takes back the attempt.
        if (this.purchaseState == 2) {
            --this.attemptCounts[this.currentLevel];
            this.saveRecords();
        }

    }

    private void finishLevel() {
        // The save is read back and the result screen opens.
        this.loadGame();
        this.setState(26, 2);
        this.player.visible = false;
        this.clearCommands();
    }

    private void handleMenuKey3(int key) {
        switch (key) {
            // Key 5 steps through colorTable's pages, then sends. It stays on scene 34 unless the
            // send failed or the attempts are used up.
            case 5:
                stringTable = null;
                if (this.purchaseState < 3 && this.purchaseState != 1 && this.purchaseState != 2) {
                    if (instanceCounter < colorTable.length - 1) {
                        ++instanceCounter;
                    } else {
                        if (this.attemptCounts[this.currentLevel] >= GameData.maxAttempts[this.currentLevel]) {
                            this.attemptCounts[this.currentLevel] = 0;
                        }

                        this.sendSmsOrder();
                        instanceCounter = 0;
                    }

                    if (this.purchaseState != 2 && this.attemptCounts[this.currentLevel] < GameData.maxAttempts[this.currentLevel]) {
                        return;
                    }

                    this.setState(35, 2);
                    break;
                }

                return;
            // Key 6 declines unless a send is in flight.
            case 6:
                if (this.purchaseState != 1) {
                    this.applyAction();
                }
                break;
            default:
                return;
        }

        instanceCounter = 0;
    }

    private void sendSmsOrder() {
        // Marks sending before the message goes out.
        this.purchaseState = 1;
        // The attempt is counted before the sender's thread starts, since setPurchaseResult reads
        // the count on that thread, and even if send throws, because the exception is only printed.
        ++this.attemptCounts[this.currentLevel];

        try {
            String number = "8785";
            String message = "SMS GAME4";
            // The message text depends on currentLevel.
            if (this.currentLevel == 0) {
                number = "8785";
                message = "SMS GAME1";
            } else if (this.currentLevel == 1) {
                message = "SMS GAME4";
            } else if (this.currentLevel == 2) {
                message = "SMS GAME2";
            } else if (this.currentLevel == 3) {
                message = "SMS GAME3";
            } else if (this.currentLevel == 4) {
                message = "SMS GAME5";
            }

            this.smsSender.send(number, message, null);
        } catch (Exception exception) {
            Exception error = exception;
            exception.printStackTrace();
        }
    }

    private String readTextResource(String path) {
        // Returns an empty string when the resource is missing.
        String text = "";
        InputStream input;
        if ((input = this.getClass().getResourceAsStream(path)) != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read;
            try {
                // line breaks are dropped
                while ((read = input.read()) != -1) {
                    if (read != 13 && read != 10) {
                        buffer.write(read);
                    }
                }

                byte[] bytes = buffer.toByteArray();
                text = new String(bytes, "UTF-8");
                input.close();
                buffer.close();
            } catch (Exception exception) {
                Exception error = exception;
                exception.printStackTrace();
            }
        }

        return text;
    }

    private void handleKey6(int key) {
        switch (key) {
            case 6:
                // Key 6 waits while sending and for 5 ticks after the screen opens.
                if (this.purchaseState == 1) {
                    return;
                }

                if (this.flags > 5) {
                    this.applyAction();
                }
                break;
            default:
        }

    }

    private void startLevel(int level) {
        // Options 0, 3, 4 and 5 already owned show command 26 instead.
        this.currentLevel = (byte) level;
        this.purchaseState = 0;
        switch (this.currentLevel) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            default:
                if (this.savedValues[this.currentLevel] > 0) {
                    this.enqueueCommand(26);
                    return;
                }
        }

        // The purchase screen remembers where to return.
        if (34 != this.currentScene)
            this.cursor = this.currentScene;
        this.setState(34, 2);
    }

    private void applyAction() {
        // Declined or failed: level 1 ends the run, level 3 holds experience at the level start,
        // and level 2 moves on.
        if (this.purchaseState == 2 || this.purchaseState == 0) {
            if (this.currentLevel == 1) {
                this.finishLevel();
                this.cursor = this.currentScene;
            }

            if (this.currentLevel == 3) {
                // attackCount must be at least 1 here to index the row before it.
                this.bagCount = GameData.upData[(this.attackCount - 1) * GameData.levelStride + 3];
            }

            if (this.currentLevel == 2) {
                this.advanceTurn();
                this.cursor = 22;
                this.fireCount = 0;
            }
        }

        // Bought: 0 unlocks, 1 revives with bonuses, 2 stores the item, 3 levels up, and 4 fills
        // every category with best gear.
        if (this.purchaseState == 3) {
            switch (this.currentLevel) {
                case 0:
                    this.savedValues[0] = 1;
                    // Bought at a camp post, the post is talked to again; bought from the main
                    // menu, the hero may still stand at a post of the last camp.
                    if (this.cursor == 22)
                        this.handleHeroKey(4);
                    break;
                case 1:
                    this.unlimitedEnergy = 1;
                    ++this.savedValues[1];
                    this.player.hp = this.player.maxHp;
                    this.player.deathTimer = 50;
                    Actor actor = this.player;
                    this.player.pushX = 0;
                    actor.pushY = 0;
                    this.animateActor(this.player, -1);
                    this.reserveGauge = this.energyGauge = 1000;
                    int level;
                    // The experience row is capped at 99: attackCount 10 reads row 14 and then
                    // becomes 15.
                    if ((level = this.attackCount + 4) > 99) {
                        level = 99;
                    }

                    this.bagCount = GameData.upData[level * GameData.levelStride + 3];
                    this.attackCount = (byte) (this.attackCount + 5);
                    this.fireCount = this.fireCount + 5;
                    this.enqueueCommand(27);
                    // The horse recorded by markFlag is restored. -1 means none was recorded.
                    this.equippedHorse = this.musicTrack;
                    if (this.equippedHorse >= 0) {
                        this.horseFled[this.equippedHorse] = 0;
                        this.onGameKey(12);
                    }

                    this.invincibleTimer = 50;
                    break;
                case 2:
                    this.savedValues[2] = 1;
                    this.actionFlag = 0;
                    this.addItem();
                    break;
                case 3:
                    this.savedValues[3] = 1;
                    this.enqueueCommand(13);
                    ++this.attackCount;
                    this.recalcStats();
                    break;
                case 4:
                    this.savedValues[4] = 1;
                    this.phase = 2;
                    byte[] found = new byte[]{0, 0, 0};

                    int index;
                    for (index = 0; index < found.length; ++index) {
                        found[index] = (byte) this.findSlot(index);
                        this.setupBonus(index);
                        // findSlot results below 0 become 0. They are stored in the order
                        // equippedWeapon, equippedArmor, equippedHorse.
                        if (found[index] < 0) {
                            found[index] = 0;
                        }

                        this.selectedSlots[index] = found[index];
                        this.storeItem(index);
                        this.moveCursor(2, index);
                        this.moveCursor(3, index);
                    }

                    this.equippedWeapon = found[0];
                    this.equippedArmor = found[1];
                    this.equippedHorse = found[2];
                    this.applyEquipment(0);
                    if (this.mode == 1) {
                        this.switchPlayerUnit(6, this.player.posX, this.player.posY, 0);
                    }

                    this.cursor = 22;
            }
        }

        // Attempt counts start over once they reach the limit.
        if (this.attemptCounts[this.currentLevel] >= GameData.maxAttempts[this.currentLevel]) {
            this.attemptCounts[this.currentLevel] = 0;
        }

        this.saveRecords();
        this.saveGame();
        this.setState(this.cursor, 2);
        this.purchaseState = 0;
        this.score = -1;
        // Replays handleInput with no key, so the returned scene refreshes.
        this.active = true;
        this.handleInput();
    }

    private void setupBonus(int type) {
        // Gives the best item of a category with a random skill.
        this.newItemCategory = (byte) type;
        byte[][] chainRanges = new byte[][]{{27, 5}, {33, 2}, {35, 2}};
        // type must be 0..2. Only newItemSkill is random here. The other values come from the fixed
        // row 8: column 1 for type 0, and columns 2 and 4 for the other types.
        this.newItemSkill = randomRange(chainRanges[type][0], chainRanges[type][1]);
        if (type == 0) {
            this.newItemId = 8;
            this.newItemMainStat = GameData.s1Data[8 * GameData.weaponStride + 1];
        } else if (type == 1) {
            this.newItemId = 17;
            this.newItemMainStat = GameData.s2Data[8 * GameData.armorStride + 2];
            this.newItemSecondStat = GameData.s2Data[8 * GameData.armorStride + 4];
        } else if (type == 2) {
            this.newItemId = 26;
            this.newItemMainStat = GameData.s3Data[8 * GameData.horseStride + 2];
            this.newItemSecondStat = GameData.s3Data[8 * GameData.horseStride + 4];
        }

    }

    private void initRecordStore2() {
        try {
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            // A new store starts with options 2 and 3 marked owned.
            if (this.recordStore2.getNumRecords() <= 0) {
                this.savedValues = new int[6];
                this.savedValues[2] = 1;
                this.savedValues[3] = 1;
                this.levelData = new byte[8];
                this.attemptCounts = new byte[6];
                byte[] empty = new byte[1];
                this.recordStore2.addRecord(empty, 0, empty.length);
                this.saveRecords();
            }

            this.recordStore2.closeRecordStore();
        } catch (Exception exception) {
            Exception error = exception;
            exception.printStackTrace();
        }

    }

    private void saveRecords() {
        // The record is 6 ints, 8 bytes and 6 bytes, 38 bytes in all.
        try {
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            Object placeholder = null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            int index;
            for (index = 0; index < this.savedValues.length; ++index) {
                out.writeInt(this.savedValues[index]);
            }

            for (index = 0; index < this.levelData.length; ++index) {
                out.writeByte(this.levelData[index]);
            }

            for (index = 0; index < this.attemptCounts.length; ++index) {
                out.writeByte(this.attemptCounts[index]);
            }

            byte[] data = buffer.toByteArray();
            this.recordStore2.setRecord(1, data, 0, data.length);
            out.close();
            buffer.close();
            this.recordStore2.closeRecordStore();
        } catch (Exception exception) {
            Exception error = exception;
            exception.printStackTrace();
        }

    }

    private void loadRecords() {
        // Options 2 and 3 are forced owned after reading.
        try {
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            byte[] record = this.recordStore2.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(buffer);

            int index;
            for (index = 0; index < this.savedValues.length; ++index) {
                this.savedValues[index] = in.readInt();
            }

            this.savedValues[2] = 1;
            this.savedValues[3] = 1;

            for (index = 0; index < this.levelData.length; ++index) {
                this.levelData[index] = in.readByte();
            }

            for (index = 0; index < this.attemptCounts.length; ++index) {
                this.attemptCounts[index] = in.readByte();
            }

            in.close();
            buffer.close();
            this.recordStore2.closeRecordStore();
        } catch (Exception exception) {
            Exception error = exception;
            exception.printStackTrace();
        }

    }

    public final boolean isReadyToAdvance() {
        // Advancing needs the unlock purchase, no full-gear purchase, no open hint, a map past 3,
        // and the opening done.
        if (this.savedValues[0] > 0 && this.savedValues[4] == 0 && !this.isShopOpen && this.chainLevel > 3 && this.bombs > 0)
            return true;
        return false;
    }

    private void advanceOrPrompt() {
        // When not ready, command 30 shows, or command 33 once the gear is owned.
        if (!this.isReadyToAdvance()) {
            if (this.savedValues[4] == 0)
                this.enqueueCommand(30);
            else
                this.enqueueCommand(33);
            return;
        }

        this.startLevel(4);
    }
}
