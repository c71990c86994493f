package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// This file is one part of the GameLogic class. This part handles the event and bonus flow,
// the SMS purchase path and the save and load of records in the record store. The members
// below are declared in other parts of the class and are used by the code here:
//   public byte[][] monsterSpawnTable
//   private void setState(int i, int i1)
//   private void rebuildSpriteList()
//   public static int abs(int i)
//   private void applyAction(int i)
//   private int findSlot(int i)
//   private void enqueueCommand(int i)
//   private void advanceAttack()
//   private void addEnergy(int i)
//   private void applyBonusTime(int i)
//   public static int randomRange(int i, int i1)
//   private static void fillBytes(byte[] bs, int i)
//   private void playMusic(int i)
//   private void startMusicLoop()
//   private void advanceTurn()
//   private void stepBuff(int i)
//   private void loadGame()
//   private void clearCommands()
//   private void fireFrom(Actor actor, int i)
//   private void handleActionKey(int i)
//   private void swapSlot()
//   private boolean saveSlot(int i)
//   private void moveCursor(int i, int i1)
//   private void applyBagSelect(int i)
//   private void applyTempMove(int i, int i1, int i2, int i3)
//   private void saveGame()
//   private void handleInput()
public final class GameLogic {
    public GameView screen;
    public int flags = -1;
    public int selectedIndex = -1;
    public static Random random = null;
    public int width;
    public int height;
    public int score = 0;
    public boolean active = true;
    public byte currentScene = 0;
    public byte actionType = -1;
    public int cursor = -1;
    public byte[][] bonusTable = {{40, 6}, {40, 6}, {60, 6}, {120, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}};
    public byte chainLevel = 0;
    public int currentSide = 0;
    public byte mode = 0;
    public int hitCount = 0;
    public int boundLeft = 0;
    public int angle = 0;
    public int bandBottom = 0;
    public byte kind = 0;
    public byte pointsValue = 0;
    public int dropCounter = 0;
    public int cooldown3 = 0;
    public int focusIndex = -1;
    public boolean actionReady = false;
    public Actor player = null;
    public Actor[] enemies = null;
    public byte[] animOrder = {0, 6, 7, 8, 9};
    public Sprite[][] slots = (Sprite[][]) null;
    public Vector eventQueue = new Vector();
    public byte flag = 0;
    public short comboTimer2 = 0;
    public short bonusTime2 = 0;
    public byte selectedMenu = -1;
    public byte menuSize = 6;
    public byte pressedKey = -1;
    public byte menuOffset = 0;
    public byte highlightedItem = -1;
    public int fireCount = 0;
    private byte bgmId = 0;
    private byte pauseValue = 16;
    public byte lastEvent = -1;
    public byte tickCounter = 0;
    public byte bombs = 1;
    public byte blinkCounter = 0;
    public byte phase = 4;
    public byte roundHitFlag = 0;
    private byte bossState = 0;
    public byte pauseCounter = 0;
    private byte cachedAction = 0;
    private int bonusIndex = 0;
    public byte hintStep = 0;
    public byte tutorialStep = 0;
    public byte dialogStep = 0;
    public byte popupStep = 0;
    public byte[] bestLevels = {0, 0, 0};
    public byte stepSmall = 5;
    public byte stepLarge = 10;
    public byte pendingItem = -1;
    public byte pendingSkill = -1;
    public int[] itemType = new int[10];
    public byte[] itemFlags = new byte[10];
    public int[] dropItems = new int[10];
    public byte activeIndex2 = -1;
    public byte bagPage = -1;
    public byte activeWeapon = -1;
    public byte attackCount = 0;
    public int bagCount = 0;
    public int goldEarned = 0;
    public byte currentStage = 0;
    public byte musicTrack = -1;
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
    public Sprite[] bossShots = new Sprite[3];
    public byte[] bossTimers = {0, 0, 0};
    public short[][] actionPairs = (short[][]) null;
    public byte bossTarget = -1;
    public byte bossAttack = -1;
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
    public byte[] flagsArray;
    public byte[] mlistData;
    public byte musicId;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    public boolean hasBoss;
    private SmsSender smsSender;
    private RecordStore recordStore2;
    private byte extraLife;
    private byte[] levelData;
    public int[] savedValues;
    public byte[] attemptCounts;
    public byte purchaseState;
    public byte currentLevel;
    public int cooldown;
    public static String[] stringTable = null;
    public static int[][] colorTable = (int[][]) null;
    public static int instanceCounter = 0;

    private void beginEvent(int type) {
        this.eventType = (byte) type;
        this.isShopOpen = true;
        this.eventCount = 0;
        this.setState(29, 2);
    }

    private void checkEvents() {
        if (this.currentStage == 0) {
            this.hasPending = false;
        } else {
            this.hasPending = true;
        }

        // Events start only when no stage is pending, chainLevel is in 1..8 or above 9, an action
        // is ready and mode is not 1. The else-if order sets priority. Event 3 is checked first,
        // and while autoPlay is set no other event can start.
        if (!this.hasPending && this.chainLevel > 0 && this.chainLevel != 9 && this.actionReady && this.mode != 1) {
            if (this.bonus == 0 && this.flags > 60 && this.autoPlay) {
                this.beginEvent(3);
            } else if (this.autoPlay) {
                ;
            } else if (this.doneE == 0 && this.activeWeapon > 0 && this.itemFlags[this.activeWeapon] >= 0 && this.flags > 80) {
                this.beginEvent(4);
            } else if (this.doneA == 0 && this.flags > 100) {
                this.beginEvent(0);
            } else if (this.doneB == 0 && this.comboTimer2 == 1000) {
                this.beginEvent(1);
            } else if (this.doneC == 0 && this.bonusTime2 == 1000) {
                this.beginEvent(2);
            }
        }
    }

    private void markEventDone() {
        switch (this.eventType) {
            case 0:
                this.doneA = 1;
                break;
            case 1:
                this.doneB = 1;
                break;
            case 2:
                this.doneC = 1;
                break;
            case 3:
                this.bonus = 1;
                break;
            case 4:
                this.doneE = 1;
        }

        this.isShopOpen = false;
        // The product is positive only when all five done flags are non-zero, so hasPending is set
        // only once every event type has finished.
        if (this.doneA * this.doneB * this.doneC * this.bonus * this.doneE > 0) {
            this.hasPending = true;
        }

        this.setState(22, 2);
    }

    private void onStepDone(int step) {
        if (step == 14) {
            ++this.eventCount;
            this.markEventDone();
            this.applyAction(step);
        }
    }

    private void setStage(int script) {
        this.ruleH = (byte) script;
        this.setState(30, 2);
    }

    private void runCommands() {
        byte command;
        // flags is the read position in the current script row. Once it passes the end, the state
        // comes from hpPerLevel, and state 22 also rebuilds the sprite list.
        if (this.flags >= this.monsterSpawnTable[this.ruleH].length) {
            this.setState(this.hpPerLevel[this.ruleH], 2);
            if (this.hpPerLevel[this.ruleH] == 22) {
                this.rebuildSpriteList();
            }

        } else {
            // Entries below magnitude 100 queue an action when positive and an effect otherwise,
            // so 0 queues effect 0. Magnitudes of 100 and above are special codes. The codes ±100
            // do nothing, and any code not listed is ignored.
            int magnitude = abs(command = this.monsterSpawnTable[this.ruleH][this.flags]);
            if (magnitude < 100) {
                if (command > 0)
                    this.screen.queueAction(magnitude);
                else
                    this.screen.queueEffect(magnitude);
            } else {
                switch (command) {
                    case -101:
                        this.screen.queueEffect(28);
                        this.screen.queueEffect(29);
                        this.screen.queueEffect(30);
                        this.screen.queueEffect(31);
                        break;
                    case -100:
                        break;
                    case 100:
                        break;
                    case 101:
                        this.screen.queueAction(this.pointsValue);
                        break;
                    case 102:
                        this.screen.collectGarbage();
                }

            }
        }
    }

    private void initSprites2() {
        int index;
        for (index = 0; index < this.bossShots.length; ++index) {
            this.bossShots[index] = new Sprite();
            // spawnData holds three values per shot, starting at index 10. Index 10+3i becomes
            // paramValue, and 11+3i and 12+3i go to init. Shot i uses id 5+2i, giving 5, 7 and 9.
            this.bossShots[index].init(27, 5 + index * 2, GameData.spawnData[11 + index * 3], GameData.spawnData[12 + index * 3], -1, 0, 2);
            this.bossShots[index].paramValue = GameData.spawnData[10 + index * 3];
        }

        this.actionPairs = new short[3][4];

        for (index = 0; index < this.bossShots.length; ++index) {
            // Each actionPairs row copies a shot's parameters after init, and column 3 keeps the
            // shot's index. Any change to paramValue, paramA or paramB must be copied here as
            // well.
            this.actionPairs[index][0] = (short) this.bossShots[index].paramValue;
            this.actionPairs[index][1] = (short) this.bossShots[index].paramA;
            this.actionPairs[index][2] = (short) this.bossShots[index].paramB;
            this.actionPairs[index][3] = (short) index;
        }

    }

    private void layoutSprites() {
        for (int index = 0; index < this.bossShots.length; ++index) {
            // This is the midpoint of angle and bandBottom, truncated toward zero: angle 20 and
            // bandBottom 101 give 60.
            this.bossShots[index].paramB = this.angle + (this.bandBottom - this.angle) / 2;
            this.actionPairs[index][2] = (short) this.bossShots[index].paramB;
        }

        // Shot 1 is always on, shot 2 is on from stage 2, and shot 0 is on from stage 7.
        this.bossTimers[1] = 1;
        this.bossTimers[2] = (byte) (this.currentStage > 1 ? 1 : 0);
        this.bossTimers[0] = (byte) (this.currentStage > 6 ? 1 : 0);
    }

    private void updateSprites() {
        for (int index = 0; index < this.bossShots.length; ++index) {
            this.bossShots[index].reset();
        }

    }

    private void updateFlag33() {
        // bagPage -1 means nothing is selected, so it is checked before itemType is indexed.
        this.buffC = (byte) (this.bagPage >= 0 && this.itemType[this.bagPage] == 33 ? 1 : 0);
    }

    private void updateFlag34() {
        this.bossHealth = (byte) (this.bagPage >= 0 && this.itemType[this.bagPage] == 34 ? 1 : 0);
    }

    private void updateBonus35() {
        this.bonusFlag = (byte) (this.player.state == 0 && this.activeWeapon >= 0 && this.dropItems[this.activeWeapon] == 35 ? 1 : 0);
        if (this.bonusFlag > 0) {
            // Whole units of 800 only: a distance of 2400 gives 3, and anything below 800 gives 0.
            this.bonusTime = this.player.distance / 800;
        }

    }

    private void updateFlag36() {
        this.bossPhase = (byte) (this.player.state == 0 && this.activeWeapon >= 0 && this.dropItems[this.activeWeapon] == 36 ? 1 : 0);
    }

    private void handleFlag36() {
        if (this.bossPhase > 0) {
            this.addEnergy(1);
        }

    }

    private void handleBonus35() {
        if (this.bonusFlag > 0 && this.player.travel > 0) {
            this.applyBonusTime(this.bonusTime);
        }

    }

    private void addProgress(int amount) {
        // 98 is the attackCount cap. Once it is reached, progress is ignored.
        if (this.attackCount != 98) {
            this.bagCount += amount;
            if (this.bagCount >= this.goldEarned) {
                // From level 18 on, while entry 3 is not bought, reaching the threshold opens
                // offer 3 instead of levelling up, and bagCount keeps its overflow.
                if (this.attackCount >= 18 && this.savedValues[3] == 0) {
                    this.startLevel(3);
                    return;
                }

                // At most one level is gained per call, even if amount crosses several thresholds.
                this.enqueueCommand(13);
                ++this.attackCount;
                this.advanceAttack();
                if (this.attackCount == 98) {
                    // At the cap, bagCount is pinned to the threshold.
                    this.bagCount = this.goldEarned;
                }
            }

        }
    }

    private void pickRound(int base) {
        this.buffD = 0;
        this.buffE = 0;
        this.chainCount = 0;
        this.maxChain = 0;
        this.comboTimer3 = 0;
        // Every randomRange call in this file passes a start and a span (max - min + 1), not a
        // maximum.
        byte roll = (byte) randomRange(0, 101);
        byte[][] chainRanges = new byte[][]{{27, 5}, {33, 2}, {35, 2}};
        this.buffF = 0;
        // buffE first holds a table row (base + eventA). It is replaced by that row's column 0
        // once the ranges are read. eventA indexes the two threshold rows, so it must be 0 or 1.
        this.buffE = (byte) (base + this.eventA);
        byte[][] thresholds = new byte[][]{{35, 25, 65, 60, 90}, {35, 5, 65, 40, 70}};
        // With eventA 0, a roll up to 35 picks type 0, 36 to 65 picks type 1, and above 65 picks
        // type 2. Within each type, chainCount stays 0 unless the roll passes the second threshold
        // (25, 60 or 90). When eventA is set, chainCount is always rerolled from the type's range.
        if (roll <= thresholds[this.eventA][0]) {
            this.buffD = 0;
            if (roll > thresholds[this.eventA][1]) {
                this.chainCount = randomRange(chainRanges[0][0], chainRanges[0][1]);
            }

            if (this.eventA > 0) {
                this.chainCount = randomRange(chainRanges[this.buffD][0], chainRanges[this.buffD][1] + 1);
            }

            // Columns 1 and 2 of a row are the minimum and maximum. A row with 4 and 9 gives a
            // span of 6, so maxChain is drawn from 4..9.
            this.maxChain = randomRange(GameData.itemTable[this.buffE * GameData.itemStride + 1], GameData.itemTable[this.buffE * GameData.itemStride + 2] - GameData.itemTable[this.buffE * GameData.itemStride + 1] + 1);
            this.buffE = (byte) GameData.itemTable[this.buffE * GameData.itemStride];
        } else if (roll > thresholds[this.eventA][0] && roll <= thresholds[this.eventA][2]) {
            this.buffD = 1;
            if (roll > thresholds[this.eventA][3]) {
                this.chainCount = randomRange(chainRanges[1][0], chainRanges[1][1]);
            }

            if (this.eventA > 0) {
                this.chainCount = randomRange(chainRanges[this.buffD][0], chainRanges[this.buffD][1]);
            }

            this.maxChain = randomRange(GameData.eventTable[this.buffE * GameData.eventStride + 1], GameData.eventTable[this.buffE * GameData.eventStride + 2] - GameData.eventTable[this.buffE * GameData.eventStride + 1] + 1);
            this.comboTimer3 = randomRange(GameData.eventTable[this.buffE * GameData.eventStride + 3], GameData.eventTable[this.buffE * GameData.eventStride + 4] - GameData.eventTable[this.buffE * GameData.eventStride + 3] + 1);
            this.buffE = (byte) GameData.eventTable[this.buffE * GameData.eventStride];
        } else if (roll > thresholds[this.eventA][2]) {
            this.buffD = 2;
            if (roll > thresholds[this.eventA][4]) {
                this.chainCount = randomRange(chainRanges[2][0], chainRanges[2][1]);
            }

            if (this.eventA > 0) {
                this.chainCount = randomRange(chainRanges[this.buffD][0], chainRanges[this.buffD][1]);
            }

            this.maxChain = randomRange(GameData.unitTable[this.buffE * GameData.unitStride + 1], GameData.unitTable[this.buffE * GameData.unitStride + 2] - GameData.unitTable[this.buffE * GameData.unitStride + 1] + 1);
            this.comboTimer3 = randomRange(GameData.unitTable[this.buffE * GameData.unitStride + 3], GameData.unitTable[this.buffE * GameData.unitStride + 4] - GameData.unitTable[this.buffE * GameData.unitStride + 3] + 1);
            this.buffE = (byte) GameData.unitTable[this.buffE * GameData.unitStride];
        }

        // The commands for type 2 and type 0 are latched by eventB and eventC and fire once. The
        // type 1 command repeats on every type 1 round until a type 0 round sets eventC.
        this.checkSpecialD2();
        this.checkSpecialD0();
        this.checkSpecialD1();
    }

    private void checkSpecialD2() {
        if (this.eventB == 0 && this.buffD == 2) {
            this.enqueueCommand(14);
            this.eventB = 1;
        }

    }

    private void checkSpecialD0() {
        if (this.eventC == 0 && this.buffD == 0) {
            this.enqueueCommand(15);
            this.eventC = 1;
        }

    }

    private void checkSpecialD1() {
        if (this.eventC == 0 && this.buffD == 1) {
            this.enqueueCommand(16);
        }

    }

    private void resetFlags() {
        fillBytes(this.flagsArray, 0);
        // -1 marks that no weapon is recorded. markFlag stores activeWeapon here, and purchase
        // level 1 restores it from here.
        this.musicTrack = -1;
    }

    private void markFlag(int index) {
        this.flagsArray[index] = 1;
        this.musicTrack = this.activeWeapon;
    }

    private void updateAudioState() {
        // hasBoss is a one-shot request that is cleared after handling. In scene 22 the later
        // checks override the earlier ones, so chainLevel 0 always gives track 5.
        if (this.hasBoss) {
            byte track = this.mlistData[this.currentScene];
            if (this.currentScene == 22) {
                track = this.kind;
                if (this.mode != 1 && this.mode != 7 && this.enemies[0].kind > 2) {
                    track = 6;
                }

                if (this.chainLevel == 0) {
                    track = 5;
                }
            }

            // Playback restarts only when the track changes, so repeated requests for the same
            // track keep it running.
            if (track != this.musicId) {
                this.musicId = track;
                this.playMusic(this.musicId);
                this.startMusicLoop();
            }

            this.hasBoss = false;
        }

    }

    public final void stopPlayer() {
        if (this.musicPlayer != null) {
            this.musicPlayer.close();
            this.musicPlayer = null;
            // Resetting musicId lets the next request for any non-negative track start playback
            // again.
            this.musicId = -1;
            this.screen.collectGarbage();
        }

    }

    private void showPage32() {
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
                // Offer 2 takes over only while entry 2 is not bought.
                if (findSlot(this.buffD) > 2 && this.savedValues[2] == 0) {
                    this.startLevel(2);
                    return;
                }

                this.stepBuff(this.buffD + 3);
                this.phase = 3;
                // A round without a hit costs one fire. Scene 24 does not end the turn here.
                if (this.roundHitFlag == 0) {
                    --this.fireCount;
                }

                if (this.fireCount <= 0 && this.currentScene != 24) {
                    this.advanceTurn();
                }

                this.roundHitFlag = 0;
                break;
            case 3:
                this.roundHitFlag = 0;
                if (this.fireCount <= 0) {
                    this.phase = 0;
                    this.advanceTurn();
                    break;
                }

                // The base is chainLevel - 1, so chainLevel must be at least 1 here.
                this.pickRound(this.chainLevel - 1);
                this.phase = 2;
        }

    }

    public final void setPurchaseResult(boolean success) {
        // purchaseState is 0 when idle, 1 while a message is being sent, 2 on failure and 3 on
        // success. A success below the attempt limit returns to 0, so only the last required
        // message leaves 3. With a limit of 3, the first two successes reset to 0 and the third
        // grants the purchase.
        this.purchaseState = (byte) (success ? 3 : 2);
        if (this.purchaseState == 3 && this.attemptCounts[this.currentLevel] < GameData.maxAttempts[this.currentLevel]) {
            this.purchaseState = 0;
            this.saveRecords();
        }

        if (this.purchaseState == 2) {
            // A failed send takes back the attempt counted by sendSmsOrder.
            --this.attemptCounts[this.currentLevel];
            this.saveRecords();
        }

    }

    private void finishLevel() {
        this.loadGame();
        this.setState(26, 2);
        this.player.visible = false;
        this.clearCommands();
    }

    private void handleMenuKey3(int key) {
        switch (key) {
            case 5:
                stringTable = null;
                // This acts only when idle. stringTable is dropped, and instanceCounter steps
                // through the colorTable pages. A message is sent only from the last page.
                if (this.purchaseState < 3 && this.purchaseState != 1 && this.purchaseState != 2) {
                    if (instanceCounter < colorTable.length - 1) {
                        ++instanceCounter;
                    } else {
                        // An exhausted counter wraps to 0 so that a new purchase cycle starts.
                        if (this.attemptCounts[this.currentLevel] >= GameData.maxAttempts[this.currentLevel]) {
                            this.attemptCounts[this.currentLevel] = 0;
                        }

                        this.sendSmsOrder();
                        instanceCounter = 0;
                    }

                    // While more messages are still required and none has failed, the screen stays
                    // and instanceCounter keeps its value.
                    if (this.purchaseState != 2 && this.attemptCounts[this.currentLevel] < GameData.maxAttempts[this.currentLevel]) {
                        return;
                    }

                    this.setState(35, 2);
                    break;
                }

                return;
            case 6:
                // Key 6 is ignored while a send is in progress.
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
        this.purchaseState = 1;

        try {
            String number = "8785";
            String message = "SMS GAME4";
            // Levels not listed here use the default number and message, and level 1 uses the
            // default message.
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

        // The attempt is counted even if send throws, because the exception is only printed.
        ++this.attemptCounts[this.currentLevel];
    }

    /**
     * A missing resource, or an error before decoding, returns "". The stream is not closed on
     * error.
     */
    private String readTextResource(String path) {
        String text = "";
        InputStream input;
        if ((input = this.getClass().getResourceAsStream(path)) != null) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read;
            try {
                // line breaks are dropped
                while ((read = input.read()) != -1) {
                    // CR (13) and LF (10) bytes are skipped, so the text comes back as a single
                    // line.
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
        this.currentLevel = (byte) level;
        this.purchaseState = 0;
        // Levels 1, 2 and 6–9 always show the offer. Other levels show command 26 instead once
        // bought. savedValues has six entries, and levels 6–9 never index it.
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

        // cursor is the scene to return to. It is not overwritten when the offer screen is entered
        // from itself.
        if (34 != this.currentScene)
            this.cursor = this.currentScene;
        this.setState(34, 2);
    }

    private void applyAction() {
        // States 0 and 2 mean nothing was bought, and each level falls back to its default
        // outcome.
        if (this.purchaseState == 2 || this.purchaseState == 0) {
            if (this.currentLevel == 1) {
                this.finishLevel();
                this.cursor = this.currentScene;
            }

            if (this.currentLevel == 3) {
                // attackCount must be at least 1, because row attackCount - 1 is read.
                this.bagCount = GameData.levelTable[(this.attackCount - 1) * GameData.levelStride + 3];
            }

            if (this.currentLevel == 2) {
                this.advanceTurn();
                this.cursor = 22;
                this.fireCount = 0;
            }
        }

        if (this.purchaseState == 3) {
            switch (this.currentLevel) {
                case 0:
                    this.savedValues[0] = 1;
                    this.applyAction(4);
                    break;
                case 1:
                    this.extraLife = 1;
                    ++this.savedValues[1];
                    this.player.travel = this.player.distance;
                    this.player.speed = 50;
                    Actor actor = this.player;
                    this.player.tempX = 0;
                    actor.tempY = 0;
                    this.fireFrom(this.player, -1);
                    this.bonusTime2 = this.comboTimer2 = 1000;
                    int level;
                    // The table row is clamped to 99: attackCount 97 reads row 99, not row 101.
                    if ((level = this.attackCount + 4) > 99) {
                        level = 99;
                    }

                    this.bagCount = GameData.levelTable[level * GameData.levelStride + 3];
                    this.attackCount = (byte) (this.attackCount + 5);
                    this.fireCount = this.fireCount + 5;
                    this.enqueueCommand(27);
                    // The weapon recorded by markFlag is restored. -1 means none was recorded.
                    this.activeWeapon = this.musicTrack;
                    if (this.activeWeapon >= 0) {
                        this.flagsArray[this.activeWeapon] = 0;
                        this.handleActionKey(12);
                    }

                    this.cooldown = 50;
                    break;
                case 2:
                    this.savedValues[2] = 1;
                    this.roundHitFlag = 0;
                    this.swapSlot();
                    break;
                case 3:
                    this.savedValues[3] = 1;
                    this.enqueueCommand(13);
                    ++this.attackCount;
                    this.advanceAttack();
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
                        // activeIndex2, bagPage, activeWeapon.
                        if (found[index] < 0) {
                            found[index] = 0;
                        }

                        this.bestLevels[index] = found[index];
                        this.saveSlot(index);
                        this.moveCursor(2, index);
                        this.moveCursor(3, index);
                    }

                    this.activeIndex2 = found[0];
                    this.bagPage = found[1];
                    this.activeWeapon = found[2];
                    this.applyBagSelect(0);
                    if (this.mode == 1) {
                        this.applyTempMove(6, this.player.posX, this.player.posY, 0);
                    }

                    this.cursor = 22;
            }
        }

        if (this.attemptCounts[this.currentLevel] >= GameData.maxAttempts[this.currentLevel]) {
            this.attemptCounts[this.currentLevel] = 0;
        }

        // Records and game are saved before the state changes, so a bought item survives an exit.
        this.saveRecords();
        this.saveGame();
        this.setState(this.cursor, 2);
        this.purchaseState = 0;
        this.score = -1;
        this.active = true;
        this.handleInput();
    }

    private void setupBonus(int type) {
        this.buffD = (byte) type;
        byte[][] chainRanges = new byte[][]{{27, 5}, {33, 2}, {35, 2}};
        // type must be 0..2. Only chainCount is random here. The other values come from the fixed
        // row 8: column 1 for type 0, and columns 2 and 4 for the other types.
        this.chainCount = randomRange(chainRanges[type][0], chainRanges[type][1]);
        if (type == 0) {
            this.buffE = 8;
            this.maxChain = GameData.itemTable[8 * GameData.itemStride + 1];
        } else if (type == 1) {
            this.buffE = 17;
            this.maxChain = GameData.eventTable[8 * GameData.eventStride + 2];
            this.comboTimer3 = GameData.eventTable[8 * GameData.eventStride + 4];
        } else if (type == 2) {
            this.buffE = 26;
            this.maxChain = GameData.unitTable[8 * GameData.unitStride + 2];
            this.comboTimer3 = GameData.unitTable[8 * GameData.unitStride + 4];
        }

    }

    private void initRecordStore2() {
        try {
            // The store is created if it is absent. On the first run the arrays are allocated with
            // entries 2 and 3 marked as bought.
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            if (this.recordStore2.getNumRecords() <= 0) {
                this.savedValues = new int[6];
                this.savedValues[2] = 1;
                this.savedValues[3] = 1;
                this.levelData = new byte[8];
                this.attemptCounts = new byte[6];
                byte[] empty = new byte[1];
                // The placeholder creates record 1, the first id RMS assigns, so setRecord(1) in
                // saveRecords has something to overwrite.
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
        try {
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            Object placeholder = null;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            int index;
            // The record layout is 6 ints, then 8 level bytes, then 6 attempt bytes, which is 38
            // bytes. loadRecords must read in the same order.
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
        try {
            this.recordStore2 = RecordStore.openRecordStore("glue5_sms", true);
            byte[] record = this.recordStore2.getRecord(1);
            ByteArrayInputStream buffer = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(buffer);

            int index;
            for (index = 0; index < this.savedValues.length; ++index) {
                this.savedValues[index] = in.readInt();
            }

            // Entries 2 and 3 are forced to 1 whatever is stored, so after a load the checks in
            // addProgress and stepRound never open offers 2 or 3.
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
        // Advancing requires entry 0 bought, entry 4 not bought, no event open, chainLevel above 3
        // and at least one bomb.
        if (this.savedValues[0] > 0 && this.savedValues[4] == 0 && !this.isShopOpen && this.chainLevel > 3 && this.bombs > 0)
            return true;
        return false;
    }

    private void advanceOrPrompt() {
        if (!this.isReadyToAdvance()) {
            // Command 30 is sent while entry 4 is not bought, and command 33 once it is.
            if (this.savedValues[4] == 0)
                this.enqueueCommand(30);
            else
                this.enqueueCommand(33);
            return;
        }

        this.startLevel(4);
    }
}
