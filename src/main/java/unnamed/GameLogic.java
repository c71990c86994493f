package unnamed;

import game.GameMIDlet;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * 游戏逻辑类
 */
public final class GameLogic {
    //指向游戏界面的引用
    public GameView screen;

    public int flags = -1;

    public int selectedIndex = -1;

    public int curIndex = -1;

    public static Random random = null;

    //界面宽度
    public int width;

    //界面高度
    public int height;

    //界面宽度的一半
    public int halfWidth;

    //界面高度的一半
    public int halfHeight;

    public int score = 0;

    public boolean gameOver = false;

    public boolean active = true;

    public byte currentScene = 0;

    public byte actionType = -1;

    public byte lastState = -1;

    public byte dirType = -1;

    public int cursor = -1;

    private byte[][] stateTable = {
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

    public byte[][] bonusTable = {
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
    public int offsetY = 0;

    //游戏画面偏移的下限
    public int bonus2 = 0;
    public int fade = 0;
    public int baseY = 0;

    public int[] itemIds = null;

    public byte chainLevel = 0;

    public int currentSide = 0;

    public byte mode = 0;

    //场景区域属性
    public int hitCount = 0;
    public int lookLeft = 0;
    public int boundA = 0;
    public int boundB = 0;
    public int angle = 0;
    public int bandBottom = 0;

    public byte kind = 0;

    public byte colorIndex = 0;

    public int dropCounter = 0;

    public int cooldown3 = 0;

    public int bestLevel = 0;

    private InputStream dataStream = null;

    public int animTick = 0;

    public int focusIndex = -1;

    private RecordStore recordStore;

    public boolean active2 = false;

    public boolean finishing = false;

    public boolean actionReady = false;

    public byte npcType;

    public boolean dirty = false;

    private byte[] actionIds = {5, 22, 6, 7, 16, 8, -1};

    public byte menuCursor = 0;
    public byte menuOffset = 0;
    public byte menuScroll = 0;
    public byte menuPage = 0;
    private byte[] controlKeysB = {34, 22, 6, 3};
    public byte secondaryPage = 0;

    public Actor player = null;
    public Actor[] enemies = null;
    public byte[] actionTable = {2, 2, 3, 4, 5};
    public byte[] animOrder = {0, 6, 7, 8, 9};
    public byte[] costs = {0, 6, 6, 6, 6};

    public GameObject[] frames = null;

    public GameObject[] effects = null;

    public byte flashTimer2 = 0;

    public byte itemCount = 0;

    public GameObject[] bullets = null;

    //各层描画对象的数量
    public final byte[] slotCounts = {20, 20, 20, 40};

    //各层描画对象
    public GameObject[][] slots = null;

    public byte[][] animData = new byte[4][];

    public Vector lockedItems = new Vector();

    public Vector dialogQueue = new Vector();

    public Vector eventQueue = new Vector();

    public Vector itemList = new Vector();

    public Vector messages = new Vector();

    public boolean dirty2 = false;

    public byte cursor2 = 0;

    public byte cursorBase = 0;

    public byte levelCap = 10;

    public byte baseSpeed = 5;

    public boolean canAct = true;

    public byte defaultDir = 3;

    public byte heroState = 0;

    public byte exitState = -1;

    public byte commandTicks = 0;
    public byte commandMaxTicks = 32;

    public byte[] commandQueue =
            {-1, -1, -1, -1, -1, -1, -1, -1, -1};

    public byte talkState = 0;

    public byte flag = 0;

    public byte curSkill = -1;

    public short comboTimer2 = 0;

    public short bonusTime2 = 0;
    public byte bonusActive = 0;

    public short heroExp = 0;

    public short heroGold = 0;

    public short cooldown2 = -1;

    public short enemyHp = 0;

    public short combo = 0;

    public short maxCombo = 0;
    public byte bonusTimer = -1;

    public byte cursorCol = 0;

    public short enemyAtk = 0;

    public short bombCount = 0;
    public byte dirF = 6;

    public int[] flagTable = new int[60];
    public byte cooldownA = -1;

    public byte cooldownB = -1;
    public byte cooldownC = -1;
    public byte keyRight = -1;

    public byte bonusTimer2 = -1;

    public byte dirL = 0;
    public byte hitFlag = -1;

    public byte dirN = -1;

    public byte lastTarget = -1;

    public int fireCount = 0;

    private byte bgmId = 0;
    private byte pauseValue = 16;
    public byte respawnCount = 0;

    public int shopTimer = 0;

    public byte[] flags2 = null;

    public byte animFrame = 0;
    public short[] attackPower = null;

    public int dropBudget = 0;

    public byte eventIndex = -1;
    public GameObject[] spriteList = null;

    public byte activeFlag = 0;

    public byte dirT = 0;
    public byte deathPhase = 0;

    public byte bombs = 1;

    public byte cheatFlag = 0;
    public byte flagH = 0;
    public byte cutsceneStep = 0;

    public byte phase = 4;
    public byte actionFlag = 0;

    public int moveTarget = -1;
    public boolean isPaused = false;

    private byte bossState = 0;
    public int elapsed = 0;

    public byte armorLevel = 0;

    public byte[] initSpriteIds = {1, 2, 3, 4, 5, 9, 10, 11, 17, 18, 19, 28, 36};

    private byte cachedAction = 0;

    public byte[] keyTable = {9, 8, 7, 11, 10};

    public byte[] alternateStateTable = {13, 18, 20, 12, 22};
    private byte[] dirTable = {8, 2, 0, -1, -1, -1, -1, -1, -1, -1};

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

    public Vector activeSprites = new Vector();

    private int bonusIndex = 0;

    public byte cursorState = 0;

    public byte dirAd = 0;

    public byte[] dialogIcons = {11, 24, 24, 24};

    public byte dirAe = 0;

    public byte dirAf = 0;

    public byte[] bestLevels = {0, 0, 0};

    public byte[] cursorOffset = {0, 0, 0};
    public byte hpBarLen = 5;
    public byte maxFrames = 10;

    public byte nextScene = 0;

    public byte blinkIndex = -1;
    public byte blinkState = -1;

    public int[] enemyXs = new int[25];
    public int[] enemyYs = new int[25];

    public int startX = 0;
    public int startY = 0;

    public int colorIndexInt = 0;

    public int attackChance = 0;

    public int[] enemyHps = new int[25];

    public int[] enemyMaxHps = new int[25];

    public int[] durations = new int[25];

    public byte ammo = 0;

    public byte attackMode = -1;

    public byte defenseMode = -1;

    public int currentTask = -1;

    public byte choice = -1;

    public byte confirmCount = -1;

    public byte equipHand = -1;
    public byte activeIndex = -1;

    public byte spawnState = 0;

    public byte lastSoundId = -1;

    public int currentIndex = -1;
    public boolean canRepeat = false;

    public byte[] slot0Ids = new byte[10];

    public byte[] slot0Flags = new byte[10];

    public int[] buffTimers = new int[10];

    public int[] buffValues = new int[10];

    public byte[] buffTypes = new byte[10];

    public byte[] buffFlags = new byte[10];

    public int[] itemType = new int[10];

    public int[] slot1Ys = new int[10];

    public int[] slot1Zs = new int[10];

    public byte[] itemFlags = new byte[10];

    public byte[] slot2Flags = new byte[10];

    public int[] dropItems = new int[10];

    public int[] dropCounts = new int[10];

    public int[] dropTimers = new int[10];

    public byte pendingSlot = -1;

    public byte bagPageUnused = -1;

    public byte pendingTarget = -1;

    public byte pendingCount = 0;

    public int goldEarnedUnused = 0;

    public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};

    public byte[] stageTimes = {0, 0, 0, 0, 0, 0, 0, 0};

    public int goldEarned = 0;

    public int expEarned = 0;

    public int killCount = 0;

    public byte currentStageUnused = 0;

    public byte stageLevel = 0;

    public byte atkBoost = 0;

    public byte chosenUnit = 0;

    public byte[] pickList = null;

    public byte fireCount2 = 0;

    public byte dropCount = 0;

    public short startX2 = 0;
    public short startY2 = 0;

    public byte alarm = 0;

    public byte difficulty = 5;
    private byte exitTimer = 0;

    private int inputDelay = 0;
    public byte alertLevel = -1;

    public byte delayFrames = 0;

    public byte baseDelay = 100;

    public int currentEvent = -1;

    public int goalFrame = 0;

    public int[] counters = null;

    public int[] levelRecords = null;

    public int firstEvent = -1;

    public int firstArg = -1;

    public byte hasMission = -1;

    public byte blinkTimer = -1;

    public byte clearMode = -1;

    public byte cursorMode = -1;

    public byte attackDir = -1;

    public byte defendDir = -1;

    public int lastHitId = -1;

    public byte comboTimer = 0;

    public short[][] collisionMap = null;

    public byte bossMode = 0;

    public byte blockFlag = 0;

    public byte musicTrack = -1;

    public byte flashTimer = -1;

    public byte ambientTrack = -1;

    public byte hitTimer = -1;

    public byte flashFlag = 0;

    public int hitValue = 0;

    private byte[] comboDelays =
            {38, 38, 38, 44, 44, 45, 45, 46, 46, 46};

    public short[][][] mapTiles = null;

    public int[] bestTimes = new int[10];

    public int[] skillLevels = new int[8];

    public byte equipMode = 0;

    public int[] clockParts = new int[5];

    public long saveTime = 0L;

    public int dayTime = 0;

    public int countA = 0;
    public int countB = 0;

    public byte flashState = 0;
    public short[] spriteFrames = null;

    public byte dataIndex = -1;
    public byte continueFlag = 0;

    public byte textSpeed = 1;
    public byte lineSpacing = 3;
    public byte bossHp = 40;

    public byte bossSpeed = 26;
    public byte boxStyle = 0;

    public byte baseKind = 0;
    public byte boxBorder = 0;

    public byte menuVisibleRows = 5;
    private int pendingMission = 0;
    public byte countdown = -1;

    public byte lastKeyB = -1;
    public byte doneFlag = -1;
    public int bossIndex = 0;
    public int bossSeed = 0;
    public int bossDelay = 0;
    public byte animSpeed = 0;
    public byte animFrame2 = 0;

    public byte animMax = 15;

    public boolean isShopOpen = false;
    public boolean hasPending = false;
    public byte doneA = 0;
    public byte doneB = 0;
    public byte doneC = 0;
    public byte bonus = 0;

    public byte doneE = 0;
    public byte eventType = 0;
    public byte eventCount = 0;
    public byte ruleH = 0;

    public byte[] hpPerLevel = {22, 22, 3, 15, 22, 12};

    public byte[][] monsterSpawnTable = {
            {0, 102, -32, -100, -101, 102, 102, 102, 30, 100, 41},
            {0, -32, -100, -41, -101, 102, 102, 102, 102, 101, 102, 102, 100},
            {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},
            {-100, -28, -29, -30, -31, -41, 102, 102, 102, 31},
            {-100, -41, -101, 102, 102, 102, 102, 101, 100},
            {-100, -41, -28, -29, -30, -31, 102, 102, 32, 102, 102, 41},};

    public GameObject[] bossShots = new GameObject[3];
    public byte[] bossTimers = {0, 0, 0};
    public short[][] actionPairs = null;

    public byte actionIndex = -1;
    public byte flagY = -1;
    public boolean autoPlay;
    public byte bonusFlag;
    public int bonusTime;
    public byte bossPhase;
    public byte bossHealth;
    public byte buffC;
    public byte buffD;
    public byte buffE;
    public byte buffF;
    public int chainCount;
    public int maxChain;

    public int comboTimer3;
    public byte eventA;
    public byte eventB;
    public byte eventC;
    public byte[] flagsArray = new byte[10];
    public byte[] mlistData = null;
    public byte musicId = -1;
    private Player musicPlayer;
    public boolean musicOn = true;
    public int frameDelay = 4;
    private VolumeControl volumeControl;
    public boolean hasBoss;
    public byte[] soundTable = {3, 4, 22, 25, 12, 23, 17, 26};
    private SmsSender smsSender;
    private RecordStore recordStore2;

    private byte extraLife;

    private byte[] levelData = new byte[8];

    public int[] savedValues = new int[6];

    public byte[] attemptCounts = new byte[6];

    public byte purchaseState;

    public byte currentLevel = -1;

    public int cooldown = -1;

    public static String[] stringTable = null;

    public static int[][] colorTable = null;

    public static int instanceCounter = 0;

    /**
     * 游戏逻辑类
     */
    public GameLogic(GameView gameView, int wight, int height, GameMIDlet gameMIDlet) {
        // The screen size must be known before anything below uses halfWidth or halfHeight.
        byte[] levels = {10, 13, 15};

        screen = gameView;
        width = wight;
        this.height = height;

        //计算画面宽度、高度的一半
        halfWidth = width >> 1;
        halfHeight = this.height >> 1;

        //生成随机数
        random = new Random();
        flags = 0;
        musicOn = false;

        // The NPC tables are sized from npcList first. The data files are read next, and only then
        // is each NPC set up by index.
        initNpcTables(GameData.npcList.length);

        //读出各种数据文件
        loadActors();

        //逐个初始化NPC
        for (int i = 0; i < GameData.npcList.length; i++) {
            initNpc(i);
        }

        // Settings are read after musicOn is set to false just above, so any stored value replaces
        // that default.
        loadSettings();

        //设置短信发送
        initSms();

        //文本资源
        readTextResource("/yichaTip.txt");
        readTextResource("/yicha.txt");
    }

    /**
     * If constructing SmsSender throws ClassNotFoundException, smsSender stays null. Code that
     * uses it has to check for null first.
     */
    private void initSms() {
        try {
            smsSender = new SmsSender(this);
            smsSender.address = "sms://";
        } catch (ClassNotFoundException e) {
            return;
        }
    }

    //从文件读出各种数据
    private void loadActors() {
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
    }

    /**
     * 读取游戏文本资源
     */
    private void loadTextData() {
        GameData.runData = loadShortResource("/data/npc/run.data");
        GameData.runText = loadTextRows("/data/task/run.xtx");
        GameData.downText = loadTextRows("/data/other/down.xtx");
        GameData.npcText = loadTextRows("/data/other/npc.xtx");
        GameData.npc1Text = loadTextRows("/data/other/npc1.xtx");
        GameData.dialogText = loadTextRows("/data/other/dialog.xtx");
        GameData.nameText = loadTextRows("/data/other/name.xtx");
        loadTextRows("/data/other/desc.xtx");
        GameData.tipsText = loadTextRows("/data/other/tips.xtx");
        GameData.warText = loadTextRows("/data/task/war.xtx");
        loadTextRows("/data/task/war1.xtx");
        GameData.fightText = loadTextRows("/data/task/fight.xtx");
        GameData.dialogText = loadTextRows("/data/other/dialog.xtx");
        GameData.nameText = loadTextRows("/data/other/name.xtx");
        loadTextRows("/data/other/desc.xtx");
        GameData.tipsText = loadTextRows("/data/other/tips.xtx");
        GameData.warText = loadTextRows("/data/task/war.xtx");
        loadTextRows("/data/task/war1.xtx");
        GameData.fightText = loadTextRows("/data/task/fight.xtx");
        GameData.fight1Text = loadTextRows("/data/task/fight1.xtx");
        GameData.headText = loadTextRows("/data/other/head.xtx");
    }

    /**
     * 载入场景
     */
    private void loadScene(int side) {
        curIndex = 0;
        respawnCount = 0;
        shopTimer = 0;
        currentSide = side;

        // indexOfTrack(side) is called twice and must return the same value both times. A result
        // of 0 or more also assumes currentEvent is a valid row of pathData. The event id is read
        // one column past the matching position.
        if (indexOfTrack(side) >= 0) {
            eventIndex = GameData.pathData[currentEvent][indexOfTrack(side) + 1];
        } else {
            eventIndex = -1;
        }

        //每个场景占场景表中的10项
        hitCount = GameData.sceneInfo[side * 10 + 0];
        lookLeft = GameData.sceneInfo[side * 10 + 1];
        boundA = GameData.sceneInfo[side * 10 + 3];
        boundB = GameData.sceneInfo[side * 10 + 4];
        angle = GameData.sceneInfo[side * 10 + 5];
        bandBottom = GameData.sceneInfo[side * 10 + 6];
        mode = (byte) GameData.sceneInfo[side * 10 + 7];

        dropBudget = GameData.sceneInfo[side * 10 + 8];

        autoPlay = false;

        // Mode 8 turns on autoPlay. Sprite layout happens here, before the offsets are clamped and
        // before the slots are rebuilt.
        if (mode == 8) {
            autoPlay = true;
            layoutSprites();

            if (player.actionState == 6) {
                // applyTempMove may change the player's facing, so it is saved and put back. This
                // keeps the temporary move from turning the player.
                byte savedFacing = player.facing;
                applyTempMove(defaultDir, player.posX, player.posY, 1);
                player.facing = savedFacing;
            }
        }

        // The offset limits follow from the scene size. With width 240 and hitCount 480, bonus2 is
        // -240, so offsetX stays in [-240, 0].
        bonus2 = width - hitCount;
        // The scene height is reduced by 48 more pixels. With height 320 and lookLeft 400, fade is
        // 320 - 48 - 400 = -128.
        fade = height - 48 - lookLeft;
        baseY = halfHeight + 24;

        //把画面偏移限制在有效范围内
        if (offsetX > 0) {
            offsetX = 0;
        }
        if (offsetY > 0) {
            offsetY = 0;
        }
        if (offsetX < bonus2) {
            offsetX = bonus2;
        }
        if (offsetY < fade) {
            offsetY = fade;
        }

        focusIndex = -1;
        actionIndex = -1;
        flagY = -1;

        // player must already exist before a scene is loaded. It is dereferenced here and, in mode
        // 8, also earlier.
        player.setState(0);
        player.y = 0;

        decrementFloatingTexts();

        // One row is made per entry of slotCounts, and calls 818 to 821 fill rows 0 to 3. If
        // another layer is added to slotCounts, it needs its own allocateSlots call, or its row
        // stays null.
        slots = new GameObject[slotCounts.length][];
        allocateSlots(0);
        allocateSlots(1);
        allocateSlots(2);
        allocateSlots(3);

        // These queues are cleared before tiles and actors are set up, so nothing from the
        // previous scene carries over.
        lockedItems.removeAllElements();
        dialogQueue.removeAllElements();
        eventQueue.removeAllElements();

        loadTiles();
        setupActors();

        // canAct is set back to true on every load. It must come before the alertLevel block,
        // which may turn it off again for the scene that matches blinkTimer.
        canAct = true;
        hasBoss = true;

        if (alertLevel == 1) {
            // resetScript runs only when blinkTimer names a different scene. A negative blinkTimer
            // leaves the script untouched.
            if (blinkTimer >= 0 && blinkTimer != side) {
                resetScript();
            }

            if (blinkTimer == side) {
                clearMode = 0;
                canAct = false;
            }

            // This uses currentSide, which was already set to side at the start of this method.
            currentIndex = findTaskIndex(currentEvent, currentSide);
        }

        // The command and save happen only after tiles, actors and slots for the new scene are
        // ready.
        if (autoPlay) {
            resetAfterLoad();
        }

        bonusActive = 0;

        // When a scene has no object table, createSprites is not called. spriteList then keeps
        // whatever value it had before this load.
        if (GameData.sceneObjects[side] != null) {
            createSprites(GameData.sceneObjects[side]);
        }
        countdown = -1;
        lastKeyB = -1;
        doneFlag = -1;
        flashTimer = -1;
        ambientTrack = -1;
        combo = 0;
    }

    private void resetAfterLoad() {
        enqueueCommand(1);
        saveGame();
    }

    /**
     * 根据场景对象表生成精灵
     */
    private void createSprites(short[][] ss) {
        spriteList = null;

        int count = 0;
        if (ss == null || ss.length == 0) {
            return;
        }

        //统计首项不为0的条目个数
        for (int k = 0; k < ss.length; k++) {
            if (ss[k][0] != 0) {
                count++;
            }
        }

        spriteList = new GameObject[count];

        int index = 0;
        int spare = 0;

        for (int k = 0; k < ss.length; k++) {
            if (ss[k][0] == 0) {
                continue;
            }

            spriteList[index] = new GameObject();

            //区域中心
            int cx = ss[k][1] + (ss[k][3] - ss[k][1]) / 2;
            int cy = ss[k][2] + (ss[k][4] - ss[k][2]) / 2;

            //根据物体方向偏移中心位置
            switch (ss[k][8]) {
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

            // The second argument is 27 plus the direction from column 8, so each direction uses
            // its own value starting at 27.
            spriteList[index].setup(26, 27 + ss[k][8], cx, cy, -1, 0);

            //记下对应的条目序号
            spriteList[index].sourceIndex = k;
            index++;
        }
    }

    /**
     * 更新场景中的精灵
     */
    private void updateSprites2() {
        // spriteList is null when the last createSprites call got an empty table.
        if (spriteList != null) {
            for (int i = 0; i < spriteList.length; i++) {
                spriteList[i].update();
            }
        }
    }
}
