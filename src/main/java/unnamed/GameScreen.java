/*
 * Draws every screen of the game on a full-screen MIDP canvas and drives the frame loop. The
 * constructor creates the GameLogic with a fixed 240x320 area and then starts a thread. That
 * thread's run loop calls game.update(), then repaint() and serviceRepaints(), and sleeps out the
 * rest of the frame. paint stores its Graphics in the graphics field and hands off to
 * game.render(), so the public draw methods, which read fields of game and draw through that
 * stored Graphics, only do useful work while a paint is in progress. Pictures are loaded from
 * packed resources into images, and each picture's rectangle table in spriteFrames gives the
 * regions that drawSpriteRegion and drawSpriteFrame cut from it. Key events are turned into small
 * action codes before they reach game.
 */
package unnamed;

import game.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that the canvas itself is the body of the frame-loop thread the
 * constructor starts.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Holds the game state that every draw method reads; the constructor builds it with a
     * reference back to this screen.
     */
    public GameLogic game;
    public GameMIDlet midlet;
    /**
     * Frame budget in milliseconds. The 160 set here never paces a frame, because run overwrites
     * it with 60 (or 150 during slow motion) at the top of every iteration.
     */
    public int frameDelay = 160;
    /**
     * Logical size copied from game in the constructor rather than read from the canvas, so all
     * layout in this class uses the fixed 240x320 passed there.
     */
    public int screenWidth, screenHeight;
    public int centerX, centerY;
    /**
     * Graphics of the paint in progress; it stays null until the first paint. Methods that
     * dereference it work only when called from inside paint, which is why drawLogo, drawLoading
     * and drawEndingArt return early while it is null.
     */
    public Graphics graphics;
    public Font font;
    /**
     * One slot per picture id, 45 in all. A slot holds either several decoded frames or a single
     * sheet at index 0 whose sub-rectangles come from spriteFrames; null means the picture is not
     * loaded.
     */
    public Image[][] images = null;
    /**
     * Picture ids handed to game as its loading list. The length of this array is also the
     * denominator of the percentage shown by drawLoading.
     */
    public int[] preloadImageIds = { 37, 38, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 23,
            25, 24, 26, 27, 33, 34, 35, 36, 39, 40, 42, 43, 44, 41 };
    /**
     * Indexed by facing (row 0 or 1). Column 0 is XORed into a piece's transform and column 2
     * multiplies its x offset. Facing 0 keeps the transform and adds the offset (x - dx * -1).
     * Facing 1 XORs in 2, which under the MIDP Sprite transform codes swaps each transform with
     * its mirrored partner, and subtracts the offset.
     */
    private short[][] facingFlips = { { 0, 20, -1 }, { 2, 24, 1 } };
    /**
     * Identity map from a stored transform code to the value passed to drawRegion; codes 0 to 7
     * are the MIDP Sprite transform constants.
     */
    public int[] pieceTransforms = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /**
     * Anchor for each facing and piece transform code, as MIDP anchor flags (20 top-left, 36
     * bottom-left, 24 top-right, 40 bottom-right). Row 1 swaps each left anchor for its right
     * counterpart, so a mirrored piece hangs off the opposite edge of its computed x.
     */
    private int[][] pieceAnchors = { { 20, 36, 24, 40, 20, 36, 24, 40 }, { 24, 40, 20, 36, 24, 40, 20, 36 } };
    /**
     * Once stop() sets this, the run loop ends after finishing its current frame.
     */
    public boolean stopped = false;
    // 颜色/提示色
    private int textColor = 16771001;
    /**
     * Color for menu entries that are not under the cursor and for empty-slot notices.
     */
    private int dimTextColor = 13745819;
    private int tickerColor = 13745819;
    /**
     * Grey used for locked chapters and phases, and for the first costume-menu entry when
     * game.isReadyToAdvance() is true.
     */
    private int lockedTextColor = 8947848;
    /**
     * Fill that drawUiLayout(0) paints behind most menu screens.
     */
    private int backgroundColor = 1189162;
    /**
     * Color of the "press a key to continue" prompts on story, dialog and notice screens.
     */
    private int promptColor = 8278783;
    private int red = 16711680;
    private Image logoImage;
    /**
     * Offsets cycled by flags % 4, so the page and scroll arrows pulse by 1 to 3 pixels each
     * frame.
     */
    private byte[] bounce;
    /**
     * Scratch values used only inside drawMapLayer. Because they are fields rather than locals,
     * two overlapping drawMapLayer calls would share them.
     */
    private int rangeStart, rangeEnd, entry, x1, x2, y1, y2;
    /**
     * Sprite frame for each of the 30 transition cells; -1 marks a cell whose frame and position
     * have not yet been chosen in the current transition.
     */
    private byte[] cellFrames;
    /**
     * Reveal order of the 30 cells of a 5-column, 6-row grid, where cell j is in column j % 5 and
     * row j / 5. It walks the outer ring clockwise from the top-left corner and winds inward,
     * ending at cells 12 and 17 in the middle.
     */
    private final byte[] spiralOrder;
    private byte transitionVariant;
    /**
     * Highest spiral position drawn on each transition frame: frame 1 shows positions 0 and 1,
     * frame 5 shows 0 to 9, and frame 16 shows all 30 (0 to 29). The length of this array, 17, is
     * also the frame on which drawFadeFrame draws the final full grid.
     */
    private final byte[] stepCounts;
    /**
     * Top-left x,y pair for each cell, filled in the first time that cell is revealed.
     */
    private short[] cellPos;
    /**
     * Scratch state of drawSpriteFrame: the transform of the piece being drawn and the offset of
     * that piece's five-entry record.
     */
    public int currentTransform, pieceOffset;
    /**
     * One triple per icon drawIcon can place: a picture-39 frame, an x offset and a y offset. Icon
     * i uses entries 3i to 3i+2, so only icons 0 to 4 exist.
     */
    private byte[] iconOffsets;
    public String[] chapterNames;
    /**
     * Off-screen map image that buildIconStrip builds and drawMapPanel draws. It is null until
     * built, so drawMapPanel needs buildIconStrip to have run first.
     */
    private Image iconStrip;
    /**
     * For each picture id, a table of source rectangles: entry [frame] holds x, y, width and
     * height, in the order drawRegion takes them. game.loadOtherMap fills it when loadPicture
     * loads a single-sheet picture.
     */
    public short[][][] spriteFrames;

    /**
     * Fills the tables, creates the game logic and starts the frame thread last, so run never sees
     * a half-initialised screen.
     */
    public GameScreen(GameMIDlet midlet, String languageDat) {
        byte[] shakeOffsets = { -2, 2, 0, 0 };
        String[] equipTabs = { "V\u0169 kh\u00ed", " \u00c1o gi\u00e1p", "Ng\u1ef1a" };
        String[] speedNames = { "T\u1ed1c \u0111\u1ed9 ch\u1eadm", "T\u1ed1c \u0111\u1ed9 b\u00ecnh th\u01b0\u1eddng",
                "T\u1ed1c \u0111\u1ed9 nhanh" };
        this.logoImage = null;
        this.bounce = new byte[] { 1, 2, 3, 2 };
        this.rangeStart = this.rangeEnd = this.entry = this.x1 = this.x2 = this.y1 = this.y2 = 0;
        this.cellFrames = new byte[30];
        this.spiralOrder = new byte[] { 0, 1, 2, 3, 4, 9, 14, 19, 24, 29, 28, 27, 26, 25, 20, 15, 10, 5, 6, 7, 8, 13,
                18, 23, 22, 21, 16, 11, 12, 17 };
        this.transitionVariant = 0;
        this.stepCounts = new byte[] { 0, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 23, 25, 27, 28, 29 };
        this.cellPos = new short[60];
        this.currentTransform = 0;
        this.pieceOffset = 0;
        this.iconOffsets = (new byte[] { 4, 0, 0, 3, 0, 0, 2, -1, -3, 5, -2, -2, 6, -1, -7 });
        this.chapterNames = new String[] { "Chi\u1ebfn d\u1ecbch 1", "Chi\u1ebfn d\u1ecbch 2", "Chi\u1ebfn d\u1ecbch 3",
                "Chi\u1ebfn d\u1ecbch 4", "Chi\u1ebfn d\u1ecbch 5", "Chi\u1ebfn d\u1ecbch 6", "Chi\u1ebfn d\u1ecbch 7",
                "Chi\u1ebfn d\u1ecbch 8" };
        this.iconStrip = null;
        this.spriteFrames = new short[45][][];
        // Full-screen mode gives the whole display to paint, with no platform soft-key labels.
        this.setFullScreenMode(true);
        this.images = (new Image[45][]);
        this.midlet = midlet;
        // The game receives this screen and a fixed 240x320 area. The screen then copies the size
        // and centre back from the game, so both sides work with the same numbers.
        this.game = new GameLogic(this, 240, 320, this.midlet);
        this.screenWidth = this.game.width;
        this.screenHeight = this.game.height;
        this.centerX = this.game.halfWidth;
        this.centerY = this.game.halfHeight;
        // The array is shared by reference, not copied, so game and drawLoading read the same
        // preload list.
        this.game.loadingPictureIds = this.preloadImageIds;
        (new Thread(this)).start();
    }

    /**
     * Frame loop on its own thread: update, paint synchronously, then sleep to fill the frame
     * budget.
     */
    public final void run() {
        try {
            long start = 0;

            while (!this.stopped) {
                // The budget is reset every frame to 60 ms, or 150 ms while game.slowMotion is
                // positive, which slows the whole game rather than a single animation.
                frameDelay = 60;
                start = System.currentTimeMillis();
                if (this.game.slowMotion > 0) {
                    frameDelay = 150;
                }
                this.game.update();
                this.repaint();
                // serviceRepaints blocks until the pending paint has finished, so the next update
                // never starts while render is still drawing the previous state.
                this.serviceRepaints();
                // Sleeps only the part of the budget not already spent. With a 60 ms budget, a 22
                // ms frame sleeps 38 ms; a 75 ms frame does not sleep at all, and the lost time is
                // never made up.
                long elapsed = System.currentTimeMillis() - start;
                if (elapsed < this.frameDelay) {
                    Thread.sleep(this.frameDelay - elapsed);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        // Runs on the loop thread after the loop ends: playback is stopped before the MIDlet
        // quits.
        this.game.stopPlayer();
        GameMIDlet.quitApp();
    }

    /**
     * Entry point of every frame's drawing; everything the draw methods render reaches the screen
     * through the Graphics stored here.
     */
    public final void paint(Graphics g) {
        this.graphics = g;
        // The clip is reset each frame because several screens narrow it (main menu, ticker,
        // scrolling briefings), and a leftover clip would hide most of the next frame.
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // MIDP system face, plain style, small size. drawWrappedText, drawTicker and the label
        // helpers measure text with this same font.
        this.font = Font.getFont(0, 0, 8);
        this.graphics.setFont(this.font);
        this.game.render();
    }

    /**
     * Keys with no mapping reach game as action -1.
     */
    public final void keyPressed(int keyCode) {
        this.game.setKey(this.keyToAction(keyCode));
    }

    /**
     * Releases use the same mapping, so a press and its release always name the same action.
     */
    public final void keyReleased(int keyCode) {
        this.game.releaseKey(this.keyToAction(keyCode));
    }

    // soft keys and the directional pad report negative device key codes
    private int keyToAction(int keyCode) {
        // Negative codes are device keys with no MIDP constant. Keys 2, 8, 4, 6 and 5 map to the
        // same actions as codes -1, -2, -3, -4 and -5, so the keypad and those device keys drive
        // identical moves. Codes -6 and -7 give 5 and 6, the remaining digits and * and # give 10
        // to 16, and anything else gives -1.
        int action = -1;
        switch (keyCode) {
            case -7:
                action = 6;
                break;
            case -6:
                action = 5;
                break;
            case -5:
            case KEY_NUM5:
                action = 4;
                break;
            case -4:
                action = 3;
                break;
            case -3:
                action = 2;
                break;
            case -2:
                action = 1;
                break;
            case -1:
                action = 0;
                break;
            case KEY_POUND:
                action = 16;
                break;
            case KEY_STAR:
                action = 15;
                break;
            case KEY_NUM0:
                action = 14;
                break;
            case KEY_NUM1:
                action = 10;
                break;
            case KEY_NUM2:
                action = 0;
                break;
            case KEY_NUM3:
                action = 11;
                break;
            case KEY_NUM4:
                action = 2;
                break;
            case KEY_NUM6:
                action = 3;
                break;
            case KEY_NUM7:
                action = 12;
                break;
            case KEY_NUM8:
                action = 1;
                break;
            case KEY_NUM9:
                action = 13;
                break;
            default:
                break;
        }

        return action;
    }

    /**
     * Runs when the canvas leaves the screen. Unless the scene is 0, 1 or 9, the running scene is
     * saved in resumeScene, the game is switched to scene 9, and playback stops.
     */
    public final void hideNotify() {
        // Excluding scene 9 stops a second hide from overwriting resumeScene with 9 and losing the
        // scene to return to.
        if (this.game.currentScene != 0 && this.game.currentScene != 1 && this.game.currentScene != 9) {
            this.game.resumeScene = this.game.currentScene;
            this.game.currentScene = 9;
            this.game.stopPlayer();
        }

    }

    /**
     * Nothing is restored here; the game stays in scene 9 until its own logic leaves it.
     */
    public final void showNotify() {
    }

    private void fillBackground(int color) {
        this.fillRect(0, 0, this.screenWidth, this.screenHeight, color);
    }

    private void clearScreen() {
        this.fillRect(0, 0, this.screenWidth, this.screenHeight, 0);
    }

    /**
     * Leaves this color set on graphics, so a later bare drawString call draws in it unless that
     * call sets its own color.
     */
    private void fillRect(int x, int y, int width, int height, int color) {
        this.graphics.setColor(color);
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * Requests a collection and yields, so memory freed by dropping a picture can be reclaimed
     * before the next large load; unloadImage relies on this.
     */
    public final void collectGarbage() {
        Runtime.getRuntime().gc();
        Thread.yield();
    }

    private void drawText(String text, int x, int y, int anchor, int color) {
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Splash screen driven by game.flags.
     */
    public final void drawLogo() {
        if (this.graphics == null) {
            return;
        }
        // Runs whenever slot 0 is empty. Loading picture 32 here supplies frame 8, which
        // drawLoading draws around its bar.
        if (this.images[0] == null) {
            try {
                this.logoImage = Image.createImage("/logo.png");
            } catch (IOException err) {
                err.printStackTrace();
            }
            this.loadPicture(32);
        }
        // Below 40 the counter is pushed to 50 and the logo is drawn, so a first call at flags 0
        // jumps straight to 50. From 40 to 79 the logo is drawn again each frame, and from 80 on
        // nothing is drawn. Anchor 3 centres the image on the screen centre.
        if (this.game.flags < 40) {
            this.game.flags = 50;
            this.fillBackground(16777215);
            this.graphics.drawImage(this.logoImage, this.centerX, this.centerY, 3);
        } else if (this.game.flags < 80 && this.game.flags >= 40) {
            this.fillBackground(16777215);
            this.graphics.drawImage(this.logoImage, this.centerX, this.centerY, 3);
        }
    }

    /**
     * Percentage and bar for the picture preload, driven by game.flags.
     */
    public final void drawLoading() {
        int length = this.preloadImageIds.length;
        if (this.graphics == null) {
            return;
        }
        // Stops drawing once flags - 1 exceeds the list length, so the last frame drawn shows
        // 100%.
        if (this.game.flags - 1 > length) {
            return;
        }
        this.clearScreen();
        this.graphics.setColor(this.textColor);
        // The percentage is (flags - 1) * 100 / length; with 38 ids and flags 20 that is 1900 / 38
        // = 50%.
        this.graphics.drawString("Loading" + (this.game.flags - 1) * 100 / length + "%", this.centerX,
                this.screenHeight - 50, 33);
        this.fillRect(70, 80, 98, 103, 3746085);
        // The bar grows downward: its width stays 98 while its height is barWidth(flags - 1,
        // length, 103), so 19 of 38 gives 51 px. Frame 8 of picture 32 is then drawn over it at
        // the same corner.
        this.fillRect(70, 80, 98, barWidth(this.game.flags - 1, length, 103), 8457485);
        this.graphics.drawImage(this.images[32][8], 70, 80, 20);
    }

    /**
     * Opening sequence, one case per game.introStep. Steps 2 to 5 also shift game.offsetX by 10
     * every frame, from inside paint.
     */
    public final void drawBattleIntro() {
        this.clearScreen();
        int savedOffsetX = this.game.offsetX;
        int nx = 0;
        int ny = 0;
        switch (this.game.introStep) {
            case 0:
                // Step 0 frees picture 0 if it is loaded, then shows the question with its two
                // answers in the bottom corners (anchors 36 and 40).
                if (!this.isImageMissing(0)) {
                    this.unloadImage(0);
                }
                this.graphics.setColor(this.textColor);
                this.graphics.drawString("M\u00e3 Si\u00eau m\u1ed9t v\u1ecb v\u00f5 t\u01b0\u1edbng, m\u1ed9t chi\u1ebfn binh T\u00e2y L\u01b0\u01a1ng d\u0169ng m\u00e3nh n\u1ed5i danh trong l\u1ecbch s\u1eed th\u1eddi Tam Qu\u1ed1c",
                        this.centerX, this.centerY, 33);
                this.graphics.drawString("C\u00f3", 0, this.screenHeight - 3, 36);
                this.graphics.drawString("Kh\u00f4ng", this.screenWidth, this.screenHeight - 3, 40);
                break;
            case 1:
                // Step 1 repeats the loading bar of drawLoading, measuring introTicks against the
                // length of game.initSpriteIds.
                int loadCount = this.game.initSpriteIds.length;
                this.clearScreen();
                this.graphics.setColor(this.textColor);
                this.graphics.drawString("Loading" + (this.game.introTicks - 1) * 100 / loadCount + "%", this.centerX,
                        this.screenHeight - 50, 33);
                this.fillRect(70, 80, 98, 103, 3746085);
                this.fillRect(70, 80, 98, barWidth(this.game.introTicks - 1, loadCount, 103), 8457485);
                this.graphics.drawImage(this.images[32][8], 70, 80, 20);
                break;
            case 2:
            case 3:
                // The layer is drawn at the offset from before this frame's shift. The second
                // copy, 943 pixels further right, keeps the strip covered as it scrolls left.
                this.game.offsetX -= 10;
                this.drawMapLayer(28, 0, 6, savedOffsetX, 0);
                this.drawMapLayer(28, 0, 6, savedOffsetX + 943, 0);
                // The hero walks in from x = -30 at (centerX + 30) / 30 pixels per tick. With
                // centerX 120 that is 5 px, reaching 5 * 30 - 30 = 120 at tick 30, where step 2
                // holds it.
                nx = (this.centerX + 30) / 30 * this.game.introTicks - 30;
                if (this.game.introStep == 2 && this.game.introTicks > 30) {
                    nx = this.centerX;
                }

                if (this.game.introStep == 3) {
                    // Step 3 walks the hero on from the centre toward the right edge at the same 5
                    // px per tick.
                    nx = this.centerX + (this.centerX + 30) / 30 * this.game.introTicks;
                }

                this.drawSpriteFrame(this.game.uiSprites[0].frame(nx, 100));
                // The lower half is blacked out, so only the top half shows the scrolling scene.
                this.fillRect(0, this.centerY, this.screenWidth, this.centerY, 0);
                this.drawSpriteRegion(36, 0, this.centerX, this.screenHeight, 33);
                break;
            case 4:
            case 5:
                savedOffsetX = this.game.offsetX;
                this.game.offsetX += 10;
                // Steps 4 and 5 mirror the scene in the lower half. The layer scrolls right with
                // its second copy 943 px to the left, and the hero enters from x = 270, reaching
                // 270 - 150 = 120 at tick 30.
                this.drawMapLayer(28, 0, 6, savedOffsetX - 943, this.centerY);
                this.drawMapLayer(28, 0, 6, savedOffsetX, this.centerY);
                nx = this.screenWidth + 30 - (this.centerX + 30) / 30 * this.game.introTicks;
                ny = 100 + this.centerY;
                if (this.game.introStep == 4 && this.game.introTicks > 30) {
                    nx = this.centerX;
                }

                if (this.game.introStep == 5) {
                    nx = this.centerX - (this.centerX + 30) / 30 * this.game.introTicks;
                }

                this.drawSpriteFrame(this.game.uiSprites[0].frame(nx, ny));
                this.fillRect(0, 0, this.screenWidth, this.centerY, 0);

                // Eighteen regions of picture 36 scroll right 5 px per flags tick, each 50 px
                // behind the one before it.
                for (int i = 3; i < 21; ++i) {
                    this.drawSpriteRegion(36, i, this.game.flags * 5 - i * 50, 60, 20);
                }
                break;
            default:
                break;
        }

        // The skip hint appears only once the animated steps have begun.
        if (this.game.introStep > 1) {
            this.drawText("\u1ea4n ph\u00edm 0 \u0111\u1ec3 b\u1ecf qua", this.screenWidth, this.screenHeight - 2, 40,
                    16777215);
        }

    }

    /**
     * Title animation. Nothing is drawn before flags 15. Then layouts 9 to 17 play one per frame
     * (flags 15 shows layout 9, flags 23 shows layout 17). After that, layout 17 is held with a
     * blinking prompt and an outlined title.
     */
    public final void drawTitleScreen() {
        if (this.game.flags >= 15) {
            if (this.game.flags < 24) {
                this.drawUiLayout(9 + (this.game.flags - 15), 0, 0, 0);
            } else {
                this.drawUiLayout(17, 0, 0, 0);
                // lowBits(flags >> 1, 2) is (flags >> 1) & 1, so the prompt switches between its
                // color and black every two frames.
                this.graphics.setColor(lowBits(this.game.flags >> 1, 2) == 0 ? 16775065 : 0);
                this.graphics.drawString("\u1ea4n ph\u00edm 5 \u0111\u1ec3 v\u00e0o", this.screenWidth - 5,
                        this.centerY - 55, 24);
                this.graphics.setColor(16777215);
                // Four white copies offset one pixel diagonally, then a red copy on top, give the
                // title a white outline.
                this.graphics.drawString("M\u00e3 Si\u00eau truy\u1ec7n", this.screenWidth / 2 - 1,
                        this.screenHeight / 4 * 3 - 1, 17);
                this.graphics.drawString("M\u00e3 Si\u00eau truy\u1ec7n", this.screenWidth / 2 + 1,
                        this.screenHeight / 4 * 3 + 1, 17);
                this.graphics.drawString("M\u00e3 Si\u00eau truy\u1ec7n", this.screenWidth / 2 - 1,
                        this.screenHeight / 4 * 3 + 1, 17);
                this.graphics.drawString("M\u00e3 Si\u00eau truy\u1ec7n", this.screenWidth / 2 + 1,
                        this.screenHeight / 4 * 3 - 1, 17);
                this.graphics.setColor(16711680);
                this.graphics.drawString("M\u00e3 Si\u00eau truy\u1ec7n", this.screenWidth / 2,
                        this.screenHeight / 4 * 3, 17);
            }
        }

        // Leaves black as the current color for whatever render draws next.
        this.graphics.setColor(0);
    }

    /**
     * Main menu: button backgrounds and labels slide vertically inside a clipped band while the
     * game scrolls the list.
     */
    public final void drawMainMenu() {
        this.drawUiLayout(0, 0, 0, 0);
        // The clip limits buttons and labels to y 60 to 260, so rows scrolled out of that band are
        // cut off.
        this.graphics.setClip(0, 60, this.screenWidth, 200);
        String[] menuItems = new String[] { "Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c",
                "Thi\u1ebft l\u1eadp", "Tr\u1ee3 gi\u00fap", "B\u1ea3ng x\u1ebfp h\u1ea1ng", "Th\u00f4ng tin",
                "Tho\u00e1t" };

        for (int i = 0; i < 6; ++i) {
            // Button backgrounds move up 10 px for each menuScrollStep.
            this.drawUiLayout(2, 0, this.centerX, 40 + i * 50 - this.game.menuScrollStep * 10);
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // Decorative UI sprites are drawn with the full clip, and are skipped entirely while the
        // list is scrolling.
        if (!this.game.menuScrolling) {
            this.drawUiSprites();
        }

        this.graphics.setClip(0, 60, this.screenWidth, 200);

        for (int i = 0; i < menuItems.length; ++i) {
            // Row i sits at 90 + (i - menuDrawnScroll) * 50, lifted by |menuScroll -
            // menuDrawnScroll| * menuScrollStep * 10 while a scroll is in progress. For example,
            // drawn 0, target 1 and step 2 put row 0 at 90 - 20 = 70.
            this.drawText(menuItems[i], this.centerX, 90 + (i - this.game.menuDrawnScroll) * 50
                    - GameLogic.abs(this.game.menuScroll - this.game.menuDrawnScroll) * this.game.menuScrollStep * 10, 33,
                    i == this.game.menuCursor ? this.textColor : this.dimTextColor);
        }

        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString("Menu", this.centerX, 7, 17);
        this.graphics.setColor(this.tickerColor);
        this.drawTicker(GameData.downText[0]);
        this.drawSoftKeys("ok", "cancel");
    }

    public final void drawStory() {
        String storyText = "Cu\u1ed1i \u0111\u1eddi \u0110\u00f4ng H\u00e1n qu\u1ea7n h\u00f9ng c\u00e1t c\u1ee9 , \u0110\u1ed5ng Tr\u00e1c ph\u1ebf ho\u00e0ng \u0111\u1ebf \u0111\u1ec3 l\u00ean n\u1eafm quy\u1ec1n ,T\u00e0o Th\u00e1o tri\u1ec7u t\u1eadp ch\u01b0 h\u1ea7u c\u00e1c n\u01b0\u1edbc c\u1eaft m\u00e1u \u0103n th\u1ec1 ch\u1ecdn ra minh ch\u1ee7 l\u00fac \u0111\u00f3 M\u00e3 Si\u00eau v\u1eabn c\u00f2n nh\u1ecf , th\u00e2n ph\u1ee5 t\u00e2y l\u01b0\u01a1ng th\u00e1i th\u00fa M\u00e3 \u0110\u1eb1ng \u0110\u1ed3ng c\u0169ng r\u1ea5t gh\u00e9t t\u00ean \u0110\u1ed5ng t\u1eb7c n\u00e0y .";
        int selection = this.game.confirmChoice;
        // storyPlaying 0 shows the restart confirmation. The highlight (layout 4) sits under the
        // left answer when confirmChoice is 0, and under the right one otherwise.
        if (this.game.storyPlaying == 0) {
            this.drawUiLayout(0, 0, 0, 0);
            this.drawUiLayout(6, 0, 0, 0);
            this.drawUiLayout(3, 0, 0, 0);
            this.drawUiLayout(5, 0, this.centerX - 60, 190);
            this.drawUiLayout(5, 0, this.centerX + 60, 190);
            this.drawUiLayout(4, 0, selection == 0 ? this.centerX - 60 : this.centerX + 60, 190);
            this.graphics.setColor(this.textColor);
            this.graphics.drawString("B\u1eaft \u0111\u1ea7u l\u1ea1i , l\u01b0u l\u1ea1i kh\u00f4ng ?", this.centerX,
                    130, 33);
            this.graphics.drawString("C\u00f3 ", this.centerX - 60, 190, 33);
            this.graphics.drawString("Kh\u00f4ng", this.centerX + 60, 190, 33);
            this.drawTicker(GameData.downText[1]);
            this.drawSoftKeys("ok", "cancel");
        } else {
            this.clearScreen();
            int charCount = this.game.storyCharCount;
            // Clamped to the last index so that substring(0, charCount + 1) never runs past the
            // text; charCount 0 already shows the first character.
            if (charCount > storyText.length() - 1) {
                charCount = storyText.length() - 1;
            }

            this.drawWrappedText(this.graphics, storyText.substring(0, charCount + 1), 4, 60, this.screenWidth - 8,
                    this.textColor);
            this.drawText("\u1ea4n ph\u00edm 0 \u0111\u1ec3 b\u1ecf qua", this.screenWidth, this.screenHeight - 2, 40,
                    this.promptColor);
        }

    }

    public final void drawSettings() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("Thi\u1ebft l\u1eadp", this.centerX, 6, 17, this.textColor);
        this.drawText("\u00c2m l\u01b0\u1ee3ng:" + this.game.musicVolume, this.centerX, 96, 17, this.textColor);
        // Volume 0 to 9 is scaled to 101 px: volume 4 gives 400 * 101 / 9 / 100 = 44 px, and
        // volume 9 the full 101.
        this.fillRect(70, 169, barWidth(this.game.musicVolume, 9, 101), 13, 16062224);
        this.drawUiLayout(31, 0, 0, 0);
        this.drawTicker(GameData.downText[6]);
        // An empty left label means no left soft key is drawn.
        this.drawSoftKeys("", "cancel");
    }

    public final void drawHelp() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("Tr\u1ee3 gi\u00fap", this.centerX, 7, 17, this.textColor);
        int endIndex = this.game.helpPage * 10 + 10;
        if (endIndex >= GameData.helpText.length) {
            endIndex = GameData.helpText.length;
        }

        int startX = 40;
        // Pages 5 to 8 draw item icons down the left side and indent the text to x 40; other pages
        // start the text at x 15.
        switch (this.game.helpPage) {
            case 5:
                this.drawSpriteRegion(21, 74, 35, 96, 20);
                this.drawSpriteRegion(21, 76, 35, 136, 20);
                this.drawSpriteRegion(21, 77, 35, 176, 20);
                break;
            case 6:
                this.drawSpriteRegion(21, 45, 35, 56, 20);
                this.drawSpriteRegion(21, 52, 35, 96, 20);
                this.drawSpriteRegion(21, 68, 35, 136, 20);
                this.drawSpriteRegion(21, 53, 35, 176, 20);
                break;
            case 7:
                this.drawSpriteRegion(21, 83, 44, 100, 3);
                this.drawSpriteRegion(21, 83, 42, 143, 3);
                this.drawSpriteRegion(21, 83, 47, 140, 3);
                this.drawSpriteRegion(21, 83, 43, 179, 3);
                this.drawSpriteRegion(21, 83, 39, 183, 3);
                this.drawSpriteRegion(21, 83, 45, 185, 3);
                this.drawSpriteRegion(21, 61, 44, 220, 3);
                break;
            case 8:
                this.drawSpriteRegion(21, 54, 35, 56, 17);
                this.drawSpriteRegion(21, 78, 35, 96, 17);
                this.drawSpriteRegion(21, 48, 35, 136, 17);
                this.drawSpriteRegion(21, 79, 35, 176, 17);
                this.drawSpriteRegion(21, 49, 35, 216, 17);
                break;
            default:
                startX = 15;
                break;
        }

        this.drawLinesRange(GameData.helpText, startX, 50, 20, 20, this.textColor, this.game.helpPage * 10, endIndex);
        this.graphics.drawString((this.game.helpPage + 1) + "/" + this.game.helpPageCount, this.centerX, 280, 33);
        // Left and right page arrows move toward each other by the bounce offset. Anchors 10 and 6
        // place them on either side of their x, so they pulse every frame.
        this.drawSpriteRegion(12, 46, this.centerX - 24 + this.bounce[this.game.flags % this.bounce.length], 270, 10);
        this.drawSpriteRegion(12, 47, this.centerX + 24 - this.bounce[this.game.flags % this.bounce.length], 270, 6);
        this.drawTicker("Ph\u00edm 4,6 \u0111\u1ec3 sang trang");
        this.drawSoftKeys("", "cancel");
    }

    public final void drawAbout() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("Th\u00f4ng tin", this.centerX, 7, 17, this.textColor);
        String[] items = new String[] { "V\u00f5 l\u00e2m: M\u00e3 Si\u00eau truy\u1ec7n", "Phi\u00ean b\u1ea3n: 1.0",
                "Nh\u00e0 cung c\u1ea5p: portal.example" };

        for (int i = 0; i < items.length; ++i) {
            this.graphics.drawString(items[i], 20, 70 + i * 25, 20);
        }

        this.drawSoftKeys("", "cancel");
    }

    public final void drawPressFiveToReturn() {
        this.clearScreen();
        this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 quay v\u1ec1", this.centerX, this.centerY, 33, this.textColor);
        this.drawSoftKeys("", "");
    }

    public final void drawCostumeMenu() {
        this.drawUiLayout(0, 0, 0, 0);
        String[] menuItems = new String[] { "B\u1ed9 trang ph\u1ee5c m\u1ea1nh nh\u1ea5t", "Ti\u1ebfp t\u1ee5c",
                "Thi\u1ebft l\u1eadp tr\u00f2 ch\u01a1i", "Quay v\u1ec1" };

        for (int i = 0; i < 4; ++i) {
            this.drawUiLayout(2, 0, this.centerX, 90 + i * 50);
        }

        this.drawUiSprites();
        int selColor = this.textColor;
        // Entry 0's color starts from the cursor state, then blinks red on three frames out of
        // nine (flags / 3 % 3 == 0). Whenever game.isReadyToAdvance() is true it is greyed, which
        // overrides the blink.
        if (this.game.pauseMenuCursor != 0) {
            selColor = this.dimTextColor;
        }

        if (this.game.flags / 3 % 3 == 0) {
            selColor = this.red;
        }

        if (this.game.isReadyToAdvance()) {
            selColor = this.lockedTextColor;
        }

        for (int i = 0; i < 4; ++i) {
            // Entry 0 always uses that computed color, even under the cursor; the other entries
            // show the cursor in textColor.
            this.drawText(menuItems[i], this.centerX, 90 + i * 50, 33,
                    i == 0 ? selColor : (i == this.game.pauseMenuCursor ? this.textColor : this.dimTextColor));
        }

        this.drawTicker(GameData.downText[0]);
        this.drawSoftKeys("ok", "cancel");
    }

    public final void drawEvaluation() {
        this.drawUiLayout(0, 0, 0, 0);
        this.graphics.setColor(this.textColor);
        String[] ratingText = new String[] { "Ph\u00f3 t\u01b0\u1edbng", "V\u1ec7 t\u01b0\u1edbng qu\u00e2n",
                "Xa k\u1ef5 t\u01b0\u1edbng qu\u00e2n", "Phi\u00eau k\u1ecb \u0111\u1ea1i t\u01b0\u1edbng qu\u00e2n" };
        int[] ratingColors = new int[] { 11706957, 12549951, 14960923, 16646144 };
        this.drawText("\u0110\u00e1nh gi\u00e1 giai \u0111o\u1ea1n", this.centerX, 7, 17, this.textColor);
        this.drawLabeledNumber("Giai \u0111o\u1ea1n ti\u00eau t\u1ed1n th\u1eddi gian:", this.game.stageStats[0], 40, 50);
        this.drawLabeledNumber("L\u1ea7n hit cao nh\u1ea5t: ", this.game.stageStats[1], 40, 70);
        this.drawLabeledNumber("T\u1ed5ng s\u1ed1 qu\u00e2n \u0111\u1ecbch \u0111\u00e3 gi\u1ebft:",
                this.game.stageStats[2], 40, 90);
        this.drawLabeledNumber("T\u1ed5ng s\u1ed1 t\u01b0\u1edbng \u0111\u1ecbch \u0111\u00e3 gi\u1ebft:",
                this.game.stageStats[3], 40, 110);
        this.drawLabeledNumber("T\u1ec9 l\u1ec7 b\u1ecb th\u01b0\u01a1ng:", this.game.stageStats[4], 40, 130);
        // The rating line flashes in its own rating color on three frames of every nine.
        // stageRating must be 0 to 3 to index both arrays.
        if (this.game.flags / 3 % 3 == 0) {
            this.drawText("\u0110\u00e1nh gi\u00e1 :" + ratingText[this.game.stageRating], 30, 180, 20,
                    ratingColors[this.game.stageRating]);
        } else {
            this.drawText("\u0110\u00e1nh gi\u00e1 :" + ratingText[this.game.stageRating], 30, 180, 20, this.textColor);
        }

        this.drawTicker(GameData.downText[5]);
        this.drawSoftKeys("", "cancel");
    }

    public final void drawEquipMenu() {
        this.drawUiLayout(0, 0, 0, 0);
        // heroState / 3 picks the right-hand column: 0 compares with what is equipped, and any
        // other value compares with the item just found.
        byte mode = this.game.heroState;
        byte slot = this.game.equipCategory;
        this.drawText("Thay trang b\u1ecb ", this.centerX, 7, 17, this.textColor);
        this.drawText("H\u00e3y l\u1ef1a ch\u1ecdn trang b\u1ecb thay\uff1a", 12, 250, 36, this.textColor);
        // Item strip at y 254 for the current category, starting from that category's
        // cursorOffset.
        this.drawItemRow(this.game.selectedSlots[slot], this.game.cursorOffset[slot], slot, 254);
        if (slot == 0) {
            this.drawWeaponInfo(this.game.equippedWeapon, this.game.selectedSlots[slot], mode / 3);
        } else if (slot == 1) {
            this.drawArmorInfo(this.game.equippedArmor, this.game.selectedSlots[slot], mode / 3);
        } else if (slot == 2) {
            this.drawHorseInfo(this.game.equippedHorse, this.game.selectedSlots[slot], mode / 3);
        }

        this.drawTicker(GameData.downText[12]);
        this.drawSoftKeys("", "cancel");
        byte choice = -1;
        String prompt = null;
        // The replace and discard prompts share one dialog. Discard is checked second, so it wins
        // when both are set. A choice of 0 highlights the left answer.
        if (this.game.replacePrompt >= 0) {
            prompt = "C\u00f3 thay kh\u00f4ng ?";
            choice = this.game.replacePrompt;
        }

        if (this.game.discardPrompt >= 0) {
            prompt = "C\u00f3 b\u1ecf trang b\u1ecb kh\u00f4ng ?";
            choice = this.game.discardPrompt;
        }

        if (choice >= 0) {
            this.drawUiLayout(6, 0, 0, 0);
            this.drawUiLayout(3, 0, 0, 0);
            this.drawUiLayout(5, 0, this.centerX - 60, 190);
            this.drawUiLayout(5, 0, this.centerX + 60, 190);
            this.drawUiLayout(4, 0, choice == 0 ? this.centerX - 60 : this.centerX + 60, 190);
            this.graphics.setColor(this.textColor);
            this.graphics.drawString("C\u00f3 ", this.centerX - 60, 190, 33);
            this.graphics.drawString("Kh\u00f4ng", this.centerX + 60, 190, 33);
            this.graphics.drawString(prompt, this.centerX, 130, 33);
        }

    }

    /**
     * One strip of item cells, 30 px apart starting at x 46, with the cell at selected - top
     * highlighted. Category 0 uses cell frame 73 and the others use 71; frame - 1 is laid over the
     * selected cell last.
     */
    private void drawItemRow(int selected, byte top, int slot, int y) {
        int frame = 71;
        // Indices of up to five visible cells, counting from top.
        byte[] slots = new byte[] { top, (byte) (top + 1), (byte) (top + 2), (byte) (top + 3), (byte) (top + 4) };
        if (slot == 0) {
            frame = 73;
        }
        // The highlight square starts one pixel up and left of the cell corner. For example,
        // selected 7 with top 5 puts it at x 46 + 60 - 1 = 105.
        this.fillRect(46 + (selected - slots[0]) * 30 - 1, y - 1, 26, 26, 16639311);
        for (int i = 0; i < this.game.hpBarLen; i++) {
            this.drawSpriteRegion(21, frame, 46 + i * 30, y, 20);
            int item;
            // Negative ids mark empty cells, which show only their frame.
            if ((item = this.itemAt(slot, slots[i])) >= 0) {
                this.drawSpriteRegion(21, GameData.iconData[item], 58 + i * 30, y + 12, 3);
                // Equipped items get marker frame 22 at the cell's lower-right corner (anchor 40).
                if (this.isEquipped(slot, slots[i])) {
                    this.drawSpriteRegion(21, 22, 62 + i * 30, y + 20, 40);
                }
            }
        }
        this.drawSpriteRegion(21, frame - 1, 46 + (selected - slots[0]) * 30, y, 20);
        // Scroll arrows at both ends of the strip pulse inward with the bounce table.
        this.drawSpriteRegion(12, 46, 24 + this.bounce[this.game.flags % this.bounce.length], y + 12, 10);
        this.drawSpriteRegion(12, 47, this.screenWidth - 24 - this.bounce[this.game.flags % this.bounce.length], y + 12, 6);
    }

    /**
     * Category 0 reads slot0Ids, 1 reads buffTypes and 2 reads itemFlags. Any other category gives
     * -1, which callers treat as empty.
     */
    private int itemAt(int slot, int index) {
        byte item = -1;
        switch (slot) {
            case 0:
                item = this.game.slot0Ids[index];
                break;
            case 1:
                item = this.game.buffTypes[index];
                break;
            case 2:
                item = this.game.itemFlags[index];
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * An index counts as equipped only when it matches the equipped index of its own category.
     */
    private boolean isEquipped(int slot, int index) {
        if (slot == 0 && index == this.game.equippedWeapon || slot == 1 && index == this.game.equippedArmor
                || slot == 2 && index == this.game.equippedHorse) {
            return true;
        }
        return false;
    }

    /**
     * Category bar drawn over the live field. Tabs are 60 px apart starting at x 30; the selected
     * tab is drawn 2 px higher and brighter.
     */
    public final void drawCategoryMenu() {
        this.drawField();
        this.drawPanel(0, this.screenHeight - 58, this.screenWidth, 20);
        this.drawText("\u1ea4n ph\u00edm 4,6 \u0111\u1ec3 l\u1ef1a ch\u1ecdn , \u1ea5n ph\u00edm 5 \u0111\u1ec3 ok",
                this.centerX, this.screenHeight - 38, 33, this.textColor);
        String[] items = new String[] { "Tin t\u1ee9c", "V\u0169 kh\u00ed", "\u00c1o gi\u00e1p", "Ng\u1ef1a" };

        for (int i = 0; i < this.game.categoryCount; ++i) {
            if (i == this.game.categoryCursor) {
                this.drawUiLayout(4, 0, 30 + i * 60, this.screenHeight - 62);
                this.drawText(items[i], 30 + i * 60, this.screenHeight - 61, 33, this.textColor);
            } else {
                this.drawUiLayout(5, 0, 30 + i * 60, this.screenHeight - 60);
                this.drawText(items[i], 30 + i * 60, this.screenHeight - 59, 33, this.dimTextColor);
            }
        }

        // Offset 41 lifts the soft key above the bar drawn along the bottom.
        this.drawSoftKeys("", "cancel", 41);
    }

    public final void drawCongratulations() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("Ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 qua c\u1eeda", this.centerX, 7, 17, this.textColor);
        this.drawText("S\u00f3i lang gi\u1ed1ng kh\u00e1c tanh l\u1ee3m \u0111\u1ea5t,", this.centerX, 50, 17, this.textColor);
        this.drawText("\u0110\u1ea5u v\u1edbi qu\u00e2n th\u00f9, c\u00e1nh tay \u0111\u01a1n.", this.centerX, 70, 17,
                this.textColor);
        this.drawText("S\u1ed1ng m\u1ea5y ch\u1ee5c n\u0103m, h\u1ed3n s\u00f4ng n\u00fai,", this.centerX, 90, 17,
                this.textColor);
        this.drawText("Gi\u00f3 m\u1ea5y tr\u0103m c\u01a1n, l\u00ednh qu\u00e2n t\u00f4i.", this.centerX, 110, 17,
                this.textColor);
        this.drawText("N\u01b0\u1edbc d\u00f9 ch\u00ecm \u0111\u1eafm, l\u00f2ng ch\u1eb3ng nh\u1ee5t\uff01",
                this.centerX, 130, 17, this.textColor);
        this.drawText("\u0110\u1ea7u v\u1eabn ch\u01b0a r\u01a1i, gi\u1eb7c kinh h\u1ed3n\uff01", this.centerX, 150, 17,
                this.textColor);
        this.drawText("\u0110\u1ebfn ch\u00f3t m\u1edbi hay ng\u01b0\u1eddi h\u00e0o ki\u1ec7t\uff01", this.centerX,
                170, 17, this.textColor);
        this.drawTicker(GameData.downText[5]);
        this.drawSoftKeys("", "cancel");
    }

    /**
     * The background flashes: solid red while countdown is 10 or more, then red and white on
     * alternate countdown values.
     */
    public final void drawBattle() {
        this.fillBackground(this.game.countdown >= 10 ? 16711680
                : (this.game.countdown % 2 == 0 ? 16711680 : 16777215));
        int sx = this.game.offsetX;
        int sy = this.game.offsetY;
        // Back effects, actors and front effects are drawn in that order, so each list overlaps
        // the one before it.
        this.drawActors(this.game.backEffects, sx, sy);
        this.drawActors(this.game.activeSprites, sx, sy);
        this.drawActors(this.game.frontEffects, sx, sy);
        // Layout 32 appears only while countdown is below 10.
        if ((this.game.countdown >= 30 || this.game.countdown < 10) && this.game.countdown < 10) {
            this.drawUiLayout(32, 0, 0, 0);
        }

        // The stats panel takes 1000 as the gauge maximum.
        this.drawStatsPanel(this.game.player.hp, this.game.player.maxHp, this.game.player.hpPercent, this.game.energyGauge,
                this.game.reserveGauge, 1000, this.game.sceneTicks);
        this.drawCardAt(this.game.focusIndex);
        this.drawKillCount(this.game.enemiesKilled);
        this.drawCombo(this.game.combo, this.game.comboHitTimer);
        if (this.game.flashTimer >= 0) {
            this.drawUiLayout(40 + this.game.comboRank, 0, 0, 0);
        }

        this.drawFloatingNumbers(this.game.floatingTexts, this.game.floatingTextLife, 60, 4);
    }

    /**
     * Draws one layer of one map page. layerRanges holds a start and end tile index for each of
     * five layers per page, so page 6 layer 0 reads entries 60 and 61, and layer 2 reads 64 and
     * 65.
     */
    private void drawMapLayer(int dataId, int layer, int index, int offsetX, int offsetY) {
        int idx = index * 10 + layer * 2;
        this.rangeStart = GameData.layerRanges[idx++];
        this.rangeEnd = GameData.layerRanges[idx];
        if (this.rangeStart != this.rangeEnd) {
            for (idx = this.rangeStart; idx < this.rangeEnd; ++idx) {
                // Each tile uses four entries of tiles; x, y and tile id are read here, with x and
                // y shifted by the camera. The tile's size comes from tileSizes at 2 * id (width)
                // and 2 * id + 1 (height).
                this.entry = idx * 4;
                this.x1 = GameData.tiles[this.entry] + offsetX;
                this.y1 = GameData.tiles[this.entry + 1] + offsetY;
                this.x2 = this.x1 + GameData.tileSizes[GameData.tiles[this.entry + 2] << 1];
                this.y2 = this.y1 + GameData.tileSizes[(GameData.tiles[this.entry + 2] << 1) + 1];
                // Tiles whose box misses the screen are skipped. A visible tile draws frame id of
                // picture dataId with its top-left corner at x1, y1.
                if (GameLogic.rectsOverlap(0, 0, this.screenWidth, this.screenHeight, this.x1, this.y1, this.x2, this.y2)) {
                    this.graphics.drawImage(this.images[dataId][GameData.tiles[this.entry + 2]], this.x1, this.y1, 20);
                }
            }
        }

    }

    /**
     * Field view shared by play, dialog, hint and category screens: tiles and actors shifted by
     * the camera, then the HUD.
     */
    public final void drawField() {
        this.clearScreen();
        int cameraX = this.game.offsetX;
        int cameraY = this.game.offsetY;
        int mapPage = this.game.currentSide;
        // Shake moves the camera by +1,+1 on even cameraShake values and -1,0 on odd ones, so the
        // view jitters each frame while the value is positive.
        if (this.game.cameraShake > 0) {
            cameraX += lowBits(this.game.cameraShake, 2) == 0 ? 1 : -1;
            cameraY += lowBits(this.game.cameraShake, 2) == 0 ? 1 : 0;
        }

        // The full scene is drawn only when the game marks actions ready or settleTicks has run
        // out. Otherwise only the player is drawn, and only while settleTicks is above 1.
        if (this.game.actionReady || this.game.settleTicks <= 0) {
            // Set to 1 on the first full draw, telling game that the field has been shown.
            if (this.game.fieldDrawn == 0) {
                this.game.fieldDrawn = 1;
            }

            // In an arena (arenaIndex >= 0) no tile layers are drawn, only the three actor lists.
            if (this.game.arenaIndex >= 0) {
                this.drawActors(this.game.backEffects, cameraX, cameraY);
                this.drawActors(this.game.activeSprites, cameraX, cameraY);
                this.drawActors(this.game.frontEffects, cameraX, cameraY);
            } else {
                // Layers 0 to 2 go beneath map objects and actors, and layer 4 goes over
                // everything; layer 3 is not drawn by this method.
                this.drawMapLayer(this.game.tilesetPicture, 0, mapPage, cameraX, cameraY);
                this.drawMapLayer(this.game.tilesetPicture, 1, mapPage, cameraX, cameraY);
                this.drawMapLayer(this.game.tilesetPicture, 2, mapPage, cameraX, cameraY);
                this.drawActorsIfVisible(this.game.backMapObjects, cameraX, cameraY);
                this.drawActors(this.game.backEffects, cameraX, cameraY);
                this.drawActors(this.game.activeSprites, cameraX, cameraY);
                // Camp post labels are drawn between the actors and the front effects, only for
                // posts whose campPostOpen value is positive.
                if (this.game.inCamp) {
                    for (int k = 0; k < this.game.campPostOpen.length; ++k) {
                        if (this.game.campPostOpen[k] > 0) {
                            this.drawUnitLabel(cameraX, cameraY, k);
                        }
                    }
                }

                this.drawActors(this.game.frontEffects, cameraX, cameraY);
                this.drawActorsIfVisible(this.game.frontMapObjects, cameraX, cameraY);
                this.drawMapLayer(this.game.tilesetPicture, 4, mapPage, cameraX, cameraY);
            }

            // spriteList is drawn last, above every map layer, while canAct is true.
            if (this.game.canAct) {
                this.drawActorsIfAllowed(this.game.spriteList, cameraX, cameraY);
            }

            // In camp with no task, the shop closed and a post selected, the bottom panel shows
            // that post's text (campPostInfo column 3) instead of the stats panel.
            if (this.game.inCamp && this.game.currentTask < 0 && !this.game.isShopOpen && this.game.activePost >= 0) {
                this.drawPanel(0, this.screenHeight - 60, this.screenWidth, 60);
                this.drawWrappedText(this.graphics,
                        GameData.npc1Text[this.game.campPostInfo[this.game.activePost][3]], 4,
                        this.screenHeight - 56, this.screenWidth - 8, this.textColor);
            } else {
                this.drawStatsPanel(this.game.player.hp, this.game.player.maxHp, this.game.player.hpPercent,
                        this.game.energyGauge, this.game.reserveGauge, 1000, this.game.sceneTicks);
            }

            this.drawCardAt(this.game.focusIndex);
            this.drawKillCount(this.game.enemiesKilled);
            this.drawCombo(this.game.combo, this.game.comboHitTimer);
            this.drawFloatingNumbers(this.game.floatingTexts, this.game.floatingTextLife, 60, 4);
            this.drawBanner(this.game.pickupTimer, 24, this.game.pickupItem, this.game.pickupAmount, 4);
            if (this.game.mapKeyHeld > 0) {
                this.drawMapPanel(this.game.chainLevel, this.game.flags);
            }

            this.drawKillStatus(this.game.counters, this.game.taskConditions, this.game.missionState,
                    this.game.firstConditionKind, this.game.firstGoal, this.game.timerEntry, this.game.timerState);
            // The offer text scrolls left 3 px per frame: x goes from 240 down to 240 - 199 * 3 =
            // -357 and wraps every 200 frames.
            if (this.game.savedValues[0] > 0 && this.game.savedValues[4] == 0 && !this.game.isShopOpen
                    && this.game.chainLevel > 3 && this.game.bombs > 0) {
                this.drawOutlinedText("\u1ea4n ph\u00edm 0 \u0111\u1ec3 mua b\u1ed9 \u0111\u1ed3 m\u1ea1nh nh\u1ea5t",
                        this.screenWidth - this.game.flags % 200 * 3, this.screenHeight - 60, 36, 0, this.textColor);
            }
        } else {
            if (this.game.player != null && this.game.settleTicks > 1) {
                this.drawSpriteFrame(this.game.player.frame(cameraX, cameraY));
            }

        }
    }

    private void drawKillStatus(int[] progressCounts, short[][] conditionRows, int missionStatus, int conditionKind, int killGoal, int timerRow, int timerStatus) {
        // Only an active mission (missionStatus 1) shows status. The kill-all prompt and the kill
        // counter share the same spot at 3, 82.
        if (missionStatus == 1) {
            if (this.game.killAllPrompt > 0) {
                this.drawOutlinedText("Gi\u1ebft to\u00e0n b\u1ed9 \u0111\u1ecbch!", 3, 82, 36, 0, this.textColor);
            }

            if (conditionKind >= 0) {
                // The counter shows progressCounts for the first condition kind over killGoal, for
                // example 7/20.
                this.drawOutlinedText(GameData.taskText[4] + progressCounts[conditionKind] + "/" + killGoal, 3, 82, 36, 0, this.textColor);
            }

            // The timer is shown only when a timer row exists, timerStatus is 0 and column 2 of
            // that condition row is not negative. The time shown comes from progressCounts[13].
            if (timerRow >= 0 && timerStatus == 0 && conditionRows[timerRow][2] >= 0) {
                this.drawTimer(progressCounts[13]);
            }
        }

    }

    private void drawTimer(int ticks) {
        // Sixteen ticks make one second: 1000 ticks is 62 s, giving minu 1, secD 0 and secR 2.
        int minu = (ticks >> 4) / 60;
        int sec = (ticks >> 4) % 60;
        int secR = sec % 10;
        int secD = sec / 10;
        // The separator frame is hidden on whole-second ticks, so it blinks once per second.
        if (ticks % 16 != 0) {
            this.drawSpriteRegion(40, 18, this.centerX, this.screenHeight - 69, 3);
        }

        // Seconds are two left-anchored digits to the right of centre; minutes are right-anchored
        // to the left of it, all drawn from digit set 10.
        this.drawNumberAt(10, secD, this.centerX + 5, this.screenHeight - 60, 36);
        this.drawNumberAt(10, secR, this.centerX + 25, this.screenHeight - 60, 36);
        this.drawNumberAt(10, minu, this.centerX - 5, this.screenHeight - 60, 40);
    }

    /**
     * Item banner animation driven by a stage counter. Above trigger, the banner sits 8 px lower
     * per step past trigger (stage 30 with trigger 24 is at y 308). Below fadeStart it sits at 320
     * - 8 * stage (stage 0 is just off the bottom at 320). In between it rests at 260.
     */
    private void drawBanner(int stage, int trigger, int item, int value, int fadeStart) {
        if (stage >= 0) {
            if (stage > trigger) {
                this.drawRewardItem(260 + (stage - trigger) * 8, item, value);
            } else if (stage < fadeStart) {
                this.drawRewardItem(320 - stage * 8, item, value);
            } else {
                this.drawRewardItem(260, item, value);
            }

            // Above stage 18, the item icon also floats over the player. It starts 70 px above the
            // player's offset position and rises 3 px for each step stage falls below trigger, so
            // stage 19 is 15 px higher than stage 24.
            if (stage > 18) {
                int px = this.game.player.posX + this.game.offsetX;
                int py = this.game.player.posY + this.game.offsetY - 70 - (trigger - stage) * 3;
                this.drawSpriteRegion(21, 71, px, py + 16, 3);
                this.drawSpriteRegion(21, 70, px, py + 16, 3);
                this.drawSpriteRegion(21, GameData.iconData[item], px, py + 16, 3);
            }
        }

    }

    /**
     * Four copies in the outline color, shifted one pixel left, right, up and down, then the fill
     * copy drawn on top.
     */
    private void drawOutlinedText(String text, int x, int y, int align, int outlineColor, int fillColor) {
        this.graphics.setColor(outlineColor);
        this.graphics.drawString(text, x - 1, y, align);
        this.graphics.drawString(text, x + 1, y, align);
        this.graphics.drawString(text, x, y - 1, align);
        this.graphics.drawString(text, x, y + 1, align);
        this.graphics.setColor(fillColor);
        this.graphics.drawString(text, x, y, align);
    }

    /**
     * Box around a camp post's name. It is centred on the post's x, its bottom edge sits 80 px
     * above the post's y, and it is as wide as the text plus 20.
     */
    private void drawUnitLabel(int scrollX, int scrollY, int postIndex) {
        int tx = scrollX + this.game.campPostInfo[postIndex][1];
        int ty = scrollY + this.game.campPostInfo[postIndex][2] - 75;
        ty -= 5;
        int boxHalfWidth = this.font.stringWidth(GameData.npcText[this.game.campPostInfo[postIndex][3]]) / 2 + 10;
        this.drawPanel(tx - boxHalfWidth, ty - 25, boxHalfWidth * 2, 25);
        // Text ids 1 and 11 get an extra filled inner box.
        if (this.game.campPostInfo[postIndex][3] == 1 || this.game.campPostInfo[postIndex][3] == 11) {
            this.fillRect(tx - boxHalfWidth + 3, ty - 22, boxHalfWidth * 2 - 6, 19, 255);
        }

        // The active post's name blinks red on two of every six scene ticks ((sceneTicks >> 1) % 3
        // == 0).
        this.drawText(GameData.npcText[this.game.campPostInfo[postIndex][3]], tx, ty - 3, 33,
                this.game.activePost == postIndex && (this.game.sceneTicks >> 1) % 3 == 0 ? 16711680 : this.textColor);
    }

    /**
     * Full-width 32 px banner at y. An item of 0 or less leaves the panel empty.
     */
    private void drawRewardItem(int y, int item, int value) {
        this.drawPanel(0, y, this.screenWidth, 32);
        if (item > 0) {
            this.drawSpriteRegion(21, 71, 56, y + 16, 3);
            this.drawSpriteRegion(21, 70, 56, y + 16, 3);
            this.drawSpriteRegion(21, GameData.iconData[item], 56, y + 16, 3);
            // itemEffects minus 32 chooses the message. Values 0 to 4 are fixed texts, 5 to 8 show
            // "experience +" with value, and any other effect shows only the icon.
            switch (GameData.itemEffects[item] - 32) {
                case 0:
                    this.drawText("Gi\u1ebft \u0111\u00e3 \u0111\u1ea7y", 88, y + 26, 36, this.textColor);
                    return;
                case 1:
                    this.drawText("T\u0103ng 30% sinh m\u1ec7nh", 88, y + 26, 36, this.textColor);
                    return;
                case 2:
                    this.drawText("T\u0103ng 50% sinh m\u1ec7nh", 88, y + 26, 36, this.textColor);
                    return;
                case 3:
                    this.drawText("Sinh m\u1ec7nh \u0111\u00e3 \u0111\u1ea7y", 88, y + 26, 36, this.textColor);
                    return;
                case 4:
                    this.drawText("\u0110\u1ea1t \u0111\u01b0\u1ee3c r\u01b0\u01a1ng b\u00e1u", 88, y + 26, 36, this.textColor);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                    this.graphics.setColor(this.textColor);
                    this.drawLabeledNumber("Kinh nghi\u1ec7m +", value, this.centerX, y + 4);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Actor.frame turns each actor into the six-entry spec that drawSpriteFrame reads.
     */
    private void drawActors(Vector actors, int offsetX, int offsetY) {
        int sz = actors.size();

        for (int i = 0; i < sz; ++i) {
            this.drawSpriteFrame(((Actor) actors.elementAt(i)).frame(offsetX, offsetY));
        }

    }

    /**
     * Fresh hits (hitTimer above 2) show digit set 10 with the label. Near timeout (comboTimeout
     * under 20 and divisible by 3) they show set 20 without the label, so the counter flickers.
     * Otherwise they show set 0 with the label. Digits are right-anchored at x 180.
     */
    private void drawCombo(int hits, int hitTimer) {
        if (hits > 0) {
            this.graphics.setColor(16711680);
            if (hitTimer > 2) {
                this.drawNumberAt(10, hits, 180, 100, 40);
                this.graphics.drawString("Combo", 235, 100, 40);
            } else if (this.game.comboTimeout < 20 && this.game.comboTimeout % 3 == 0) {
                this.drawNumberAt(20, hits, 180, 100, 40);
            } else {
                this.drawNumberAt(0, hits, 180, 100, 40);
                this.graphics.drawString("Combo", 235, 100, 40);
            }
        }

    }

    /**
     * Nothing is shown until the first kill.
     */
    private void drawKillCount(int killTotal) {
        if (killTotal > 0) {
            this.graphics.setColor(16711680);
            this.graphics.drawString("Tr\u1ea3m", 8, 10, 20);
            this.drawNumberAt(20, killTotal, 50, 10, 20);
        }

    }

    /**
     * A negative focusIndex means no enemy card is drawn.
     */
    private void drawCardAt(int index) {
        if (index >= 0) {
            this.drawCard(this.game.enemies[index]);
        }
    }

    /**
     * Enemy card at the top right: portrait and name chosen by fighter.kind, an HP bar 73 px wide,
     * and a rank bar 15 - 5 * rank wide (rank 0 gives 15 px, rank 3 nothing).
     */
    private void drawCard(Actor fighter) {
        this.drawSpriteRegion(36, GameData.nameData[fighter.kind], this.screenWidth - 2, 2, 24);
        this.drawSpriteRegion(33, 19, this.screenWidth, 2, 24);
        this.fillRect(113, 7, 73, 10, 2557187);
        this.fillRect(113, 7, barWidth(fighter.hp, fighter.maxHp, 73), 10, 16062224);
        this.drawSpriteRegion(33, 18, 189, 5, 24);
        this.drawSpriteRegion(33, 17, 189, 30, 24);
        this.graphics.setColor(this.textColor);
        this.graphics.drawString(GameData.nameText[fighter.kind], 184, 33, 24);
        this.fillRect(217, 50, 15 - 5 * fighter.rank, 5, 1835008);
    }

    /**
     * Bottom HUD starting at y 260: HP, gauge and experience bars 65 px wide, followed by the
     * level number and the bar outlines.
     */
    private void drawStatsPanel(int hp, int maxHp, int hpPercent, int gauge, int gaugeBonus, int gaugeMax, int tick) {
        int py = 260;
        this.fillRect(0, py, this.screenWidth, 80, 6178);
        this.fillRect(96, py + 10, 65, 8, 0);
        this.fillRect(96, py + 28, 65, 8, 0);
        this.fillRect(96, py + 46, 65, 8, 0);
        this.graphics.setColor(16711680);
        this.graphics.drawString("sinh m\u1ec7nh", 5, py + 5, 20);
        this.graphics.drawString("T\u1ec9 l\u1ec7 gi\u1ebft", 5, py + 23, 20);
        this.graphics.drawString("Kinh nghi\u1ec7m", 5, py + 41, 20);
        // The HP bar blinks white on even ticks once hpPercent is 20 or less.
        if (hpPercent <= 20 && lowBits(tick, 2) == 0) {
            this.fillRect(96, py + 10, barWidth(hp, maxHp, 65), 8, 16777215);
        } else {
            this.fillRect(96, py + 10, barWidth(hp, maxHp, 65), 8, 16062224);
        }

        // A full bonus flashes the whole bar between white and the bonus color. A full gauge alone
        // flashes the bar between white and the gauge color, with the bonus share drawn over it.
        // Otherwise only the gauge share is filled.
        if (gaugeBonus == gaugeMax) {
            this.fillRect(96, py + 28, 65, 8, lowBits(tick, 2) == 0 ? 16777215 : 513787);
        } else if (gauge == gaugeMax) {
            this.fillRect(96, py + 28, 65, 8, lowBits(tick, 2) == 0 ? 16777215 : 1646072);
            this.fillRect(96, py + 28, barWidth(gaugeBonus, gaugeMax, 65), 8, 513787);
        } else {
            this.fillRect(96, py + 28, barWidth(gauge, gaugeMax, 65), 8, 1646072);
        }

        // Experience gained within this level, measured against the level's span.
        this.fillRect(96, py + 46, barWidth(this.game.bagCount - this.game.levelStartExp, this.game.levelExpSpan, 65),
                8, 1092913);
        this.graphics.setColor(16383388);
        this.graphics.drawString("\u0110\u1eb3ng c\u1ea5p", 150, py - 10, 20);
        // The level is shown as attackCount + 1, right-aligned at x 230 (align 2).
        this.drawNumber(this.game.attackCount + 1, 230, py - 4, 2);
        // Outlines one pixel outside each bar, drawn in the color set just above.
        this.graphics.drawRect(95, py + 9, 66, 9);
        this.graphics.drawRect(95, py + 27, 66, 9);
        this.graphics.drawRect(95, py + 45, 66, 9);
    }

    /**
     * Scales cur/max to width using long arithmetic, so cur * 100 * width cannot overflow an int.
     * For example, cur 19, max 38 and width 103 give 1900 * 103 / 38 / 100 = 51. Results above
     * width are clamped to width. A negative cur gives a negative width, and max must not be 0.
     */
    private static int barWidth(int cur, int max, int width) {
        long pct = cur * 100L;
        long w = pct * width / max / 100L;
        return w > width ? width : (int) w;
    }

    /**
     * Draws only members that are alive and not dead. A null array draws nothing, but every
     * element of a non-null array must be non-null.
     */
    private void drawActorsIfVisible(Actor[] team, int offsetX, int offsetY) {
        if (team != null) {
            for (int i = 0; i < team.length; ++i) {
                if (team[i].alive && !team[i].dead) {
                    this.drawSpriteFrame(team[i].frame(offsetX, offsetY));
                }
            }
        }

    }

    private void drawActorsIfAllowed(Actor[] team, int offsetX, int offsetY) {
        if (team != null) {
            for (int i = 0; i < team.length; ++i) {
                // The sprite whose id equals blinkSpriteId appears only on frames where flags % 3
                // == 0, one frame in three.
                if (this.game.blinkSpriteId != team[i].id || this.game.flags % 3 == 0) {
                    this.drawSpriteFrame(team[i].frame(offsetX, offsetY));
                }
            }
        }

    }

    public final void drawResultScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        // activeFlag 0 shows only the message; otherwise duelWins is compared with the stored best
        // in bestRecords[4].
        if (this.game.activeFlag == 0) {
            this.drawText("tr\u00f2 ch\u01a1i kh\u00f4ng", this.centerX, 70, 17, this.red);
        } else {
            int streak = this.game.duelWins;
            if (streak > this.game.bestRecords[4]) {
                this.drawText("K\u1ec9 l\u1ee5c ch\u1ecdn v\u00f5 t\u01b0\u1edbng m\u1edbi:" + streak + "Ng\u01b0\u1eddi",
                        this.centerX, 70, 17, this.red);
            }

            if (this.game.bestRecords[4] > 0) {
                this.drawText("K\u1ec9 l\u1ee5c ch\u1ecdn v\u00f5 t\u01b0\u1edbng :" + this.game.bestRecords[4]
                        + "Ng\u01b0\u1eddi", this.centerX, 100, 17, this.textColor);
            } else {
                this.drawText("K\u1ec9 l\u1ee5c ch\u1ecdn v\u00f5 t\u01b0\u1edbng :\u2026Ng\u01b0\u1eddi", this.centerX,
                        100, 17, this.textColor);
            }

            // Streaks above 20 earn one chest per extra win, so a streak of 23 shows 3.
            if (streak > 20) {
                this.drawText("Th\u01b0\u1edfng r\u01b0\u01a1ng b\u00e1u:" + (streak - 20) + "Ng\u01b0\u1eddi",
                        this.centerX, 130, 17, this.textColor);
                this.drawText("Sau khi ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 r\u01b0\u01a1ng b\u00e1u s\u1ebd \u0111\u01b0\u1ee3c m\u1edf ra",
                        this.centerX, 160, 17, this.textColor);
            }
        }

        this.drawTicker(GameData.downText[5]);
        this.drawSoftKeys("", "cancel");
    }

    public final void drawEndingArt() {
        if (this.graphics == null) {
            return;
        }

        // The ending art needs picture 0, so pictures 28 to 31 are released first and then 0 is
        // loaded.
        if (this.isImageMissing(0)) {
            this.unloadImage(28);
            this.unloadImage(29);
            this.unloadImage(30);
            this.unloadImage(31);
            this.loadPicture(0);
        }

        this.clearScreen();
        // Up to flags 30, frame 3 is centred. After that, frame 4 sits on white with its bottom
        // centre at the screen centre (anchor 33).
        if (this.game.flags <= 30) {
            this.graphics.drawImage(this.images[0][3], this.centerX, this.centerY, 3);
        } else {
            this.fillBackground(16777215);
            this.graphics.drawImage(this.images[0][4], this.centerX, this.centerY, 33);
        }

    }

    public final void drawDialogScreen() {
        this.drawField();
        // Task 2 shows dialog text 6 in one large panel. Other tasks show the previous line, if
        // there is one, and then the current line.
        if (this.game.currentTask == 2) {
            this.drawPanel(10, 30, this.screenWidth - 20, this.screenHeight - 88);
            this.drawWrappedText(this.graphics, GameData.dialogText[6], 15, 39, this.screenWidth - 30, this.textColor);
        } else {
            this.drawPanel(0, this.screenHeight - 70, this.screenWidth, 70);
            if (this.game.dialogStep > 0) {
                this.drawDialogLine(this.game.currentTask, this.game.dialogStep - 1);
            }

            this.drawDialogLine(this.game.currentTask, this.game.dialogStep);
        }

        // The prompt is hidden one frame in four. taskType 4 and above asks for key 5; lower types
        // ask for key 0.
        if (this.game.flags % 4 != 0) {
            if (this.game.taskType >= 4) {
                if (this.game.currentTask == 2) {
                    this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX,
                            this.screenHeight - 60, 33, this.promptColor);
                } else {
                    this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX,
                            this.screenHeight - 2, 33, this.promptColor);
                }
            } else {
                this.drawText("\u1ea4n ph\u00edm 0 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX,
                        this.screenHeight - 2, 33, this.promptColor);
            }
        }

        // Offset 0 puts the cancel key at the very bottom edge.
        this.drawSoftKeys("", "cancel", 0);
    }

    private void drawDialogLine(int dialogTask, int lineStep) {
        // The line id comes from d2Data. An id of 0 or less means a top panel with the portrait
        // and text -id; a positive id means a bottom panel with text id. Two consecutive lines can
        // therefore appear at the top and bottom at the same time.
        short lineId = GameData.d2Data[dialogTask][lineStep];
        this.drawSpriteRegion(36, 0, 0, this.screenHeight - 70, 36);
        if (lineId <= 0) {
            this.drawPanel(0, 0, this.screenWidth, 60);
            if (this.game.portraitId >= 0) {
                this.drawSpriteRegion(36, this.game.portraitId, 5, 5, 20);
            }

            this.drawWrappedText(this.graphics, GameData.dialogText[-lineId], 55, 5, this.screenWidth - 48, this.textColor);
        } else {
            this.drawPanel(0, this.screenHeight - 70, this.screenWidth, 70);
            this.drawWrappedText(this.graphics, GameData.dialogText[lineId], 2, this.screenHeight - 66,
                    this.screenWidth - 4, this.textColor);
        }

        // UI sprites are drawn after each line, so a frame with two lines draws them twice.
        this.drawUiSprites();
    }

    /**
     * Transition overlay that advances one step per paint. Frame 0 resets the cells, frames 1 to
     * 16 reveal them, frame 17 shows the full grid and turns the whole screen black from then on,
     * and after frame 30 the transition ends.
     */
    public final void drawFadeTransition() {
        if (this.game.transitionPhase > 0 && this.graphics != null) {
            // A new transition clears every cell and picks a variant from randomRange(0, 2).
            if (this.game.transitionFrame == 0) {
                for (int i = 0; i < this.cellFrames.length; ++i) {
                    this.cellFrames[i] = -1;
                }

                this.transitionVariant = (byte) GameLogic.randomRange(0, 2);
            }

            this.graphics.setColor(0);
            // Phase 2 blacks out the whole screen; earlier frames draw only thin black borders.
            if (this.game.transitionPhase == 2) {
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            } else {
                this.graphics.fillRect(0, 0, 3, this.screenHeight);
                this.graphics.fillRect(0, 0, this.screenWidth, 2);
                this.graphics.fillRect(this.screenWidth - 3, 0, 3, this.screenHeight);
                this.graphics.fillRect(0, this.screenHeight - 2, this.screenWidth, 2);
            }

            ++this.game.transitionFrame;
            // The frame counter advances before drawing, so the call that starts at 16 draws frame
            // 17 and sets phase 2.
            if (this.game.transitionFrame == 17) {
                this.game.transitionPhase = 2;
            }

            // After frame 30, the phase returns to 0 and the frame to -1, leaving the overlay
            // idle.
            if (this.game.transitionFrame > 30) {
                this.game.transitionPhase = 0;
                this.game.transitionFrame = -1;
            } else {
                this.drawFadeFrame();
            }
        }

    }

    private void drawFadeFrame() {
        // Top and bottom 10 px bars stay black during the reveal frames.
        if (this.game.transitionFrame < 18) {
            this.fillRect(0, 0, this.screenWidth, 10, 0);
            this.fillRect(0, this.screenHeight - 10, this.screenWidth, 10, 0);
        }

        // Frame f draws spiral positions 0 to stepCounts[f]. A cell reached for the first time
        // gets a random frame from randomRange(3, 19) and its grid corner.
        if (this.game.transitionFrame < this.stepCounts.length) {
            for (int i = 0; i <= this.stepCounts[this.game.transitionFrame]; ++i) {
                int j = this.spiralOrder[i];
                if (this.cellFrames[j] < 0) {
                    this.cellFrames[j] = (byte) GameLogic.randomRange(3, 19);
                    // Cell j sits at x 3 + 48 * (j % 5) and y 12 + 50 * (j / 5), so cell 29 is at
                    // 195, 262.
                    this.cellPos[j * 2] = (short) (3 + j % 5 * 48);
                    this.cellPos[j * 2 + 1] = (short) (2 + j / 5 * 50 + 10);
                }

                this.drawSpriteRegion(36, this.cellFrames[j], this.cellPos[j * 2], this.cellPos[j * 2 + 1], 20);
            }
        } else if (this.game.transitionFrame == this.stepCounts.length) {
            int i;
            if (this.transitionVariant == 0) {
                for (i = 0; i < this.cellFrames.length; ++i) {
                    this.cellFrames[i] = 1;
                }
            }

            if (this.transitionVariant == 1) {
                for (i = 0; i < this.cellFrames.length; ++i) {
                    this.cellFrames[i] = 2;
                }
            }

            for (i = 0; i < this.cellFrames.length; ++i) {
                this.drawSpriteRegion(36, this.cellFrames[i], this.cellPos[i * 2], this.cellPos[i * 2 + 1], 20);
            }
        }

    }

    /**
     * Loads picture id. A file of several images fills the slot with all of them. A file of one
     * image becomes a sheet at index 0, whose rectangles come from game.loadOtherMap.
     */
    public final void loadPicture(int id) {
        this.images[id] = null;
        Image[] pictureFrames;
        // Mask 7 is subtracted from every stored byte while reading. The resource must load,
        // because loadImageStrip returns null on failure.
        if ((pictureFrames = this.loadImageStrip("/data/pic/" + id + ".png", 7)).length > 1) {
            this.images[id] = pictureFrames;
        } else {
            this.spriteFrames[id] = this.game.loadOtherMap(id);
            this.images[id] = new Image[1];
            this.images[id][0] = pictureFrames[0];
        }

    }

    /**
     * Replaces picture id with a recolored copy. spriteFrames[id] is left as it is, so the
     * rectangles from an earlier loadPicture still apply.
     */
    private void loadRecoloredImage(int id, int paletteIndex) {
        this.images[id] = null;
        byte[] data = this.buildRecoloredPng(paletteIndex, id);
        Image[] singleImage = new Image[1];

        singleImage[0] = Image.createImage(data, 0, data.length);

        this.images[id] = new Image[1];
        this.images[id][0] = singleImage[0];
    }

    /**
     * Chooses recolored sheets for pictures 3, 4 and 5 from two indices, and reloads a sheet only
     * when its look changes. Both indices must be 0 to 8 to fit the tables.
     */
    public final void updateSpriteSets(int weaponItem, int horseIndex) {
        byte[] armorLookTable = new byte[] { 0, 0, 1, 1, 2, 2, 3, 3, 3 };
        byte[] mountLookTable = new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
        byte[] armorLookSheets = new byte[] { 6, 7, 8, 9 };
        byte[] weaponLookTable = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 7 };
        // The second argument's table entry becomes the look of picture 3, recolored with palette
        // look + 6; argument 8 gives look 7 and palette 13.
        if (horseIndex >= 0 && this.game.weaponLook != weaponLookTable[horseIndex]) {
            this.game.weaponLook = weaponLookTable[horseIndex];
            this.loadRecoloredImage(3, this.game.weaponLook + 6);
        }

        // The first argument, with negatives treated as 0, chooses the looks of pictures 4 and 5.
        if (weaponItem < 0) {
            weaponItem = 0;
        }

        if (this.game.armorLook != armorLookTable[weaponItem]) {
            // Every fifth entry of npcTable2[0] is a piece's picture id. Pieces on the old look's
            // sheet are moved to the new one; for example, first argument 5 gives look 2 and sheet
            // 8. This must run before armorLook is updated, because it searches for the old sheet.
            for (int i = 0; i < GameData.npcTable2[0].length; i += 5) {
                if (GameData.npcTable2[0][i] == armorLookSheets[this.game.armorLook]) {
                    GameData.npcTable2[0][i] = armorLookSheets[armorLookTable[weaponItem]];
                }
            }

            this.game.armorLook = armorLookTable[weaponItem];
            this.loadRecoloredImage(4, this.game.armorLook);
        }

        if (this.game.mountLook != mountLookTable[weaponItem]) {
            this.game.mountLook = mountLookTable[weaponItem];
            // The mount palette is look + 4, so looks 0 and 1 use palettes 4 and 5.
            this.loadRecoloredImage(5, this.game.mountLook + 4);
        }

    }

    /**
     * Reads a packed picture: a 4-byte big-endian count, then count 4-byte sizes, then the images
     * back to back, each byte stored plus mask. Returns one Image per entry, or null if reading or
     * decoding throws.
     */
    private Image[] loadImageStrip(String path, int mask) {
        byte[] buf = new byte[4];
        Image[] stripFrames = null;
        int totalBytes = 0;
        int[] frameSizes = null;
        byte[] header = null;
        byte[] imgData = null;

        try {
            InputStream is = this.getClass().getResourceAsStream(path);

            int i;
            for (i = 0; i < 4; ++i) {
                buf[i] = (byte) is.read();
            }

            int count = this.readInt(buf);
            // The header holds one 4-byte size per entry, so it is count * 4 bytes long.
            header = new byte[count * 4];
            frameSizes = new int[count];
            int headerSize = count * 4;

            for (i = 0; i < headerSize; ++i) {
                header[i] = (byte) is.read();
            }

            for (i = 0; i < frameSizes.length; ++i) {
                frameSizes[i] = bytesToInt(header[i * 4], header[i * 4 + 1], header[i * 4 + 2], header[i * 4 + 3]);
                totalBytes += frameSizes[i];
            }

            imgData = new byte[totalBytes];

            for (i = 0; i < totalBytes; ++i) {
                // Each byte is read singly and un-masked; the subtraction is truncated to a byte.
                imgData[i] = (byte) (is.read() - mask);
            }

            is.close();
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }

        stripFrames = new Image[frameSizes.length];
        int offset = 0;

        try {
            // Entries are cut from the buffer by a running offset: sizes 100 and 50 give frames
            // from bytes 0 to 99 and 100 to 149.
            for (int j = 0; j < frameSizes.length; ++j) {
                stripFrames[j] = Image.createImage(imgData, offset, frameSizes[j]);
                offset += frameSizes[j];
            }

            return stripFrames;
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    /**
     * Same format as loadImageStrip, but returns the raw bytes of entry subId only. It returns
     * null when reading fails or subId is past the last entry. The whole file is still read into
     * memory.
     */
    private byte[] readPackedBytes(String path, int mask, int subId) {
        byte[] buf = new byte[4];
        byte[] entryBytes = null;
        int totalBytes = 0;
        int[] frameSizes = null;
        byte[] header = null;
        byte[] imgData = null;

        try {
            InputStream is = this.getClass().getResourceAsStream(path);
            int i;
            for (i = 0; i < 4; ++i) {
                buf[i] = (byte) is.read();
            }

            int count = this.readInt(buf);
            header = new byte[count * 4];
            frameSizes = new int[count];
            int headerSize = count * 4;

            for (i = 0; i < headerSize; ++i) {
                header[i] = (byte) is.read();
            }

            for (i = 0; i < frameSizes.length; ++i) {
                frameSizes[i] = bytesToInt(header[i * 4], header[i * 4 + 1], header[i * 4 + 2], header[i * 4 + 3]);
                totalBytes += frameSizes[i];
            }

            imgData = new byte[totalBytes];

            for (i = 0; i < totalBytes; ++i) {
                imgData[i] = (byte) (is.read() - mask);
            }

            is.close();
        } catch (Exception err) {
            err.printStackTrace();
            return null;
        }

        if (subId >= frameSizes.length) {
            return null;
        }

        int offset = 0;

        int j;
        // The offset of entry subId is the sum of the sizes of the entries before it.
        for (j = 0; j < subId; ++j) {
            offset += frameSizes[j];
        }

        entryBytes = new byte[frameSizes[subId]];

        for (j = 0; j < entryBytes.length; ++j) {
            entryBytes[j] = imgData[offset + j];
        }

        return entryBytes;
    }

    /**
     * Big-endian join. Each byte is masked with 255 so negative bytes do not sign-extend: bytes 0,
     * 0, 1, 2 give 258, and 0, 0, 0, -1 give 255.
     */
    private static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | b3 & 255;
    }

    public final int readInt(byte[] buf) {
        return bytesToInt(buf[0], buf[1], buf[2], buf[3]);
    }

    /**
     * Drops the slot and requests a collection, so the memory is free before the next load.
     */
    public final void unloadImage(int id) {
        this.images[id] = null;
        this.collectGarbage();
    }

    private boolean isImageMissing(int idx) {
        return this.images[idx] == null;
    }

    // frameSpec: frame table, first entry, end entry, x, y, facing
    private void drawSpriteFrame(int[] frameSpec) {
        // Walks the five-entry piece records of npcTable2[frameSpec[0]] from frameSpec[1] up to
        // frameSpec[2]. Each record holds picture id, frame, x offset, y offset and transform
        // code.
        this.pieceOffset = frameSpec[1];

        while (this.pieceOffset < frameSpec[2]) {
            // The facing flip is XORed into the piece's own transform; a result of 0 takes the
            // untransformed draw path.
            this.currentTransform = this.pieceTransforms[GameData.npcTable2[frameSpec[0]][this.pieceOffset + 4]] ^ this.facingFlips[frameSpec[5]][0];
            if (this.currentTransform == 0) {
                // x is the base x minus dx times the facing sign: dx 10 at base 100 lands at 110
                // for facing 0 and at 90 for facing 1. The anchor is chosen from the piece's
                // unflipped transform code.
                this.drawSpriteRegion(GameData.npcTable2[frameSpec[0]][this.pieceOffset], GameData.npcTable2[frameSpec[0]][this.pieceOffset + 1],
                        frameSpec[3] - GameData.npcTable2[frameSpec[0]][this.pieceOffset + 2] * this.facingFlips[frameSpec[5]][2],
                        frameSpec[4] + GameData.npcTable2[frameSpec[0]][this.pieceOffset + 3],
                        this.pieceAnchors[frameSpec[5]][GameData.npcTable2[frameSpec[0]][this.pieceOffset + 4]]);
            } else {
                this.drawTransformedRegion(GameData.npcTable2[frameSpec[0]][this.pieceOffset], GameData.npcTable2[frameSpec[0]][this.pieceOffset + 1],
                        frameSpec[3] - GameData.npcTable2[frameSpec[0]][this.pieceOffset + 2] * this.facingFlips[frameSpec[5]][2],
                        frameSpec[4] + GameData.npcTable2[frameSpec[0]][this.pieceOffset + 3],
                        this.pieceAnchors[frameSpec[5]][GameData.npcTable2[frameSpec[0]][this.pieceOffset + 4]], this.currentTransform);
            }

            this.pieceOffset += 5;
        }

    }

    /**
     * Draws one of the icons described by iconOffsets into g, which buildIconStrip points at the
     * off-screen map.
     */
    private void drawIcon(Graphics g, int i, int x, int y) {
        int ip = i * 3;
        g.drawImage(this.images[39][this.iconOffsets[ip]], x + this.iconOffsets[ip + 1], y + this.iconOffsets[ip + 2], 20);
    }

    /**
     * Map overlay: the prebuilt iconStrip along the bottom 60 px, a blinking marker at the current
     * area, and a legend while in camp.
     */
    private void drawMapPanel(int pageIdx, int tick) {
        // uiData0[chainLevel + 22] is where that chain's area records start in uiData1.
        // currentSide steps five entries per side to pick a record, whose entries 2 and 3 give the
        // marker position.
        int page = GameData.uiData0[pageIdx + 22] + this.game.currentSide * 5;
        this.graphics.drawImage(this.iconStrip, 0, this.screenHeight - 60, 20);
        // tick & 7 is nonzero on seven frames out of eight, so the marker is hidden one frame in
        // eight.
        if (lowBits(tick, 3) != 0) {
            this.graphics.drawImage(this.images[39][1], GameData.uiData1[page + 2], GameData.uiData1[page + 3], 20);
            this.graphics.drawImage(this.images[39][0], GameData.uiData1[page + 2] - 1, GameData.uiData1[page + 3] - 1, 20);
        }

        // Legend of five icons and labels, 25 px apart, shown except while command 10 is current.
        if (this.game.inCamp && this.game.currentCommand != 10) {
            this.drawPanel(20, 80, this.screenWidth - 40, 145);
            byte[] iconIdx = new byte[] { 6, 2, 1, 5, 3 };
            String[] tips = new String[] { "Trong doanh tr\u1ea1i", "Khu v\u1ef1c nhi\u1ec7m v\u1ee5",
                    "Khu v\u1ef1c hi\u1ec7n t\u1ea1i \u0111ang \u1edf",
                    "Khu v\u1ef1c v\u00f5 t\u01b0\u1edbng \u0111\u1ecbch",
                    "\u0110\u01b0\u1eddng ti\u1ebfn c\u1eed nhi\u1ec7m v\u1ee5" };

            for (int i = 0; i < iconIdx.length; ++i) {
                this.graphics.drawImage(this.images[39][iconIdx[i]], 33, 100 + 25 * i, 3);
                this.drawText(tips[i], 45, 90 + 25 * i, 20, this.textColor);
            }

            if (lowBits(tick, 3) != 0) {
                this.graphics.drawImage(this.images[39][0], 33, 150, 3);
            }
        }

    }

    /**
     * Draws UI layout layoutId at xBase, yBase. A few layouts first paint a background. Then each
     * five-entry record in uiData1 from uiData0[layoutId] to uiData0[layoutId + 1] is drawn:
     * picture, frame, x offset, y offset, transform code.
     */
    private void drawUiLayout(int layoutId, int dirIndex, int xBase, int yBase) {
        switch (layoutId) {
            case 0:
                this.fillBackground(backgroundColor);
                break;
            case 3:
                this.fillRect(xBase + 15, yBase + 83, 208, 127, backgroundColor);
                break;
            case 34:
                this.fillRect(56, 111, 127, 64, 2169088);

                // A dark box with a lighter line on every second row, giving a striped panel.
                for (int r = 0; r < 64; r += 2) {
                    this.fillRect(56, 111 + r, 127, 1, 4666881);
                }
                break;
            case 35:
                this.fillRect(56, 109, 128, 108, 2169088);

                for (int r = 0; r < 108; r += 2) {
                    this.fillRect(56, 109 + r, 128, 1, 4666881);
                }
                break;
            case 48:
                this.fillRect(36, 62, 168, 174, 2169088);

                for (int r = 0; r < 174; r += 2) {
                    this.fillRect(36, 62 + r, 168, 1, 4666881);
                }
                break;
            default:
                break;
        }

        short start = GameData.uiData0[layoutId];
        short end = GameData.uiData0[layoutId + 1];
        // Title layouts 9 to 17 draw only records on picture 32 frames 0 and 1, and draw them as
        // whole images rather than regions.
        if (layoutId >= 9 && layoutId <= 17) {
            for (int i = start; i < end; i += 5) {
                if (GameData.uiData1[i] == 32 && (GameData.uiData1[i + 1] == 0 || GameData.uiData1[i + 1] == 1)) {
                    this.graphics.drawImage(this.images[GameData.uiData1[i]][GameData.uiData1[i + 1]],
                            xBase - GameData.uiData1[i + 2] * this.facingFlips[dirIndex][2], yBase + GameData.uiData1[i + 3], 20);
                }
            }
        } else {
            for (int i = start; i < end; i += 5) {
                // Layouts whose record range starts between 1590 and 1610 draw no records, though
                // the background above is still painted.
                if (start < 1590 || start > 1610) {
                    // Offsets follow dirIndex as in drawSpriteFrame, but the transform code is
                    // used without the facing XOR.
                    this.drawTransformedRegion(GameData.uiData1[i], GameData.uiData1[i + 1],
                            xBase - GameData.uiData1[i + 2] * this.facingFlips[dirIndex][2], yBase + GameData.uiData1[i + 3],
                            this.pieceAnchors[dirIndex][GameData.uiData1[i + 4]], this.pieceTransforms[GameData.uiData1[i + 4]]);
                }
            }
        }

    }

    /**
     * Only sets the flag. The loop thread finishes its current frame, then stops playback and
     * quits the app.
     */
    public final void stop() {
        this.stopped = true;
    }

    private void drawSoftKeys(String left, String right) {
        this.drawSoftKeys(left, right, 21);
    }

    /**
     * The left key uses frame 6 for "ok" and 5 otherwise; the right key uses 5 for "cancel" and 6
     * otherwise. Empty or null labels draw nothing. Labels are compared with ==, which matches
     * only because callers pass string literals, which Java interns; a string built at run time
     * would not match.
     */
    private void drawSoftKeys(String left, String right, int offset) {
        if (left != "" && left != null) {
            this.drawSpriteRegion(12, left == "ok" ? 6 : 5, 0, this.screenHeight - offset, 36);
        }

        if (right != "" && right != null) {
            this.drawSpriteRegion(12, right == "cancel" ? 5 : 6, this.screenWidth, this.screenHeight - offset, 40);
        }

    }

    /**
     * Takes entry 0 of picture pictureId and overwrites its bytes from offset 41 onward with
     * palette paletteId. The result is a byte array that createImage decodes with the other
     * colors. The palette must be readable and fit within the buffer.
     */
    private byte[] buildRecoloredPng(int paletteId, int pictureId) {
        byte[] buf = this.readPackedBytes("/data/pic/" + pictureId + ".png", 7, 0);
        byte[] subBuf = this.readPalette(paletteId);

        for (int i = 0; i < subBuf.length; ++i) {
            buf[41 + i] = subBuf[i];
        }

        return buf;
    }

    /**
     * Palette file layout: a 4-byte big-endian length that counts itself, followed by the bytes,
     * so a stored 52 yields 48 bytes. On failure it prints an error and returns whatever was
     * allocated, possibly null.
     */
    private byte[] readPalette(int id) {
        DataInputStream is = null;
        byte[] paletteBytes = null;

        try {
            is = new DataInputStream(this.getClass().getResourceAsStream("/data/pic/" + id + ".ad"));
            byte[] buf = new byte[4];
            for (int i = 0; i < 4; ++i) {
                buf[i] = is.readByte();
            }

            paletteBytes = new byte[this.readInt(buf) - 4];
            is.read(paletteBytes);
            is.close();
        } catch (Exception err) {
            System.out.println("getColor ERROR!");
        }

        return paletteBytes;
    }

    /**
     * Draws num in the rectangle digits of drawDigit, 6 px apart, in the current color, and
     * returns an x position for whatever follows.
     */
    private int drawNumber(int num, int x, int y, int align) {
        int drawX = x;
        int drawY = y;
        String digits = Integer.toString(num);
        int n = digits.length();
        // align 1 raises the number by 8 px, 2 right-aligns it at x, and 3 does both. align 4
        // centres it (+1 px), 5 centres and raises 8 px, and 7 centres and raises 4 px. Any other
        // value draws from x, y.
        switch (align) {
            case 1:
                drawY = y - 8;
                break;
            case 2:
                drawX = x - 6 * n;
                break;
            case 3:
                drawX = x - 6 * n;
                drawY = y - 8;
                break;
            case 4:
                drawX = x - (6 * n >> 1);
                ++drawX;
                break;
            case 5:
                drawX = x - (6 * n >> 1);
                ++drawX;
                drawY = y - 8;
                break;
            case 7:
                drawX = x - (6 * n >> 1);
                ++drawX;
                drawY = y - 4;
                break;
            default:
                break;
        }

        for (int i = 0; i < n; ++i) {
            // charAt - 48 turns a digit character into 0 to 9. A minus sign gives -3, which
            // drawDigit ignores, leaving a gap.
            this.drawDigit(digits.charAt(i) - 48, drawX + i * 6, drawY);
        }

        // Returns a point 3 px past the right end, or for right-aligned numbers 3 px before the
        // left end. For example, 123 at x 230 with align 2 starts at 212 and returns 209.
        return align != 3 && align != 2 ? drawX + n * 6 + 3 : drawX - 3;
    }

    /**
     * Each digit is a 5 by 9 px glyph built from filled rectangles; values outside 0 to 9 draw
     * nothing.
     */
    private void drawDigit(int d, int x, int y) {
        switch (d) {
            case 0:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 9);
                this.graphics.fillRect(x + 4, y, 1, 9);
                this.graphics.fillRect(x, y + 8, 5, 1);
                break;
            case 1:
                this.graphics.fillRect(x + 2, y, 1, 9);
                this.graphics.fillRect(x + 1, y + 8, 3, 1);
                break;
            case 2:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 2);
                this.graphics.fillRect(x + 4, y, 1, 5);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x, y + 4, 5, 1);
                this.graphics.fillRect(x, y + 4, 1, 5);
                this.graphics.fillRect(x + 4, y + 6, 1, 2);
                break;
            case 3:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 3);
                this.graphics.fillRect(x, y + 6, 1, 3);
                this.graphics.fillRect(x + 4, y, 1, 9);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x + 2, y + 4, 3, 1);
                break;
            case 4:
                this.graphics.fillRect(x, y, 1, 7);
                this.graphics.fillRect(x + 3, y, 1, 9);
                this.graphics.fillRect(x, y + 7, 5, 1);
                break;
            case 5:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 4);
                this.graphics.fillRect(x, y + 6, 1, 3);
                this.graphics.fillRect(x + 4, y + 3, 1, 5);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                break;
            case 6:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 9);
                this.graphics.fillRect(x + 4, y, 1, 2);
                this.graphics.fillRect(x + 4, y + 3, 1, 6);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x, y + 3, 5, 1);
                break;
            case 7:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 3);
                this.graphics.fillRect(x + 4, y, 1, 9);
                break;
            case 8:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 9);
                this.graphics.fillRect(x + 4, y, 1, 9);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x, y + 4, 5, 1);
                break;
            case 9:
                this.graphics.fillRect(x, y, 5, 1);
                this.graphics.fillRect(x, y, 1, 6);
                this.graphics.fillRect(x, y + 7, 1, 2);
                this.graphics.fillRect(x + 4, y, 1, 9);
                this.graphics.fillRect(x, y + 8, 5, 1);
                this.graphics.fillRect(x, y + 5, 5, 1);
                break;
            default:
                break;
        }

    }

    /**
     * UI sprites are drawn without camera offset, and only when alive and not dead.
     */
    private void drawUiSprites() {
        if (this.game.uiSprites != null) {
            for (int i = 0; i < this.game.uiSprites.length; ++i) {
                if (!this.game.uiSprites[i].dead && this.game.uiSprites[i].alive) {
                    this.drawSpriteFrame(this.game.uiSprites[i].frame(0, 0));
                }
            }
        }

    }

    // '|' forces a line break; lines also wrap at the given width
    private void drawWrappedText(Graphics gc, String str, int x, int y, int width, int color) {
        // Treats the font as fixed-width, advancing by the width of "A" for every character
        // regardless of the actual glyph.
        int fontWidth = this.font.stringWidth("A");
        int fontHeight = this.font.getHeight();
        // lowBits(width, fontWidth) is width & (fontWidth - 1), which equals width % fontWidth
        // only when fontWidth is a power of two. With 236 and 8, each line starts 2 px in.
        int offsetX = lowBits(width, fontWidth) / 2;
        int drawX = x + offsetX;
        int drawY = y;
        gc.setColor(color);
        char[] chars = str.toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c == '|') {
                drawX = x + offsetX;
                drawY += fontHeight;
            } else {
                gc.drawChar(c, drawX, drawY, 20);
                drawX += fontWidth;
                // Wraps when the next character would pass x + width - fontWidth. The text is not
                // limited vertically.
                if (drawX > x + width - fontWidth) {
                    drawX = x + offsetX;
                    drawY += fontHeight;
                }
            }
        }

    }

    /**
     * Task description and reward icon, followed by either the item name or an experience preview.
     */
    private void drawTaskBody() {
        this.graphics.drawString("Mi\u00eau t\u1ea3 nhi\u1ec7m v\u1ee5 :", 30, 50, 20);
        this.drawWrappedText(this.graphics, GameData.taskText[1], 40, 70, this.screenWidth - 50, this.textColor);
        this.graphics.drawString("Khen th\u01b0\u1edfng:", 30, 140, 20);
        this.graphics.setColor(261944);
        int icon = 71;
        // Rewards 0 to 8 use cell frame 73; all others use 71.
        if (this.game.taskReward >= 0 && this.game.taskReward < 9) {
            icon = 73;
        }

        this.drawSpriteRegion(21, icon, 40, 170, 20);
        if (this.game.taskReward >= 0) {
            this.drawSpriteRegion(21, GameData.iconData[this.game.taskReward], 52, 182, 3);
            this.graphics.drawString(GameData.headText[this.game.taskReward], 80, 170, 20);
        } else {
            this.drawSpriteRegion(21, 61, 52, 182, 3);
            this.graphics.drawString("Kinh nghi\u1ec7m hi\u1ec7n t\u1ea1i :", 20, 200, 20);
            this.graphics.setColor(261944);
            this.graphics.drawString("Kinh nghi\u1ec7m +" + -this.game.taskReward, 80, 170, 20);
            this.drawGainBar(40, 240, 160, 10, 4731404, 16774054, 0, 1092913, this.game.flags / 3 % 3 == 0 ? 0 : this.red,
                    this.game.bagCount - this.game.levelStartExp,
                    this.game.bagCount - this.game.levelStartExp + -this.game.taskReward, this.game.levelExpSpan);
        }

        // The overlay frame is drawn last so it sits over the icon.
        this.drawSpriteRegion(21, icon - 1, 40, 170, 20);
        this.graphics.setColor(this.textColor);
    }

    public final void drawTaskScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText(GameData.taskText[0], this.centerX, 8, 17, this.textColor);
        this.drawTaskBody();
        String[] stateName = new String[] { "Ti\u1ebfp nh\u1eadn nhi\u1ec7m v\u1ee5 ",
                " Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5 ", "Ki\u1ec3m tra nhi\u1ec7m v\u1ee5 " };
        this.graphics.setColor(this.textColor);
        // heroState (0 to 2) picks the action label; state 1 flashes red one frame in four.
        if (this.game.heroState == 1 && this.game.flags % 4 == 0) {
            this.graphics.setColor(this.red);
        }

        this.graphics.drawString(stateName[this.game.heroState], 30, 270, 20);
        this.drawTicker(GameData.downText[9]);
        this.drawSoftKeys("ok", "cancel");
    }

    public final void drawGeneralSelect() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("Ch\u1ecdn ra v\u00f5 t\u01b0\u1edbng", this.centerX, 7, 17, this.textColor);
        this.drawLabeledNumber("\u0110\u1eb3ng c\u1ea5p\uff1a", this.game.attackCount + 1, 20, 50);
        this.drawLabeledNumber("T\u1ea5n c\u00f4ng:", this.game.heroAttack, 20, 70);
        this.drawLabeledNumber("Ph\u00f2ng ng\u1ef1\uff1a", this.game.heroDefense, this.centerX, 70);
        this.drawLabeledNumber("Sinh m\u1ec7nh\uff1a", this.game.heroMaxHp, 20, 90);
        this.drawLabeledNumber("Hit\uff1a", this.game.attackChance, this.centerX, 90);
        // flags / 3 % 3 steps through 0, 1, 2 every three frames, so the red highlight walks down
        // the three hint lines.
        int redLine = this.game.flags / 3 % 3;
        if (redLine == 0) {
            this.graphics.setColor(this.red);
        } else {
            this.graphics.setColor(this.textColor);
        }

        this.graphics.drawString("L\u1ef1a ch\u1ecdn 20 v\u00f5 t\u01b0\u1edbng khen th\u01b0\u1edfng r\u01b0\u01a1ng b\u00e1u",
                20, 150, 20);
        if (redLine == 1) {
            this.graphics.setColor(this.red);
        } else {
            this.graphics.setColor(this.textColor);
        }

        this.graphics.drawString("C\u00e1c v\u00f5 t\u01b0\u1edbng n\u00e0y \u0111\u1ec1u trong tr\u1ea1ng th\u00e1i m\u1ea1nh nh\u1ea5t",
                20, 170, 20);
        if (redLine == 2) {
            this.graphics.setColor(this.red);
        } else {
            this.graphics.setColor(this.textColor);
        }

        this.graphics.drawString("S\u1eed d\u1ee5ng xe \u0111\u1ec3  kh\u00f4ng m\u1ea5t m\u00e1u", 20, 190, 20);
        this.drawTicker(GameData.downText[8]);
        this.drawSoftKeys("ok", "cancel");
    }

    /**
     * Draws an up arrow when now is above baseline, a down arrow when it is below, and nothing
     * when they are equal.
     */
    private void drawTrend(int x, int y, int now, int baseline) {
        if (now > baseline) {
            this.drawSpriteRegion(21, 67, x + 4, y + 10, 20);
        } else if (now < baseline) {
            this.drawSpriteRegion(21, 59, x + 4, y + 10, 20);
        }
    }

    public final void drawChapterSelect() {
        this.drawUiLayout(0, 0, 0, 0);
        // Mode 0 lists campaigns; any other mode shows the phases of the current campaign and its
        // briefing.
        if (this.game.inPickMode == 0) {
            this.drawText("L\u1ef1a ch\u1ecdn chi\u1ebfn d\u1ecbch", this.centerX, 7, 17, this.textColor);
            byte start = this.game.stageListTop;
            byte[] lst = new byte[] { start, (byte) (start + 1), (byte) (start + 2), (byte) (start + 3), (byte) (start + 4) };
            // Shows stageListRows names starting at stageListTop; stages with a negative
            // clearedStages value are greyed.
            for (int i = 0; i < this.game.stageListRows; ++i) {
                if (this.game.clearedStages[lst[i]] >= 0) {
                    this.drawText(GameData.warText[lst[i]], this.centerX, 50 + i * 25, 17, this.textColor);
                } else {
                    this.drawText(GameData.warText[lst[i]], this.centerX, 50 + i * 25, 17, this.lockedTextColor);
                }
            }

            // The current stage is redrawn in red over its row, on the assumption that it lies
            // within the shown window.
            this.drawText(GameData.warText[this.game.currentStage], this.centerX,
                    50 + 25 * (this.game.currentStage - this.game.stageListTop), 17, this.red);
            this.drawSpriteRegion(12, 11, 200, 58, 20);
            this.drawSpriteRegion(12, 4, 200, 128, 20);
            this.drawSpriteRegion(12, 3, 200, 79, 20);
            // The scroll thumb sits at 66 + barWidth(stage, last index, 60). With 8 names, stage 3
            // gives 18000 / 7 / 100 = 25, placing it at y 91.
            this.drawSpriteRegion(12, 10, 200, 66 + barWidth(this.game.currentStage, GameData.warText.length - 1, 60), 20);
            this.drawTicker(GameData.downText[0]);
            this.drawText(this.chapterNames[this.game.currentStage], this.centerX, 188, 17, 16711680);
        } else {
            this.drawText("L\u1ef1a ch\u1ecdn chi\u1ebfn d\u1ecbch", this.centerX, 7, 17, this.textColor);

            for (int i = 0; i < this.game.phaseIds.length; ++i) {
                // Later phases are locked, the current phase is red, and earlier phases are drawn
                // normally, each with its own icon frame from picture 39.
                if (i > this.game.phaseIndex) {
                    this.graphics.drawImage(this.images[39][4], 28, 58 + i * 20, 3);
                    this.drawText(GameData.runText[this.game.phaseIds[i]], 36, 50 + i * 20, 20, this.lockedTextColor);
                } else if (i == this.game.phaseIndex) {
                    this.graphics.drawImage(this.images[39][2], 28, 58 + i * 20, 3);
                    this.drawText(GameData.runText[this.game.phaseIds[i]], 36, 50 + i * 20, 20, this.red);
                } else {
                    this.graphics.drawImage(this.images[39][3], 28, 58 + i * 20, 3);
                    this.drawText(GameData.runText[this.game.phaseIds[i]], 36, 50 + i * 20, 20, this.textColor);
                }

                this.drawTicker(GameData.downText[8]);
            }

            // Briefings under 77 characters are drawn in place. Longer ones scroll up inside the
            // clipped band from y 140 to 280, at y = 280 - 2 * (flags % 180), repeating every 180
            // frames.
            if (GameData.fight1Text[this.game.currentStage].length() < 77) {
                this.drawWrappedText(this.graphics, GameData.fight1Text[this.game.currentStage], 12, 140,
                        this.screenWidth - 24, this.textColor);
            } else {
                this.graphics.setClip(0, 140, this.screenWidth, 140);
                this.drawWrappedText(this.graphics, GameData.fight1Text[this.game.currentStage], 12,
                        280 - this.game.flags % 180 * 2, this.screenWidth - 24, this.textColor);
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            }
        }

        this.drawSoftKeys("", "cancel");
    }

    public final void drawAttackSelect() {
        this.drawUiLayout(0, 0, 0, 0);
        // Picture 41 is loaded when first needed; its frames are the mission previews.
        if (this.isImageMissing(41)) {
            this.loadPicture(41);
        }

        byte start = this.game.menuTopRow;
        // Five rows are drawn from menuTopRow, so fightText needs at least menuTopRow + 5 entries.
        byte[] lst = new byte[] { start, (byte) (start + 1), (byte) (start + 2), (byte) (start + 3), (byte) (start + 4) };
        this.drawLinesByIndex(GameData.fightText, 22, 50, 25, 20, this.textColor, lst);
        this.drawText(GameData.fightText[this.game.missionIndex], 22,
                50 + 25 * (this.game.missionIndex - this.game.menuTopRow), 20, this.red);
        this.drawSpriteRegion(12, 11, 200, 58, 20);
        this.drawSpriteRegion(12, 4, 200, 128, 20);
        this.drawSpriteRegion(12, 3, 200, 79, 20);
        this.drawSpriteRegion(12, 10, 200, 66 + barWidth(this.game.missionIndex, GameData.fightText.length - 1, 60), 20);
        this.drawText("L\u1ef1a ch\u1ecdn cu\u1ed9c t\u1ea5n c\u00f4ng", this.centerX, 7, 17, this.textColor);
        // The preview frame is the second entry of the mission's record in fightData, where each
        // record is missionStride entries long.
        this.graphics.drawImage(this.images[41][GameData.fightData[this.game.missionIndex * GameData.missionStride + 1]],
                this.centerX, 188, 17);
        this.drawTicker(GameData.downText[0]);
        this.drawSoftKeys("ok", "cancel");
    }

    public final void drawBattleStart() {
        // Forces the first enemy's card to show in the field drawn below.
        this.game.focusIndex = 0;
        this.drawField();
        int delay = this.game.bossDelay;
        // bossDelay of 64 and up shows the name banner; 16 to 63 shows a countdown digit of delay
        // >> 4 (3, 2, 1); 1 to 15 shows the start banner.
        if (delay > 0) {
            if (delay >= 64) {
                this.drawPanel(30, this.centerY - 50, this.screenWidth - 60, 30);
                this.drawText("Ch\u1ecdn M\u00e3 Si\u00eau" + GameData.nameText[this.game.enemies[0].kind],
                        this.centerX, this.centerY - 45, 17, this.textColor);
            } else if (delay >= 16) {
                this.drawNumberAt(10, delay >> 4, this.centerX - 4, this.centerY - 30, 36);
            } else {
                this.drawPanel(50, this.centerY - 50, this.screenWidth - 100, 30);
                this.drawText("B\u1eaft \u0111\u1ea7u chi\u1ebfn \u0111\u1ea5u", this.centerX, this.centerY - 45, 17,
                        this.textColor);
            }
        }

    }

    /**
     * The number starts 5 px after the label and 4 px lower. The method returns drawNumber's end
     * x.
     */
    private int drawLabeledNumber(String label, int num, int x, int y) {
        int strWidth = this.font.stringWidth(label);
        this.graphics.drawString(label, x, y, 20);
        return this.drawNumber(num, x + strWidth + 5, y + 4, 0);
    }

    /**
     * Border, inner border, empty fill, then the cur/full share in colorNow, each rectangle 1 px
     * inside the previous one.
     */
    private void drawBar(int x, int y, int width, int height, int borderColor, int fillEmpty, int colorCur, int colorNow, int cur, int full) {
        this.fillRect(x, y, width, height, borderColor);
        this.fillRect(x + 1, y + 1, width - 2, height - 2, fillEmpty);
        this.fillRect(x + 2, y + 2, width - 4, height - 4, colorCur);
        this.fillRect(x + 2, y + 2, barWidth(cur, full, width - 4), height - 4, colorNow);
    }

    /**
     * Draws the new value's share in gainColor, then the base share over it in colorNow, so only
     * the gained stretch shows in gainColor.
     */
    private void drawGainBar(int x, int y, int width, int height, int borderColor, int innerBorderColor, int emptyBg, int colorNow, int gainColor, int baseValue, int newValue, int max) {
        this.fillRect(x, y, width, height, borderColor);
        this.fillRect(x + 1, y + 1, width - 2, height - 2, innerBorderColor);
        this.fillRect(x + 2, y + 2, width - 4, height - 4, emptyBg);
        int baseWidth = barWidth(baseValue, max, width - 4);
        int gainWidth = barWidth(newValue, max, width - 4);
        if (gainWidth > width) {
            gainWidth = width;
        }

        this.fillRect(x + 2, y + 2, gainWidth, height - 4, gainColor);
        this.fillRect(x + 2, y + 2, baseWidth, height - 4, colorNow);
    }

    public final void drawNewsScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        this.graphics.setColor(16704518);
        this.drawText("Tin t\u1ee9c nh\u00e2n v\u1eadt", this.centerX, 7, 17, this.textColor);
        // numReal maps a 0-based index to its label, so currentStage and phaseIndex must both be 0
        // to 8.
        String[] numReal = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        String[] stringPara = new String[] { "\u0110\u1eb3ng c\u1ea5p\uff1a" + (this.game.attackCount + 1),
                "T\u1ea5n c\u00f4ng\uff1a" + this.game.heroAttack,
                "Kinh nghi\u1ec7m:" + (this.game.bagCount - this.game.levelStartExp) + "/" + this.game.levelExpSpan, "",
                "Ph\u00f2ng ng\u1ef1\uff1a" + this.game.heroDefense, "Sinh m\u1ec7nh\uff1a" + this.game.heroMaxHp,
                "Hit\uff1a" + this.game.attackChance, "Th\u1ee9" + numReal[this.game.currentStage] + "Chi\u1ebfn d\u1ecbch",
                "Th\u1ee9" + numReal[this.game.phaseIndex] + "Giai \u0111o\u1ea1n",
                "\u3000      Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5" };
        // When there is an event and a mission under way, the last line reports the mission state.
        if (this.game.currentEvent >= 0 && this.game.missionState > 0) {
            stringPara[9] = "\u3000" + GameData.taskText[0];
            if (this.game.missionState == 2) {
                stringPara[9] = "\u3000      Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5";
            } else if (this.game.missionState == 1) {
                stringPara[9] = "\u3000      \u0110ang ti\u1ebfn h\u00e0nh nhi\u1ec7m v\u1ee5";
            }
        }

        this.drawLines(stringPara, 20, 42, 23, 20, this.textColor);
        this.graphics.drawImage(this.images[39][2], 30, 254, 17);
        // Experience bar 201 px wide at y 115.
        this.drawBar(22, 115, 201, 16, 4731404, 16774054, 0, 1092913, this.game.bagCount - this.game.levelStartExp,
                this.game.levelExpSpan);
        this.drawTicker(GameData.downText[5]);
        this.drawSoftKeys("", "cancel");
    }

    public final void drawRankingScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("B\u1ea3ng x\u1ebfp h\u1ea1ng", this.centerX, 7, 17, this.textColor);
        // Page 0 lists campaigns with their ratings. One row at a time, moving every three frames,
        // shows its rating in its rating color.
        if (this.game.rankingPage == 0) {
            this.drawLines(GameData.warText, 10, 65, 25, 20, this.textColor);
            String[] text = new String[] { "Ph\u00f3 t\u01b0\u1edbng", "V\u1ec7 t\u01b0\u1edbng qu\u00e2n",
                    "Xa k\u1ef5 t\u01b0\u1edbng qu\u00e2n", "Phi\u00eau k\u1ecb \u0111\u1ea1i t\u01b0\u1edbng qu\u00e2n" };
            int[] rgb = new int[] { 11706957, 12549951, 14960923, 16646144 };

            for (int i = 0; i < this.game.stageRatings.length; ++i) {
                if (this.game.flags / 3 % this.game.stageRatings.length == i) {
                    this.graphics.setColor(rgb[this.game.stageRatings[i]]);
                } else {
                    this.graphics.setColor(this.textColor);
                }

                this.graphics.drawString(text[this.game.stageRatings[i]], this.centerX + 20, 65 + i * 25, 20);
            }
        } else {
            this.drawLabeledNumber("Giai \u0111o\u1ea1n Combo cao nh\u1ea5t:", this.game.bestRecords[1], 10, 100);
            this.drawLabeledNumber("Giai \u0111o\u1ea1n gi\u1ebft s\u1ed1 l\u01b0\u1ee3ng qu\u00e2n cao nh\u1ea5t\uff1a",
                    this.game.bestRecords[2], 10, 130);
            this.drawLabeledNumber("Giai \u0111o\u1ea1n gi\u1ebft s\u1ed1 l\u01b0\u1ee3ng t\u01b0\u1edbng cao nh\u1ea5t\uff1a",
                    this.game.bestRecords[3], 10, 160);
            this.drawLabeledNumber("S\u1ed1 l\u1ea7n li\u00ean t\u1ee5c chi\u1ebfn \u0111\u1ea5u cao nh\u1ea5t\uff1a",
                    this.game.bestRecords[4], 10, 190);
            // A best time of zero is treated as no record and shown as a dash.
            if (this.game.bestRecords[0] == 0) {
                this.graphics.drawString("Th\u1eddi gian ng\u1eafn nh\u1ea5t giai \u0111o\u1ea1n (gi\u00e2y)\uff1a-", 10,
                        70, 20);
            } else {
                this.drawLabeledNumber("Th\u1eddi gian ng\u1eafn nh\u1ea5t giai \u0111o\u1ea1n (gi\u00e2y)\uff1a",
                        this.game.bestRecords[0], 10, 70);
            }
        }

        this.graphics.drawString((this.game.rankingPage + 1) + "/2", this.centerX, 280, 33);
        this.drawSpriteRegion(12, 46, this.centerX - 24 + this.bounce[this.game.flags % this.bounce.length], 270, 10);
        this.drawSpriteRegion(12, 47, this.centerX + 24 - this.bounce[this.game.flags % this.bounce.length], 270, 6);
        this.drawTicker("\u1ea4n ph\u00edm 4 ,6 \u0111\u1ec3 l\u1ef1a ch\u1ecdn");
        this.drawSoftKeys("", "cancel");
    }

    public final void drawVictoryScreen() {
        this.fillBackground(this.backgroundColor);
        int shakeX = 0;
        int shakeY = 0;
        // Shakes as in drawField: +1,+1 on even victoryShake values and -1,0 on odd ones.
        if (this.game.victoryShake > 0) {
            shakeX += lowBits(this.game.victoryShake, 2) == 0 ? 1 : -1;
            shakeY += lowBits(this.game.victoryShake, 2) == 0 ? 1 : 0;
        }

        this.drawUiLayout(0, 0, shakeX, shakeY);
        this.drawText("\u1ea4n ph\u00edm 4 ,6 \u0111\u1ec3 l\u1ef1a ch\u1ecdn", shakeX + this.centerX, shakeY + 7, 17,
                this.textColor);
        // Step 0 shows the header and campaign name. Step 5 adds the blinking rating and, once
        // shaking has stopped, the soft key and ticker. Any other step shows only the victory
        // line.
        switch (this.game.victoryStep) {
            case 0:
                break;
            case 5:
                if (this.game.victoryShake <= 0) {
                    this.drawSoftKeys("", "cancel");
                    this.drawTicker(GameData.downText[5]);
                }

                String[] text = new String[] { "Ph\u00f3 t\u01b0\u1edbng ", "V\u1ec7 t\u01b0\u1edbng qu\u00e2n",
                        "Xa k\u1ef5 t\u01b0\u1edbng qu\u00e2n", "Phi\u00eau k\u1ecb \u0111\u1ea1i t\u01b0\u1edbng qu\u00e2n" };
                int[] rgb = new int[] { 11706957, 12549951, 14960923, 16646144 };
                if (this.game.flags / 3 % 3 == 0) {
                    this.drawText("\u0110\u00e1nh gi\u00e1 chi\u1ebfn d\u1ecbch\uff1a" + text[this.game.stageRating],
                            shakeX + 20, shakeY + 244, 20, rgb[this.game.stageRating]);
                } else {
                    this.drawText("\u0110\u00e1nh gi\u00e1 chi\u1ebfn d\u1ecbch\uff1a" + text[this.game.stageRating],
                            shakeX + 20, shakeY + 244, 20, this.textColor);
                }
                break;
            default:
                this.graphics.setColor(16711680);
                this.graphics.drawString("Chi\u1ebfn d\u1ecbch th\u1eafng l\u1ee3i\uff01", this.centerX, this.centerY, 33);
                return;
        }

        String[] stageNumbers = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
        // currentStage - 1 indexes both tables, so currentStage must be 1 to 9 here.
        this.drawText("Chi\u1ebfn d\u1ecbch" + stageNumbers[this.game.currentStage - 1], shakeX + this.centerX, shakeY + 50, 17,
                this.textColor);
        this.drawText(GameData.warText[this.game.currentStage - 1], shakeX + this.centerX, shakeY + 75, 17, this.textColor);
        this.graphics.setColor(16711680);
        this.graphics.drawString("Chi\u1ebfn d\u1ecbch th\u1eafng l\u1ee3i\uff01", this.centerX, this.centerY, 33);
    }

    public final void drawSummaryScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        this.drawText("T\u1ed5ng k\u1ebft nhi\u1ec7m v\u1ee5", this.centerX, 5, 17, this.textColor);
        this.drawTaskBody();
        this.drawTicker("\u1ea4n ph\u00edm 5 \u0111\u1ec3 nh\u1eadn khen th\u01b0\u1edfng");
        this.drawSoftKeys("ok", "");
    }

    /**
     * Cell frame, then the item icon centred 12 px in, then overlay frame badgeFrame - 1.
     */
    private void drawIconBadge(int itemId, int x, int y, int badgeFrame) {
        this.drawSpriteRegion(21, badgeFrame, x, y, 20);
        this.drawSpriteRegion(21, GameData.iconData[itemId], x + 12, y + 12, 3);
        this.drawSpriteRegion(21, badgeFrame - 1, x, y, 20);
    }

    /**
     * Compares a selected weapon (left column) with the equipped one when mode is 0, or with
     * game.newItemId otherwise. The preset "+1000" and "no skill" strings show whenever no data
     * replaces them.
     */
    private void drawWeaponInfo(int equipped, int selected, int mode) {
        String[] statA = new String[] { "L\u1ef1a ch\u1ecdn v\u0169 kh\u00ed ", "V\u0169 kh\u00ed ", "", "C\u00f4ng +1000",
                " Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng" };
        String[] statB = new String[] { "L\u1ef1a ch\u1ecdn v\u0169 kh\u00ed ", "V\u0169 kh\u00ed ", "", "C\u00f4ng +1000",
                " Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng" };
        int attackA = 0;
        int attackB = 0;
        if (this.game.slot0Ids[selected] >= 0) {
            statA[1] = GameData.headText[this.game.slot0Ids[selected]];
            this.drawIconBadge(this.game.slot0Ids[selected], 25, 100, 73);
            attackA = this.game.weaponAttacks[selected];
            statA[3] = "C\u00f4ng+" + attackA;
            int itemIdx;
            if ((itemIdx = this.game.weaponSkills[selected]) > 0) {
                statA[4] = GameData.headText[itemIdx];
                this.drawSpriteRegion(21, GameData.iconData[itemIdx], 25, 175, 20);
            }

            this.drawLines(statA, 20, 50, 25, 20, this.textColor);
        } else {
            this.drawText("Ch\u01b0a l\u1ef1a ch\u1ecdn v\u0169 kh\u00ed ", 20, 50, 20, this.dimTextColor);
        }

        if (mode == 0) {
            if (this.game.slot0Ids[equipped] >= 0) {
                statB[0] = "\u0110ang trang b\u1ecb\uff1a";
                statB[1] = GameData.headText[this.game.slot0Ids[equipped]];
                this.drawIconBadge(this.game.slot0Ids[equipped], this.centerX + 5, 100, 73);
                attackB = this.game.weaponAttacks[equipped];
                statB[3] = "C\u00f4ng+" + this.game.weaponAttacks[equipped];
                int itemIdx;
                if ((itemIdx = this.game.weaponSkills[equipped]) > 0) {
                    statB[4] = GameData.headText[itemIdx];
                    this.drawSpriteRegion(21, GameData.iconData[itemIdx], this.centerX + 5, 175, 20);
                }

                this.drawLines(statB, this.centerX, 50, 25, 20, 261944);
            } else {
                this.drawText("Ch\u01b0a trang b\u1ecb v\u0169 kh\u00ed", this.centerX + 5, 50, 20, this.dimTextColor);
            }
        } else {
            if (this.game.newItemId >= 0) {
                statB[0] = "\u0110\u1ea1t \u0111\u01b0\u1ee3c trang b\u1ecb m\u1edbi\uff1a";
                statB[1] = GameData.headText[this.game.newItemId];
                this.drawIconBadge(this.game.newItemId, this.centerX + 5, 100, 73);
                attackB = this.game.newItemMainStat;
                statB[3] = "C\u00f4ng+" + this.game.newItemMainStat;
                if (this.game.newItemSkill > 0) {
                    statB[4] = GameData.headText[this.game.newItemSkill];
                    this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], this.centerX + 5, 175, 20);
                }
            }

            this.drawLines(statB, this.centerX, 50, 25, 20, 261944);
        }

        if (this.game.slot0Ids[selected] >= 0) {
            this.drawTrend(20 + this.font.stringWidth(statA[3]), 125, attackA, attackB);
        }

    }

    /**
     * Like drawWeaponInfo, but for armor: defense and HP are compared on rows 3 and 4 (y 125 and
     * 150).
     */
    private void drawArmorInfo(int equipped, int selected, int mode) {
        String[] statC = new String[] { "L\u1ef1a ch\u1ecdn trang b\u1ecb :", "\u00c1o gi\u00e1p ", "",
                "Ph\u00f2ng ng\u1ef1 +1000", "Sinh m\u1ec7nh +", "Kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng " };
        String[] statD = new String[] { "L\u1ef1a ch\u1ecdn trang b\u1ecb :", "\u00c1o gi\u00e1p ", "",
                "Ph\u00f2ng ng\u1ef1 +1000", "", "Kh\u00f4ng c\u00f3 k\u1ef9 n\u0103ng " };
        int defenseA = 0;
        int defenseB = 0;
        int hpA = 0;
        int hpB = 0;
        if (this.game.buffTypes[selected] >= 0) {
            statC[1] = GameData.headText[this.game.buffTypes[selected]];
            this.drawIconBadge(this.game.buffTypes[selected], 25, 100, 71);
            defenseA = this.game.armorDefenses[selected];
            hpA = this.game.armorHps[selected];
            statC[3] = "Ph\u00f2ng ng\u1ef1+" + defenseA;
            statC[4] = "Sinh m\u1ec7nh +" + hpA;
            int skill;
            if ((skill = this.game.armorSkills[selected]) > 0) {
                statC[5] = GameData.headText[skill];
                this.drawSpriteRegion(21, GameData.iconData[skill], 25, 200, 20);
            }

            this.drawLines(statC, 20, 50, 25, 20, this.textColor);
        } else {
            this.drawText("Ch\u01b0a l\u1ef1a ch\u1ecdn \u00e1o gi\u00e1p", 20, 50, 20, this.dimTextColor);
        }

        if (mode == 0) {
            if (this.game.buffTypes[equipped] >= 0) {
                statD[0] = "\u00c1o gi\u00e1p \u0111ang m\u1eb7c\uff1a";
                statD[1] = GameData.headText[this.game.buffTypes[equipped]];
                this.drawIconBadge(this.game.buffTypes[equipped], this.centerX + 5, 100, 71);
                defenseB = this.game.armorDefenses[equipped];
                hpB = this.game.armorHps[equipped];
                statD[3] = "Ph\u00f2ng ng\u1ef1+" + defenseB;
                statD[4] = "Sinh m\u1ec7nh +" + hpB;
                int skill;
                if ((skill = this.game.armorSkills[equipped]) > 0) {
                    statD[5] = GameData.headText[skill];
                    this.drawSpriteRegion(21, GameData.iconData[skill], this.centerX + 5, 200, 20);
                }

                this.drawLines(statD, this.centerX, 50, 25, 20, 261944);
            } else {
                this.drawText("Ch\u01b0a trang b\u1ecb \u00e1o gi\u00e1p", this.centerX + 5, 50, 20, this.dimTextColor);
            }
        } else {
            if (this.game.newItemId >= 0) {
                statD[0] = "\u0110\u1ea1t \u0111\u01b0\u1ee3c \u00e1o gi\u00e1p m\u1edbi\uff1a";
                statD[1] = GameData.headText[this.game.newItemId];
                this.drawIconBadge(this.game.newItemId, this.centerX + 5, 100, 71);
                defenseB = this.game.newItemMainStat;
                hpB = this.game.newItemSecondStat;
                statD[3] = "Ph\u00f2ng ng\u1ef1+" + defenseB;
                statD[4] = "Sinh m\u1ec7nh +" + hpB;
                if (this.game.newItemSkill > 0) {
                    statD[5] = GameData.headText[this.game.newItemSkill];
                    this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], this.centerX + 5, 200, 20);
                }
            }

            this.drawLines(statD, this.centerX, 50, 25, 20, 261944);
        }

        if (this.game.buffTypes[selected] >= 0) {
            this.drawTrend(20 + this.font.stringWidth(statC[3]), 125, defenseA, defenseB);
            this.drawTrend(20 + this.font.stringWidth(statC[4]), 150, hpA, hpB);
        }

    }

    /**
     * Like drawArmorInfo, but for horses: defense and stamina are compared.
     */
    private void drawHorseInfo(int equipped, int selected, int mode) {
        String[] statE = new String[] { "L\u1ef1a ch\u1ecdn ng\u1ef1a : ", "Ng\u1ef1a", "", "Ph\u00f2ng ng\u1ef1 +1000",
                "Sinh m\u1ec7nh +", "Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng" };
        String[] statF = new String[] { "L\u1ef1a ch\u1ecdn ng\u1ef1a : ", "Ng\u1ef1a", "", "Ph\u00f2ng ng\u1ef1 +1000",
                "", "Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng" };
        int defenseA = 0;
        int defenseB = 0;
        int staminaA = 0;
        int staminaB = 0;
        if (this.game.itemFlags[selected] >= 0) {
            statE[1] = GameData.headText[this.game.itemFlags[selected]];
            this.drawIconBadge(this.game.itemFlags[selected], 25, 100, 71);
            // A horse with horseFled set shows only a fled notice and no stats; the trend arrows
            // below are skipped for it as well.
            if (this.game.horseFled[selected] > 0) {
                this.drawText(statE[0], 20, 50, 20, this.textColor);
                this.drawText(statE[1], 20, 75, 20, this.textColor);
                this.drawText("Ng\u1ef1a \u0111\u00e3 ch\u1ea1y v\u1ec1 ", 20, 125, 20, this.red);
                this.drawText("doanh tr\u1ea1i , h\u00e3y ", 20, 150, 20, this.red);
                this.drawText("l\u1ef1a ch\u1ecdn con ng\u1ef1a ", 20, 175, 20, this.red);
                this.drawText("kh\u00e1c.", 20, 200, 20, this.red);
            } else {
                defenseA = this.game.horseDefenses[selected];
                staminaA = this.game.horseStaminas[selected];
                statE[3] = "Ph\u00f2ng ng\u1ef1+" + defenseA;
                statE[4] = "Th\u1ec3 l\u1ef1c+" + staminaA;
                int skill;
                if ((skill = this.game.horseSkills[selected]) > 0) {
                    statE[5] = GameData.headText[skill];
                    this.drawSpriteRegion(21, GameData.iconData[skill], 25, 200, 20);
                }

                this.drawLines(statE, 20, 50, 25, 20, this.textColor);
            }
        } else {
            this.drawText("Ch\u01b0a l\u1ef1a ch\u1ecdn ng\u1ef1a", 20, 50, 20, this.dimTextColor);
        }

        if (mode == 0) {
            // Mode 0 tests the equipped index itself, not the item id it points to.
            if (equipped >= 0) {
                statF[0] = "Ng\u1ef1a hi\u1ec7n t\u1ea1i\uff1a";
                statF[1] = GameData.headText[this.game.itemFlags[equipped]];
                this.drawIconBadge(this.game.itemFlags[equipped], this.centerX + 5, 100, 71);
                defenseB = this.game.horseDefenses[equipped];
                staminaB = this.game.horseStaminas[equipped];
                statF[3] = "Ph\u00f2ng ng\u1ef1+" + defenseB;
                statF[4] = "Th\u1ec3 l\u1ef1c+" + staminaB;
                int skill;
                if ((skill = this.game.horseSkills[equipped]) > 0) {
                    statF[5] = GameData.headText[skill];
                    this.drawSpriteRegion(21, GameData.iconData[skill], this.centerX + 5, 200, 20);
                }

                this.drawLines(statF, this.centerX, 50, 25, 20, 261944);
            } else {
                this.drawText("Ch\u01b0a trang b\u1ecb chi\u1ebfn m\u00e3", this.centerX + 5, 50, 20, this.dimTextColor);
            }
        } else {
            if (this.game.newItemId >= 0) {
                statF[0] = "\u0110\u1ea1t \u0111\u01b0\u1ee3c ng\u1ef1a m\u1edbi\uff1a";
                statF[1] = GameData.headText[this.game.newItemId];
                this.drawIconBadge(this.game.newItemId, this.centerX + 5, 100, 71);
                defenseB = this.game.newItemMainStat;
                staminaB = this.game.newItemSecondStat;
                statF[3] = "Ph\u00f2ng ng\u1ef1+" + defenseB;
                statF[4] = "Th\u1ec3 l\u1ef1c+" + staminaB;
                if (this.game.newItemSkill > 0) {
                    statF[5] = GameData.headText[this.game.newItemSkill];
                    this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], this.centerX + 5, 200, 20);
                }
            }

            this.drawLines(statF, this.centerX, 50, 25, 20, 261944);
        }

        if (this.game.itemFlags[selected] >= 0) {
            if (this.game.horseFled[selected] > 0) {
                return;
            }

            this.drawTrend(20 + this.font.stringWidth(statE[3]), 125, defenseA, defenseB);
            this.drawTrend(20 + this.font.stringWidth(statE[4]), 150, staminaA, staminaB);
        }

    }

    /**
     * Hint 0 shows the special-attack key guide; other hints show one line of warnText with the OK
     * prompt.
     */
    public final void drawControlHints() {
        this.drawField();
        String[] warnText = new String[] { "\u1ea4n ph\u00edm 3 t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t",
                "\u1ea4n ph\u00edm 9 : t\u1ea5n c\u00f4ng t\u1ea5t s\u00e1t",
                "\u1ea4n ph\u00edm 9: t\u1ea5n c\u00f4ng t\u1ea5t s\u00e1t si\u00eau c\u1ea5p",
                "\u1ea4n ph\u00edm 1 xem b\u1ea3n \u0111\u1ed3",
                "\u1ea4n ph\u00edm 7 \u0111\u1ec3 l\u00ean ho\u1eb7c xu\u1ed1ng ng\u1ef1a" };
        if (this.game.currentHint == 0) {
            this.drawPanel(0, 60, this.screenWidth, 150);
            this.drawLines(new String[] { "Phi\u00edm 3 : t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t 1",
                    "t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t 1 c\u00f3 th\u1ec3 ti\u00eau hao n\u1ed9 kh\u00ed ",
                    "ph\u00edm 5+3: t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t 2",
                    "ph\u00edm 5+5+3 : t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t 3 ",
                    "5+5+5+3: t\u1ea5n c\u00f4ng \u0111\u1eb7c bi\u1ec7t 4 , \u1ea5n ph\u00edm 0 \u0111\u1ec3 Ok " },
                    this.centerX, 82, 20, 17, this.textColor);
            return;
        }
        this.drawPanel(0, 75, this.screenWidth, 66);
        this.drawText(warnText[this.game.currentHint], this.centerX, 82, 17, this.textColor);
        this.drawText("\u1ea5n ph\u00edm 0 \u0111\u1ec3 Ok", this.centerX, 112, 17, this.promptColor);
    }

    /**
     * Label, old value, arrow frame 60, then the new value in a highlight color, each placed from
     * the x that drawNumber returns.
     */
    private void drawStatLine(String label, int x, int y, int before, int after) {
        this.drawText(label, x, y, 20, this.textColor);
        int drawX = x + this.font.stringWidth(label);
        y += 5;
        drawX += 10;
        int arrowX = this.drawNumber(before, drawX, y, 0) + 10;
        this.drawSpriteRegion(21, 60, arrowX, y, 20);
        arrowX += 10;
        this.graphics.setColor(16710402);
        this.drawNumber(after, arrowX, y, 0);
    }

    /**
     * Shows the notice for game.currentCommand; commands not listed here fall through to the timed
     * tip at the end.
     */
    public final void drawNotices() {
        if (this.game.currentCommand == 7) {
            this.graphics.setColor(16711680);
            this.graphics.drawString("Ho\u00e0n th\u00e0nh nhi\u1ec7m v\u1ee5\uff01", this.centerX, this.centerY, 33);
            return;
        }
        if (this.game.currentCommand == 13) {
            this.drawPanel(15, 80, this.screenWidth - 30, 170);
            this.drawText("Nh\u00e2n v\u1eadt \u0111\u00e3 th\u0103ng c\u1ea5p\uff01", this.centerX, 90, 17, this.red);
            // Level-up compares rows attackCount - 1 and attackCount of upData, whose rows are
            // levelStride long with attack, defense and HP in columns 0 to 2. attackCount 4 shows
            // level 4 to 5, read from rows 3 and 4.
            int before = this.game.attackCount - 1;
            int after = before + 1;
            this.drawStatLine("\u0110\u1eb3ng c\u1ea5p\uff1a", 20, 115, before + 1, after + 1);
            this.drawStatLine("T\u1ea5n c\u00f4ng\uff1a", 20, 140, GameData.upData[before * GameData.levelStride],
                    GameData.upData[after * GameData.levelStride]);
            this.drawStatLine("Ph\u00f2ng ng\u1ef1\uff1a", 20, 165,
                    GameData.upData[before * GameData.levelStride + 1],
                    GameData.upData[after * GameData.levelStride + 1]);
            this.drawStatLine("Sinh m\u1ec7nh \uff1a", 20, 190, GameData.upData[before * GameData.levelStride + 2],
                    GameData.upData[after * GameData.levelStride + 2]);
            this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 220, 17, this.promptColor);
            return;
        }
        if (this.game.currentCommand == 14) {
            this.drawPanel(15, 50, this.screenWidth - 30, 100);
            this.drawText("\u0110\u1ea1t \u0111\u01b0\u1ee3c ng\u1ef1a \uff01", 20, 55, 20, this.textColor);
            this.drawText("\u1ea4n ph\u00edm 7 \u0111\u1ec3 l\u00ean ho\u1eb7c xu\u1ed1ng ng\u1ef1a\uff01", 20, 75, 20,
                    this.textColor);
            this.drawText("\u1ea4n ph\u00edm ph\u1ea3i \u0111\u1ec3 thay ng\u1ef1a\uff01", 20, 95, 20, this.textColor);
            this.drawText("\u0110\u1ed9 b\u1ec1n c\u1ee7a ng\u1ef1a\uff01", 20, 115, 20, this.textColor);
            return;
        }
        if (this.game.currentCommand == 15) {
            this.drawPanel(15, 50, this.screenWidth - 30, 100);
            this.drawText("", 20, 55, 20, this.textColor);
            this.drawText("Ng\u1eabu nhi\u00ean c\u01b0\u1eddng h\u00f3a t\u1ea5n c\u00f4ng v\u00e0 nh\u1ea3y hit", 20, 75,
                    20, this.textColor);
            this.drawText("C\u00f3 th\u1ec3 c\u01b0\u1eddng h\u00f3a k\u1ef9 n\u0103ng cho v\u0169 kh\u00ed", 20, 95, 20,
                    this.textColor);
            this.drawText("Chi\u00eau th\u1ee9c t\u0103ng s\u1ee9c m\u1ea1nh\uff01", 20, 115, 20, this.textColor);
            return;
        }
        if (this.game.currentCommand == 31) {
            this.drawPanel(15, 50, this.screenWidth - 30, 100);
            this.drawText("N\u0103ng l\u1ef1c c\u1ee7a b\u1ea1n kh\u00f4ng \u0111\u1ee7 , h\u00e3y trang b\u1ecb th\u00eam",
                    this.centerX, 55, 17, this.textColor);
            this.drawText("B\u1ed9 trang ph\u1ee5c m\u1ea1nh nh\u1ea5t \uff01", this.centerX, 75, 17, this.textColor);
            return;
        }
        if (this.game.currentCommand == 16) {
            this.drawPanel(15, 50, this.screenWidth - 30, 100);
            this.drawText("\u0110\u1ea1t \u0111\u01b0\u1ee3c \u00e1o gi\u00e1p\uff01", 20, 55, 20, this.textColor);
            this.drawText("V\u0169 kh\u00ed , \u00e1o gi\u00e1p , ng\u1ef1a", 20, 75, 20, this.textColor);
            this.drawText("C\u00f3 10 kh\u00f4ng gian l\u01b0u tr\u1eef,", 20, 95, 20, this.textColor);
            this.drawText("Sau khi kh\u00f4ng gian \u0111\u00e3 \u0111\u1ea7y c\u00f3 th\u1ec3 thay th\u1ebf\uff01", 20,
                    115, 20, this.textColor);
            return;
        }
        if (this.game.currentCommand == 33) {
            this.drawPanel(15, 100, this.screenWidth - 30, 100);
            this.drawWrappedText(this.graphics,
                    "\u0110\u1ed9i qu\u00e2n \u0111\u00e3 b\u1ecb qu\u00e2n \u0110\u1ed5ng Tr\u00e1c bao v\u00e2y , ta ph\u1ea3i nhanh ch\u00f3ng ph\u00e1 v\u1ee1 v\u00f2ng v\u00e2y !",
                    20, 110, this.screenWidth - 40, this.red);
            this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 175, 17, this.promptColor);
            return;
        }
        if (this.game.currentCommand == 34) {
            this.drawPanel(15, 100, this.screenWidth - 30, 100);
            this.drawWrappedText(this.graphics, "\u1ea4n ph\u00edm 9 : t\u1ea5n c\u00f4ng t\u1ea5t s\u00e1t", 20, 110,
                    this.screenWidth - 40, this.textColor);
            this.drawText("\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", this.centerX, 175, 17, this.promptColor);
            return;
        }
        // Timed tips draw on ticks 3 to commandMaxTicks - 4. Ticks 2 and commandMaxTicks - 3 draw
        // nothing, and outside that range only a 2 px white line at y 69 is drawn.
        if (this.game.commandTicks >= 2 && this.game.commandTicks <= this.game.commandMaxTicks - 3) {
            if (this.game.commandTicks != 2) {
                if (this.game.commandTicks == this.game.commandMaxTicks - 3) {
                    return;
                }
                this.drawPanel(0, 65, this.screenWidth, 40);
                this.drawText(GameData.tipsText[this.game.currentCommand], this.centerX, 74, 17, this.textColor);
                if (this.game.currentCommand == 10 && this.game.taskTipQueued != 1) {
                    this.drawMapPanel(this.game.chainLevel, this.game.flags);
                }
            }
            return;
        }
        this.fillRect(0, 69, this.screenWidth, 2, 16777215);
    }

    private void drawLines(String[] lines, int x, int y, int spacing, int anchor, int color) {
        this.graphics.setColor(color);
        for (int i = 0; i < lines.length; i++) {
            this.graphics.drawString(lines[i], x, y + i * spacing, anchor);
        }
    }

    /**
     * Draws the lines named by order, one per row, so a row's position depends on its place in
     * order, not on its text index.
     */
    private void drawLinesByIndex(String[] lines, int x, int y, int spacing, int anchor, int color, byte[] order) {
        this.graphics.setColor(color);
        for (int i = 0; i < order.length; i++) {
            this.graphics.drawString(lines[order[i]], x, y + i * spacing, anchor);
        }
    }

    /**
     * Draws lines from index from up to but not including to; the first drawn line sits at y.
     */
    private void drawLinesRange(String[] lines, int x, int y, int spacing, int anchor, int color, int from, int to) {
        this.graphics.setColor(color);
        int i = from;
        int row = 0;
        while (i < to) {
            this.graphics.drawString(lines[i], x, y + row * spacing, anchor);
            i++;
            row++;
        }
    }

    /**
     * Four nested rectangles form the border. Corner frames 14, 13, 12 and 11 are anchored to the
     * top-left, bottom-left, top-right and bottom-right corners.
     */
    private void drawPanel(int x, int y, int width, int height) {
        this.fillRect(x, y, width, height, 1835008);
        this.fillRect(x + 1, y + 1, width - 2, height - 2, 11695618);
        this.fillRect(x + 2, y + 2, width - 4, height - 4, 1835008);
        this.fillRect(x + 3, y + 3, width - 6, height - 6, 2169088);
        this.drawSpriteRegion(33, 14, x, y, 20);
        this.drawSpriteRegion(33, 13, x, y + height, 36);
        this.drawSpriteRegion(33, 12, x + width, y, 24);
        this.drawSpriteRegion(33, 11, x + width, y + height, 40);
    }

    /**
     * Digits come from picture 34 as frame zeroFrame + digit, so 0, 10 and 20 select three
     * ten-frame digit sets. Left anchors (20, 36) draw left to right; right anchors (24, 40) draw
     * from the last digit leftward. Other anchors draw nothing.
     */
    private void drawNumberAt(int zeroFrame, int num, int x, int y, int align) {
        String digits = Integer.toString(num);
        int n = digits.length();
        int drawX = x;
        int idx = 0;
        int j;
        if (align == 20 || align == 36) {
            for (j = 0; j < n; ++j) {
                idx = zeroFrame + digits.charAt(j) - 48;
                this.drawSpriteRegion(34, idx, drawX, y, align);
                drawX = this.advanceX(34, idx, drawX, align);
            }
        }

        if (align == 24 || align == 40) {
            for (j = n - 1; j >= 0; --j) {
                idx = zeroFrame + digits.charAt(j) - 48;
                this.drawSpriteRegion(34, idx, drawX, y, align);
                drawX = this.advanceX(34, idx, drawX, align);
            }
        }

    }

    /**
     * Moves x past the frame just drawn: by entry 2 of its rectangle for top anchors, and by entry
     * 3 for bottom anchors.
     */
    private int advanceX(int sheet, int idx, int drawX, int align) {
        switch (align) {
            case 20:
                return drawX + this.spriteFrames[sheet][idx][2];
            case 24:
                return drawX - this.spriteFrames[sheet][idx][2];
            case 36:
                return drawX + this.spriteFrames[sheet][idx][3];
            case 40:
                return drawX - this.spriteFrames[sheet][idx][3];
            default:
                return drawX;
        }
    }

    /**
     * Floating numbers are four-entry records of life, value, x and y, so 60 entries hold 15
     * records. Life of at least lifeSpan - 2 uses digit set 10, lower nonnegative life uses set 0,
     * and negative life marks an inactive record.
     */
    private void drawFloatingNumbers(int[] data, int lifeSpan, int total, int step) {
        for (int i = 0; i < total; i += step) {
            if (data[i] >= lifeSpan - 2) {
                this.drawNumberAt(10, data[i + 1], data[i + 2], data[i + 3], 36);
            } else if (data[i] >= 0) {
                this.drawNumberAt(0, data[i + 1], data[i + 2], data[i + 3], 36);
            }
        }

    }

    /**
     * num & (sup - 1) gives the low bits, which equal num % sup for a power-of-two sup and
     * nonnegative num; lowBits(13, 8) is 5.
     */
    private static int lowBits(int num, int sup) {
        return num & sup - 1;
    }

    /**
     * Builds the map image for drawMapPanel from "/data/pic/39" followed by variantId (variant 2
     * reads 392.png), and draws area icons onto it. Exceptions are swallowed, leaving iconStrip in
     * whatever state it had reached.
     */
    public final void buildIconStrip(int variantId) {
        try {
            Image source = Image.createImage("/data/pic/39" + variantId + ".png");
            // createImage(width, height) gives a mutable image, which is needed to get a Graphics
            // to draw on.
            this.iconStrip = Image.createImage(source.getWidth(), source.getHeight());
            Graphics gh = this.iconStrip.getGraphics();
            gh.drawImage(source, 0, 0, 20);
            if (this.game.currentEvent >= 0) {
                // Area records of the current chain in uiData1, five entries each, with entries 2
                // and 3 giving the screen position.
                int rangeIdx = this.game.chainLevel + 22;
                short start = GameData.uiData0[rangeIdx];
                short end = GameData.uiData0[rangeIdx + 1];
                byte[] iconStates = this.game.sideIconStates;
                int pos;
                int area = 0;

                for (pos = start; pos < end; ++area) {
                    if (this.game.indexOfTrack(area) >= 0) {
                        // Subtracting 260 turns screen coordinates into strip coordinates, because
                        // drawMapPanel draws the strip at screenHeight - 60 = 260.
                        this.drawIcon(gh, 1, GameData.uiData1[pos + 2], GameData.uiData1[pos + 3] - 260);
                    }

                    // States 2 to 4 draw their own icon. States 5 and above draw icon 3 with icon
                    // 2 three pixels higher. States 0 and 1 draw nothing.
                    if (iconStates[area] < 5) {
                        if (iconStates[area] > 1) {
                            this.drawIcon(gh, iconStates[area], GameData.uiData1[pos + 2], GameData.uiData1[pos + 3] - 260);
                        }
                    } else {
                        this.drawIcon(gh, 3, GameData.uiData1[pos + 2], GameData.uiData1[pos + 3] - 260);
                        this.drawIcon(gh, 2, GameData.uiData1[pos + 2], GameData.uiData1[pos + 3] - 3 - 260);
                    }

                    pos += 5;
                }

                // Markers are x,y pairs, drawn centred with frame 7 of picture 39.
                if (this.game.markerPositions != null) {
                    for (pos = 0; pos < this.game.markerPositions.length; pos += 2) {
                        gh.drawImage(this.images[39][7], this.game.markerPositions[pos],
                                this.game.markerPositions[pos + 1] - 260, 3);
                    }
                }
            }
            return;
        } catch (Exception err) {
            return;
        }
    }

    /**
     * Bottom-line text. It is centred when at most 230 px wide. Otherwise it scrolls left 3 px per
     * frame inside a clip starting at x 6, at x = 230 - (3 * flags % (w + 230)), so a 400 px text
     * repeats every 210 frames.
     */
    private void drawTicker(String str) {
        int w = font.stringWidth(str);

        if (w <= 230) {
            drawText(str, centerX, screenHeight - 2, 33, textColor);
        } else {
            graphics.setClip(6, 299, screenWidth - 12, 25);
            drawText(str, 230 - (game.flags * 3 % (w + 230)), 299, 20, textColor);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Percentage and a bar up to 180 px wide (screenWidth - 60) for the current load script, using
     * flags + 1 against the script's length.
     */
    public final void drawProgressLoading() {
        this.clearScreen();
        this.drawText("loading" + (game.flags + 1) * 100 / game.loadScripts[game.loadScriptIndex].length + "%", this.centerX,
                this.screenHeight - 24, 33, textColor);
        this.fillRect(30, this.screenHeight - 20,
                barWidth(this.game.flags + 1, this.game.loadScripts[this.game.loadScriptIndex].length, this.screenWidth - 60), 5,
                16062224);
    }

    /**
     * Cuts rectangle frame from picture id's sheet, which is always slot 0, and draws it with a
     * transform.
     */
    private void drawTransformedRegion(int id, int frame, int x, int y, int anchor, int transform) {
        this.graphics.drawRegion(this.images[id][0], this.spriteFrames[id][frame][0], this.spriteFrames[id][frame][1],
                this.spriteFrames[id][frame][2], this.spriteFrames[id][frame][3], transform, x, y, anchor);
    }

    private void drawSpriteRegion(int id, int frameIndex, int x, int y, int align) {
        this.graphics.drawRegion(this.images[id][0], (this.spriteFrames[id][frameIndex])[0], (this.spriteFrames[id][frameIndex])[1], (this.spriteFrames[id][frameIndex])[2], (this.spriteFrames[id][frameIndex])[3], 0, x, y, align);
    }

    /**
     * Phase 2 shows the item from a chest, with stats by category: 0 attack, 1 defense and HP, 2
     * defense and stamina. Phase 3 shows the chest count. The ticker text is chosen by phase, 0 to
     * 4.
     */
    public final void drawRewardScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        int frame = 71;
        switch (this.game.phase) {
            case 2: {
                String[] buyText = new String[] { GameData.headText[this.game.newItemId], "",
                        "Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng", "Kh\u00f4ng c\u00f3 k\u0129 n\u0103ng" };
                this.drawText("R\u01b0\u01a1ng b\u00e1u m\u1edf ra trang b\u1ecb \uff1a", 40, 100, 36, this.textColor);
                switch (this.game.newItemCategory) {
                    case 0:
                        buyText[3] = "";
                        frame = 73;
                        buyText[1] = "T\u1ea5n c\u00f4ng+" + this.game.newItemMainStat;
                        if (this.game.newItemSkill > 0) {
                            buyText[2] = GameData.headText[this.game.newItemSkill];
                            this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], 70, 165, 20);
                        }
                        break;
                    case 1:
                        buyText[1] = "Ph\u00f2ng ng\u1ef1+" + this.game.newItemMainStat;
                        buyText[2] = "Sinh m\u1ec7nh+" + this.game.newItemSecondStat;
                        if (this.game.newItemSkill > 0) {
                            buyText[3] = GameData.headText[this.game.newItemSkill];
                            this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], 70, 190, 20);
                        }
                        break;
                    case 2:
                        buyText[1] = "Ph\u00f2ng ng\u1ef1+" + this.game.newItemMainStat;
                        buyText[2] = "Th\u1ec3 l\u1ef1c+" + this.game.newItemSecondStat;
                        if (this.game.newItemSkill > 0) {
                            buyText[3] = GameData.headText[this.game.newItemSkill];
                            this.drawSpriteRegion(21, GameData.iconData[this.game.newItemSkill], 70, 190, 20);
                        }
                        break;
                    default:
                        break;
                }

                this.drawIconBadge(this.game.newItemId, 64, 110, frame);
                this.drawLines(buyText, 100, 115, 25, 20, 261944);
                break;
            }
            case 3:
                this.drawUiLayout(0, 0, 0, 0);
                this.drawText("\u0110\u1ea1t \u0111\u01b0\u1ee3c r\u01b0\u01a1ng b\u00e1u\uff1a", 64, 115, 20, this.textColor);
                this.drawSpriteRegion(21, 54, 75, 150, 17);
                this.drawSpriteRegion(21, 62, 99, 160, 17);
                this.drawNumber(this.game.fireCount, 113, 160, 0);
                break;
            default:
                break;
        }

        this.drawTicker((new String[] { "\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
                "\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c", "\u1ea4n ph\u00edm 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
                "\u1ea4n ph\u00edm 5 m\u1edf r\u01b0\u01a1ng b\u00e1u",
                "\u1ea4n ph\u00edm 5 nh\u1eadn khen th\u01b0\u1edfng" })[this.game.phase]);
        this.drawSoftKeys("ok", "");
    }

    public final void drawMessageScreen() {
        this.drawUiLayout(0, 0, 0, 0);
        String[] sms = new String[] {
                "T\u01b0\u1edbng qu\u00e2n qu\u1ea3 l\u00e0 m\u1ed9t v\u1ecb t\u01b0\u1edbng d\u0169ng m\u00e3nh ! D\u1ef1a v\u00e0o s\u1ee9c l\u1ef1c c\u1ee7a t\u01b0\u1edbng qu\u00e2n , c\u00f3 b\u00e1o th\u00f9 cho ph\u1ee5 th\u00e2n \u0111\u01b0\u1ee3c hay kh\u00f4ng ? Ch\u1ec9 c\u1ea7n 0VND b\u1ea1n s\u1ebd bi\u1ebft \u0111\u01b0\u1ee3c to\u00e0n b\u1ed9 t\u00ecnh ti\u1ebft c\u00e1c tr\u1eadn chi\u1ebfn  c\u00f9ng v\u1edbi \u0111\u00f3 v\u1eadn m\u1ec7nh c\u1ee7a v\u00f5 t\u01b0\u1edbng M\u00e3 Si\u00eau c\u0169ng thu\u1ed9c v\u1ec1 tay b\u1ea1n n\u1eafm gi\u1eef .",
                "Th\u1eafng hay b\u1ea1i l\u00e0 d\u1ef1a v\u00e0o \u0111\u00e2y , ch\u1ec9 c\u1ea7n 0VND b\u1ea1n s\u1ebd h\u1ed3i ph\u1ee5c \u0111\u1ea7y m\u00e1u v\u00e0 t\u1ea5t s\u00e1t , h\u01a1n n\u1eefa c\u00f2n \u0111\u01b0\u1ee3c t\u1eb7ng th\u00eam 5 r\u01b0\u01a1ng b\u00e1u , th\u0103ng l\u00ean 5 c\u1ea5p  !",
                "T\u00fai h\u00e0nh l\u00ed \u0111\u00e3 \u0111\u1ea7y , ch\u1ec9 c\u1ea7n 0VND b\u1ea1n s\u1ebd c\u00f3 \u0111\u01b0\u1ee3c 10 t\u00fai h\u00e0nh l\u00ed !",
                "Ch\u1ec9 c\u1ea7n 0VND b\u1ea1n s\u1ebd \u0111\u01b0\u1ee3c th\u0103ng c\u1ea5p nhanh ch\u00f3ng , c\u00f3 th\u1ec3 th\u0103ng \u0111\u1ebfn c\u1ea5p cao nh\u1ea5t 99 c\u1ea5p",
                "T\u1eadp h\u1ee3p c\u00e1c trang b\u1ecb m\u1ea1nh nh\u1ea5t c\u00f9ng m\u1ed9t ch\u1ed7 ! Ch\u1ec9 c\u1ea7n 0VND , b\u1ea1n s\u1ebd c\u00f3 v\u0169 kh\u00ed , \u00e1o gi\u00e1p v\u00e0 chi\u1ebfn m\u00e3 m\u1ea1nh nh\u1ea5t !",
                "" };
        this.graphics.setColor(this.textColor);
        String[] symbols = new String[] { "\uff10", "\uff11", "\uff12", "\uff13", "\uff14", "\uff15", "\uff16", "\uff17",
                "\uff18", "\uff19" };
        // purchaseState 2 shows failure. With no attempts yet, the offer text is shown paged.
        // State 1 shows that a message is being sent. Otherwise the screen shows the sent and
        // remaining counts, remaining being maxAttempts minus attempts.
        if (this.game.purchaseState == 2) {
            this.drawUiLayout(0, 0, 0, 0);
            this.graphics.setColor(this.textColor);
            this.graphics.drawString("Tin nh\u1eafn th\u1ea5t b\u1ea1i", this.centerX, 90, 33);
            this.drawSoftKeys("", "cancel");
        } else if (this.game.attemptCounts[this.game.currentLevel] == 0) {
            this.drawWrappedText(this.graphics, sms[this.game.currentLevel], 0, 10, 230, 240, 30, 90, 2);
            if (this.game.currentLevel == 2 && this.game.flags / 2 % 3 != 0) {
                this.graphics.setColor(this.red);
                this.graphics.drawString("N\u1ebfu kh\u00f4ng m\u1edf r\u1ed9ng t\u00fai h\u00e0nh l\u00ed ", 20, 220, 20);
                this.graphics.drawString("\u0111\u1ed3 v\u1eadt trang b\u1ecb s\u1ebd b\u1ecb m\u1ea5t \u0111i ", 20, 250,
                        20);
                this.graphics.setColor(this.textColor);
            }

            this.drawSoftKeys("ok", "cancel");
        } else if (this.game.purchaseState == 1) {
            this.drawUiLayout(0, 0, 0, 0);
            this.graphics.setColor(this.textColor);
            this.graphics.drawString("\u0110ang g\u1eedi tin...", this.centerX, 90, 33);
        } else {
            this.graphics.drawString("\u5df2\u53d1\u9001" + this.game.attemptCounts[this.game.currentLevel] + "\u6761\u77ed\u4fe1",
                    20, 90, 20);
            this.graphics.drawString("\u8fd8\u9700\u53d1\u9001"
                    + (GameData.maxAttempts[this.game.currentLevel] - this.game.attemptCounts[this.game.currentLevel])
                    + "\u6761\u77ed\u4fe1", 20, 115, 20);
            this.drawSoftKeys("ok", "cancel");
        }

        // Level 4 shows three item badges centred 50 px apart.
        if (this.game.currentLevel == 4) {
            this.drawIconBadge(8, this.centerX - 50 - 12, 248, 73);
            this.drawIconBadge(17, this.centerX - 12, 248, 71);
            this.drawIconBadge(26, this.centerX + 50 - 12, 248, 71);
        }

    }

    public final void drawSendStatus() {
        this.drawUiLayout(0, 0, 0, 0);
        this.graphics.setColor(this.textColor);
        String str = "";
        if (this.game.purchaseState == 1) {
            str = "\u0110ang g\u1eedi tin\uff01";
        }

        if (this.game.purchaseState == 2) {
            str = "Tin nh\u1eafn th\u1ea5t b\u1ea1i\uff01";
        }

        if (this.game.purchaseState == 3) {
            str = "Tin nh\u1eafn th\u00e0nh c\u00f4ng\uff01";
        }

        this.graphics.drawString(str, this.centerX, 90, 33);
        // No soft key is drawn while sending.
        if (this.game.purchaseState == 1) {
            return;
        }
        this.drawSoftKeys("", "cancel");
    }

    // splits the text into pages once and draws the current page with its page counter
    private void drawWrappedText(Graphics g, String str, int x, int y, int width, int height, int margin, int top, int spacing) {
        // Null text draws nothing.
        if (str == null) {
            return;
        }

        // Pages are built only while GameLogic.stringTable is null. Later calls with different
        // text keep showing the first text's pages until that field is cleared.
        if (GameLogic.stringTable == null) {
            Font fo = Font.getFont(0, 0, 8);
            int lineHeight = fo.getHeight();
            int charWidth = fo.stringWidth("A");
            // Lines are cut every perLine characters regardless of word breaks. Width 230 with 30
            // px margins leaves 170 px, which is 28 characters if "A" is 6 px wide. With height
            // 240 and top 90, perPage is 150 / (lineHeight + spacing).
            int perLine = (width - margin * 2) / charWidth;
            int perPage = (height - top) / (lineHeight + spacing);
            // The line count is the text length divided by perLine, rounded up.
            int lineCount = str.length() % perLine == 0 ? str.length() / perLine : str.length() / perLine + 1;
            GameLogic.stringTable = new String[lineCount];
            int start = 0;

            for (int i = 0; i < lineCount; ++i) {
                GameLogic.stringTable[i] = str.substring(start, Math.min(start + perLine, str.length()));
                start += perLine;
            }

            int total = GameLogic.stringTable.length;
            boolean evenPages = total % perPage == 0;
            // 20 lines at 9 per page give pages of 9, 9 and 2 (lastPage 2). 18 lines give two full
            // pages (lastPage 1). 0 lines give one empty page.
            int lastPage = evenPages && total >= perPage ? total / perPage - 1 : total / perPage;
            int remainder = total % perPage;
            GameLogic.colorTable = new int[lastPage + 1][4];

            for (int p = 0; p < GameLogic.colorTable.length; ++p) {
                int rows;
                if (p == lastPage && !evenPages || total == 0) {
                    rows = remainder;
                } else {
                    rows = perPage;
                }

                // Each page row holds the first line index, the line count, the character width
                // and the line height.
                GameLogic.colorTable[p][0] = p * perPage;
                GameLogic.colorTable[p][1] = rows;
                GameLogic.colorTable[p][2] = charWidth;
                GameLogic.colorTable[p][3] = lineHeight;
            }
        }

        // Draws page GameLogic.instanceCounter, with lines centred on the area's middle and spaced
        // lineHeight + spacing apart.
        for (int row = 0; row < GameLogic.colorTable[GameLogic.instanceCounter][1]; ++row) {
            g.drawString(GameLogic.stringTable[GameLogic.colorTable[GameLogic.instanceCounter][0] + row], x + (width >> 1),
                    y + top + row * (GameLogic.colorTable[GameLogic.instanceCounter][3] + spacing), 17);
        }

        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The page counter is shown 1-based at the bottom of the screen.
        g.drawString(GameLogic.instanceCounter + 1 + "/" + GameLogic.colorTable.length + "trang", this.screenWidth >> 1,
                this.screenHeight - 2, 33);
    }
}
