/*
 * Holds the position, combat numbers and animation cursor of one game object. Characters are set
 * up by the seven-argument init, which looks up rank, character and foot or mounted mode from the
 * kind. Sprites are set up by the six-argument init or by setup, which look up draw category and
 * target from the set row. Both go through start, which reads the frame range and event range of
 * an action. After that, callers advance characters each tick with play or playHurt, which also
 * move them, and sprites with update.
 */
package unnamed;

/**
 * An actor of the game: the player, enemies, pooled objects, shots and menu sprites.
 * <p>
 * Row = id: the actor kind (0..24) for characters, the npc set 25..27 for sprites; a row is one npc
 * record (loadNpcRecord): npcTable0 hit boxes, npcTable1 attack boxes (4 per frame), npcTable2 pieces.
 * Read here: npcTable3[row][f] = first piece (5 shorts in npcTable2[row]) of frame f, plus one closing entry;
 * npcTable4[row][a * 2], [a * 2 + 1] = first and end (exclusive) frame of action a (at least one frame);
 * npcTable5[row][a] = first event of action a in aebData, plus one closing entry;
 * aebData[e * 5 .. + 4] = tick, animation in set 25, dx along the facing, dy, step (or script level);
 * boxStats[kind] = rank 0..3, actData[kind] = character 0..8, moveData[kind] = walk step added to speed;
 * aeData[row] = draw category 0..3 and aepData[row] = target (>= 0: becomes a hit sprite) of a sprite set.
 */
public final class Actor {

    // x step per facing: 0 right, 1 left
    public static final byte[] dirX = {1, -1};

    /**
     * Unit steps indexed by moveDir: 0 left, 1 up, 2 right, 3 down.
     */
    private static final byte[] moveX = {-1, 0, 1, 0};
    private static final byte[] moveY = {0, -1, 0, 1};

    public int posX;
    public int posY;
    public byte kind;
    public int id;
    public int rank;
    public byte character;
    public byte facing;
    public int level;
    public int mode;
    public int speed;
    public int moveDir;
    public int pushX;
    public int pushY;

    public int action;
    public int state;
    public int previousAction;
    public short frame;
    public int frameCount;
    public int frameTick;
    public int eventIndex;
    public int eventCount;
    public int nextEvent;
    public byte effectSlot;

    public int aiState;
    public int stateTimer;
    public int hurtCount;
    public boolean entering;

    public int hp;
    public int maxHp;
    public int hpPercent;
    public int damage;
    public int deathTimer;
    public int deathTimerStart = 50;
    public int dying;
    public int killed;

    public boolean alive;
    public boolean visible;
    public boolean dead;

    public int attackLeft;
    public int attackTop;
    public int attackRight;
    public int attackBottom;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public boolean hasAttackBox;
    public boolean hasHitBox;

    public int category;
    public int target;
    public int value;
    public int amount;
    public int param;
    public boolean pooled;
    public int sourceIndex;

    // read by the callers; nothing writes them
    public int charge;
    public int stance;
    public int reward;
    public boolean done;
    // written by the callers, read by none of them
    public int fading;
    public int sightRange;

    private int first;
    private int step;
    /**
     * One buffer is returned by every frame() call and overwritten by the next, so a caller reads
     * it before asking again.
     */
    private int[] fx = new int[6];

    public void init(int kind, int facing, int level, int x, int y, int speed, int index) {
        this.kind = (byte) kind;
        this.id = kind;
        this.rank = GameData.boxStats[kind];
        this.character = GameData.actData[kind];
        this.facing = (byte) facing;
        this.level = level;
        // hero forms 0..2 are on foot (1), 3 and up mounted (0): the horse key toggles kind +- 3
        this.mode = kind < 3 ? 1 : 0;
        this.posX = x;
        this.posY = y;
        this.speed = speed;
        this.entering = index >= 0;
        this.alive = true;
        this.visible = true;
        // hp is refilled from maxHp, so applyStats must run first; on a fresh actor maxHp is 0,
        // and hp becomes 0.
        this.hp = this.maxHp;
        this.aiState = 0;
        this.stateTimer = 0;
        this.hurtCount = 0;
        this.killed = 0;
        this.dying = 0;
        this.deathTimer = this.deathTimerStart;
        this.pushX = 0;
        this.pushY = 0;
        this.effectSlot = -1;
        this.setState(0);
    }

    public void init(int sheet, int anim, int x, int y, int step, int facing) {
        this.id = sheet;
        this.kind = (byte) anim;
        this.posX = x;
        this.posY = y;
        this.step = step;
        this.facing = (byte) facing;
        // For sprites, id is the npc set row (25 in spawnParams), and the animation number is
        // passed to start as the action, so the frames come from npcTable4[sheet][anim * 2].
        this.category = GameData.aeData[sheet];
        this.target = GameData.aepData[sheet];
        this.alive = true;
        this.visible = true;
        this.dead = false;
        this.start(anim);
    }

    public void setup(int sheet, int anim, int x, int y, int step, int facing, int mode) {
        this.init(sheet, anim, x, y, step, facing);
        // Replaces the state that start just set to anim, so state no longer names the playing
        // animation.
        this.state = mode;
    }

    public void applyStats(int hp) {
        this.hp = this.maxHp = hp;
    }

    public void setState(int action) {
        this.action = action;
        this.start(action);
    }

    // one tick of a character: an idle or walking actor takes the new action at once, any other
    // action first plays to its last frame
    public void play(int action) {
        // frameCount is the end frame, not a length. With entries 10 and 14, frame 13 is last
        // because 13 + 1 >= 14, so the action restarts, and repeating the same action loops it. In
        // state 1 a new action 0 starts at once; in state 5 at frame 11 the frame moves on to 12.
        if (this.frame + 1 >= this.frameCount || (action != this.state && this.state <= 1)) {
            this.start(action);
        } else {
            ++this.frameTick;
            ++this.frame;
        }
        this.move();
    }

    public void playHurt(int action) {
        // Always restarts the action from its first frame, even when the actor is mid-action or
        // the action is the current one.
        this.hurtCount = 0;
        this.start(action);
        this.move();
    }

    // one tick of a sprite: step > 0 plays the animation that many times, step < 0 loops it
    public void update() {
        if (this.dead) {
            this.alive = false;
        }
        if (this.frame + 1 < this.frameCount) {
            ++this.frame;
        } else if (this.step < 0 || --this.step > 0) {
            this.frame = (short) this.first;
        } else {
            this.alive = false;
        }
    }

    public int[] hitBox() {
        return new int[] {this.hitLeft, this.hitTop, this.hitRight, this.hitBottom};
    }

    public int[] attackBox() {
        return new int[] {this.attackLeft, this.attackTop, this.attackRight, this.attackBottom};
    }

    // the init(6) arguments of the sprite of the current event, and a spare flag
    public int[] spawnParams() {
        int e = this.eventIndex * 5;
        // Event e occupies aebData[e * 5 .. e * 5 + 4]. dx is mirrored through dirX, so with
        // facing 1 and dx 20 the sprite starts 20 left of posX.
        return new int[] {25, GameData.aebData[e + 1],
                this.posX + dirX[this.facing] * GameData.aebData[e + 2], this.posY + GameData.aebData[e + 3],
                GameData.aebData[e + 4], this.facing, 0};
    }

    // frame row, first and end piece offset, screen x and y, facing
    public int[] frame(int offsetX, int offsetY) {
        this.fx[0] = this.id;
        // Each piece is 5 shorts, so piece numbers are scaled to short offsets. Reading frame + 1
        // relies on the closing entry in npcTable3 for the last frame.
        this.fx[1] = GameData.npcTable3[this.id][this.frame] * 5;
        this.fx[2] = GameData.npcTable3[this.id][this.frame + 1] * 5;
        this.fx[3] = this.posX + offsetX;
        this.fx[4] = this.posY + offsetY;
        this.fx[5] = this.facing;
        return this.fx;
    }

    private void start(int action) {
        this.previousAction = this.state;
        this.state = action;
        this.first = GameData.npcTable4[this.id][action * 2];
        this.frame = (short) this.first;
        this.frameCount = GameData.npcTable4[this.id][action * 2 + 1];
        this.frameTick = 0;
        this.eventIndex = GameData.npcTable5[this.id][action];
        this.eventCount = GameData.npcTable5[this.id][action + 1];
        // An action whose first event equals its end has no events and gets -1, rather than the
        // tick of the next action's first event.
        this.nextEvent = this.eventIndex < this.eventCount ? GameData.aebData[this.eventIndex * 5] : -1;
    }

    // walking (1) goes along moveDir, 21 along the facing, a fall (12) is pushed back by pushX and pushY
    private void move() {
        // The per-kind step plus the caller's speed: moveData 2 and speed 1 move a walking actor 3
        // per tick.
        int walk = GameData.moveData[this.kind] + this.speed;
        switch (this.state) {
            case 1:
                this.posX += moveX[this.moveDir] * walk;
                this.posY += moveY[this.moveDir] * walk;
                break;
            case 12:
                // A fall pushes against the facing: with facing 0 posX drops by pushX, and with
                // facing 1 it grows.
                this.posX -= dirX[this.facing] * this.pushX;
                this.posY += this.pushY;
                break;
            case 21:
                this.posX += dirX[this.facing] * walk;
                break;
            default:
                break;
        }
        // Counts down on every tick whatever the state, and keeps going below zero unless a caller
        // resets it.
        --this.stateTimer;
        if (this.maxHp > 0) {
            // Guarded so that an actor with maxHp 0 never divides by zero; hp 45 of 60 gives 75.
            this.hpPercent = this.hp * 100 / this.maxHp;
        }
    }
}
