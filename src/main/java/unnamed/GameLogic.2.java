package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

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
  
  public boolean active = true;
  
  public byte currentScene = 0;
  
  public byte actionType = -1;
  
  public byte lastState = -1;
  
  public int cursor = -1;
  
  public int offsetX = 0;
  
  public int offsetY = 0;
  
  public int bonus2 = 0;
  
  public int fade = 0;
  
  public int baseY = 0;
  
  public int[] itemIds = null;
  
  public byte chainLevel = 0;
  
  public int currentSide = 0;
  
  public int animIndex = 0;
  
  public int lookLeft = 0;
  
  public int boundA = 0;
  
  public int boundB = 0;
  
  public int angle = 0;
  
  public int bandBottom = 0;
  
  public int dropCounter = 0;
  
  public int cooldown3 = 0;
  
  public int animTick = 0;
  
  public int focusIndex = -1;
  
  public boolean active2 = false;
  
  public boolean finishing = false;
  
  public boolean actionReady = false;
  
  public byte npcType;
  
  public boolean dirty = false;
  
  private byte[] actionIds = {5, 22, 6, 7, 16, 8, -1};
  
  public byte menuCursor = 0;
  
  public byte menuScroll = 0;
  
  public byte menuPage = 0;
  
  private byte[] controlKeysB = {34, 22, 6, 3};
  
  public byte secondaryPage = 0;
  
  public Actor player = null;
  
  public Actor[] npc = null;
  
  public byte[] stateTable = {0, 6, 7, 8, 9};
  
  public Sprite[] spriteArray = null;
  
  public Sprite[] bullets = null;
  
  public byte flashTimer2 = 0;
  
  public byte itemCount = 0;
  
  public Sprite[] uiSprites = null;
  
  public Sprite[][] slots = null;
  
  public Vector eventQueue = new Vector();
  
  public boolean dirAi = false;
  
  public byte cursor2 = 0;
  
  public byte cursorBase = 0;
  
  public boolean canAct = true;
  
  public byte heroState = 0;
  
  public byte exitState = -1;
  
  public byte commandTicks = 0;
  
  public byte commandMaxTicks = 32;
  
  public short cooldown2 = -1;
  
  public byte cursorCol = 0;
  
  public byte dirF = 6;
  
  public byte cooldownA = -1;
  
  public byte cooldownB = -1;
  
  public byte cooldownC = -1;
  
  public byte keyRight = -1;
  
  public byte dirL = 0;
  
  public byte hitFlag = -1;
  
  public byte dirN = -1;
  
  public byte lastTarget = -1;
  
  private byte bgmId = 0;
  
  private byte pauseValue = 16;
  
  public byte[] flags2 = null;
  
  public byte animFrame = 0;
  
  public byte activeFlag = 0;
  
  public byte dirT = 0;
  
  public byte deathPhase = 0;
  
  public byte bombs = 1;
  
  public byte cheatFlag = 0;
  
  public byte flagH = 0;
  
  public byte cutsceneStep = 0;
  
  public byte actionFlag = 0;
  
  public int moveTarget = -1;
  
  private byte bossState = 0;
  
  public int elapsed = 0;
  
  public byte armorLevel = 0;
  
  public byte[] initSpriteIds = {1, 2, 3, 4, 5, 9, 10, 11, 17, 18, 19, 28, 36};
  
  private int bonusIndex = 0;
  
  public byte cursorState = 0;
  
  public byte dirAf = 0;
  
  public byte[] bestLevels = {0, 0, 0};
  
  public byte[] cursorOffset = {0, 0, 0};
  
  public byte hpBarLen = 5;
  
  public byte maxFrames = 10;
  
  public byte blinkIndex = -1;
  
  public byte blinkState = -1;
  
  public int[] enemyYs = new int[25];
  
  public byte ammo = 0;
  
  public byte attackMode = -1;
  
  public byte defenseMode = -1;
  
  public int currentTask = -1;
  
  public byte choice = -1;
  
  public byte confirmCount = -1;
  
  public byte equipHand = -1;
  
  public byte activeIndex = -1;
  
  public byte spawnState = 0;
  
  public byte pendingSlot = -1;
  
  public int currentIndex = -1;
  
  public boolean canRepeat = false;
  
  public byte[] slot0Ids = new byte[10];
  
  public byte[] buffTypes = new byte[10];
  
  public byte[] itemFlags = new byte[10];
  
  public byte activeIndex2 = -1;
  
  public byte bagPage = -1;
  
  public byte activeWeapon = -1;
  
  public byte attackCount = 0;
  
  public int bagCount = 0;
  
  public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};
  
  public int goldEarned = 0;
  
  public byte currentStage = 0;
  
  public byte atkBoost = 0;
  
  private byte exitTimer = 0;
  
  private int inputDelay = 0;
  
  public byte alertLevel = -1;
  
  public byte delayFrames = 0;
  
  public byte baseDelay = 100;
  
  public int currentEvent = -1;
  
  public int[] counters = null;
  
  public int[] levelRecords = null;
  
  public byte cursorMode = -1;
  
  public byte attackDir = -1;
  
  public byte defendDir = -1;
  
  public byte comboTimer = 0;
  
  public short[][] collisionMap = null;
  
  public short[][][] mapTiles = null;
  
  public byte flashState = 0;
  
  public byte continueFlag = 0;
  
  public byte boxStyle = 0;
  
  private int pendingMission = 0;
  
  public byte countdown = -1;
  
  public byte lastKeyB = -1;
  
  public byte doneFlag = -1;
  
  public byte animMax = 15;
  
  public byte bonus = 0;
  
  public byte doneE = 0;
  
  public boolean autoPlay;
  
  public byte buffF;
  
  public byte eventA;
  
  public byte eventC;
  
  public byte[] flagsArray;
  
  public byte[] mlistData;
  
  public byte musicId;
  
  private Player musicPlayer;
  
  public boolean musicOn;
  
  public int frameDelay;
  
  private VolumeControl volumeControl;
  
  public boolean hasBoss;
  
  private void loadTiles() {
    this.flashTimer2 = 0;
    this.itemCount = 0;
    int i;
    // First pass counts only, so each array is sized exactly: column 3 of a level object is its
    // kind, 1 going to spriteArray and 3 to bullets. Other kinds are ignored.
    for (i = 0; i < GameData.levelObjects[this.currentSide].length; i++) {
      if (GameData.levelObjects[this.currentSide][i][3] == 1) {
        this.flashTimer2++;
      } else if (GameData.levelObjects[this.currentSide][i][3] == 3) {
        this.itemCount++;
      } 
    } 
    this.spriteArray = null;
    this.bullets = null;
    if (this.flashTimer2 > 0)
      this.spriteArray = new Sprite[this.flashTimer2]; 
    if (this.itemCount > 0)
      this.bullets = new Sprite[this.itemCount]; 
    this.flashTimer2 = 0;
    this.itemCount = 0;
    // The second pass reuses flashTimer2 and itemCount as fill positions, so after it they again
    // equal the counts from the first pass. A null array is never indexed, because an entry is
    // only written when its kind matched in the count.
    for (i = 0; i < GameData.levelObjects[this.currentSide].length; i++) {
      if (GameData.levelObjects[this.currentSide][i][3] == 1) {
        this.spriteArray[this.flashTimer2] = new Sprite();
        this.spriteArray[this.flashTimer2++].init(26, GameData.levelObjects[this.currentSide][i][0], GameData.levelObjects[this.currentSide][i][1], GameData.levelObjects[this.currentSide][i][2], -1, 0);
        continue;
      } 
      if (GameData.levelObjects[this.currentSide][i][3] == 3) {
        this.bullets[this.itemCount] = new Sprite();
        this.bullets[this.itemCount++].init(26, GameData.levelObjects[this.currentSide][i][0], GameData.levelObjects[this.currentSide][i][1], GameData.levelObjects[this.currentSide][i][2], -1, 0);
        continue;
      } 
    } 
    for (i = 0; i < this.mapTiles[this.currentSide].length; i++) {
      // A negative column 0 marks an unused tile row. Every other row takes a free slot in group 0
      // and keeps column 3 as its param.
      if (this.mapTiles[this.currentSide][i][0] >= 0) {
        byte slot = findFreeSlot(0);
        initItem(0, slot, 26, this.mapTiles[this.currentSide][i][0], this.mapTiles[this.currentSide][i][1], this.mapTiles[this.currentSide][i][2], -1, 0);
        this.slots[0][slot].param = this.mapTiles[this.currentSide][i][3];
      } 
    } 
  }
  
  private void loadActors() {
    this.npc = null;
    this.dirL = 0;
    if (GameData.levelActors[this.currentSide] != null && (GameData.levelActors[this.currentSide]).length > 0) {
      this.npc = new Actor[(GameData.levelActors[this.currentSide]).length];
      for (int i = 0; i < this.npc.length; i++) {
        this.npc[i] = new Actor();
        // Actor kinds sit 8 above the level data's value, so a stored 0 becomes kind 8.
        int j = GameData.levelActors[this.currentSide][i][0] + 7 + 1;
        this.npc[i].init(j, GameData.levelActors[this.currentSide][i][4], GameData.levelActors[this.currentSide][i][3], GameData.levelActors[this.currentSide][i][1], GameData.levelActors[this.currentSide][i][2], GameData.levelActors[this.currentSide][i][5], i);
        this.npc[i].setParam(this.enemyYs[this.npc[i].kind]);
        if (this.npc[i].role == 3) {
          // hasBoss is only ever set here, never cleared, so it stays true on later sides without
          // a role-3 actor.
          this.dirL++;
          this.hasBoss = true;
        } 
      } 
      // Replaces the first actor with kind hitFlag, keeping its variant, facing and position. The
      // side's flag then moves from 2 to 5, or from anything else to 3.
      if (this.alertLevel == 1 && this.counters[9] >= 0 && this.currentSide == this.lastTarget) {
        this.npc[0].init(this.hitFlag, this.npc[0].variant, this.npc[0].facing, this.npc[0].x, this.npc[0].y, this.dirN, 0);
        this.npc[0].setParam(this.enemyYs[this.npc[0].kind]);
        if (this.flags2[this.currentSide] == 2) {
          this.flags2[this.currentSide] = 5;
        } else {
          this.flags2[this.currentSide] = 3;
        } 
      } 
      // Falls back to enemyYs[2] when the first actor's own kind gave a zero param.
      if ((this.npc[0]).param == 0)
        this.npc[0].setParam(this.enemyYs[2]); 
      snapshotUnits();
    } else {
      // A side with no actors still gets one hidden actor far off screen at y -15000, so npc[0]
      // always exists for the code above and elsewhere.
      this.npc = new Actor[1];
      this.npc[0] = new Actor();
      this.npc[0].init(22, 0, 0, 150, -15000, 0, 0);
      this.npc[0].visible = false;
      if (this.chainLevel == 9)
        setupBossFight(); 
    } 
    startScene();
  }
  
  private void startScene() {
    this.active2 = true;
    this.actionReady = false;
    this.npcType = 0;
    this.selectedIndex = 0;
  }
  
  private void startFinish() {
    this.active2 = false;
    this.finishing = true;
    this.actionReady = false;
    this.npcType = 0;
  }
  
  private void finishScene() {
    if (this.actionReady)
      return; 
    // npcType counts calls. The closing work runs on the call that finds it at 6, so the first six
    // calls after a reset only increment it.
    if (this.npcType > 5) {
      // When both flags are set, the counter only restarts and nothing is closed this round.
      if (this.finishing && this.active2) {
        this.finishing = false;
        this.npcType = 0;
        return;
      } 
      clearCommands();
      if (this.active2 && this.moveTarget >= 0 && this.attackCount < 98) {
        // Runs at least once and repeats until bagCount drops below goldEarned.
        do {
          addProgress(this.moveTarget);
        } while (this.bagCount >= this.goldEarned);
        this.moveTarget = -1;
      } 
      if (this.alertLevel == 1 && this.comboTimer == 0) {
        enqueueCommand(10);
        this.comboTimer = 1;
      } 
      if (this.chainLevel != 0 && this.autoPlay)
        resetFlags(); 
      if (this.chainLevel > 0 && this.chainLevel < 9 && this.alertLevel < 1 && this.exitTimer == 0)
        enqueueCommand(3); 
      // No bombs left discards everything queued above and leaves command 33 alone.
      if (this.bombs == 0) {
        clearCommands();
        enqueueCommand(33);
      } 
      this.active2 = false;
      this.finishing = false;
      // From here every call returns at once until startScene or startFinish clears actionReady.
      this.actionReady = true;
      this.npcType = 0;
      return;
    } 
    this.npcType++;
  }
  
  public final void update() {
    if (this.gameOver)
      handleInput(); 
    tick();
  }
  
  private void tick() {
    // While bgmId is above zero the whole tick is skipped, including revertState and the audio
    // update.
    if (this.bgmId > 0)
      return; 
    // Every 100 ticks dropCounter goes back to zero.
    this.selectedIndex++;
    if (this.selectedIndex % 100 == 0)
      this.dropCounter = 0; 
    this.flags++;
    switch (this.currentScene) {
      case 0:
        if (this.flags > 80)
          this.currentScene = 2; 
        break;
      case 1:
        // flags is 1 on the first loading tick, so it indexes itemIds from 0. Text loads on tick
        // 5, and tick 6 builds placeholder actors and 18 counters set to -1.
        if (this.flags - 1 < this.itemIds.length) {
          playSound(this.itemIds[this.flags - 1]);
          if (this.flags == 5)
            loadTextData(); 
          if (this.flags == 6) {
            initSprites2();
            this.player = new Actor();
            this.player.init(0, 0, 0, 100, 100, 0, -1);
            this.npc = new Actor[1];
            this.npc[0] = new Actor();
            this.npc[0].init(0, 0, 0, 100, 100, 0, -1);
            this.npc[0].visible = false;
            this.counters = new int[18];
            fillInts(this.counters, -1);
          } 
        } else {
          setState(3, 0);
        } 
        break;
      case 2:
        if (this.armorLevel > 0) {
          this.elapsed++;
          updateEffects();
        } 
        if (this.armorLevel == 1) {
          if (this.elapsed > this.initSpriteIds.length) {
            this.screen.setTransition(8, 8);
            this.armorLevel = 2;
            this.elapsed = 1;
          } else {
            // One sound per tick, taken from initSpriteIds in order, before the transition.
            playSound(this.initSpriteIds[this.elapsed - 1]);
          } 
        } 
        if (this.elapsed > 60 && this.armorLevel < 5) {
          this.elapsed = 0;
          this.armorLevel++;
          if (this.armorLevel == 4) {
            (this.uiSprites[0]).state = 1;
            this.offsetX = -703;
            this.flags = 0;
          } 
        } 
        // At level 5, elapsed grows at 497 and again here, two per tick, so 100 is reached after
        // about 50 ticks.
        if (this.armorLevel == 5) {
          this.elapsed++;
          if (this.elapsed >= 100)
            initGameplay(); 
        } 
        break;
      case 4:
        // Arrows show only when the cursor can still move that way. actionIds has 7 entries, so
        // the right arrow hides at index 6.
        if (abs(this.cursor2 - this.cursorBase) == 1 || !this.dirAi)
          this.menuPage = this.menuScroll; 
        updateBlink();
        updateEffects();
        (this.uiSprites[1]).visible = (this.menuCursor > 0);
        (this.uiSprites[2]).visible = (this.menuCursor < this.actionIds.length - 1);
        break;
      case 5:
        if (this.dirT > 0) {
          this.deathPhase++;
          if (this.deathPhase > 70)
            startGame(); 
        } 
        break;
      case 6:
        // Music starts lazily here. The volume level is frameDelay times 10, in 0 to 90.
        if (this.musicOn && this.musicPlayer == null) {
          this.musicId = this.mlistData[3];
          playMusic(this.musicId);
          startMusicLoop();
          this.volumeControl.setLevel(this.frameDelay * 10);
        } 
        break;
      case 15:
        tickStageDelay();
        break;
      case 17:
        tickGauge();
        break;
      case 18:
        updateEffects();
        (this.uiSprites[1]).visible = (this.secondaryPage > 0);
        (this.uiSprites[2]).visible = (this.secondaryPage < this.controlKeysB.length - 1);
        break;
      case 20:
        tickCountdown();
        break;
      case 22:
        // The per-frame gameplay steps run in this order, with finishScene last so it sees the
        // frame's results.
        this.curIndex++;
        dispatchAction();
        updateAll();
        onPlayerDeath();
        updateCamera();
        stepCooldowns();
        saveSlots();
        rebuildSpriteList();
        updateFrame();
        finishScene();
        break;
      case 25:
        if (this.flags > 200)
          setState(27, 2); 
        break;
      case 27:
        if (this.flags > 60)
          setStage(2); 
        break;
      case 28:
        updateEffects();
        break;
      case 30:
        runCommands();
        break;
    } 
    revertState();
    updateAudioState();
  }
  
  public final void render() {
    switch (this.currentScene) {
      case 0:
        this.screen.drawLogo();
        break;
      case 1:
        this.screen.drawLoading();
        break;
      case 2:
        this.screen.drawIntro();
        break;
      case 3:
        this.screen.drawTitle();
        break;
      case 4:
        this.screen.drawMainMenu();
        break;
      case 5:
        this.screen.drawNewGame();
        break;
      case 6:
        this.screen.drawSound();
        break;
      case 13:
        this.screen.drawTaskMenu();
        break;
      case 7:
        this.screen.drawHelp();
        break;
      case 8:
        this.screen.drawAbout();
        break;
      case 12:
        this.screen.drawExpedition();
        break;
      case 15:
        this.screen.drawStageDelay();
        break;
      case 9:
        this.screen.drawLevelSelect();
        break;
      case 17:
        this.screen.drawGauge();
        break;
      case 32:
        this.screen.drawRound();
        break;
      case 31:
        this.screen.drawFriends();
        break;
      case 10:
        this.screen.drawEventPrompt();
        break;
      case 11:
        this.screen.drawBossLevels();
        break;
      case 14:
        this.screen.drawConfirm();
        break;
      case 16:
        this.screen.drawStatus();
        break;
      case 18:
        this.screen.drawSubMenu();
        break;
      case 29:
        this.screen.drawStep();
        break;
      case 30:
        this.screen.drawInventory();
        break;
      case 35:
        this.screen.drawRecords();
        break;
      case 34:
        this.screen.drawExtras();
        break;
      case 20:
        this.screen.drawCountdown();
        break;
      case 22:
        this.screen.drawGame();
        break;
      case 27:
        this.screen.drawShop();
        break;
      case 28:
        this.screen.drawDialog();
        break;
      case 23:
        this.screen.drawPause();
        break;
      case 24:
        this.screen.drawMissionResult();
        break;
      case 25:
        this.screen.drawWait();
        break;
      case 26:
        this.screen.drawProgress();
        break;
      case 19:
        this.screen.drawSetup();
        break;
    } 
    this.screen.drawCommon();
    // Dialog and step scenes skip the command ticker and exit dialog. The gameplay scene skips
    // them until actionReady is set.
    if (this.currentScene != 28 && this.currentScene != 29) {
      if (this.currentScene == 22 && !this.actionReady)
        return; 
      tickCommand();
      if (this.exitState >= 0)
        this.screen.drawExitDialog(); 
    } 
  }
  
  public final void setKey(int paramInt) {
    // score holds the key code currently pressed. gameOver and active mark that a press is
    // waiting.
    this.score = paramInt;
    this.gameOver = true;
    this.active = true;
  }
  
  public final void releaseKey(int paramInt) {
    this.gameOver = false;
    this.active = false;
    // Clears the stored key only if it is the one released, though the pending press is dropped
    // either way.
    if (this.score == paramInt)
      this.score = -1; 
  }
  
  private void handleInput() {
    if (!this.active)
      return; 
    if (this.cooldown3 > 0)
      return; 
    // Consumes the press, so each setKey is handled at most once. A positive cooldown3 keeps the
    // press waiting instead.
    this.active = false;
    if (this.bgmId > 0) {
      // While paused, only key 4 resumes, and only when commandTicks equals pauseValue (16). It
      // then jumps to commandMaxTicks (32).
      if (this.score == 4 && this.commandTicks == this.pauseValue) {
        this.bgmId = 0;
        this.commandTicks = this.commandMaxTicks;
      } 
      return;
    } 
    switch (this.currentScene) {
      case 19:
        handleSetup(this.score);
        break;
      case 29:
        onStepDone(this.score);
        break;
      case 35:
        handleKey6(this.score);
        break;
      case 31:
        handleFinish(this.score);
        break;
      case 32:
        stepRound();
        break;
      case 18:
        handleMenuKey4(this.score);
        break;
      case 3:
        onLoadDone(this.score);
        break;
      case 13:
        handleTaskKey(this.score);
        break;
      case 12:
        handleAction(this.score);
        break;
      case 7:
        handleScroll();
        break;
      case 17:
        onExtraKey(this.score);
        break;
      case 11:
        handleOptionKey(this.score);
        break;
      case 16:
        onKeyAction(this.score);
        break;
      case 2:
        handleStageState(this.score);
        break;
      case 8:
        handleBack(this.score);
        break;
      case 9:
        handleOkKey(this.score);
        break;
      case 15:
        break;
      case 4:
        handleDpadKey(this.score);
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
        handleMenuKey2(this.score);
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
        handleExitKey(this.score);
        break;
      case 22:
        handleActionKey(this.score);
        break;
      case 23:
        onSoftKey(this.score);
        break;
      case 25:
        handleRightKey(this.score);
        break;
      case 26:
        handleBackKey(this.score);
        break;
    } 
  }
  
  private void handleConfirm(int paramInt) {
    if (paramInt == 5 || paramInt == 4) {
      this.activeFlag = 1;
      applyConfirm();
    } 
    if (paramInt == 6)
      setState(22, 2); 
  }
  
  private void showConfirm() {
    this.ammo = 0;
    setState(14, 2);
    this.pendingMission = this.currentEvent;
  }
  
  private void handleSelect(int paramInt) {
    switch (paramInt) {
      case 4:
      case 5:
        if (this.heroState == 0) {
          if (this.cursorMode > 0 && this.player.targetId < 0) {
            enqueueCommand(5);
            setState(22, 2);
            return;
          } 
          this.alertLevel = 1;
          startMission(this.inputDelay);
          resetInputs();
          this.canAct = true;
          if (this.cursorMode > 0) {
            // If no row matches, row stays 0 and the first event starts.
            int row = 0;
            // find the row of the current event in the flat event table
            for (int i = 0; i < GameData.eventTable.length; i += GameData.eventStride) {
              if (GameData.eventTable[i + 0] == this.currentEvent) {
                // The table is flat with eventStride values per row, so with stride 4 a match at
                // index 8 is row 2.
                row = i / GameData.eventStride;
                break;
              } 
            } 
            this.continueFlag = 1;
            startEvent(row);
          } 
        } 
        closeDialog();
        return;
      case 6:
        this.canRepeat = true;
        this.currentIndex = -1;
        closeDialog();
        break;
    } 
  }
  
  private void handleMenuKey2(int paramInt) {
    switch (paramInt) {
      case 0:
        // equipHand only takes 0 or 1 and wraps in both directions.
        if (isLastStep() && --this.equipHand < 0)
          this.equipHand = 1; 
        break;
      case 1:
        if (isLastStep() && ++this.equipHand > 1)
          this.equipHand = 0; 
        break;
      case 4:
      case 5:
      case 14:
        // Keys 4 and 5 do nothing until confirmCount reaches 4. Key 14 always advances.
        if (this.confirmCount < 4 && (paramInt == 4 || paramInt == 5))
          return; 
        this.choice = (byte)(this.choice + 1);
        if (isFinished()) {
          // Stepping back keeps choice on the last valid step once the sequence is finished.
          this.choice = (byte)(this.choice - 1);
          if (this.alertLevel > 0 && this.counters[12] >= 0 && this.levelRecords[12] == this.currentTask) {
            this.activeIndex = 22;
            this.alertLevel = 2;
            this.delayFrames = this.baseDelay;
            enqueueCommand(7);
          } 
          setState(this.activeIndex, 2);
          if (this.confirmCount == 5)
            commitChoice2(); 
          if (this.confirmCount == 4) {
            if (this.currentTask == 58) {
              if (this.equipHand == 0) {
                setKey(GameData.choiceKeys[this.attackMode][this.defenseMode]);
                loadScene(this.attackMode);
                startFinish();
              } 
            } else {
              this.alertLevel = 2;
              this.delayFrames = this.baseDelay;
              this.attackDir = (byte)(this.equipHand + 1);
              // attackDir and defendDir are always opposite: equipHand 0 gives 1 and 2, equipHand
              // 1 gives 2 and 1.
              this.defendDir = (byte)(3 - this.attackDir);
            } 
            setState(22, 2);
          } 
        } 
        break;
      case 6:
        showSequence();
        break;
    } 
    if (!isFinished() && 
      isLastStep()) {
      (this.uiSprites[0]).x = 40;
      (this.uiSprites[0]).y = 260 + 20 * this.equipHand;
    } 
  }
  
  private void commitChoice2() {
    this.heroState = this.equipHand;
    handleAction2(this.activeIndex);
    this.actionType = 22;
  }
  
  private void handleAction2(int paramInt) {
    clearCommands();
    switch (paramInt) {
      case 10:
        loadTask();
        return;
      case 21:
        openMenu();
        break;
    } 
  }
  
  private void handleOption(int paramInt) {
    if (this.dirT == 0) {
      if (paramInt == 2 || paramInt == 3) {
        // Left and right toggle animTick between 0 and 1.
        this.animTick = (this.animTick + 1) % 2;
      } else if (paramInt == 4 || paramInt == 5) {
        if (this.animTick == 0) {
          this.dirT = 1;
          this.deathPhase = 0;
          this.cheatFlag = 0;
        } else {
          initSprites();
        } 
      } else if (paramInt == 6) {
        initSprites();
      } 
    } else if (paramInt == 14) {
      startGame();
    } 
  }
  
  private void startGame() {
    clearSlots();
    saveGame();
    this.dirty = true;
    enterFight();
    this.currentStage = 7;
    // clearedStages[7] is 0 only for the first handleAction(4) call and is back to -1 before the
    // second.
    this.clearedStages[7] = 0;
    handleAction(4);
    this.clearedStages[7] = -1;
    this.atkBoost = 4;
    handleAction(4);
    GameData.npcData = loadIntResource("/data/npc/man0.data");
    resetInputs();
    loadScene(4);
    this.canAct = false;
    this.bossState = 1;
    this.bombs = 0;
  }
  
  private void handleVolume(int paramInt) {
    if (paramInt == 2) {
      this.frameDelay--;
      // frameDelay is clamped to 0..9, so the volume level stays in 0..90.
      if (this.frameDelay < 0)
        this.frameDelay = 0; 
      if (!this.musicOn && this.frameDelay > 0)
        this.musicId = -1; 
      // Reaching zero turns music off and stops the player.
      this.musicOn = !(this.frameDelay == 0);
      if (!this.musicOn) {
        stopPlayer();
      } else {
        this.volumeControl.setLevel(this.frameDelay * 10);
      } 
    } 
    if (paramInt == 3) {
      this.frameDelay++;
      if (this.frameDelay > 9)
        this.frameDelay = 9; 
      // Raising the volume while music is off restarts it with track mlistData[6].
      if (!this.musicOn) {
        this.musicOn = true;
        this.musicId = this.mlistData[6];
        playMusic(this.musicId);
        startMusicLoop();
      } 
      this.volumeControl.setLevel(this.frameDelay * 10);
    } else if (paramInt == 6) {
      this.musicOn = !(this.frameDelay == 0);
      if (!this.musicOn)
        stopPlayer(); 
      // Leaving returns to the stored previous scene, except from the main menu, scene 4.
      if (this.currentScene != 4)
        setState(this.actionType, 2); 
    } 
  }
  
  private void handleScroll() {
    switch (this.score) {
      case 2:
        this.cutsceneStep--;
        if (this.cutsceneStep < 0) {
          // The page index wraps within 0 to flagH-1.
          this.cutsceneStep = (byte)(this.flagH - 1);
          break;
        } 
        break;
      case 3:
        this.cutsceneStep = (byte)(this.cutsceneStep + 1);
        if (this.cutsceneStep >= this.flagH) {
          this.cutsceneStep = 0;
          break;
        } 
        break;
      case 6:
        closeHelp();
        break;
    } 
  }
  
  private void loadHelp() {
    GameData.helpText = readTextLines("/data/other/help.xtx");
    // Ten help lines per page with integer division, so 35 lines give 3 pages.
    this.flagH = (byte)(GameData.helpText.length / 10);
    setState(7, 2);
  }
  
  private void closeHelp() {
    GameData.helpText = null;
    this.screen.collectGarbage();
    if (this.currentScene != 4)
      setState(this.actionType, 2); 
  }
  
  private void handleBack(int paramInt) {
    if (paramInt == 6)
      setState(4, 2); 
  }
  
  /**
   * bestLevels is the selected row in list paramInt2, and cursorOffset is the first row of a
   * visible window hpBarLen rows tall.
   */
  private void moveCursor(int paramInt1, int paramInt2) {
    switch (paramInt1) {
      case 2:
        this.bestLevels[paramInt2] = (byte)(this.bestLevels[paramInt2] - 1);
        if (this.bestLevels[paramInt2] < 0) {
          this.bestLevels[paramInt2] = (byte)(this.maxFrames - 1);
          // Wrapping from the top to the last row scrolls the window to the end: with 10 rows and
          // 5 visible, the row is 9 and the offset 5.
          this.cursorOffset[paramInt2] = (byte)(this.maxFrames - this.hpBarLen);
          break;
        } 
        if (this.cursorOffset[paramInt2] > this.bestLevels[paramInt2])
          this.cursorOffset[paramInt2] = this.bestLevels[paramInt2]; 
        break;
      case 3:
        this.bestLevels[paramInt2] = (byte)(this.bestLevels[paramInt2] + 1);
        if (this.bestLevels[paramInt2] >= this.maxFrames) {
          this.bestLevels[paramInt2] = 0;
          this.cursorOffset[paramInt2] = 0;
          break;
        } 
        // Keeps the selection inside the window: moving to row 7 with offset 2 shifts the offset
        // to 3 (7 - 5 + 1).
        if (this.cursorOffset[paramInt2] < this.bestLevels[paramInt2] - this.hpBarLen + 1)
          this.cursorOffset[paramInt2] = (byte)(this.bestLevels[paramInt2] - this.hpBarLen + 1); 
        break;
    } 
  }
  
  /**
   * An id of 0 or more marks an occupied entry. Category 2 also needs its flagsArray entry to be
   * 0.
   */
  private boolean hasItem(int paramInt) {
    switch (paramInt) {
      case 0:
        if (this.slot0Ids[this.bestLevels[0]] >= 0)
          return true; 
        return false;
      case 1:
        if (this.buffTypes[this.bestLevels[1]] >= 0)
          return true; 
        return false;
      case 2:
        if (this.itemFlags[this.bestLevels[2]] >= 0 && this.flagsArray[this.bestLevels[2]] == 0)
          return true; 
        return false;
    } 
    return false;
  }
  
  /**
   * Uses the same test as hasItem. An empty entry leaves the current selection unchanged.
   */
  private void selectSlot(int paramInt) {
    switch (paramInt) {
      case 0:
        if (this.slot0Ids[this.bestLevels[0]] >= 0)
          this.activeIndex2 = this.bestLevels[0]; 
        break;
      case 1:
        if (this.buffTypes[this.bestLevels[1]] >= 0)
          this.bagPage = this.bestLevels[1]; 
        break;
      case 2:
        if (this.itemFlags[this.bestLevels[2]] >= 0 && this.flagsArray[this.bestLevels[2]] == 0)
          this.activeWeapon = this.bestLevels[2]; 
        break;
    } 
  }
}
