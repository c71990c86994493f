package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameLogic {
   public GameView game;
   public int selectedIndex = -1;
   public int flags = -1;
   public int curIndex = -1;
   public int width;
   public int height;
   public int score = 0;
   public byte currentScene = 0;
   public byte dirType = -1;
   public int cursor = -1;
   public int offsetY = 0;
   public int bonus2 = 0;
   public int currentSide = 0;
   public int hitCount = 0;
   private InputStream dataStream = null;
   private byte[] actionIds = {5, 22, 6, 7, 16, 8, -1};
   public Actor player = null;
   public Actor[] enemies = null;
   public byte[] actionTable = {2, 2, 3, 4, 5};
   public byte[] animOrder = {0, 6, 7, 8, 9};
   public Sprite[] frames = null;
   public Sprite[] effects = null;
   public Sprite[] bullets = null;
   public Sprite[][] slots = (Sprite[][])null;
   public byte[][] animData = new byte[4][];
   public Vector lockedItems = new Vector<>();
   public byte heroState = 0;
   public byte exitState = -1;
   public byte commandTicks = 0;
   public byte commandMaxTicks = 32;
   /**
    * Nine queued command slots. -1 marks a free slot.
    */
   public byte[] commandQueue = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
   public byte bonusTimer = -1;
   public byte cooldownC = -1;
   public byte keyRight = -1;
   public byte bonusTimer2 = -1;
   public byte dirL = 0;
   public byte hitFlag = -1;
   private byte bgmId = 0;
   private byte pauseValue = 16;
   public byte targetId = -1;
   public byte activeFlag = 0;
   public byte bombs = 1;
   public byte cheatFlag = 0;
   public byte cutsceneStep = 0;
   public byte armorLevel = 0;
   public byte blinkState = -1;
   public int colorIndex = 0;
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
   public byte activeIndex2 = -1;
   public byte bagPage = -1;
   public byte activeWeapon = -1;
   public byte attackCount = 0;
   public int bagCount = 0;
   /**
    * A value of -1 marks a locked stage. Only stage 0 starts open.
    */
   public int[] clearedStages = {0, -1, -1, -1, -1, -1, -1, -1};
   public byte[] stageTimes = {0, 0, 0, 0, 0, 0, 0, 0};
   public byte currentStage = 0;
   public byte inPickMode = 0;
   public byte chosenUnit = 0;
   public byte atkBoost = 0;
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
   public int currentEvent = -1;
   public int goalFrame = 0;
   public int[] counters = null;
   public int[] levelRecords = null;
   public byte cursorMode = -1;
   public byte attackDir = -1;
   public byte defendDir = -1;
   public int lastHitId = -1;
   public byte comboTimer = 0;
   public short[][] collisionMap = (short[][])null;
   public byte bossMode = 0;
   public byte flashTimer = -1;
   public byte flashFlag = 0;
   public int[] bestTimes = new int[10];
   public int[] skillLevels = new int[8];
   public long saveTime = 0L;
   public byte bossHp = 40;
   private int pendingMission = 0;
   public byte bonus = 0;

   // Resource layout: a 4-byte length header, then a count followed by that many values.
   private int[] loadIntResource(String path) {
      byte[] header = new byte[4];
      DataInputStream stream = (DataInputStream)null;
      int[] values = (int[])null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         // readLength gives the resource's total size including the 4-byte header, so the payload
         // is 4 bytes shorter.
         byte[] payload = new byte[this.game.readLength(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         values = new int[stream.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = stream.readInt();
         }
      } catch (IOException ex) {
         // Any read failure yields null instead of a partial array, so callers must handle null.
         ex.printStackTrace();
         return null;
      }

      this.game.collectGarbage();
      return values;
   }

   private short[] loadShortResource(String path) {
      byte[] header = new byte[4];
      DataInputStream stream = (DataInputStream)null;
      short[] values = (short[])null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         byte[] payload = new byte[this.game.readLength(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         values = new short[stream.readInt()];

         for(int i = 0; i < values.length; ++i) {
            values[i] = stream.readShort();
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         return null;
      }

      this.game.collectGarbage();
      return values;
   }

   // Each row is stored as a byte length followed by its shorts.
   private short[][] loadShortTable(String path) {
      byte[] header = new byte[4];
      DataInputStream stream = (DataInputStream)null;
      short[][] rows = (short[][])null;

      try {
         this.dataStream = this.getClass().getResourceAsStream(path);
         this.dataStream.read(header);
         byte[] payload = new byte[this.game.readLength(header) - 4];
         this.dataStream.read(payload);
         this.dataStream.close();
         this.dataStream = null;
         stream = new DataInputStream(new ByteArrayInputStream(payload));
         rows = new short[stream.readInt()][];

         for(int row = 0; row < rows.length; ++row) {
            // Row lengths are signed bytes, so a row holds at most 127 shorts.
            rows[row] = new short[stream.readByte()];

            for(int col = 0; col < rows[row].length; ++col) {
               rows[row][col] = stream.readShort();
            }
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         return (short[][])null;
      }

      this.game.collectGarbage();
      return rows;
   }

   // Trigger entries are 5 values wide: type, event, side, sound, scene.
   private static int findTaskIndex(int event, int side) {
      int found = -1;

      for(int pos = 0; pos < GameData.taskTriggers.length; pos += 5) {
         if(GameData.taskTriggers[pos + 1] == event && GameData.taskTriggers[pos + 2] == side) {
            // Returns the entry number, not the array position. Example: a match at position 15
            // gives entry 3. Returns -1 when nothing matches.
            found = pos / 5;
            break;
         }
      }

      return found;
   }

   private void checkTrigger(Actor actor) {
      if(!this.canRepeat && this.currentIndex >= 0) {
         int triggered = -1;
         // The entry type decides the firing rule: 0 fires when the actor is done, 2 at hp 50 or
         // below, 3 at hp 20 or below. Any other type never fires from here.
         switch(GameData.taskTriggers[this.currentIndex * 5]) {
         case 0:
            if(actor.done) {
               triggered = this.currentIndex;
            }
            break;
         case 2:
            if(actor.hp <= 50) {
               triggered = this.currentIndex;
            }
            break;
         case 3:
            if(actor.hp <= 20) {
               triggered = this.currentIndex;
            }
         }

         if(triggered >= 0) {
            this.advanceTask();
         }

      }
   }

   private void tryAdvance() {
      if(!this.canRepeat && this.currentIndex >= 0) {
         this.advanceTask();
      }
   }

   private void advanceTask() {
      this.setupTask(this.currentIndex);
      ++this.currentIndex;
      if(this.currentIndex * 5 < GameData.taskTriggers.length) {
         // The chain of triggers continues only while the next entry belongs to the same event and
         // side. Otherwise canRepeat is set and currentIndex becomes -1, which stops both
         // checkTrigger and tryAdvance.
         if(GameData.taskTriggers[this.currentIndex * 5 + 1] != this.currentEvent || GameData.taskTriggers[this.currentIndex * 5 + 2] != this.currentSide) {
            this.canRepeat = true;
            this.currentIndex = -1;
         }

      } else {
         this.canRepeat = true;
         this.currentIndex = -1;
      }
   }

   private void setupTask(int task) {
      this.currentTask = task;
      this.confirmCount = (byte)GameData.taskTriggers[this.currentTask * 5];
      this.bullets = (Sprite[])null;
      this.choice = 0;
      this.equipHand = 0;
      // spawnState holds the number of steps and choice counts the steps taken. isFinished and
      // isLastStep compare the two.
      this.spawnState = (byte)GameData.taskSteps[this.currentTask].length;
      this.activeIndex = this.currentScene;
      this.lastSoundId = (byte)GameData.taskTriggers[this.currentTask * 5 + 3];
      // This override comes before the type checks below, so task 58 never takes the type-4 or
      // type-5 setup.
      if(this.currentTask == 58) {
         this.confirmCount = 1;
      }

      if(this.confirmCount == 4) {
         this.activeIndex = 22;
         this.bullets = new Sprite[1];

         for(int i = 0; i < this.bullets.length; ++i) {
            this.bullets[i] = new Sprite();
         }

         this.bullets[0].init(27, 3, -110, 5, -1, 0, 4);
      }

      if(this.confirmCount == 5) {
         this.activeIndex = (byte)GameData.taskTriggers[this.currentTask * 5 + 4];
      }

      this.setState(28, 2);
   }

   private boolean isFinished() {
      return this.choice >= this.spawnState;
   }

   private boolean isLastStep() {
      // Only type-4 tasks have a last step. It is the final index, spawnState - 1.
      return this.confirmCount == 4 && this.choice == this.spawnState - 1;
   }

   private void showSequence() {
      this.setState(22, 2);
   }

   private static byte timeLimitFor(int id) {
      // Only ids 29, 30 and 31 have limits, of 10, 20 and 40. Every other id gives 0.
      if(id > 0) {
         if(id == 29) {
            return 10;
         }

         if(id == 30) {
            return 20;
         }

         if(id == 31) {
            return 40;
         }
      }

      return 0;
   }

   private void initArrays() {
      this.slot0Ids = new byte[10];
      // Id, type and item-flag slots start at -1, while the other slot arrays start at 0.
      fillBytes(this.slot0Ids, -1);
      this.slot0Flags = new byte[10];
      this.buffTimers = new int[10];
      this.buffValues = new int[10];
      this.buffTypes = new byte[10];
      fillBytes(this.buffTypes, -1);
      this.buffFlags = new byte[10];
      this.itemType = new int[10];
      this.slot1Ys = new int[10];
      this.slot1Zs = new int[10];
      this.itemFlags = new byte[10];
      fillBytes(this.itemFlags, -1);
      this.slot2Flags = new byte[10];
      this.dropItems = new int[10];
      this.dropCounts = new int[10];
      this.dropTimers = new int[10];
      this.activeIndex2 = (byte)GameData.startValues[4];
      this.bagPage = (byte)GameData.startValues[5];
      this.activeWeapon = (byte)GameData.startValues[6];
      this.initLevelState();
      this.attackCount = (byte)GameData.startValues[19];
      this.bagCount = 0;
      this.clearedStages = new int[8];
      // All stages are locked except stage 0, which starts at 0 and so can be picked.
      fillInts(this.clearedStages, -1);
      this.clearedStages[0] = 0;
      this.bestTimes = new int[10];
      this.skillLevels = new int[8];
      this.stageTimes = new byte[8];
      this.currentStage = 0;
   }

   private void initLevelState() {
      this.activeIndex2 = 0;
      this.bagPage = 0;
      this.activeWeapon = 0;

      // Only slot 0 is filled from the start tables. The remaining slots keep the values set in
      // initArrays.
      for(int i = 0; i < 1; ++i) {
         this.slot0Ids[i] = (byte)GameData.slotData0[i * GameData.slotStride0];
         this.slot0Flags[i] = 0;
         this.buffTimers[i] = 0;
         this.buffValues[i] = GameData.slotData0[i * GameData.slotStride0 + 1];
         this.buffTypes[i] = (byte)GameData.slotData1[i * GameData.slotStride1 + 0];
         this.buffFlags[i] = 0;
         this.itemType[i] = 0;
         this.slot1Ys[i] = GameData.slotData1[i * GameData.slotStride1 + 1];
         this.slot1Zs[i] = GameData.slotData1[i * GameData.slotStride1 + 3];
         this.itemFlags[i] = (byte)GameData.slotData2[i * GameData.slotStride2 + 0];
         this.slot2Flags[i] = 0;
         this.dropItems[i] = 0;
         this.dropCounts[i] = GameData.slotData2[i * GameData.slotStride2 + 1];
         this.dropTimers[i] = GameData.slotData2[i * GameData.slotStride2 + 3];
      }

   }

   /**
    * Must read fields in exactly the order and sizes writeState writes them. Array lengths come
    * from the arrays already allocated here, so initArrays must have run with the same sizes.
    */
   private void readState(DataInputStream in) throws IOException {
      readBytes(in, this.slot0Ids);
      readBytes(in, this.slot0Flags);
      readInts(in, this.buffTimers);
      readInts(in, this.buffValues);
      readBytes(in, this.buffTypes);
      readBytes(in, this.buffFlags);
      readInts(in, this.itemType);
      readInts(in, this.slot1Ys);
      readInts(in, this.slot1Zs);
      readBytes(in, this.itemFlags);
      readBytes(in, this.slot2Flags);
      readInts(in, this.dropItems);
      readInts(in, this.dropCounts);
      readInts(in, this.dropTimers);
      this.activeIndex2 = (byte)in.readByte();
      this.bagPage = (byte)in.readByte();
      this.activeWeapon = (byte)in.readByte();
      this.attackCount = (byte)in.readByte();
      this.bagCount = in.readInt();
      readInts(in, this.clearedStages);
      readInts(in, this.bestTimes);
      readInts(in, this.skillLevels);
      readBytes(in, this.stageTimes);
      this.currentStage = (byte)in.readByte();
   }

   private void writeState(DataOutputStream out) throws IOException {
      writeBytes(out, this.slot0Ids);
      writeBytes(out, this.slot0Flags);
      writeInts(out, this.buffTimers);
      writeInts(out, this.buffValues);
      writeBytes(out, this.buffTypes);
      writeBytes(out, this.buffFlags);
      writeInts(out, this.itemType);
      writeInts(out, this.slot1Ys);
      writeInts(out, this.slot1Zs);
      writeBytes(out, this.itemFlags);
      writeBytes(out, this.slot2Flags);
      writeInts(out, this.dropItems);
      writeInts(out, this.dropCounts);
      writeInts(out, this.dropTimers);
      out.writeByte(this.activeIndex2);
      out.writeByte(this.bagPage);
      out.writeByte(this.activeWeapon);
      out.writeByte(this.attackCount);
      out.writeInt(this.bagCount);
      writeInts(out, this.clearedStages);
      writeInts(out, this.bestTimes);
      writeInts(out, this.skillLevels);
      writeBytes(out, this.stageTimes);
      out.writeByte(this.currentStage);
      // One more byte follows the state written above: 0 when bombs is 0, otherwise currentStage.
      // readState does not consume it, so a reader must stop after currentStage.
      if(this.bombs == 0) {
         out.writeByte(0);
      } else {
         out.writeByte(this.currentStage);
      }
   }

   private static void readBytes(DataInputStream in, byte[] target) throws IOException {
      for(int i = 0; i < target.length; ++i) {
         target[i] = in.readByte();
      }

   }

   private static void readInts(DataInputStream in, int[] target) throws IOException {
      for(int i = 0; i < target.length; ++i) {
         target[i] = in.readInt();
      }

   }

   private static void writeBytes(DataOutputStream out, byte[] source) throws IOException {
      for(int i = 0; i < source.length; ++i) {
         out.writeByte(source[i]);
      }

   }

   private static void writeInts(DataOutputStream out, int[] source) throws IOException {
      for(int i = 0; i < source.length; ++i) {
         out.writeInt(source[i]);
      }

   }

   private static void fillInts(int[] target, int value) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = value;
      }

   }

   private static void fillBytes(byte[] target, int value) {
      for(int i = 0; i < target.length; ++i) {
         target[i] = (byte)value;
      }

   }

   private void handleKey(int key) {
      byte taskIndex;
      if(key == 10) {
         taskIndex = 2;
         if(this.alertLevel == 1 && this.attackDir != 0) {
            this.clearCommands();
            this.enqueueCommand(28);
            return;
         }

         if(this.alertLevel != 2) {
            GameData.taskText = this.readTextLines("/data/task/task" + padIndex(this.currentEvent) + ".xtx");
            GameData.menuTexts[6] = GameData.taskText[2];
            GameData.titleTexts[10] = GameData.taskText[3];
            // The task chosen from levelRecords[12] is set up here and then set up once more at
            // the shared call below.
            if(this.alertLevel == 1 && this.counters[12] >= 0) {
               taskIndex = (byte)this.levelRecords[12];
               this.setupTask(taskIndex);
               this.activeIndex = 22;
            }
         } else {
            taskIndex = -1;
         }
      } else {
         taskIndex = -1;
      }

      // For key 10 this branch is taken unless the attackDir case returned early or alertLevel is
      // 2. So loadTask below runs only when alertLevel is 2.
      if(taskIndex >= 0) {
         this.setupTask(taskIndex);
         return;
      }

      switch(key) {
      case 10:
         this.loadTask();
         return;
      case 13:
         this.resumeMenu();
         break;
      case 15:
         this.resetBattle();
         return;
      default:
         break;
      }
   }

   private void setPendingCommand(byte command) {
      this.exitState = command;
      this.commandTicks = 0;
   }

   // Adds a command to the first free slot unless it repeats the one queued just before.
   private void enqueueCommand(int command) {
      for(int i = 0; i < this.commandQueue.length; ++i) {
         // Free slots hold -1. The search assumes all free slots sit after the used ones, as
         // tickCommand's shift keeps them.
         if(this.commandQueue[i] >= 0) {
            continue;
         }

         if(i == 0) {
            this.commandQueue[i] = (byte)command;
            return;
         }

         // Refuses a command equal to the one just before it and stops at the first free slot
         // either way. When all 9 slots are taken, the command is dropped.
         if(i > 0 && this.commandQueue[i - 1] != command) {
            this.commandQueue[i] = (byte)command;
            return;
         }
         break;
      }

   }

   private void clearCommands() {
      for(int i = 0; i < this.commandQueue.length; ++i) {
         this.commandQueue[i] = -1;
      }

      // Also cancels the command currently pending, not just the queued ones.
      this.exitState = -1;
   }

   private void tickCommand() {
      // While bgmId is positive and commandTicks equals pauseValue, the tick does nothing, so the
      // pending command neither ages nor expires.
      if(this.bgmId > 0 && this.commandTicks == this.pauseValue) {
         ;
      } else {
         if(this.exitState >= 0) {
            ++this.commandTicks;
            // A pending command is held for commandMaxTicks + 1 ticks. With 32 that is 33 ticks,
            // counting from 0 when it was set.
            if(this.commandTicks > this.commandMaxTicks) {
               this.commandTicks = 0;
               this.exitState = -1;
            }
         } else if(this.commandQueue[0] >= 0) {
            this.setPendingCommand(this.commandQueue[0]);

            for(int i = 0; i < this.commandQueue.length - 1; ++i) {
               this.commandQueue[i] = this.commandQueue[i + 1];
            }

            this.commandQueue[this.commandQueue.length - 1] = -1;
         }

         // Commands 13 and 33 or above set bgmId when they start. From then on, the guard at the
         // top of this method freezes the queue once commandTicks reaches pauseValue (16), until
         // bgmId is cleared again.
         if(this.exitState == 13 || this.exitState >= 33) {
            if(this.commandTicks == 0) {
               this.bgmId = 1;
               return;
            }
         }

      }
   }

   private void enterFight() {
      this.loadGame();
      this.clearCommands();
      this.inPickMode = 0;
      // Stepping the stage down and then up leaves currentStage where it was, but recomputes alarm
      // into the visible window. Example: at stage 0 it wraps to the last stage and then back to 0
      // with alarm 0. inPickMode must be 0 first, or both calls are ignored.
      this.handleAction(0);
      this.handleAction(1);
      this.setState(12, 2);
      this.currentEvent = -1;
      this.alertLevel = -1;
      GameData.fightText = this.readTextLines("/data/task/fight1.xtx");
   }

   private void exitFight() {
      GameData.fightText = null;
      this.initSprites();
   }

   private void handleAction(int action) {
      if(this.inPickMode == 0) {
         switch(action) {
         case 0:
            --this.currentStage;
            if(this.currentStage < 0) {
               this.currentStage = (byte)(GameData.stages.length - 1);
               this.alarm = (byte)(GameData.stages.length - this.difficulty);
            } else if(this.alarm > this.currentStage) {
               this.alarm = this.currentStage;
            }
            break;
         case 1:
            ++this.currentStage;
            if(this.currentStage >= GameData.stages.length) {
               this.currentStage = 0;
               this.alarm = 0;
            } else if(this.alarm < this.currentStage - this.difficulty + 1) {
               this.alarm = (byte)(this.currentStage - this.difficulty + 1);
            }
         case 2:
         case 3:
         default:
            break;
         case 4:
         case 5:
            // A stage with a negative clearedStages entry is locked. Choosing it only queues
            // command 9.
            if(this.clearedStages[this.currentStage] < 0) {
               this.enqueueCommand(9);
               return;
            }

            this.inPickMode = 1;
            this.pickList = (byte[])null;
            this.pickList = new byte[GameData.stageTaskRanges[this.currentStage * 2 + 1]];

            for(int i = 0; i < this.pickList.length; ++i) {
               // pickList lists consecutive task ids. Example: range start 12 with count 3 gives
               // {12, 13, 14}.
               this.pickList[i] = (byte)(GameData.stageTaskRanges[this.currentStage * 2] + i);
            }

            this.chosenUnit = this.stageTimes[this.currentStage];
            this.selectedIndex = 50;
            return;
         case 6:
            this.exitFight();
         }
      } else {
         switch(action) {
         case 4:
         case 5:
            this.activeFlag = 0;
            this.beginTurn();
            this.setStage(1);
            this.ammo = 0;
            return;
         case 6:
            this.inPickMode = 0;
         default:
            return;
         }
      }

   }

   private void beginTurn() {
      // Clamps the saved choice to the list. Choosing the last entry sets fireCount2. Example:
      // list length 3 and chosenUnit 5 become 2, with fireCount2 1.
      if(this.chosenUnit >= this.pickList.length - 1) {
         this.fireCount2 = 1;
         this.chosenUnit = (byte)(this.pickList.length - 1);
      } else {
         this.fireCount2 = 0;
      }

      this.exitTimer = 0;
      this.atkBoost = this.pickList[this.chosenUnit];
      this.selectTask(this.currentStage, this.chosenUnit);
      this.alertLevel = 0;
      this.cursorMode = -1;
      this.canRepeat = false;
      this.currentIndex = -1;
      this.resetTimer(0);
      this.resetTimers();
      this.resetActors();
      this.player.setColor(this.colorIndex);
      this.defendDir = -1;
      this.startX2 = GameData.startValues[7];
      this.startY2 = GameData.startValues[8];
      this.player.x = GameData.startValues[7];
      this.player.y = GameData.startValues[8];
      this.player.facing = (byte)GameData.startValues[9];
   }

   private void selectTask(int stage, int unit) {
      // The delay grows with the stage: stage 0 gives 1.
      this.inputDelay = stage + 1;
      this.setDelay(this.inputDelay);
      // taskRanges entries are 3 wide, indexed by task id, not by position in pickList.
      int rangePos = this.pickList[unit] * 3;
      this.resetActors();
      this.applyDropCount(this.dropCount);
      this.currentEvent = GameData.taskRanges[rangePos];
      // goalFrame is the range start plus its length. Example: start 40 and length 6 give 46.
      this.goalFrame = GameData.taskRanges[rangePos] + GameData.taskRanges[rangePos + 1];
   }

   private void loadTask() {
      this.ammo = 0;
      this.pendingMission = this.currentEvent;
      // With alertLevel 2 the task data already loaded is kept and only the text is reread.
      if(this.alertLevel != 2) {
         this.loadTaskData();
      }

      GameData.taskText = this.readTextLines("/data/task/task" + padIndex(this.currentEvent) + ".xtx");
      if(this.alertLevel == 1) {
         this.evaluateScript();
      }

      // heroState is 1 for alertLevel 2, 2 for alertLevel 1 or 3, and 0 otherwise.
      this.heroState = 0;
      if(this.alertLevel == 2) {
         this.heroState = 1;
      }

      if(this.alertLevel == 1 || this.alertLevel == 3) {
         this.heroState = 2;
      }

      this.setState(10, 2);
   }

   // Zero-pads an index to three digits for task file names.
   private static String padIndex(int index) {
      // Example: 7 becomes "007" and 42 becomes "042". Indexes of 100 or more are used unpadded.
      if(index < 10) {
         return "00" + String.valueOf(index);
      } else {
         return index >= 10 && index < 100?"0" + String.valueOf(index):String.valueOf(index);
      }
   }

   private void pickTarget() {
      this.setState(22, 2);
      if(this.alertLevel == 1) {
         this.enqueueCommand(10);
         // Events 5 and 134 switch on boss mode and queue command 11 after command 10.
         if(this.currentEvent == 5 || this.currentEvent == 134) {
            this.bossMode = 1;
            this.applyBonus();
            this.enqueueCommand(11);
         }
      }

      if(this.indexOfTrack(this.currentSide) >= 0) {
         // targetId is taken from the entry just after the matching track position in this event's
         // list.
         this.targetId = (byte)GameData.eventTargets[this.currentEvent][this.indexOfTrack(this.currentSide) + 1];
      } else {
         this.targetId = -1;
      }

   }

   // Task entries are 4 shorts wide; conditions are rows of 3 shorts.
   private void loadTaskData() {
      this.comboTimer = 0;
      this.canRepeat = false;
      this.currentIndex = -1;
      short[] tasks = this.loadShortResource("/data/task/task.data");
      short[] conditions = this.loadShortResource("/data/task/condition.data");
      this.counters = (int[])null;
      this.levelRecords = (int[])null;
      this.counters = new int[18];
      this.levelRecords = new int[18];
      // Counters start at -1, while levelRecords stay at 0.
      fillInts(this.counters, -1);
      this.collisionMap = (short[][])null;
      // A task entry supplies its first condition row at +1, the row count at +2 and lastHitId at
      // +3. Example: first 10 with count 2 copies conditions[30..35].
      this.collisionMap = new short[tasks[this.currentEvent * 4 + 2]][3];
      int firstCondition = tasks[this.currentEvent * 4 + 1];

      for(int row = 0; row < this.collisionMap.length; ++row) {
         for(int col = 0; col < this.collisionMap[row].length; ++col) {
            this.collisionMap[row][col] = conditions[(firstCondition + row) * 3 + col];
         }
      }

      this.lastHitId = tasks[this.currentEvent * 4 + 3];
      this.updateMenuFlags();
      this.resetScript();
      this.buildFlags();
      this.game.collectGarbage();
   }
}
