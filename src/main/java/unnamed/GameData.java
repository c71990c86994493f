/*
 * Holds the static tables of the game in public fields that the rest of the code reads directly.
 * Most arrays start null and are filled by the loaders named above them; the initialized ones
 * (strides, start values, camp posts, item tables, ranks) apply from class load. Flat arrays are
 * read as rows, at a row index times its stride, or at character times actionCount plus action.
 * Camp posts take three shorts each from index 10, so post 1 is command key 10 at x 120, y 200,
 * and post 2 is key 13 at x 200.
 */
package unnamed;

/**
 * The static tables of the game: loaded from /data resources, or defined here.
 */
public final class GameData {

    // Loaded by GameLogic.loadDataFiles from /data/npc, /data/task and /data/other.
    public static byte[] actData;
    public static short[] moveData;
    public static byte[][] moveRanges;
    // 5 shorts per spawn event; [e * 5] is the frame tick of event e.
    public static short[] aebData;
    public static short[] aemData;
    public static byte[] aeData;
    public static byte[] aepData;
    // Hit level 0..4 of each action: [character * actionCount + action].
    public static byte[] manActData;
    // Equipment rows of weapons (weaponStride), armor (armorStride) and horses (horseStride).
    public static int[] s1Data;
    public static int[] s2Data;
    public static int[] s3Data;
    // Level rows of levelStride: attack, defense, hp, exp threshold.
    public static int[] upData;
    // Item id -> frame in picture 21.
    public static byte[] iconData;
    // Base hp, attack, defense and critical chance.
    public static byte[] s0Data;
    // Two per campaign: first task id, task count.
    public static byte[] warData;
    // Mission rows of missionStride.
    public static short[] fightData;
    // Guard level 0..4 of each action: [character * actionCount + action].
    public static byte[] manSkillData;
    public static byte[] a2IdData;
    public static byte[] a2PropData;
    // 3 per task id: first event, event count, map file number.
    public static short[] onealData;
    public static byte[] manxData;
    public static byte[] duelData;
    public static byte[] duel1Data;
    // Actor kind -> portrait frame in picture 36.
    public static byte[] nameData;
    // 5 per task trigger: type, event, side, sound, state.
    public static short[] d1Data;
    // Dialog lines per task trigger.
    public static short[][] d2Data;
    public static int[] g1Data;
    public static byte[] g2Data;
    public static byte[][] pathData;

    // Loaded by GameLogic.loadTextData.
    public static short[] runData;
    public static String[] runText;
    public static String[] downText;
    public static String[] npcText;
    public static String[] npc1Text;
    public static String[] dialogText;
    public static String[] nameText;
    public static String[] tipsText;
    public static String[] warText;
    public static String[] fightText;
    public static String[] fight1Text;
    public static String[] headText;

    public static String[] helpText;
    public static String[] taskText;
    public static int[] npcData;
    public static int[] npcStats;

    // One row per npc set, filled by loadNpcRecord.
    public static short[][] npcTable0;
    /**
     * Parallel to npcTable0: the same row index names the same npc set in every npcTable.
     */
    public static short[][] npcTable1;
    public static short[][] npcTable2;
    public static short[][] npcTable3;
    public static short[][] npcTable4;
    public static short[][] npcTable5;

    public static short[] uiData0;
    public static short[] uiData1;

    // Filled by loadMap.
    public static short[] mapTiles;
    public static short[][] mapGrid;
    public static short[] mapLinks;
    public static byte[] mapFlags;
    public static short[] mapAttrs;
    public static short[][][] mapScripts;
    public static short[][][] mapMoves;
    public static short[][][] mapTriggers;
    public static short[] mapObjects;

    // Base names of the npc set files /data/npc/<name>.data.
    public static String[] npcNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13",
            "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27"};

    /**
     * Row sizes of the flat equipment and level arrays: weapon 2 starts at s1Data[6], armor 2 at
     * s2Data[10], level 3 at upData[12].
     */
    public static int weaponStride = 3;
    public static int armorStride = 5;
    public static int horseStride = 5;
    public static int levelStride = 4;
    /**
     * Mission r starts at fightData[r * 10], so entry 4 of mission 1 is index 14.
     */
    public static int missionStride = 10;
    /**
     * Actions per character in the per-action tables: character 2, action 5 reads index 2 * 23 + 5
     * = 51.
     */
    public static int actionCount = 23;

    // [4..6] starting gear slots, [7] and [8] start x and y, [9] facing, [19] start level.
    public static short[] startValues = {0, 0, 0, 0, 0, 0, 0, 120, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    // Messages to send per SMS offer.
    public static int[] maxAttempts = {1, 1, 1, 1, 1, 1};

    // Camp posts 0..2 from index 10: command key, x, y.
    public static short[] spawnData = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 40, 200, 10, 120, 200, 13, 200, 200};

    // Item id -> pickup effect 32..40 (0 for items without one).
    public static byte[] itemEffects = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 37, 32, 33, 34, 35, 36, 38, 39, 40, 0};

    // Item id -> animation in npc set 26 of the dropped item.
    public static short[] itemSprites = new short[48];

    // 4 per object kind; [kind * 4] is the animation in npc set 26 after a hit.
    public static short[] objectSprites = new short[24];

    // Actor kind -> rank 0..3; 3 (the generals, kinds 10..12) marks a boss side on the map.
    public static byte[] boxStats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Tile layers: [page * 10 + layer * 2] start and end into tiles (x, y, tile, unused), tile sizes w, h.
    public static short[] layerRanges = new short[100];
    /**
     * Empty until replaced. layerRanges is all zeros at start, so every layer range is empty and
     * reads no tile.
     */
    public static short[] tiles = new short[0];
    public static short[] tileSizes = new short[0];

    public static int attackLevel(int character, int state) {
        // The byte is widened to int; state is the actor's action number.
        return manActData[character * actionCount + state];
    }

    public static int guardLevel(int character, int state, int id) {
        // Uses the same index scheme as attackLevel, into the guard table.
        return manSkillData[character * actionCount + state];
    }
}
