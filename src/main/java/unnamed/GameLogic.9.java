package unnamed;
import java.util.Vector;

public final class GameLogic {
	public GameScreen screen;
	public int selectedItem = -1;
	public int selectedSlot = -1;
	public int width;
	public int height;
	public int frameCount = 0;
	public int menuIndex = -1;
	public byte[][] effectDurations = {{40, 6}, {40, 6}, {60, 6}, {120, 6}, {30, 6}, {60, 6}, {70, 6}, {80, 6}, {100, 6}};
	public int offsetX = 0;
	public byte chainLevel = 0;
	public int currentSide = 0;
	public byte mode = 0;
	public int hitCount = 0;
	public int angle = 0;
	public int bandBottom = 0;
	public int focusIndex = -1;
	public Actor player = null;
	public Actor[] enemies = null;
	public byte[] menuOptions = {0, 6, 7, 8, 9};
	public Sprite[] spritePool = null;
	public final byte[] slotCounts = {20, 20, 20, 40};
	public Sprite[][] slots = null;
	public byte[][] animData = new byte[4][];
	public Vector messageQueue = new Vector<>();
	public Vector effectQueue = new Vector<>();
	public byte levelCap = 10;
	public short comboTimer2 = 0;
	public short bonusTime2 = 0;
	public short heroExp = 0;
	public short combo = 0;
	public short maxCombo = 0;
	public short enemyAtk = 0;
	public short bombCount = 0;
	public byte cooldownA = -1;
	public byte cooldownB = -1;
	public byte cooldownC = -1;
	public byte scriptTarget = -1;
	public byte scriptLevel = -1;
	public byte lockState = 0;
	public byte lastTarget = -1;
	public int fireCount = 0;
	public int waveCount = 0;
	public byte[] flags2 = null;
	public byte questStep = 0;
	public int spawnBudget = 0;
	public byte pickedIndex = -1;
	public byte sceneId = 0;
	public byte tutorialStep = 0;
	public byte unlockFlag = 0;
	public byte soundLevel = 1;
	public byte waveIndex = 0;
	public byte bonusFlag = 0;
	public byte rewardFlag = 0;
	public byte saveSlot = 0;
	public byte stageFlag = 0;
	public byte progressLevel = 0;
	public byte activeMenu = -1;
	public int[] rankStats = new int[25];
	public int colorIndex = 0;
	public byte ammo = 0;
	public byte turnOwner = -1;
	public byte activeWeapon = -1;
	public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};
	public byte[] stageChoices = {0, 0, 0, 0, 0, 0, 0, 0};
	public byte currentStage = 0;
	public byte editMode = 0;
	public byte atkBoost = 0;
	public byte chosenUnit = 0;
	public byte[] pickList = null;
	public byte fireCount2 = 0;
	public byte listTop = 0;
	public byte stageRows = 5;
	public byte alertLevel = -1;
	public int currentEvent = -1;
	public byte hasMission = -1;
	public byte lastKeyB = -1;
	public byte clearMode = -1;
	public byte selectedDoor = -1;
	public byte doorState = 0;
	public short[][] chainItems = null;
	public byte hintIndex = 0;
	public byte hintTimer = 0;
	public byte leftLink = -1;
	public byte rightLink = -1;
	public byte upLink = -1;
	public byte downLink = -1;
	public byte dialogStep = 0;
	public short[][][] mapTiles = null;
	public int[] bestTimes = new int[10];
	public int[] stageTimes = new int[8];
	public byte equipMode = 0;
	public int[] clockParts = new int[5];
	public long saveTime = 0L;
	public int shopTimer = 0;
	public int countA = 0;
	public int countB = 0;
	public byte flashState = 0;
	public short[] spriteFrames = null;
	public byte selectedIndex = -1;
	public byte reloadMode = 0;
	public byte textSpeed = 1;
	public byte lineSpacing = 3;
	public byte bossHp = 40;
	public byte bossSpeed = 26;
	public byte boxStyle = 0;
	public byte bagPage = 0;
	public byte boxBorder = 0;
	public byte menuVisibleRows = 5;
	private int pendingMission = 0;
	public byte countdown = -1;
	public byte blinkState = -1;
	public byte blinkTimer = -1;
	public int bossIndex = 0;
	public int bossSeed = 0;
	public int bossDelay = 0;
	public byte tickBuffer = 0;
	public byte tickBuffer2 = 0;
	public byte animMax = 15;
	public byte pauseFlag = 0;
	public byte sfxFlag = 0;

	/** va chạm giữa player với vật phẩm nhóm 3
	 * @effect kiểm tra va chạm và áp dụng vật phẩm */
	private void resolveHits() {


		Sprite item = null;
		for (int i = 0; i < slotCounts[3]; i++) {
			// Only slots with a positive anim value and an active sprite are checked, and only
			// while the player HP is not negative.
			if (animData[3][i] <= 0)
				continue;
			item = slots[3][i];
			if (!item.active)
				continue;
			if (player.hp < 0)
				continue;
			if (rectContains(player.posX, player.posY, item.hitX1, item.hitY1, item.hitX2, item.hitY2)) {
				byte val = applyCommand(item.itemId, item.amount);
				if (val < 0) {

					if (alertLevel == 1)
						for (int i1 = 0; i1 < item.amount; i1++) {
							countMatch(3, item.itemId);
						}

					setHit(item.itemId, item.amount);
					// The item is switched off so it is not applied again on the next frame.
					slots[3][i].active = false;
					slots[3][i].state = -1;

				}
			}

		}
	}

	/**
	 * @effect thực thi lệnh khi nhặt vật phẩm
	 */
	private byte applyCommand(int id, int value) {
		// Effects are stored from 32 up; codes outside 32 to 40 do nothing.
		switch (GameData.itemEffects[id] - 32) {
			case 0:
				// The first timer is filled first; the second only if the first is already 1000 or
				// more.
				if (comboTimer2 < 1000)
					comboTimer2 = 1000;
				else if (bonusTime2 < 1000)
					bonusTime2 = 1000;
				break;
			case 1:// bom healing
				// The division runs before the multiply, so the remainder is lost: maxHp 95 gives
				// 9 * 3 = 27, not 28.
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
		// Only the top is clamped; a negative value can take HP below zero.
		player.hp += value;
		if (player.hp > player.maxHp) {
			player.hp = player.maxHp;
		}
	}

	/**
	 * khóa colldown type A
	 */
	private boolean tryLock(int value) {
		// A cooldown of -1 means free and 0 or more means held. A held lock is left unchanged.
		// Values above 127 wrap negative in the byte cast and leave the lock free.
		if (cooldownA >= 0)
			return false;
		cooldownA = (byte) value;
		return true;
	}

	/**
	 * rã khóa colldown type A
	 */
	private void decayLock() {
		// The count falls to -1 and that releases the lock, so tryLock(3) stays held for four
		// calls here: 3, 2, 1, 0, -1.
		if (cooldownA >= 0)
			cooldownA--;
	}

	/**
	 * @modify cooldownB
	 */
	private void setPendingSpawn(int value) {
		cooldownB = (byte) value;
	}

	private void tickCooldownB() {
		if (cooldownB >= 0)
			cooldownB--;
	}

	private void tickCooldownC() {
		if (cooldownC >= 0)
			cooldownC--;
	}

	/**
	 * @effect đặt actor tại cạnh của vùng data
	 */
	private void placeUnit(Actor actor, int value, short data[]) {
		// data[8] picks the edge, and data[1] to data[4] are x1, y1, x2, y2. Up and down keep the
		// facing; other edge codes keep the position.
		switch (data[8]) {
			case 0:// left
				actor.posX = data[1];
				// Subtraction binds tighter than the shift, so this is the midpoint: y1 100 and y2
				// 140 give 100 + 20 = 120.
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
		actor.init(actor.kind, 0, actor.variant, actor.posX, actor.posY,
				actor.speed, value);
		actor.applyStats(rankStats[actor.rank]);
	}

	/**
	 * @effect đặt actor tại một điểm ngẫu nhiên của bản đồ hiện tại
	 */
	private void spawnRandomUnit(Actor actor, int value) {
		// Each placement uses one unit of spawnBudget.
		if (actor.spawnState < 2 && spawnBudget > 0) {
			spawnBudget--;
			int pos = randomRange(0, GameData.spawnPoints[currentSide].length);
			placeUnit(actor, value, GameData.spawnPoints[currentSide][pos]);
		}
	}


	/**
	 * @effect thực thi lệnh script action
	 */
	private void runScriptAction(Actor actor, int index, int action, int level) {
		int direct = 0;
		int x;
		switch (action - 24) {
			case 0:
				scriptTarget = (byte) index;
				scriptLevel = (byte) level;
				break;
			case 1:// tạo item

				setPendingSpawn((byte) level);
				break;
			case 2:
				break;
			case 3:// kill all enemy unit except hero

				// Starts at 1, so enemies[0] is kept.
				for (int i = 1; i < enemies.length; i++)
					enemies[i].hp = -1;
				break;
			case 4:
				direct = 0;
				// -offsetX is the left view edge in world x; adding width gives the right edge
				// when facing is not 0.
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
							randomRange(angle, bandBottom - angle),
							1, direct);
					// A negative index gets item id 0 instead of a frame lookup.
					if (index < 0)
						slots[1][nFree].itemId = 0;
					else
						slots[1][nFree].itemId = lookupFrame(index, index, 0);
					slots[1][nFree].amount = index;
				}
				break;
			case 5:
				direct = 0;
				if (level == 1) {
					byte nFree = findFreeSlot(1);
					initItem(1, nFree, 25, 26,
							player.posX, player.posY, 1, direct);
					slots[1][nFree].itemId = lookupFrame(index, index, 0);
					slots[1][nFree].amount = index;
				} else
					for (int i = 0; i < level; i++) {
						byte nFree = findFreeSlot(1);
						initItem(1, nFree, 25, 26,
								randomRange(-offsetX, width),
								randomRange(angle, bandBottom - angle),
								1, direct);
						slots[1][nFree].itemId = lookupFrame(index, index, 0);
						slots[1][nFree].amount = index;
					}
				break;
			case 6:
				if (level == 1) {
					actor.posX = randomRange(-offsetX, width);
					actor.posY = randomRange(angle, bandBottom - angle);
				} else {
					// Places the actor level facing steps behind the player, facing the same way.
					actor.posX = player.posX - Actor.facingStep[player.facing] * level;
					actor.posY = player.posY;
					actor.facing = player.facing;
				}
				break;
			case 10:
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].aiMode = 11;
				}
				break;
			default:
		}
	}

	private void buildSpriteIndex() {
		mapTiles = new short[GameData.objectTable.length / levelCap][][];
		for (int i = 0; i < GameData.mapObjects.length; i++) {

			int count = 0;
			// The first pass counts the kind 2 objects so the second pass can fill an array of
			// exactly that size.
			for (int j = 0; j < GameData.mapObjects[i].length; j++) {
				if (GameData.mapObjects[i][j][3] == 2)
					count++;
			}
			mapTiles[i] = new short[count][4];
			for (int j = 0, index = 0; j < GameData.mapObjects[i].length; j++) {
				if (GameData.mapObjects[i][j][3] != 2)
					continue;
				mapTiles[i][index][0] = GameData.mapObjects[i][j][0];
				mapTiles[i][index][1] = GameData.mapObjects[i][j][1];
				mapTiles[i][index][2] = GameData.mapObjects[i][j][2];
				mapTiles[i][index++][3] = GameData.mapObjects[i][j][4];
			}

		}
	}

	private void buildFlags() {

		flags2 = new byte[GameData.boxLayouts.length];
		for (int i = 0; i < GameData.boxLayouts.length; i++) {
			if (GameData.boxLayouts[i].length > 0) {
				if (GameData.boxStats[GameData.boxLayouts[i][0][0] + 7 + 1] > 2)
					flags2[i] = 3;
				if (lastTarget == i)
					flags2[i] = 3;
			}// end if has box

			// if is item
			if (GameData.objectTable[i * 10 + 7] == 8)
				flags2[i] = 4;
		}
		if (chainLevel != 0 && chainItems != null)
			for (int i = 0; i < chainItems.length; i++) {
				if (chainItems[i][0] == 4) {
					// This pass runs after the box pass so a key on a flagged box can become 5;
					// any other key target becomes 2.
					if (flags2[chainItems[i][1]] == 3)
						flags2[chainItems[i][1]] = 5;
					else
						flags2[chainItems[i][1]] = 2;
					if (chainItems[i][2] == 0)
						lastKeyB = (byte) chainItems[i][1];
				}// end find key
			}// get key in current chain
		screen.setChainLevel(chainLevel);
	}

	/** diem hẹn bởi id*/
	public final byte indexOfTrack(int mark) {
		// Only an in-range event with alertLevel 1 can match; everything else gives -1.
		if (currentEvent < 0 || currentEvent >= GameData.eventTracks.length
				|| alertLevel != 1)
			return -1;
		// Tracks are stored as pairs with the mark at even positions. The even position found is
		// returned, so the paired value sits at that position plus one.
		for (int i = 0; i < GameData.eventTracks[currentEvent].length; i += 2)
			if (GameData.eventTracks[currentEvent][i] == mark)
				return (byte) i;
		return -1;
	}

	private void commitChoice() {
		// atkBoost is raised before it is stored, so a stored choice is at least 1; onConfirm
		// stores 0 for no choice.
		atkBoost++;
		stageChoices[currentStage] = atkBoost;
		updateClock();
		setState(23, 0);
	}

	private void onConfirm() {
		if (fireCount2 > 0) {
			stageChoices[currentStage] = 0;
			onStageDone();
		} else {
			beginTurn();
			setState(22, 2);
		}
	}

	private void onSoftKey(int keyCode) {
		switch (keyCode) {
			case 6:
				onConfirm();
			default:
				return;
		}
	}

	private void onKeyAction(int keyCode) {
		switch (keyCode) {
			case 2:
			case 3:
			case 5:
				equipMode = (byte) (equipMode == 0 ? 1 : 0);
				break;
			case 6:
				setState(4, 2);
				break;
			default:
				break;
		}
	}

	private void resetTimers() {
		shopTimer = 0;
		saveTime = System.currentTimeMillis();
		combo = 0;
		maxCombo = 0;
		enemyAtk = 0;
		bombCount = 0;
		bossSeed = 0;
		countA = 0;
		countB = 0;
		flashState = 0;
	}

	private void updateClock() {
		// update clock list
		shopTimer = (int) (System.currentTimeMillis() - saveTime) / 1000;
		clockParts[0] = shopTimer;
		clockParts[1] = maxCombo;
		clockParts[2] = enemyAtk;
		clockParts[3] = bombCount;
		clockParts[4] = countB;
		// test best
		if (bestTimes[0] == 0 || bestTimes[0] > clockParts[0])
			bestTimes[0] = clockParts[0];
		for (int i = 1; i < 4; i++)
			if (bestTimes[i] < clockParts[i])
				bestTimes[i] = clockParts[i];
		int val = 0;
		// level
		for (int i = 0; i < clockParts.length; i++)
			val += levelWeight(clockParts[i], i);
		flashState = (byte) tierOf(val);
	}

	/**
	 * Four thresholds per id, but only the first three are compared; the sign of the first one
	 * picks the direction. With 10, 20, 30 and value 25, two are passed and the weight is 5. With
	 * -60, -120, -180 and value 50, all three are unmet, so a low value earns the top weight of
	 * 10.
	 */
	private static int levelWeight(int value, int id) {
		int index = id * 4;
		int i = 0;
		byte weight[] = {1, 2, 5, 10};
		// ngưỡng dương: tính số ngưỡng bị vượt; ngưỡng âm: số ngưỡng chưa đạt
		if (GameData.scoreThresholds[index] >= 0)
			while (i < 3 && value > GameData.scoreThresholds[index + i])
				i++;
		else
			while (i < 3 && value < -GameData.scoreThresholds[index + i])
				i++;
		return weight[i];
	}

	private static int tierOf(int clock) {

		int i = 0;
		// The result is 0 to 3 and counts the thresholds met, so tierThresholds must rise.
		while (i < 3 && clock >= GameData.tierThresholds[i])
			i++;
		return i;
	}

	private void snapshotUnits() {
		boxStyle = 0;
		spriteFrames = null;
		if (mode != 1)
			return;
		// Three shorts per enemy, kind then x then y. restoreUnits reads the same layout, so the
		// enemy count must not change in between.
		spriteFrames = new short[enemies.length * 3];
		for (int i = 0; i < enemies.length; i++) {
			spriteFrames[i * 3] = (short) enemies[i].kind;
			spriteFrames[i * 3 + 1] = (short) enemies[i].posX;
			spriteFrames[i * 3 + 2] = (short) enemies[i].posY;
		}
	}

	private void updatePhase() {
		switch (boxStyle) {
			case 0:
				// The map items are re-placed for textSpeed rounds before any wave. With no wave
				// count the mission is set to alert level 3.
				if (waveCount < textSpeed) {
					waveCount++;
					restoreUnits();
					allocateSlots(0);
					for (int i = 0; i < mapTiles[currentSide].length; i++) {
						if ((mapTiles[currentSide][i][0] < 0))
							continue;
						initItem(0, findFreeSlot(0), 26,
								mapTiles[currentSide][i][0], mapTiles[currentSide][i][1],
								mapTiles[currentSide][i][2], -1, 0);
					}
				} else if (lineSpacing > 0) {
					spawnWave();
					boxStyle = 1;
				} else
					alertLevel = 3;
				break;
			case 1:
				if (!canSpawn()) {
					for (int i = 0; i < enemies.length; i++) {
						enemies[i].posX = enemies[i].posX - hitCount + width;
						// Dead enemies get the dying and fading marks with effect 14 instead of
						// being removed.
						if (enemies[i].hp <= 0) {
							enemies[i].dying = 1;
							enemies[i].fading = 1;
							enemies[i].effect = 14;
						}
					}
				} else if (bossHp <= 0)
					alertLevel = 3;
				else {
					spawnPlayerUnit();
					boxStyle = 2;
				}

				break;
			case 2:
				if (enemies[0].hp <= 0) {
					alertLevel = 2;
					// The defeated unit is moved to x -500, out of view.
					enemies[0].posX = -500;

				} else
					enemies[0].posX = enemies[0].posX - hitCount + width;

				break;
			default:
		}
	}
	private void spawnPlayerUnit() {

		enemies = null;
		enemies = new Actor[1];
		enemies[0] = new Actor();
		// bossHp and bossSpeed take the kind and speed places that placeUnit fills from the actor.
		enemies[0].init(bossHp, 0, 0,
				player.posX + width, 150, bossSpeed, 0);
		enemies[0].applyStats(rankStats[enemies[0].rank]);
		focusIndex = 0;
		boxStyle = 2;
	}

	private void restoreUnits() {
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].init(spriteFrames[i * 3], 0,
					enemies[i].variant,
					spriteFrames[i * 3 + 1],
					spriteFrames[i * 3 + 2],
					enemies[i].baseSpeed, i);
		}
	}

	private void spawnWave() {
		enemies = null;
		enemies = new Actor[lineSpacing];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Actor();
			// Each wave unit starts at x -50, left of the view, with aiMode 14.
			enemies[i].init(randomRange(20, 3), 0, 0,
					-50, randomRange(angle + 5, bandBottom - angle - 10),
					5, i);
			enemies[i].aiMode = 14;
			enemies[i].applyStats(rankStats[enemies[i].rank]);
		}
		boxStyle = 1;
	}

	private void handleMenuKey2(int keyCode) {
		switch (keyCode) {
			case 0: {
				selectedIndex--;
				if (selectedIndex < 0) {
					// Going up from the top wraps to the last name and scrolls the window to the
					// end: 12 names and 5 rows give boxBorder 7.
					selectedIndex = (byte) (GameData.missionNames.length - 1);
					boxBorder = (byte) (GameData.missionNames.length - menuVisibleRows);
					return;
				} else if (boxBorder > selectedIndex) {
					boxBorder = selectedIndex;
					return;
				}
			}
			break;
			case 1: {
				selectedIndex++;
				if (selectedIndex >= GameData.missionNames.length) {
					selectedIndex = 0;
					boxBorder = 0;
					return;
				} else if (boxBorder < (selectedIndex - menuVisibleRows + 1)) {
					boxBorder = (byte) (selectedIndex - menuVisibleRows + 1);
					return;
				}
			}
			break;
			case 4:
			case 5: {
				// With no active weapon, command 5 is queued and the mission is not loaded.
				if (activeWeapon < 0) {
					enqueueCommand(5);
					setState(22, 2);
					return;
				}
				pendingMission = currentEvent;
				reloadMode = 0;
				loadMission(selectedIndex);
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
		// Mission rows are missionStride wide: 0 event, 1 stage, 2 unit index, 4 map, 5 to 9 wave
		// rounds, unit count, final kind, final speed and opening style.
		int index = id * GameData.missionStride;
		byte target[] = null;
		if (reloadMode > 0)
			loadTaskData();
		else {
			currentEvent = GameData.missionTable[index];
			GameData.taskText = readTextLines("/data/task/task" + padIndex(currentEvent) + ".xtx");
			GameData.menuTexts[6] = GameData.taskText[2];//current task name
			GameData.messages[10] = GameData.taskText[3];
			bagPage = player.kind;
			//-load preview page
			byte old = currentStage;
			byte tempAtk = atkBoost;
			currentStage = (byte) (GameData.missionTable[index + 1]);// index
			target = new byte[(GameData.stageUnits[currentStage * 2 + 1])];
			for (int i = 0; i < target.length; i++) {
				target[i] = (byte) (GameData.stageUnits[currentStage * 2] + i);
			}
			atkBoost = (byte) (GameData.missionTable[index + 2]);// index
			currentStage = old;
			loadTaskData();
			chosenUnit = target[atkBoost];
			atkBoost = tempAtk;

		}
		alertLevel = 1;
		if (hasMission >= 0)
			clearMode = 0;
		applyTempMove(6, player.posX, 0, 0);
		setPhase(GameData.missionTable[index + 1] + 1);
		chosenUnit = pickList[atkBoost];// index
		refreshLayout();
		loadMap(GameData.missionTable[index + 4]);
		waveCount = 0;
		boxStyle = 0;
		textSpeed = (byte) (GameData.missionTable[index + 5]);
		lineSpacing = (byte) (GameData.missionTable[index + 6]);
		bossHp = (byte) (GameData.missionTable[index + 7]);
		bossSpeed = (byte) (GameData.missionTable[index + 8]);
		boxStyle = (byte) (GameData.missionTable[index + 9]);
		switch (boxStyle) {
			case 0:
				restoreUnits();
				break;
			case 1:
				spawnWave();
				break;
			case 2:
				spawnPlayerUnit();
			default:
		}

		player.applyStats(colorIndex);
		// A reload goes back to state 22 instead of stage 4.
		if (reloadMode > 0) {
			setState(22, 2);
			return;
		}
		setStage(4);
	}

	private void resumeMenu() {
		if (selectedIndex < 0)
			selectedIndex = 0;
		// Up then down leaves the selection where it was but recomputes boxBorder around it. From
		// 0 it wraps to the last name and back to 0 with boxBorder 0.
		handleMenuKey2(0);
		handleMenuKey2(1);
		ammo = 1;
		setState(13, 2);
	}

	private void startCountdown() {
		setState(20, 2);// start count
		countdown = 40;
	}

	private void tickCountdown() {
		// Starting at 40, the count reaches -1 on the 41st tick and the state changes on the 42nd.
		if (countdown >= 0)
			countdown--;
		else
			setState(22, 2);
	}

	private void setMessage(int type) {
		// blinkTimer holds the message type and blinkState the ticks left.
		blinkTimer = (byte) type;
		blinkState = 40;

	}

	private void tickMessage() {
		if (blinkState >= 0)
			blinkState--;
	}

	/**
	 * @effect đổi unit của player; silent == 1 giữ lại HP và kinh nghiệm cũ
	 */
	private void applyTempMove(int unitId, int h, int i, int silent) {
		// HP, max HP and experience are saved before re-init. With silent == 1 they are put back;
		// otherwise the new stats stay.
		int m = player.hp;
		int n = player.maxHp;
		short t = heroExp;
		player.init(unitId, player.facing, 0, h, i, 0, -1);
		refreshLayout();
		player.applyStats(colorIndex);

		if (silent == 1) {
			player.hp = m;
			player.maxHp = n;
			heroExp = t;
		}
	}

	private void finishRound() {
		rebuildSpriteList();
		setStage(3);
	}

	private void endStage() {
		focusIndex = 0;
		setState(22, 2);
	}

	private void tickStageDelay() {
		if (bossDelay > 0)
			bossDelay--;
		else
			endStage();
	}

	private void resetScore() {
		bossIndex = 0;
		bossSeed = 0;
		setPhase(9);
		refreshLayout();
		focusIndex = 0;
		loadMap(0);
	}

	private void setupBossFight() {
		// The final unit is picked in turn by bossSeed modulo the type count; bossDelay gives
		// tickStageDelay 100 ticks.
		bossIndex = bossSeed % GameData.bossTypes.length;
		bossDelay = 100;
		enemies[0] = null;
		enemies[0] = new Actor();
		enemies[0].init(GameData.bossTypes[bossIndex], 1, 0,
				200, 180, GameData.bossSpeeds[bossIndex], 0);
		enemies[0].applyStats(rankStats[enemies[0].rank]);
		enemies[0].aiMode = 5;
		enemies[0].sightRange = 100;
		enemies[0].effectTimer = 0;
		enemies[0].effect = 0;
		fireFrom(enemies[0], 0);
		player.posX = 29;
		player.posY = 178;
		player.facing = 0;
		player.effect = 0;
		player.effectTimer = 0;
		fireFrom(player, -1);
		updateCamera();
		rebuildSpriteList();
		finishRound();
	}

	private void advanceStage() {
		stageTimes[currentStage] = flashState;
		// The post-increment counts a clear for the finished stage and then moves on. listTop is
		// pushed so the new stage stays visible: stage 6 with 5 rows gives listTop at least 2.
		clearedStages[currentStage++]++;
		if (listTop < currentStage - stageRows + 1)
			listTop = (byte) (currentStage - stageRows + 1);
		// A -1 marks a locked stage; the bound check covers finishing the last one.
		if (currentStage < clearedStages.length && clearedStages[currentStage] < 0) {
			clearedStages[currentStage] = 0;
			GameData.messages[12] = "Mở chiến dịch mới";
		}
		saveGame();
	}

	private void clearCounters() {
		tickBuffer = 0;
		tickBuffer2 = 0;
	}

	private void tickGauge() {
		tickBuffer2 += 1;
		// At most five fills, one every animMax ticks: with 15, at ticks 15, 30, 45, 60 and 75.
		if (tickBuffer < 5 && tickBuffer2 % animMax == 0) {
			tickBuffer++;
			setPendingSpawn(5);
		}
		tickCooldownB();
	}

	private void onStageDone() {
		advanceStage();
		clearCounters();
		setState(17, 0);
	}

	private void onExtraKey(int keyCode) {
		switch (keyCode) {
			case 6:
				// Key 6 works only with a full gauge. At the end of stageList the stage index is
				// stepped back before state 25.
				if (tickBuffer >= 5) {
					if (currentStage == GameData.stageList.length) {
						currentStage--;
						setState(25, 2);
						return;
					}
					setStage(5);
					editMode = 0;
				}
			default:
				return;
		}
	}
}
