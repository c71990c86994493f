package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/*
 * Game state and per-frame logic: hit detection, enemy death and drops,
 * draw-list ordering, record-store persistence and menu key handling.
 */
public final class GameLogic {
    public GameScreen screen;
    public int flags = -1;
    public int selectedIndex = -1;
    public int curIndex = -1;
    public static Random random = null;
    public int width;
    public int height;
    public int score = 0;
    public boolean gameOver = false;
    public byte currentScene = 0;
    public int cursor = -1;
    public byte[][] bonusTable = {{40, 6}, {40, 6}, {60, 6}, {120, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}};
    public byte mode = 0;
    public int dropCounter = 0;
    public int clearedRows = 0;
    private InputStream dataStream = null;
    public int animTick = 0;
    public int focusIndex = -1;
    private RecordStore recordStore;
    public boolean active2 = false;
    public boolean finishing = false;
    public boolean dirty = false;
    private byte[] primaryCommands = {5, 22, 6, 7, 16, 8, -1};
    private byte[] secondaryCommands = {34, 22, 6, 3};
    public Actor player = null;
    public Actor[] enemies = null;
    public byte[] animOrder = {0, 6, 7, 8, 9};
    public Sprite[] frames = null;
    public Sprite[] effects = null;
    public final byte[] slotCounts = {20, 20, 20, 40};
    public Sprite[][] slots = (Sprite[][]) null;
    public byte[][] animData = new byte[4][];
    public Vector dialogQueue = new Vector();
    public boolean canAct = true;
    public byte defaultDir = 3;
    public byte flag = 0;
    public short comboTimer2 = 0;
    public short bonusTime2 = 0;
    public byte bonusActive = 0;
    public short combo = 0;
    public short maxCombo = 0;
    public byte bonusTimer = -1;
    public byte cursorCol = 0;
    public short enemyAtk = 0;
    public short bombCount = 0;
    public byte presetValue = 6;
    public byte cooldownC = -1;
    public byte bonusTimer2 = -1;
    public byte dirL = 0;
    public byte dirN = -1;
    public byte lastIndex = -1;
    private byte bgmId = 0;
    public byte respawnCount = 0;
    public byte animFrame = 0;
    public short[] attackPower = null;
    public byte recoverLevel = -1;
    public byte spawnCount = 0;
    public byte dirT = 0;
    public byte deathPhase = 0;
    public byte bombs = 1;
    public byte cheatFlag = 0;
    public byte flagH = 0;
    public byte cutsceneStep = 0;
    public byte phase = 4;
    public byte actionFlag = 0;
    public byte armorLevel = 0;
    public byte[] keyTable = {9, 8, 7, 11, 10};
    public byte[] alternateStateTable = {13, 18, 20, 12, 22};
    /**
     * Indexed by actor state, so states must stay below 24. A 1 lets the current animation finish
     * before dying starts. A nonzero entry for the next state defers dying altogether.
     */
    public byte[] skipTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    public Vector activeSprites = new Vector();
    private int spriteCount = 0;
    public byte cursorState = 0;
    public byte dirAd = 0;
    public byte[] dialogIcons = {11, 24, 24, 24};
    public byte dirAe = 0;
    public byte maxFrames = 10;
    public int[] enemyXs = new int[25];
    public int attackChance = 0;
    public int[] enemyHps = new int[25];
    public int[] enemyMaxHps = new int[25];
    public int[] durations = new int[25];
    public byte confirmCount = -1;
    public byte activeIndex = -1;
    public int[] buffTimers = new int[10];
    public byte activeIndex2 = -1;
    public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};
    public byte currentStage = 0;
    public byte inPickMode = 0;
    public byte atkBoost = 0;
    public byte dropCount = 0;
    public short startX2 = 0;
    public short startY2 = 0;
    public byte alarm = 0;
    private byte exitTimer = 0;
    private int inputDelay = 0;
    public byte alertLevel = -1;
    public byte delayFrames = 0;
    public byte baseDelay = 100;
    public int currentEvent = -1;
    public int[] levelRecords = null;
    public byte hasMission = -1;
    public byte blinkTimer = -1;
    public byte clearMode = -1;
    public byte cursorMode = -1;
    public byte defendDir = -1;
    public byte comboTimer = 0;
    public byte bossMode = 0;
    public byte blockFlag = 0;
    public byte ambientTrack = -1;
    public int countA = 0;
    public byte continueFlag = 0;
    public byte bossSpeed = 26;
    public byte baseKind = 0;
    private int pendingMission = 0;
    public byte doneFlag = -1;
    public byte doneStep = 0;
    public byte bonus = 0;
    public byte eventCount = 0;
    public Sprite[] bossShots = new Sprite[3];
    public byte[] bossTimers = {0, 0, 0};
    public boolean autoPlay;
    public byte stageMarker;
    public byte stageValue;
    public byte extraDropBonus;
    public byte allClearBonus;
    private byte timerRefill;
    public int cooldown;

    private void updateHits() {
        int hit = 0;
        int target = -1;

        for (int index = 0; index < this.enemies.length; ++index) {
            if (this.enemies[index].active && this.enemies[index].visible) {
                if (this.player.attacking && this.enemies[index].hittable && intersects(this.player.attackBox(), this.enemies[index].bodyBox())) {
                    // Among enemies hit this frame, the one with the highest kind becomes the
                    // target. On equal kind the later index wins.
                    if (target < 0 || this.enemies[index].kind >= this.enemies[target].kind) {
                        target = index;
                    }

                    hit = 1;
                    this.enemies[index].damage = this.lookupFrame(-1, index, -1);
                    // Only player states above 1 roll for the larger hit. Lower states, or an
                    // enemy already at 0 hp, take exactly 1 damage.
                    if (this.player.state > 1 && this.enemies[index].hp > 0) {
                        // randomRange(0, 100) yields 0..99, so an attackChance of 0 never triggers
                        // and 100 or more always does.
                        if (randomRange(0, 100) < attackChance) {
                            this.enemies[index].damage = this.lookupFrame(-1, index, 0);
                            this.addFloatingText(this.enemies[index].damage, this.enemies[index].x, this.enemies[index].y - 40);
                        }
                    } else {
                        this.enemies[index].damage = 1;
                    }

                    this.enemies[index].hp -= this.enemies[index].damage;
                    // The computeDamage result indexes the five-entry keyTable, so it must stay
                    // within 0..4.
                    this.enemies[index].hitReaction = this.keyTable[this.computeDamage(this.player, this.enemies[index])];
                    ++this.enemies[index].hitTimer;
                    this.checkRankUp();
                }

                if (this.enemies[index].attacking && this.player.hittable && intersects(this.enemies[index].attackBox(), this.player.bodyBox()) && bombs > 0) {
                    // An enemy landing a hit on the player takes the target over whatever the
                    // player's own attack chose.
                    target = index;
                    this.player.nextState = 13;
                    // Every third hit taken uses the alternate reaction. Hits one and two give
                    // state 13; the third resets the counter and looks up alternateStateTable
                    // instead.
                    ++dropCounter;
                    if (dropCounter > 2) {
                        dropCounter = 0;
                        this.player.nextState = alternateStateTable[this.computeDamage(this.enemies[index], this.player)];
                    }

                    this.fireFrom(this.player, -1);
                    // Facings are 0 and 1, so this turns the player toward the attacker.
                    this.player.facing = (byte) ((this.enemies[index].facing + 1) % 2);
                    this.player.damage = this.lookupFrame(index, index, 0);
                    this.player.hp -= this.player.damage;
                    countA += this.player.damage;
                    hit = 1;
                    // A hit taken adds 100 energy on top of the 40 added below for any hit.
                    this.addEnergy(100);
                    this.updateReload(30);
                }
            }
        }

        if (hit != 0) {
            if (this.player.state > 1) {
                this.tryLock(2);
            }

            if (this.combo > this.maxCombo) {
                this.maxCombo = this.combo;
            }

            this.bonusTimer = 60;
            this.cursorCol = 3;
            // Every hit path sets target, so focusIndex is never -1 here.
            this.focusIndex = target;
            this.addEnergy(40);
            if (this.alertLevel == 1 && this.bonusActive == 0) {
                this.countMatch(5, this.player.state);
            }
        }
    }

    /**
     * A negative attacker reads enemyMaxHps for variant 0 and enemyHps otherwise. Any other
     * attacker reads enemyXs. All three are indexed by enemy id, so ids must stay below 25.
     */
    private int lookupFrame(int attacker, int enemyIndex, int variant) {
        if (attacker < 0) {
            return variant == 0 ? this.enemyMaxHps[this.enemies[enemyIndex].id] : this.enemyHps[this.enemies[enemyIndex].id];
        } else {
            return this.enemyXs[this.enemies[enemyIndex].id];
        }
    }

    /**
     * Returns the larger of attack level and guard level. Callers use it as an index into
     * five-entry tables.
     */
    private byte computeDamage(final Actor playerActor, final Actor enemyActor) {
        return (byte) maxOf(GameData.attackLevel(playerActor.character, playerActor.state),
                GameData.guardLevel(enemyActor.character, enemyActor.state, enemyActor.id));
    }

    private static int maxOf(int first, int second) {
        return first >= second ? first : second;
    }

    private void onPlayerDeath() {
        this.tickPlayerDeath();
    }

    private void tickPlayerDeath() {
        if (this.player.hp <= 0) {
            // On the first dying frame, request state 12 and step the timer once so this branch
            // does not repeat.
            if (this.player.deathTimer == this.player.deathTimerStart) {
                this.player.nextState = 12;
                --this.player.deathTimer;
            } else {
                // The countdown holds while state 12 is still playing. It then runs down in state
                // 14 until the level restarts at 0.
                if (this.player.state != 12) {
                    --this.player.deathTimer;
                }

                this.player.nextState = 14;
                if (this.player.deathTimer <= 0) {
                    this.startLevel(1);
                }
            }
        }
    }

    private boolean updateDyingEnemy(final Actor actor) {
        // killed latches, so progress, kill count and tallies are applied once per enemy even
        // though this runs every frame.
        if (actor.hp <= 0 && actor.killed == 0) {
            actor.killed = 1;
            this.addProgress(durations[actor.id]);
            ++enemyAtk;
            // Each milestone also requires the previous one's doneFlag, so messages 0..3 appear in
            // order at 50, 100, 200 and 500 kills.
            if (enemyAtk == 50 && doneFlag == -1) {
                this.setMessage(0);
            } else if (enemyAtk == 100 && doneFlag == 0) {
                this.setMessage(1);
            } else if (enemyAtk == 200 && doneFlag == 1) {
                this.setMessage(2);
            } else if (enemyAtk == 500 && doneFlag == 2) {
                this.setMessage(3);
            }

            if (actor.kind == 3 && actor.reward > 0) {
                ++bombCount;
                this.onSpecialKill();
            }

            if (this.alertLevel == 1) {
                this.tallyEvent(1, actor.character);
                this.tallyEvent(2, actor.kind);
                this.tallyEvent(8, actor.rank - 1);
            }
        }

        // Dying waits until the hit reaction has run out and the queued state allows interruption.
        if (actor.killed > 0 && actor.hitTimer == 0 && skipTable[actor.nextState] == 0) {
            if (skipTable[actor.state] != 1) {
                actor.dying = 1;
                actor.nextState = 12;
            } else {
                actor.dying = 0;
                if (actor.frame + 1 >= actor.frameCount) {
                    actor.dying = 1;
                }
            }
        }

        if (actor.dying == 1) {
            if (actor.deathTimer == actor.deathTimerStart) {
                if (actor.state != 12 && actor.state != 20) {
                    actor.nextState = 12;
                } else {
                    actor.nextState = 14;
                }

                // One drop is always placed. Either bonus adds a second one 20 units toward the
                // player. Both together give four drops at 0, 20, 40 and 60 away.
                if (this.mode != 7) {
                    // drops land beside the actor, stepping toward the player
                    int posX = actor.x;
                    this.assignMovement(actor.kind, posX, actor.y, actor.facing, this.durations[actor.id] * 3);
                    if (allClearBonus > 0) {
                        posX += this.player.x - actor.x > 0 ? 20 : -20;
                        this.assignMovement(actor.kind, posX, actor.y, actor.facing, this.durations[actor.id] * 3);
                    }

                    if (extraDropBonus > 0) {
                        posX += this.player.x - actor.x > 0 ? 20 : -20;
                        this.assignMovement(actor.kind, posX, actor.y, actor.facing, this.durations[actor.id] * 3);
                        if (allClearBonus > 0) {
                            posX += this.player.x - actor.x > 0 ? 20 : -20;
                            this.assignMovement(actor.kind, posX, actor.y, actor.facing, this.durations[actor.id] * 3);
                        }
                    }
                }

                --actor.deathTimer;
            }

            if (actor.nextState != 12 && actor.nextState != 20) {
                actor.nextState = 14;
                --actor.deathTimer;
            }

            // Returns true once the timer goes below 0, meaning the actor has finished dying.
            return actor.deathTimer < 0;
        } else {
            return false;
        }
    }

    // keeps the draw list ordered by y
    private void addSprite(final Entity sprite) {
        spriteCount = activeSprites.size();
        if (spriteCount == 0) {
            activeSprites.addElement(sprite);
        } else if (((Entity) activeSprites.elementAt(spriteCount - 1)).y < sprite.y) {
            activeSprites.addElement(sprite);
        } else {
            for (int i = 0; i < spriteCount; ++i) {
                if (((Entity) activeSprites.elementAt(i)).y >= sprite.y) {
                    activeSprites.insertElementAt(sprite, i);
                    return;
                }
            }
        }
    }

    private void addSpritesOfType(int type) {
        // Skips the slot scan when the type has nothing active.
        if (countActive(type) > 0) {
            for (int i = 0; i < slotCounts[type]; ++i) {
                // A nonzero animData entry marks an occupied slot. animData[type] must have at
                // least slotCounts[type] entries.
                if (animData[type][i] != 0) {
                    this.addSprite((Entity) slots[type][i]);
                }
            }
        }
    }

    private void addBossSprites() {
        for (int i = 0; i < bossShots.length; ++i) {
            if (bossTimers[i] > 0)
                this.addSprite((Entity) bossShots[i]);
        }
    }

    private void addAllSprites(final Vector vector) {
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            activeSprites.addElement(vector.elementAt(i));
        }
    }

    private void rebuildSpriteList() {
        activeSprites.removeAllElements();
        // the player blinks while the cooldown runs
        if (cooldown >= 0) {
            --cooldown;
            // While the cooldown runs, the player enters the list only when either low bit of
            // flags is set. The cooldown stops at -1.
            if ((flags & 3) != 0) {
                this.addSprite((Entity) player);
            }
        } else {
            this.addSprite((Entity) player);
        }

        if (enemies != null) {
            for (int i = 0; i < enemies.length; ++i) {
                if (enemies[i].active && enemies[i].visible) {
                    this.addSprite((Entity) enemies[i]);
                }
            }
        }

        // Type 2 slots are never put in the list. Boss shots join only while autoPlay is set.
        this.addSpritesOfType(0);
        this.addSpritesOfType(1);
        if (autoPlay)
            this.addBossSprites();
        this.addSpritesOfType(3);
        // Dialog entries are appended without sorting, so they always come after every y-ordered
        // sprite.
        this.addAllSprites(dialogQueue);
    }

    private void updateFrame() {
        if (bombs == 0) {
            // Command 34 is queued once, when comboTimer2 is exactly 1000. cheatFlag blocks
            // repeats.
            if (cheatFlag == 0 && comboTimer2 == 1000) {
                enqueueCommand(34);
                cheatFlag = 1;
            }

            if (alertLevel != 2 && checkFailure()) {
                alertLevel = 2;
                delayFrames = baseDelay;
            }
        }

        this.tickMessage();
        this.tickBonusState();
        this.tickStageState();
        if (alertLevel == 1) {
            this.evaluateScript();
            if (alertLevel == 2) {
                delayFrames = baseDelay;
            }

            if (alertLevel == 3) {
                delayFrames = baseDelay;
                canAct = false;
                enqueueCommand(8);
            }
        }

        // delayFrames counts down from baseDelay and stops at -1. The failure command goes out
        // when 40 frames remain, and the end handling runs at 0.
        if (delayFrames >= 0) {
            --delayFrames;
            if (delayFrames == 40 && alertLevel == 2) {
                enqueueCommand(7);
                canAct = false;
                updateMenuFlags();
            }

            if (delayFrames == 0) {
                // bombs is set back to 1 before saving, so the stored state does not keep the 0.
                // The return skips the rest of the frame.
                if (bombs == 0) {
                    this.setStage(5);
                    inPickMode = 0;
                    currentStage = 0;
                    alarm = 0;
                    bombs = 1;
                    saveGame();
                    return;
                }

                if (alertLevel == 3) {
                    byte dir = player.character;
                    // A pending cursorMode restarts with defaultDir instead of the current
                    // character. In mode 1 it also restores baseKind.
                    if (cursorMode > 0) {
                        cursorMode = -1;
                        if (mode == 1) {
                            player.character = baseKind;
                        }

                        dir = defaultDir;
                    }

                    this.applyCooldown(inputDelay);
                    currentEvent = pendingMission;
                    alertLevel = 0;
                    dropCount = randomByte();
                    revertStateAt(dropCount);
                    this.assignStateStatic(dir, startX2, startY2, 0);
                    enqueueCommand(3);
                    // Without continueFlag the queue is cleared and stage 1 starts, skipping this
                    // frame's updates.
                    if (continueFlag == 0) {
                        this.clearCommands();
                        this.setStage(1);
                        return;
                    }
                } else if (alertLevel == 2) {
                    this.resetSession();
                }
            }
        }

        if (bonusTimer2 >= 0) {
            --bonusTimer2;
        }

        this.tickFloatingTexts();
        updateAll(frames);
        updateAll(effects);
        this.updateKindOneItems();
        this.updateShotItems();
        this.updateKindThreeItems();
        this.sortTypeItems();
        this.updateSprites2();
        this.updateSprites();
        this.resolveHits();
        this.updateActors();
        this.tickHit();
        this.tickRank();
        this.tickEffects();
        this.commitChoice();
        this.checkEvents();
        // The bonus ends only on the last frame of state 10 or 11.
        if (bonusActive > 0 && (player.state == 11 || player.state == 10) && player.frame + 1 >= player.frameCount) {
            if (alertLevel == 1) {
                this.countMatch(5, player.state);
                if (levelRecords[5] == 10 && player.state == 11) {
                    this.countMatch(5, levelRecords[5]);
                }
            }

            bonusActive = 0;
            this.applyBonus();
            // timerRefill refills both timers regardless of bossMode.
            if (timerRefill > 0) {
                bonusTime2 = 1000;
                comboTimer2 = 1000;
            }
        }

        if (exitTimer > 0 && bgmId <= 0 && !active2) {
            this.clearCommands();
            this.enqueueCommand(6);
            this.commitChoice2();
            exitTimer = -1;
        }
    }

    private void updateMenuFlags() {
        // bossMode is 1 only when activeIndex2 points into buffTimers and that entry is exactly
        // 32.
        bossMode = (byte) (activeIndex2 >= 0 && buffTimers[activeIndex2] == 32 ? 1 : 0);
    }

    private void applyBonus() {
        if (bossMode > 0) {
            bonusTime2 = 1000;
            comboTimer2 = 1000;
        }
    }

    static private void updateBounds(final Sprite sprite) {
        // Box tables hold four values per frame (left, top, right and bottom offsets), so frame n
        // starts at index n * 4.
        int base = sprite.frame * 4;
        if (sprite.facing == 0) {
            sprite.attackLeft = sprite.x + GameData.attackBoxes[sprite.id][base];
            sprite.attackRight = sprite.x + GameData.attackBoxes[sprite.id][base + 2];
            sprite.bodyLeft = sprite.x + GameData.bodyBoxes[sprite.id][base];
            sprite.bodyRight = sprite.x + GameData.bodyBoxes[sprite.id][base + 2];
        } else {
            sprite.bodyLeft = sprite.x - GameData.bodyBoxes[sprite.id][base + 2];
            sprite.bodyRight = sprite.x - GameData.bodyBoxes[sprite.id][base + 0];
            sprite.attackLeft = sprite.x - GameData.attackBoxes[sprite.id][base + 2];
            sprite.attackRight = sprite.x - GameData.attackBoxes[sprite.id][base + 0];
        }

        sprite.bodyTop = sprite.y + GameData.bodyBoxes[sprite.id][base + 1];
        sprite.bodyBottom = sprite.y + GameData.bodyBoxes[sprite.id][base + 3];
        sprite.attackTop = sprite.y + GameData.attackBoxes[sprite.id][base + 1];
        sprite.attackBottom = sprite.y + GameData.attackBoxes[sprite.id][base + 3];
        // A zero-width or zero-height attack rectangle means this frame has no attack box.
        sprite.hasAttackBox = sprite.attackTop != sprite.attackBottom && sprite.attackLeft != sprite.attackRight;
    }

    static private void updateAll(final Sprite[] sprites) {
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].update();
            }
        }
    }

    private void playSound(int id) {
        screen.playSound(id);
    }

    private void stopSound(int id) {
        screen.stopSound(id);
    }

    private static boolean rectContains(int x, int y, int left, int top, int right, int bottom) {
        // Unlike the overlap tests, points on all four edges count as inside.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    static public boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Same strict test as intersects, with each edge passed as a separate value.
        return left1 < right2 && right1 > left2 && top1 < bottom2 && bottom1 > top2;
    }

    private static boolean intersects(int[] a, int[] b) {
        // Arrays hold left, top, right, bottom. The comparisons are strict, so boxes that only
        // share an edge do not count as a hit.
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

    private void syncRecord() {
        resetProgress();
    }

    private void loadGame() {
        try {
            recordStore = RecordStore.openRecordStore("glue5", true);
            // This throws when record 1 does not exist. Every exception here is swallowed, so
            // state not yet read keeps its current values.
            recordStore.getRecordSize(1);
            Object obj = null;
            byte[] array = recordStore.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(array);
            DataInputStream dis = new DataInputStream(stream);
            this.readState(dis);
            // A last clearedStages entry above 0 enables the extra drop used in updateDyingEnemy.
            if (clearedStages[clearedStages.length - 1] > 0) {
                allClearBonus = 1;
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
            // The one-byte placeholder creates record 1, which saveGame then overwrites. setRecord
            // needs that record to exist.
            if (recordStore.getNumRecords() <= 0) {
                final byte[] initial = new byte[1];
                initial[0] = 0;
                recordStore.addRecord(initial, 0, initial.length);
                this.syncRecord();
                // saveGame opens and closes the store itself. RMS counts opens, so the store stays
                // open until the close in finally below.
                this.saveGame();
            } else {
                this.dirty = true;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Init_Record have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private void saveGame() {
        try {
            // Always writes record 1. If that record was never created, setRecord throws and the
            // error is only printed.
            recordStore = RecordStore.openRecordStore("glue5", true);
            Object obj = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(stream);
            this.writeState(dos);
            byte[] array = stream.toByteArray();
            recordStore.setRecord(1, array, 0, array.length);
            dos.close();
            stream.close();

        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("rms_Write_RMS have error.").append(ex.toString()).toString());
        } finally {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    private static int nextRandom() {
        return abs(random.nextInt());
    }

    /**
     * Returns min..min+range-1. range must be positive, and random must be assigned before the
     * first call.
     */
    public static int randomRange(int min, int range) {
        return min + nextRandom() % range;
    }

    // reads a UTF-8 resource and splits it into lines, dropping the character before each line break
    private String[] readTextLines(String path) {
        Object obj = null;
        String text = "";
        InputStream in = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        final byte[] array = new byte[10240];
        try {
            int read = 0;

            in = getClass().getResourceAsStream(path);
            // A missing resource leaves text empty, which yields a single empty line.
            if (in != null) {
                while ((read = in.read(array)) > 0) {
                    dos.write(array, 0, read);
                }
                byte[] bs = baos.toByteArray();
                text = new String(bs, "UTF-8");
                in.close();
            }
            dos.close();
            baos.close();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("getTextByUTF Error:").append(ex.toString()).toString());
        }
        final Vector vector = new Vector();
        int i = 0;
        // The search starts at index 1, so a break at index 0 does not split. Each later line
        // begins with the '\n' that ended the previous one, which is stripped below. For example,
        // "ab\r\ncd" gives "ab" and "cd".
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
        // dirAd is the number of selectable entries: 4 normally, only the first in mode 1 or while
        // a bonus runs.
        dirAd = 4;
        if (mode == 1) {
            dirAd = 1;
        }

        if (bonusActive > 0) {
            dirAd = 1;
        }

        if (cursorState >= dialogIcons.length) {
            cursorState = 0;
        }

        this.setState(19, 2);
        if (mode == 1) {
            cursorState = 0;
        }
    }

    private void handleMenuKey(int i) {
        switch (i) {
            // Keys 2 and 3 move the cursor and wrap within the dirAd entries.
            case 2: {
                --cursorState;
                if (cursorState < 0) {
                    cursorState = (byte) (dirAd - 1);
                }
                break;
            }

            case 3: {
                ++cursorState;
                if (cursorState >= dirAd) {
                    cursorState = 0;
                }
                break;
            }

            case 4:
            case 5: {
                switch (dialogIcons[cursorState]) {
                    case 11: {
                        this.showOptions();
                        break;
                    }

                    // Entries after the first map to selectEntry indices 0, 1 and 2.
                    case 24: {
                        this.selectEntry(cursorState - 1);
                    }
                }
                break;
            }

            case 6: {
                this.showHelp();
                break;
            }
        }
    }

    private void showHelp() {
        this.setState(22, 2);
    }

    private void showOptions() {
        this.setState(11, 2);
    }

    private void handleOptionKey(int i) {
        switch (i) {
            // dirAe cycles over three options, 0..2, wrapping at both ends.
            case 2: {
                --dirAe;
                if (dirAe < 0) {
                    dirAe = 2;
                }
                break;
            }

            case 3: {
                ++dirAe;
                if (dirAe > 2) {
                    dirAe = 0;
                }
                break;
            }

            case 6: {
                // Going back returns to menu state 19, the state updateMenuLayout sets.
                this.setState(19, 2);
                break;
            }
        }
    }
}
