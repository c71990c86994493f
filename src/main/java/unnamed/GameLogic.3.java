package unnamed;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Central game controller: holds the state machine, menus, hero input, inventory slots, stage
 * progression and music. Most handlers switch screens through setState, which ignores requests
 * while a transition is running.
 */
public final class GameLogic {
    public GameScreen screen;
    public int stateTick = -1;
    public int lastKey = -1;
    public int heldKey = -1;
    public int width;
    public int height;
    public int halfWidth;
    public int keyCode = 0;
    public boolean firstRun = true;
    public byte state = 0;
    public byte previousState = -1;
    public byte pendingState = -1;
    public byte returnState = -1;
    public int focusIndex = -1;
    public int frameCount = 0;
    public int tickCount = 0;
    public int timeCount = 0;
    public byte loadStep = 0;
    public int loadProgress = 0;
    public byte gameMode = 0;
    public int messageTimer = 0;
    public int messageX = 0;
    public int messageY = 0;
    public int scrollOffset = 0;
    public int scrollLimit = 0;
    public int flashTimer = 0;
    public int fadeLevel = 0;
    public int transitionPhase = 0;
    public int transitionTick = 0;
    private InputStream resourceStream = null;
    public int introTick = 0;
    public int messageId = -1;
    public boolean paused = false;
    public boolean controlsEnabled = false;
    public boolean gameInProgress = false;
    /**
     * Main menu entries are state ids, except -1, which exits the application. The cursor shows at
     * most four rows, so this list scrolls.
     */
    private byte[] mainMenuItems = {5, 22, 6, 7, 16, 8, -1};
    public byte mainMenuIndex = 0;
    public byte mainMenuCursor = 0;
    public byte mainMenuScroll = 0;
    public byte mainMenuFlag = 0;
    /**
     * Pause menu entries: 3 restarts, 34 opens the guide, and the rest are state ids. The back key
     * always goes to entry 1.
     */
    private byte[] pauseMenuItems = {34, 22, 6, 3};
    public byte pauseMenuIndex = 0;
    public Actor hero = null;
    /**
     * Indexed by hero.level, so levels must stay within 0..4.
     */
    public byte[] attackActions = {2, 2, 3, 4, 5};
    public byte[] skillActions = {0, 6, 7, 8, 9};
    public byte[] altSkillActions = {0, 6, 6, 6, 6};
    public Sprite[] menuSprites = null;
    public Vector entities = new Vector<>();
    public boolean inputLocked = false;
    public byte savedKind = 3;
    public byte difficulty = 0;
    public short upTrigger = 0;
    public short downTrigger = 0;
    public byte climbDirection = 0;
    public short cameraX = 0;
    public short cameraY = 0;
    public byte pendingItem = -1;
    public byte itemCount = 0;
    public short cameraTicks = 0;
    public byte shopSize = 6;
    public byte shopCursor = -1;
    public byte shopTarget = -1;
    public byte shopPage = -1;
    public byte activeDialog = -1;
    public byte shopMode = 0;
    public int bonusPoints = 0;
    private byte hintStep = 0;
    public byte menuRequested = 0;
    public byte subState = 0;
    public byte choiceCount = 1;
    public byte resultType = 4;
    public byte resultStep = 0;
    public int resultValue = -1;
    public boolean hintShown = false;
    private byte startMode = 0;
    public int settingsIndex = 0;
    public byte introStep = 0;
    public byte[] initialFlags = {1, 2, 3, 4, 5, 9, 10, 11, 17, 18, 19, 28, 36};
    private byte lastFacing = 0;
    /**
     * Per category (0 weapon, 1 armor, 2 charm), the slot that storeItem writes into.
     */
    public byte[] equippedSlots = {0, 0, 0};
    public byte visibleRows = 5;
    public byte slotCount = 10;
    public byte rankIndex = 0;
    public byte selectedSlot = -1;
    /**
     * findFreeSlot treats an id of -1 as empty. A new array holds zeros, so slots only count as
     * free once they are set to -1.
     */
    public byte[] weaponIds = new byte[10];
    public byte[] weaponGrades = new byte[10];
    public int[] weaponValues = new int[10];
    public int[] weaponStats = new int[10];
    public byte[] armorIds = new byte[10];
    public byte[] armorGrades = new byte[10];
    public int[] armorValues = new int[10];
    public int[] armorStats = new int[10];
    public int[] armorExtras = new int[10];
    public byte[] charmIds = new byte[10];
    public byte[] charmGrades = new byte[10];
    public int[] charmValues = new int[10];
    public int[] charmStats = new int[10];
    public int[] charmExtras = new int[10];
    public byte equippedWeapon = -1;
    public byte equippedArmor = -1;
    public byte equippedCharm = -1;
    public byte levelReached = 0;
    public byte mapId = 0;
    public short spawnX = 0;
    public short spawnY = 0;
    private byte stageCleared = 0;
    private int loadGroup = 0;
    public byte eventStage = -1;
    public int progress = -1;
    public int progressGoal = 0;
    public int[] eventData = null;
    public int[] eventExtra = null;
    public byte reloadPending = -1;
    public byte skipSteps = -1;
    public byte extraSteps = -1;
    public int reward = -1;
    public short[][] eventTable = (short[][]) null;
    public int[] stats = new int[10];
    public int hitTotal = 0;
    public int hitPercent = 0;
    public byte continueMode = 0;
    public byte altKind = 0;
    private int progressStart = 0;
    public int roundCount = 0;
    public byte bossPhase = 0;
    public short[][] interactTable = (short[][]) null;
    public byte interactIndex = -1;
    public boolean interacting;
    public byte itemFlag;
    public byte itemCategory;
    public byte itemId;
    public byte itemGrade;
    public int itemValue;
    public int itemStat;
    public int itemExtra;
    public byte menuStyle;
    public byte[] charmLocks;
    public byte[] musicTracks;
    public byte currentTrack;
    private Player player;
    public boolean soundOn;
    public int volume;
    private VolumeControl volumeControl;
    public boolean fullRedraw;
    public byte[] fullRedrawStates;
    private byte pauseTick;
    public int[] tutorialFlags;

    /**
     * Copies the pending item into the slot chosen by equippedSlots[category] and clears itemId.
     * It refuses to overwrite the equipped slot. Weapons carry no extra value. An unknown category
     * stores nothing but still returns true.
     */
    private boolean storeItem(int category) {
        byte slot = equippedSlots[category];
        switch (category) {
            case 0:
                if (slot == equippedWeapon) {
                    showMessage(32);
                    return false;
                }
                weaponIds[slot] = itemId;
                weaponGrades[slot] = itemGrade;
                weaponValues[slot] = itemValue;
                weaponStats[slot] = itemStat;
                itemId = -1;
                break;
            case 1:
                if (slot == equippedArmor) {
                    showMessage(32);
                    return false;
                }
                armorIds[slot] = itemId;
                armorGrades[slot] = itemGrade;
                armorValues[slot] = itemValue;
                armorStats[slot] = itemStat;
                armorExtras[slot] = itemExtra;
                itemId = -1;
                break;
            case 2:
                if (slot == equippedCharm) {
                    showMessage(32);
                    return false;
                }
                charmIds[slot] = itemId;
                charmGrades[slot] = itemGrade;
                charmValues[slot] = itemValue;
                charmStats[slot] = itemStat;
                charmExtras[slot] = itemExtra;
                itemId = -1;
                break;
            default:
                break;
        }
        return true;
    }

    private void openInventory() {
        setState(21, 2);
    }

    private void onBackKey(int key) {
        if (key == 4 || key == 5) {
            setState(returnState, 2);
        }
    }

    private void onRetryKey(int key) {
        if (key == 6) {
            restartStage();
            subState = 0;
        }
    }

    /**
     * Reloads the current stage. gameMode is read before loading, so the final branch uses the
     * mode the restart began in.
     */
    private void restartStage() {
        pauseTick = 0;
        byte kind = hero.kind;
        byte mode = this.gameMode;
        if (this.gameMode == 1) {
            kind = altKind;
        }
        // Example: roundCount 25 records 24 in stats[4] and adds 4 bonus points for the rounds
        // beyond 20.
        if (this.gameMode == 7) {
            stats[4] = roundCount - 1;
            if (roundCount - 1 > 20) {
                bonusPoints += roundCount - 21;
            }
        }
        loadResources(loadGroup);
        mapId = nextMapId();
        placeHero(kind, spawnX, spawnY, 0);
        progress = progressStart;
        reloadPending = 0;
        eventStage = 0;
        loadMap(mapId);
        hero.action = 0;
        hero.frame = 0;
        cameraX = 0;
        cameraY = 0;
        cameraTicks = 0;
        // Modes 1 and 7 restart through beginPhase. Other modes return straight to state 22.
        if (mode != 1 && mode != 7) {
            setState(22, 2);
            return;
        }
        beginPhase(1);
    }

    private void onHelpKey(int key) {
        if (key == 6) {
            setState(27, 2);
        }
    }

    /**
     * Up and down wrap around. The cursor y is 90 + index * 50, so index 2 draws at y 190.
     */
    private void onPauseMenuKey(int key) {
        if (key == 0) {
            if (--pauseMenuIndex < 0) {
                pauseMenuIndex = (byte) (pauseMenuItems.length - 1);
            }
            menuSprites[0].setup(27, 0, halfWidth, 90 + pauseMenuIndex * 50, -1, 0, 1);
            return;
        }
        if (key == 1) {
            if (++pauseMenuIndex >= pauseMenuItems.length) {
                pauseMenuIndex = 0;
            }
            menuSprites[0].setup(27, 0, halfWidth, 90 + pauseMenuIndex * 50, -1, 0, 1);
            return;
        }
        if (key != 5 && key != 4) {
            if (key == 6) {
                setState(pauseMenuItems[1], 2);
            }
            return;
        }
        switch (pauseMenuItems[pauseMenuIndex]) {
            case 3:
                prepareRestart();
                gameInProgress = true;
                beginPhase(2);
                pauseTick = 0;
                return;
            case 34:
                showGuide();
                return;
            default:
                setState(pauseMenuItems[pauseMenuIndex], 2);
                return;
        }
    }

    private void onGameKey(int key) {
        switch (key) {
            case 5:
                if (choiceCount > 0) {
                    confirmChoice();
                    return;
                }
                break;
            case 6:
                if (choiceCount > 0) {
                    cancelChoice();
                    return;
                }
                break;
            case 10:
                return;
            // Toggles between a kind and kind + 3 using hero.mode. It needs an equipped, unlocked
            // charm, is blocked in mode 1, and is blocked when hero.state is above 1.
            case 12:
                if (gameMode == 1) {
                    return;
                }
                if (hero.state > 1) {
                    return;
                }
                if (equippedCharm < 0) {
                    showMessage(24);
                    return;
                }
                if (equippedCharm >= 0 && charmLocks[equippedCharm] != 0) {
                    showMessage(24);
                    return;
                }
                if (hero.mode == 0) {
                    placeHero(savedKind - 3, hero.x, hero.y, 1);
                    return;
                }
                placeHero(hero.kind + 3, hero.x, hero.y, 1);
                return;
            case 14:
                if (tutorialFlags[4] == 0 && canShowGuide()) {
                    showGuide();
                }
                break;
            default:
                break;
        }
    }

    private void showResults() {
        openResults();
    }

    private void openResults() {
        setState(31, 2);
        resultValue = -1;
        resultType = 4;
    }

    /**
     * A non-negative reward is an item id. A negative reward is a value, stored as a positive
     * resultValue.
     */
    private void onRewardKey(int key) {
        if (key == 5 || key == 4) {
            eventStage = 0;
            eventData = null;
            eventExtra = null;
            eventTable = (short[][]) null;
            itemValue = 0;
            if (reward >= 0) {
                prepareItem(reward);
                resultStep = 2;
                showSummary();
                resultType = 2;
                return;
            }
            resultValue = -reward;
            if (bonusPoints > 0) {
                resultType = 3;
                resultStep = 0;
                showSummary();
                return;
            }
            resultType = 0;
            advanceStage();
        }
    }

    /**
     * Ids 0-8 are weapons, 9-17 are armor and 18-26 are charms. The index is rebased per table, so
     * id 12 reads armor row 3. Weapons leave itemExtra as it was. This is only called with reward
     * >= 0.
     */
    private void prepareItem(int id) {
        this.itemId = (byte) id;
        int index = this.itemId;
        if (id < 9) {
            itemCategory = 0;
            itemStat = blend(GameData.weaponData[index * GameData.weaponStride + 1], GameData.weaponData[index * GameData.weaponStride + 2]);
            showWeaponInfo();
            return;
        }
        if (id >= 9 && id < 18) {
            index -= 9;
            itemStat = blend(GameData.armorData[index * GameData.armorStride + 1], GameData.armorData[index * GameData.armorStride + 2]);
            itemExtra = blend(GameData.armorData[index * GameData.armorStride + 3], GameData.armorData[index * GameData.armorStride + 4]);
            itemCategory = 1;
            showArmorInfo();
            return;
        }
        if (id >= 18 && id < 27) {
            index -= 18;
            itemCategory = 2;
            itemStat = blend(GameData.charmData[index * GameData.charmStride + 1], GameData.charmData[index * GameData.charmStride + 2]);
            itemExtra = blend(GameData.charmData[index * GameData.charmStride + 3], GameData.charmData[index * GameData.charmStride + 4]);
            showCharmInfo();
        }
    }

    /**
     * Points equippedSlots at a free slot only for the storeItem call, then restores the equipped
     * choice. If no slot is free, it shows the notice for category + 3 instead.
     */
    private void addItem() {
        byte slot;
        if ((slot = (byte) findFreeSlot(itemCategory)) == -1) {
            showFullNotice(itemCategory + 3);
            return;
        }
        byte current = equippedSlots[itemCategory];
        equippedSlots[itemCategory] = slot;
        storeItem(itemCategory);
        equippedSlots[itemCategory] = current;
    }

    // Value 40% of the way from low to high.
    private static int blend(int low, int high) {
        return low + (high - low) * 40 / 100;
    }

    private int findFreeSlot(int category) {
        switch (category) {
            case 0:
                return indexOf(weaponIds, -1);
            case 1:
                return indexOf(armorIds, -1);
            case 2:
                return indexOf(charmIds, -1);
            default:
                return -1;
        }
    }

    private static int indexOf(byte[] values, int value) {
        for (int i1 = 0; i1 < values.length; i1++) {
            if (values[i1] == value) {
                return i1;
            }
        }
        return -1;
    }

    /**
     * Progress restarts from progressStart and then moves by skipSteps, by extraSteps, or by 1.
     * Both step counts are single-use and reset to -1.
     */
    private void advanceStage() {
        progress = progressStart;
        clearEvents();
        // Skipping returns before the map reload and the hint check.
        if (skipSteps > 0) {
            progress += skipSteps;
            skipSteps = -1;
            setState(22, 2);
            return;
        }
        if (extraSteps > 0) {
            progress += extraSteps;
            extraSteps = -1;
        } else {
            progress++;
        }
        if (progress == progressGoal) {
            // hero.hp must be non-zero here, or the division throws.
            hitPercent = hitTotal * 100 / hero.hp;
            stageCleared = 1;
            rankIndex = 0;
        }
        if (reloadPending > 0) {
            reloadPending = -1;
            // kind is captured before hero.kind is overwritten in mode 1, so placeHero receives
            // the earlier kind.
            byte kind = hero.kind;
            if (gameMode == 1) {
                hero.kind = altKind;
            }
            if (eventStage == 3) {
                eventStage = 0;
            }
            loadResources(loadGroup);
            mapId = nextMapId();
            placeHero(kind, spawnX, spawnY, 0);
            loadMap(mapId);
            // With continueMode 0, the stage goes back to phase 1 and progress is reset again,
            // bypassing the hint.
            if (continueMode == 0) {
                beginPhase(1);
                progress = progressStart;
                return;
            }
            reward = -1;
        } else {
            mapId = nextMapId();
            loadMap(mapId);
            placeHero(hero.kind, spawnX, spawnY, 0);
            hero.x = spawnX;
            hero.y = spawnY;
        }
        // hintShown holds back the tip for the next advance only. It is cleared below on the
        // following pass.
        if (tutorialFlags[3] == 0 && !hintShown) {
            if (levelReached >= 18) {
                showTip(3);
                hintShown = true;
                return;
            }
            setState(22, 2);
            return;
        }
        setState(22, 2);
        hintShown = false;
    }

    /**
     * Index moves clamp rather than wrap. Cursor is the visible row (0..3) and scroll = index -
     * cursor. Example: index 5 with cursor 3 gives scroll 2.
     */
    private void onMainMenuKey(int key) {
        if (inputLocked) {
            return;
        }
        switch (key) {
            case 0:
                if (--mainMenuIndex < 0) {
                    mainMenuIndex = 0;
                }
                mainMenuCursor--;
                if (mainMenuCursor < 0) {
                    mainMenuCursor = 0;
                    if (mainMenuScroll != mainMenuIndex - mainMenuCursor) {
                        mainMenuScroll = (byte) (mainMenuIndex - mainMenuCursor);
                        scrollMenu(0, -5);
                    }
                }
                menuSprites[0].setup(27, 0, halfWidth, 90 + mainMenuCursor * 50, -1, 0, 1);
                return;
            case 1:
                if (++mainMenuIndex >= mainMenuItems.length) {
                    mainMenuIndex = (byte) (mainMenuItems.length - 1);
                }
                mainMenuCursor++;
                if (mainMenuCursor > 3) {
                    mainMenuCursor = 3;
                    if (mainMenuScroll != mainMenuIndex - mainMenuCursor) {
                        mainMenuScroll = (byte) (mainMenuIndex - mainMenuCursor);
                        scrollMenu(0, 5);
                    }
                }
                menuSprites[0].setup(27, 0, halfWidth, 90 + mainMenuCursor * 50, -1, 0, 1);
                return;
            case 4:
            case 5:
                switch (mainMenuItems[mainMenuIndex]) {
                    case -1:
                        screen.exit();
                        return;
                    case 5:
                        if (!gameInProgress) {
                            startMode = 1;
                            setState(mainMenuItems[mainMenuIndex], 2);
                            setState(5, 2);
                            introTick = 0;
                            startLoading(4);
                            return;
                        }
                        gameInProgress = true;
                        setState(5, 2);
                        return;
                    case 7:
                        showCredits();
                        return;
                    case 22:
                        // The tutorial tip takes priority over resuming. Message 0 appears when
                        // there is no game to continue.
                        if (tutorialFlags[0] == 0 && progress >= 0) {
                            showTip(0);
                            return;
                        }
                        if (!gameInProgress) {
                            showMessage(0);
                            return;
                        }
                        startMode = 0;
                        resumeGame();
                        return;
                    default:
                        setState(mainMenuItems[mainMenuIndex], 2);
                        return;
                }
            case 6:
                // Mode 0 queues state 3 behind a transition instead of switching at once.
                setState(3, 0);
                break;
            default:
                break;
        }
    }

    private void onTitleKey(int key) {
        if (key == 4) {
            resetMainMenu();
            openMainMenu();
        }
    }

    private void openMainMenu() {
        screen.setMode(0);
        setState(4, 2);
        menuSprites = new Sprite[3];
        for (int i = 0; i < menuSprites.length; i++) {
            menuSprites[i] = new Sprite();
        }
        menuSprites[0].setup(27, 0, halfWidth, 90 + mainMenuCursor * 50, -1, 0, 1);
        // Sprite 0 is the moving cursor. Sprites 1 and 2 are fixed at y 50 and y 270.
        menuSprites[1].setup(27, 2, halfWidth, 50, -1, 0, 1);
        menuSprites[2].setup(27, 4, halfWidth, 270, -1, 0, 1);
    }

    /**
     * When a game is in progress, the cursor starts on entry 1.
     */
    private void resetMainMenu() {
        mainMenuIndex = 0;
        mainMenuCursor = 0;
        if (gameInProgress) {
            mainMenuIndex = 1;
            mainMenuCursor = 1;
        }
        mainMenuScroll = 0;
        mainMenuFlag = 0;
    }

    private void onSoundPromptKey(int key) {
        if (introStep == 0) {
            if (key == 5 || key == 4) {
                // Accepting sets volume 4 (level 40 after the x10 scaling in loadMusic) and copies
                // track 3 into slot 2 before playing it.
                soundOn = true;
                volume = 4;
                startIntro();
                musicTracks[2] = musicTracks[3];
                currentTrack = musicTracks[2];
                loadMusic(currentTrack);
                playMusic();
                return;
            }
            if (key == 6) {
                volume = 0;
                soundOn = false;
                startIntro();
                return;
            }
        } else if (introStep > 1 && key == 14) {
            startGame();
        }
    }

    private void startIntro() {
        loadResources(1);
        introStep = 1;
        settingsIndex = 0;
        menuSprites = new Sprite[1];
        menuSprites[0] = new Sprite();
        menuSprites[0].setup(0, 34, 0, 0, -1, 0, 0);
    }

    /**
     * Writes state directly, bypassing setState's transition guard and previousState bookkeeping.
     */
    private void startGame() {
        for (int i = 0; i < initialFlags.length; i++) {
            resetFlag(initialFlags[i]);
        }
        stateTick = 0;
        state = 1;
        resetPlayer();
        resetInventory();
        resetProgress();
        screen.refresh();
    }

    // Mode 0 queues the state behind a transition; other modes switch at once.
    private void setState(int newState, int mode) {
        // Every request is dropped while a transition runs, including mode 2 calls.
        if (transitionPhase > 0) {
            return;
        }
        // Clears the key so the new state does not react to the key that opened it.
        keyCode = -1;
        if (mode == 0) {
            pendingState = (byte) newState;
            transitionTick = 0;
            transitionPhase = 1;
            return;
        }
        // State 9 is never recorded as previousState.
        if (state != 9) {
            previousState = state;
        }
        state = (byte) newState;
        stateTick = 0;
        if (contains(state, fullRedrawStates)) {
            fullRedraw = true;
        }
    }

    /**
     * Only acts at transition phase 2 and then moves the transition to phase 3. Leaving
     * returnState does not overwrite previousState.
     */
    private void applyPendingState() {
        if (transitionPhase == 2) {
            if (pendingState != state) {
                if (state != returnState) {
                    previousState = state;
                }
                state = pendingState;
            }
            transitionPhase = 3;
            stateTick = 0;
            if (contains(state, fullRedrawStates)) {
                fullRedraw = true;
            }
        }
    }

    private void loadMusic(int track) {
        // -1 stops the music. In silent mode nothing is loaded. Track 99 plays file 0.
        if (track == -1) {
            stopMusic();
            return;
        }
        if (!soundOn) {
            return;
        }
        try {
            if (track == 99) {
                track = 0;
            }
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream(new StringBuffer().append("/data/mid/").append(track).append(".mid").toString());
            // The old player is closed before the new one is created. If creation then fails,
            // player stays null and the exception is only printed.
            if (player != null) {
                player.close();
                player = null;
                screen.refresh();
            }
            player = Manager.createPlayer(resourceAsStream, "audio/midi");
            player.realize();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            // MMAPI volume levels run 0..100, so volume steps of 10 keep volume within 0..10.
            volumeControl.setLevel(volume * 10);
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    private void playMusic() {
        try {
            if (soundOn) {
                // -1 loops without end. Any failure, including a null player, is silently ignored.
                player.setLoopCount(-1);
                player.start();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    private void handleInput() {
        // No input while the hero is dead or controls are disabled. Mode 1 uses the runner scheme.
        if (hero.hp > 0 && controlsEnabled) {
            if (gameMode != 1) {
                handleHeroKey(keyCode);
                return;
            }
            handleRunnerKey(keyCode);
            return;
        }
    }

    private void handleHeroKey(int key) {
        switch (key) {
            // -1 means no key; setState also writes it. The idle action depends on hero.state.
            case -1:
                if (hero.state == 2) {
                    hero.action = 15;
                    break;
                }
                if (hero.state == 3) {
                    hero.action = 16;
                    break;
                }
                if (hero.state == 4) {
                    hero.action = 17;
                    break;
                }
                hero.action = 0;
                break;
            case 0:
                hero.action = 1;
                hero.direction = 1;
                break;
            case 1:
                hero.action = 1;
                hero.direction = 3;
                break;
            case 2:
                lastFacing = hero.facing;
                if (hero.state <= 1) {
                    hero.facing = 1;
                }
                hero.action = 1;
                // Pressing the same direction again while charged in state 1 switches to kind 6
                // and saves the old kind. Turning around while in kind 6 restores the saved kind
                // with action 21.
                if (hero.mode == 0 && !interacting) {
                    if (lastFacing == 1) {
                        if (hero.kind != 6 && hero.state == 1 && hero.charge > 0) {
                            savedKind = hero.kind;
                            placeHero(6, hero.x, hero.y, 1);
                        }
                    } else if (hero.kind == 6) {
                        placeHero(savedKind, hero.x, hero.y, 1);
                        hero.facing = 0;
                        hero.action = 21;
                        break;
                    }
                }
                hero.direction = 0;
                break;
            case 3:
                lastFacing = hero.facing;
                if (hero.state <= 1) {
                    hero.facing = 0;
                }
                hero.action = 1;
                if (hero.mode == 0 && !interacting) {
                    if (lastFacing == 0) {
                        if (hero.kind != 6 && hero.state == 1 && hero.charge > 0) {
                            savedKind = hero.kind;
                            placeHero(6, hero.x, hero.y, 1);
                        }
                    } else if (hero.kind == 6) {
                        placeHero(savedKind, hero.x, hero.y, 1);
                        hero.facing = 1;
                        hero.action = 21;
                        break;
                    }
                }
                hero.direction = 2;
                break;
            case 4:
                // Interaction takes priority over attacking and is blocked once the stage is
                // cleared.
                if (interacting && interactIndex >= 0 && stageCleared == 0) {
                    if (tutorialFlags[0] == 0 && progress >= 0) {
                        showTip(0);
                        return;
                    }
                    interact(interactTable[interactIndex][0]);
                    break;
                }
                hero.action = attackActions[hero.level];
                break;
            case 10:
                if (gameMode == 7) {
                    return;
                }
                menuRequested = 1;
                break;
            case 11:
                if (hero.state == 6) {
                    hero.action = 0;
                    return;
                }
                if (hero.kind <= 9) {
                    hero.action = skillActions[hero.level];
                } else {
                    hero.action = altSkillActions[hero.level];
                }
                // Action 6 needs skill energy; without it the hero idles.
                if (hero.action == 6 && !hasSkillEnergy()) {
                    hero.action = 0;
                }
                break;
            case 12:
            case 14:
                break;
            case 13:
                if (activeDialog >= 0) {
                    return;
                }
                if (hero.mode == 0 && hero.kind == 6) {
                    placeHero(savedKind, hero.x, hero.y, 1);
                }
                // A trigger value of 1000 marks a usable climb. Down is checked before up.
                if (downTrigger == 1000) {
                    hero.action = 11;
                    downTrigger = 0;
                    upTrigger = 0;
                    climbDirection = 2;
                    hero.state = 1;
                    alignActor(hero, -1);
                    break;
                }
                if (upTrigger == 1000) {
                    hero.action = 10;
                    upTrigger = downTrigger;
                    downTrigger = 0;
                    climbDirection = 1;
                    hero.state = 1;
                    alignActor(hero, -1);
                    break;
                }
                hero.action = 0;
                break;
            default:
                hero.action = 0;
                break;
        }
        // Keeps menuRequested only while key 10 repeats. The early returns above skip this reset.
        if (key != 10) {
            menuRequested = 0;
        }
    }

    /**
     * Every movement key pushes x forward: up and down by the full speed, left and right by half.
     * Example: speed 6 moves left or right by 3.
     */
    private void handleRunnerKey(int key) {
        switch (key) {
            case 0:
                if (hero.state <= 1) {
                    hero.x += hero.speed;
                }
                hero.action = 1;
                hero.direction = 1;
                return;
            case 1:
                if (hero.state <= 1) {
                    hero.x += hero.speed;
                }
                hero.action = 1;
                hero.direction = 3;
                return;
            case 2:
                hero.x += hero.speed >> 1;
                hero.action = 1;
                hero.direction = 0;
                return;
            case 3:
                hero.action = 1;
                hero.x += hero.speed >> 1;
                hero.direction = 2;
                return;
            case 4:
                hero.action = attackActions[hero.level];
                return;
            default:
                hero.action = 0;
                return;
        }
    }

    /**
     * Returns the first matching index, or -1. The result is a byte, so arrays are assumed to hold
     * at most 127 entries.
     */
    private static byte find(int value, byte[] values) {
        for (int i1 = 0; i1 < values.length; i1++) {
            if (value == values[i1]) {
                return (byte) i1;
            }
        }
        return -1;
    }
}
