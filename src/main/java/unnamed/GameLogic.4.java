package unnamed;
import java.util.Random;

public final class GameLogic
{
    public GameView screen;
    public int flags = -1;

    public int selectedIndex = -1;
    public int curIndex = -1;
    public static Random random = null;

    public int width;

    public int height;
    public int halfWidth;

    public int score = 0;

    public boolean gameOver = false;
    public boolean active = true;

    public byte currentScene = 0;
    public byte dirType = -1;

    public int cursor = -1;
    public byte[][] bonusTable = { {40, 6}, {40, 6}, {60, 6}, {120, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6} };

    public int offsetX = 0;

    public int offsetY = 0;

    public int bonus2 = 0;

    public int fade = 0;

    public int baseY = 0;

    public byte chainLevel = 0;

    public int currentSide = 0;

    public byte mode = 0;

    public int hitCount = 0;
    public int lookLeft = 0;

    public int boundA = 0;

    public int boundB = 0;

    public int angle = 0;

    public int bandBottom = 0;

    public int dropCounter = 0;

    public int cooldown3 = 0;
    public int clearedRows = 0;

    public int focusIndex = -1;
    public boolean actionReady = false;
    public Actor player = null;

    public Actor[] enemies = null;

    public byte[] costs = { 0, 6, 6, 6, 6};
    public Sprite[] bullets = null;
    public final byte[] slotCounts = { 20, 20, 20, 40};

    public Sprite[][] slots = (Sprite[][])null;

    public byte[][] animData = new byte[4][];
    public short comboTimer2 = 0;

    public byte bonusActive = 0;

    public short combo = 0;

    public short maxCombo = 0;
    public byte bonusTimer = -1;
    public byte cursorCol = 0;
    public byte cooldownC = -1;

    public byte keyRight = -1;
    public byte bonusTimer2 = -1;
    public byte dirL = 0;

    public byte hitFlag = -1;

    public byte dirN = -1;
    public byte lastTarget = -1;
    public byte respawnCount = 0;

    public short[] attackPower = null;
    private byte bossState = 0;
    public byte[] keyTable = { 9, 8, 7, 11, 10};
    public byte[] alternateStateTable = { 13, 18, 20, 12, 22};
    private byte[] dirTable = { 8, 2, 0, -1, -1, -1, -1, -1, -1, -1};
    public byte[] skipTable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 1, 0, 2, 0, 0, 0, 0, 0,
        1, 0, 0, 0
    };

    public int attackChance = 0;

    public byte attackMode = -1;

    public byte fireCount2 = 0;

    public byte alarm = 0;

    public byte difficulty = 5;

    public byte alertLevel = -1;
    public byte attackDir = -1;

    public short[][] collisionMap = (short[][])null;

    public short[][][] mapTiles = (short[][][])null;

    public byte dataIndex = -1;

    public byte doneFlag = -1;

    public int bossSeed = 0;

    public byte bonus = 0;

    public Sprite[] bossShots = new Sprite[3];

    public byte[] bossTimers = { 0, 0, 0};

    public short[][] actionPairs = (short[][])null;

    public byte actionIndex = -1;

    public byte flagY = -1;

    public boolean autoPlay;

    public int cooldown;

    public static int abs(int value)
    {
        // Integer.MIN_VALUE overflows and comes back unchanged and negative.
        if(value < 0)
            value *= -1;
        return value;
    }

    private void updateAll()
    {
        if (!player.alive) {
            return;
        }

        // The player's boxes are refreshed even on ticks when enemies are held back by the gate
        // below.
        computeBounds(player);

        if ((!actionReady) || (selectedIndex < 20)) {
            return;
        }

        int distX = 0;
        int distY = 0;
        int rand = 0;

        for (int i = 0; i < enemies.length; i++) {
            if ((enemies[i].action != 14) && (enemies[i].alive))
            {
                computeBounds(enemies[i]);

                if (i == 0) {
                    checkTrigger(enemies[i]);
                }

                distX = abs(enemies[i].posX - player.posX);
                distY = abs(enemies[i].posY - player.posY);
                rand = randomRange(0, 100);

                if (mode == 1) {
                    assignMovement(enemies[i], i, distX, distY, rand);
                } else {
                    if (enemies[i].currentAction <= 1) {
                        if (enemies[i].hitLeft > player.posX) {
                            enemies[i].facing = 1;
                        } else if (enemies[i].hitRight < player.posX) {
                            enemies[i].facing = 0;
                        }
                    }

                    if (enemies[i].state == 4) {
                        enemies[i].action = 0;
                    } else {
                        if (enemies[i].stateTimer < 0) {
                            enemies[i].aiState = 0;
                        }

                        // Below 10, every state except 11 is reset each tick.
                        if ((flags < 10) && (enemies[i].aiState != 11)) {
                            enemies[i].aiState = 0;
                        }

                        if (enemies[i].entering) {
                            // The rectangle is left, top, right, bottom of the arena; an entering
                            // actor keeps heading in until its hit box touches it.
                            if (intersects(new int[] { boundA, angle, boundB, bandBottom }, enemies[i].hitBox())) {
                                enemies[i].entering = false;
                            }
                            enemies[i].aiState = 1;
                        }

                        if (bonusActive == 0) {
                            assignStateStatic(enemies[i], distX, distY, rand);
                        }

                        runStateMachine(enemies[i], i, distX, distY, rand);
                    }
                }
            }
        }
    }

    private static void assignStateStatic(Actor actor, int distX, int distY, int rand) {
        if (actor.rank != 3) {
            return;
        }

        // An unhurt rank-3 actor whose last action was 12 or 20 follows up with state 19.
        if ((actor.hurtCount == 0) && ((actor.previousAction == 12) || (actor.previousAction == 20))) {
            actor.aiState = 19;
            return;
        }

        // Only when the state timer has expired is a new rank-3 choice made; otherwise the current
        // state stands.
        if (actor.stateTimer < 0)
        {
            actor.aiState = 0;

            // Close in both axes gives 17; within 4 in Y but at least the X limit away gives 18;
            // otherwise the state stays 0. Kind 7 gives 21 for rand below 20 and checks distance
            // for 20..59; kind 8 gives 21 below 40 and checks distance for 40..69.
            switch (actor.kind) {
            case 6:
                if (rand >= 60) {
                    return;
                }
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
        if (actor.rank >= 2) {
            if (actor.health <= 0) {
                // Action 14 removes the actor from updateAll's loop.
                actor.action = 14;
                return;
            }

            actor.facing = 0;
            if ((actor.hurtCount > 0) && (actor.currentAction != 13))
                actor.aiState = 9;
            else if (actor.stateTimer < 0) {
                actor.aiState = ((byte)randomRange(13, 4));
                actor.stateTimer = 20;
            } else {
                if ((rand < 10) && (distX < 30) && (distY < 20)) {
                    actor.aiState = 6;
                } else {
                    // Screen X outside 0..width steers the actor back: 14 when off the left, 13
                    // when off the right.
                    if (actor.posX + offsetX < 0) {
                        actor.aiState = 14;
                    }
                    if (actor.posX + offsetX > width) {
                        actor.aiState = 13;
                    }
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
                    // Edge steering returns before computeBounds, so the boxes keep last tick's
                    // position.
                    return;
                }
            }
        } else {
            actor.facing = 1;
        }

        computeBounds(actor);

        enterStateIfInRange(actor, distX, distY, rand);

        // States 0 to 4 all collapse to idle 5 in this mode.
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
            // Ranks 2 and 3 fall through to case 16 and walk; other ranks leave action unchanged.
            if ((actor.rank != 2) && (actor.rank != 3)) break;
        case 16:
            actor.action = 21;
            return;
        case 6:
            pickFrame(actor);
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
            byte[] offsets = { 0, 3, 5, 7 };
            actor.pushX = offsets[randomRange(0, 4)];
            // Push sign points away from the player in Y: negative when the player is below.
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
            if (intersects(new int[] { boundA, angle, boundB, bandBottom }, actor.hitBox())) {
                actor.entering = false;
            }
            actor.aiState = 1;
        }
        switch (actor.aiState) {
        case 0:
            // The next state is drawn from the row for this actor's type; the 20-tick timer bounds
            // how long it lasts.
            actor.aiState = stateTable[actor.type][nextRandom() % stateTable[actor.type].length];
            actor.stateTimer = 20;
            return;
        case 1:
            actor.action = 1;
            // moveDir is left unchanged while the two hit boxes overlap in X.
            if (actor.hitLeft > player.hitRight) actor.moveDir = 0;
            else if (actor.hitRight < player.hitLeft) {
                actor.moveDir = 2;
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
        case 2:
            actor.action = 1;
            // Vertical alignment uses a 6-pixel band; a gap of exactly 6 changes neither moveDir
            // nor state.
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
            if (actor.aiState == 5) {
                if (actor.stateTimer <= 0) {
                    actor.aiState = 0;
                }
            }
            return;
        case 6:
            // pickFrame sets stateTimer to 0, so this always drops to idle state 5 for 30 ticks.
            pickFrame(actor);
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
            if (actor.kind == 6)
                actor.action = randomRange(2, 2);
            else {
                actor.action = 2;
            }
            actor.aiState = 2;
            actor.stateTimer = 10;
            return;
        case 18:
            if (actor.kind == 6)
                actor.action = 4;
            else if (actor.kind == 7)
                actor.action = 3;
            else if (actor.kind == 8)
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
            if (actor.kind == 7) {
                actor.action = 3;
                break;
            }
            if (actor.kind == 8) {
                actor.action = randomRange(3, 2);
            }
            break;
        default:
            return;
        }
        // Every case that breaks ends here: back to vertical alignment for 10 ticks, even when
        // case 21 left the action unchanged.
        actor.aiState = 2;
        actor.stateTimer = 10;
    }

    private void pickFrame(Actor actor)
    {
        switch (actor.rank) {
        case 0:
        case 1:
            // dirTable is indexed by chainLevel, so chainLevel must stay 0..9; from level 3 on
            // every entry is -1 and any non-negative level attacks.
            if (actor.level > dirTable[chainLevel]) {
                actor.action = 2;
            }
            if (actor.kind == 4) {
                actor.action = randomRange(2, 2);
            }
            break;
        case 2:
            actor.action = 2;
            if (actor.kind == 4) {
                actor.action = randomRange(2, 2);
            }
            break;
        case 3:
            actor.action = randomRange(2, 3);
            break;
        default:
            break;
        }

        actor.stateTimer = 0;
    }

    private void enterStateIfInRange(Actor actor, int distX, int distY, int rand)
    {
        // bonusTable rows are per kind, X range then Y range, so kind must be 0..8. Kind 3 enters
        // state 6 with 40% chance inside 120 by 6.
        if ((rand < 40) && (distX < bonusTable[actor.kind][0]) && (distY < bonusTable[actor.kind][1]))
            actor.aiState = 6;
    }

    private void computeBounds(Actor actor)
    {
        if (!actor.alive) {
            return;
        }

        int i = actor.frame * 4;

        if (actor.facing == 0) {
            actor.attackLeft = (actor.posX + GameData.attackBoxes[actor.type][i]);
            actor.attackRight = (actor.posX + GameData.attackBoxes[actor.type][(i + 2)]);
            actor.hitLeft = (actor.posX + GameData.hitBoxes[actor.type][i]);
            actor.hitRight = (actor.posX + GameData.hitBoxes[actor.type][(i + 2)]);
        } else {
            actor.hitLeft = (actor.posX - GameData.hitBoxes[actor.type][(i + 2)]);
            actor.hitRight = (actor.posX - GameData.hitBoxes[actor.type][i]);
            actor.attackLeft = (actor.posX - GameData.attackBoxes[actor.type][(i + 2)]);
            actor.attackRight = (actor.posX - GameData.attackBoxes[actor.type][i]);
        }

        actor.hitTop = (actor.posY + GameData.hitBoxes[actor.type][(i + 1)]);
        actor.hitBottom = (actor.posY + GameData.hitBoxes[actor.type][(i + 3)]);
        actor.attackTop = (actor.posY + GameData.attackBoxes[actor.type][(i + 1)]);
        actor.attackBottom = (actor.posY + GameData.attackBoxes[actor.type][(i + 3)]);

        if (actor.state == 4) {
            // State 4 collapses both boxes to zero height, so hasHitBox and hasAttackBox become
            // false and the actor can neither hit nor be hit.
            actor.hitBottom = (actor.hitTop = actor.attackBottom = actor.attackTop = 0);
        }

        actor.onScreen = rectContains(actor.posX + offsetX, actor.posY + offsetY, -32, -32, width + 32, height + 32);

        actor.hasAttackBox = ((actor.attackTop != actor.attackBottom) && (actor.attackLeft != actor.attackRight));
        actor.hasHitBox = ((actor.hitLeft != actor.hitRight) && (actor.hitTop != actor.hitBottom));
    }

    private void updateCamera() {
        if (mode != 1) {
            // Mode 1 owns offsetX through its own scrolling in fireFrom.
            offsetX = (halfWidth - player.posX);
        }
        offsetY = (baseY - player.posY);

        // Offsets stay between the minimums bonus2 or fade and 0; halfWidth 120 with player X 50
        // gives 70, clamped to 0.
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

        updateLevel();
        updateEnemyList();
    }

    private void updateLevel() {
        fireFrom(player, -1);

        clampToBounds(player);

        updateTargets();

        if (player.energy <= 20) {
            addEnergy(6);
        }
        rechargeWeapon();

        tickBonus();
    }

    private void updateTargets()
    {
        if (!autoPlay) {
            return;
        }

        // Runs setupTask(57) at most once per time bossState is set to 1, since it is cleared
        // first.
        if ((bossState == 1) && (flags > 20)) {
            bossState = 0;
            setupTask(57);
        }

        byte index = -1;

        // Each pair is a point with a 30 by 20 trigger box around it; the pair index also selects
        // bossTimers and bossShots, both of length 3.
        for (int i = 0; i < actionPairs.length; i++)
        {

            if ((rectsOverlap(player.hitLeft, player.hitTop, player.hitRight, player.hitBottom, actionPairs[i][1] - 15,
                    actionPairs[i][2] - 10, actionPairs[i][1] + 15,
                    actionPairs[i][2] + 10)) && (bossTimers[i] > 0))
            {
                index = (byte) i;

                // Still standing on the already-selected pair: keep its marker and stop, and the
                // non-negative index skips the reset below.
                if (i == actionIndex) {
                    break;
                }
                // Moving to a new pair replaces the marker 60 above its point and switches that
                // shot to frame 6 + 2i; leaving all pairs switches it back to 5 + 2i.
                if (flagY >= 0) {
                    slots[2][flagY].expired = true;
                }
                flagY = findFreeSlot(2);

                initItem(2, flagY, 26, 31, actionPairs[i][1], -60 +
                        actionPairs[i][2], -1, 0);

                actionIndex = index;
                bossShots[actionIndex].setup(27, 6 + actionIndex * 2,
                        bossShots[actionIndex].posX, bossShots[actionIndex].posY, -1, 0, 2);

                bossShots[actionIndex].value = GameData.values[(10 + actionIndex * 3)];
                break;
            }
        }

        if ((index == -1) && (flagY != -1)) {
            slots[2][flagY].expired = true;

            bossShots[actionIndex].setup(27, 5 + actionIndex * 2,
                    bossShots[actionIndex].posX, bossShots[actionIndex].posY, -1, 0, 2);

            bossShots[actionIndex].value = GameData.values[(10 + actionIndex * 3)];

            flagY = -1;

            actionIndex = -1;
        }
    }

    private void fireFrom(Actor actor, int owner)
    {
        if (!actor.alive) {
            return;
        }

        // While bonusTimer2 is set, only the actor whose index equals keyRight animates; the
        // player's owner is -1, so the player moves only when keyRight is -1.
        if ((bonusTimer2 >= 0) && (keyRight != owner))
        {
            return;
        }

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
                // wraps to 0 once it reaches bonus2.
                if (offsetX <= bonus2) {
                    offsetX = 0;
                    focusIndex = -1;
                    restartScroll();
                    actor.posX = actor.posX - hitCount + width;
                }

                if (actor.health > 0) {
                    offsetX -= 8;
                }

                // posX + offsetX is screen X; these two checks hold the player between screen X 0
                // and width.
                if (-actor.posX > offsetX) {
                    actor.posX = (-offsetX);
                }
                if (-actor.posX < offsetX - width) {
                    actor.posX = (width - offsetX);
                }
                if (offsetX < bonus2)
                    offsetX = bonus2;
            }
        }
        else if ((alertLevel == 1) && (actor.rank <= 1) && (actor.frameTick == 0)) {
            countMatch(10, actor.action);
        }

        Object pending = null;
        int count = 0;

        // spawn every event scheduled for the current frame
        while ((actor.nextEvent >= 0) && (actor.frameTick == actor.nextEvent)) {
            byte slot = findFreeSlot(2);

            int[] params = actor.spawnParams();

            spawnSprite(2, slot, params);
            // Only actions whose skipTable entry is 1 keep effectSlot, so the kind-0 effect below
            // reuses one slot across events only for those actions.
            if (skipTable[actor.currentAction] != 1) {
                actor.effectSlot = -1;
            }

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
                spawnSprite(2, slot, params);

                actor.effectSlot = (byte)slot;
            }

            // After the kind-0 branch, slot refers to the second sprite, so this target test
            // applies to it rather than the first.
            if (slots[2][slot].target >= 0) {
                slots[2][slot].active = false;

                byte hitSlot = findFreeSlot(1);

                spawnSprite(1, hitSlot, actor.spawnParams());
                // A targeted sprite is swapped for a slot-1 hit sprite; hits spawned by the player
                // (owner -1) carry value 0.
                if (owner < 0)
                    slots[1][hitSlot].value = 0;
                else {
                    slots[1][hitSlot].value = damageAmount(owner, owner, 0);
                }

                slots[1][hitSlot].owner = owner;
            }
            actor.eventIndex += 1;

            if (actor.eventIndex >= actor.eventCount) {
                actor.nextEvent = -1;
            } else {
                actor.nextEvent = GameData.eventFrames[(actor.eventIndex * 5)];
            }
        }
    }

    private void updateEnemyList()
    {
        for (int i = 0; i < enemies.length; i++) {
            // Death handling runs before fireFrom, which then returns at once for the now-dead
            // actor.
            if (updateDyingEnemy(enemies[i])) {
                if (i == 0) {
                    tryAdvance();
                }
                enemies[i].alive = false;

                if (enemies[i].rank == 3) {
                    dirL -= 1;
                }

                spawnRandomUnit(enemies[i], i);

                if (i == focusIndex) {
                    focusIndex = -1;
                }
                if (mode == 7) {
                    bossSeed += 1;

                    setupBossFight();
                }

            }

            fireFrom(enemies[i], i);

            clampToBounds(enemies[i]);
        }
    }

    private void clampToBounds(Actor actor)
    {
        // Entering actors are not clamped so they can walk in from outside the arena.
        if (actor.entering) {
            return;
        }
        if (actor.posX < boundA) {
            actor.posX = boundA;
        }
        if (actor.posY < angle) {
            actor.posY = angle;
        }
        if (actor.posX > boundB) {
            actor.posX = boundB;
        }
        if (actor.posY > bandBottom)
            actor.posY = bandBottom;
    }

    private void saveSlots()
    {
        int j;
        int i;

        if (mode == 1)
        {
            checkCollisions();

            for (j = 0; j < slotCounts[0]; j++) {
                if (animData[0][j] <= 0)
                    continue;
                updateEnemyAt(j);
            }
            collideShots();
        }
        else {
            checkCollisions2();

            mapTiles[currentSide] = ((short[][])null);
            // The row count is read from the entry just past the per-slot counts, so animData[0]
            // needs at least slotCounts[0] + 1 entries.
            mapTiles[currentSide] = new short[animData[0][slotCounts[0]]][4];

            j = 0;

            // j advances only for kept entries; a dropped entry writes -1 into row j, which the
            // next kept entry overwrites.
            for (i = 0; i < slotCounts[0]; i++) {
                if (animData[0][i] > 0) {
                    if (updateEnemyAt(i) >= 0) {
                        mapTiles[currentSide][j][0] = (short) slots[0][i].kind;

                        mapTiles[currentSide][j][1] = (short) slots[0][i].posX;

                        mapTiles[currentSide][j][2] = (short) slots[0][i].posY;

                        mapTiles[currentSide][j++][3] = slots[0][i].frame;
                    } else {
                        mapTiles[currentSide][j][0] = -1;
                    }
                }
            }

            collideShots();
        }
    }

    private void checkCollisions()
    {
        // Used as a flag: non-zero if any hit happened this call.
        int damage = 0;
        int j = -1;

        for (int i = 0; i < enemies.length; i++) {
            if ((!enemies[i].alive) || (!enemies[i].onScreen)) {
                continue;
            }
            if ((player.hasAttackBox) && (enemies[i].hasHitBox) &&
                    (intersects(player.attackBox(), enemies[i].hitBox())))
            {
                if ((j == -1) || (enemies[i].rank >= enemies[j].rank)) {
                    j = i;
                }

                damage = 1;
                enemies[i].damage = damageAmount(-1, i, -1);
                // Idle or walking contact deals 1 damage, and ranks 2 and up ignore it entirely.
                if (player.currentAction <= 1) {
                    enemies[i].damage = 1;
                    if (enemies[i].rank >= 2) {
                        continue;
                    }
                }

                if (randomRange(0, 100) < attackChance) {
                    enemies[i].damage = damageAmount(-1, i, 0);

                    addFloatingText(enemies[i].damage, enemies[i].posX, enemies[i].posY - 40);
                }

                enemies[i].health -= enemies[i].damage;

                // computeDamage must return 0..4 to index keyTable.
                enemies[i].aiState = keyTable[computeDamage(player, enemies[i])];

                enemies[i].hurtCount++;

                damage = 1;
                j = i;

                checkRankUp();
            }

            if ((!enemies[i].hasAttackBox) || (!player.hasHitBox) ||
                    (!intersects(enemies[i].attackBox(), player.hitBox())) || (cooldown >= 0))
                continue;
            player.action = 13;
            dropCounter += 1;

            // Every third hit taken swaps the plain reaction 13 for a heavier one from
            // alternateStateTable.
            if (dropCounter > 2) {
                dropCounter = 0;
                player.action = alternateStateTable[computeDamage(enemies[i], player)];
            }

            // Applies the reaction in the same tick the hit lands.
            fireFrom(player, -1);

            player.health -= damageAmount(i, i, 0);

            damage = 1;
            j = i;

            addEnergy(100);
            updateReload(30);
        }

        if (damage != 0) {
            if (combo > maxCombo) {
                maxCombo = combo;
            }
            bonusTimer = 60;
            cursorCol = 3;

            tryLock(2);

            focusIndex = j;

            addEnergy(40);
            if ((alertLevel == 1) && (bonusActive == 0))
                countMatch(5, player.currentAction);
        }
    }
}
