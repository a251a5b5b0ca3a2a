/*
 * Runs a three-a-side street football game on a Java ME canvas: a two-stage splash, menu screens
 * with a stage list and scrolling dialogs, a timed match loop, and all drawing of pitch, players,
 * HUD and loading bar. tick is the update entry point. gameState 1 runs updateMenu, 2 runs the
 * match event dispatch and per-phase updates, and 4 only shows a loading bar that tickTransition
 * advances. Key presses go through mapKey, either straight to MatchEngine or into handleCommand
 * and handleMenuCommand, which only set pendingAction, pendingMatchAction or nextMatchAction for a
 * later tick to act on. Scene changes are stored in nextScene and carried out by applyScene.
 * Career progress lives in stageProgress and two flag bytes, written by writeSave and read back by
 * loadSave in the same byte order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements ScoreFormatter through getPairTable and formatScore. The rest of the game wiring
 * comes from the GameMIDlet fields and hooks used throughout: screen size, soundPlayer, softKeys,
 * scoreBoard and menuFlow.
 */
public class StreetSoccerII extends GameMIDlet implements ScoreFormatter {

    // ****************************************************************
    // CONSTANTES
    // ****************************************************************
    private static final String SAVE_RECOVER_NAME = "ssiisav";

    // ****************************************************************
    // ATRIBUTOS
    // ****************************************************************
    private boolean finishRequested = false;

    /**
     * drawClock repaints the top bar only while this counter is at least 500 and then sets it to
     * 0. Phase 1 adds each step to it. Starting at 501, or setting it to 500 anywhere else, forces
     * the clock to be redrawn on the next frame.
     */
    private int clockTick = 501;
    /**
     * Remaining match time split by drawClock. Example: matchClockMs 30500 gives rem 60499, so
     * minutes is 1 and seconds is (60499/1000)%60 = 0.
     */
    private int seconds;
    private int minutes;

    /**
     * Dialog input is accepted only after holdTimer passes this many milliseconds. drawDialog
     * spends the first half (250 ms) opening the box, so a press cannot skip text the player has
     * not seen yet.
     */
    public static final int holdThreshold = 500;
    /**
     * After each scroll step holdTimer is set to this value. The box stays fully open (250 equals
     * holdThreshold>>1), but the next advance waits another 250 ms.
     */
    public static final int holdReset = 250;

    /**
     * The reflected form of the standard CRC-32 polynomial, the same CRC that PNG chunks carry.
     */
    private static final int CRC_POLY = 0xedb88320;
    /**
     * Filled once when the class loads. CRC_POLY is a compile-time constant, so buildCrcTable can
     * read it even though that initializer runs earlier in the class.
     */
    private static final int[] crcTab = buildCrcTable();

    public StreetSoccerII() {
        matchEngine = new MatchEngine(screenWidth, screenHeight);
        // Group 7 must load before initMetrics runs, because it creates fontBold, fontSmall and
        // the sinTable array that initMetrics measures and fills. Group 6 caches the splash sounds
        // and images that updateSplash and drawSplash use.
        loadAssetGroup(6);
        loadAssetGroup(7);
        loadAssetGroup(1);
        initMetrics();
        // Icon passed with cmdMenu to setSoftKeys whenever a match starts or resumes.
        menuKeyIcon = Resources.loadImage(1);
    }

    // ****************************************************************
    // VETORES AUXILIARES
    // ****************************************************************
    static final int[][] pairTable = {
        {2, 3}
    };

    /**
     * Returns the static pairTable array itself rather than a copy.
     */
    public final int[][] getPairTable() { return pairTable; }

    public final String formatScore(int row, int column, int value) {
        // Ignores row and column and prints the value in decimal. String concatenation keeps a
        // minus sign, so -5 becomes "-5".
        return "" + value;
    }

    /**
     * For each byte value 0..255, eight shift-and-xor rounds give the CRC remainder of that byte
     * alone. crc32 can then process a whole byte with one table lookup.
     */
    private static int[] buildCrcTable() {
        int[] t = new int[256];
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int j = 0; j < 8; j++) {
                // When the low bit is set, the polynomial is xored in after the shift. Otherwise
                // the value is only shifted.
                if ((c & 1) == 1) {
                    c = CRC_POLY ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            t[n] = c;
        }
        return t;
    }

    /**
     * Standard table-driven CRC-32: the register starts with all bits set, each byte is folded in
     * through the table, and the result is complemented. loadRecoloredImage uses it to rewrite a
     * PNG chunk checksum. When len is 0 the loop does not run and the result is ~0xffffffff = 0.
     */
    private static int crc32(byte[] buf, int offset, int len) {
        int crc = 0xffffffff;
        int i = len;
        int p = offset;
        while (i-- > 0) {
            // Masking turns the signed byte into 0..255. A byte of -1 then indexes entry 255
            // instead of going negative.
            int v = buf[p++] & 255;
            // Only the low eight bits of the register xor the byte select the table entry. The
            // register's remaining 24 bits move down by the shift on the next line.
            int idx = (crc ^ v) & 255;
            crc = (crcTab[idx]) ^ (crc >>> 8);
        }
        return ~crc;
    }

    // ****************************************************************
    // ESTADO DA SPLASH / TRANSIÇÃO
    // ****************************************************************
    private static final int SPLASH_IDLE = -1;
    /**
     * First splash stage: splashImage is shown for 2000 ms. The second stage shows the title and
     * lets animateSplash run for up to 5000 ms.
     */
    private static final int SPLASH_WAIT_1 = 0;
    private static final int SPLASH_WAIT_2 = 1;

    /**
     * SPLASH_IDLE means no splash is running. onKeyPressed treats any other value as a skip
     * request instead of game input.
     */
    private int splashState = SPLASH_IDLE;
    /**
     * Absolute deadline, compared against the `now` argument of updateSplash rather than being
     * counted down.
     */
    private int splashTimer = -1;
    /**
     * Set by any key press during the splash. Each stage clears it when it ends, so one press
     * skips only one stage.
     */
    private boolean skipRequested = false;

    /**
     * Both splash images are dropped by releaseAssetGroup(6), which onLoaded calls once loading
     * finishes.
     */
    private Image splashImage;
    private Image titleImage;

    /**
     * Mirrors setting 3 (0 means sound on) through refreshSound. disableSound clears it directly.
     */
    private boolean soundOn = true;

    /**
     * drawSplash paints nothing until updateSplash has run at least once and set this flag.
     */
    private boolean splashDrawn = false;
    /**
     * Scene requested by game logic, carried out and reset to 0 by applyScene. Values 1, 2 and 3
     * switch screens. Value 5 only suppresses the menu redraw in drawScreen and is remembered in
     * lastScene, which onShow checks.
     */
    private int nextScene = 0;

    // ****************************************************************
    // COMANDOS
    // ****************************************************************
    private Command cmdMenu;
    /**
     * All six soft-key commands are created the first time onShow runs. The handlers compare
     * incoming commands by identity with these fields, so they must not be recreated while
     * referenced.
     */
    private Command cmdAction;
    private Command cmdNext;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdCancel;

    // ****************************************************************
    // RECURSOS E SPRITES
    // ****************************************************************

    private Image menuKeyIcon;

    // ****************************************************************
    // ESTADOS DO JOGO E MENU
    // ****************************************************************
    private int screenState;
    /**
     * 0 after a full reset from onShow, 1 menu logic, 2 match logic, 3 no logic (set with a scene
     * change and by onLoaded), 4 loading bar while assets are swapped.
     */
    private int gameState;
    /**
     * State saved by enterTransitionTick before switching to 4. drawScreen uses it to back the
     * loading bar with the match picture (2) or the plain menu background.
     */
    private int previousState;
    /**
     * 0 a dialog is open and only the camera moves, 1 open play, 2 the one-on-one screen drawn by
     * drawHud, 3 the timed sequence driven by kickoffElapsed, 4 the goal celebration. It is static
     * and public, so code outside this class can read it.
     */
    public static int matchPhase;
    /**
     * Row selected on the mode menu (screenState 0), kept within modeLabels by handleMenuCommand.
     */
    private int menuIndex;
    /**
     * True when the match was started from the stage list. Quick matches leave it false, so
     * showMatchResult neither changes progress nor saves.
     */
    private boolean careerMode;
    /**
     * Persisted byte. 1 means the stage-select intro dialog has not been shown yet.
     */
    private byte introPending;

    // ****************************************************************
    // FONTES E MÉTRICAS DE HUD
    // ****************************************************************
    private static Font fontBold;
    private static Font fontSmall;
    private static Font fontScore;
    /**
     * Height of fontBold. It sizes the title bar (titleHeight adds 10 pixels) and the scrolling
     * title lines.
     */
    private static int lineHeight;
    private static int titleHeight;
    private static int smallLineHeight;
    /**
     * hudX, hudY, hudW and hudH are the dialog box bounds computed by showTextBox. drawDialog
     * reuses them for the opening animation and the frame.
     */
    private static int hudX;
    private static int hudY;
    private static int hudW;
    private static int hudH;

    // ****************************************************************
    // TEXTOS E CÉLULAS DE SPRITE
    // ****************************************************************
    private String[] menuTexts;
    /**
     * One of the three columns of kitImage. cellHeight is one of its seven rows, so drawPlayer can
     * address frame f at column f%3 and row f/3.
     */
    private int cellWidth;
    /**
     * Public and static because score popups in drawMatch use it to set how far a number floats
     * up.
     */
    public static int cellHeight;

    // ****************************************************************
    // LISTAS DE MENU
    // ****************************************************************
    private static String[] modeLabels;
    /**
     * Nine stage names, indexed by selectedKit, filled once in onShow.
     */
    private static String[] stageNames;
    /**
     * Wrapped text per list item, allocated with nine slots by asset group 0. setWrappedLines must
     * only run while group 0 is loaded and with at most nine items.
     */
    private String[][] wrappedLines;
    private int itemCount;
    /**
     * Line count of the tallest wrapped item. drawMenuList gives every row this height, so items
     * with fewer lines are centred inside a row.
     */
    private int maxWrapLines;

    /**
     * The menu body and dialog are redrawn only while this is set. drawScreen and drawMatch clear
     * it once they have drawn.
     */
    boolean needsRedraw;
    /**
     * Key flags set by onKeyPressed before it calls handleCommand. Both command handlers clear
     * them afterwards, so each press acts once.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean selectPressed;
    /**
     * Per-group flags for groups 0, 3 and 4. Repeated loads skip the images that are already held,
     * and releaseAssetGroup clears the flag so the next load fetches them again.
     */
    private boolean[] assetLoaded = new boolean[10];

    private Image barImage;
    private Image goalHeadImage;

    /**
     * Used as the scroll marker above and below the stage list. drawMenuList treats its height as
     * three equal cells.
     */
    private Image panelImage;
    private Image sliderImage;
    /**
     * Player sheet for team 1, recoloured from palette resource 6. kitImageAlt is the same sheet
     * recoloured per stage for team 2.
     */
    private Image kitImage;
    private Image kitImageAlt;
    /**
     * Keeper frames in a 3-column, 2-row grid, read by drawKeeper.
     */
    private Image keeperSheet;
    private Image refereeImage;

    private Image sparkImage;
    private Image sparkImageAlt;

    /**
     * Ten equal-width digit glyphs for small popups. largeDigits holds twelve: 0-9, glyph 10 drawn
     * between the two goal counts, and glyph 11 used in the clock.
     */
    private Image smallDigits;
    private Image largeDigits;

    private Image barIcon;
    private Image shadowImage;
    private Image altShadowImage;
    /**
     * Six frames across, used on the one-on-one screen. playerSheetAlt is the recoloured copy for
     * side 1, drawn mirrored.
     */
    private Image playerSheet;
    private Image playerSheetAlt;
    private Image progressBarImage;

    private Image particleImage;
    private Image arrowImage;
    private Image crowdImage;
    private Image sideCrowdImage;
    private Image wallImage;
    private Image goalPostImage;
    private Image postEndImage;
    private Image markerImage;
    private Image fieldMarkImage;

    /**
     * Three ball images, chosen by ball.getBounceLevel().
     */
    private Image[] ballFrames;
    /**
     * Bonus item sheet in a 3-by-3 grid: the column is the animation frame and the row is the
     * bonus type.
     */
    public static Image spriteSheet;

    /**
     * Guards loadAssets. startMatch also uses it to shrink the loading bar, because loadAssets
     * then returns before its two tickTransition calls.
     */
    private boolean assetsLoaded = false;
    /**
     * Milliseconds of open play in the current half. Passing 90000 ends it, and drawClock shows
     * 90999 minus this value.
     */
    private int matchClockMs;
    /**
     * Milliseconds spent in phase 3. It drives the bar animation timeline in drawMatch and the
     * 8000 ms exit in tick.
     */
    private int kickoffElapsed;
    /**
     * matchEngine.cameraX captured when phase 3 starts. drawMatch divides it by 40, the same scale
     * used for bonus and referee positions.
     */
    public static int savedCameraX;
    /**
     * Grows from 0 at 3000 ms into phase 3. Example: at 4000 ms it is 4000*1000/2000 = 2000, which
     * drawMatch divides by 40 into a 50-pixel shift.
     */
    public static int zoomOffset;
    private int celebrationTime;

    /**
     * Scaled time collected between match updates. The match logic runs only once more than 50 ms
     * has built up, and never with more than 200 ms at once.
     */
    private int frameAccum;
    /**
     * Title text wrapped to 90% of the screen width. With more than one line, updateMenu and
     * drawMenuLines scroll through the lines.
     */
    private String[] menuLines;
    /**
     * Milliseconds into the title scroll cycle. setMenuText resets it whenever the title changes.
     */
    private int scrollOffset;
    /**
     * Menu action waiting for updateMenu: 1 confirm, 2 back, 4 set by returnToModeMenu. While it
     * is nonzero, handleCommand ignores menu input and drawMenuLines skips the title.
     */
    private int pendingAction;
    /**
     * Set to 1 by handleCommand when the player finishes a dialog. processMatchAction acts on it
     * during the next match tick and clears it.
     */
    private int pendingMatchAction;
    /**
     * Match event to start on the next tick, with 0 meaning none. tick copies it into
     * currentAction and then clears it, so processMatchAction can later decide what dismissing
     * that event's dialog leads to.
     */
    public static int nextMatchAction;
    public static int currentAction;
    private boolean paused;
    /**
     * Two-tick handshake for pendingAction. The first updateMenu tick sets this flag and performs
     * the action; the next one clears both.
     */
    private boolean actionBusy;

    // ****************************************************************
    // ANIMAÇÃO DE TEXTO
    // ****************************************************************
    private int scrollCounter;
    /**
     * Current stage 0..8. It also picks the team-2 kit colour, the cue sound, the stage text and
     * the score bonus in showMatchResult.
     */
    public static int selectedKit;
    /**
     * True once the match loop has run. It makes onShow offer a resume entry and makes applyScene
     * store 0 in setting 7.
     */
    private boolean matchStarted;
    private boolean playerWon;
    /**
     * loadProgress of loadTotal steps sizes the white fill of the loading bar drawn by drawScreen.
     */
    private int loadProgress;
    private int loadTotal;
    /**
     * When true, enterTransitionTick leaves the soft-key commands in place. onShow sets it when a
     * match is resumed, and the start paths clear it.
     */
    private boolean resumeAllowed;

    /**
     * Height of the clock strip above the pitch, set in loadAssets to largeDigits' height plus 2.
     * Most match drawing clips everything above it.
     */
    private static int topBarHeight;
    /**
     * Three flags filled by computeUnlocks before each match. showMatchResult reads flags 0 and 2
     * to decide whether to add an unlock message.
     */
    public static int[] unlockFlags;
    /**
     * Type of the last enterTransition dialog, replayed when a match resumes in phase 0.
     */
    private int lastSetup;
    /**
     * One byte per stage, persisted: 0 cannot be started, 1 playable, 2 cleared. drawMenuList
     * colours the list from these values.
     */
    private int[] stageProgress;

    private byte stageIntroOpen;
    /**
     * Persisted byte set once the final ending has been shown, so handleMenuSelect shows it only
     * once.
     */
    private byte endingShown;
    /**
     * False until onLoaded. Until then loadSave and writeSave do nothing, including the writeSave
     * inside resetProgress.
     */
    private boolean saveEnabled;

    // ****************************************************************
    // RNG E TABELA DE SENOS
    // ****************************************************************

    private static Random random = new Random();
    /**
     * 256 samples of a sine wave scaled to about ±1000, filled by initMetrics.
     */
    public static int[] sinTable;
    /**
     * One sixth of playerSheet's width. iconStepX and iconStepY derive from it and from a seventh
     * of the sheet height.
     */
    public static int playerFrameWidth;
    private int iconStepX;
    private int iconStepY;
    /**
     * Milliseconds since one side's stamina in the one-on-one reached zero. computePlayerX pushes
     * that side's sprite away by an amount that grows with it.
     */
    public static int knockoutTime;
    public boolean goalAwarded;
    /**
     * Set by startMatch. The first action 5 shows transition 0 and clears it; later kickoffs show
     * transition 1.
     */
    private boolean firstHalf;
    private boolean penaltyMode;
    public static boolean penaltyWon;

    private int bottomBarHeight;
    public MatchEngine matchEngine;
    public boolean overtime;

    /**
     * Camera position saved when phase 2 begins. drawMatch restores it to draw a still world
     * behind the one-on-one and phase-3 screens.
     */
    private int savedViewRow;
    private int savedViewCol;
    /**
     * Makes the next enterTransition keep holdTimer instead of zeroing it, so a resumed dialog
     * reopens already open.
     */
    private boolean keepFlag;

    /**
     * Milliseconds the current dialog has been open, or time since a queued cue. It gates input
     * against holdThreshold, drives the box animation and delays queued cues.
     */
    private int holdTimer;
    /**
     * Base loading step count for startMatch. The bar gets tickBase+1 steps, or 2 fewer when match
     * assets are already loaded.
     */
    private int tickBase;

    /**
     * Set once a one-on-one side runs out of stamina. The 20-second timeout in tick then no longer
     * fires.
     */
    public static boolean duelDecided;
    /**
     * Set when the quit confirmation (screenState 9) is accepted. onShow's event 9 then clears it
     * and continues through handleMenuSelect.
     */
    private boolean quitRequested;
    /**
     * True while the match screen is live. drawMatch draws nothing without it, and the deferred
     * restart in tick waits for it.
     */
    private boolean inMatch;

    private int pointerDelta;
    /**
     * Cue to play once the dialog has been open for 250 ms (1 selects the stage music, 2 plays
     * sound 36). lastQueuedCue keeps the value so a resumed match can queue it again.
     */
    private int queuedCue;
    private int lastQueuedCue;
    private int lastScene;
    /**
     * Counts transition-3 dialogs over the whole session, since nothing resets it.
     */
    private int attemptCount;
    private boolean resourcesInit;

    public static final int celebrationLimit = 4000;
    private boolean endRecorded = false;
    /**
     * The loading screen's backdrop is drawn only once per transition. Later frames repaint only
     * the bar.
     */
    private boolean transitionDrawn;
    private String goalLabel;
    /**
     * Set by startMatch when an interrupt came in during loading. tick then removes the commands
     * and requests scene 2 once the match is live.
     */
    private boolean restartFlag;

    // ****************************************************************
    // HANDLERS DE CICLO DE VIDA
    // ****************************************************************
    protected final void clearResumeFlag() {
        // Setting 7 records whether a match was in progress. applyScene writes 0 while
        // matchStarted is true and 1 otherwise; quitting also writes 0.
        Storage.setSetting(7, 1);
    }


    protected final void disableSound() {
        soundOn = false;
    }


    protected final void onInterrupt() {
        // Sound stops first so nothing keeps playing while the game is hidden.
        soundPlayer.stopAll();

        // While the loading bar is up (gameState 4) no scene change is requested here.
        // finishRequested lets startMatch defer it through restartFlag until loading ends.
        if (gameState != 4) {
            nextScene = 2;
        }
        // Checked by startMatch() once the match has been loaded
        finishRequested = true;
    }


    /**
     * Reads 11 bytes in the same order writeSave writes them: nine stage bytes, then introPending,
     * then endingShown.
     */
    protected final void loadSave() {
        if (saveEnabled) {
            try {
                DataInputStream in = Storage.openInput(SAVE_RECOVER_NAME);

                // A null stream means no saved record exists. resetProgress then writes the
                // starting values, because saveEnabled is already true at this point.
                if (in == null) {
                    resetProgress();

                } else {
                    // If reading fails part-way, the bytes read before the failure stay in
                    // stageProgress and the catch block ignores the error.
                    for (int idx = 0; idx < 9; idx++) {
                        stageProgress[idx] = in.readByte();
                    }

                    introPending = in.readByte();
                    endingShown = in.readByte();

                    in.close();

                    Storage.commit();
                }

            } catch (Exception ex) {
                // Ignore corrupt save
            }
        }
    }


    /**
     * The byte order must match loadSave exactly. Stage values 0..2 survive the writeByte and
     * readByte round trip unchanged.
     */
    protected final void writeSave() {
        if (saveEnabled) {
            try {
                DataOutputStream out = Storage.openOutput(SAVE_RECOVER_NAME);

                for (int idx = 0; idx < 9; idx++) {
                    out.writeByte(stageProgress[idx]);
                }

                out.writeByte(introPending);
                out.writeByte(endingShown);
                out.close();

                Storage.commit();
            }

            catch (Exception ex) {
                // Ignore write errors
            }
        }
    }


    protected final void resetPreviousState() {
        previousState = 3;
    }


    /**
     * saveEnabled must be set before loadSave, which does nothing otherwise. Splash assets are no
     * longer needed once loading is over.
     */
    protected final void onLoaded() {
        releaseAssetGroup(6);
        saveEnabled = true;
        loadSave();
        gameState = 3;
    }


    /**
     * Returns true while the splash should keep running and false when it is done. The three
     * checks are separate ifs, so ending stage 1 falls straight into stage 2 on the same call.
     * Example: with now = 1000, stage 1 runs until now passes 3000, then stage 2 runs until 8000
     * unless a key is pressed.
     */
    protected final boolean updateSplash(int elapsed, int now) {

        if (splashState == SPLASH_IDLE) {
            splashTimer = now + 2000;
            splashState = SPLASH_WAIT_1;
            splashDrawn = true;
        }

        if (splashState == SPLASH_WAIT_1) {
            if ((splashTimer < now) || skipRequested) {
                splashTimer = now + 5000;
                splashState = SPLASH_WAIT_2;
                skipRequested = false;

                // Setting 3 equal to 0 means sound is on, the same test used by playCue and
                // refreshSound.
                if (Storage.getSetting(3) == 0) {
                    soundPlayer.playSound(32, 1);
                }
            }
            splashDrawn = true;
        }

        if (splashState == SPLASH_WAIT_2) {
            animateSplash(elapsed, now);
            if ((splashTimer < now) || skipRequested) {
                splashState = SPLASH_IDLE;
                skipRequested = false;
                return false;
            }
        }
        return true;
    }


    protected final void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // Nothing is drawn before updateSplash has set splashDrawn, so the first frame cannot show
        // an empty canvas.
        if (splashDrawn) {

            if (splashState == SPLASH_WAIT_1) {
                // Graphics uses only the low 24 bits of the int, so -1 selects the colour with
                // every bit set.
                graphics.setColor(-1);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                if (splashImage != null) {
                    // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen midpoint.
                    graphics.drawImage(splashImage, (screenWidth >> 1),
                            (screenHeight >> 1), 3);
                }
            }

            else if (splashState == SPLASH_WAIT_2) {
                drawBackground(graphics);

                graphics.setClip(0, 0, screenWidth, screenHeight);

                if (titleImage != null) {
                    graphics.drawImage(titleImage, (screenWidth >> 1),
                            (screenHeight >> 1), 3);
                }

                else {
                    graphics.setColor(16777215);
                    graphics.setFont(fontBold);

                    drawOutlined(graphics, Resources.getText(101),
                            (screenWidth >> 1), (screenHeight >> 1) - (fontBold.getHeight()), 17);

                    drawOutlined(graphics, "2",
                        (screenWidth >> 1), (screenHeight >> 1) - (fontBold.getHeight()) + (fontBold.getHeight() * 4 / 3), 17);
                }
            }
        }
    }


    /**
     * Loads one named set of resources. Group 0 allocates list storage, 7 creates fonts and
     * arrays, 6 caches the splash sounds and images, 3 builds the pitch player sheets, 4 builds
     * the one-on-one sheets. Any other number does nothing.
     */
    private void loadAssetGroup(int group) {
        switch (group) {

            case 0:
                if (!assetLoaded[0]) {
                    wrappedLines = new String[9][];
                    assetLoaded[0] = true;
                }
                break;

            case 7:
                unlockFlags = new int[3];
                stageProgress = new int[9];
                fontBold = Font.getFont(Font.FACE_MONOSPACE,
                        Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                fontSmall = Font.getFont(Font.FACE_MONOSPACE,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);

                fontScore = Font.getFont(Font.FACE_SYSTEM,
                        Font.STYLE_BOLD, Font.SIZE_LARGE);

                panelImage = Resources.loadImage(0);
                sinTable = new int[256];
                break;

            case 6:
                soundPlayer.cacheSound(32);
                soundPlayer.cacheSound(33);
                soundPlayer.cacheSound(34);
                soundPlayer.cacheSound(35);
                soundPlayer.cacheSound(36);
                soundPlayer.cacheSound(37);
                soundPlayer.cacheSound(38);
                splashImage = Resources.loadImage(2);

                titleImage = Resources.loadImage(4);

                break;

            // kitImage is built once and kept, while kitImageAlt is recoloured on every call from
            // selectedKit. A selectedKit outside 0..8 leaves the replacement colour 0.
            case 3: {
                int targetColor = 0;
                if (kitImage == null) {
                    kitImage = loadRecoloredImage(6, 1655, 0x0c7dd5);
                }

                if (selectedKit == 0) {
                    targetColor = 0x00ffffff;
                }
                else if (selectedKit == 1) {
                    targetColor = 0x00ff0000;
                }
                else if (selectedKit == 2) {
                    targetColor = 0x00ffff00;
                }
                else if (selectedKit == 3) {
                    targetColor = 0x00ff22ff;
                }
                else if (selectedKit == 4) {
                    targetColor = 0x00ff8822;
                }
                else if (selectedKit == 5) {
                    targetColor = 0x0000ff96;
                }
                else if (selectedKit == 6) {
                    targetColor = 0x00ffff00;
                }
                else if (selectedKit == 7) {
                    targetColor = 0x00ff0000;
                }
                else if (selectedKit == 8) {
                    targetColor = 0x00000000;
                }

                // The old sheet reference is dropped first so it can be collected while the new
                // one is built.
                kitImageAlt = null;
                kitImageAlt = loadRecoloredImage(6,
                        1655, targetColor);

                // Moves the loading bar on when called from startMatch. Outside gameState 4 it
                // does nothing.
                tickTransition();

                if (!assetLoaded[3]) {
                    // Cell sizes come from the 3-column, 7-row layout of kitImage that drawPlayer
                    // relies on.
                    cellWidth = kitImage.getWidth() / 3;
                    cellHeight = kitImage.getHeight() / 7;
                    keeperSheet = Resources.loadImage(7);
                    shadowImage = Resources.loadImage(15);
                    altShadowImage = Resources.loadImage(22);
                    barImage = Resources.loadImage(20);
                    goalHeadImage = Resources.loadImage(23);
                    assetLoaded[3] = true;
                }
                break;
            }

            // Unlike group 3, both playerSheet and playerSheetAlt are rebuilt on every call. Only
            // the bar icon and the sparks are skipped when group 4 is already loaded.
            case 4: {
                int targetColor2 = 0;
                playerSheet = loadRecoloredImage(13, 748, 0x0c7dd5);

                if (selectedKit == 0) {
                    targetColor2 = 0x00ffffff;
                }
                else if (selectedKit == 1) {
                    targetColor2 = 0x00ff0000;
                }
                else if (selectedKit == 2) {
                    targetColor2 = 0x00ffff00;
                }
                else if (selectedKit == 3) {
                    targetColor2 = 0x00ff22ff;
                }
                else if (selectedKit == 4) {
                    targetColor2 = 0x00ff8822;
                }
                else if (selectedKit == 5) {
                    targetColor2 = 0x0000ff96;
                }
                else if (selectedKit == 6) {
                    targetColor2 = 0x00ffff00;
                }
                else if (selectedKit == 7) {
                    targetColor2 = 0x00ff0000;
                }
                else if (selectedKit == 8) {
                    targetColor2 = 0x00000000;
                }

                playerSheetAlt = loadRecoloredImage(13, 748, targetColor2);

                // Example: a 240-pixel-wide sheet gives 40-pixel frames and an iconStepX of 8.
                playerFrameWidth = playerSheet.getWidth() / 6;
                iconStepX = playerFrameWidth / 5;
                iconStepY = playerSheet.getHeight() / 7;

                if (!assetLoaded[4]) {
                    barIcon = Resources.loadImage(14);
                }

                if (!assetLoaded[4]) {
                    sparkImage = Resources.loadImage(12);
                    sparkImageAlt = Resources.loadImage(11);
                }

                assetLoaded[4] = true;
                break;
            }

            default:
                break;
        }
    }


    /**
     * Drops the references a group loaded and clears its flag so the next loadAssetGroup fetches
     * everything again. Group 7 data is never released here.
     */
    private void releaseAssetGroup(int group) {
        switch (group) {
            case 0:
                wrappedLines = null;
                assetLoaded[0] = false;
                break;


            case 6:
                splashImage = null;
                titleImage = null;
                break;

            case 3:
                kitImage = null;
                kitImageAlt = null;
                keeperSheet = null;
                shadowImage = null;
                altShadowImage = null;
                barImage = null;
                goalHeadImage = null;
                assetLoaded[3] = false;
                break;

            case 4:
                barIcon = null;
                playerSheet = null;
                playerSheetAlt = null;
                sparkImage = null;
                sparkImageAlt = null;
                assetLoaded[4] = false;
                break;

            default:
                break;
        }
    }


    private void initMetrics() {
        lineHeight = fontBold.getHeight();
        titleHeight = lineHeight + 10;
        bottomBarHeight = Font.getFont(Font.FACE_MONOSPACE,
                Font.STYLE_BOLD, Font.SIZE_SMALL).getSize() + 10;
        smallLineHeight = fontSmall.getHeight();
        int sine = 0;
        int cosine = 0x8000;
        // Sine table built by incremental rotation, scaled to 1000
        for (int i = 0; i < 256; i++) {
            // Doubling and then shifting by 16 equals dividing by 32768, the fixed-point one.
            // Example: sine 16384 stores 500.
            sinTable[i] = ((sine << 1) * 1000) >> 16;
            cosine -= (sine * 804) >> 15;
            sine += (cosine * 804) >> 15;
        }
        tickBase = 8;
    }


    /**
     * Plays only when setting 3 is 0, and stops any other sound first so cues never overlap. A
     * repaint is requested even when sound is off.
     */
    private void playCue(int sound, int volume) {
        if (Storage.getSetting(3) == 0) {
            soundPlayer.stopAll();
            soundPlayer.playSound(sound, volume);
        }
        requestRepaint();
    }


    /**
     * Frees the match assets, loads list storage and fills menuTexts for result text 73. Slot 0 is
     * the verdict, 1-2 the goals, 3-6 the score breakdown, 7 the high-score note and 8 the unlock
     * note.
     */
    public final void showMatchResult() {
        releaseAssetGroup(3);
        releaseAssetGroup(4);
        unloadAssets();
        loadAssetGroup(0);
        matchStarted = false;
        matchClockMs = 0;
        screenState = 8;
        setMenuText(Resources.getText(40));

        // Example: 3 player goals, scoreSum 1200 and stage 2 give base 1500, percent 40 and total
        // (2700*140)/100 = 3780.
        int baseScore = MatchEngine.goalCount[0] * 500;
        int scoreSum = matchEngine.score + matchEngine.totalScore;
        int percent = 20 + selectedKit * 10;
        int total = ((baseScore + scoreSum) * (100 + percent)) / 100;

        menuTexts = new String[9];
        menuTexts[1] = "" + MatchEngine.goalCount[0];
        menuTexts[2] = "" + MatchEngine.goalCount[1];
        menuTexts[3] = "" + baseScore;
        menuTexts[4] = "" + scoreSum;
        menuTexts[5] = "" + percent;
        menuTexts[6] = "" + total;

        // The extra line (text 76) is shown only when submitScore returns 1.
        if (scoreBoard.submitScore(0, new int[]{total}, "") == 1) {
            menuTexts[7] = Resources.getText(76);
        } else {
            menuTexts[7] = "";
        }

        playerWon = false;
        // Evaluate match result depending on penalties or normal score
        if (penaltyMode) {
            if (penaltyWon) {
                playerWon = true;
                menuTexts[0] = Resources.getText(74);
            } else {

                menuTexts[0] = Resources.getText(75);
            }
        } else {
            // Outfield players are indices 1..3; index 0 is the keeper. A side whose three
            // outfield players all have stamina below 1 loses before goals are compared.
            if ((matchEngine.teamB[1].stamina < 1)
                    && (matchEngine.teamB[2].stamina < 1)
                    && (matchEngine.teamB[3].stamina < 1)) {
                // If no opponents remain, the player wins
                playerWon = true;
                menuTexts[0] = Resources.getText(74);
            } else if ((matchEngine.teamA[1].stamina < 1)
                    && (matchEngine.teamA[2].stamina < 1)
                    && (matchEngine.teamA[3].stamina < 1)) {

                menuTexts[0] = Resources.getText(75);
            } else if (MatchEngine.goalCount[0] > MatchEngine.goalCount[1]) {
                // Goal count determines winner when both teams have players
                playerWon = true;
                menuTexts[0] = Resources.getText(74);
            } else {
                menuTexts[0] = Resources.getText(75);
            }
        }

        menuTexts[8] = "";

        // In career mode winning a stage unlocks the next one
        if (careerMode) {
            // Progress only moves on the first clear of a stage, when its value is still 1.
            // Example: first clearing stage 4 sets stage 4 to 2, moves selectedKit to 5 and opens
            // stage 5 if it was 0. Stage 8 does not advance.
            if (playerWon) {
                if (stageProgress[selectedKit] == 1) {
                    // The unlock note is added only while the matching flag from computeUnlocks is
                    // still 0. When stage 0 or stage 2 is being played, that flag is 0.
                    if ((selectedKit == 0) && (unlockFlags[2] == 0)) {
                        menuTexts[8] = Resources.getText(77) +
                        Resources.getText(78);

                    } else if ((selectedKit == 2) && (unlockFlags[0] == 0)) {
                        menuTexts[8] = Resources.getText(77) +
                        Resources.getText(79);
                    }

                    // Mark stage as completed
                    stageProgress[selectedKit] = 2;

                    if (selectedKit != 8) {
                        selectedKit++;
                        if (stageProgress[selectedKit] == 0) {
                            stageProgress[selectedKit] = 1;
                        }
                    }
                } else {
                    // Repeated victory does not grant rewards
                    playerWon = false;
                }
                writeSave();
            }
        } else {
            playerWon = false;
        }
        // menuTexts is complete before showTextBox formats text 73 from it.
        gameState = 1;
        pendingAction = 1;
        showTextBox(73);
        removeCommand(cmdMenu);
        setSoftKeys(cmdAction, null, null, null);
        playCue(32, 1);
    }


    /**
     * Acts only once the player has finished a dialog (pendingMatchAction 1). In phase 0 it
     * branches on the event that opened the dialog. Most branches queue the next event through
     * nextMatchAction instead of acting at once.
     */
    public final void processMatchAction() {

        if (pendingMatchAction == 1) {

            switch (matchPhase) {
                case 0:

                    // Action 1 opens the one-on-one (phase 2). The camera position is saved so
                    // drawMatch can draw a still world behind it.
                    if (currentAction == 1) {
                        matchPhase = 2;
                        savedViewRow = matchEngine.viewRow;
                        savedViewCol = matchEngine.viewCol;
                    } else {
                        if (currentAction == 5) {
                            matchPhase = 1;
                            requestRepaint();

                        } else if (currentAction == 7) {
                            // Extra time
                            resetTeams();
                            queueCue(1);
                            nextMatchAction = 5;
                        } else if ((currentAction == 10) || (currentAction == 9)) {
                            showMatchResult();
                        } else if (currentAction == 11) {
                            nextMatchAction = 1;
                        } else if (currentAction == 4) {
                            nextMatchAction = 5;
                            queueCue(1);

                        } else if (currentAction == 12) {
                            matchPhase = 1;

                        } else if (currentAction == 13) {
                            showMatchResult();
                        } else if ((currentAction == 3)
                                || (currentAction == 2)) {

                            if (!penaltyMode) {
                                nextMatchAction = 6;
                            } else {
                                showMatchResult();

                            }
                        }
                    }
                    break;

                // Dismissing phase 3 early picks the same next step as the 8000 ms timeout in
                // tick.
                case 3:
                    if (!penaltyMode) {

                        if ((matchEngine.teamB[1].stamina < 1)
                                && (matchEngine.teamB[2].stamina < 1)
                                && (matchEngine.teamB[3].stamina < 1)) {
                            nextMatchAction = 13;

                        } else if ((matchEngine.teamA[1].stamina < 1)
                                && (matchEngine.teamA[2].stamina < 1)
                                && (matchEngine.teamA[3].stamina < 1)) {
                            nextMatchAction = 13;
                        } else {
                            queueCue(1);
                            nextMatchAction = 5;
                        }
                    }
                    break;

                case 4:
                    // The celebration cannot be skipped during its first 1500 ms.
                    if (celebrationTime < 1500) {
                        return;
                    }

                    // With the ball in the upper half of the field, teamAKicksOff is cleared
                    // before play resets.
                    if (matchEngine.ball.posY < (matchEngine.fieldHeight >> 1)) {
                        matchEngine.teamAKicksOff = false;
                    }

                    matchEngine.resetPlay();
                    holdTimer = 0;
                    nextMatchAction = 5;

                    break;

                default:
                    break;
            }
            needsRedraw = true;
            pendingMatchAction = 0;
        }
    }


    /**
     * Resetting holdTimer makes the cue wait another 250 ms of dialog time. lastQueuedCue keeps
     * the value for a resumed match.
     */
    public final void queueCue(int cue) {
        queuedCue = cue;
        holdTimer = 0;
        lastQueuedCue = cue;
    }


    public final void tick(int elapsed, int now) {
        // Game time runs at 80% of real time. Example: 60 ms elapsed becomes a 48 ms step.
        int step = elapsed * 8 / 10;

        frameAccum += step;
        // In a match, logic runs only once more than 50 ms has built up. Example: three 25 ms
        // frames add 20 each, reaching 60 on the third, which then runs with a step of 60. The 200
        // cap limits the jump after a stall.
        if ((frameAccum > 50) && (gameState == 2)) {
            frameAccum = Math.min(200, frameAccum);
            step = frameAccum;
            frameAccum = 0;
        } else if (gameState == 2) {
            return;
        }

        if (gameState == 2) {
            // Cue 1 plays only once the dialog has been held open for half of `holdThreshold` (250
            // ms). Clearing `queuedCue` makes it play once.
            if ((queuedCue == 1)
                    && (holdTimer >= (holdThreshold >> 1))) {
                queuedCue = 0;

                // Stage music by band: stages 0-2 play sound 33, 3-5 sound 34, 6-8 sound 35.
                if (selectedKit >= 3) {
                    if (selectedKit < 6) {
                        playCue(34, -1);
                    } else if (selectedKit < 9) {
                        playCue(35, -1);
                    }
                } else {
                    playCue(33, -1);
                }
            }

            if ((queuedCue == 2)
                    && (holdTimer >= (holdThreshold >> 1))) {
                queuedCue = 0;
                playCue(36, -1);
            }
        }

        if (gameState == 2) {
            matchStarted = true;
            inMatch = true;

            // Each queued event runs once: it is copied into currentAction, started, and
            // nextMatchAction is cleared. Most events return to phase 0 and open their dialog
            // through enterTransition.
            if (nextMatchAction != 0) {
                currentAction = nextMatchAction;

                switch (nextMatchAction) {
                    // Starts a one-on-one round: team state and knockoutTime are reset, and cue 2
                    // is queued to play once the dialog is open.
                    case 1:
                        matchEngine.resetTeamState();
                        knockoutTime = 0;
                        clockTick = 500;
                        queueCue(2);
                        matchPhase = 0;
                        enterTransition(3);
                        break;

                    case 2:
                        matchPhase = 0;
                        enterTransition(9);
                        break;

                    case 3:
                        matchPhase = 0;
                        enterTransition(8);
                        break;

                    case 4:
                        matchPhase = 0;
                        enterTransition(10);
                        break;

                    case 5:
                        matchEngine.resetPlay();
                        matchPhase = 0;

                        if (firstHalf) {
                            firstHalf = false;
                            enterTransition(0);
                        } else {
                            enterTransition(1);
                        }

                        clockTick = 500;
                        break;

                    // Adds 300 points, stores the camera for drawing, zeroes the phase-3 timers
                    // and enters phase 3. clockTick 500 forces a clock repaint.
                    case 6:
                        goalAwarded = false;
                        matchEngine.goalFlash = 0;
                        matchEngine.scoreDelta = 300;
                        matchEngine.totalScore += matchEngine.scoreDelta;
                        savedCameraX = matchEngine.cameraX;
                        zoomOffset = 0;
                        clockTick = 500;
                        kickoffElapsed = 0;
                        holdTimer = 0;
                        matchPhase = 3;
                        requestRepaint();

                        break;

                    case 7:
                        matchPhase = 0;
                        enterTransition(4);
                        break;

                    // With the ball in the upper half, the popup is placed at the active player
                    // and shows +500 for 1500 ms of goalFlash. Phase 4 then starts from
                    // celebrationTime 0.
                    case 8:
                        if (matchEngine.ball.posY < (matchEngine.fieldHeight >> 1)) {
                            for (int idx = 1; idx < 4; idx++) {
                                if ((idx == matchEngine.activePlayerIndex)
                                        || (matchEngine.teamA[idx].stamina <= 0)) {
                                    matchEngine.ballScreenX =
                                            matchEngine.teamA[matchEngine.activePlayerIndex].getPosX();
                                    matchEngine.ballScreenY =
                                            matchEngine.teamA[matchEngine.activePlayerIndex].getPosY();
                                }
                            }
                            matchEngine.goalFlash = 1500;
                            matchEngine.scoreDelta = 500;
                        }

                        celebrationTime = 0;
                        matchPhase = 4;
                        clockTick = 500;
                        break;

                    case 9:
                    case 10:
                        matchPhase = 0;
                        enterTransition(5);
                        break;

                    // Shoot-out setup: each side starts with player 1 and switches to 2 or 3 when
                    // that player's stamina beats player 1's.
                    case 11: {
                        penaltyMode = true;
                        int topA = matchEngine.teamA[1].stamina;
                        matchEngine.activePlayer[0] = 1;

                        if (matchEngine.teamA[2].stamina > topA) {
                            matchEngine.activePlayer[0] = 2;
                        } else if (matchEngine.teamA[3].stamina > topA) {
                            matchEngine.activePlayer[0] = 3;
                        }
                        int topB = matchEngine.teamB[1].stamina;
                        matchEngine.activePlayer[1] = 1;

                        if (matchEngine.teamB[2].stamina > topB) {
                            matchEngine.activePlayer[1] = 2;
                        } else if (matchEngine.teamB[3].stamina > topB) {
                            matchEngine.activePlayer[1] = 3;
                        }
                        matchPhase = 0;
                        enterTransition(6);
                        break;
                    }

                    case 12:
                        matchPhase = 0;
                        enterTransition(11);
                        break;

                    // One side has no outfield stamina left. Text 96 is used when team A is out
                    // and 95 otherwise. menuTexts is replaced so the dialog can format from it.
                    case 13:
                        matchPhase = 0;
                        menuTexts = new String[1];
                        if ((matchEngine.teamA[1].stamina < 1)
                                && (matchEngine.teamA[2].stamina < 1)
                                && (matchEngine.teamA[3].stamina < 1)) {
                            menuTexts[0] = Resources.getText(96);
                        } else {
                            menuTexts[0] = Resources.getText(95);
                        }
                        enterTransition(13);
                        break;

                    default:
                        break;
                }
                needsRedraw = true;
                nextMatchAction = 0;
            }
            processMatchAction();
        }

        if (gameState == 2) {
            switch (matchPhase) {
                // During a dialog only the camera moves. holdTimer grows to open the box and to
                // allow input.
                case 0:
                    matchEngine.updateCamera(step);
                    holdTimer += step;
                    break;

                case 1:
                    matchEngine.updateMatch(step);

                    if (matchEngine.goalFlash > 0) {
                        matchEngine.goalFlash -= step;
                        if (matchEngine.goalFlash < 0) {
                            matchEngine.goalFlash = 0;
                        }
                    }

                    // matchClockMs drives the half-time check, and clockTick decides when
                    // drawClock redraws.
                    matchClockMs += step;
                    clockTick += step;

                    // When 90 seconds of play pass, normal time leads to extra time (action 7). In
                    // extra time the higher goal count decides (9 or 10), and a draw goes to a
                    // shoot-out (11).
                    if (matchClockMs
                            > (90 * 1000)) {
                        clockTick = 500;

                        if (!overtime) {
                            nextMatchAction = 7;
                        } else if (MatchEngine.goalCount[0]
                                > MatchEngine.goalCount[1]) {
                            nextMatchAction = 9;
                        } else if (MatchEngine.goalCount[0]
                                < MatchEngine.goalCount[1]) {
                            nextMatchAction = 10;
                        } else {
                            // Draw after extra time: penalty shoot-out
                            nextMatchAction = 11;
                        }
                    }
                    break;

                case 2:
                    if (currentAction == 1) {
                        if (matchEngine.goalFlash > 0) {
                            matchEngine.goalFlash -= step;
                            if (matchEngine.goalFlash < 0) {
                                matchEngine.goalFlash = 0;
                            }
                        }

                        if ((matchEngine.stamina[1] > 0)
                                && (matchEngine.stamina[0] > 0)
                                && (currentAction != 4)) {
                            // One-on-one updates are capped at 99 ms per call, so one slow frame
                            // cannot skip much of the exchange.
                            matchEngine.updateStates(Math.min(step, 99));
                        }

                        // Spark particles are 16.16 fixed point (drawHud shifts them right by 16).
                        // Side 0 moves right, side 1 moves left, and both rise by their vertical
                        // speed.
                        for (int side = 0; side < 2; side++) {
                            for (int idx = 0; idx < matchEngine.animDepth[side]; idx++) {
                                if (side == 0) {
                                    matchEngine.wavePhase[side][idx]
                                        += ((matchEngine.particleVx[side][idx] * step) >> 1);

                                } else {
                                    matchEngine.wavePhase[side][idx]
                                        -= ((matchEngine.particleVx[side][idx] * step) >> 1);

                                }

                                matchEngine.waveAmplitude[side][idx]
                                        += ((matchEngine.particleVy[side][idx] * step) >> 1);

                                matchEngine.particleLife[side][idx] -= step;

                                // Expired particles are respawned only in team state 1 with
                                // tackleDistance above 200. Otherwise they stay where they are.
                                if ((matchEngine.teamState[side] == 1)
                                        && (matchEngine.tackleDistance[side] > 200)
                                        && (matchEngine.particleLife[side][idx] < 0)) {
                                    matchEngine.randomizeWave(side, idx);
                                }
                            }
                        }

                        // If both reach zero together, side 0 is kept at 1 so only side 1 counts
                        // as out.
                        if ((matchEngine.stamina[0] <= 0)
                                && (matchEngine.stamina[1] <= 0)) {
                            matchEngine.stamina[0] = 1;
                        }

                        if ((matchEngine.stamina[1] <= 0)
                        || (matchEngine.stamina[0] <= 0)) {
                            // knockoutTime keeps growing every update after a knockout, which
                            // pushes the loser's sprite further out in computePlayerX.
                            knockoutTime += step;

                            duelDecided = true;

                            matchEngine.applyDuelResult();
                        }

                        // Without a knockout, the one-on-one ends after 20000 ms of duelTime
                        // through action 4.
                        if ((matchEngine.duelTime > 20000)
                                && (!penaltyMode)
                                && (!duelDecided)) {
                            nextMatchAction = 4;
                            matchEngine.applyDuelResult();
                        }
                    }
                    break;

                case 3:
                    kickoffElapsed += step;
                    holdTimer += step;

                    // Timeline: the bar slides in until 2000 ms and holds until 3000. goalFlash is
                    // then set to 1000 once and decays, while zoomOffset grows.
                    if (kickoffElapsed >= 3000) {
                        if (!goalAwarded) {
                            matchEngine.goalFlash = 1000;
                            goalAwarded = true;
                        } else {
                            matchEngine.goalFlash -= step;
                        }
                        zoomOffset = (4000 * (kickoffElapsed - 3000)) / 2000;
                    }

                    matchEngine.updateCamera(step);
                    // After 8000 ms the sequence ends by itself, unless a penalty shoot-out is
                    // running.
                    if ((kickoffElapsed > 8000) && (!penaltyMode)) {
                        if ((matchEngine.teamB[1].stamina < 1)
                            && (matchEngine.teamB[2].stamina < 1)
                            && (matchEngine.teamB[3].stamina < 1)) {
                            nextMatchAction = 13;
                        } else if ((matchEngine.teamA[1].stamina < 1)
                                && (matchEngine.teamA[2].stamina < 1)
                                && (matchEngine.teamA[3].stamina < 1)) {
                            nextMatchAction = 13;
                        } else {
                            queueCue(1);
                            nextMatchAction = 5;
                        }
                    }
                    break;

                case 4: {
                    celebrationTime += step;
                    matchEngine.goalFlash -= step;
                    matchEngine.refereeActive = false;
                    matchEngine.teamA[0].reset();
                    matchEngine.teamB[0].reset();

                    // Upper-half ball: team A celebrates. Outfield players who are not controlled
                    // take pose 19. The controlled player runs toward three quarters of the field
                    // width for 3000 ms on a 1200 ms cycle: pose 12 at 0-200 and 400-600, pose 14
                    // at 200-400 and 600-800, and standing pose 19 at 800-1200, when the move is
                    // undone. Example: 1300 % 1200 = 100 gives running pose 12.
                    if (matchEngine.ball.posY < (matchEngine.fieldHeight >> 1)) {
                        for (int idx = 1; idx < 4; idx++) {
                            matchEngine.teamA[idx].swapSide = false;
                            matchEngine.teamB[idx].swapSide = false;
                            if ((idx != matchEngine.controlledPlayer)
                                    && (matchEngine.teamA[idx].stamina > 0)) {
                                matchEngine.teamA[idx].pose = 19;
                            } else if (matchEngine.teamA[idx].stamina > 0) {
                                if ((matchEngine.teamA[idx].posX
                                        < ((3 * matchEngine.fieldWidth) / 4))
                                        && (celebrationTime < 3000)) {

                                    matchEngine.teamA[idx].posX += (step >> 1);
                                    matchEngine.teamA[idx].posY += (step >> 2);
                                    matchEngine.teamA[idx].pose = 12;
                                    if ((celebrationTime % 1200) > 800) {
                                        matchEngine.teamA[idx].pose = 19;
                                        matchEngine.teamA[idx].posX -= (step >> 1);
                                        matchEngine.teamA[idx].posY -= (step >> 2);
                                    } else if ((celebrationTime % 1200)
                                            > 600) {
                                        matchEngine.teamA[idx].pose += 2;
                                    } else if (((celebrationTime % 1200) < 400)
                                            && ((celebrationTime % 1200) > 200)) {
                                        matchEngine.teamA[idx].pose += 2;
                                    }
                                } else if ((matchEngine.teamA[idx].posX
                                        > ((3 * matchEngine.fieldWidth) / 4))
                                        && (celebrationTime < 3000)) {
                                    matchEngine.teamA[idx].posY += (step >> 1);
                                    matchEngine.teamA[idx].pose = 9;
                                    if ((celebrationTime % 1200) > 800) {
                                        matchEngine.teamA[idx].pose = 19;
                                        matchEngine.teamA[idx].posY -= (step >> 1);

                                    } else if ((celebrationTime % 1200) > 600) {
                                        matchEngine.teamA[idx].pose += 2;
                                    } else if (((celebrationTime % 1200) < 400)
                                            && ((celebrationTime % 1200) > 200)) {
                                        matchEngine.teamA[idx].pose += 2;
                                    }
                                } else if (celebrationTime > 3000) {
                                    matchEngine.teamA[idx].pose = 16;
                                }
                            }
                            if (matchEngine.teamB[idx].stamina > 1) {
                                matchEngine.teamB[idx].pose = 9;
                            }
                        }

                        matchEngine.sortPlayersByY(step >> 1);
                        matchEngine.updateCamera(step >> 2);

                    } else {
                        for (int idx = 1; idx < 4; idx++) {
                            matchEngine.teamA[idx].swapSide = false;
                            matchEngine.teamB[idx].swapSide = false;

                            if (matchEngine.teamA[idx].stamina > 0) {
                                matchEngine.teamA[idx].pose = 6;
                            }

                            if ((idx != (matchEngine.controlledPlayer - 4))
                                    && (matchEngine.teamB[idx].stamina > 0)) {
                                matchEngine.teamB[idx].pose = 19;
                            } else if (matchEngine.teamB[idx].stamina > 0) {
                                matchEngine.teamB[idx].pose = 16;
                            }
                        }
                        matchEngine.updateCamera(step >> 1);
                    }

                    // After `celebrationLimit` (4000 ms) the celebration ends by itself, the same
                    // way as the skip path in `processMatchAction`.
                    if (celebrationTime > celebrationLimit) {
                        if (matchEngine.ball.posY < (matchEngine.fieldHeight >> 1)) {
                            matchEngine.teamAKicksOff = false;
                        }

                        matchEngine.resetPlay();
                        holdTimer = 0;
                        nextMatchAction = 5;
                        celebrationTime = 0;
                    }
                    // The camera also gets a full-step update here, on top of the reduced updates
                    // in either branch.
                    matchEngine.updateCamera(step);
                    break;
                }

                default:
                    break;
            }

        } else if (gameState == 1) {
            updateMenu(step);
        }

        // Runs only after the match is live. An interrupt during loading then leaves through scene
        // 2, just as a direct interrupt would.
        if (restartFlag && inMatch) {
            // Clean up commands just before reloading the match
            removeCommand(cmdAction);
            removeCommand(cmdMenu);
            removeCommand(cmdSelect);
            restartFlag = false;
            nextScene = 2;
        }
    }


    private void updateMenu(int elapsed) {
        playerWon = false;

        // A title of n lines cycles every 1000 ms per line and wraps at 1000n-500. Example: 3
        // lines wrap at 2500 ms.
        if (menuLines.length > 1) {
            scrollOffset += elapsed;

            if (scrollOffset > ((1000 * menuLines.length) - 500)) {
                scrollOffset = 0;
            }
        }

        if (pendingAction != 0) {
            // The first tick with a pending action marks it busy and performs it. The next tick
            // clears both, so input stays blocked for one extra tick.
            if (!actionBusy) {
                actionBusy = true;

                switch (screenState) {
                    case 0:
                        if (pendingAction == 1) {
                            if (menuIndex == 0) {
                                careerMode = true;
                                showStageSelect();

                            } else if (menuIndex == 1) {
                                // Quick match against a random unlocked stage
                                careerMode = false;
                                resumeAllowed = false;
                                // Needs at least one stage with nonzero progress. resetProgress
                                // guarantees stage 0 is 1, and nextRandomBits is never negative,
                                // so %9 yields 0..8.
                                do {
                                    selectedKit = nextRandomBits() % 9;
                                } while (stageProgress[selectedKit] == 0);
                                startMatch();

                            } else if (menuIndex == 2) {
                            }
                        } else if (pendingAction == 2) {
                            gameState = 3;
                            nextScene = 2;
                        }
                        break;

                    case 3:
                        if (pendingAction == 1) {
                            // Leaves the stage list for the stage briefing (screenState 4). Text
                            // 64 plus the stage index is the dialog, and menuTexts carries the
                            // stage name.
                            setMenuText(Resources.getText(39));
                            screenState = 4;
                            menuTexts = new String[]{stageNames[selectedKit]};

                            if (selectedKit == 0) {
                                showTextBox(64);
                            } else if (selectedKit == 1) {
                                showTextBox(65);
                            } else if (selectedKit == 2) {
                                showTextBox(66);
                            } else if (selectedKit == 3) {
                                showTextBox(67);
                            } else if (selectedKit == 4) {
                                showTextBox(68);
                            } else if (selectedKit == 5) {
                                showTextBox(69);
                            } else if (selectedKit == 6) {
                                showTextBox(70);
                            } else if (selectedKit == 7) {
                                showTextBox(71);
                            } else if (selectedKit == 8) {
                                showTextBox(72);
                            }
                            setSoftKeys(cmdAction, null, cmdMenu, null);
                        } else if (pendingAction == 2) {
                            gameState = 3;
                            nextScene = 2;
                        }
                        break;

                    case 4:
                        if (pendingAction == 1) {
                            resumeAllowed = false;
                            startMatch();
                        } else if (pendingAction == 2) {
                            showStageSelect();
                        }
                        break;

                    case 8:
                        if (pendingAction == 1) {
                            handleMenuSelect();
                        } else if (pendingAction == 2) {
                            // The back key on the result screen requests scene 5, which suppresses
                            // the menu redraw and is remembered in lastScene.
                            nextScene = 5;
                            pendingAction = 0;
                        }
                        break;

                    case 9:
                        if (pendingAction == 1) {
                            // Accepting the quit confirmation writes setting 7 = 0 and requests
                            // scene 3, which hands over to the score board state.
                            quitRequested = true;
                            Storage.storeSetting(7, 0);
                            nextScene = 3;
                        } else if (pendingAction == 2) {
                            handleMenuSelect();
                        }
                        break;

                    case 11:
                        if (pendingAction == 1) {
                            // Sound 32 plays only once per ending, guarded by endRecorded.
                            if (!endRecorded) {
                                endRecorded = true;
                                playCue(32, 1);
                            }
                            gameState = 3;
                            nextScene = 2;
                        }
                        break;

                    default:
                        break;
                }
            } else {
                scrollCounter = 0;
                pendingAction = 0;
                actionBusy = false;
            }

            needsRedraw = true;
        }
        // holdTimer also runs in menus, so dialog screens there use the same holdThreshold gate.
        holdTimer += elapsed;
    }


    /**
     * Input is handled only while no menu action is pending. Key presses arrive with a null
     * command and one of the pressed flags set.
     */
    public final void handleMenuCommand(Command command) {
        if (pendingAction == 0) {
            actionBusy = false;

            switch (screenState) {
                case 0:
                    // Select takes precedence over the arrows, and menuIndex is clamped to
                    // modeLabels.
                    if ((command == cmdSelect) || selectPressed) {
                        pendingAction = 1;
                    } else if (downPressed) {
                        if (menuIndex < (modeLabels.length - 1)) {
                            menuIndex++;
                        }
                    } else if (upPressed) {
                        if (menuIndex > 0) {
                            menuIndex--;
                        }
                    } else if (command == cmdMenu) {
                        pendingAction = 2;
                    }
                    break;

                case 3: {
                    int introWasOpen = 0;

                    // `introWasOpen` records whether the intro dialog was open before this key
                    // press. An up press that closes the dialog then does not also move the
                    // selection.
                    if (stageIntroOpen == 1) {
                        introWasOpen = 1;
                    }

                    // A stage starts only when it is playable (progress not 0) and the intro
                    // dialog is closed.
                    if (((command == cmdAction) || selectPressed)
                            && (stageIntroOpen == 0) && !playerWon) {

                        if (stageProgress[selectedKit] != 0) {
                            pendingAction = 1;
                        }
                    } else if (((command == cmdAction)
                            || selectPressed || downPressed)
                            && (stageIntroOpen == 1)
                            && (holdTimer > holdThreshold)) {

                        // While the intro is open, advancing past its last page closes it instead
                        // of starting a stage.
                        if (Dialog.isAtEnd()) {
                            stageIntroOpen = 0;
                        } else {
                            holdTimer = holdReset;
                            Dialog.scroll(1);
                        }
                    } else if (command == cmdCancel) {
                        pendingAction = 2;
                    }

                    if ((introWasOpen != 0) && upPressed) {
                        holdTimer = holdReset;
                        Dialog.scroll(-1);
                    }
                    if (introWasOpen == 0) {
                        if (upPressed) {
                            selectedKit--;

                            if (selectedKit < 0) {
                                selectedKit = 0;
                            }
                        } else if (downPressed) {
                            selectedKit++;

                            // selectedKit is clamped to 0..8, the nine entries of stageNames and
                            // stageProgress.
                            if (selectedKit > 8) {
                                selectedKit = 8;
                            }
                        }
                    }
                    break;
                }

                case 4:
                case 8:
                case 12:
                    // Dialog-based screens
                    if ((holdTimer > holdThreshold)
                            && ((command == cmdAction) || selectPressed || downPressed)) {
                        if (Dialog.isAtEnd()) {
                            pendingAction = 1;
                        } else {
                            holdTimer = holdReset;
                            Dialog.scroll(1);
                        }
                    } else if (upPressed) {
                        holdTimer = holdReset;
                        Dialog.scroll(-1);
                    } else if (command == cmdMenu) {
                        pendingAction = 2;
                    }
                    break;

                case 9:
                    if (((command == cmdNext) || selectPressed)
                            && (holdTimer > holdThreshold)) {
                        if (Dialog.isAtEnd()) {
                            pendingAction = 1;
                        } else {
                            Dialog.scroll(1);
                            holdTimer = holdReset;
                        }
                    } else if (downPressed) {
                        Dialog.scroll(1);
                        holdTimer = holdReset;
                    } else if (upPressed) {
                        Dialog.scroll(-1);
                        holdTimer = holdReset;
                    }
                    else if ((command == cmdBack) || (command == cmdCancel)) {
                        pendingAction = 2;
                    }
                    break;

                case 11:
                    // The ending dialog has no hold gate, so every press advances it.
                    if ((command == cmdAction) || selectPressed || downPressed) {
                        if (Dialog.isAtEnd()) {
                            pendingAction = 1;
                        } else {
                            Dialog.scroll(1);
                            holdTimer = holdReset;
                        }
                    } else if (upPressed) {
                        Dialog.scroll(-1);
                        holdTimer = holdReset;
                    }
                    break;

                default:
                    break;
            }

            // The pressed flags are cleared so each key press acts exactly once.
            upPressed = false;
            downPressed = false;
            Dialog.scroll(0);
            selectPressed = false;
            needsRedraw = true;
        }
    }


    private void enterTransition(int type) {
        // holdTimer is zeroed so the box animates open and input waits, unless keepFlag asks to
        // keep the current value once.
        if (!keepFlag) {
            holdTimer = 0;
        }

        keepFlag = false;
        lastSetup = type;

        if (type == 0) {
            showTextBox(83);
        } else if (type == 1) {
            showTextBox(84);
        }
        else if (type == 3) {
            // `attemptCount` is never reset. After the third time, this transition shows the
            // alternate text.
            attemptCount++;

            // The first three times transition 3 shows text 89; from the fourth time on it shows
            // text 90.
            if (attemptCount <= 3) {
                showTextBox(89);
            } else {
                showTextBox(90);
            }
        } else if (type == 5) {
            // Types 4, 5, 6 and 13 play sound 37 and clear any queued cue through queueCue(0), so
            // the stage music does not start over the dialog.
            playCue(37, 1);
            queueCue(0);
            showTextBox(88);

        } else if (type == 4) {
            playCue(37, 1);
            queueCue(0);
            showTextBox(85);

        } else if (type == 9) {
            showTextBox(92);
        } else if (type == 8) {
            showTextBox(91);
        } else if (type == 10) {
            showTextBox(93);
        } else if (type == 6) {
            playCue(37, 1);
            queueCue(0);
            showTextBox(87);
        } else if (type == 11) {
            showTextBox(94);
        } else if (type == 13) {
            playCue(37, 1);
            queueCue(0);
            // The text depends on which side ran out: 96 when team A has no outfield stamina, 95
            // otherwise.
            if ((matchEngine.teamA[1].stamina <= 0)
                    && (matchEngine.teamA[2].stamina <= 0)
                    && (matchEngine.teamA[3].stamina <= 0)) {
                showTextBox(96);
                return;
            }
            showTextBox(95);
        }
    }

    /**
     * Opens the stage list (screenState 3) with text 38 as the title. The one-time intro dialog
     * (text 63) is shown first when introPending is 1.
     */
    private void showStageSelect() {
        stageIntroOpen = 0;

        // `introPending` shows the intro dialog once. Clearing it and saving keeps it from
        // appearing again.
        if (introPending == 1) {
            showTextBox(63);
            stageIntroOpen = 1;
            introPending = 0;
            writeSave();
        }

        setMenuText(Resources.getText(38));
        setSoftKeys(cmdAction, null, cmdCancel, null);
        screenState = 3;
        setWrappedLines(stageNames);
    }

    private void handleMenuSelect() {
        // A career win of the last stage leads to the ending (screenState 11) once. After that,
        // finishing stage 8 returns to scene 2, and any other result goes back to the stage list.
        if (careerMode) {

            // Finishing the last stage for the first time shows the ending once. `endingShown`
            // remembers that it has been shown.
            if ((stageProgress[8] == 2) && (endingShown == 0)) {
                endingShown = 1;
                Dialog.reset();
                showTextBox(80);
                soundPlayer.playSound(38, -1);
                setMenuText(Resources.getText(42));
                removeCommand(cmdMenu);
                setSoftKeys(cmdAction, null, null, null);
                screenState = 11;
                playerWon = false;
                endRecorded = false;
                writeSave();
            } else if ((selectedKit == 8)
                    && (stageProgress[8] == 2)
                    && (endingShown == 1)) {
                gameState = 3;
                nextScene = 2;
            } else {
                showStageSelect();
            }
        } else {
            gameState = 3;
            nextScene = 2;
        }
    }

    private void startMatch() {
        finishRequested = false;
        // Example: with assets unloaded the bar has 9 steps: one inside loadAssetGroup(3), six
        // here and two in loadAssets. With assets kept it has 7, since loadAssets returns early.
        int tick = tickBase;

        if (assetsLoaded) {
            tick -= 2;
        }

        enterTransitionTick(tick + 1);
        tickTransition();
        inMatch = false;
        soundPlayer.stopAll();
        // List storage is released before the match sheets are built, so both are not held at
        // once.
        releaseAssetGroup(0);
        tickTransition();
        loadAssetGroup(3);
        tickTransition();

        loadAssetGroup(4);
        tickTransition();
        matchClockMs = 0;
        frameAccum = 0;
        // loadAssets must run before computeUnlocks and setFormation and before any drawing,
        // because it sets topBarHeight and loads the images that drawMatch uses.
        loadAssets();
        computeUnlocks();
        tickTransition();
        matchEngine.setFormation(selectedKit);
        tickTransition();
        nextMatchAction = 5;
        firstHalf = true;
        overtime = false;
        penaltyMode = false;
        holdTimer = 0;
        needsRedraw = true;
        MatchEngine.goalCount[0] = 0;
        MatchEngine.goalCount[1] = 0;
        matchEngine.score = 0;
        matchEngine.totalScore = 0;
        matchEngine.kickCharge = 0;
        clockTick = 501;
        gameState = 2;
        needsRedraw = true;
        queueCue(1);
        requestRepaint();

        // finishRequested means an interrupt came in during loading. The soft keys are not added,
        // and restartFlag defers the scene change to tick.
        if (!finishRequested) {
            setSoftKeys(null, null, cmdMenu, menuKeyIcon);
        } else {
            restartFlag = true;
        }
    }

    /**
     * Shows a 9-step loading bar while leaving a match for the mode menu. There are exactly nine
     * tickTransition calls. pendingAction 4 keeps menu input blocked until updateMenu clears it.
     */
    private void returnToModeMenu() {
        gameState = 3;
        enterTransitionTick(9);
        tickTransition();
        releaseAssetGroup(3);
        tickTransition();
        tickTransition();
        loadAssetGroup(0);
        tickTransition();
        tickTransition();
        pendingAction = 4;
        tickTransition();
        setMenuText(Resources.getText(37));
        tickTransition();
        setWrappedLines(modeLabels);
        tickTransition();
        tickTransition();
        setSoftKeys(cmdSelect, null, cmdMenu, null);
        gameState = 1;
        screenState = 0;
        matchStarted = false;
        playerWon = false;
        requestRepaint();
    }

    private void resetTeams() {
        matchClockMs = 0;
        clockTick = 501;
        matchEngine.resetPlay();
        // Extra time: overtime makes the next 90-second mark decide the match. Every player of
        // both teams gets 1000 stamina, the full scale used by the stamina bars.
        overtime = true;

        for (int idx = 0; idx < 4; idx++) {
            matchEngine.teamA[idx].stamina = 1000;
            matchEngine.teamB[idx].stamina = 1000;
        }
    }

    private void enterTransitionTick(int count) {
        // Commands are removed so no soft key fires while assets are swapped, unless a resume
        // asked to keep them.
        if (!resumeAllowed) {
            // Prevent commands while asset loading is in progress
            removeCommand(cmdSelect);
            removeCommand(cmdAction);
            removeCommand(cmdMenu);
        }
        previousState = gameState;
        gameState = 4;
        loadProgress = 0;
        loadTotal = count;
        needsRedraw = true;
        // Clearing transitionDrawn lets drawScreen paint the backdrop once for this transition.
        transitionDrawn = false;
    }

    private void tickTransition() {
        // Only counts while the loading bar is up. repaintNow shows the progress during the
        // synchronous loading.
        if (gameState == 4) {
            loadProgress++;
            repaintNow();
        }
    }

    private void setWrappedLines(String[] lines) {
        // The width matches the highlight that drawMenuList fills from x 5 across screenWidth-10.
        int width = screenWidth - 10;
        itemCount = lines.length;
        maxWrapLines = 1;

        for (int idx = 0; idx < itemCount; idx++) {
            wrappedLines[idx] = Dialog.wrapText(lines[idx], width, fontSmall);

            if (wrappedLines[idx].length > maxWrapLines) {
                maxWrapLines = wrappedLines[idx].length;
            }
        }
    }


    private void setMenuText(String text) {
        scrollOffset = 0;
        // Wrapped to 90% of the screen width in the title font. Resetting scrollOffset restarts
        // the scroll at the first line.
        menuLines = Dialog.wrapText(text, (screenWidth * 9) / 10,
                fontBold);
    }


    protected final void refreshSound() {
        boolean wasOn = soundOn;

        if (Storage.getSetting(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        soundPlayer.setEnabled(soundOn);

        // The cue plays only when sound goes from off to on.
        if (!wasOn && soundOn) {
            playCue(32, 1);
        }
    }


    public final void onShow() {
        // Commands and label arrays are built only on the first call.
        if (!resourcesInit) {
            cmdMenu = new Command(Resources.getText(7), Command.BACK, 1);
            cmdAction = new Command(Resources.getText(5), Command.OK, 1);
            cmdSelect = new Command(Resources.getText(4), Command.OK, 1);
            cmdCancel = new Command(Resources.getText(6), Command.BACK, 1);
            cmdNext = new Command(Resources.getText(9), Command.OK, 1);
            cmdBack = new Command(Resources.getText(10), Command.BACK, 1);

            Resources.getText(102).equals("n");
            goalLabel = Resources.getText(97);
            modeLabels = new String[]{
                Resources.getText(43),
                Resources.getText(44)
            };
            stageNames = new String[]{
                Resources.getText(54),
                Resources.getText(55),
                Resources.getText(56),
                Resources.getText(57),
                Resources.getText(58),
                Resources.getText(59),
                Resources.getText(60),
                Resources.getText(61),
                Resources.getText(62)
            };

            resourcesInit = true;
        }

        nextScene = 0;
        switch (Storage.currentEvent()) {
            case 9:
                // Event 9 is the in-game menu. Its return-to-menu entry is item 1 when a match has
                // started (item 0 is then resume) and item 0 otherwise.
                if (lastScene != 5) {
                    if (!quitRequested) {
                        int i = 0;
                        if (matchStarted) {
                            i++;
                        }

                        if (Storage.selectedItem == i) {
                            returnToModeMenu();
                            return;
                        }
                        // Resuming: in phase 0 the last dialog is replayed with keepFlag, the cue
                        // is queued again, and holdTimer set to 250 makes the box open fully while
                        // input still waits another 250 ms.
                        if (matchStarted && Storage.selectedItem == 0) {
                            // Resume the running match
                            gameState = 2;
                            setSoftKeys(null, null, cmdMenu, menuKeyIcon);

                            if (matchPhase == 0) {
                                keepFlag = true;
                                enterTransition(lastSetup);
                            }
                            resumeAllowed = true;
                            needsRedraw = true;
                            clockTick = 500;
                            soundPlayer.stopAll();
                            queueCue(lastQueuedCue);
                            holdTimer = holdThreshold >> 1;
                            return;
                        }
                    } else {
                        quitRequested = false;
                        handleMenuSelect();
                    }
                }
                break;

            case 12:
                // Event 12 wipes career progress and requests scene 1.
                gameState = 0;
                resetProgress();
                nextScene = 1;
                return;

            default:
                break;
        }
    }


    /**
     * Run just before each match with selectedKit as the stage being played. Flag 1 is always set.
     * Flag 2 needs stage 0 cleared and a later stage being played; flag 0 needs stage 2 cleared
     * and a stage above 2.
     */
    private void computeUnlocks() {
        unlockFlags[1] = 1;

        if ((stageProgress[0] == 2)
                && (selectedKit > 0)) {
            unlockFlags[2] = 1;

        } else {
            unlockFlags[2] = 0;
        }

        if ((stageProgress[2] == 2)
                && (selectedKit > 2)) {
            unlockFlags[0] = 1;
        }
        else {
            unlockFlags[0] = 0;
        }
    }


    private void resetProgress() {
        // Reset to a clean career state
        stageProgress[0] = 1;

        for (int idx = 1;
                idx < 9; idx++) {
            stageProgress[idx] = 0;
        }

        introPending = 1;
        selectedKit = 0;
        endingShown = 0;
        // Before onLoaded, saveEnabled is false and this write does nothing.
        writeSave();
        matchStarted = false;
        previousState = 3;
    }


    /**
     * Returns a non-negative random value of 24 bits.
     */
    public static final int nextRandomBits() {
        // Masking keeps 24 bits, so the result is 0..16777215 and callers can use % without
        // negative results.
        return (random.nextInt()
                & 0x00FFFFFF);
    }


    private void showTextBox(int type) {
        // Box bounds: 1/16 margins on each side. In a match (except the one-on-one, action 1) the
        // box sits in the top half below the clock; otherwise it sits between the title and bottom
        // bars. Example: 176x208 with topBarHeight 14 gives x 11, y 19, width 154, height 94.
        Dialog.reset();

        if ((gameState == 2)
                && (currentAction != 1)) {
            hudX = screenWidth >> 4;
            hudY = ((screenHeight >> 1)
                    - topBarHeight) >> 4;
            hudW = screenWidth - (hudX << 1);
            hudH = (screenHeight >> 1)
                    - (hudY << 1);
            hudY += topBarHeight;

        } else {
            hudX = screenWidth >> 4;
            hudY = (screenHeight
                    - titleHeight
                    - bottomBarHeight) >> 4;
            hudW = screenWidth - (hudX << 1);
            hudH = (screenHeight
                    - titleHeight
                    - bottomBarHeight)
                    - (hudY << 1);
            hudY += titleHeight;
        }

        // The height is capped at the width, so tall screens do not get a tall narrow box.
        if (hudH > hudW) {
            hudH = hudW;
        }

        // The quit confirmation screen (9) uses Dialog's choice layout. Every other dialog gets
        // plain bounds.
        if ((gameState == 1) && (screenState == 9)) {
            Dialog.setupChoice(null, "", 1, hudX, hudY, hudW, hudH, null);
        } else {
            Dialog.setBounds(hudX, hudY, hudW, hudH, 0, 1,
                    new int[]{16777215, -1, -1});
        }

        // A quick match's first kickoff text is built from texts 53, 98 and 83 around the stage
        // name, with text 99 between the pieces.
        if ((type == 83) && !careerMode) {
            Dialog.setText(Resources.getText(53)
                    + Resources.getText(99)
                    + Resources.getText(98)
                    + Resources.getText(99)
                    + stageNames[selectedKit]
                    + Resources.getText(99)
                    + Resources.getText(83));

        } else {
            Dialog.setText(Resources.formatText(type, menuTexts));
        }
    }

    /**
     * A null command is skipped, so callers can add only an OK or only a back key.
     */
    private void setSoftKeys(Command okCommand, Image okIcon, Command backCommand,
            Image backIcon) {
        if (okCommand != null) {
            softKeys.addCommand(okCommand, okIcon);
        }

        if (backCommand != null) {
            softKeys.addCommand(backCommand, backIcon);
        }
    }


    private void removeCommand(Command command) {
        softKeys.removeCommand(command);
    }

    public final void handleCommand(Command command) {
        // Menu input is dropped while an action is pending, so double presses cannot queue a
        // second action.
        if (gameState == 1) {
            if (pendingAction == 0) {
                handleMenuCommand(command);
            }
        } else if (gameState == 2) {
            // The menu key during a match leaves through scene 2. gameState 3 stops match logic at
            // once.
            if (command == cmdMenu) {
                gameState = 3;
                nextScene = 2;

                if (Storage.getSetting(3) == 0) {
                    playCue(32, 1);
                }
            }

            // Dialogs in phases 0, 3 and 4 advance only after holdThreshold. On the last page,
            // phase 4 goes straight to the next kickoff (action 5), while phases 0 and 3 go
            // through processMatchAction.
            if (matchPhase == 0 ||
                    matchPhase == 4 ||
                    matchPhase == 3) {

                if ((holdTimer > holdThreshold) && (
                        (command == cmdAction) || selectPressed || downPressed)) {
                    if (Dialog.isAtEnd()) {
                        holdTimer = 0;

                        if (matchPhase == 4) {
                            nextMatchAction = 5;
                            pendingMatchAction = 0;
                        } else {
                            pendingMatchAction = 1;
                        }
                    } else {
                        holdTimer = holdReset;
                        Dialog.scroll(1);
                        pendingMatchAction = 0;
                    }
                } else if (upPressed) {
                    holdTimer = holdReset;
                    Dialog.scroll(-1);
                }
            }

            upPressed = false;
            downPressed = false;
            selectPressed = false;
            needsRedraw = true;
        }
    }

    /**
     * Setting 7 is stored on every scene change. Scene 3 records the current event in scoreBoard
     * before entering the score state.
     */
    public final void applyScene() {
        if (matchStarted) {
            Storage.setSetting(7, 0);
        } else {
            Storage.setSetting(7, 1);
        }

        lastScene = nextScene;

        switch (nextScene) {
            case 1:
                menuFlow.showScreen(1);
                break;

            case 2:
                menuFlow.showScreen(2);
                break;

            case 3:
                scoreBoard.returnEvent = Storage.currentEvent();
                Storage.enterState(2);
                break;

            default:
                break;
        }
        nextScene = 0;
    }


    /**
     * The world is drawn in two passes. The first draws the sky, crowd, lines, bonuses, top goal
     * and players. The overlay pass draws the side crowds, the bottom goal and the clock, and must
     * come after the players so they sit behind the bottom wall.
     */
    public final void drawWorld(Graphics graphics, boolean withPlayers,
            boolean withBonuses, boolean overlay) {
        if (!overlay) {
            // Initial background
            drawSky(graphics);
            drawCrowdTop(graphics);
            drawPitchLines(graphics);
            if (withBonuses) {
                drawBonuses(graphics);
            }
            drawGoals(graphics);
            if (withPlayers) {
                drawPlayers(graphics);
            }
        } else {
            drawSideCrowds(graphics);
            drawBottomGoal(graphics);
            drawClock(graphics);
        }
    }

    public final void drawMatch(Graphics graphics) {
        if (inMatch) {
            // fresh: a redraw was requested during a dialog. typeFlag: the event was 2, 3 or 4,
            // whose dialogs show the one-on-one screen behind them.
            boolean fresh = needsRedraw & (matchPhase == 0);
            int typeFlag = ((currentAction == 3) ? 1 : 0)
                    | ((currentAction == 2) ? 1 : 0)
                    | ((currentAction == 4) ? 1 : 0);

            // The full pitch is redrawn every frame in phases 1 and 4, or once for a fresh dialog
            // that does not belong to events 2-4.
            int anyFlag = ((matchPhase == 1) ? 1 : 0)
                    | ((matchPhase == 4) ? 1 : 0)
                    | ((fresh && (typeFlag == 0)) ? 1 : 0);

            // Events 2-4 always count as fresh, so their dialog is painted over the one-on-one
            // screen every frame.
            if ((currentAction == 2)
                    || (currentAction == 3)
                    || (currentAction == 4)) {
                fresh = true;
            }

            if (anyFlag != 0) {
                int savedRow = matchEngine.viewRow;

                // Between 900 and 1400 ms of a celebration the view jumps up to 2 rows each frame.
                // savedRow restores it after drawing.
                if (matchPhase == 4) {
                    if (celebrationTime > 900
                            && celebrationTime < 1400) {
                        // Screen shake
                        matchEngine.viewRow += ((nextRandomBits() % 5) - 2);
                    }
                }

                graphics.setClip(0, topBarHeight, screenWidth, screenHeight);
                drawWorld(graphics, true, true, false);
                drawWorld(graphics, true, true, true);

                // The popup rises one cellHeight as goalFlash falls by 1000 (1500 for the in-play
                // bonus). Example: cellHeight 20 and goalFlash 500 lift it 10 pixels, and the
                // celebration version starts one cell higher.
                if (matchEngine.goalFlash > 0) {
                    if (matchPhase == 4) {
                        drawNumber(graphics, matchEngine.scoreDelta,
                                matchEngine.ballScreenX
                                        - matchEngine.viewCol,
                                (matchEngine.ballScreenY
                                        - matchEngine.viewRow
                                        - ((1000 - matchEngine.goalFlash)
                                                * cellHeight) / 1000) - cellHeight,
                                true);
                    } else {
                        drawNumber(graphics, matchEngine.scoreDelta,
                                (matchEngine.ballScreenX
                                        - matchEngine.viewCol),
                                (matchEngine.ballScreenY
                                        - matchEngine.viewRow
                                        - ((1500 - matchEngine.goalFlash)
                                                * cellHeight) / 1500),
                                true);
                    }
                }

                if (matchEngine.kickCharging) {
                    drawProgress(graphics, matchEngine.kickCharge, 2000);
                }

                matchEngine.viewRow = savedRow;

            } else {
                // Phase 3, or a fresh dialog not after events 2-4, draws the phase-3 scene. Phase
                // 2, or a fresh dialog after events 2-4, draws the one-on-one screen. Anything
                // else leaves the last frame in place.
                if ((matchPhase != 2)
                        && (!fresh || (typeFlag == 0))) {
                    if ((matchPhase == 3) || fresh && (typeFlag == 0)) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        matchEngine.viewRow = savedViewRow;
                        drawWorld(graphics, false, false, false);

                        int halfW = barImage.getWidth() / 2;
                        // The bar image holds two frames side by side, alternating every 128 ms.
                        int frameIdx = (kickoffElapsed >> 7) % 2;
                        int bandY = (screenHeight * 2 / 3
                                - barImage.getHeight());

                        int baseX;

                        // The bar slides in over 2000 ms. Example: halfW 30 on a 176-pixel screen
                        // at 1000 ms gives -90 + (118*1000)/2000 = -31 before the camera offset.
                        if (kickoffElapsed < 2000) {
                            baseX = (-halfW * 3)
                                    + (((screenWidth >> 1) + halfW)
                                            * kickoffElapsed) / 2000;
                        } else if (kickoffElapsed >= 2000
                                && kickoffElapsed < 3000) {
                            frameIdx = 0;
                            baseX = (-halfW * 2)
                                    + (screenWidth >> 1);
                        } else {
                            baseX = (-halfW * 2)
                                    + (screenWidth >> 1)
                                    + (zoomOffset / 40);
                        }

                        int segW = halfW + goalHeadImage.getWidth();
                        baseX += ((savedCameraX / 40) - (screenWidth >> 1));

                        int curX = baseX - matchEngine.viewCol;

                        if (kickoffElapsed < 3000) {
                            if (!penaltyWon) {
                                int pl = matchEngine.activePlayer[0];
                                drawPlayer(graphics, matchEngine.teamA[pl].pose,
                                        (screenWidth >> 1),
                                        bandY + barImage.getHeight(),
                                        matchEngine.teamA[pl].swapSide,
                                        1, matchEngine.teamA[pl].stamina, true, pl > 1);
                            } else {
                                int pl = matchEngine.activePlayer[1];
                                drawPlayer(graphics, matchEngine.teamB[pl].pose,
                                        (screenWidth >> 1),
                                        bandY + barImage.getHeight(),
                                        matchEngine.teamB[pl].swapSide,
                                        2, matchEngine.teamB[pl].stamina, true, (pl > 2)
                                        || ((pl == 2) && (matchEngine.teamB[2].baseSpeed > 64)));
                            }
                        }

                        int clipW = screenWidth - 13;

                        int midY = bandY
                                + (barImage.getHeight() >> 1);
                        graphics.setClip(0, 0, clipW, screenHeight);
                        graphics.setColor(8947848);
                        graphics.fillRect(curX + (halfW >> 1), midY - 2, segW, 3);
                        graphics.setColor(0);
                        graphics.fillRect(curX + (halfW >> 1), midY - 3, segW, 1);
                        int topY = midY - (barImage.getHeight() >> 1);

                        // Two segments are drawn, each clipped to the visible part left of clipW,
                        // shadow first and then the current bar frame.
                        for (int seg = 0; seg < 2; seg++) {
                            int segX = halfW;
                            int drawX = curX;

                            if ((curX + halfW) > clipW) {
                                segX = clipW - curX;
                            }

                            if (curX < 0) {
                                drawX = 0;
                                segX = halfW + curX;
                            }

                            if ((curX < clipW) && ((curX + halfW) > 0)) {
                                graphics.setClip(0, topBarHeight, clipW,
                                        screenHeight - topBarHeight);
                                graphics.drawImage(shadowImage,
                                        curX + (halfW >> 1),
                                        topY + barImage.getHeight()
                                        - (shadowImage.getHeight() >> 1),
                                        17);
                                graphics.setClip(drawX, topY, segX,
                                        barImage.getHeight());
                                graphics.drawImage(barImage,
                                        curX - (frameIdx * halfW),
                                        topY, 20);
                            }

                            curX += segW;
                        }

                        // lastX steps back to the first segment so the connecting line and the
                        // head image line up with it.
                        int lastX = curX - (segW * 2);
                        int lastY = topY + (barImage.getHeight() >> 1);

                        graphics.setClip(0, 0, clipW, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(lastX + (halfW >> 1), lastY + 1,
                                segW, 2);
                        if (kickoffElapsed >= 3000) {
                            graphics.drawImage(goalHeadImage,
                                    lastX + halfW, lastY - (halfW * 2 / 5),
                                    20);
                        }
                        if (penaltyWon && (matchEngine.goalFlash > 0)) {
                            drawNumber(graphics, matchEngine.scoreDelta,
                                    screenWidth >> 1,
                                    (screenHeight >> 1)
                                            - ((1000 - matchEngine.goalFlash)
                                                    * cellHeight) / 1000,
                                    true);
                        }
                        // The pitch redraw covers the top strip, so the clock must be repainted
                        // too.
                        clockTick = 500;
                        drawWorld(graphics, false, false, true);
                        needsRedraw = false;
                    }
                } else {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    matchEngine.viewCol = savedViewCol;
                    matchEngine.viewRow = savedViewRow;
                    clockTick = 500;
                    drawWorld(graphics, false, false, false);
                    drawWorld(graphics, false, false, true);
                    drawHud(graphics);

                    // The progress bar shows kickTimer out of 400 in team state 4 and stateTimer
                    // out of 1500 otherwise.
                    if (matchEngine.teamState[0] == 4) {
                        drawProgress(graphics, matchEngine.kickTimer[0], 400);
                    } else {
                        drawProgress(graphics, matchEngine.stateTimer[0], 1500);
                    }
                }
            }

            if (matchPhase == 4) {
                needsRedraw = false;
                graphics.setClip(0, topBarHeight, screenWidth,
                        screenHeight - topBarHeight);
                graphics.setFont(fontScore);
                int cx = (screenWidth >> 1);
                int cy = ((screenHeight >> 1)
                        - (fontScore.getHeight() >> 1));

                // The label drops in on a cosine curve during the first 900 ms and then shakes by
                // up to 3 pixels until 1400 ms.
                if (celebrationTime <= 900) {
                    cy += (-MatchEngine.cos(celebrationTime))
                            * screenHeight * 3 / 4000;
                }

                if (celebrationTime > 900 && celebrationTime < 1400) {
                    cy += ((nextRandomBits() % 6) - 3);
                }

                graphics.setColor(16777215);
                graphics.drawString(goalLabel, cx, cy, 17);
            }

            // Dialogs are painted last, over the match picture. needsRedraw stays set while the
            // pitch is redrawn every frame.
            if (fresh && gameState != 4) {
                drawDialog(graphics);
                if (anyFlag == 0) {
                    needsRedraw = false;
                }
            }
        }
    }


    /**
     * Sprite x for a one-on-one side: centred, then pushed outward by a third of a frame plus
     * cooldown/16. Example: frame 40 and cooldown 32 give an offset of 13 + 2 = 15.
     */
    private int computePlayerX(int side) {
        int baseX = (screenWidth >> 1) - (playerFrameWidth >> 1);
        int offset = (playerFrameWidth / 3) + (matchEngine.cooldown[side] >> 4);

        if (matchEngine.stamina[side] <= 0) {
            // When a side has lost, its sprite is pushed away by an amount that grows with
            // `knockoutTime`.
            offset += ((knockoutTime * playerFrameWidth) << 5) / 80000;
        }

        if (matchEngine.teamState[side] == 2) {
            offset += ((matchEngine.passTimer[side] * playerFrameWidth) >> 2) / 1500;
        }

        // A kick lunges out to half a frame at 200 ms and comes back by 400. Example: frame 40
        // gives 10 pixels at kickTimer 100 and again at 300.
        if (matchEngine.teamState[side] == 4
                && matchEngine.kickTimer[side] < 400) {
            if (matchEngine.kickTimer[side] < 200) {
                offset += (matchEngine.kickTimer[side] * playerFrameWidth) / 400;
            } else {
                offset += (playerFrameWidth >> 1)
                        - ((matchEngine.kickTimer[side] - 200) * playerFrameWidth) / 400;
            }
        }

        return (side == 0) ? (baseX - offset) : (baseX + offset);
    }


    /**
     * One-on-one HUD: a frame band with a stamina bar per side and the two fighter sprites. It
     * also draws the countdown outside shoot-outs, the sparks, and a popup above side 1.
     */
    public final void drawHud(Graphics graphics) {
        int margin = (screenWidth / 10);
        int rowY0 = (screenHeight / 20);
        int height = playerSheet.getHeight();
        int barTop = rowY0 + topBarHeight;
        int barW = (screenWidth >> 1) - (margin << 1);
        int barH = screenHeight >> 4;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawRect(margin - 2, barTop - 2, screenWidth
                - (margin << 1) + 3, barH + 3);
        int bandH = barTop - topBarHeight;
        graphics.setColor(17520);
        graphics.fillRect(margin >> 1, barTop - (bandH >> 1),
                screenWidth - margin, barH + bandH);
        graphics.setColor(0);
        graphics.drawRect(margin >> 1, barTop - (bandH >> 1),
                screenWidth - margin - 1, barH + bandH - 1);

        for (int side = 0; side < 2; side++) {
            graphics.setClip(0, 0, screenWidth, screenHeight);

            int playerX = computePlayerX(side);
            int iconY = (screenHeight >> 1) - (height >> 1);
            int segX = margin;

            if (side == 1) {
                segX += (screenWidth >> 1);
            }

            graphics.setColor(0);
            graphics.fillRect(segX - 1, barTop - 1, barW + 2, barH + 2);

            // Stamina is out of 1000 and the bar colour changes at 333 and 666. Example: a
            // 48-pixel bar at stamina 500 fills 24 pixels.
            if (matchEngine.stamina[side] < 333) {
                graphics.setColor(16711680);
            } else if (matchEngine.stamina[side] < 666) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(65280);
            }

            graphics.fillRect(segX, barTop, (matchEngine.stamina[side]
                    * barW) / 1000, barH);

            int spriteFrame = matchEngine.animState[side];

            graphics.drawImage(barIcon, playerX + (playerFrameWidth >> 1)
                    - (barIcon.getWidth() >> 1), iconY + height
                    - (barIcon.getHeight() >> 1),
                    20);

            graphics.setClip(playerX, iconY, playerFrameWidth, height);
            if (side == 0) {
                graphics.drawImage(playerSheet, playerX - (spriteFrame
                        * playerFrameWidth), iconY, 20);
            } else {
                DirectGraphics directGraphics
                        = DirectUtils.getDirectGraphics(graphics);
                // Flipping mirrors the whole sheet, which reverses the column order, so frame f
                // sits at column 5-f.
                directGraphics.drawImage(playerSheetAlt, playerX
                        - ((5 - spriteFrame) * playerFrameWidth), iconY,
                        20, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if (!penaltyMode) {
            // The countdown shows seconds left of the 20 000 ms duel limit. The 999 rounds
            // it so that it reads 20 at the start.
            drawNumber(graphics, (20999 - matchEngine.duelTime) / 1000,
                    screenWidth >> 1, barTop + (barH >> 1), true);
        }

        // Sparks are clipped to the middle half of the screen.
        graphics.setClip(0, (screenHeight >> 2), screenWidth,
                (screenHeight >> 1));

        for (int side = 0; side < 2; side++) {
            int baseX = computePlayerX(side)
                    + (side * height);
            int iconY = (screenHeight >> 1)
                    - (height >> 1);
            int stepW = playerFrameWidth + iconStepX;

            // Before the animation is complete (animFrame under 100), sparks start iconStepX
            // behind the sprite and one iconStepY lower, and move forward as animFrame grows.
            if (matchEngine.teamState[side] != 4
                    && matchEngine.animFrame[side] < 100) {
                stepW = (-iconStepX)
                        + (matchEngine.animFrame[side] * playerFrameWidth) / 100;
                iconY += iconStepY;
            }

            int sparkX;

            if (side == 0) {
                sparkX = baseX + stepW;
            } else {
                sparkX = baseX - stepW;
            }

            if ((((matchEngine.teamState[side] == 3)
                    && !matchEngine.wasDeflected[side]
                    && (matchEngine.animFrame[side] >= 100))
                    || (matchEngine.teamState[side] == 4
                    && (matchEngine.kickTimer[side] >= 400)))
                    && (knockoutTime <= 0)) {
                Image marker;

                if (matchEngine.heavyHit[side]
                        && (matchEngine.teamState[side]
                        == 4)) {
                    marker = sparkImageAlt;
                } else {
                    marker = sparkImage;
                }

                for (int dot = 0; dot < matchEngine.animDepth[side]; dot++) {
                    graphics.drawImage(marker,
                            sparkX + (matchEngine.wavePhase[side][dot] >> 16),
                            iconY + (matchEngine.waveAmplitude[side][dot] >> 16),
                            20);
                }
            }
        }

        if (matchEngine.goalFlash > 0) {
            int px = computePlayerX(1);

            int bandStep = screenHeight >> 3;

            int py = (screenHeight >> 1) - (height >> 1)
                    - (((1000 - matchEngine.goalFlash) * bandStep) / 1000);

            // The popup is skipped once it rises past the spark clip's top plus half a digit.
            if (py >= (screenHeight >> 2) + (smallDigits.getHeight()
                    >> 1)) {
                // Draw only while the number stays inside the visible area
                drawNumber(graphics, matchEngine.scoreDelta, px, py, false);
            }
        }
    }


    /**
     * Draws a number centred on (cx, cy) using a digit strip image.
     */
    public final void drawNumber(Graphics graphics, int value, int cx, int cy,
            boolean large) {
        // Digits are counted by raising place through powers of ten, capped by guard at 6 digits.
        // Example: 3780 gives count 4 and divisor 1000. The whole number is skipped when any part
        // would cross the screen edge or the clock strip.
        Image digits;
        int digitW;

        if (!large) {
            digits = smallDigits;
            digitW = digits.getWidth() / 10;
        } else {
            digits = largeDigits;
            digitW = digits.getWidth() / 12;
        }

        int digitH = digits.getHeight();
        int count = 1;
        int place = 10;
        int guard = 0;
        while ((guard < 5) && (value >= place)) {
            count++;
            place *= 10;
            guard++;
        }

        int divisor = place / 10;
        int startX = (cx - ((count * digitW) >> 1));
        int topY = cy - (digitH >> 1);
        if ((topY > topBarHeight) && ((topY + digitH) <= screenHeight)
                && (startX >= 0) && ((startX + (digitW * count)) <= screenWidth)) {
            int dx = startX;

            for (int d = 0; d < count; d++) {
                if (dx < screenWidth) {
                    int digit = (value / divisor) % 10;
                    // Each glyph is drawn through a one-digit clip with the strip shifted left by
                    // digit*digitW.
                    graphics.setClip(dx, topY, digitW, digitH);
                    graphics.drawImage(digits, dx - (digit * digitW), topY,
                            20);
                }

                divisor /= 10;
                dx += digitW;
            }
        }
    }


    public final void drawSky(Graphics graphics) {
        graphics.setColor(6316160);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(4210784);

        // A darker band marks the left field edge while the view is within 25 pixels of it. The
        // same applies to the top edge below the crowd.
        if (matchEngine.viewCol < 25) {
            graphics.fillRect(0 - matchEngine.viewCol - 5, 0, 30, screenHeight);
        }

        if (matchEngine.viewRow < 25) {
            graphics.fillRect(0, -50 + crowdImage.getHeight()
                    - matchEngine.viewRow, screenWidth, 12);
        }
    }

    public final void drawCrowdTop(Graphics graphics) {
        // Crowd tiles are drawn only while the view is near the top. Tiles are aligned to a grid
        // offset by 13 so they do not shift while scrolling.
        if (matchEngine.viewRow > (-50 + crowdImage.getHeight())) {
            return;
        }

        int width = crowdImage.getWidth();
        int x = -13 + ((matchEngine.viewCol + 13) / width) * width;
        int count = (screenWidth / width) + 2;

        for (int idx = 0; idx < count; idx++) {
            graphics.drawImage(crowdImage, x - matchEngine.viewCol,
                    -50 - matchEngine.viewRow, 20);
            x += width;
        }
    }

    public final void drawPitchLines(Graphics graphics) {
        // Horizontal lines every sixth of fieldRows. Drawing starts at the first line at or above
        // the view and stops past the field's bottom.
        int step = (matchEngine.fieldRows / 6);
        int start = Math.max(0, ((matchEngine.viewRow / step) * step));
        int count = screenHeight / step + 2;

        for (int idx = 0; idx < count; idx++) {
            graphics.setColor(15790320);
            graphics.fillRect(0, start - matchEngine.viewRow, screenWidth, 1);

            if (matchEngine.viewCol < 25) {
                graphics.setColor(9474192);
                graphics.fillRect(0 - matchEngine.viewCol - 5,
                        start - matchEngine.viewRow, 30, 1);
            }

            start += step;

            if (start > matchEngine.fieldRows) {
                break;
            }
        }

        // Halfway line, 3 pixels thick, with the darker edge segment. fieldMarkImage is centred on
        // the field midpoint with anchor 3.
        graphics.setColor(13684944);
        graphics.fillRect(0 - matchEngine.viewCol,
                (matchEngine.fieldRows >> 1)
                        - matchEngine.viewRow - 1, matchEngine.fieldCols, 3);
        graphics.setColor(9474192);
        graphics.fillRect(0 - matchEngine.viewCol - 5,
                (matchEngine.fieldRows >> 1)
                        - matchEngine.viewRow - 1, 30, 3);

        if (fieldMarkImage != null) {
            graphics.drawImage(fieldMarkImage,
                    (matchEngine.fieldCols >> 1) - matchEngine.viewCol,
                    (matchEngine.fieldRows >> 1) - matchEngine.viewRow,
                    3);
        }
    }

    /**
     * Bonus positions are stored in 1/40 pixel. Each visible bonus gets a shadow, then a frame
     * from its row of spriteSheet clipped to the screen below the clock strip. Type 1 cycles two
     * frames, the others three, each lasting 200 ms.
     */
    public final void drawBonuses(Graphics graphics) {
        int halfW = spriteSheet.getWidth() / 3;
        int halfH = spriteSheet.getHeight() / 3;

        for (int idx = 0; idx < 4; idx++) {
            if (matchEngine.bonusType[idx] != -1) {
                int bx = matchEngine.bonusX[idx]
                        / 40 - matchEngine.viewCol - (halfW >> 1);
                int by = matchEngine.bonusY[idx]
                        / 40 - matchEngine.viewRow - (halfH >> 1);

                if (((bx + halfW) >= 0)
                        && (bx <= screenWidth)
                        && ((by + halfH) >= topBarHeight)
                        && (by <= screenHeight)) {
                    graphics.setClip(0, topBarHeight, screenWidth, screenHeight);
                    graphics.drawImage(shadowImage, bx, by + (halfH >> 1),
                            20);
                    int topCheck = by - (halfH >> 1);

                    int cx0 = bx;
                    int cy0 = topCheck;
                    int cw = halfW;
                    int ch = halfH;

                    if (bx < 0) {
                        cw = halfW + bx;
                        cx0 = 0;

                    } else if ((bx + halfW) > screenWidth) {
                        cw = screenWidth - bx;
                    }

                    if (topCheck < topBarHeight) {
                        ch = halfH - topBarHeight + topCheck;
                        cy0 = topBarHeight;

                    } else if ((topCheck + halfH) > screenHeight) {
                        ch = screenHeight - topCheck;
                    }

                    int frame;

                    if (matchEngine.bonusType[idx] == 1) {
                        frame = (matchEngine.bonusTimer[idx] / 200) % 2;

                    } else if (matchEngine.bonusType[idx] == 0) {
                        frame = (matchEngine.bonusTimer[idx] / 200) % 3;

                    } else {
                        frame = (matchEngine.bonusTimer[idx] / 200) % 3;
                    }

                    graphics.setClip(cx0, cy0, cw, ch);
                    graphics.drawImage(spriteSheet,
                            bx - (frame * halfW),
                            topCheck - (matchEngine.bonusType[idx] * halfH),
                            20);
                }
            }
        }
    }


    public final void drawGoals(Graphics graphics) {
        // The top goal exists only at field row 0, so once the view scrolls below it nothing is
        // drawn.
        if (matchEngine.viewRow > 0) {
            return;
        }

        graphics.setClip(0 - matchEngine.viewCol, topBarHeight,
                matchEngine.fieldCols, screenHeight);
        int width = wallImage.getWidth();
        int midX = (matchEngine.fieldCols >> 1) - (goalPostImage.getWidth() >> 1);
        graphics.drawImage(goalPostImage, midX - matchEngine.viewCol, 2 - matchEngine.viewRow
                - wallImage.getHeight(), 20);
        int shift = goalPostImage.getWidth() - matchEngine.viewCol;

        // Walls are tiled outward from the post in both directions. Anchor 36 (BOTTOM|LEFT) grows
        // them right, 40 (BOTTOM|RIGHT) grows them left.
        for (int off = 0; (midX - off) > 0; off += width) {
            graphics.drawImage(wallImage, midX + off + shift, 0 - matchEngine.viewRow,
                    36);
            graphics.drawImage(wallImage, midX - off - matchEngine.viewCol, 0
                    - matchEngine.viewRow, 40);
        }

        graphics.setClip(0, topBarHeight, screenWidth, screenHeight);
        graphics.drawImage(postEndImage, midX + 1 - matchEngine.viewCol,
                0 - matchEngine.viewRow, 40);
        graphics.drawImage(postEndImage, -1 - matchEngine.viewCol, 0 - matchEngine.viewRow,
                36);
        graphics.drawImage(postEndImage, matchEngine.fieldCols - matchEngine.viewCol,
                0 - matchEngine.viewRow, 40);
    }

    /**
     * Draws a pitch player with its feet at (cx, cy). Frame f comes from column f%3 and row f/3,
     * and team 2 uses the recoloured sheet. Only living players get a shadow and a stamina bar.
     * Example: frame 7 is column 1, row 2.
     */
    public final void drawPlayer(
            Graphics graphics, int frame, int cx, int cy, boolean flip, int team, int stamina, boolean shadow, boolean mirrored) {
        int x0 = cx - (cellWidth >> 1);
        int y0 = cy - cellHeight;

        if (((x0 + cellWidth) < 0)
                || ((y0 + cellHeight) < 0)
                || (x0 >= screenWidth)
                || (y0 >= screenHeight)) {
            return;
        }

        int srcX = ((frame % 3) * cellWidth);
        int srcY = ((frame / 3) * cellHeight);

        int clipX = x0;
        int clipY = y0;
        int clipW = cellWidth;
        int clipH = cellHeight;

        if ((x0 + cellWidth) > screenWidth) {
            clipW = screenWidth - x0;
        }

        if ((y0 + cellHeight) > screenHeight) {
            clipH = screenHeight - y0;
        }

        if (x0 < 0) {
            clipX = 0;
            clipW = cellWidth + x0;
        }

        // Clipping stops at topBarHeight so sprites never cover the clock strip.
        if (y0 < topBarHeight) {
            clipY = topBarHeight;
            clipH = ((cellHeight + y0)
                    - topBarHeight);
        }

        Image sheet = kitImage;

        if (team == 2) {
            sheet = kitImageAlt;
        }

        if (stamina > 0) {
            // shadow=false selects altShadowImage. drawPlayers passes false only for the active
            // team-A player.
            if (!shadow) {
                graphics.setClip(0, topBarHeight, screenWidth,
                        screenHeight - topBarHeight);
                graphics.drawImage(altShadowImage, x0
                        + (cellWidth >> 1), y0 + cellHeight
                        - (altShadowImage.getHeight() >> 1),
                        17);
            } else {
                graphics.setClip(0, topBarHeight, screenWidth,
                        screenHeight - topBarHeight);
                graphics.drawImage(shadowImage, x0
                        + (cellWidth >> 1), y0 + cellHeight
                        - (shadowImage.getHeight() >> 1),
                        17);
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);

        if (flip) {
            DirectGraphics directGraphics =
                    DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(sheet, x0 - srcX, y0 - srcY,
                    20, DirectGraphics.FLIP_HORIZONTAL);
        } else {
            graphics.drawImage(sheet, x0 - srcX, y0 - srcY,
                    20);
        }

        if (stamina > 0) {
            // Health bar under the player
            int barX = x0 + (cellWidth >> 2);
            // The bar sits a quarter cell below the feet, and its fill is stamina out of 1000
            // across half a cell.
            int barY = y0 + (cellHeight * 5 >> 2);
            int barH = 2;
            int barW = (cellWidth >> 1);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(65280);

            if (((barY + 2) < topBarHeight)
                    || (barY >= screenHeight)) {
                // Bar is off screen
            } else {
                if (barY < topBarHeight) {
                    barH = topBarHeight - barY;
                    barY = topBarHeight;
                }

                graphics.fillRect(barX, barY,
                        stamina * (barW + 1) / 1000, barH);
                graphics.setColor(0);
                graphics.drawRect(barX - 1, barY - 1, barW + 1, barH + 1);
            }
        }
    }

    /**
     * Keeper version of drawPlayer using a 3-by-2 grid, always with a shadow and without a stamina
     * bar.
     */
    public final void drawKeeper(
            Graphics graphics, int frame, int cx, int cy, boolean flip, int team) {

        int w = (keeperSheet.getWidth()
                / 3);
        int h = (keeperSheet.getHeight()
                >> 1);
        int x0 = (cx - w / 2);
        int y0 = (cy - h);

        if (((x0 + w) >= 0) &&
                ((y0 + h) >= 0) && (x0 < screenWidth)
                && (y0 < screenHeight)) {

            int srcX = (frame % 3) * w;
            int srcY = (frame / 3) * h;
            int clipX = x0;
            int clipY = y0;
            int clipW = w;
            int clipH = h;

            if ((x0 + w) > screenWidth) {
                clipW = screenWidth - x0;
            }

            if ((y0 + h) > screenHeight) {
                clipH = screenHeight - y0;
            }

            if (x0 < 0) {
                clipX = 0;
                clipW = w + x0;
            }

            if (y0 < topBarHeight) {
                clipY = topBarHeight;
                clipH = ((h + y0) - topBarHeight);
            }


            graphics.setClip(0, topBarHeight, screenWidth,
                    screenHeight - topBarHeight);
            graphics.drawImage(shadowImage, x0 + (w >> 1), y0 + h
                    - (shadowImage.getHeight() >> 1),
                    17);
            graphics.setClip(clipX, clipY, clipW, clipH);

            if (flip) {
                DirectGraphics directGraphics
                        = DirectUtils.getDirectGraphics(graphics);
                directGraphics.drawImage(keeperSheet, x0 - srcX, y0 - srcY,
                        20, DirectGraphics.FLIP_HORIZONTAL);
            } else {
                graphics.drawImage(keeperSheet, x0 - srcX, y0 - srcY,
                        20);
            }
        }
    }

    /**
     * playerOrder holds 8 entries: values under 4 are team A, and 4-7 are team B at index minus 4.
     * Index 0 of each team is drawn as a keeper.
     */
    public final void drawPlayers(Graphics graphics) {
        int ballDrawn = 0;
        int refereeDrawn = 0;

        for (int idx = 0; idx < 8; idx++) {
            int pi = matchEngine.playerOrder[idx]; //player index.

            if (pi < 4) {
                // The ball and the referee are each drawn once, just before the first player
                // found lower on screen, so depth sorting stays correct.
                if ((ballDrawn == 0)
                        && (matchEngine.ball.posY
                        < matchEngine.teamA[pi].posY)) {
                    // Draw the ball before the first player standing below it
                    drawBallEffects(graphics);
                    ballDrawn = 1;
                }

                if ((refereeDrawn == 0)
                        && (matchEngine.refereeY
                        < matchEngine.teamA[pi].posY)) {
                    drawReferee(graphics);
                    refereeDrawn = 1;
                }

                // Index 0 of each team, the keeper, is drawn from the keeper sheet.
                if (pi == 0) {
                    drawKeeper(graphics, matchEngine.teamA[pi].pose,
                            matchEngine.teamA[pi].getPosX()
                                    - matchEngine.viewCol,
                            matchEngine.teamA[pi].getPosY()
                                    - matchEngine.viewRow,
                            matchEngine.teamA[pi].swapSide, 1);
                } else {
                    boolean mirror = false;
                    if ((matchEngine.teamA[pi].role == 3)
                            || (matchEngine.teamA[pi].role
                            == 2)) {
                        mirror = true;
                    }

                    drawPlayer(graphics, matchEngine.teamA[pi].pose,
                            matchEngine.teamA[pi].getPosX()
                                    - matchEngine.viewCol,
                            matchEngine.teamA[pi].getPosY()
                                    - matchEngine.viewRow,
                            matchEngine.teamA[pi].swapSide, 1,
                            matchEngine.teamA[pi].stamina,
                            (matchEngine.activePlayerIndex != pi), mirror);

                    int markW = (markerImage.getWidth() / 3);
                    int markX = (matchEngine.teamA[pi].getPosX()
                            - matchEngine.viewCol - (markW >> 1));

                    int markH = markerImage.getHeight();
                    int markY = ((matchEngine.teamA[pi].getPosY()
                            - matchEngine.viewRow - cellHeight) - (markH * 3 / 2));

                    // Up to three status icons are stacked upward above the player, for pass,
                    // tackle and sprint timers, using markerImage columns 1, 0 and 2. markY rises
                    // after each drawn icon, so inactive ones leave no gap.
                    for (int mk = 0; mk < 3; mk++) {

                        int cx0 = markX;
                        int cy0 = markY;
                        int cw = markW;
                        int ch = markH;

                        if ((markX + markW) > screenWidth) {
                            cw = screenWidth - markX;
                        }

                        if ((markY + markH) > screenHeight) {
                            ch = screenHeight - markY;
                        }

                        if (markX < 0) {
                            cx0 = 0;
                            cw = markW + markX;
                        }

                        if (markY < topBarHeight) {
                            cy0 = topBarHeight;
                            ch = ((markH + markY) - topBarHeight);
                        }

                        graphics.setClip(cx0, cy0, cw, ch);

                        if (mk == 0) {
                            if (matchEngine.teamA[pi].passTimer > 0) {
                                graphics.drawImage(markerImage, markX - markW, markY,
                                        20);
                                markY -= markH;
                            }
                        }

                        if (mk == 1) {
                            if (matchEngine.teamA[pi].tackleTimer > 0) {
                                graphics.drawImage(markerImage, markX, markY,
                                        20);
                                markY -= markH;
                            }
                        }

                        if (mk == 2) {
                            if (matchEngine.teamA[pi].sprintTimer > 0) {
                                graphics.drawImage(markerImage, markX - (markW * 2),
                                        markY, 20);
                                markY -= markH;
                            }
                        }
                    }
                }

            } else {
                pi -= 4;

                if ((ballDrawn == 0)
                        && (matchEngine.ball.posY
                        < matchEngine.teamB[pi].posY)) {
                    drawBallEffects(graphics);
                    ballDrawn = 1;
                }
                if ((refereeDrawn == 0)
                        && (matchEngine.refereeY
                        < matchEngine.teamB[pi].posY)) {
                    drawReferee(graphics);
                    refereeDrawn = 1;
                }
                if (pi != 0) {
                    boolean mirror = false;
                    if ((matchEngine.teamB[pi].role == 3)
                            || (matchEngine.teamB[pi].role == 2)
                            && (matchEngine.teamB[pi].baseSpeed
                            > 64)) {
                        mirror = true;
                    }

                    drawPlayer(graphics, matchEngine.teamB[pi].pose,
                            matchEngine.teamB[pi].getPosX()
                                    - matchEngine.viewCol,
                            matchEngine.teamB[pi].getPosY()
                                    - matchEngine.viewRow,
                            matchEngine.teamB[pi].swapSide, 2,
                            matchEngine.teamB[pi].stamina, true,
                            mirror);

                    int markW = (markerImage.getWidth() / 3);
                    int markX = (matchEngine.teamB[pi].getPosX()
                            - matchEngine.viewCol - (markW >> 1));

                    int markH = markerImage.getHeight();
                    int markY = ((matchEngine.teamB[pi].getPosY()
                            - matchEngine.viewRow - cellHeight) - (markH * 3 / 2));
                    for (int mk = 0; mk < 3; mk++) {
                        int cx0 = markX;
                        int cy0 = markY;
                        int cw = markW;
                        int ch = markH;

                        if ((markX + markW) > screenWidth) {
                            cw = screenWidth - markX;
                        }

                        if ((markY + markH) > screenHeight) {
                            ch = screenHeight - markY;
                        }

                        if (markX < 0) {
                            cx0 = 0;
                            cw = markW + markX;
                        }

                        if (markY < topBarHeight) {
                            cy0 = topBarHeight;
                            ch = ((markH + markY) - topBarHeight);
                        }

                        graphics.setClip(cx0, cy0, cw, ch);

                        if (mk == 0) {
                            if (matchEngine.teamB[pi].passTimer > 0) {
                                graphics.drawImage(markerImage, markX - markW, markY,
                                        20);
                                markY -= markH;
                            }
                        }

                        if (mk == 1) {
                            if (matchEngine.teamB[pi].tackleTimer > 0) {
                                graphics.drawImage(markerImage, markX, markY,
                                        20);
                                markY -= markH;
                            }
                        }
                        if (mk == 2) {
                            if (matchEngine.teamB[pi].sprintTimer > 0) {
                                graphics.drawImage(markerImage, markX - (markW * 2),
                                        markY, 20);
                                markY -= markH;
                            }
                        }
                    }
                } else {
                    drawKeeper(graphics, matchEngine.teamB[pi].pose,
                            matchEngine.teamB[pi].getPosX()
                                    - matchEngine.viewCol,
                            matchEngine.teamB[pi].getPosY()
                                    - matchEngine.viewRow,
                            matchEngine.teamB[pi].swapSide, 2);
                }
            }
        }

        // If no player was below the ball or the referee, they are drawn last, on top.
        if (ballDrawn == 0) {
            drawBallEffects(graphics);
        }
        if (refereeDrawn == 0) {
            drawReferee(graphics);
        }

        // -----------------------------------------------------------------------
        // Arrow over the active player, pinned to the screen edge when off screen
        // -----------------------------------------------------------------------
        int ctrl = 2; // Arrow bottom
        int ax = matchEngine.teamA[matchEngine.activePlayerIndex].getPosX()
                - matchEngine.viewCol;
        int ay = ((matchEngine.teamA[matchEngine.activePlayerIndex].getPosY()
                - matchEngine.viewRow - cellHeight) - arrowImage.getHeight());
        int aw = (arrowImage.getWidth() >> 2);
        int ah = arrowImage.getHeight();
        int show = 1;
        if (((ax >= 0) && (ax + aw) < screenWidth
                && ((ay + ah) >= topBarHeight)
                && ((ay + ah) < screenHeight))) {

            show = 0;
        } else {
            if (ax < 0) {
                ax = 0;
                ctrl = 1; // Arrow left
            }

            if (ay < topBarHeight) {
                ay = topBarHeight;
                ctrl = 0; // Arrow top
            }

            if ((ax + aw) >= screenWidth) {
                ax = screenWidth - aw;
                ctrl = 3; // Arrow right
            }
            if ((ay + ah) >= screenHeight) {
                ay = screenHeight - ah;
                ctrl = 2; // Arrow bottom
            }
        }
        if (show != 0) {
            graphics.setClip(ax - aw / 2, ay, aw, ah);
            graphics.drawImage(arrowImage, ax - (ctrl * aw) - aw / 2, ay,
                    20);
        }
    }


    public final void drawReferee(Graphics graphics) {
        // The referee is shown only after stage 3 has been cleared.
        if ((matchEngine.refereeActive
                || (matchEngine.refereeCooldown <= 3000))
                && (stageProgress[3] == 2)) {

            // Referee coordinates are stored in 1/40 pixel like bonuses. The clip shows half the
            // image width around kx.
            int kx = matchEngine.refereeX / 40
                    - matchEngine.viewCol;
            int ky = matchEngine.refereeY / 40
                    - matchEngine.viewRow;
            graphics.setClip(kx - refereeImage.getWidth() / 4,
                    topBarHeight, refereeImage.getWidth() / 2, screenHeight);

            int frame;

            // The referee's walk alternates between two frames, each lasting 200 ms. Direction and
            // active state select the mirrored pair.
            frame = (matchEngine.refereeTimer % 400) / 200;

            if (((matchEngine.refereeDir == -1)
                        && matchEngine.refereeActive)
                    || ((matchEngine.refereeDir == 1)
                        && !matchEngine.refereeActive)) {
                frame += 2;
            }

            // Frames 0 and 3 use the left half of refereeImage and frames 1 and 2 the right half.
            // The flipped draws mirror the image so the same half faces the other way. Anchor 6 is
            // VCENTER|LEFT.
            if (frame == 0) {
                graphics.drawImage(refereeImage, kx - refereeImage.getWidth() / 4,
                        ky, 6);
            } else if (frame == 1) {
                DirectGraphics directGraphics
                        = DirectUtils.getDirectGraphics(graphics);
                directGraphics.drawImage(refereeImage,
                        kx - 3 * refereeImage.getWidth() / 4, ky,
                        6, DirectGraphics.FLIP_HORIZONTAL);
            } else if (frame == 2) {
                graphics.drawImage(refereeImage, kx - 3 * refereeImage.getWidth() / 4,
                        ky, 6);
            } else if (frame == 3) {
                DirectGraphics directGraphics
                        = DirectUtils.getDirectGraphics(graphics);
                directGraphics.drawImage(refereeImage,
                        kx - refereeImage.getWidth() / 4, ky,
                        6, DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }


    public final void drawBallEffects(Graphics graphics) {
        graphics.setClip(0, topBarHeight, screenWidth,
                screenHeight);

        // The shadow shrinks as the ball rises. Example: a 12-pixel ball at height 100 gives
        // 12*101/200 = 6, never less than 3. It is offset by height/40 and height/20.
        if (matchEngine.ball.height > 0) {
            int max
                    = Math.max(3,
                            (ballFrames[0].getWidth()
                                    * (201 - matchEngine.ball.height)) / 200);

            graphics.setColor(0x050505); // sombra da bola
            graphics.fillArc(matchEngine.ball.getPosX() - matchEngine.viewCol
                    + (matchEngine.ball.height / 40) - (max >> 1), matchEngine.ball.getDrawY()
                    - matchEngine.viewRow + (matchEngine.ball.height / 20) - (max >> 1),
                    max, max, 0, 360);
        }

        graphics.drawImage(ballFrames[matchEngine.ball.getBounceLevel()],
                matchEngine.ball.getPosX() - matchEngine.viewCol, matchEngine.ball.getDrawY()
                        - matchEngine.viewRow, 3);

        // While airborne, a trail of ten particles is drawn: frame 0 for the first four, 1 for the
        // next three, 2 for the last three. Each step moves back along the heading with a random
        // sideways spread that grows with pn. Positions are kept at 25000 times the pixel scale so
        // small steps are not lost before dividing back.
        if (matchEngine.ball.airTime > 0) {
            int fw = (particleImage.getWidth()
                    / 3);
            int fh = particleImage.getHeight();
            // Positions are kept in units of 1/25000 pixel
            int px = ((matchEngine.ball.getPosX()
                    - matchEngine.viewCol - (fw
                            >> 1)) * 25000);
            int py = ((matchEngine.ball.getDrawY()
                    - matchEngine.viewRow - (fh
                            >> 1)) * 25000);
            int radius = matchEngine.ball.speed * 3 / 2 / 40;

            for (int pn = 0; pn < 10; pn++) {
                int fr = 0;

                if (pn > 6) {
                    fr = 2;
                } else if (pn > 3) {
                    fr = 1;
                }

                int dxs = -radius * MatchEngine.sin(
                        matchEngine.ball.heading + 900);
                int dys = radius * MatchEngine.sin(
                        matchEngine.ball.heading);

                int nx = (px + dxs);
                int ny = (py + dys);

                px = nx + (pn * dys * ((nextRandomBits() % 128) - 64) >> 8);
                py = ny - (pn * dxs * ((nextRandomBits() % 128) - 64) >> 8);

                int sx = px / 25000;
                int sy = py / 25000;

                if (sx + fw > 0 && sy + fh > topBarHeight
                        && sx < screenWidth && sy < screenHeight) {
                    int cx0 = sx;
                    int cy0 = sy;
                    int cw = fw;
                    int ch = fh;

                    if (sx < 0) {
                        cx0 = 0;
                        cw = fw + sx;
                    }
                    if (sy < topBarHeight) {
                        cy0 = topBarHeight;
                        ch = fh - (topBarHeight - sy);
                    }
                    if (sx + fw > screenWidth) {
                        cw = screenWidth - sx;
                    }

                    if (sy + fh > screenHeight) {
                        ch = screenHeight - sy;
                    }

                    graphics.setClip(cx0,
                            cy0,
                            cw,
                            ch);

                    graphics.drawImage(particleImage,
                            sx - fr * fw,
                            sy,
                            20);
                }
            }
        }
    }

    public final void drawSideCrowds(Graphics graphics) {
        graphics.setClip(0, topBarHeight, screenWidth, screenHeight);

        // Left crowd only when the view extends past the field's left edge. The right crowd is the
        // same tile mirrored, drawn when the view extends past the right edge.
        if (matchEngine.viewCol < 0) {
            int height = sideCrowdImage.getHeight();
            int y0 = (((matchEngine.viewRow + 50)
                    / height) * height) - 50;
            int count = screenHeight / height + 2;

            for (int idx = 0; idx < count; idx++) {
                graphics.drawImage(sideCrowdImage, 0 - matchEngine.viewCol,
                        y0 - matchEngine.viewRow, 24);
                y0 += height;
            }
        }

        if (matchEngine.viewCol > (matchEngine.fieldCols - screenWidth)) {
            int height = sideCrowdImage.getHeight();
            int y0 = (((matchEngine.viewRow + 50)
                    / height) * height) - 50
                    - matchEngine.viewRow;
            int count = (screenHeight / height) + 2;

            DirectGraphics directGraphics
                        = DirectUtils.getDirectGraphics(graphics);

            for (int idx = 0; idx < count; idx++) {
                directGraphics.drawImage(sideCrowdImage,
                        matchEngine.fieldCols - matchEngine.viewCol, y0,
                        20, DirectGraphics.FLIP_HORIZONTAL);
                y0 += height;
            }
        }
    }

    public final void drawBottomGoal(Graphics graphics) {
        // Skips drawing until the view is within one screen and one wall height of the field's
        // bottom edge.
        if (matchEngine.viewRow < (matchEngine.fieldRows
                    - wallImage.getHeight()
                    - screenHeight)) {
            // Bottom wall is off screen
            return;
        }
        int clipOffset = 0 - matchEngine.viewCol;
        int extra;

        // The clip starts where the field's left edge appears on screen, but never left of x 0.
        if (clipOffset < 0) {
            extra = (clipOffset * -1);
        } else {
            extra = 0;
        }

        graphics.setClip(0 - matchEngine.viewCol + extra, topBarHeight,
                matchEngine.fieldCols - extra, screenHeight);

        int width = wallImage.getWidth();
        int midX = (matchEngine.fieldCols
                    >> 1) - (goalPostImage.getWidth() >> 1);

        graphics.drawImage(goalPostImage, midX - matchEngine.viewCol, 2
                + matchEngine.fieldRows - matchEngine.viewRow
                - wallImage.getHeight(), 20);

        for (int off = 0; off < midX; off += width) {
            graphics.drawImage(wallImage,
                midX + off + goalPostImage.getWidth() - matchEngine.viewCol,
                    matchEngine.fieldRows - matchEngine.viewRow,
                    36);
            graphics.drawImage(wallImage,
                    midX - off - matchEngine.viewCol,
                    matchEngine.fieldRows - matchEngine.viewRow,
                    40);
        }

        graphics.setClip(0, topBarHeight,
                screenWidth, screenHeight);
        graphics.drawImage(postEndImage,
                midX + 1 - matchEngine.viewCol,
                matchEngine.fieldRows - matchEngine.viewRow, 40);
        graphics.drawImage(postEndImage, 0 - matchEngine.viewCol,
                matchEngine.fieldRows - matchEngine.viewRow, 40);
        graphics.drawImage(postEndImage,
                matchEngine.fieldCols - matchEngine.viewCol - 1,
                matchEngine.fieldRows - matchEngine.viewRow, 36);
    }


    public final void drawProgress(Graphics graphics, int value, int max) {
        // The bar image fills in 24 equal steps. Example: value 1000 of 2000 in a 48-pixel image
        // shows 12 steps, a clip of 25 pixels. In phase 2 the slot is cleared first because the
        // screen is not redrawn under it.
        int x = (screenWidth >> 1)
                - (progressBarImage.getWidth() >> 1);
        int y = screenHeight - (progressBarImage.getHeight() * 3);

        if (matchPhase == 2) {
            graphics.setClip(x, y, progressBarImage.getWidth(),
                    progressBarImage.getHeight());
            graphics.setColor(0);
            graphics.fillRect(x, y, progressBarImage.getWidth(),
                    progressBarImage.getHeight());
        }

        if (value > 0) {
            graphics.setClip(x, y, (value
                    * 24 / max)
                    * (progressBarImage.getWidth() / 24) + 1,
                            progressBarImage.getHeight());
            graphics.drawImage(progressBarImage, x, y, 20);
        }
    }

    public final void drawClock(Graphics graphics) {
        int cx;
        int cy;
        int dw;
        Image digits = largeDigits;

        cx = (screenWidth >> 1);
        cy = ((topBarHeight >> 1)
                - (digits.getHeight() >> 1));
        dw = (digits.getWidth() / 12);

        // The strip is repainted only when clockTick reaches 500, so at most about twice per
        // second of play unless another path forces it.
        if (clockTick >= 500) {
            graphics.setClip(0, 0, screenWidth, topBarHeight);
            graphics.setColor(4815822);
            graphics.fillRect(0, 0, screenWidth, topBarHeight);
            graphics.setColor(0);
            graphics.fillRect(0, topBarHeight - 1, screenWidth, 1);
            graphics.setColor(804721);
            graphics.fillRect(0, topBarHeight - 2, screenWidth, 1);
            // The extra 999 makes a fresh half show 1:30 rather than 1:29.
            int rem = 90999 - matchClockMs;

            seconds = (rem / 1000) % 60;
            minutes = rem / 60000;
            clockTick
                    = 0;

            int x1 = cx + dw;

            // Under ten minutes the first slot shows glyph 0 (offset 0). Otherwise it shows the
            // tens of minutes.
            if (minutes < 10) {
                graphics.setClip(x1, cy, dw, digits.getHeight());
                graphics.drawImage(digits, x1, cy,
                        20);

            } else {
                graphics.setClip(x1, cy, dw, digits.getHeight());
                graphics.drawImage(digits,
                        x1 - ((minutes / 10) * dw),
                        cy,
                        20);
            }

            int x2 = x1 + dw;
            graphics.setClip(x2, cy, dw,
            digits.getHeight());
            graphics.drawImage(
                    digits, x2 - ((minutes % 10) * dw), cy,
                    20);

            int x3 = x2 + dw;
            graphics.setClip(x3, cy, dw,
            digits.getHeight());
            graphics.drawImage(
                    digits,
                    x3 - (11 * dw), // digit[11] = ":"
                    cy, 20);

            int x4 = x3 + dw;
            if (seconds < 10) {
                graphics.setClip(x4, cy, dw,
                digits.getHeight());
                graphics.drawImage(digits, x4,
                        cy, 20);

            } else {
                graphics.setClip(x4, cy, dw, digits.getHeight());
                graphics.drawImage(
                        digits, x4 - ((seconds / 10) * dw), cy,
                        20);
            }

            int x5 = x4 + dw;
            graphics.setClip(x5, cy, dw, digits.getHeight());
            graphics.drawImage(digits, x5 - ((seconds
                    % 10) * dw),
                    cy, 20);

            // The score sits left of the clock: team A's tens (only when 10 or more), units, glyph
            // 10, then team B, shifted one slot right when it has two digits.
            int sx = (screenWidth >> 1) - (dw * 6);
            int goalsA = MatchEngine.goalCount[0];
            int goalsB = MatchEngine.goalCount[1];

            if (goalsA >= 10) {
                graphics.setClip(sx, cy, dw, digits.getHeight());
                graphics.drawImage(digits, sx - ((goalsA / 10) * dw), cy,
                        20);
            }

            int sx2 = sx + dw;
            graphics.setClip(sx2, cy, dw, digits.getHeight());
            graphics.drawImage(digits, sx2 - ((goalsA % 10) * dw), cy,
                    20);

            int sx3 = sx2 + dw;
            graphics.setClip(sx3, cy, dw, digits.getHeight());
            graphics.drawImage(digits, sx3 - (10 * dw), cy,
                    20);

            int sx4 = sx3 + dw;

            if (goalsB >= 10) {
                graphics.setClip(sx4, cy, dw, digits.getHeight());
                graphics.drawImage(digits, sx4 - ((goalsB / 10) * dw), cy,
                        20);
                sx4 += dw;
            }

            graphics.setClip(sx4, cy, dw, digits.getHeight());
            graphics.drawImage(digits, sx4 - ((goalsB % 10) * dw), cy,
                    20);
        }
    }

    public final void drawScreen(Graphics graphics, boolean full) {
        if (gameState == 1) {

            // The menu body is painted only on request, and not while scene 5 is pending.
            if (needsRedraw
                    && (nextScene != 5)) {
                graphics.setClip(0, 0,
                screenWidth, screenHeight);
                drawBackground(graphics);
                // A one-line title is drawn with the body. Multi-line titles scroll and are
                // redrawn every frame below.
                if (menuLines.length == 1) {
                    drawMenuLines(graphics);
                }

                switch (screenState) {
                    case 0:
                        drawMenuList(graphics, menuIndex);
                        break;

                    case 3:
                        if (stageIntroOpen == 0) {
                            drawMenuList(graphics, selectedKit);
                        }
                        if (stageIntroOpen != 0) {
                            drawDialog(graphics);
                        }
                        break;

                    case 4:
                    case 8:
                    case 9:
                    case 12:
                        drawDialog(graphics);
                        break;

                    default:
                        break;
                }

                needsRedraw = false;
            }

            if (menuLines.length > 1) {
                drawTopBar(graphics);
                drawMenuLines(graphics);
            }

            graphics.setClip(0, 0, screenWidth,
            screenHeight);

            switch (screenState) {
                case 11:
                    drawDialog(graphics);
                    break;

                default:
                    break;
            }
        } else if (gameState == 2) {
            drawMatch(graphics);
        }

        // The backdrop is drawn once per transition; the bar is redrawn on every call. Example:
        // barW 88 at 3 of 9 steps fills 29 - 1 = 28 pixels. If an interrupt is pending the screen
        // is blanked under the bar.
        if (gameState == 4) {
            if (!transitionDrawn) {
                transitionDrawn = true;

                if (previousState != 2) {
                    drawBackground(graphics);
                } else {
                    drawMatch(graphics);
                }
            }

            graphics.setClip(0, 0, screenWidth,
            screenHeight);

            if (finishRequested) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            int barH = (screenHeight >> 4);
            int barW = (screenWidth >> 1);

            graphics.setColor(16777215);
            graphics.fillRect((screenWidth >> 1) - (barW >> 1) - 1,
                    screenHeight / 2 - barH - 1,
                    barW + 3, barH + 3);

            graphics.setColor(0);
            graphics.fillRect((screenWidth >> 1) - (barW >> 1)
                    , screenHeight / 2 - barH
                    , barW + 1, barH + 1);

            graphics.setColor(16777215);
            graphics.fillRect((screenWidth >> 1) - (barW >> 1) + 1,
                    screenHeight / 2 - barH + 1,
                    ((barW * loadProgress) / loadTotal) - 1, barH - 1);
        }
    }

    private void drawMenuLines(Graphics graphics) {
        int y0 = (titleHeight >> 1)
                - (lineHeight >> 1);

        if (pendingAction == 0) {
            int scrollStep = (scrollOffset / 1000);
            int extraOffset = 0;
            int lineH = lineHeight + 5;

            if ((scrollOffset - (scrollStep * 1000)) > 500) {
                extraOffset = ((scrollOffset - (scrollStep * 1000)
                        - 500) * lineH) / 500;
            }

            int curY = y0 - (extraOffset)
                    - (scrollStep * lineH);

            if (menuLines.length > 1) {
                drawTopBar(graphics);
            }

            graphics.setFont(fontBold);
            // The clip keeps exactly one line visible inside the title bar.
            graphics.setClip(0, y0 - 1, screenWidth, lineH);
            for (int idx = 0; idx < menuLines.length; idx++) {
                drawOutlined(graphics,
                        menuLines[idx], (screenWidth >> 1), curY, 17);

                curY += lineH;
            }
        }
    }

    /**
     * The text is drawn four times one pixel off in colour 0, then once on top in 16777215, for an
     * outline that stays readable on any background.
     */
    private void drawOutlined(Graphics graphics, String s, int x, int y,
            int anchor) {
        graphics.setColor(0);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.setColor(16777215);
        graphics.drawString(s, x, y, anchor);
    }
    /**
     * Draws the list with a highlight on `selected`. When the items do not fit, it scrolls so the
     * selection stays in the middle row, except near either end. Example: 9 items and 5 visible
     * rows: item 1 is in row 1, item 4 in row 2 with the list shifted 2 rows, item 8 in row 4 with
     * the list shifted 4 rows.
     */
    private void drawMenuList(Graphics graphics, int selected) {
        graphics.setFont(fontSmall);
        int listScrolls = 0;
        int visibleRows;
        int cellH = (panelImage.getHeight()
                / 3);
        int rowStep = 5 + (panelImage.getHeight()
                / 3);

        int listH = screenHeight - titleHeight
                    - bottomBarHeight
                    - (cellH * 2);

        int rowH = maxWrapLines * smallLineHeight;

        // At least one row is always considered visible, even when rowH is larger than the list
        // area.
        if ((visibleRows = listH / rowH) == 0) {
            visibleRows = 1;
        }
        if (itemCount * rowH > listH) {
            listScrolls = 1;
        }

        int listSpan = visibleRows * rowH;
        int yBase = (titleHeight + rowStep)
                + ((scrollCounter * screenHeight) >> 9);
        int yAbove = yBase;

        int yStart = yAbove;

        int yTarget;

        if (listScrolls == 0) {
            yTarget = yStart + selected * rowH;

        } else {
            int half = (visibleRows >> 1);
            int yTop = ((yAbove - cellH) - 5);
            int yBot = ((yAbove + listSpan) + 5);

            if (selected < half) {
                yTarget = yStart + (selected * rowH);

            } else if (selected >= (itemCount - half)) {
                yTarget = (yStart + ((visibleRows + selected)
                        - itemCount) * rowH);
                yAbove -= (rowH * (itemCount - visibleRows));
            } else {
                yTarget = (yStart + (half * rowH));
                yAbove -= (rowH * (selected - half));

            }

            // Scroll markers appear only when items are hidden above or below the visible area.
            if (yAbove + (rowH
                    >> 1) - ((maxWrapLines
                    * smallLineHeight)
                    >> 1) < yBase) {

                int arrowX = ((screenWidth >> 1)
                        - (panelImage.getWidth() >> 1));
                graphics.setClip(arrowX, yTop,
                        panelImage.getWidth(), cellH);

                graphics.drawImage(panelImage, arrowX, yTop,
                        20);
            }

            if (yAbove + (rowH
                    * (itemCount - 1))
                    + (rowH >> 1)
                    - ((maxWrapLines
                    * smallLineHeight)
                    >> 1) >= yBase + listSpan) {

                graphics.setClip(((screenWidth >> 1)
                        - (panelImage.getWidth() >> 1)),
                        yBot, panelImage.getWidth(), cellH);
                graphics.drawImage(panelImage, ((screenWidth >> 1)
                        - (panelImage.getWidth() >> 1)), yBot
                        - cellH, 20);
            }
        }

        --yTarget;

        graphics.setClip(0, yTarget, screenWidth, rowH + 2);

        graphics.setColor(3040954);

        graphics.fillRect(5, yTarget, screenWidth - 10, rowH + 1);

        // While an action is pending, only the highlight is drawn and the item text is left out.
        if (pendingAction != 0) {
            return;
        }

        graphics.setColor(16777215);
        graphics.setClip(0, yBase, screenWidth, listSpan);
        for (int idx = 0; idx < itemCount; idx++) {
            int textY = yAbove + (idx * rowH)
                    + (rowH >> 1)
                    - ((wrappedLines[idx].length
                    * smallLineHeight)
                    >> 1);

            // On the stage list the text colour shows progress: one colour for stages that cannot
            // be started, one for playable stages, one for cleared stages.
            if (screenState == 3) {
                if (stageProgress[idx] == 0) {
                    graphics.setColor(4473924);
                } else if (stageProgress[idx] == 1) {
                    graphics.setColor(16777215);
                } else if (stageProgress[idx] == 2) {
                    graphics.setColor(8978176);
                }
            }

            for (int line = 0; line < wrappedLines[idx].length; line++) {
                graphics.drawString(wrappedLines[idx][line], screenWidth
                        >> 1, textY, 17);
                textY += smallLineHeight;
            }
        }
    }

    private void drawDialog(Graphics graphics) {
        int sel = 0;

        if (gameState == 1) {

            if (pendingAction == 0) {
                sel = 1;
            }
        } else if (gameState == 2) {
            sel = !paused ? 1 : 0;
        }

        int top = hudY;
        int fullH = hudH;
        int halfH = hudH >> 1;

        int frameOn = 1;
        int boxH;
        int boxY;

        if (gameState == 1) {

            if (scrollCounter >> 9 == 1) {
                frameOn = 0;
            }

            // In menus the box size follows scrollCounter. In a match it opens over
            // holdThreshold>>1 ms of holdTimer. Example: holdTimer 125 with hudH 94 gives a box 47
            // high starting 23 pixels down.
            boxH = fullH - (scrollCounter * halfH << 1 >> 9);
            boxY = top + (scrollCounter * halfH >> 9);

        } else {
            // Box opens while the hold timer runs
            int slide;
            int amt = (slide = holdThreshold >> 1) - Math.min(holdTimer, slide);
            boxH = fullH - ((amt * (halfH << 1)) / slide);
            boxY = top + ((amt * halfH) / slide);

            // Text is painted only once the box is fully open (amt 0).
            sel = (amt == 0) ? 1 : 0;
        }

        if (sel != 0 && frameOn != 0) {
            graphics.setClip(hudX, boxY, hudW, boxH);
            graphics.setColor(17520);
            graphics.fillRect(hudX, boxY, hudW - 1, boxH - 1);

            graphics.setColor(0);
            graphics.drawRect(hudX, boxY, hudW - 1, boxH - 1);

            graphics.setColor(8785);
            graphics.drawRect(hudX + 1, boxY + 1, hudW - 3, boxH - 3);
            graphics.drawRect(hudX + 2, boxY + 2, hudW - 5, boxH - 5);
        }

        if (sel != 0) {
            Dialog.scroll(0);
            Dialog.paint(graphics);
        }
    }

    /**
     * Rebuilds a PNG from the resource bytes, recolouring two palette entries. The key colour is
     * replaced with `recolor`, and the second matched colour with two thirds of it. Example:
     * recolor 0x00ff8822 gives the darker shade 170, 90, 22. Returns null if the resource cannot
     * be read.
     */
    public final Image loadRecoloredImage(int resource, int size, int recolor) {
        byte[] bs;
        try {
            DataInputStream stream
                    = new DataInputStream(Resources.openStream(resource));
            bs = new byte[size];
            // All `size` bytes are read, however many `read` calls the stream needs for them.
            stream.readFully(bs);
            stream.close();

        } catch (Exception ex) {
            return null;
        }

        // Bytes 33..36 hold the length of the PNG palette chunk; its entries start at 41
        // Bytes 33..36 are read as a big-endian length and divided by 3, so `entries` is the
        // number of RGB triples in the palette chunk. Example: a length of 48 gives 16 entries.
        // The code assumes that chunk sits at this fixed offset in the resource.
        int entries = (((bs[33] & 255)
                << 24) | ((bs[34] & 255)
                << 16) | ((bs[35] & 255) << 8)
                | (bs[36] & 255)) / 3;

        // The loop walks entries in place. outPos and inPos always stay equal, and unmatched
        // colours are skipped by advancing outPos.
        int outPos = 41;
        int inPos = 41;

        for (int n = 0; n < entries; n++) {

            int r = bs[inPos++] & 255;
            int g = bs[inPos++] & 255;
            int b = bs[inPos++] & 255;

            if (r == 26 && g == 163 && b == 226) {
                bs[outPos++] = (byte) ((recolor & 0xff0000) >> 16);
                bs[outPos++] = (byte) ((recolor & 0xff00) >> 8);
                bs[outPos++] = (byte) (recolor & 0xff);

            } else if (r == 0 && g == 125 && b == 182) {
                bs[outPos++] = (byte) ((((recolor & 0xff0000) >> 16)
                        * 2 / 3));
                bs[outPos++] = (byte) ((((recolor & 0xff00) >> 8)
                        * 2 / 3));
                bs[outPos++] = (byte) (((recolor & 0xff)
                        * 2 / 3));

            } else {
                outPos += 3;
            }
        }

        // Recompute the chunk CRC over type and data
        int tail = outPos - (entries * 3 + 4);
        int crc = crc32(bs, tail, (entries * 3 + 4));
        int tailEnd = (tail + (entries
                * 3 + 4));
        for (int k = 3; k >= 0; k--) {
            bs[tailEnd + k] = (byte) (crc
                        & 0xFF);

            crc >>>= 8; // BigEndian
        }

        // `size` must equal the resource's byte count.
        return Image.createImage(
                bs, 0, size);
    }

    public final void onKeyPressed(int code, int gameAction) {
        // During the splash any key only requests a skip. In phases 1 and 2 of a match, keys go
        // straight to MatchEngine. Otherwise they set a flag and are handled as a null command.
        if (splashState == SPLASH_IDLE) {
            int key = mapKey(code, gameAction);
            if ((gameState == 2)
                    && ((matchPhase == 1) || (matchPhase == 2))) {
                matchEngine.handleButtonPress(key, matchPhase);
                return;
            }

            if (key == 2) {
                upPressed = true;

            } else if (key == 6) {
                downPressed = true;

            } else if (key == 8) {
                selectPressed = true;
            }
            handleCommand(null);
            return;

        } else {
            skipRequested = true;
            return;
        }
    }

    public final void onKeyReleased(int code, int gameAction) {
        int key = mapKey(code, gameAction);
        // Releases matter only during open play and the one-on-one, where MatchEngine tracks held
        // buttons.
        if ((gameState == 2) && ((matchPhase == 1) || (matchPhase == 2))) {
            matchEngine.handleButtonRelease(key, matchPhase);
        }
    }

    // Direction codes: 0 right, 2 up, 4 left, 6 down, odd values diagonals, 8 fire
    private int mapKey(int code, int gameAction) {
        // Keypad digits come first: 2 up, 8 down, 4 left, 6 right, 5 fire, and 1, 3, 7, 9 the
        // diagonals (for example '3' becomes 1, up-right). Otherwise the MIDP game actions UP (1),
        // DOWN (6), LEFT (2), RIGHT (5) and FIRE (8) are used. Anything else returns -1.
        int key = -1;

        // Codes 48..57 are the digit keys '0'..'9' (the standard numeric key codes).
        // `gameAction` is used when no digit matches.
        if (code == 50) {
            key = 2;

        } else if (code == 56) {
            key = 6;

        } else if (code == 53) {
            key = 8;

        } else if (code == 52) {
            key = 4;

        } else if (code == 54) {
            key = 0;

        } else if (code == 49) {
            key = 3;

        } else if (code == 51) {
            key = 1;

        } else if (code == 55) {
            key = 5;

        } else if (code == 57) {
            key = 7;

        } else if (gameAction == 1) {
            key = 2;

        } else if (gameAction == 6) {
            key = 6;

        } else if (gameAction == 8) {
            key = 8;

        } else if (gameAction == 2) {
            key = 4;

        } else if (gameAction == 5) {
            key = 0;
        }

        return key;
    }

    protected final void animateSplash(int elapsed, int now) {
        // Without sliderImage nothing is animated.
        if (sliderImage == null) {
            return;
        }

        pointerDelta += elapsed;
    }

    /**
     * Title bar from the top edge to titleHeight, with a dark bottom border and a highlight line
     * just above it.
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(4815822);
        graphics.fillRect(0, 0, screenWidth, titleHeight);
        graphics.setColor(0); // bottom border
        graphics.fillRect(0, titleHeight, screenWidth, 1);
        graphics.setColor(804721); // highlight line

        graphics.fillRect(0, titleHeight - 1, screenWidth, 1);
    }

    /**
     * Menu backdrop: a flat fill, the title bar, and a bottom bar of bottomBarHeight with the same
     * border lines.
     */
    protected final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        graphics.setColor(75357);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawTopBar(graphics);

        // Bottom bar
        graphics.setColor(4815822);

        graphics.fillRect(0, screenHeight - bottomBarHeight,
                screenWidth, bottomBarHeight);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - bottomBarHeight,
                screenWidth, 1);
        graphics.setColor(804721);
        graphics.fillRect(0, screenHeight - bottomBarHeight + 1,
                screenWidth, 1);
    }

    private void loadAssets() {
        // The early return also skips the two tickTransition calls, which startMatch allows for.
        if (assetsLoaded) {
            return;
        }

        progressBarImage = Resources.loadImage(8);
        spriteSheet = Resources.loadImage(21);
        markerImage = Resources.loadImage(24);
        sideCrowdImage = Resources.loadImage(27);
        crowdImage = Resources.loadImage(26);

        smallDigits = Resources.loadImage(9);
        largeDigits = Resources.loadImage(10);

        tickTransition();

        refereeImage = Resources.loadImage(25);

        // topBarHeight comes from the large digits, so it can only be set after they load. Nearly
        // all match clipping depends on it.
        topBarHeight = largeDigits.getHeight() + 2;

        wallImage = Resources.loadImage(28);

        goalPostImage = Resources.loadImage(29);

        postEndImage = Resources.loadImage(30);

        fieldMarkImage = Resources.loadImage(31);

        ballFrames = new Image[3];
        ballFrames[0] = Resources.loadImage(16);
        ballFrames[1] = Resources.loadImage(17);
        ballFrames[2] = Resources.loadImage(18);

        tickTransition();

        particleImage = Resources.loadImage(19);

        arrowImage = Resources.loadImage(5);

        assetsLoaded = true;
    }


    /**
     * Frees the pitch images but keeps spriteSheet, markerImage, the digit strips, refereeImage
     * and particleImage. assetsLoaded becomes false, so the next loadAssets loads everything
     * again.
     */
    private void unloadAssets() {
        progressBarImage = null;
        crowdImage = null;
        sideCrowdImage = null;
        fieldMarkImage = null;
        wallImage = null;
        goalPostImage = null;
        postEndImage = null;
        ballFrames[0] = null;
        ballFrames[1] = null;
        ballFrames[2] = null;
        arrowImage = null;
        assetsLoaded = false;
    }
}
