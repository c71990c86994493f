package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

public final class GameLogic {

	public GameView screen;
	public int flags = -1;
	public int selectedIndex = -1;
	public int curIndex = -1;
	public int width;
	public int height;
	public int halfWidth;
	public boolean active = true;
	public byte lastState = -1;
	public int cursor = -1;
	public int offsetY = 0;
	public int bonus2 = 0;
	public int[] itemIds = null;
	public byte currentMap = 0;
	public int currentSide = 0;
	public int boundB = 0;
	public byte kind = 0;
	public byte colorIndex = 0;
	private InputStream dataStream = null;
	private RecordStore recordStore;
	public boolean active2 = false;
	public boolean actionReady = false;
	public byte secondaryPage = 0;
	public Actor player = null;
	public Actor[] enemies = null;
	public byte[] animOrder = {0, 6, 7, 8, 9};
	public GameObject[] bullets = null;
	public byte[][] animData = new byte[4][];

	public boolean dirty2 = false;
	public byte cursor2 = 0;
	public byte cursorBase = 0;
	public byte levelCap = 10;
	public byte baseSpeed = 5;
	public boolean canAct = true;
	public byte heroState = 0;
	public byte flag = 0;
	public byte bonusTimer = -1;
	public byte cursorCol = 0;
	public byte dirF = 6;
	public byte cooldownA = -1;
	public byte cooldownB = -1;
	public byte cooldownC = -1;
	public int fireCount = 0;
	private int bonusIndex = 0;
	public byte dirAe = 0;
	public byte dirAf = 0;
	public byte hpBarLen = 5;
	public byte maxFrames = 10;
	public byte nextScene = 0;
	public byte blinkIndex = -1;
	public byte blinkState = -1;
	public int[] enemyXs = new int[25];
	public int[] enemyYs = new int[25];
	public int startX = 0;
	public int startY = 0;
	public int colorIndex2 = 0;
	public int attackChance = 0;
	public int[] enemyHps = new int[25];
	public int[] enemyMaxHps = new int[25];
	public int[] durations = new int[25];
	public byte ammo = 0;
	public byte[] slot0Ids = new byte[10];
	public int[] buffTimers = new int[10];
	public int[] buffValues = new int[10];
	public int[] slot1Ys = new int[10];
	public int[] slot1Zs = new int[10];
	public byte[] itemFlags = new byte[10];
	public int[] dropCounts = new int[10];
	public byte activeIndex2 = -1;
	public byte bagPage = -1;
	public byte activeWeapon = -1;
	public byte attackCount = 0;
	public int bagCount = 0;
	public int goldEarned = 0;
	public int expEarned = 0;
	public int killCount = 0;
	public byte chosenUnit = 0;
	public byte dropCount = 0;
	public byte musicTrack = -1;
	public byte flashTimer = -1;
	public byte bonus = 0;
	public byte ruleH = 0;
	public byte actionIndex = -1;
	public byte flagY = -1;
	public byte bonusFlag;
	public byte bossHealth;
	public byte buffE;
	public byte eventA;
	public int[] savedValues;

	private static int bonusForItem(int id) {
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
	 * Item 27 gives tier 2, item 28 gives tier 1, and any other item gives 0. An active weapon
	 * adds 3. Mode 1 with nextScene 0 applies the move a second time at the base tier.
	 */
	private void refreshHud(int mode) {
		int tier = 0;
		if (this.activeIndex2 >= 0) {
			tier = bonusForItem(this.buffTimers[this.activeIndex2]);
		}
		if (this.activeWeapon >= 0) {
			this.applyTempMove(tier + 3, this.player.posX, this.player.posY, 1);
		} else {
			this.applyTempMove(tier, this.player.posX, this.player.posY, 1);
		}
		if (mode == 1 && this.nextScene == 0) {
			this.applyTempMove(tier, this.player.posX, this.player.posY, 1);
		}
		byte animId = -1;
		if (this.activeIndex2 >= 0) {
			animId = this.slot0Ids[this.activeIndex2];
		}
		int frame = -1;
		if (this.activeWeapon >= 0) {
			// The weapon frame is its item flag minus 18.
			frame = this.itemFlags[this.activeWeapon] - 18;
		}
		this.screen.setAnimation(animId, frame);
		this.resetWeapon();
	}

	/**
	 * blinkIndex and blinkState are two yes/no prompts: -1 means closed, 0 or 1 is the highlighted
	 * option. Keys 2 and 3 toggle, key 4 acts only on option 0 and otherwise closes, and key 6
	 * closes. With no prompt open, key 4 asks first when heroState >= 3 and the item exists, and
	 * key 6 opens its prompt on option 1.
	 */
	private void handleAttackKey(int key) {
		if (this.blinkIndex >= 0) {
			switch (key) {
				case 2:
				case 3:
					this.blinkIndex = (byte) (this.blinkIndex == 0 ? 1 : 0);
					return;
				case 4:
					if (this.blinkIndex == 0) {
						this.useSkill();
						return;
					}
					this.blinkIndex = -1;
					return;
				case 6:
					this.blinkIndex = -1;
					return;
				default: {
					return;
				}
			}
	}	else if (this.blinkState >= 0) {
		switch (key) {
			case 2:
			case 3:
				this.blinkState = (byte) (this.blinkState == 0 ? 1 : 0);
				return;
			case 4:
				if (this.blinkState == 0) {
					this.endAction();
					return;
				}
				this.blinkState = -1;
				return;
			case 6:
				this.blinkState = -1;
				return;
			default: {
				return;
			}
		}
	}	else {
		this.moveCursor(key, this.dirAf);
		switch (key) {
			case 4:
				if (this.heroState >= 3 && this.hasItem(this.dirAf)) {
					if (this.blinkIndex < 0) {
						this.blinkIndex = 0;
						return;
					}
				} else {
					this.useSkill();
					return;
				}
				break;
			case 6:
				if (this.heroState >= 3 && this.buffE > 0 && this.blinkState < 0) {
					this.blinkState = 1;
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
	if (this.heroState < 3) {
		this.selectSlot(this.dirAf);
	} else {
		// For heroState 3 and above, a failed save stops here, so nextScene is left unchanged.
		if (!this.saveSlot(this.dirAf)) {
			return;
		}
		this.endAction();
	}
	if (this.heroState % 3 == 2 && this.activeWeapon >= 0) {
		this.nextScene = 1;
	}
}

private void initHeroState(int state) {
	this.heroState = (byte) state;
	// dirAf is 0..2 for any non-negative state.
	this.dirAf = (byte) ((int) this.heroState % 3);
	this.setState(24, 2);
	if (this.player.lockFlag == 0) {
		this.nextScene = 1;
	} else {
		this.nextScene = 0;
	}

	this.blinkIndex = -1;
	this.blinkState = -1;
	this.hpBarLen = 5;
	this.maxFrames = 10;
	// savedValues must be set before this runs. A zero in slot 2 shortens both limits to 3.
	if (this.savedValues[2] == 0) {
		this.hpBarLen = 3;
		this.maxFrames = 3;
	}

}

private void endAction() {
	this.refreshHud(1);
	if (this.heroState > 2) {
		this.setState(32, 2);
		// Only states above 2 can advance the turn, and only once fireCount is used up.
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
	// Reset before setup, so bullets[0] starts at y 90. The three objects sit at y 90, 50 and 260.
	this.secondaryPage = 0;
	this.bullets = new GameObject[3];

	int i;
	for (i = 0; i < this.bullets.length; ++i) {
		this.bullets[i] = new GameObject();
	}

	this.bullets[0].setup(27, 0, this.halfWidth, 90 + this.secondaryPage * 50, -1, 0, 1);
	this.bullets[1].setup(27, 2, this.halfWidth, 50, -1, 0, 1);
	this.bullets[2].setup(27, 4, this.halfWidth, 260, -1, 0, 1);
}

/**
 * Must run before loadNpcRecord, with count greater than any index it is given.
 */
private static void allocShortArrays(int count) {
	GameData.npcTable0 = new short[count][];
	GameData.npcTable1 = new short[count][];
	GameData.npcTable2 = new short[count][];
	GameData.npcTable3 = new short[count][];
	GameData.npcTable4 = new short[count][];
	GameData.npcTable5 = new short[count][];
}

private void loadNpcRecord(int index) {
	byte[] header = new byte[4];
	DataInputStream stream;

	try {
		this.dataStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/npc/").append(GameData.npcNames[index]).append(".data").toString());
		// the first four bytes hold the total size, header included
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readLength(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		return;
	}

	try {
		// Counts are stored negated and scaled by the record width: a stored -3 gives 12 shorts
		// here. The tables use 4, 4, 5, 1, 2 and 1 shorts per entry, read in this order.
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
	byte[] header = new byte[4];
	DataInputStream stream;

	try {
		this.dataStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/other/m").append(mapId).append(".data").toString());
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readLength(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		stream = new DataInputStream(new ByteArrayInputStream(body));
	} catch (Exception e) {
		e.printStackTrace();
		return (short[][]) null;
	}

	short[][] table = (short[][]) null;

	try {
		// The row count is stored negated, and each row holds 4 shorts. If the data ends early,
		// the rows not yet read stay zero.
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
	// Cleared first so a failed open leaves uiData0 null. uiData1 is left as it was.
	GameData.uiData0 = null;

	try {
		this.dataStream = this.getClass().getResourceAsStream("/data/other/ui.data");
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
		// Unlike the npc and map files, these counts are plain ints, not negated.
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
 * Moves one step per call toward cursorBase, and clears dirty2 on the call after arriving.
 * setCursorTarget(2, 5) takes three steps plus one call to clear.
 */
private void stepCursor() {
	if (this.dirty2) {
		if (this.cursor2 > this.cursorBase) {
			--this.cursor2;
		} else if (this.cursor2 < this.cursorBase) {
			++this.cursor2;
		} else {
			this.dirty2 = false;
		}
	}
}

private void setCursorTarget(int from, int to) {
	this.cursor2 = (byte) from;
	this.cursorBase = (byte) to;
	this.dirty2 = from != to;
}

private void updateBullets() {
	// Objects are frozen while the cursor is still moving.
	if (this.bullets != null && !this.dirty2) {
		for (int i = 0; i < this.bullets.length; ++i) {
			this.bullets[i].update();
		}
	}

}

private void recalcStats() {
	this.colorIndex2 = (int) GameData.baseStats[0];
	this.startX = (int) GameData.baseStats[1];
	this.startY = (int) GameData.baseStats[2];
	this.attackChance = (int) GameData.baseStats[3];
	// Level rows are statStride wide, indexed by attackCount. Column 3 is the threshold for this
	// level, and killCount takes the previous level's column 3 (0 at level 0).
	this.startX += (int) GameData.levelStats[this.attackCount * GameData.statStride];
	this.startY += (int) GameData.levelStats[this.attackCount * GameData.statStride + 1];
	this.colorIndex2 += (int) GameData.levelStats[this.attackCount * GameData.statStride + 2];
	this.goldEarned = (int) GameData.levelStats[this.attackCount * GameData.statStride + 3];
	if (this.attackCount == 0) {
		this.killCount = 0;
	} else {
		this.killCount = (int) GameData.levelStats[(this.attackCount - 1) * GameData.statStride + 3];
	}

	if (this.bagCount < this.killCount) {
		this.bagCount = this.killCount;
	}

	this.expEarned = this.goldEarned - this.killCount;
	if (this.activeIndex2 >= 0) {
		this.startX += this.buffValues[this.activeIndex2];
		this.attackChance += (int) timeLimitFor(this.buffTimers[this.activeIndex2]);
	}

	if (this.bagPage >= 0) {
		this.startY += this.slot1Ys[this.bagPage];
		this.colorIndex2 += this.slot1Zs[this.bagPage];
	}

	if (this.activeWeapon >= 0) {
		this.startY += this.dropCounts[this.activeWeapon];
		this.resetWeapon();
	}

	int i;
	for (i = 1; i < this.durations.length; ++i) {
		this.durations[i] = (int) GameData.npcStats[(i - 1) * 4 + 3];
	}

	// Called after the item bonuses are added, so those bonuses feed into the enemy values.
	this.computeEnemyStats(this.startX, this.startY);
	this.updateBonus35();
	this.updateFlag36();
	this.updateFlag33();
	this.updateFlag34();

	// Runs after the copy above, adding half with integer division: a duration of 7 becomes 10.
	if (this.bossHealth > 0) {
		for (i = 1; i < this.durations.length; ++i) {
			this.durations[i] += this.durations[i] / 2;
		}
	}

}

/**
 * Index 0 is skipped; entry i uses npcStats row i-1, 4 values per row. With stat1=6 and y=4,
 * enemyXs = 36/4 = 9. With x=10 and stat2=5, enemyHps = 100/5 = 20, and attackChance 50 raises
 * enemyMaxHps to 30.
 */
private void computeEnemyStats(int x, int y) {
	int i5 = 1;

	for (int i6 = i5; i6 < this.enemyXs.length; ++i6) {
		int i7 = (i6 - 1) * 4;
		int i8 = (int) GameData.npcStats[i7 + 1];
		int i9 = (int) GameData.npcStats[i7 + 2];
		// A zero y skips the division and uses the squared stat as is.
		if (y != 0) {
			this.enemyXs[i6] = i8 * i8 / y;
		} else {
			this.enemyXs[i6] = i8 * i8;
		}

		this.enemyYs[i6] = (int) GameData.npcStats[i7];
		if (this.eventA > 0) {
			this.enemyXs[i6] *= 2;
			this.enemyYs[i6] *= 2;
		}

		this.enemyHps[i6] = x * x / i9;
		this.enemyMaxHps[i6] = this.enemyHps[i6] * (100 + this.attackChance) / 100;
	}

}

private void loadMap(int mapIndex) {
	this.currentMap = (byte) mapIndex;
	byte[] header = new byte[4];
	DataInputStream stream;
	String name;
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
			// Maps 2..7 use man1..man6, maps 0 and 1 share man0, and maps 8 and 9 share man7.
			GameData.npcStats = this.loadIntResource(new StringBuffer().append("/data/npc/man").append(mapIndex - 1).append(".data").toString());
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

	// These three are cleared first, so a failed open leaves them null while the other map tables
	// keep the previous map's data.
	GameData.mapTiles = null;
	GameData.mapGrid = (short[][]) null;
	GameData.mapScripts = (short[][][]) null;
	byte[] mapKinds = new byte[]{(byte) 2, (byte) 0, (byte) 1, (byte) 2, (byte) 1, (byte) 0, (byte) 3, (byte) 3, (byte) 2, (byte) 3};
	// mapKinds has 10 entries, so mapIndex must be 0..9. colorIndex then falls in 28..31.
	this.kind = mapKinds[mapIndex];
	this.colorIndex = (byte) (this.kind + 28);

	try {
		name = new StringBuffer().append(mapIndex).append("").toString();
		// Maps 1..8 take their file name from mapIds[chosenUnit * 3 + 2]; for example, chosenUnit
		// 1 reads mapIds[5]. Maps 0 and 9 use their own index.
		if (mapIndex > 0 && mapIndex < 9) {
			name = new StringBuffer().append("").append(GameData.mapIds[(int) this.chosenUnit * 3 + 2]).toString();
		}

		this.dataStream = this.getClass().getResourceAsStream(new StringBuffer().append("/data/map/m").append(name).append(".data").toString());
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
		// The tile count is multiplied by levelCap (10), and findExitIndex walks the same array in
		// steps of 10, so the two record lengths must stay equal.
		GameData.mapTiles = new short[stream.readShort() * this.levelCap];

		int i;
		int j;
		for (i = 0; i < GameData.mapTiles.length; ++i) {
			GameData.mapTiles[i] = stream.readShort();
		}

		GameData.mapGrid = new short[stream.readShort()][this.baseSpeed];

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

				// Element 0 is overwritten with 1 after reading, so every loaded script starts
				// enabled whatever the file holds. checkScriptTriggers skips entries whose element
				// 0 is 0.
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

		// Dropping the old array first lets it be reclaimed if the new allocation needs the
		// memory.
		GameData.mapObjects = null;
		GameData.mapObjects = new short[stream.readShort()];

		for (i = 0; i < GameData.mapObjects.length; ++i) {
			GameData.mapObjects[i] = stream.readShort();
		}

		if (mapIndex != 9) {
			this.buildFlags();
		}

		this.buildSpriteIndex();
		System.out.println(new StringBuffer().append("_runed = ").append(this.ammo).toString());
		this.dropCount = findExitIndex();
	} catch (IOException e) {
		// keep whatever was read
	}

}

private static byte findExitIndex() {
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
	if (this.actionReady && this.canAct) {
		if (this.player.state == 1) {
			int count = GameData.mapScripts[this.currentSide].length;

			for (int i = 0; i < count; ++i) {
				// A script fires only if element 5 is at least -1, it is enabled, the player faces
				// direction element 8, and the 3x3 box around the player overlaps the rectangle in
				// elements 1..4. Element 6 is the target scene and element 5 the entry within it.
				// Only the first match fires.
				if (GameData.mapScripts[this.currentSide][i][5] >= -1 && GameData.mapScripts[this.currentSide][i][0] != 0 && this.player.dir == GameData.mapScripts[this.currentSide][i][8] && this.rectsOverlap(this.player.posX - 1, this.player.posY - 1, this.player.posX + 1, this.player.posY + 1, GameData.mapScripts[this.currentSide][i][1], GameData.mapScripts[this.currentSide][i][2], GameData.mapScripts[this.currentSide][i][3], GameData.mapScripts[this.currentSide][i][4])) {
					byte scene = (byte) GameData.mapScripts[this.currentSide][i][6];
					byte entry = (byte) GameData.mapScripts[this.currentSide][i][5];
					// The position comes from the target scene's entry record and is set before
					// loadScene runs.
					this.moveToEntry(GameData.mapScripts[scene][entry]);
					this.loadScene(scene);
					this.startFinish();
					return;
				}
			}

		}
	}
}

/**
 * Element 8 picks the edge to enter from. The player is placed at that edge's midpoint, facing
 * direction (side + 2) mod 4. The subtraction binds before the shift: with ss[2]=10 and ss[4]=30,
 * posY = 10 + (20 >> 1) = 20. Only sides 0 and 2 set flip; the other sides keep the previous flip.
 */
private void moveToEntry(short[] ss) {
	switch (ss[8]) {
		case 0:
			this.player.posX = ss[1];
			this.player.posY = ss[2] + (ss[4] - ss[2] >> 1);
			this.player.dir = 2;
			this.player.flip = 0;
			return;
		case 1:
			this.player.posX = ss[1] + (ss[3] - ss[1] >> 1);
			this.player.posY = ss[2];
			this.player.dir = 3;
			return;
		case 2:
			this.player.posX = ss[3];
			this.player.posY = ss[2] + (ss[4] - ss[2] >> 1);
			this.player.dir = 0;
			this.player.flip = 1;
			return;
		case 3:
			this.player.posX = ss[1] + (ss[3] - ss[1] >> 1);
			this.player.posY = ss[4];
			this.player.dir = 1;
			break;
		default:
			break;
	}

}

private byte[] loadByteResource(String path) {
	byte[] header = new byte[4];
	byte[] data = (byte[]) null;

	try {
		this.dataStream = this.getClass().getResourceAsStream(path);
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readLength(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		DataInputStream stream;
		// The entry count is a 4-byte int and each entry one byte. Returns null on a read error.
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
	byte[][] table = (byte[][]) null;

	try {
		this.dataStream = this.getClass().getResourceAsStream(path);
		this.dataStream.read(header);
		byte[] body = new byte[this.screen.readLength(header) - 4];
		this.dataStream.read(body);
		this.dataStream.close();
		this.dataStream = null;
		DataInputStream stream;
		table = new byte[(stream = new DataInputStream(new ByteArrayInputStream(body))).readInt()][];

		for (int i = 0; i < table.length; ++i) {
			// Each row length is a single signed byte.
			table[i] = new byte[stream.readByte()];

			for (int j = 0; j < table[i].length; ++j) {
				table[i][j] = stream.readByte();
			}
		}
	} catch (IOException e) {
		e.printStackTrace();
		return (byte[][]) null;
	}

	screen.collectGarbage();
	return table;
}

}
