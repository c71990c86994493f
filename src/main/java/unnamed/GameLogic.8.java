package unnamed;
import java.util.Vector;

public final class GameLogic {

    public GameView           screen;

    public int                selectedIndex   = -1;

    public int                width;

    public int                height;

    public int                score           = 0;

    public int                cursor          = -1;

    public byte[][]           bonusTable      = { { 40, 6 }, { 40, 6 }, { 60, 6 }, { 120, 6 }, { 30, 6 }, { 60, 6 },
            { 70, 6 }, { 80, 6 }, { 100, 6 } };

    public int                offsetX         = 0;

    public int                offsetY         = 0;

    public byte               chainLevel      = 0;

    public int                currentSide     = 0;

    public byte               mode            = 0;

    public boolean            finishing       = false;

    public boolean            actionReady     = false;

    public Actor              player          = null;

    public Actor[]            enemies         = null;

    public byte[]             animOrder       = { 0, 6, 7, 8, 9 };

    public byte[]             costs           = { 0, 6, 6, 6, 6 };

    public GameObject[]       bullets         = null;

    /**
     * These are the sizes of pools 0 to 3; each animData row has one more byte than its pool.
     */
    public final byte[]       slotCounts      = { 20, 20, 20, 40 };         // Максимальное количество эффектов

    public GameObject[][]     slots           = null;

    // per pool: one use flag per slot, the last entry counts the used slots
    public byte[][]           animData        = new byte[4][];

    public Vector             lockedItems     = new Vector();

    public Vector             dialogQueue     = new Vector();

    public Vector             eventQueue      = new Vector();

    public Vector             itemList        = new Vector();

    public Vector             messages        = new Vector();

    public byte               defaultDir      = 3;

    /**
     * This is the main gauge, from 0 to 1000. bonusTime2 is the second gauge, with the same cap.
     */
    public short              comboTimer2     = 0;

    public short              bonusTime2      = 0;

    public byte               bonusActive     = 0;

    /**
     * This is the current weapon charge. heroGold is its maximum and enemyHp the refill per tick.
     */
    public short              heroExp         = 0;

    public short              heroGold        = 0;

    /**
     * -1 when no recharge is pending.
     */
    public short              cooldown2       = -1;

    public short              enemyHp         = 0;

    public short              combo           = 0;

    public byte               bonusTimer      = -1;

    public byte               cursorCol       = 0;

    public byte               dirF            = 6;                           // время
                                                                            // анимации
                                                                            // чисел
                                                                            // хитов

    // floating texts, four entries each: lifetime, value, x, y
    public int[]              flagTable       = new int[3 * 4 * 5];

    public byte               dirL            = 0;

    public byte               hitFlag         = -1;

    public byte               dirN            = -1;

    public byte               lastTarget      = -1;

    public byte               respawnCount    = 0;

    public byte[]             flags2          = null;

    public byte               animFrame       = 0;

    public short[]            attackPower     = null;

    public int                dropBudget      = 0;

    public byte               bombs           = 1;

    public byte               cheatFlag       = 0;

    public byte               dirAe           = 0;

    public int[]              durations       = new int[25];

    public boolean            canRepeat       = false;

    public int[]              dropTimers      = new int[10];

    public byte               activeWeapon    = -1;

    public byte               inPickMode      = 0;

    public byte               atkBoost        = 0;

    public byte               chosenUnit      = 0;

    public byte               fireCount2      = 0;

    public byte               dropCount       = 0;

    public byte               alarm           = 0;

    public byte               difficulty      = 5;

    public byte               alertLevel      = -1;

    public byte               delayFrames     = 0;

    public byte               baseDelay       = 100;

    public int                currentEvent    = -1;

    public int[]              counters        = null;

    public int[]              levelRecords    = null;

    public int                firstEvent      = -1;

    public int                firstArg        = -1;

    public byte               hasMission      = -1;

    public byte               blinkTimer      = -1;

    public byte               clearMode       = -1;

    public byte               cursorMode      = -1;

    public byte               attackDir       = -1;

    public short[][]          collisionMap    = null;

    public byte               blockFlag       = 0;

    public byte               flashTimer      = -1;

    public byte               ambientTrack    = -1;

    public byte               hitTimer        = -1;

    public byte               flashFlag       = 0;

    public int                hitValue        = 0;

    /**
     * Indexed by chainLevel. Each entry replaces item kind 38.
     */
    private byte[]            comboDelays     = { 38, 38, 38, 44, 44, 45, 45, 46, 46, 46 };

    public byte               dataIndex       = -1;

    public byte               baseKind        = 0;

    public byte               bonus           = 0;

    private byte              extraLife;

    private void resetScript() {
        firstEvent = -1;
        firstArg = -1;
        hasMission = -1;
        blinkTimer = -1;
        clearMode = 0;
        attackDir = -1;
        dataIndex = -1;
        lastTarget = -1;
        hitFlag = -1;
        dirN = -1;
        int shotCount = 0;
        // Entries come in pairs and only the even one is a flag index. Flags still at 0 become 1;
        // others keep their value.
        for (int k = 0; k < GameData.eventFlagIds[currentEvent].length; k += 2) {
            if (flags2[GameData.eventFlagIds[currentEvent][k]] == 0) {
                flags2[GameData.eventFlagIds[currentEvent][k]] = 1;
            }
        }
        // Each entry resets its kind's counter and stores column 1 as the value that countMatch
        // and tallyEvent compare against. A kind 17 entry stores column 2 instead.
        for (int k = 0; k < collisionMap.length; k++) {
            counters[collisionMap[k][0]] = 0;
            levelRecords[collisionMap[k][0]] = collisionMap[k][1];
            if (collisionMap[k][0] == 4) {
                if (flags2[collisionMap[k][1]] == 3) {
                    flags2[collisionMap[k][1]] = 5;
                }
                flags2[collisionMap[k][1]] = 2;
                // A column 2 of 0 ties all counting to this side. countMatch, countMatchKind and
                // tallyEvent ignore events while currentSide differs.
                if (collisionMap[k][2] == 0) {
                    blinkTimer = (byte) collisionMap[k][1];
                }
            }
            if (collisionMap[k][0] == 7) {
                // This is the row of currentEvent in stageEvents. A match at index 8 with a stride
                // of 4 gives row 2; no match gives -1.
                dataIndex = (byte) findStageIndex();
                if (dataIndex >= 0) {
                    cursorMode = 1;
                } else {
                    System.out.println("data error");
                }
            }
            if (collisionMap[k][0] == 11) {
                shotCount++;
            }
            if (collisionMap[k][0] == 12) {
                attackDir = 0;
            }
            if (collisionMap[k][0] == 14) {
                GameData.mapCells[collisionMap[k][1]][collisionMap[k][2]][0] = 0;
            }
            if (collisionMap[k][0] == 9) {
                lastTarget = (byte) collisionMap[k][1];
                dirN = GameData.targetWeapons[collisionMap[k][2]];
                hitFlag = GameData.targetFlags[collisionMap[k][2]];
            }
            if (collisionMap[k][0] == 17) {
                levelRecords[collisionMap[k][0]] = collisionMap[k][2];
            }
        }
        // The first pass sizes this array and the second fills it with columns 1 and 2 of each
        // kind 11 entry. Entries (3,5) and (7,2) give {3, 5, 7, 2}.
        attackPower = new short[shotCount * 2];
        int slot = 0;
        for (int index = 0; index < collisionMap.length; index++) {
            if (collisionMap[index][0] == 11) {
                attackPower[slot * 2] = collisionMap[index][1];
                attackPower[slot * 2 + 1] = collisionMap[index][2];
                slot++;
            }
        }
        // Entry 0 is read unconditionally, so the script must hold at least one entry.
        if (containsByte(collisionMap[0][0], new byte[] { 1, 2, 3, 5, 6, 8, 10, 15 }) >= 0) {
            firstEvent = collisionMap[0][0];
            firstArg = collisionMap[0][2];
        }
        if (collisionMap[0][0] == 13) {
            hasMission = 0;
        }
        // A mission entry at position 1 overrides one at position 0. hasMission then indexes the
        // entry in use.
        if (collisionMap.length >= 2 && collisionMap[1][0] == 13) {
            hasMission = 1;
        }
        if (hasMission >= 0) {
            if (collisionMap[hasMission][1] == 1) {
                clearMode = -1;
            }
            // Column 2 is the number of evaluateScript calls before the countdown expires.
            counters[13] = collisionMap[hasMission][2];
        }
    }

    private int findStageIndex() {
        for (int i = 0; i < GameData.stageEvents.length; i += GameData.stageStride) {
            if (GameData.stageEvents[i] == currentEvent) {
                return i / GameData.stageStride;
            }
        }
        return -1;
    }

    /**
     * Returns whether the event was counted. A negative counter disables its kind.
     */
    private boolean countMatch(int kind, int value) {
        if (blinkTimer >= 0 && blinkTimer != currentSide) {
            return false;
        }
        if (counters[kind] >= 0 && value == levelRecords[kind]) {
            counters[kind]++;
            return true;
        }
        return false;
    }

    private boolean countMatchKind(int kind) {
        if (blinkTimer >= 0 && blinkTimer != currentSide) {
            return false;
        }
        // A negative counter 6 disables the check. The return value says only that the check is
        // enabled, not that the counter changed.
        if (counters[6] >= 0) {
            if (kind == 1) {
                // Kind 1 is counted as kind 0.
                kind = 0;
            }
            // A wrong kind subtracts only when both the target and the kind are 4 or 22. Any other
            // mismatch is ignored.
            if (levelRecords[6] != 4 && levelRecords[6] != 22 || kind != 4 && kind != 22) {
                if (kind == levelRecords[6]) {
                    counters[6]++;
                }
            } else if (kind == levelRecords[6]) {
                counters[6]++;
            } else {
                counters[6]--;
            }
            return true;
        }
        return false;
    }

    private void tallyEvent(int kind, int value) {
        if (blinkTimer >= 0 && blinkTimer != currentSide) {
            return;
        }
        if (counters[kind] >= 0) {
            // A negative target matches any value.
            if (levelRecords[kind] < 0) {
                value = levelRecords[kind];
            }
            if (value == levelRecords[kind]) {
                counters[kind]++;
            }
        }
    }

    private void evaluateScript() {
        byte[] results = new byte[collisionMap.length];
        blockFlag = 0;
        for (int i = 0; i < collisionMap.length; i++) {
            switch (collisionMap[i][0]) {
                case 0:
                    if (blinkTimer == currentSide) {
                        blockFlag = 1;
                    } else {
                        blockFlag = 0;
                    }
                    // blockFlag marks the tied side. It is cleared when no threatening enemy is
                    // alive and dropBudget is used up, which is also when this entry scores.
                    if (canSpawn() && dropBudget <= 0) {
                        results[i] = 1;
                        blockFlag = 0;
                    }
                    break;
                case 4:
                    if (currentSide == collisionMap[i][1]) {
                        // A column 2 of 2 latches. The first visit to this side turns it into -1,
                        // and from then on the entry scores 1 wherever the player is.
                        if (collisionMap[i][2] == 2) {
                            collisionMap[i][2] = -1;
                        } else {
                            results[i] = 1;
                        }
                        // A column 2 of 1 counts only while canRepeat is set.
                        if (collisionMap[i][2] == 1 && !canRepeat) {
                            results[i] = 0;
                        }
                    }
                    if (collisionMap[i][2] == -1) {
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
                case 13:
                    // The countdown runs only while clearMode is 0. A mission entry with column 1
                    // of 1 sets it to -1 in resetScript and freezes the countdown.
                    if (clearMode == 0) {
                        if (--counters[13] < 0) {
                            // When time runs out, column 1 becomes the result. A 0 fails at once
                            // and returns before the success check below.
                            results[i] = (byte) collisionMap[i][1];
                            if (results[i] == 0) {
                                alertLevel = 3;
                                stopPlayer(25);
                                return;
                            }
                        } else {
                            // While time remains, only an entry with column 1 of 0 scores.
                            if (collisionMap[i][1] == 0) {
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
                    if (combo >= collisionMap[i][2]) {
                        results[i] = 1;
                    }
                    break;
                case 16:
                    break;
                case 17:
                    break;
                default:
                    // Other kinds pass once their counter reaches column 2. With a target of 3,
                    // that takes three counted events.
                    if (counters[collisionMap[i][0]] >= collisionMap[i][2]) {
                        results[i] = 1;
                    }
                    break;
            }
            // Every entry must score 1. The product in results[0] drops to 0 for good once any
            // entry scores 0, so a kind 12, 16 or 17 entry, which never sets its result, keeps the
            // script from succeeding.
            results[0] *= results[i];
        }
        if (results[0] > 0) {
            // Success starts a delay of baseDelay frames.
            alertLevel = 2;
            delayFrames = baseDelay;
        }
    }

    private boolean canSpawn() {
        // A missing enemy array counts as clear. Only alive enemies with a positive threat block.
        if (enemies == null) {
            return true;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].threat > 0 && enemies[i].alive) {
                return false;
            }
        }
        return true;
    }

    private void addEnergy(int amount) {
        if (player.stance == 2 || player.health <= 0) {
            return;
        }
        // The main gauge fills to 1000 first, and the overflow goes to the second gauge, which is
        // also capped at 1000. For example, 950 plus 80 leaves the main gauge at 1000 and adds 30
        // to the second.
        if (comboTimer2 < 1000) {
            comboTimer2 += amount;
            if (comboTimer2 > 1000) {
                bonusTime2 += comboTimer2 - 1000;
                comboTimer2 = 1000;
            }
        } else {
            bonusTime2 += amount;
            if (bonusTime2 > 1000) {
                bonusTime2 = 1000;
            }
        }
    }

    private boolean useEnergy() {
        if (player.weaponType == 6 || bonusActive != 0) {
            return false;
        }
        if (player.health <= 0) {
            return false;
        }
        // Each use costs 225, taken from the second gauge first. With 100 left there, the other
        // 125 comes off the main gauge.
        if (bonusTime2 > 0) {
            if (bonusTime2 < 225) {
                comboTimer2 -= 225 - bonusTime2;
                bonusTime2 = 0;
            } else {
                bonusTime2 -= 225;
            }
            return true;
        }
        // With the second gauge empty, a main gauge of 1000 or more, or under 225, is not spent.
        // applyBonus runs instead, both gauges refill when extraLife is positive, and the use is
        // refused.
        if (comboTimer2 >= 1000 || comboTimer2 < 225) {
            applyBonus();
            if (extraLife > 0) {
                bonusTime2 = 1000;
                comboTimer2 = 1000;
            }
            return false;
        }
        comboTimer2 -= 225;
        return true;
    }

    private void resetWeapon() {
        if (activeWeapon < 0) {
            return;
        }
        // Current and maximum charge both start at the weapon's duration. The refill step is a
        // hundredth of it, so 2500 gives 25 per tick.
        heroExp = heroGold = (short) dropTimers[activeWeapon];
        enemyHp = (short) (heroExp / 100);
    }

    private void updateReload(int amount) {
        if (player.health <= 0) {
            heroExp = -1;
        }
        if (activeWeapon < 0 || player.actionLock != 0) {
            return;
        }
        heroExp -= amount;
        if (heroExp <= 0) {
            heroExp = 0;
            initItem(2, findFreeSlot(2), 25, 22, player.posX, player.posY, 1, player.facing);
            if (mode == 1) {
                // A baseKind of 3 or more drops the item three below it.
                if (baseKind >= 3) {
                    dropItem(baseKind - 3, player.posX, player.posY, 1);
                } else {
                    dropItem(baseKind, player.posX, player.posY, 1);
                }
            } else if (mode == 7) {
                if (player.weaponType >= 3) {
                    player.weaponType -= 3;
                }
                dropItem(player.weaponType, player.posX, player.posY, 1);
            } else {
                dropItem(defaultDir - 3, player.posX, player.posY, 1);
            }
            if (activeWeapon >= 0) {
                dropWeapon(activeWeapon);
            }
            // fireFrom runs with no active weapon. Mode 1 then restores the weapon, sets state 26
            // and marks the player not alive.
            byte weapon = activeWeapon;
            activeWeapon = -1;
            player.reaction = 12;
            fireFrom(player, -1);
            if (mode == 1) {
                activeWeapon = weapon;
                setState(26, 0);
                player.alive = false;
            }
        }
        // Every hit that gets this far restarts the 200-tick delay.
        cooldown2 = 200;
    }

    private void rechargeWeapon() {
        if (activeWeapon < 0) {
            return;
        }
        if (cooldown2 < 0) {
            return;
        }
        cooldown2--;
        // The first 100 ticks only wait. After that, enemyHp is added each tick until heroGold is
        // reached and cooldown2 returns to -1.
        if (cooldown2 < 100) {
            heroExp += enemyHp;
            if (heroExp >= heroGold) {
                heroExp = heroGold;
                cooldown2 = -1;
            }
        }
    }

    private void setRank(int rank) {
        ambientTrack = (byte) rank;
        // The rank flash lasts 40 calls of tickRank.
        flashTimer = 40;
    }

    private void tickRank() {
        if (flashTimer >= 0) {
            flashTimer--;
        }
    }

    private void checkRankUp() {
        combo++;
        // Ranks advance only in order, at exactly 100, 200, 500, 1000, 2000, 5000 and 10000.
        // Reaching a threshold without the previous rank gives nothing.
        if (combo % 100 == 0) {
            if (combo == 100 && ambientTrack == -1) {
                setRank(0);
            } else if (combo == 200 && ambientTrack == 0) {
                setRank(1);
            } else if (combo == 500 && ambientTrack == 1) {
                setRank(2);
            } else if (combo == 1000 && ambientTrack == 2) {
                setRank(3);
            } else if (combo == 2000 && ambientTrack == 3) {
                setRank(4);
            } else if (combo == 5000 && ambientTrack == 4) {
                setRank(5);
            } else if (combo == 10000 && ambientTrack == 5) {
                setRank(6);
            }
        }
    }

    private void tickBonus() {
        if (bonusTimer > 0) {
            bonusTimer--;
        }
        // While cursorCol is positive, the combo reset is held back, though bonusTimer keeps
        // counting down. A bonusTimer of -1 means no timer.
        if (cursorCol > 0) {
            cursorCol--;
            return;
        }
        if (bonusTimer == 0) {
            bonusTimer = -1;
            combo = 0;
        }
    }

    private void tickFloatingTexts() {
        // There are 15 entries of four ints each. A negative lifetime marks a free entry.
        for (int i = 0; i < 3 * 4 * 5; i += 4) {
            if (flagTable[i] >= 0) {
                flagTable[i]--;
                // Once the lifetime drops below dirF - 2, which is 4 with dirF at 6, y decreases
                // by 2 per tick.
                if (flagTable[i] < dirF - 2) {
                    flagTable[i + 3] -= 2;
                }
            }
        }
    }

    private void decrementFloatingTexts() {
        for (int i = 0; i < 3 * 4 * 5; i += 4) {
            flagTable[i]--;
        }
    }

    private void addFloatingText(int value, int x, int y) {
        int tens;
        // Values of 10 or more get randomRange(0, value / 10) added.
        if ((tens = value / 10) > 0) {
            value += randomRange(0, tens);
        }
        int slot;
        for (slot = 0; slot < 3 * 4 * 5 && flagTable[slot] >= 0; slot += 4)
            ;
        // When every entry is busy, entry 0 is overwritten.
        if (slot >= 3 * 4 * 5) {
            slot = 0;
        }
        flagTable[slot] = dirF;
        flagTable[slot + 1] = value;
        flagTable[slot + 2] = x - 10 + offsetX;
        flagTable[slot + 3] = y + offsetY;
    }

    private void queueHit(int kind, int value) {
        flashFlag = (byte) kind;
        hitValue = value;
        hitTimer = 28;
    }

    private void setHit(int kind, int value) {
        flashFlag = (byte) kind;
        hitValue = value;
        // With no hit showing, the timer starts at a full 28. In its last four ticks it restarts
        // at 28 minus what is left, so 2 gives 26; otherwise it drops back to 24.
        if (hitTimer < 0) {
            queueHit(kind, value);
        } else if (hitTimer < 4 && hitTimer >= 0) {
            hitTimer = (byte) (28 - hitTimer);
        } else {
            hitTimer = 24;
        }
    }

    private void tickHit() {
        if (hitTimer >= 0) {
            hitTimer--;
        }
    }

    private void trySpawnEffect(int x, int y, int dir, int param) {
        if (param > 1) {
            spawnItem(param - 18, x, y, dir, 0);
        }
    }

    /**
     * x picks the drop table, while y and dir carry the position and param the facing, as callers
     * pass them. The item lands 20 along the facing.
     */
    private void spawnRandomItem(int x, int y, int dir, int param, int extra) {
        byte kind = -1;
        int roll = randomRange(0, 101);
        switch (x) {
            case 0:
            case 1:
                if (roll < 20) {
                    kind = 38;
                }
                break;
            case 2:
                if (roll < 40) {
                    kind = 38;
                    if (player.power <= 20) {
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
            spawnItem(kind, y + Actor.dirX[param] * 20, dir, param, extra);
        }
    }

    private void spawnItem(int v, int x, int y, int dir, int w) {
        byte index = findFreeSlot(3);
        // A chainLevel above 2 swaps kind 38 for the kind in comboDelays, so chainLevel must stay
        // below 10.
        if (v == 38 && chainLevel > 2) {
            v = comboDelays[chainLevel];
        }
        initItem(3, index, 26, GameData.itemSprites[v], x, y, -1, dir);
        slots[3][index].value = v;
        slots[3][index].owner = w;
    }

    private void allocateSlots(int kind) {
        slots[kind] = null;
        // This replaces the pool and its flags, dropping whatever was active. The flag array gets
        // one extra byte for the count.
        slots[kind] = new GameObject[slotCounts[kind]];
        for (int i = 0; i < slotCounts[kind]; i++) {
            slots[kind][i] = null;
            slots[kind][i] = new GameObject();
            slots[kind][i].pooled = true;
        }
        animData[kind] = new byte[slotCounts[kind] + 1];
    }

    private byte findFreeSlot(int kind) {
        for (int i = 0; i < slotCounts[kind]; i++) {
            if (animData[kind][i] == 0) {
                return (byte) i;
            }
        }
        // A full pool hands out slot 0, so the new object replaces whatever is there.
        return 0;
    }

    private void updateKindOneItems() {
        if (slots[1] == null) {
            return;
        }
        GameObject item = null;
        for (int i = 0; i < slotCounts[1]; i++) {
            if (animData[1][i] > 0) {
                slots[1][i].update();
                updateBounds(slots[1][i]);
                if ((item = slots[1][i]).damaging) {
                    for (int j = 0; j < enemies.length; j++) {
                        collideItem(item, enemies[j], j);
                    }
                    collideItem(item, player, -1);
                }
                if (!slots[1][i].alive) {
                    animData[1][i] = 0;
                    animData[1][slotCounts[1]]--;
                }
            }
        }
    }

    private void collideItem(GameObject item, Actor target, int index) {
        // An item never hits whoever fired it; the player is index -1.
        if (item.owner == index) {
            return;
        }
        if (index < 0) {
            // The player is hit only while bombs is positive, and each hit also drains the weapon
            // by 30.
            if (bombs > 0 && target.vulnerable && intersects(target.hitBox(), item.bounds())) {
                player.health -= item.value;
                player.reaction = 12;
                fireFrom(player, -1);
                updateReload(30);
            }
        } else if (target.active && target.vulnerable && intersects(target.hitBox(), item.bounds())) {
            target.health -= item.value;
            // Items fired by the player deal extra damage from lookupFrame.
            if (item.owner < 0) {
                target.health -= lookupFrame(-1, index, 0);
            }
            target.hurtState = 11;
        }
    }

    private void updateShotItems() {
        if (slots[0] == null) {
            return;
        }
        // These lists are rebuilt on each update. collideShots reads itemList, so it must run
        // after this.
        itemList.removeAllElements();
        messages.removeAllElements();
        GameObject shot = null;
        for (int i = 0; i < slotCounts[0]; i++) {
            if (animData[0][i] > 0) {
                slots[0][i].update();
                updateBounds(slots[0][i]);
                // A kind 6 shot at frame 30 releases a damaging item into pool 1. Its owner is 0,
                // so enemy 0 is never hit by it.
                if ((shot = slots[0][i]).kind == 6 && shot.frame == 30) {
                    byte index = findFreeSlot(1);
                    initItem(1, index, 25, 20, shot.posX, shot.posY, 1, 1);
                    slots[1][index].value = lookupFrame(0, 0, 0);
                    slots[1][index].owner = 0;
                }
                if (!shot.alive) {
                    animData[0][i] = 0;
                    animData[0][slotCounts[0]]--;
                } else {
                    switch (shot.kind) {
                        case 2:
                            itemList.addElement(slots[0][i]);
                            break;
                        case 6:
                            messages.addElement(slots[0][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void sortTypeItems() {
        if (slots[2] == null) {
            return;
        }
        // These lists are rebuilt on each update, sorted by category. Pool 2 objects get no bounds
        // update.
        lockedItems.removeAllElements();
        dialogQueue.removeAllElements();
        eventQueue.removeAllElements();
        for (int i = 0; i < slotCounts[2]; i++) {
            if (animData[2][i] > 0) {
                slots[2][i].update();
                if (!slots[2][i].alive) {
                    animData[2][i] = 0;
                    animData[2][slotCounts[2]]--;
                } else {
                    switch (slots[2][i].category) {
                        case 1:
                            eventQueue.addElement(slots[2][i]);
                            break;
                        case 2:
                            dialogQueue.addElement(slots[2][i]);
                            break;
                        case 3:
                            lockedItems.addElement(slots[2][i]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateKindThreeItems() {
        if (slots[3] == null) {
            return;
        }
        for (int i = 0; i < slotCounts[3]; i++) {
            if (animData[3][i] > 0) {
                slots[3][i].update();
                updateBounds(slots[3][i]);
                if (!slots[3][i].alive) {
                    animData[3][i] = 0;
                    animData[3][slotCounts[3]]--;
                }
            }
        }
    }

    private int countActive(int kind) {
        return animData[kind][slotCounts[kind]];
    }

    private void applyParams(int kind, int index, int[] params) {
        slots[kind][index].init(params[0], params[1], params[2], params[3], params[4], params[5]);
        markUsed(kind, index);
    }

    private void initItem(int kind, int index, int action, int sprite, int x, int y, int step, int facing) {
        slots[kind][index].init(action, sprite, x, y, step, facing);
        markUsed(kind, index);
    }

    private void markUsed(int kind, int index) {
        // Counting only the first mark keeps the count right when a full pool reuses slot 0.
        if (animData[kind][index] == 0) {
            animData[kind][index] = 1;
            animData[kind][slotCounts[kind]]++;
        }
    }

    private void collideShots() {
        int size = itemList.size();
        GameObject shot = null;
        for (int i = 0; i < size; i++) {
            shot = (GameObject) itemList.elementAt(i);
            // This is skipped in state 13. Otherwise the player is pushed one unit past the shot's
            // edge on the side given by pushDir.
            if (player.state == 13
                    || !rectContains(player.posX, player.posY, shot.left, shot.top, shot.right, shot.bottom)
                    || !intersects(shot.bounds(), player.hitBox())) {
                continue;
            }
            switch (player.pushDir) {
                case 0:
                    player.posX = shot.right + 1;
                    break;
                case 1:
                    player.posY = shot.bottom + 1;
                    break;
                case 2:
                    player.posX = shot.left - 1;
                    break;
                case 3:
                    player.posY = shot.top - 1;
                    break;
                default:
                    break;
            }
            // The player faces 1 when to the right of the shot and 0 otherwise.
            player.facing = player.posX > shot.posX ? (byte) 1 : (byte) 0;
            player.reaction = 13;
            player.health--;
            fireFrom(player, -1);
        }
    }

    private int updateEnemyAt(int index) {
        GameObject shot = slots[0][index];
        // Only shots with a kind of 0 or more can be struck.
        if (player.attacking && shot.kind >= 0 && intersects(player.attackBox(), shot.bounds())) {
            if (shot.kind <= 1) {
                spawnRandomItem(4 + shot.kind, shot.posX, shot.posY, shot.facing, durations[1]);
            }
            if (shot.kind == 3) {
                trySpawnEffect(shot.posX, shot.posY, shot.facing, shot.param);
            }
            // Kind 5 returns before it is reset.
            if (shot.kind == 5) {
                return -1;
            }
            if (alertLevel == 1) {
                countMatchKind(shot.variant);
            }
            // The step is -1 only for kind 4 here, since kind 5 has already returned.
            initItem(0, index, 26, GameData.objectSprites[shot.kind * 4], shot.posX, shot.posY,
                    shot.kind != 4 && shot.kind != 5 ? 1 : -1, shot.facing);
        }
        return shot.kind;
    }
}
