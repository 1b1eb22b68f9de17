/*
 * Runs the game's front end. It builds its menus and info screens once, switches between them,
 * reacts to selections and dialog results, and paints menus, fighter previews and unlock effects.
 * enter loads the image banks and lays out widgets through setupItemTexts, which uses the fonts
 * that loadFonts sets, so loadFonts runs first. After that, onEnter prepares each screen as it
 * appears, loading the image banks that screen uses and releasing the others. Selections arrive in
 * onItemSelected, dialog and shortcut results in onKey, and per-frame keys in update, which also
 * runs the intro phase while no screen is current. Unlocks, trophies and per-character skill
 * nibbles live in static fields that save and load stream in one fixed order, and fight setup
 * passes on through BoxerGame fields and the shared FightScreen.fighters.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The constructor stores itself in instance. Nearly all other state is static, so the menus,
 * layouts, unlock counts and the public fonts and flags are shared by any code that reads these
 * fields directly.
 */
public final class FrontEndScreen extends SceneManager {
    /**
     * onEnter sets this to every screen it enters, the game screen included.
     */
    public static Screen activeScreen = null;
    /**
     * Set by the constructor. onKey's action 28 calls showMainMenu through this field.
     */
    public static FrontEndScreen instance;
    /**
     * Set to true in startIntro and reload. While no screen is current, paint draws the intro
     * animation only when this is true.
     */
    private static boolean loaded = false;
    /**
     * Fetched from text 4 on the first startIntro and kept. During the intro phase, paint shows it
     * centred whenever blinkTimer is past 500.
     */
    private static CompactString loadingText = null;
    /**
     * A shared one-line string, appended wherever a blank line is needed and used as the initial
     * text of the fallback belt labels.
     */
    private static CompactString newline = new CompactString("\n");
    /**
     * save does not write this flag; it writes the sound volume instead. load therefore keeps the
     * current value and only syncs the toggle bar to it.
     */
    public static boolean musicOn = false;
    /**
     * Saved and loaded. Switching it on in the options menu calls SoundPlayer.onChange(250);
     * switching it off calls nothing.
     */
    public static boolean vibrationOn = true;
    /**
     * -1 means no language has been picked yet. In that state, update opens languageMenu before
     * the intro and previews each highlighted language. load overwrites it with the stored
     * language index.
     */
    public static int selectedLanguage = -1;
    /**
     * The highlight index that update last previewed on the first-run language menu. The preview
     * runs again only after the highlight moves.
     */
    private static int lastPreviewed = -1;
    /**
     * The number of language items. enter, setupItemTexts and onItemSelected loop up to this
     * count.
     */
    public static int languageCount = -1;
    /**
     * The number of selectable belts, from 1 to 5. onEnter enables the difficulty items below it,
     * and checkBeltUnlock raises it. In career mode, update overwrites it with the chosen
     * character's stored level before the difficulty menu opens, so it follows the current
     * character.
     */
    public static int unlockedLevels = 1;
    /**
     * How many leading characterOrder positions can be picked, from 4 up to 9. Positions at or
     * past it show the filler portrait frame and lie outside the wrap range that update uses for
     * selection.
     */
    private static int unlockedBoxers = 4;
    /**
     * Saved and loaded; action 14 clears it.
     */
    private static boolean bonusUnlocked = false;
    /**
     * Saved, loaded and cleared like the other flags. The mode menu's secretItem does anything
     * only while this is true.
     */
    private static boolean secretUnlocked = false;
    public static boolean extraUnlocked = false;
    /**
     * When true, text panels get a left soft key with text 84, the win screen's gradient cycles
     * through spinColors, and checkBeltUnlock opens photoText instead of the main menu when no
     * belt is won.
     */
    public static boolean flashOn = false;
    /**
     * Eight 4-bit level fields, one for each character 0..7, read by getSkillLevel.
     */
    private static int skillLevels = 0;
    /**
     * Eight 4-bit score fields in the same layout as skillLevels. setSkillScore writes them and
     * skillPercent reads them.
     */
    private static int packedScores = 0;
    /**
     * Bit 1 << id is set once that character's trophy is won on the stats screen. trophyPercent,
     * the trophy grid and the unlocked-trophy message read it.
     */
    static int trophyMask = 0;
    /**
     * Character 8's level. The 32 bits of skillLevels are full with characters 0..7.
     */
    private static int levelSlot8 = 0;
    /**
     * Character 8's score, stored without the 4-bit mask the packed field applies.
     */
    private static int scoreSlot8 = 0;
    /**
     * The mode index held while a new-game or switch-mode dialog is open. onKey actions 6 and 26
     * start that mode; any value other than 0, 1 or 3 does nothing there.
     */
    private static int pendingChoice = -1;
    /**
     * The frame around every front-end screen: a title row, a middle row whose centre cell onEnter
     * replaces with the current screen, and a bottom bar.
     */
    public static TableLayout mainLayout = new TableLayout(4, "mainLayout");
    private FrameSprite titleSprite;
    /**
     * Its bounds give drawSoftKeys the y position and height of the soft key bar.
     */
    public Widget bottomBar;
    public static SelectionMenu mainMenu = new SelectionMenu();
    public static SelectionMenu optionsMenu = new SelectionMenu();
    public static SelectionMenu helpMenu = new SelectionMenu();
    private static SelectionMenu bonusMenu;
    private static SelectionMenu modeMenu;
    private static SelectionMenu difficultyMenu;
    private static Screen acceptPhotoScreen;
    private static Screen beatUpScreen;
    private static TableLayout controlsScreen;
    public static TableLayout characterSelectScreen;
    private static TableLayout profileScreen;
    private static TableLayout profileOverlay;
    private static TableLayout nextOpponentScreen;
    public static TableLayout statsScreen;
    private static TableLayout statsOverlay;
    private static TableLayout unlockBeltScreen;
    private static TableLayout unlockBoxerScreen;
    public static TableLayout unlockedTrophyScreen;
    private static TextArea resultPanel;
    private static TableLayout winScreen;
    private static TextArea creditsPanel;
    private static TableLayout trophyScreen;
    private static TableLayout brokenFacesScreen;
    private static TextArea statsText;
    private static TextArea photoText;
    private static MenuScreen aboutPanel;
    private static GroupNode playItem;
    private static GroupNode optionsItem;
    private static GroupNode bonusItem;
    private static GroupNode helpItem;
    private static GroupNode aboutItem;
    private static GroupNode creditsItem;
    /**
     * Headers like this are created with false and added first to their menu. Real choices
     * therefore start at index 1, and drawMenuItem, paint's hint texts and the language preview
     * subtract 1 to account for that.
     */
    private static GroupNode modeHeader;
    private static GroupNode modeItemA;
    private static GroupNode modeItemB;
    private static GroupNode modeItemC;
    private static GroupNode secretItem;
    private static GroupNode difficultyHeader;
    /**
     * Five belt levels. Item i appears at difficultyMenu index i + 1 and is passed to selectLevel
     * as i.
     */
    private static GroupNode[] difficultyItems;
    private static GroupNode profileItem;
    private static GroupNode trophyItem;
    private static GroupNode statsItem;
    private static GroupNode brokenFacesItem;
    private static GroupNode optionsHeader;
    private static GroupNode resetItem;
    public static GroupNode scoreItem;
    public static GroupNode musicItem;
    public static GroupNode vibrationItem;
    private static LabelWidget musicLabel;
    private static LabelWidget vibrationLabel;
    /**
     * Frame 0 of the loader sprite shows the setting as on, frame 1 as off. vibrationToggleBar
     * uses the same rule.
     */
    private static FrameSprite musicToggleBar;
    private static FrameSprite vibrationToggleBar;
    private static SelectionMenu languageMenu;
    private static GroupNode languageItem;
    private static GroupNode languageHeader;
    /**
     * Language slot s sits at languageMenu index s + 1, after languageHeader.
     */
    private static GroupNode[] languageItems;
    private static MenuScreen tipsPanel;
    private static MenuScreen rulesPanel;
    private static MenuScreen legalPanel;
    private static GroupNode helpHeader;
    private static GroupNode tipsItem;
    private static GroupNode rulesItem;
    private static GroupNode legalItem;
    public static GroupNode moreGamesItem;
    /**
     * Name sheet frames are indexed by characterOrder position. The opponent's frame is set to -1
     * while the player is still being chosen.
     */
    private static FrameSprite playerNameFrame;
    private static FrameSprite opponentNameFrame;
    private static FrameSprite leftBoxFrame;
    private static FrameSprite rightBoxFrame;
    /**
     * The six visible cells of the character strip. Cell i shows position stripStart + i when that
     * position is unlocked, and the filler frame otherwise.
     */
    private static FrameSprite[] portraitSprites;
    private static FrameSprite headerFrame;
    /**
     * Nine trophy plates, indexed row * 3 + col. Each holds one trophyHeads entry as its child.
     */
    private static FrameSprite[] trophyPlates;
    private static FrameSprite[] trophyHeads;
    /**
     * The same widget is placed in both profileScreen and statsScreen.
     */
    private static FrameSprite bigBoxFrame;
    private static TextArea unlockedTrophyText;
    private static Widget trophyNameFrame;
    private static FrameSprite detailHeader;
    /**
     * The children of polaroidCells. update sets frame 1 on the cursor cell and frame 0 on the
     * others.
     */
    private static FrameSprite[] polaroidFrames;
    private static FrameSprite[] polaroidCells;
    /**
     * Shared by profileScreen and winScreen. onEnter sets its frame to the shown character's
     * position on each of them.
     */
    private static FrameSprite nameFrame;
    private static FrameSprite startButton;
    private static FrameSprite portraitFrameMain;
    private static TextArea hintText;
    private static MenuScreen hintPanel;
    /**
     * Shared by profileOverlay and statsOverlay. Its height is set to the bottom edge of
     * nameFrame, so overlay rows begin below the name.
     */
    private static Widget spacer;
    private static FrameSprite detailButton;
    /**
     * Sits inside a trophy plate. onEnter replaces its sheet with the opponent's trophy frame on
     * the stats and unlocked-trophy screens.
     */
    private static FrameSprite detailPortrait;
    private static TextArea leftStatsText;
    private static TextArea statsRowText;
    private static TextArea rightStatsText;
    private static TextArea resultText;
    /**
     * A FrameSprite when beltNameImage loaded, otherwise a LabelWidget. onEnter casts it by the
     * same null test.
     */
    private static Widget unlockedBeltName;
    private static FrameSprite bannerLabel;
    private static TextArea unlockBeltText;
    /**
     * Four confetti sprites. drawConfetti draws piece i with sprite i & 3, so the 30 pieces cycle
     * through them.
     */
    private static Sprite[] confettiSprites;
    private static FrameSprite unlockPortrait;
    private static FrameSprite unlockNameFrame;
    private static TextArea unlockBoxerText;
    private static FrameSprite winBeltName;
    /**
     * A belt frame holding winBeltName, or a plain label when beltNameImage is null. winBeltName
     * is assigned only in the first case.
     */
    private static Widget winBelt;
    private static Widget winSpacer;
    private static TextArea winText;
    /**
     * On entering the win screen its colour becomes the player's character colour. paint draws it
     * over the gradient.
     */
    private SpinningSpokes winBackground = new SpinningSpokes();
    private static FrameSprite opponentFrame;
    /**
     * Its colour is set to the opponent's character colour on the next-opponent screen. paint also
     * uses its bounds for the gradient band and the two edge strips.
     */
    private static SpinningSpokes spokesBackground;
    /**
     * update advances its frame every 500 ms and wraps at faceBreakerBar.frameCount.
     */
    private static FrameSprite controlPulse;
    private static FrameSprite leftTriangleFrame;
    private static FrameSprite rightTriangleFrame;
    /**
     * reload reloads its images.
     */
    private static ImageBank menuSheet;
    private static ImageBank menubarSheet;
    public static Sprite menuBar;
    private static Sprite menuTitle;
    /**
     * Frames 0 and 1 alternate under menu items by index parity. moreGamesItem uses the last
     * frame. The start and detail buttons use frame 1.
     */
    private static Sprite menuUnderlay;
    private static Sprite leftTriangle;
    private static Sprite rightTriangle;
    private static ImageBank beltSheet;
    /**
     * drawMenuItem chooses among frames 0..4 by belt state. Frame 3 also frames the belt name on
     * the unlock and win screens.
     */
    private static Sprite beltFrames;
    /**
     * When this is null, setupItemTexts and onEnter fall back to texts 21 + level, which stand in
     * for frame level.
     */
    private static Sprite beltNameImage;
    private static ImageBank trophySheet;
    private static Sprite trophyPlate;
    private static Sprite romeoImage;
    private static Sprite polaroidImage;
    private static Sprite bigBox;
    private static Sprite smallBoxA;
    private static Sprite smallBoxB;
    private static ImageBank nameSheet;
    private static ImageBank portraitSheet;
    private static ImageBank controlSheet;
    private static Sprite characterImage;
    private static Sprite portraitImage;
    private static Sprite controlIcon;
    private static Sprite faceBreakerBar;
    public static AnimSprite largeRedFont;
    public static AnimSprite whiteFont;
    public static AnimSprite blackFont;
    /**
     * Copied into each SelectionMenu's alignment when onEnter shows it.
     */
    private static int menuAlignment;
    /**
     * The size argument of the centre content cell, next to the margin cells of size 2 on each
     * side.
     */
    private static int contentWeight;
    /**
     * The phase of the selected menu item's bob. drawMenu adds frameDelta to it and keeps it
     * within 0..65536.
     */
    private int bobPhase = 0;
    /**
     * Credits page from 0 to 7. The back key on the credits panel advances it and wraps 7 to 0.
     */
    private int creditsIndex = 0;
    /**
     * Milliseconds gathered toward the next controlPulse frame. 500 is subtracted each time a
     * frame advances.
     */
    private int pulseTimer = 0;
    /**
     * Passed as the second argument of each setCharacter call made here.
     */
    public int tintColor = 0xFFFF0000;
    private GlobalFx introAnimation = new GlobalFx();
    /**
     * Set once update has opened the main menu beneath the first-run language menu, so a later key
     * press in the intro does not rebuild the menu.
     */
    private boolean introDone = false;
    private static int[][] statCategories;
    /**
     * The label of the left soft key. onEnter resets it to text 85 for each screen, and many
     * screens then replace it with text 84, and character select with text 91.
     */
    private CompactString footerText = null;
    /**
     * When set, entering character select starts looping track 0 and clears this flag.
     */
    public static boolean menuMusicPending;
    /**
     * Set by startFight. onEnter then prepares the fight once when the game screen appears, and
     * clears the flag.
     */
    private boolean gameRequested = false;
    private static final int[] previewAnims;
    /**
     * The next previewAnims entry that update plays when the opponent preview's animation reports
     * state 1 or 2.
     */
    private int previewStep = 0;
    private boolean attachedFlag = false;
    /**
     * Maps strip positions to character ids. It is the identity today, but the code always goes
     * through this table and orderIndexOf, so both sides stay consistent if the table is
     * reordered.
     */
    private static int[] characterOrder;
    /**
     * The cursor on the 3x3 broken-faces grid, column and row each clamped to 0..2. onEnter sets
     * both to 1 when the trophy grid opens.
     */
    private int gridCol = 1;
    private int gridRow = 1;
    /**
     * True while the player's fighter is being picked on character select, false while the
     * opponent is picked.
     */
    private boolean selectingPlayer = true;
    private int playerIndex;
    private int opponentIndex;
    /**
     * The characterOrder position shown in portrait cell 0. scrollPortraits sets it, and paint
     * subtracts it to place the cursor outlines.
     */
    private int stripStart;
    /**
     * The portrait positions and frames from before a rescroll. update compares them with the new
     * layout to slide portraits into their new cells.
     */
    private short[] savedXs = new short[6];
    private short[] savedYs = new short[6];
    private int[] savedFrames = new int[6];
    /**
     * Milliseconds within the current 1000 ms blink cycle. isBlinkOn and the intro's loading text
     * read it.
     */
    private static int blinkTimer;
    /**
     * A 16.16 position along spinColors. The integer part picks a colour and the fraction blends
     * it toward the next one.
     */
    private int spinAngle;
    /**
     * Seven colours. The first and last are equal, so the cycle ends on the colour it starts from.
     */
    private int[] spinColors = {
        0xFFFFFFFF, 0xFFFFFF00, 0xFFFF00FF, 0xFF00FFFF, 0xFFFF0000, 0xFF0000FF, 0xFFFFFFFF
    };
    /**
     * Cycles from 0 to 500 ms. Above 250 each piece draws frame 1, otherwise frame 0.
     */
    private int confettiTimer = 0;
    /**
     * 30 confetti pieces with 16.16 screen positions and velocities. respawnConfetti refills a
     * piece once it leaves the screen.
     */
    private int[][] confettiPositions = new int[30][2];
    private int[][] confettiVelocities = new int[30][2];

    static {
        new SelectionMenu();
        bonusMenu = new SelectionMenu();
        modeMenu = new SelectionMenu();
        difficultyMenu = new SelectionMenu();
        acceptPhotoScreen = new Screen("breakAFaceAcceptPhoto");
        beatUpScreen = new Screen("breakAFaceBeatUp");
        new TextArea();
        controlsScreen = new TableLayout(7, "controlsInfo");
        characterSelectScreen = new TableLayout(3, "characterSelect");
        profileScreen = new TableLayout(2, "profileScreen");
        profileOverlay = new TableLayout(4, "profileScreenOverlay");
        nextOpponentScreen = new TableLayout(3, "nextOpponentScreen");
        statsScreen = new TableLayout(2, "statsScreen");
        statsOverlay = new TableLayout(4, "statsScreenOverlay");
        unlockBeltScreen = new TableLayout(3, "unlockBeltScreen");
        unlockBoxerScreen = new TableLayout(4, "unlockBoxerScreen");
        unlockedTrophyScreen = new TableLayout(4, "unlockedTrophyScreen");
        resultPanel = new TextArea();
        winScreen = new TableLayout(5, "winScreen");
        creditsPanel = new TextArea();
        trophyScreen = new TableLayout(4, "trophyScreen");
        new TableLayout(4, "trophyScreenOverlay");
        brokenFacesScreen = new TableLayout(4, "brokenFaces");
        new Screen("brokenFaceView");
        statsText = new TextArea();
        photoText = new TextArea();
        aboutPanel = new MenuScreen();
        playItem = new GroupNode(true);
        optionsItem = new GroupNode(optionsMenu);
        bonusItem = new GroupNode(bonusMenu);
        helpItem = new GroupNode(helpMenu);
        aboutItem = new GroupNode(aboutPanel);
        creditsItem = new GroupNode(true);
        modeHeader = new GroupNode(false);
        modeItemA = new GroupNode(true);
        modeItemB = new GroupNode(true);
        modeItemC = new GroupNode(true);
        secretItem = new GroupNode(true);
        difficultyHeader = new GroupNode(false);
        difficultyItems = new GroupNode[5];
        profileItem = new GroupNode(false);
        trophyItem = new GroupNode(trophyScreen);
        statsItem = new GroupNode(statsText);
        brokenFacesItem = new GroupNode(brokenFacesScreen);
        optionsHeader = new GroupNode(false);
        resetItem = new GroupNode(true);
        scoreItem = new GroupNode(true);
        musicItem = new GroupNode(true);
        vibrationItem = new GroupNode(true);
        languageMenu = new SelectionMenu();
        languageItem = new GroupNode(languageMenu);
        languageHeader = new GroupNode(false);
        tipsPanel = new MenuScreen();
        rulesPanel = new MenuScreen();
        legalPanel = new MenuScreen();
        helpHeader = new GroupNode(false);
        tipsItem = new GroupNode(tipsPanel);
        rulesItem = new GroupNode(rulesPanel);
        legalItem = new GroupNode(legalPanel);
        moreGamesItem = new GroupNode(true);
        trophyPlates = new FrameSprite[9];
        trophyHeads = new FrameSprite[9];
        polaroidFrames = new FrameSprite[9];
        polaroidCells = new FrameSprite[9];
        confettiSprites = new Sprite[4];
        // Applied to each SelectionMenu as onEnter shows it.
        menuAlignment = 1;
        // Keeps the content cell close to the screen width, with its two margin cells of size 2.
        contentWeight = GameView.screenWidth - 4;
        // Each row lists the move indexes whose counts moveCategoryTotal sums for one stats category. The 8
        // rows match the 8 label lines (texts 102..109) and the 8 values printed per side on the
        // stats screen.
        statCategories = new int[][]{{3, 31, 32}, {6}, {19}, {5, 4}, {9, 8, 7}, {34, 35}, {24, 20, 22}, {15}};
        menuMusicPending = false;
        // Entry 0 plays when the next-opponent screen opens. update steps through entries 1..5 and
        // then wraps to 0.
        previewAnims = new int[]{3, 31, 6, 3, 19, 2};
        // Positions and ids coincide, so orderIndexOf(c) returns c for ids 0..8.
        characterOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        blinkTimer = 0;
    }

    public FrontEndScreen() {
        instance = this;
    }

    /**
     * Must run before enter, because setupItemTexts builds its labels from these fonts. If the
     * black or white font fails to load, whiteFont is set to blackFont. If the large red font
     * fails, it is built from whiteFont. The white and black fonts then become SceneManager's
     * title and text renderers.
     */
    public static void loadFonts() {
        try {
            blackFont = new AnimSprite("blackfont_00");
            whiteFont = new AnimSprite("whitefont_00");
        } catch (Exception e) {
            whiteFont = blackFont;
        }
        try {
            largeRedFont = new AnimSprite("largefontred_00");
        } catch (Exception e) {
            largeRedFont = new AnimSprite(whiteFont);
        }
        SceneManager.titleRenderer = whiteFont;
        SceneManager.textRenderer = blackFont;
    }

    /**
     * Loads the image banks, then builds the layouts and menus. Sprites are fetched before
     * setupItemTexts because it chooses between image and text versions by whether beltNameImage
     * and controlIcon are null. The item arrays are created before it as well, because it fills
     * their content.
     */
    public final void enter() {
        menubarSheet = new ImageBank("/menubars.is", true);
        menuBar = menubarSheet.getFrame("bar");
        menuUnderlay = menubarSheet.getFrame("menu-underlay");

        menuTitle = Sprite.loadSprite("/menu-title_00.png");

        menuSheet = new ImageBank("/menu.is", true);
        SceneManager.loader = menuSheet.getFrame("button-icon");
        leftTriangle = menuSheet.getFrame("left-tri");
        rightTriangle = menuSheet.getFrame("right-tri");
        menuSheet.getFrame("lock");
        confettiSprites[0] = menuSheet.getFrame("confetti-1");
        confettiSprites[1] = menuSheet.getFrame("confetti-2");
        confettiSprites[2] = menuSheet.getFrame("confetti-3");
        confettiSprites[3] = menuSheet.getFrame("confetti-4");
        // The two triangles frame the score row that setupItemTexts builds.
        leftTriangleFrame = new FrameSprite(leftTriangle, 0);
        rightTriangleFrame = new FrameSprite(rightTriangle, 0);

        beltSheet = new ImageBank("/belts.is", false);
        beltFrames = beltSheet.getFrame("belt");
        beltNameImage = beltSheet.getFrame("name");

        trophySheet = new ImageBank("/trophy.is", false);
        trophyPlate = trophySheet.getFrame("plate");
        romeoImage = trophySheet.getFrame("romeo");
        polaroidImage = trophySheet.getFrame("polaroid");
        bigBox = Sprite.loadSprite("/bigbox.png");
        smallBoxA = Sprite.loadSprite("/smallbox_00.png");
        smallBoxB = Sprite.loadSprite("/smallbox_01.png");
        nameSheet = new ImageBank("/names.is", false);
        characterImage = nameSheet.getFrame("character");

        portraitSheet = new ImageBank("/portraits.is", false);
        portraitImage = portraitSheet.getFrame("portrait");
        controlSheet = new ImageBank("/controls.is", false);
        controlIcon = controlSheet.getFrame("controlicon");
        faceBreakerBar = controlSheet.getFrame("facebreaker-bar");

        titleSprite = new FrameSprite(menuTitle, 0);
        bottomBar = new FrameSprite(menuBar, 0);

        mainLayout.owner = this;
        // Row 0 holds the title and row 2 the bar. Row 1 holds the content cell between two margin
        // cells of size 2. onEnter later sets rowSizes[0] to 0 or -1 for each screen and replaces
        // cell (1, 1).
        mainLayout.setRow(0, 1, -1);
        mainLayout.setRow(1, 3, 1);
        mainLayout.setRow(2, 1, -1);
        mainLayout.addCell(0, 0, titleSprite, 1, TableLayout.SPAN);
        mainLayout.addCell(2, 0, bottomBar, 1, TableLayout.ALIGN_HORIZ);
        mainLayout.addCell(1, 0, null, 2, 0);
        mainLayout.addCell(1, 1, null, contentWeight, 0);
        mainLayout.addCell(1, 2, null, 2, 0);

        // languageCount starts at -1 and must hold the language count before this runs. A negative
        // size throws NegativeArraySizeException.
        languageItems = new GroupNode[languageCount];
        for (int slot = 0; slot < languageCount; slot++) {
            languageItems[slot] = new GroupNode(true);
        }
        // One item for each of the five belt levels, created before setupItemTexts gives them
        // labels or belt frames.
        for (int idx = 0; idx < 5; idx++) {
            difficultyItems[idx] = new GroupNode(true);
        }

        // Runs after the item arrays exist and before the items are added to menus.
        setupItemTexts();

        // Adding order fixes each item's index. drawMenu and drawMenuItem alternate the underlay
        // frame and the ±6 sideways shift by index parity.
        mainMenu.addItem(playItem);
        mainMenu.addItem(moreGamesItem);
        mainMenu.addItem(bonusItem);
        mainMenu.addItem(optionsItem);
        mainMenu.addItem(helpItem);

        try {
            // Hidden unless the more-games service reports itself available. If the check throws,
            // the exception is printed and hidden keeps its previous value.
            moreGamesItem.hidden = !GameMain.moreGames.isAvailable();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Exception in mgInstance.isAvailable(): ").append(ex).toString());
            ex.printStackTrace();
        }

        mainMenu.addItem(aboutItem);
        mainMenu.addItem(creditsItem);

        // Header at index 0, then modes at 1..3. paint shows hint text 222 + selected for the
        // highlighted entry.
        modeMenu.addItem(modeHeader);
        modeMenu.addItem(modeItemA);
        modeMenu.addItem(modeItemB);
        modeMenu.addItem(modeItemC);

        // Header first, so belt level n is item n + 1. drawMenuItem relies on this offset.
        difficultyMenu.addItem(difficultyHeader);
        for (int idx = 0; idx < 5; idx++) {
            difficultyMenu.addItem(difficultyItems[idx]);
        }

        // profileItem comes first and uses the white font, as the other headers do. paint shows
        // hint texts 227..229 for items 1..3.
        bonusMenu.addItem(profileItem);
        bonusMenu.addItem(trophyItem);
        bonusMenu.addItem(brokenFacesItem);
        bonusMenu.addItem(statsItem);

        // Hidden until other code clears the flag. onItemSelected clears attachedFlag when this
        // item is chosen.
        brokenFacesItem.hidden = true;

        optionsMenu.addItem(optionsHeader);
        optionsMenu.addItem(musicItem);
        optionsMenu.addItem(vibrationItem);
        optionsMenu.addItem(languageItem);
        // The header goes first, so update's preview passes selected - 1 as the language slot.
        languageMenu.addItem(languageHeader);
        for (int slot = 0; slot < languageCount; slot++) {
            languageMenu.addItem(languageItems[slot]);
        }
        optionsMenu.addItem(resetItem);

        helpMenu.addItem(helpHeader);
        helpMenu.addItem(tipsItem);
        helpMenu.addItem(rulesItem);
        helpMenu.addItem(legalItem);
    }

    /**
     * Sums one side's counts for the moves in one statCategories row, clamped to 0..99. Example:
     * category 3 is {5, 4}; counts 70 and 40 give 110, which is shown as 99.
     */
    private int moveCategoryTotal(int side, int category) {
        int total = 0;
        // For each move index of the side, a linear search of the category row decides whether
        // that move's count is added.
        for (int move = 0; move < BoxerGame.moveCounts[side].length; move++) {
            boolean match = false;

            int[] set;
            int idx = 0;
            set = statCategories[category];
            while (idx < set.length) {
                if (move == set[idx]) {
                    match = true;
                    break;
                }
                idx++;
            }
            if (match) {
                total += BoxerGame.moveCounts[side][move];
            }
        }

        // Negative totals read as 0, so the stats screen never prints below 0.
        if (total < 0) {
            return 0;
        }
        if (total > 99) {
            return 99;
        }
        return total;
    }

    /**
     * Characters 0..7 keep their level in one 4-bit field each of skillLevels: character c uses
     * bits 4c..4c+3, which fills all 32 bits. Character 8 has no room and uses levelSlot8. A
     * stored 0 reads as 1. Example: skillLevels 0x320 and character 1 give (0x320 >> 4) & 0xF = 2.
     */
    private static int getSkillLevel(int character) {
        int level = 0;

        level = (character == 8) ? levelSlot8 : skillLevels >> (character << 2) & 0xF;
        if (level < 1) {
            return 1;
        }
        return level;
    }

    /**
     * Writes the score nibble that skillPercent reads, not the level. It uses the same 4-bit
     * layout as skillLevels but stores into packedScores. Only the low 4 bits of value are kept,
     * so 17 stores as 1. Character 8 stores value unmasked in scoreSlot8.
     */
    public static void setSkillScore(int character, int value) {
        if (character == 8) {
            scoreSlot8 = value;
            return;
        }
        // Clears the character's nibble with an inverted mask, then ORs in the masked value.
        // Example: character 2 and value 5 clear bits 8..11 and set them to 0101.
        packedScores = packedScores & ~(0xF << (character << 2)) | (value & 0xF) << (character << 2);
    }

    /**
     * Each level above 1 is worth 20%. The score nibble adds up to one more 20% step, spread over
     * the level's move set size minus one, clamped to 1..10. Example: level 3, score 4 and
     * levelOpponents[2].length 9 give maxMoves 8, so 2*100/5 + 400/40 = 40 + 10 = 50. The stored level
     * must stay within the bounds of BoxerGame.levelOpponents.
     */
    private static int skillPercent(int character) {
        int level = getSkillLevel(character) - 1;
        int score = (character == 8) ? scoreSlot8 : packedScores >> (character << 2) & 0xF;

        int maxMoves = BoxerGame.levelOpponents[level].length;
        maxMoves--;
        if (maxMoves < 1) {
            maxMoves = 1;
        } else if (maxMoves > 10) {
            maxMoves = 10;
        }
        // Each term truncates separately. Example: level index 0, score 1 and maxMoves 3 give 0 +
        // 100 / 15 = 6.
        return (level * 100 / 5) + (score * 100 / (maxMoves * 5));
    }

    /**
     * Confirmation dialogs name modes with texts: mode 1 uses text 15, mode 3 uses text 16, and
     * modes 0, 2 and any other value use text 14.
     */
    private static CompactString modeName(int mode) {
        switch (mode) {
        case 0:
            return CharCodec.getText(14, null);
        case 1:
            return CharCodec.getText(15, null);
        case 2:
        default:
            return CharCodec.getText(14, null);
        case 3:
            return CharCodec.getText(16, null);
        }
    }

    /**
     * Gives the items and screens their labels in the current language and lays out the info
     * screens. It runs from enter and again from onItemSelected after a language pick, recreating
     * widgets with the new texts. Some steps read bounds that an earlier onUpdate set, so their
     * order matters; for example, spacer takes its height from nameFrame after profileScreen has
     * been laid out.
     */
    private void setupItemTexts() {
        // Main menu
        playItem.content = new LabelWidget(blackFont, CharCodec.getText(5, null));
        bonusItem.content = new LabelWidget(blackFont, CharCodec.getText(8, null));
        optionsItem.content = new LabelWidget(blackFont, CharCodec.getText(9, null));
        helpItem.content = new LabelWidget(blackFont, CharCodec.getText(10, null));
        aboutItem.content = new LabelWidget(blackFont, CharCodec.getText(11, null));
        moreGamesItem.content = new LabelWidget(blackFont, CharCodec.getText(12, null));
        creditsItem.content = new LabelWidget(blackFont, CharCodec.getText(13, null));

        aboutPanel.menu.alignment = 1;

        modeHeader.content = new LabelWidget(whiteFont, CharCodec.getText(65, null));
        modeItemA.content = new LabelWidget(blackFont, CharCodec.getText(14, null));
        modeItemB.content = new LabelWidget(blackFont, CharCodec.getText(15, null));
        modeItemC.content = new LabelWidget(blackFont, CharCodec.getText(16, null));
        secretItem.content = new LabelWidget(blackFont, CharCodec.getText(17, null));

        difficultyHeader.content = new LabelWidget(whiteFont, CharCodec.getText(20, null));

        // Without the belt-name image, texts 21..25 label the five belts. With it, frames 0..4 of
        // that image do.
        if (beltNameImage == null) {
            difficultyItems[0].content = new LabelWidget(blackFont, CharCodec.getText(21, null));
            difficultyItems[1].content = new LabelWidget(blackFont, CharCodec.getText(22, null));
            difficultyItems[2].content = new LabelWidget(blackFont, CharCodec.getText(23, null));
            difficultyItems[3].content = new LabelWidget(blackFont, CharCodec.getText(24, null));
            difficultyItems[4].content = new LabelWidget(blackFont, CharCodec.getText(25, null));
        } else {
            difficultyItems[0].content = new FrameSprite(beltNameImage, 0);
            difficultyItems[1].content = new FrameSprite(beltNameImage, 1);
            difficultyItems[2].content = new FrameSprite(beltNameImage, 2);
            difficultyItems[3].content = new FrameSprite(beltNameImage, 3);
            difficultyItems[4].content = new FrameSprite(beltNameImage, 4);
        }

        // Uses the white font like the other headers. This item leads bonusMenu.
        profileItem.content = new LabelWidget(whiteFont, CharCodec.getText(8, null));
        trophyItem.content = new LabelWidget(blackFont, CharCodec.getText(53, null));
        statsItem.content = new LabelWidget(blackFont, CharCodec.getText(54, null));
        brokenFacesItem.content = new LabelWidget(blackFont, CharCodec.getText(55, null));

        // Each language item shows that language's own name, from CharCodec.getLanguageName.
        for (int slot = 0; slot < languageCount; slot++) {
            languageItems[slot].content = new LabelWidget(blackFont, CharCodec.getLanguageName(slot, 0, null));
        }

        languageHeader.content = new LabelWidget(whiteFont, CharCodec.getText(59, null));
        languageItem.content = new LabelWidget(blackFont, CharCodec.getText(59, null));

        // The controls screen gets rows and cells only when the control sheet provided
        // controlicon.
        if (controlIcon != null) {
            controlsScreen.setRow(0, 1, -1);
            controlsScreen.setRow(1, 1, -1);
            controlsScreen.setRow(2, 3, -1);
            controlsScreen.setRow(3, 1, -1);
            controlsScreen.setRow(4, 1, -1);
            controlsScreen.setRow(5, 1, 2);
            controlsScreen.setRow(6, 2, -1);

            // Two bar-backed headings, texts 208 and 214, open the two sections of the controls
            // screen.
            FrameSprite controlsLabelA = new FrameSprite(menuBar, 0);
            controlsLabelA.child = new LabelWidget(blackFont, CharCodec.getText(208, null));
            FrameSprite controlsLabelB = new FrameSprite(menuBar, 0);
            controlsLabelB.child = new LabelWidget(blackFont, CharCodec.getText(214, null));

            controlsScreen.addCell(0, 0, controlsLabelA, 1, TableLayout.SPAN);
            controlsScreen.addCell(1, 0, new AnimatedActor(385, whiteFont, CharCodec.getText(209, null)), 1, TableLayout.SPAN);
            controlsScreen.addCell(2, 0, new AnimatedActor(385, whiteFont, CharCodec.getText(210, null)), 2, TableLayout.SPAN);
            controlsScreen.addCell(2, 1, new FrameSprite(controlIcon, 0), -1, TableLayout.SPAN);
            controlsScreen.addCell(2, 2, new AnimatedActor(385, whiteFont, CharCodec.getText(211, null)), 2, TableLayout.SPAN);
            controlsScreen.addCell(3, 0, new AnimatedActor(385, whiteFont, CharCodec.getText(212, null)), 1, TableLayout.SPAN);
            controlsScreen.addCell(4, 0, new AnimatedActor(385, whiteFont, CharCodec.getText(213, null)), 1, TableLayout.SPAN);
            controlsScreen.addCell(5, 0, controlsLabelB, 1, TableLayout.SPAN);
            // update cycles its frames every 500 ms while the controls screen is current.
            controlPulse = new FrameSprite(faceBreakerBar, 0);
            controlsScreen.addCell(6, 0, controlPulse, 1, TableLayout.SPAN);
            controlsScreen.addCell(6, 1, new AnimatedActor(0, whiteFont, CharCodec.getText(216, null)), 5, TableLayout.ALIGN_VERT);
        }

        headerFrame = new FrameSprite(menuBar, 0);
        headerFrame.child = new LabelWidget(blackFont, CharCodec.getText(151, null));

        trophyScreen.setRow(0, 1, -1);
        trophyScreen.setRow(1, 3, 1);
        trophyScreen.setRow(2, 3, 1);
        trophyScreen.setRow(3, 3, 1);
        trophyScreen.addCell(0, 0, headerFrame, 1, TableLayout.ALIGN_VERT);

        // A 3x3 grid under a header in row 0. Cell (row, col) holds trophy index row * 3 + col, so
        // rows 1..3 of the table hold the grid.
        int index;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                index = row * 3 + col;
                if (index < characterOrder.length) {
                    trophyPlates[index] = new FrameSprite(trophyPlate, 0);
                    // Each head image comes from the trophy sheet frame named after the character
                    // at that position.
                    trophyHeads[index] = new FrameSprite(trophySheet.getFrame(Fighter.characterNames[characterOrder[index]]), 0);
                    trophyPlates[index].child = trophyHeads[index];
                    trophyScreen.addCell(row + 1, col, trophyPlates[index], 1, TableLayout.SPAN);
                }
            }
        }

        // Lays out the table so that child bounds are set before anything reads them.
        trophyScreen.onUpdate();
        detailHeader = new FrameSprite(menuBar, 0);
        detailHeader.child = new LabelWidget(blackFont, CharCodec.getText(92, null));
        brokenFacesScreen.setRow(0, 1, -1);
        brokenFacesScreen.setRow(1, 3, 1);
        brokenFacesScreen.setRow(2, 3, 1);
        brokenFacesScreen.setRow(3, 3, 1);
        brokenFacesScreen.addCell(0, 0, detailHeader, 1, TableLayout.ALIGN_VERT);
        // Each broken-faces cell is a polaroid holding a second polaroid. update switches the
        // inner one to frame 1 on the cursor cell.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                polaroidFrames[row * 3 + col] = new FrameSprite(polaroidImage, 0);
                polaroidCells[row * 3 + col] = new FrameSprite(polaroidImage, 0);
                polaroidCells[row * 3 + col].child = polaroidFrames[row * 3 + col];
                brokenFacesScreen.addCell(row + 1, col, polaroidCells[row * 3 + col], 1, TableLayout.SPAN);
            }
        }

        brokenFacesScreen.onUpdate();
        opponentNameFrame = new FrameSprite(characterImage, 0);
        playerNameFrame = new FrameSprite(characterImage, 0);
        leftBoxFrame = new FrameSprite(smallBoxA, 0);
        rightBoxFrame = new FrameSprite(smallBoxB, 0);
        new FrameSprite(SceneManager.loader, 0);

        // Row 0 holds the two name frames, row 1 the two boxes with the text-152 label between
        // them, and row 2 the six-cell portrait strip.
        characterSelectScreen.setRow(0, 2, 1);
        characterSelectScreen.setRow(1, 3, 4);
        characterSelectScreen.setRow(2, 6, 2);
        characterSelectScreen.addCell(0, 0, playerNameFrame, 1, TableLayout.SPAN);
        characterSelectScreen.addCell(0, 1, opponentNameFrame, 1, TableLayout.SPAN);
        characterSelectScreen.addCell(1, 0, leftBoxFrame, 1, TableLayout.SPAN);
        characterSelectScreen.addCell(1, 1, new LabelWidget(largeRedFont, CharCodec.getText(152, null)), -1, TableLayout.SPAN);
        characterSelectScreen.addCell(1, 2, rightBoxFrame, 1, TableLayout.SPAN);

        // The strip starts on frames 0..5. layoutPages and scrollPortraits later replace locked
        // positions with the filler frame.
        portraitSprites = new FrameSprite[6];
        for (int idx = 0; idx < portraitSprites.length; idx++) {
            portraitSprites[idx] = new FrameSprite(portraitImage, idx);
            characterSelectScreen.addCell(2, idx, portraitSprites[idx], 1, TableLayout.SPAN);
        }

        // Runs after the portrait cells exist, because it writes their frames and may reset the
        // selection.
        layoutPages();
        // This same box widget is placed in statsScreen below.
        bigBoxFrame = new FrameSprite(bigBox, 0);
        nameFrame = new FrameSprite(characterImage, 0);
        profileScreen.setRow(0, 1, 1);
        profileScreen.setRow(1, 1, -1);
        profileScreen.addCell(0, 0, nameFrame, 1, TableLayout.ALIGN_VERT);
        profileScreen.addCell(1, 0, bigBoxFrame, 1, TableLayout.ALIGN_HORIZ);
        profileScreen.onUpdate();

        // A button built from underlay frame 1 with text 150, shown on the profile overlay.
        startButton = new FrameSprite(menuUnderlay, 1);
        startButton.child = new LabelWidget(blackFont, CharCodec.getText(150, null));
        portraitFrameMain = new FrameSprite(portraitImage, 0);
        hintText = new TextArea();
        hintPanel = new MenuScreen();
        spacer = new Widget();
        // Reads nameFrame's bounds, which the profileScreen.onUpdate call just above has laid out.
        spacer.bounds.height = (short) (nameFrame.bounds.y + nameFrame.bounds.height);
        // paint draws this overlay over profileScreen, and onEnter copies profileScreen's bounds
        // into it. The middle row holds the portrait and text 35 + id, and the bottom row holds
        // the scrolling hint panel.
        profileOverlay.setRow(0, 1, -1);
        profileOverlay.setRow(1, 1, -1);
        profileOverlay.setRow(2, 4, 1);
        profileOverlay.setRow(3, 3, 1);
        profileOverlay.addCell(0, 0, spacer, -1, 0);
        profileOverlay.addCell(1, 0, startButton, 1, TableLayout.ALIGN_HORIZ);
        profileOverlay.addCell(2, 0, null, 1, 0);
        profileOverlay.addCell(2, 1, portraitFrameMain, 2, TableLayout.ALIGN_HORIZ);
        profileOverlay.addCell(2, 2, hintText, 3, 0);
        profileOverlay.addCell(2, 3, null, 1, 0);
        profileOverlay.addCell(3, 0, null, 1, 0);
        profileOverlay.addCell(3, 1, hintPanel, 5, 0);
        profileOverlay.addCell(3, 2, null, 1, 0);
        profileOverlay.onUpdate();

        // The stats overlay's button, underlay frame 1 with text 101.
        detailButton = new FrameSprite(menuUnderlay, 1);
        detailButton.child = new LabelWidget(blackFont, CharCodec.getText(101, null));
        FrameSprite portraitFrame = new FrameSprite(trophyPlate, 0);
        // The stats portrait sits on a trophy plate. The same plate is later added to
        // unlockedTrophyScreen.
        portraitFrame.child = detailPortrait = new FrameSprite(romeoImage, 0);
        leftStatsText = new TextArea();
        statsRowText = new TextArea();
        rightStatsText = new TextArea();
        resultText = new TextArea();

        statsRowText.alignment = 384;
        rightStatsText.alignment = 384;
        leftStatsText.alignment = 384;
        resultText.alignment = 131;

        for (index = 0; index < 8; index++) {
            // Each label ends in a newline, so the eight labels line up with the value lines that
            // onEnter writes into leftStatsText and rightStatsText.
            CompactString line = new CompactString(20, 0);
            line.append(CharCodec.getText(index + 102, null)).appendString("\n");
            statsRowText.appendText(blackFont, line);
        }

        // statsScreen carries the portrait plate and the big box. statsOverlay lays the value and
        // label columns over it.
        statsScreen.setRow(0, 2, 1);
        statsScreen.setRow(1, 1, -1);
        statsScreen.addCell(0, 0, null, 1, 0);
        statsScreen.addCell(0, 1, portraitFrame, -1, TableLayout.ALIGN_VERT);
        statsScreen.addCell(1, 0, bigBoxFrame, 1, TableLayout.ALIGN_HORIZ);
        statsScreen.onUpdate();

        // The middle row puts left values, labels and right values side by side. The bottom row
        // holds the result text.
        statsOverlay.setRow(0, 1, -1);
        statsOverlay.setRow(1, 1, -1);
        statsOverlay.setRow(2, 5, -1);
        statsOverlay.setRow(3, 3, 1);
        statsOverlay.addCell(0, 0, spacer, -1, 0);
        statsOverlay.addCell(1, 0, detailButton, 1, TableLayout.ALIGN_HORIZ);
        statsOverlay.addCell(2, 0, null, 2, 0);
        statsOverlay.addCell(2, 1, leftStatsText, 3, TableLayout.ALIGN_HORIZ);
        statsOverlay.addCell(2, 2, statsRowText, 7, TableLayout.ALIGN_HORIZ);
        statsOverlay.addCell(2, 3, rightStatsText, 3, TableLayout.ALIGN_HORIZ);
        statsOverlay.addCell(2, 4, null, 2, 0);
        statsOverlay.addCell(3, 0, null, 1, 0);
        statsOverlay.addCell(3, 1, resultText, 5, TableLayout.ALIGN_HORIZ);
        statsOverlay.addCell(3, 2, null, 1, 0);
        statsOverlay.onUpdate();

        nextOpponentScreen.setRow(0, 1, 1);
        nextOpponentScreen.setRow(1, 1, -1);
        nextOpponentScreen.setRow(2, 1, 1);
        // The band behind the opponent preview. onEnter gives it the opponent's colour, and paint
        // draws gradients and edge strips along its bounds.
        spokesBackground = new SpinningSpokes();
        spokesBackground.bounds.height = (short) GameView.mapY(186);
        spokesBackground.color = 0xE7FFFF;
        // onEnter sets its frame to the opponent's position.
        opponentFrame = new FrameSprite(characterImage, 1);
        nextOpponentScreen.addCell(0, 0, new LabelWidget(largeRedFont, CharCodec.getText(153, null)), 1, TableLayout.SPAN);
        nextOpponentScreen.addCell(1, 0, spokesBackground, 1, 0);
        nextOpponentScreen.addCell(2, 0, opponentFrame, 1, TableLayout.SPAN);
        nextOpponentScreen.onUpdate();

        unlockBeltText = new TextArea();
        unlockBeltText.alignment = 3;

        // The text is the border's child and takes the border's bounds object as its own. The text
        // is laid out inside the same rectangle the screen assigns to the border.
        Widget beltPanel = new FrameBorder();
        beltPanel.child = unlockBeltText;
        unlockBeltText.bounds = beltPanel.bounds;

        // With the belt-name image, the banner is belt frame 3 holding a name frame. Without it,
        // the banner is an underlay holding a label. onEnter tells the two apart by the same test.
        if (beltNameImage != null) {
            bannerLabel = new FrameSprite(beltFrames, 3);
            unlockedBeltName = new FrameSprite(beltNameImage, 0);
            bannerLabel.child = unlockedBeltName;
        } else {
            bannerLabel = new FrameSprite(menuUnderlay, 0);
            unlockedBeltName = new LabelWidget(blackFont, newline);
            bannerLabel.child = unlockedBeltName;
        }

        unlockBeltScreen.setRow(0, 1, 1);
        unlockBeltScreen.setRow(1, 1, 2);
        unlockBeltScreen.setRow(2, 1, 1);
        unlockBeltScreen.addCell(0, 0, new LabelWidget(whiteFont, CharCodec.getText(118, null)), 1, TableLayout.SPAN);
        unlockBeltScreen.addCell(1, 0, bannerLabel, 1, TableLayout.SPAN);
        unlockBeltScreen.addCell(2, 0, beltPanel, 1, 0);
        unlockBeltScreen.onUpdate();
        // The text's onUpdate comes after the screen's, because the screen sets the panel bounds
        // that the text shares.
        unlockBeltText.onUpdate();

        unlockBoxerText = new TextArea();
        unlockBoxerText.alignment = 257;

        Widget boxerPanel = new FrameBorder();
        boxerPanel.child = unlockBoxerText;
        unlockBoxerText.bounds = boxerPanel.bounds;

        unlockPortrait = new FrameSprite(portraitImage, 0);
        unlockNameFrame = new FrameSprite(characterImage, 0);

        unlockBoxerScreen.setRow(0, 1, 2);
        unlockBoxerScreen.setRow(1, 1, 1);
        unlockBoxerScreen.setRow(2, 1, 1);
        unlockBoxerScreen.setRow(3, 1, 2);
        unlockBoxerScreen.addCell(0, 0, new LabelWidget(whiteFont, CharCodec.getText(116, null)), 1, TableLayout.SPAN);
        unlockBoxerScreen.addCell(1, 0, unlockPortrait, 1, TableLayout.SPAN);
        unlockBoxerScreen.addCell(2, 0, unlockNameFrame, 1, TableLayout.SPAN);
        unlockBoxerScreen.addCell(3, 0, boxerPanel, 1, TableLayout.ALIGN_VERT);
        unlockBoxerScreen.onUpdate();
        unlockBoxerText.onUpdate();

        unlockedTrophyText = new TextArea();
        unlockedTrophyText.alignment = 257;

        // Declared as Widget, so onEnter casts it to FrameSprite before setting its frame.
        trophyNameFrame = new FrameSprite(characterImage, 0);

        Widget trophyPanel = new FrameBorder();
        trophyPanel.child = unlockedTrophyText;
        unlockedTrophyText.bounds = trophyPanel.bounds;

        unlockedTrophyScreen.setRow(0, 1, 2);
        unlockedTrophyScreen.setRow(1, 1, 1);
        unlockedTrophyScreen.setRow(2, 1, 1);
        unlockedTrophyScreen.setRow(3, 1, 2);
        unlockedTrophyScreen.addCell(0, 0, new LabelWidget(largeRedFont, CharCodec.getText(232, null)), 1, TableLayout.SPAN);
        // The same plate widget already sits in statsScreen.
        unlockedTrophyScreen.addCell(1, 0, portraitFrame, 1, TableLayout.SPAN);
        unlockedTrophyScreen.addCell(2, 0, trophyNameFrame, 1, TableLayout.SPAN);
        unlockedTrophyScreen.addCell(3, 0, trophyPanel, 1, TableLayout.ALIGN_VERT);
        unlockedTrophyScreen.onUpdate();
        unlockedTrophyText.onUpdate();

        resultPanel.alignment = 3;

        winText = new TextArea();
        winText.alignment = 3;

        Widget winPanel = new FrameBorder();
        winPanel.child = winText;
        winText.bounds = winPanel.bounds;

        // Same belt-or-label choice as the unlock banner. winBeltName exists only in the first
        // case.
        if (beltNameImage != null) {
            winBelt = new FrameSprite(beltFrames, 3);
            winBeltName = new FrameSprite(beltNameImage, 0);
            winBelt.child = winBeltName;
        } else {
            winBelt = new LabelWidget(blackFont, newline);
        }

        winSpacer = new Widget();
        // Leaves empty space between belt and name, where paint draws fighter 0.
        winSpacer.bounds.height = (short) GameView.mapY(128);

        winScreen.setRow(0, 1, 1);
        winScreen.setRow(1, 1, -1);
        winScreen.setRow(2, 1, 3);
        winScreen.setRow(3, 1, -1);
        winScreen.setRow(4, 1, 1);
        winScreen.addCell(0, 0, new LabelWidget(largeRedFont, CharCodec.getText(95, null)), 1, TableLayout.SPAN);
        winScreen.addCell(1, 0, winBelt, 1, TableLayout.SPAN);
        winScreen.addCell(2, 0, winSpacer, 1, TableLayout.SPAN);
        winScreen.addCell(3, 0, nameFrame, 1, TableLayout.SPAN);
        winScreen.addCell(4, 0, winPanel, 1, 0);
        winScreen.onUpdate();
        winText.onUpdate();

        photoText.alignment = 3;
        optionsHeader.content = new LabelWidget(whiteFont, CharCodec.getText(9, null));
        resetItem.content = new LabelWidget(blackFont, CharCodec.getText(245, null));

        // The label sits between the two triangles, and the whole row becomes scoreItem's content.
        LabelWidget scoreLabel = new LabelWidget(blackFont, CharCodec.getText(56, null));
        TableLayout scoreRow = new TableLayout(1);
        scoreRow.setRow(0, 3, -1);
        scoreRow.addCell(0, 0, leftTriangleFrame, -1, TableLayout.ALIGN_VERT);
        scoreRow.addCell(0, 1, scoreLabel, -1, TableLayout.ALIGN_VERT);
        scoreRow.addCell(0, 2, rightTriangleFrame, -1, TableLayout.ALIGN_VERT);
        scoreRow.onUpdate();
        scoreItem.content = scoreRow;

        musicLabel = new LabelWidget(blackFont, CharCodec.getText(57, null));
        // The initial frame reflects musicOn at build time: 0 when on, 1 when off.
        musicToggleBar = new FrameSprite(SceneManager.loader, musicOn ? 0 : 1);
        TableLayout musicRow = new TableLayout(1);
        musicRow.setRow(0, 2, -1);
        musicRow.addCell(0, 0, musicLabel, -1, TableLayout.ALIGN_VERT);
        musicRow.addCell(0, 1, musicToggleBar, -1, TableLayout.ALIGN_VERT);
        musicRow.onUpdate();
        musicItem.content = musicRow;

        vibrationLabel = new LabelWidget(blackFont, CharCodec.getText(58, null));
        // Same frame rule as the music toggle, driven by vibrationOn.
        vibrationToggleBar = new FrameSprite(SceneManager.loader, vibrationOn ? 0 : 1);
        TableLayout vibrationRow = new TableLayout(1);
        vibrationRow.setRow(0, 2, -1);
        vibrationRow.addCell(0, 0, vibrationLabel, -1, TableLayout.ALIGN_VERT);
        vibrationRow.addCell(0, 1, vibrationToggleBar, -1, TableLayout.ALIGN_VERT);
        vibrationRow.onUpdate();
        vibrationItem.content = vibrationRow;

        tipsPanel.menu.alignment = 1;
        helpHeader.content = new LabelWidget(whiteFont, CharCodec.getText(10, null));
        tipsItem.content = new LabelWidget(blackFont, CharCodec.getText(64, null));
        rulesPanel.menu.alignment = 1;
        legalPanel.menu.alignment = 1;
        rulesItem.content = new LabelWidget(blackFont, CharCodec.getText(65, null));
        legalItem.content = new LabelWidget(blackFont, CharCodec.getText(66, null));
    }

    /**
     * Rebuilds the credits panel for one page: the heading text 141, two blank lines, then page
     * text 142 + page. creditsIndex runs 0..7, so the pages use texts 142..149.
     */
    private static void showCreditsPage(int page) {
        creditsPanel.alignment = 3;
        creditsPanel.reset();
        creditsPanel.appendText(largeRedFont, CharCodec.getText(141, null));
        creditsPanel.appendText(largeRedFont, newline);
        creditsPanel.appendText(largeRedFont, newline);
        CompactString pageText = CharCodec.getText(page + 142, null);
        creditsPanel.appendText(whiteFont, pageText);
        creditsPanel.onUpdate();
    }

    /**
     * Starts the intro phase, during which no screen is current and update and paint run their
     * intro branches. It drops the background and the current sound, plays the intro animation
     * from frame 0, and fetches the loading text once.
     */
    public final void startIntro() {
        App.throttleFrame();
        App.collectGarbage();
        background = null;
        SoundPlayer.getInstance().releaseCurrent();
        softKeys = 4;
        setBackgroundColor(-16777216);
        introAnimation.load("intro");
        introAnimation.resume();
        introAnimation.play(0, Short.MAX_VALUE);
        if (loadingText == null) {
            loadingText = CharCodec.getText(4, null);
        }
        loaded = true;
    }

    /**
     * Frees the title images and the background. reload restores both, along with the menu sheet.
     */
    public final void unload() {
        App.logMemory("FrontEnd.unload() start");
        menuTitle.releaseImages();
        background = null;
        App.logMemory("FrontEnd.unload() end");
    }

    /**
     * Reapplies musicOn to the sound player, reloads the background only if unload cleared it,
     * reloads the menu and title images, and clears held keys.
     */
    public final void reload() {
        App.logMemory("FrontEnd.reload() start");
        SoundPlayer.getInstance().setEnabled(musicOn);
        App.collectGarbage();
        if (background == null) {
            loadBackground("/menu_bg.png");
        }
        menuSheet.load();
        if (menuTitle != null) {
            menuTitle.loadImages();
        }
        GameView.resetKeys();
        loaded = true;
        App.logMemory("FrontEnd.reload() end");
    }

    /**
     * Clears the pending transition actions and the slide flag, then resets the screen stack to
     * mainMenu. It also reapplies the music setting and saves, so each return through this method
     * writes front-end progress.
     */
    public final void showMainMenu() {
        SceneManager.pendingActionSave = 0;
        SceneManager.pendingAction = 0;
        SceneManager.sliding = false;
        super.resetTo(mainMenu);
        setBackgroundColor(0);
        applyMusicSetting();
        GameMain.saveFrontEnd();
    }

    /**
     * Enables or disables the player by musicOn. When music is on and the fight is not paused,
     * track 0 starts with loop count -1.
     */
    public static void applyMusicSetting() {
        SoundPlayer.getInstance().setEnabled(musicOn);
        if (musicOn && !FightScreen.paused) {
            SoundPlayer.getInstance().setLoopCount(-1);
            SoundPlayer.getInstance().trigger(0);
        }
    }

    /**
     * Truncated mean of skillPercent over all 9 characters. Example: a total of 400 gives 44.
     */
    private int averageSkillPercent() {
        int total = 0;
        for (int slot = 0; slot < 9; slot++) {
            total += skillPercent(slot);
        }
        return total / 9;
    }

    /**
     * unlockedBoxers starts at 4 and reaches 9, so 4 gives 0% and 9 gives 100%; 6 gives 40.
     */
    private static int characterPercent() {
        return 100 * (unlockedBoxers - 4) / 5;
    }

    /**
     * Counts set trophy bits over the 9 characterOrder entries. Example: 3 trophies give 300 / 9 =
     * 33.
     */
    private static int trophyPercent() {
        int count = 0;
        for (int idx = 0; idx < 9; idx++) {
            int character = characterOrder[idx];
            if ((trophyMask & 1 << character) != 0) {
                count++;
            }
        }
        return count * 100 / 9;
    }

    /**
     * Called as a screen becomes current. It releases image banks the target does not use, fills
     * in the screen's content, soft keys and footer text, and ends by loading the banks the target
     * draws from.
     */
    public final void onEnter(Screen screen) {
        activeScreen = screen;
        // softKeys is a bit set. In drawSoftKeys, bit 1 shows the right key with text 83, and bit
        // 2 or 4 shows footerText on the left. In update, bit 4 also sends any key press back,
        // except on the screens listed there.
        softKeys = 1;
        footerText = CharCodec.getText(85, null);
        // First release pass. The unlock-belt and win screens drop portraits, the difficulty menu
        // drops names and portraits, and profile, character select and unlock-boxer drop belts.
        // The next-opponent screen drops portraits and belts, and any other screen drops all
        // three.
        if (screen != unlockBeltScreen && screen != winScreen) {
            if (screen == difficultyMenu) {
                nameSheet.release();
                portraitSheet.release();
            } else if (screen != profileScreen && screen != characterSelectScreen && screen != unlockBoxerScreen) {
                if (screen == nextOpponentScreen) {
                    portraitSheet.release();
                    beltSheet.release();
                } else {
                    portraitSheet.release();
                    beltSheet.release();
                    nameSheet.release();
                }
            } else {
                beltSheet.release();
            }
        } else {
            portraitSheet.release();
        }
        // Only the trophy grid, stats, broken-faces and unlocked-trophy screens keep the trophy
        // sheet.
        if (screen != trophyScreen && screen != statsScreen && screen != brokenFacesScreen && screen != unlockedTrophyScreen) {
            trophySheet.release();
        }
        // Only a switch made through startFight prepares a fight; resuming with action 5 shows the
        // game screen without it. Mode 2 takes venue roundIndex % 5, and mode 0 takes a random one
        // bounded by the unlocked count.
        if (screen == GameMain.gameScreen) {
            if (gameRequested) {
                App.collectGarbage();
                GameMain.gameState.prepareFight();
                if (BoxerGame.mode == 2) {
                    GameMain.gameScreen.setVenue(BoxerGame.roundIndex % 5);
                }
                if (BoxerGame.mode == 0) {
                    GameMain.gameScreen.setVenue(BoxerGame.randomInRange(0, unlockedLevels - 1));
                }
                gameRequested = false;
            }
            // The game screen shows only the left soft key here. drawSoftKeys then picks its
            // labels from the game screen's actions.
            softKeys = 2;
        } else {
            // Places the entered screen in the content cell of the shared frame.
            mainLayout.addCell(1, 1, screen, contentWeight, 0);
            if (screen instanceof SelectionMenu) {
                ((SelectionMenu) screen).alignment = menuAlignment;
            }
            // The title row's size becomes 0 for screens that are not text areas, panels or
            // selection menus, and for photoText. It becomes -1 for the rest.
            if (!(screen instanceof TextArea) && !(screen instanceof MenuScreen) && !(screen instanceof SelectionMenu)
                    || screen == photoText) {
                mainLayout.rowSizes[0] = 0;
            } else {
                mainLayout.rowSizes[0] = -1;
            }
            mainLayout.rowSizes[2] = -1;
            mainLayout.onUpdate();
            // Clearing selected before selectNext makes the highlight start again from the first
            // selectable item instead of where it was left.
            if (screen instanceof SelectionMenu) {
                SelectionMenu menu = (SelectionMenu) screen;
                menu.selected = -1;
                menu.selectNext();
                // Submenus get softKeys 3, a left footer plus the right key. The main menu and the
                // first-run language menu get 2, the left key only.
                if (menu != mainMenu && (selectedLanguage >= 0 || menu != languageMenu)) {
                    softKeys = 3;
                } else {
                    softKeys = 2;
                }
            }
            // Text screens show only the right key, unless flashOn adds the left key with text 84.
            if (screen instanceof MenuScreen || screen instanceof TextArea) {
                if (flashOn) {
                    softKeys = 2;
                    footerText = CharCodec.getText(84, null);
                } else {
                    softKeys = 1;
                }
            }
            if (screen == mainMenu) {
                mainMenu.onUpdate();
            }
            // These three panels keep only the right key, overriding the flashOn choice above.
            if (screen == aboutPanel || screen == tipsPanel || screen == rulesPanel) {
                softKeys = 1;
            }
            // The about text is rebuilt on each visit: text 60, then a line with text 61, " V" and
            // the MIDlet-Version property, then texts 62 and 63.
            if (screen == aboutPanel) {
                App.collectGarbage();
                CompactString version;
                (version = new CompactString(50, 0)).appendString("\n").append(CharCodec.getText(61, null)).appendString(" V");
                version.appendString(GameMidlet.getProperty("MIDlet-Version"));
                version.appendString("\n\n");
                aboutPanel.menu.reset();
                aboutPanel.menu.appendText(whiteFont, CharCodec.getText(60, null));
                aboutPanel.menu.appendText(whiteFont, version);
                aboutPanel.menu.appendText(whiteFont, CharCodec.getText(62, null));
                aboutPanel.menu.appendText(whiteFont, CharCodec.getText(63, null));
                softKeys = 1;
            }
            // Tips and rules are rebuilt on each visit from their fixed text ids. Garbage is
            // collected first.
            if (screen == tipsPanel) {
                App.collectGarbage();
                tipsPanel.menu.reset();
                tipsPanel.menu.appendText(whiteFont, CharCodec.getText(69, null));
                tipsPanel.menu.appendText(whiteFont, CharCodec.getText(70, null));
                softKeys = 1;
            }
            if (screen == rulesPanel) {
                App.collectGarbage();
                rulesPanel.menu.reset();
                rulesPanel.menu.appendText(whiteFont, CharCodec.getText(72, null));
                rulesPanel.menu.appendText(whiteFont, CharCodec.getText(73, null));
                rulesPanel.menu.appendText(whiteFont, CharCodec.getText(74, null));
                rulesPanel.menu.appendText(whiteFont, CharCodec.getText(75, null));
                softKeys = 1;
            }
            if (screen == legalPanel) {
                App.collectGarbage();
                legalPanel.menu.reset();
                legalPanel.menu.appendText(whiteFont, CharCodec.getText(77, null));
                // The legal page always starts with text 77. Text 67 or text 78 follows, depending
                // on whether FightScreen.legalNotice is null.
                if (FightScreen.legalNotice == null) {
                    legalPanel.menu.appendText(whiteFont, CharCodec.getText(67, null));
                } else {
                    legalPanel.menu.appendText(whiteFont, CharCodec.getText(78, null));
                }
                softKeys = 1;
            }
            // Credits show page creditsIndex. softKeys 4 shows the footer on the left.
            if (screen == creditsPanel) {
                showCreditsPage(creditsIndex);
                softKeys = 4;
            }
            // The photo text frames the menu title image between texts 230 and 231.
            if (screen == photoText) {
                photoText.alignment = 3;
                photoText.reset();
                photoText.appendText(whiteFont, CharCodec.getText(230, null));
                photoText.appendText(whiteFont, newline);
                photoText.appendText(whiteFont, newline);
                photoText.appendText(whiteFont, newline);
                photoText.append(menuTitle, 0);
                photoText.appendText(whiteFont, newline);
                photoText.appendText(whiteFont, CharCodec.getText(231, null));
                photoText.onUpdate();
                footerText = CharCodec.getText(84, null);
                softKeys = 2;
            }
            // Example for the total line: characters 40, skill 30 and trophies 33 give 40/4 + 30/2
            // + 33/4 = 10 + 15 + 8 = 33%. Each term truncates separately.
            if (screen == statsText) {
                statsText.alignment = 3;
                statsText.reset();
                CompactString totalLine = new CompactString(50, 0);
                CompactString boxerLine = new CompactString(50, 0);
                CompactString trophyLine = new CompactString(50, 0);
                CompactString skillLine = new CompactString(50, 0);
                CompactString totalPrefix = totalLine.appendString("\n\n").append(CharCodec.getText(123, null)).appendString(" ");
                int characters = characterPercent();
                int skill = averageSkillPercent();
                int trophies = trophyPercent();
                // overall progress weights unlocked boxers and trophies a quarter each, skill a half
                totalPrefix.appendInt(characters / 4 + skill / 2 + trophies / 4).appendString("%\n\n");
                boxerLine.append(CharCodec.getText(124, null)).appendString(" ").appendInt(characterPercent()).appendString("%\n");
                trophyLine.append(CharCodec.getText(125, null)).appendString(" ").appendInt(trophyPercent()).appendString("%\n");
                skillLine.append(CharCodec.getText(126, null)).appendString(" ").appendInt(averageSkillPercent()).appendString("%\n");
                statsText.appendText(largeRedFont, CharCodec.getText(122, null));
                statsText.appendText(whiteFont, totalLine);
                statsText.appendText(whiteFont, boxerLine);
                statsText.appendText(whiteFont, trophyLine);
                statsText.appendText(whiteFont, skillLine);
                statsText.onUpdate();
                softKeys = 1;
            }
            // Belts below unlockedLevels are enabled, and the rest are disabled and marked locked.
            // Item 4 stays hidden until unlockedLevels exceeds 4. Example: 3 enables items 0..2,
            // locks 3 and 4, and hides 4.
            if (screen == difficultyMenu) {
                difficultyItems[4].hidden = unlockedLevels <= 4;
                for (int level = 0; level < 5; level++) {
                    if (level < unlockedLevels) {
                        difficultyItems[level].enabled = true;
                        difficultyItems[level].locked = false;
                    } else {
                        difficultyItems[level].enabled = false;
                        difficultyItems[level].locked = true;
                    }
                }
                difficultyMenu.onUpdate();
            }
            // Character select restarts the menu music if a fight left it pending, and shows
            // footer text 91.
            if (screen == characterSelectScreen) {
                if (menuMusicPending) {
                    SoundPlayer.getInstance().setLoopCount(-1);
                    SoundPlayer.getInstance().trigger(0);
                    menuMusicPending = false;
                }
                loadBackground("/menu_bg.png");
                softKeys = 4;
                footerText = CharCodec.getText(91, null);
                // Modes 0 and 3 pick a second fighter, and they give the opponent-side cells
                // different style values from the other modes.
                if (BoxerGame.mode != 0 && BoxerGame.mode != 3) {
                    characterSelectScreen.setCellStyle(0, 1, 0, 3);
                    characterSelectScreen.setCellStyle(1, 1, 0, 3);
                    characterSelectScreen.setCellStyle(1, 2, 0, 3);
                } else {
                    characterSelectScreen.setCellStyle(0, 1, 1, 3);
                    characterSelectScreen.setCellStyle(1, 1, -1, 3);
                    characterSelectScreen.setCellStyle(1, 2, 1, 3);
                }
                // Name frames follow characterOrder positions. Mode 3 always restarts at choosing
                // the player, and while the player is chosen no opponent name is shown.
                playerNameFrame.frame = playerIndex;
                if (BoxerGame.mode == 3) {
                    selectingPlayer = true;
                }
                if (selectingPlayer) {
                    opponentNameFrame.frame = -1;
                }
                mainLayout.onUpdate();
                // The portrait strip scrolls to the current selection, and fighter 0 is loaded for
                // the preview.
                scrollPortraits();
                setupFighter(0, characterOrder[playerIndex]);
            } else if (screen == profileScreen) {
                loadBackground("/menu_bg.png");
                softKeys = 1;
                int shown = selectingPlayer ? playerIndex : opponentIndex;
                nameFrame.frame = shown;
                portraitFrameMain.frame = shown;
                hintText.reset();
                hintText.appendText(blackFont, CharCodec.getText(35 + characterOrder[shown], null));
                hintPanel.menu.reset();
                hintPanel.menu.appendText(blackFont, CharCodec.getText(44 + characterOrder[shown], null));
                profileOverlay.bounds = profileScreen.bounds;
                profileOverlay.onUpdate();
            } else if (screen == nextOpponentScreen) {
                this.background = null;
                softKeys = 4;
                footerText = CharCodec.getText(84, null);
                int opponent = BoxerGame.currentOpponent();
                opponentFrame.frame = orderIndexOf(opponent);
                spokesBackground.color = BoxerGame.characterColors[opponent];
                FightScreen.fighters[1].setCharacter(opponent, tintColor);
                FightScreen.fighters[1].loadAssets();
                // Character 8 plays only animation 0, and update does not cycle it. Others start
                // at previewAnims[0], and update continues from index 1.
                if (opponent == 8) {
                    FightScreen.fighters[1].animator.play(0);
                } else {
                    FightScreen.fighters[1].animator.play(previewAnims[0]);
                }
                previewStep = 1;
            } else if (screen == unlockBeltScreen) {
                loadBackground("/menu_bg.png");
                softKeys = 2;
                footerText = CharCodec.getText(84, null);
                // The banner names belt level + 1, either as a belt-name frame or as text 22 +
                // level.
                if (beltNameImage != null) {
                    ((FrameSprite) unlockedBeltName).frame = BoxerGame.level + 1;
                } else {
                    ((LabelWidget) unlockedBeltName).setText(CharCodec.getText(21 + BoxerGame.level + 1, null));
                }
                CompactString message = new CompactString(50, 0);
                // This screen shows the belt above the one just won, level + 1. Reaching the
                // fourth (level 3) picks text 120 and starts confetti, which paint draws under
                // the same condition.
                if (BoxerGame.level + 1 == 4) {
                    message.append(CharCodec.getText(120, null));
                } else {
                    message.append(CharCodec.getText(119, null));
                }
                message.appendString("").append(CharCodec.getText(21 + BoxerGame.level + 1, null)).appendString(" ").append(CharCodec.getText(121, null));
                unlockBeltText.reset();
                unlockBeltText.appendText(whiteFont, message);
                if (BoxerGame.level == 3) {
                    startConfetti();
                }
                unlockBeltText.onUpdate();
            } else if (screen == unlockBoxerScreen) {
                loadBackground("/menu_bg.png");
                softKeys = 2;
                footerText = CharCodec.getText(84, null);
                unlockPortrait.frame = orderIndexOf(BoxerGame.opponent);
                unlockNameFrame.frame = orderIndexOf(BoxerGame.opponent);
                CompactString message;
                (message = new CompactString(50, 0)).appendString("\n").append(CharCodec.getText(117, null)).appendString(" ")
                        .appendString(BoxerGame.displayNames[BoxerGame.opponent].toUpperCase()).appendString("!\n ");
                unlockBoxerText.reset();
                unlockBoxerText.appendText(whiteFont, message);
                unlockBoxerText.onUpdate();
            } else if (screen == winScreen) {
                this.background = null;
                softKeys = 4;
                footerText = CharCodec.getText(84, null);
                winBackground.color = BoxerGame.characterColors[BoxerGame.player];
                nameFrame.frame = orderIndexOf(BoxerGame.player);
                // The win screen shows level itself, not the next belt.
                if (beltNameImage != null) {
                    winBeltName.frame = BoxerGame.level;
                } else {
                    ((LabelWidget) winBelt).setText(CharCodec.getText(21 + BoxerGame.level, null));
                }
                CompactString message;
                (message = new CompactString(50, 0)).append(CharCodec.getText(114, null)).appendString(" ")
                        .append(CharCodec.getText(21 + BoxerGame.level, null)).appendString(" ").append(CharCodec.getText(115, null));
                winText.reset();
                winText.appendText(whiteFont, message);
                winText.onUpdate();
                FightScreen.fighters[0].loadAssets();
                FightScreen.fighters[0].animator.play(30);
            } else if (screen == unlockedTrophyScreen) {
                loadBackground("/menu_bg.png");
                softKeys = 2;
                footerText = CharCodec.getText(84, null);
                detailPortrait.sheet = trophySheet.getFrame(Fighter.characterNames[BoxerGame.opponent]);
                ((FrameSprite) trophyNameFrame).frame = orderIndexOf(BoxerGame.opponent);
                unlockedTrophyText.reset();
                if ((trophyMask & 1 << BoxerGame.opponent) != 0) {
                    CompactString message;
                    (message = new CompactString(50, 0)).append(CharCodec.getText(219, null)).appendString(" ")
                            .appendString(BoxerGame.displayNames[BoxerGame.opponent]);
                    unlockedTrophyText.appendText(whiteFont, message);
                    if (BoxerGame.opponent != 2 && BoxerGame.opponent != 6) {
                        unlockedTrophyText.appendText(whiteFont, CharCodec.getText(220, null));
                    } else {
                        unlockedTrophyText.appendText(whiteFont, CharCodec.getText(221, null));
                    }
                } else {
                    unlockedTrophyText.appendText(whiteFont, CharCodec.getText(222, null));
                }
                unlockedTrophyText.onUpdate();
            } else if (screen == statsScreen) {
                loadBackground("/menu_bg.png");
                softKeys = 2;
                footerText = CharCodec.getText(84, null);
                leftStatsText.reset();
                rightStatsText.reset();
                for (int category = 0; category < 8; category++) {
                    CompactString leftLine = new CompactString(10, 0);
                    CompactString rightLine = new CompactString(10, 0);
                    leftLine.appendInt(moveCategoryTotal(0, category)).appendString("\n");
                    rightLine.appendInt(moveCategoryTotal(1, category)).appendString("\n");
                    leftStatsText.appendText(blackFont, leftLine);
                    rightStatsText.appendText(blackFont, rightLine);
                }
                leftStatsText.onUpdate();
                rightStatsText.onUpdate();
                boolean trophyWon;
                // A nonzero count for move 26 by side 0 wins the opponent's trophy. The bit is
                // saved at once.
                if (trophyWon = BoxerGame.moveCounts[0][26] > 0) {
                    trophyMask |= 1 << BoxerGame.opponent;
                    GameMain.saveFrontEnd();
                }
                BoxerGame state = GameMain.gameState;
                resultText.reset();
                if (trophyWon) {
                    resultText.appendText(blackFont, CharCodec.getText(110, null));
                    resultText.appendText(blackFont, newline);
                } else if (state.roundWins[0] <= state.roundWins[1] && state.turnCount != 0) {
                    resultText.appendText(blackFont, CharCodec.getText(112, null));
                    resultText.appendText(blackFont, newline);
                } else {
                    resultText.appendText(blackFont, CharCodec.getText(111, null));
                    resultText.appendText(blackFont, newline);
                }
                // The summary is the game screen's result label, a newline, then text 113 and the
                // total round count of both sides.
                CompactString summary;
                (summary = new CompactString(40, 0)).append(GameMain.gameScreen.resultLabel).append(newline)
                        .append(CharCodec.getText(113, null)).appendString(" ").appendInt(state.roundWins[0] + state.roundWins[1]);
                resultText.appendText(blackFont, summary);
                resultText.onUpdate();
                detailPortrait.sheet = trophySheet.getFrame(Fighter.characterNames[BoxerGame.opponent]);
                statsOverlay.bounds = statsScreen.bounds;
                statsOverlay.onUpdate();
            } else if (screen == trophyScreen) {
                loadBackground("/trophy_heads.png");
                gridCol = 1;
                gridRow = 1;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        int cell;
                        if ((cell = row * 3 + col) < characterOrder.length) {
                            trophyHeads[cell].frame = (trophyMask & 1 << characterOrder[cell]) != 0 ? 0 : -1;
                        }
                    }
                }
                trophyScreen.onUpdate();
                softKeys = 1;
            } else {
                loadBackground("/menu_bg.png");
            }
            // The controls screen shows both soft keys, with text 84 on the left.
            if (screen == controlsScreen) {
                softKeys = 2;
                footerText = CharCodec.getText(84, null);
            }
        }
        // Second pass: the banks this screen draws from are loaded, and garbage is collected
        // before each load. Unlock-belt loads belts. The win screen loads belts and names. The
        // difficulty menu loads belts. Next-opponent and unlocked-trophy load names. Profile,
        // character select and unlock-boxer load names and portraits.
        if (screen == unlockBeltScreen) {
            App.collectGarbage();
            beltSheet.load();
            nameSheet.release();
            portraitSheet.release();
        } else if (screen == winScreen) {
            App.collectGarbage();
            beltSheet.load();
            nameSheet.load();
            portraitSheet.release();
        } else if (screen == difficultyMenu) {
            App.collectGarbage();
            beltSheet.load();
            nameSheet.release();
            portraitSheet.release();
        } else if (screen != profileScreen && screen != characterSelectScreen && screen != unlockBoxerScreen) {
            if (screen != nextOpponentScreen && screen != unlockedTrophyScreen) {
                portraitSheet.release();
                beltSheet.release();
                nameSheet.release();
            } else {
                App.collectGarbage();
                nameSheet.load();
                portraitSheet.release();
                beltSheet.release();
            }
        } else {
            App.collectGarbage();
            nameSheet.load();
            portraitSheet.load();
            beltSheet.release();
        }
        // The trophy sheet is loaded only for the four screens that draw trophy frames.
        if (screen != trophyScreen && screen != brokenFacesScreen && screen != unlockedTrophyScreen && screen != statsScreen) {
            trophySheet.release();
        } else {
            trophySheet.load();
        }
        // The control sheet is loaded only for the controls screen and released on any other
        // entry.
        if (screen == controlsScreen) {
            controlSheet.load();
            return;
        }
        controlSheet.release();
    }

    /**
     * Extends the unlocked character count to include the current opponent's position in
     * characterOrder. Example: unlockedBoxers 4 and an opponent at position 5 give unlockedBoxers 6, and the
     * unlock screen is shown. Returns true only when that screen was shown.
     */
    private boolean checkBoxerUnlock() {
        if (orderIndexOf(BoxerGame.opponent) >= unlockedBoxers) {
            unlockedBoxers = orderIndexOf(BoxerGame.opponent) + 1;
            // layoutPages updates the strip for the new count before the unlock screen opens.
            layoutPages();
            showScreen(unlockBoxerScreen, true);
            return true;
        }
        return false;
    }

    private boolean checkBeltUnlock() {
        // Runs only when the belt just won reaches the current cap and the cap is still below 5.
        // Example: cap 2 and level 1 make the cap 3. Winning level 0 again leaves it at 2.
        if (unlockedLevels <= BoxerGame.level + 1 && unlockedLevels < 5) {
            unlockedLevels = BoxerGame.level + 2;
            // The new cap is stored as player fighter 0's level, in skillLevels or levelSlot8. Its
            // score nibble is cleared, so skillPercent counts the new level from score 0.
            int character = FightScreen.fighters[0].characterId;
            int level = unlockedLevels;
            if (character == 8) {
                levelSlot8 = level;
            } else {
                skillLevels = skillLevels & ~(15 << (character << 2)) | (level & 0xf) << (character << 2);
            }
            setSkillScore(FightScreen.fighters[0].characterId, 0);
            showScreen(unlockBeltScreen, true);
            return true;
        }
        // When no belt is won, flashOn leads to photoText and returns true. Otherwise the main
        // menu opens and false is returned.
        if (flashOn) {
            showScreen(photoText, true);
            return true;
        }
        showMainMenu();
        return false;
    }

    /**
     * With a saved career, the career is loaded and a resume dialog is built from texts 234..237,
     * the player's text 26 + id, belt text 21 + level, and round roundIndex + 1. onKey answers
     * action 24 by continuing and action 25 by starting over. Without a save, the game state is
     * reset and character select opens.
     */
    private void startCareer() {
        if (GameMain.hasSavedCareer()) {
            GameMain.loadCareer();
            CompactString message;
            (message = new CompactString(100, 0)).append(CharCodec.getText(234, null)).appendString(" ")
                    .append(CharCodec.getText(26 + BoxerGame.player, null)).appendString(" ").append(CharCodec.getText(235, null)).appendString(" ")
                    .append(CharCodec.getText(21 + BoxerGame.level, null)).appendString(" ").append(CharCodec.getText(236, null)).appendString(" ")
                    .appendInt(BoxerGame.roundIndex + 1).appendString(" ").append(CharCodec.getText(237, null));
            showDialog(message, 24, 25, true);
            return;
        }
        GameMain.gameState.reset();
        showScreen(characterSelectScreen, true);
    }

    /**
     * Asks before restarting the mode that already has progress. onKey action 6 starts
     * pendingChoice's mode, and action 5 resumes the game screen.
     */
    private void confirmNewGame(int choice) {
        pendingChoice = choice;
        CompactString message;
        (message = new CompactString(100, 0)).append(CharCodec.getText(238, null)).appendString(" ").append(modeName(choice))
                .appendString(" ").append(CharCodec.getText(239, null));
        showDialog(message, 5, 6, true);
    }

    /**
     * Names the new mode and the current one. onKey action 26 starts pendingChoice's mode, and
     * action 27 does nothing.
     */
    private void confirmSwitchMode(int choice) {
        pendingChoice = choice;
        CompactString message;
        (message = new CompactString(200, 0)).append(CharCodec.getText(240, null)).appendString(" ").append(modeName(choice))
                .appendString(" ").append(CharCodec.getText(241, null)).appendString(" ").append(modeName(BoxerGame.mode))
                .appendString(" ").append(CharCodec.getText(242, null));
        showDialog(message, 26, 27, true);
    }

    /**
     * Dispatches a chosen item by the screen it came from. okAction and backAction stand for the
     * soft keys, and update also sends okAction for key 16 on several info screens. The first
     * chain handles one screen each. The later checks for the bonus, difficulty, main, options and
     * language menus run afterwards for any screen.
     */
    public final void onItemSelected(Screen screen, GroupNode item) {
        if (screen == modeMenu) {
            // Any mode-menu pick resets the selection to player position 0 and opponent position 1
            // and reloads both preview fighters.
            resetSelection();
            if (item == modeItemA) {
                // A mode with progress asks first, unless the progress belongs to mode 3. The same
                // mode gets the new-game dialog, and a different mode gets the switch dialog.
                if (GameMain.gameState.hasProgress() && BoxerGame.mode != 3) {
                    if (BoxerGame.mode == 0) {
                        confirmNewGame(0);
                    } else {
                        confirmSwitchMode(0);
                    }
                } else {
                    BoxerGame.mode = 0;
                    GameMain.gameState.phase = 6;
                    showScreen(characterSelectScreen, true);
                }
            }
            if (item == modeItemB) {
                if (GameMain.gameState.hasProgress() && BoxerGame.mode != 3) {
                    if (BoxerGame.mode == 1) {
                        confirmNewGame(1);
                    } else {
                        confirmSwitchMode(1);
                    }
                } else {
                    BoxerGame.mode = 1;
                    GameMain.gameState.phase = 6;
                    startCareer();
                }
            }
            if (item == modeItemC) {
                if (GameMain.gameState.hasProgress() && BoxerGame.mode != 3) {
                    confirmSwitchMode(3);
                } else {
                    BoxerGame.mode = 3;
                    FightScreen.forcedOpponent = -1;
                    showScreen(characterSelectScreen, true);
                }
            }
            // secretItem is not in modeMenu's item list. This branch runs only if the item arrives
            // and secretUnlocked is true; it sets mode 4 and opens text 18 with actions 15 and 17.
            if (item == secretItem && secretUnlocked) {
                BoxerGame.mode = 4;
                showDialog(CharCodec.getText(18, null), 15, 17, true);
            }
        } else if (screen == characterSelectScreen) {
            // OK opens the profile of the side being chosen. Back returns from opponent to player
            // choice. From player choice, back leaves only when the previous screen is not the
            // game screen.
            if (item == SceneManager.okAction) {
                showScreen(profileScreen, true);
            }
            if (item == SceneManager.backAction) {
                if (!selectingPlayer) {
                    opponentNameFrame.frame = -1;
                    selectingPlayer = true;
                } else if (getPreviousScreen() != GameMain.gameScreen) {
                    goBack(true);
                }
            }
        } else if (screen != profileScreen) {
            if (screen == nextOpponentScreen) {
                if (item == SceneManager.okAction) {
                    // The first career round goes through the controls screen. Every other case
                    // starts the fight directly.
                    if (BoxerGame.mode == 1 && BoxerGame.roundIndex == 0) {
                        showScreen(controlsScreen, true);
                    } else {
                        startFight();
                    }
                }
            } else if (screen == controlsScreen) {
                if (item == SceneManager.okAction) {
                    startFight();
                }
            } else if (screen == unlockedTrophyScreen) {
                if (item == SceneManager.okAction) {
                    showScreen(statsScreen, true);
                }
            } else if (screen == statsScreen) {
                if (item == SceneManager.okAction) {
                    if (BoxerGame.mode != 0 && BoxerGame.mode != 3) {
                        if (BoxerGame.mode == 1) {
                            // Career: advance while opponentQueue has fights left, and let a boxer
                            // unlock pre-empt the opponent preview. Past the last fight the state
                            // is reset and the win screen follows. Modes other than 0, 1 and 3 do
                            // nothing here.
                            if (++BoxerGame.roundIndex < BoxerGame.opponentQueue.length) {
                                GameMain.saveCareer();
                                if (!checkBoxerUnlock()) {
                                    GameMain.gameState.prepareFight();
                                    showScreen(nextOpponentScreen, true);
                                }
                            } else {
                                GameMain.gameState.reset();
                                showScreen(winScreen, true);
                            }
                        }
                    } else {
                        showMainMenu();
                    }
                }
            } else if (screen == winScreen) {
                if (item == SceneManager.okAction) {
                    // Leaving the win screen frees fighter 0's assets and the current sound. A
                    // boxer unlock takes priority, and the belt check runs only when there is
                    // none.
                    FightScreen.fighters[0].releaseAssets();
                    SoundPlayer.getInstance().releaseCurrent();
                    if (!checkBoxerUnlock()) {
                        checkBeltUnlock();
                    }
                }
            } else if (screen == photoText) {
                if (item == SceneManager.okAction) {
                    showMainMenu();
                }
            } else if (screen == unlockBeltScreen) {
                if (item == SceneManager.okAction) {
                    GameMain.saveFrontEnd();
                    showMainMenu();
                }
            } else if (screen == resultPanel) {
                if (item == SceneManager.okAction) {
                    showMainMenu();
                }
            } else if (screen == unlockBoxerScreen) {
                // checkBeltUnlock returns false after it has already called showMainMenu. The next
                // fight is then still prepared, and the next-opponent screen is shown after that.
                if (item == SceneManager.okAction && !checkBeltUnlock()) {
                    GameMain.gameState.prepareFight();
                    showScreen(nextOpponentScreen, true);
                }
            } else if (screen == acceptPhotoScreen) {
                if (item == SceneManager.okAction) {
                    // Modes 0 and 1 accept through onKey(21); other modes go to
                    // beatUpScreen. Back goes through onKey(16).
                    if (BoxerGame.mode != 0 && BoxerGame.mode != 1) {
                        showScreen(beatUpScreen, true);
                    } else {
                        onKey(21);
                    }
                }
                if (item == SceneManager.backAction) {
                    onKey(16);
                }
            } else if (SceneManager.currentScreen == creditsPanel) {
                if (item == SceneManager.okAction) {
                    showMainMenu();
                }
                if (item == SceneManager.backAction) {
                    creditsIndex = (creditsIndex + 1) % 8;
                    showCreditsPage(creditsIndex);
                }
            }
        }
        if (screen == bonusMenu && item == brokenFacesItem) {
            attachedFlag = false;
        }
        if (screen == difficultyMenu) {
            for (int level = 0; level < 5; level++) {
                if (item == difficultyItems[level]) {
                    // Picking belt n hands level n to the game state and opens the next-opponent
                    // screen.
                    GameMain.gameState.selectLevel(level);
                    showScreen(nextOpponentScreen, true);
                }
            }
        }
        if (screen == mainMenu) {
            if (item == playItem) {
                showScreen(modeMenu, true);
            }
            if (item == moreGamesItem) {
                GameMain.openMoreGames();
            }
            // This item opens text 80 with actions 3 and 4. onKey answers 3 by saving and shutting
            // down, and 4 by going back.
            if (item == creditsItem) {
                showDialog(CharCodec.getText(80, null), 3, 4, false);
            }
        }
        if (screen == optionsMenu) {
            if (item == resetItem) {
                // The reset dialog, text 247, uses action 14, which wipes all progress, and action
                // 4, which goes back.
                showDialog(CharCodec.getText(247, null), 14, 4, false);
            }
            if (item == musicItem) {
                // Flips musicOn and the toggle frame, and enables or disables the sound player to
                // match.
                musicOn = !musicOn;
                musicToggleBar.frame = musicOn ? 0 : 1;
                SoundPlayer.getInstance().setEnabled(musicOn);
                // Outside a fight, track 0 is stopped or looped here. Inside a fight, FightScreen
                // handles the change.
                if (SceneManager.currentScreen != GameMain.gameScreen) {
                    if (!musicOn) {
                        SoundPlayer.getInstance().releaseCurrent();
                    } else {
                        SoundPlayer.getInstance().setLoopCount(-1);
                        SoundPlayer.getInstance().trigger(0);
                    }
                } else {
                    FightScreen.restartMusic();
                }
            }
            if (item == vibrationItem) {
                // Flips vibrationOn and the toggle frame.
                vibrationOn = !vibrationOn;
                vibrationToggleBar.frame = vibrationOn ? 0 : 1;
                if (vibrationOn) {
                    // Vibrates only when vibration is being switched on.
                    SoundPlayer.getInstance().onChange(250);
                }
            }
        }
        if (screen == languageMenu) {
            for (int slot = 0; slot < languageCount; slot++) {
                if (item == languageItems[slot]) {
                    // A language pick is applied and saved at once. The footer and every label are
                    // rebuilt with setupItemTexts, and the game screen resets so it picks up the
                    // new texts.
                    CharCodec.setLanguage(slot);
                    GameMain.saveFrontEnd();
                    footerText = CharCodec.getText(85, null);
                    setupItemTexts();
                    GameMain.gameScreen.reset();
                    // selectedLanguage is assigned only after this test, so a first-run pick restarts
                    // the intro instead of going back. Once it is set, update's null-screen branch
                    // plays the intro rather than reopening this menu.
                    if (selectedLanguage < 0) {
                        SceneManager.currentScreen = null;
                        startIntro();
                    } else {
                        goBack(true);
                    }
                    selectedLanguage = slot;
                }
            }
        }
    }

    /**
     * gameRequested makes onEnter prepare the fight when the game screen appears.
     */
    private void startFight() {
        gameRequested = true;
        SceneManager.pendingAction = 4;
        showScreen(GameMain.gameScreen, true);
    }

    private static void scrollPanel(MenuScreen panel) {
        // Scrolling happens only when the text is taller than the panel. 0x800000 is 128.0 in
        // 16.16, scaled first by GameView.scaleY and then by frameDelta. Example: GameView.scaleY 0x10000
        // and frameDelta 0x8000 give a step of 0x400000, which is 64.0. Key 1 scrolls one way and
        // key 8 the other; the bar follows the offset.
        if (panel.menu.contentBounds.height > panel.bounds.height) {
            // 16.16 fixed-point scroll distance for this frame
            int speed = ((0x800000 ^ GameView.scaleY) & 0x8000000) != 0 ? -(int) (-8388608L * GameView.scaleY >> 16)
                    : (int) (8388608L * GameView.scaleY >> 16);
            int step = ((App.frameDelta ^ speed) & 0x8000000) != 0 ? -(int) ((long) -App.frameDelta * speed >> 16)
                    : (int) ((long) App.frameDelta * speed >> 16);
            if (GameView.isPressed(1)) {
                panel.menu.scroll(step);
            } else if (GameView.isPressed(8)) {
                panel.menu.scroll(-step);
            }
            panel.slider.setPosition(-panel.menu.scrollY);
        }
    }

    /**
     * True for the second half of each 1000 ms cycle of blinkTimer.
     */
    public static boolean isBlinkOn() {
        if (blinkTimer > 500) {
            return true;
        }
        return false;
    }

    /**
     * Returns the characterOrder position of a character id, or -1 if it is absent. With the
     * identity table, id 4 returns 4.
     */
    private static int orderIndexOf(int character) {
        for (int idx = 0; idx < characterOrder.length; idx++) {
            if (characterOrder[idx] == character) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Per-frame logic. While no screen is current, it runs the intro: the first-run language menu,
     * the blink timer, the intro animation and the skip key. Otherwise it handles the language
     * preview, generic back and OK keys, panel scrolling, and the per-screen input and animations.
     */
    public final void update() {
        if (SceneManager.currentScreen == null) {
            // On first run, the main menu is set up underneath and the language menu is opened
            // over it, so the intro waits until a language is chosen.
            if (selectedLanguage < 0) {
                background = null;
                loadBackground("/menu_bg.png");
                showMainMenu();
                GameView.resetKeys();
                introDone = true;
                showScreen(languageMenu, false);
                SceneManager.clearEffects();
                SceneManager.removeFinishedTimers();
                return;
            }
            // blinkTimer cycles through 0..1000 ms and drives the blink.
            if ((blinkTimer += App.frameDeltaMillis) > 1000) {
                blinkTimer -= 1000;
            }
            introAnimation.update(App.frameDelta);
            // Mask 1048575 has the low 20 bits set, so any of those keys ends the intro. The main
            // menu is built here only if the first-run path has not built it yet. Text 81 then
            // asks about music, and onKey's actions 9 and 10 switch it on or off.
            if (GameView.isJustPressed(1048575)) {
                if (!introDone) {
                    background = null;
                    loadBackground("/menu_bg.png");
                    showMainMenu();
                }
                GameView.resetKeys();
                showDialog(CharCodec.getText(81, null), 9, 10, true);
                SceneManager.clearEffects();
                SceneManager.removeFinishedTimers();
            }
            // The superclass update still runs during the intro.
            super.onUpdate();
            return;
        }
        SelectionMenu shownMenu;
        // While the first-run language list is open, moving the highlight switches language at
        // once, so the list's own labels preview it. selected - 1 skips item 0, which is
        // languageHeader. lastPreviewed stops this running again until the highlight moves.
        if (SceneManager.currentScreen instanceof SelectionMenu && (shownMenu = (SelectionMenu) SceneManager.currentScreen) == languageMenu
                && selectedLanguage < 0 && lastPreviewed != shownMenu.selected) {
            CharCodec.setLanguage(shownMenu.selected - 1);
            footerText = CharCodec.getText(85, null);
            languageHeader.content = new LabelWidget(whiteFont, CharCodec.getText(59, null));
            lastPreviewed = shownMenu.selected;
        }
        // Keys are processed only when no slide transition is running. The blink timer also pauses
        // during a slide.
        if (!SceneManager.sliding) {
            if ((blinkTimer += App.frameDeltaMillis) > 1000) {
                blinkTimer -= 1000;
            }
            // A screen with softKeys bit 4 goes back on any key, except for the listed screens,
            // which handle their keys themselves.
            if (SceneManager.currentScreen != acceptPhotoScreen && SceneManager.currentScreen != nextOpponentScreen
                    && SceneManager.currentScreen != creditsPanel && SceneManager.currentScreen != characterSelectScreen
                    && SceneManager.currentScreen != winScreen && (softKeys & 4) != 0 && GameView.isJustPressed(1048575)) {
                goBack(true);
            }
            if (SceneManager.currentScreen instanceof MenuScreen) {
                scrollPanel((MenuScreen) SceneManager.currentScreen);
            }
            // Key 16 acts as OK on these info screens by sending okAction to onItemSelected.
            if (GameView.isJustPressed(16) && (SceneManager.currentScreen == profileScreen || SceneManager.currentScreen == nextOpponentScreen
                    || SceneManager.currentScreen == controlsScreen || SceneManager.currentScreen == statsScreen
                    || SceneManager.currentScreen == winScreen || SceneManager.currentScreen == unlockBeltScreen
                    || SceneManager.currentScreen == unlockBoxerScreen || SceneManager.currentScreen == resultPanel)) {
                onItemSelected(SceneManager.currentScreen, SceneManager.okAction);
            }
        }
        super.onUpdate();
        // The profile's hint text scrolls with the same keys as other panels and gets its idle
        // update.
        if (SceneManager.currentScreen == profileScreen) {
            scrollPanel(hintPanel);
            hintPanel.onIdle();
        }
        if (SceneManager.currentScreen == controlsScreen) {
            pulseTimer += App.frameDeltaMillis;
            if (pulseTimer > 500) {
                pulseTimer -= 500;
                controlPulse.frame++;
                controlPulse.frame = controlPulse.frame % faceBreakerBar.frameCount;
            }
        }
        // Keys 2, 4, 1 and 8 move the broken-faces cursor, clamped to 0..2. Example: gridCol 0
        // stays 0 on key 2.
        if (SceneManager.currentScreen == brokenFacesScreen) {
            if (GameView.isJustPressed(2)) {
                gridCol = gridCol - 1 < 0 ? 0 : gridCol - 1 > 2 ? 2 : gridCol - 1;
            }
            if (GameView.isJustPressed(4)) {
                gridCol = gridCol + 1 < 0 ? 0 : gridCol + 1 > 2 ? 2 : gridCol + 1;
            }
            if (GameView.isJustPressed(1)) {
                gridRow = gridRow - 1 < 0 ? 0 : gridRow - 1 > 2 ? 2 : gridRow - 1;
            }
            if (GameView.isJustPressed(8)) {
                gridRow = gridRow + 1 < 0 ? 0 : gridRow + 1 > 2 ? 2 : gridRow + 1;
            }
            // Mask 15 covers the four movement keys, so any move marks only the cursor's polaroid
            // with frame 1 and relays out the grid.
            if (GameView.isJustPressed(15)) {
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        polaroidFrames[row * 3 + col].frame = col == gridCol && row == gridRow ? 1 : 0;
                    }
                }
                brokenFacesScreen.onUpdate();
            }
        }
        if (SceneManager.currentScreen == nextOpponentScreen) {
            int animState = FightScreen.fighters[1].animator.update(App.frameDelta);
            if (BoxerGame.currentOpponent() != 8 && (animState == 1 || animState == 2)) {
                // Cycles the preview through previewAnims whenever the animation reports state 1 or
                // 2, wrapping to 0 after the last entry.
                FightScreen.fighters[1].animator.play(previewAnims[previewStep++]);
                if (previewStep >= previewAnims.length) {
                    previewStep = 0;
                }
            }
        }
        int winAnimState;
        // The win pose, animation 30, restarts when the animator reports state 1 or 2.
        if (SceneManager.currentScreen == winScreen
                && ((winAnimState = FightScreen.fighters[0].animator.update(App.frameDelta)) == 1 || winAnimState == 2)) {
            FightScreen.fighters[0].animator.play(30);
        }
        if (SceneManager.currentScreen == characterSelectScreen) {
            // The highest selectable position is unlockedBoxers - 1, capped at 8 for the 9 entries of
            // characterOrder. The while loops wrap: with unlockedBoxers 6, left from 0 gives 5 and
            // right from 5 gives 0.
            int lastIndex = unlockedBoxers - 1 < 8 ? unlockedBoxers - 1 : 8;
            if (selectingPlayer) {
                if (GameView.isJustPressed(2)) {
                    playerIndex--;
                    while (playerIndex < 0) {
                        playerIndex += lastIndex + 1;
                    }
                    while (playerIndex > lastIndex) {
                        playerIndex -= lastIndex + 1;
                    }
                    setupFighter(0, characterOrder[playerIndex]);
                }
                if (GameView.isJustPressed(4)) {
                    playerIndex++;
                    while (playerIndex < 0) {
                        playerIndex += lastIndex + 1;
                    }
                    while (playerIndex > lastIndex) {
                        playerIndex -= lastIndex + 1;
                    }
                    setupFighter(0, characterOrder[playerIndex]);
                }
                // In career mode, confirming the player also records the opponent position and
                // loads that player's stored level into unlockedLevels before the belt menu opens.
                // Other modes switch to choosing the opponent.
                if (GameView.isJustPressed(16)) {
                    if (BoxerGame.mode == 1) {
                        BoxerGame.player = characterOrder[playerIndex];
                        BoxerGame.opponent = characterOrder[opponentIndex];
                        unlockedLevels = getSkillLevel(BoxerGame.player);
                        showScreen(difficultyMenu, true);
                    } else {
                        selectingPlayer = false;
                        // The opponent must differ from the player, so it moves one step on and
                        // wraps. Example: lastIndex 5 with both at 5 gives opponent 0.
                        if (opponentIndex == playerIndex) {
                            opponentIndex = playerIndex + 1;
                            while (opponentIndex < 0) {
                                opponentIndex += lastIndex + 1;
                            }
                            while (opponentIndex > lastIndex) {
                                opponentIndex -= lastIndex + 1;
                            }
                        }
                        opponentNameFrame.frame = opponentIndex;
                        setupFighter(1, characterOrder[opponentIndex]);
                    }
                }
            } else {
                if (GameView.isJustPressed(2)) {
                    opponentIndex--;
                    while (opponentIndex < 0) {
                        opponentIndex += lastIndex + 1;
                    }
                    while (opponentIndex > lastIndex) {
                        opponentIndex -= lastIndex + 1;
                    }
                    setupFighter(1, characterOrder[opponentIndex]);
                }
                if (GameView.isJustPressed(4)) {
                    opponentIndex++;
                    while (opponentIndex < 0) {
                        opponentIndex += lastIndex + 1;
                    }
                    while (opponentIndex > lastIndex) {
                        opponentIndex -= lastIndex + 1;
                    }
                    setupFighter(1, characterOrder[opponentIndex]);
                }
                if (GameView.isJustPressed(16)) {
                    // Career fights preview the opponent first, and other modes show the controls
                    // screen. The chosen positions become BoxerGame player and opponent ids.
                    TableLayout nextScreen = BoxerGame.mode == 1 ? nextOpponentScreen : controlsScreen;
                    BoxerGame.player = characterOrder[playerIndex];
                    BoxerGame.opponent = characterOrder[opponentIndex];
                    showScreen(nextScreen, true);
                }
            }
            // The player preview animates every frame. The opponent animates only once it is
            // shown.
            FightScreen.fighters[0].animator.update(App.frameDelta);
            if (!selectingPlayer) {
                FightScreen.fighters[1].animator.update(App.frameDelta);
            }
            // On key mask 22, the name frames are refreshed and the strip rescrolled. Positions and
            // frames are saved first, so portraits that change cell can slide. This runs after any
            // index change above in the same frame.
            if (GameView.isJustPressed(22)) {
                playerNameFrame.frame = playerIndex;
                if (!selectingPlayer) {
                    opponentNameFrame.frame = opponentIndex;
                }
                for (int idx = 0; idx < 6; idx++) {
                    savedXs[idx] = portraitSprites[idx].bounds.x;
                    savedYs[idx] = portraitSprites[idx].bounds.y;
                    savedFrames[idx] = portraitSprites[idx].frame;
                }
                scrollPortraits();
                // slide portraits that moved to a new cell from their old position
                int shift = savedFrames[0] - portraitSprites[0].frame;
                for (int idx = 0; idx < 6; idx++) {
                    if (idx + shift >= 0 && idx + shift < 6 && savedFrames[idx] == portraitSprites[idx + shift].frame
                            && savedXs[idx] != portraitSprites[idx + shift].bounds.x) {
                        short targetX = portraitSprites[idx + shift].bounds.x;
                        short targetY = portraitSprites[idx + shift].bounds.y;
                        portraitSprites[idx + shift].bounds.x = savedXs[idx];
                        portraitSprites[idx + shift].bounds.y = savedYs[idx];
                        SceneManager.addEffect(new SlideMover(0, 250, portraitSprites[idx + shift], 0, targetX - savedXs[idx], targetY - savedYs[idx]));
                    }
                }
            }
        }
    }

    /**
     * Puts the player at position 0 and the opponent at 1, returns to choosing the player, and
     * loads both preview fighters. stripStart is also reset to 0.
     */
    private void resetSelection() {
        stripStart = 0;
        playerIndex = 0;
        opponentIndex = 1;
        selectingPlayer = true;
        setupFighter(0, characterOrder[playerIndex]);
        setupFighter(1, characterOrder[opponentIndex]);
    }

    /**
     * Called when unlockedBoxers changes. If either position now lies past the unlocked range, the
     * selection is reset. The strip is refilled from the start, and cells past unlockedBoxers show the
     * last portrait frame.
     */
    private void layoutPages() {
        int lastIndex = unlockedBoxers - 1 < 8 ? unlockedBoxers - 1 : 8;
        // Example: after a reset to unlockedBoxers 4, lastIndex is 3, so playerIndex 5 triggers
        // resetSelection.
        if (playerIndex > lastIndex || opponentIndex > lastIndex) {
            resetSelection();
        }
        for (int idx = 0; idx < portraitSprites.length; idx++) {
            portraitSprites[idx].frame = idx < unlockedBoxers ? idx : portraitImage.frameCount - 1;
        }
    }

    /**
     * Places a fighter beside its box. x is the box centre shifted 16 mapped units outward: left
     * for side 0, right for side 1. y is taken from the left box for both sides. The result is
     * converted by FightScreen.toWorld and stored as 16.16.
     */
    private void setupFighter(int side, int character) {
        // Loads the character with tintColor and starts animation 0 before reading the animator's
        // height for the y position.
        FightScreen.fighters[side].setCharacter(character, tintColor);
        FightScreen.fighters[side].loadAssets();
        FightScreen.fighters[side].animator.play(0);
        int x;
        if (side == 0) {
            x = leftBoxFrame.bounds.x + leftBoxFrame.bounds.width / 2 - GameView.mapX(16);
        } else {
            x = rightBoxFrame.bounds.x + rightBoxFrame.bounds.width / 2 + GameView.mapX(16);
        }
        int y = leftBoxFrame.bounds.y + leftBoxFrame.bounds.height
                + (FightScreen.fighters[side].animator.getHeight() - leftBoxFrame.bounds.height) / 2;
        // toWorld results are stored as 16.16. Example: 5 becomes 327680, and -5 becomes -327680.
        FightScreen.fighters[side].position[0] = FightScreen.toWorld(x) < 0 ? -(-FightScreen.toWorld(x) << 16) : FightScreen.toWorld(x) << 16;
        FightScreen.fighters[side].position[1] = FightScreen.toWorld(y) < 0 ? -(-FightScreen.toWorld(y) << 16) : FightScreen.toWorld(y) << 16;
    }

    private void scrollPortraits() {
        if (selectingPlayer) {
            int first;
            // The 6-cell strip starts 3 before the selection, clamped to 0 and to frameCount - 1 -
            // 6. That keeps start + 5 below the sheet's last frame, which is the filler for cells
            // past unlockedBoxers. Example: with frameCount 10, playerIndex 2 gives 0, playerIndex 5 gives
            // 2 and playerIndex 8 gives 3.
            int start = (first = 0 > playerIndex - 3 ? 0 : playerIndex - 3) < portraitImage.frameCount - 1 - 6 ? first : portraitImage.frameCount - 1 - 6;
            for (int idx = 0; idx < portraitSprites.length; idx++) {
                portraitSprites[idx].frame = start + idx < unlockedBoxers ? start + idx : portraitImage.frameCount - 1;
                // Cells holding the player's or opponent's position get size argument 3, and the
                // other cells get 2.
                if (start + idx != playerIndex && start + idx != opponentIndex) {
                    characterSelectScreen.addCell(2, idx, portraitSprites[idx], 2, TableLayout.ALIGN_VERT);
                } else {
                    characterSelectScreen.addCell(2, idx, portraitSprites[idx], 3, TableLayout.ALIGN_VERT);
                }
            }
            stripStart = start;
        } else {
            // Same strip placement, but centred on the opponent's position while the opponent is
            // chosen.
            int first;
            int start = (first = 0 > opponentIndex - 3 ? 0 : opponentIndex - 3) < portraitImage.frameCount - 1 - 6 ? first : portraitImage.frameCount - 1 - 6;
            for (int idx = 0; idx < portraitSprites.length; idx++) {
                portraitSprites[idx].frame = start + idx < unlockedBoxers ? start + idx : portraitImage.frameCount - 1;
                if (start + idx != playerIndex && start + idx != opponentIndex) {
                    characterSelectScreen.addCell(2, idx, portraitSprites[idx], 2, TableLayout.ALIGN_VERT);
                } else {
                    characterSelectScreen.addCell(2, idx, portraitSprites[idx], 3, TableLayout.ALIGN_VERT);
                }
            }
            stripStart = start;
        }
        characterSelectScreen.onUpdate();
    }

    /**
     * Handles dialog results and shortcut actions, passed as numbers, after the superclass's own
     * handling. Each case either finishes with a return or breaks out of the switch, and nothing
     * runs after it.
     */
    public final void onKey(int action) {
        super.onKey(action);
        switch (action) {
            // Saves front-end progress, then shuts the application down.
            case 3:
                GameMain.saveFrontEnd();
                App.shutdown();
                return;
            case 4:
                goBack(true);
                return;
            // Resumes the paused game and shows the game screen. Because gameRequested stays
            // false, onEnter does not prepare a new fight.
            case 5:
                GameMain.gameScreen.resume();
                showScreen(GameMain.gameScreen, true);
                return;
            case 6:
            case 26:
                // Starts the mode saved in pendingChoice: modes 0 and 3 go to character select,
                // and mode 1 goes through startCareer. Mode 3 also clears forcedOpponent.
                GameMain.gameState.phase = 6;
                if (pendingChoice == 0) {
                    BoxerGame.mode = 0;
                    showScreen(characterSelectScreen, true);
                    return;
                }
                if (pendingChoice == 1) {
                    BoxerGame.mode = 1;
                    startCareer();
                    return;
                }
                if (pendingChoice == 3) {
                    FightScreen.forcedOpponent = -1;
                    BoxerGame.mode = 3;
                    showScreen(characterSelectScreen, true);
                    return;
                }
                break;
            case 7:
                // Uses up one retry, saves the career, and starts the fight again.
                GameMain.gameState.retriesLeft--;
                GameMain.saveCareer();
                startFight();
                return;
            case 8:
                // Resets the game state and shows the credits panel.
                GameMain.gameState.reset();
                showScreen(creditsPanel, true);
                return;
            case 9:
                // Turns music on, syncs the toggle, starts track 0 looping, and opens the main
                // menu.
                musicOn = true;
                App.collectGarbage();
                musicToggleBar.frame = musicOn ? 0 : 1;
                SoundPlayer.getInstance().setEnabled(musicOn);
                SoundPlayer.getInstance().setLoopCount(-1);
                SoundPlayer.getInstance().trigger(0);
                showMainMenu();
                return;
            case 10:
                // Turns music off, syncs the toggle, and opens the main menu.
                musicOn = false;
                musicToggleBar.frame = musicOn ? 0 : 1;
                SoundPlayer.getInstance().setEnabled(musicOn);
                showMainMenu();
                return;
            // Wipes all progress back to its starting values. Language, music and vibration are
            // kept. The player preview is reset to character 0, the strip is refreshed, and the
            // result is saved.
            case 14:
                {
                    unlockedLevels = 1;
                    unlockedBoxers = 4;
                    BoxerGame.player = 0;
                    playerIndex = 0;
                    setupFighter(0, BoxerGame.player);
                    layoutPages();
                    bonusUnlocked = false;
                    secretUnlocked = false;
                    extraUnlocked = false;
                    trophyMask = 0;
                    int level = unlockedLevels;
                    // unlockedLevels is 1 at this point, so every character's level field, slot 8
                    // included, becomes 1. The score loop below then clears every score.
                    for (int slot = 0; slot < 9; slot++) {
                        if (slot == 8) {
                            levelSlot8 = level;
                        } else {
                            skillLevels = skillLevels & ~(15 << (slot << 2)) | (level & 0xf) << (slot << 2);
                        }
                    }
                    for (int slot = 0; slot < 9; slot++) {
                        setSkillScore(slot, 0);
                    }
                    GameMain.gameState.reset();
                    GameMain.saveFrontEnd();
                    return;
                }
            // Continues the saved career: the venue follows the belt level, and the next-opponent
            // screen opens.
            case 24:
                GameMain.gameScreen.setVenue(BoxerGame.level);
                showScreen(nextOpponentScreen, true);
                return;
            case 25:
                // Starts the career over with character 0 selected at character select.
                GameMain.gameState.reset();
                BoxerGame.player = 0;
                setupFighter(0, BoxerGame.player);
                showScreen(characterSelectScreen, true);
                break;
            case 27:
                return;
            case 28:
                // Leaves a fight for the main menu with transition action 8 and the pause cleared.
                SceneManager.pendingAction = 8;
                FightScreen.paused = false;
                instance.showMainMenu();
                return;
            default:
                break;
        }
    }

    /**
     * State 2 sets transition type 1 only when no type is set yet.
     */
    protected final int applyState(int newState) {
        super.applyState(newState);
        switch (newState) {
            case 2:
                if (SceneManager.pendingAction == 0) {
                    SceneManager.pendingAction = 1;
                }
                break;
            default:
                break;
        }
        // Returns 0 whatever the superclass returned.
        return 0;
    }

    /**
     * Places a piece at a random x across the screen and 16.0 to screenHeight units above the top.
     * Its x velocity is between -16.0 and 16.0 and its y velocity between 24.0 and 40.0, all in
     * 16.16. drawConfetti scales them by frameDelta.
     */
    private void respawnConfetti(int index) {
        confettiPositions[index][0] = BoxerGame.randomInRange(0, GameView.screenWidth < 0 ? -(-GameView.screenWidth << 16) : GameView.screenWidth << 16);
        confettiPositions[index][1] = -BoxerGame.randomInRange(1048576, GameView.screenHeight < 0 ? -(-GameView.screenHeight << 16) : GameView.screenHeight << 16);
        confettiVelocities[index][0] = BoxerGame.randomInRange(-1048576, 1048576);
        confettiVelocities[index][1] = BoxerGame.randomInRange(1572864, 2621440);
    }

    /**
     * Respawns all 30 pieces and restarts the frame timer. onEnter calls it when the belt reaching
     * level 3 is unlocked.
     */
    public final void startConfetti() {
        for (int idx = 0; idx < 30; idx++) {
            respawnConfetti(idx);
        }
        confettiTimer = 0;
    }

    /**
     * Moves each piece by velocity times frameDelta in 16.16 and respawns pieces that leave the
     * screen. Each piece is drawn with frame 0 or 1 of one of the four sprites.
     */
    public final void drawConfetti(Canvas2 g, Sprite[] sprites) {
        confettiTimer += App.frameDeltaMillis;
        if (confettiTimer > 500) {
            confettiTimer = 0;
        }
        for (int idx = 0; idx < 30; idx++) {
            confettiPositions[idx][0] = confettiPositions[idx][0] + (((confettiVelocities[idx][0] ^ App.frameDelta) & 0x8000000) != 0
                    ? -(int) ((long) -confettiVelocities[idx][0] * App.frameDelta >> 16) : (int) ((long) confettiVelocities[idx][0] * App.frameDelta >> 16));
            confettiPositions[idx][1] = confettiPositions[idx][1] + (((confettiVelocities[idx][1] ^ App.frameDelta) & 0x8000000) != 0
                    ? -(int) ((long) -confettiVelocities[idx][1] * App.frameDelta >> 16) : (int) ((long) confettiVelocities[idx][1] * App.frameDelta >> 16));
            // A piece respawns once it is more than 8.0 units past the left, right or bottom edge.
            // -524288 is -8.0.
            if (confettiPositions[idx][0] < -524288
                    || confettiPositions[idx][0] > (GameView.screenWidth + 8 < 0 ? -(-(GameView.screenWidth + 8) << 16) : GameView.screenWidth + 8 << 16)
                    || confettiPositions[idx][1] > (GameView.screenHeight + 8 < 0 ? -(-(GameView.screenHeight + 8) << 16) : GameView.screenHeight + 8 << 16)) {
                respawnConfetti(idx);
            }
            sprites[idx & 3].drawFrame(g, confettiTimer > 250 ? 1 : 0,
                    confettiPositions[idx][0] < 0 ? -(-confettiPositions[idx][0] >> 16) : confettiPositions[idx][0] >> 16,
                    confettiPositions[idx][1] < 0 ? -(-confettiPositions[idx][1] >> 16) : confettiPositions[idx][1] >> 16);
        }
    }

    /**
     * Draws one frame in layers: an optional slide capture, then the intro, or a front-end screen
     * with background, menu underlays, layout, overlays, fighter previews and soft keys, or the
     * game screen's own draw.
     */
    public final void paint(Canvas2 g) {
        // While the more-games view is open, only it is painted, and any exception from it is
        // ignored.
        if (GameMain.moreGamesOpen) {
            try {
                GameMain.moreGames.paint(g);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // During a slide, the captured screen buffer is drawn first. The setClip calls made here
        // are undone in reverse order at the end of paint.
        if (SceneManager.sliding) {
            g.setClip(SceneManager.slideAnim.bounds.x, SceneManager.slideAnim.bounds.y);
            try {
                g.drawSprite(SceneManager.screenBuffer, SceneManager.screenBounds.x, SceneManager.screenBounds.y,
                        SceneManager.screenBounds.width < SceneManager.screenBuffer.getWidth() ? (int) SceneManager.screenBounds.width
                                : SceneManager.screenBuffer.getWidth(),
                        SceneManager.screenBounds.height < SceneManager.screenBuffer.getHeight() ? (int) SceneManager.screenBounds.height
                                : SceneManager.screenBuffer.getHeight(),
                        0, SceneManager.screenBounds.x, SceneManager.screenBounds.y, 20);
            } catch (Exception e) {}
            g.setClip(SceneManager.slideX, SceneManager.slideY);
        }
        // Intro phase: the superclass draws first, then the intro animation near the bottom, then
        // the loading text during the second half of each blink cycle.
        if (SceneManager.currentScreen == null) {
            super.paint(g);
            if (introAnimation != null && loaded) {
                introAnimation.draw(g, GameView.screenWidth / 2, GameView.screenHeight - GameView.mapY(64), false);
            }
            if (blinkTimer > 500) {
                short textWidth = whiteFont.measure(loadingText);
                whiteFont.paint(g, loadingText, (GameView.screenWidth - textWidth) / 2, GameView.mapY(290), GameView.clip);
            }
        } else if (SceneManager.currentScreen != GameMain.gameScreen && menuBar != null) {
            if (SceneManager.currentScreen == winScreen) {
                if (flashOn) {
                    // blend between neighbouring colours of the cycle, 16.16 fixed-point phase
                    int color = GraphicsUtils.blendColor(spinAngle < 0 ? -spinAngle & 0xffff : spinAngle & 0xffff,
                            spinColors[spinAngle < 0 ? -(-spinAngle >> 16) : spinAngle >> 16],
                            spinColors[spinAngle + 65536 < 0 ? -(-(spinAngle + 65536) >> 16) : spinAngle + 65536 >> 16]);
                    GraphicsUtils.drawGradient(g, 0, 0, GameView.screenWidth, GameView.screenHeight, BoxerGame.characterColors[BoxerGame.player], color, 1);
                    spinAngle += App.frameDelta;
                    while (spinAngle < 0) {
                        spinAngle += (spinColors.length - 1 < 0 ? -(-(spinColors.length - 1) << 16) : spinColors.length - 1 << 16) + 1;
                    }
                    // Keeps spinAngle within 0..6.0 in 16.16. Example: 400000 exceeds 393216, so
                    // 393217 is subtracted, leaving 6783.
                    while (spinAngle > (spinColors.length - 1 < 0 ? -(-(spinColors.length - 1) << 16) : spinColors.length - 1 << 16)) {
                        spinAngle -= (spinColors.length - 1 < 0 ? -(-(spinColors.length - 1) << 16) : spinColors.length - 1 << 16) + 1;
                    }
                } else {
                    // Without flashOn, the win background is a fixed gradient from the player's
                    // colour.
                    GraphicsUtils.drawGradient(g, 0, 0, GameView.screenWidth, GameView.screenHeight, BoxerGame.characterColors[BoxerGame.player], -16777216, 1);
                }
                winBackground.draw(g);
            } else if (SceneManager.currentScreen == photoText) {
                g.setColor(-16777216);
                g.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            } else {
                // Tiles the background, rounding the tile count up on each axis. Example: a width
                // of 240 with 100-wide tiles gives 2 + 1 = 3 columns.
                if (background != null) {
                    int columns = GameView.screenWidth / background.getWidth() + (GameView.screenWidth % background.getWidth() > 0 ? 1 : 0);
                    int rows = GameView.screenHeight / background.getHeight() + (GameView.screenHeight % background.getHeight() > 0 ? 1 : 0);
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            g.drawImageAt(background, col * background.getWidth(), row * background.getHeight(), 20);
                        }
                    }
                } else {
                    // Screens that clear background, such as next-opponent, get this gradient
                    // instead.
                    GraphicsUtils.drawGradient(g, 0, 0, GameView.screenWidth, GameView.screenHeight, -16754256, -16777216, 1);
                }
                // The band is two gradients meeting in the middle: the opponent's colour to -1,
                // then back to the opponent's colour.
                if (SceneManager.currentScreen == nextOpponentScreen) {
                    Rect bounds;
                    int half = (bounds = spokesBackground.bounds).height / 2;
                    GraphicsUtils.drawGradient(g, 0, bounds.y, GameView.screenWidth, half, BoxerGame.characterColors[BoxerGame.currentOpponent()], -1, 1);
                    GraphicsUtils.drawGradient(g, 0, bounds.y + half, GameView.screenWidth, half, -1, BoxerGame.characterColors[BoxerGame.currentOpponent()], 1);
                }
            }
            // Only selection menus get drawMenu's underlays, drawn before the layout so the item
            // labels sit on top.
            if ((SceneManager.currentScreen != null && SceneManager.currentScreen instanceof SelectionMenu
                    || SceneManager.currentScreen == aboutPanel || SceneManager.currentScreen == tipsPanel
                    || SceneManager.currentScreen == rulesPanel) && SceneManager.currentScreen instanceof SelectionMenu) {
                drawMenu(g, (SelectionMenu) SceneManager.currentScreen);
            }
            // The shared frame draws the current screen in its content cell. The profile and stats
            // overlays are drawn over it.
            mainLayout.draw(g);
            if (SceneManager.currentScreen == profileScreen) {
                profileOverlay.draw(g);
            }
            if (SceneManager.currentScreen == statsScreen) {
                statsOverlay.draw(g);
            }
            // Item 0 is the header. Mode items 1..4 show texts 223..226, and bonus items 1..3 show
            // texts 227..229.
            int hintY = GameView.mapY(268);
            if (SceneManager.currentScreen == modeMenu && modeMenu.selected > 0 && modeMenu.selected < 5) {
                short textWidth = whiteFont.measure(CharCodec.getText(223 + modeMenu.selected - 1, null));
                whiteFont.paint(g, CharCodec.getText(223 + modeMenu.selected - 1, null), (GameView.screenWidth - textWidth) / 2, hintY, GameView.clip);
            }
            if (SceneManager.currentScreen == bonusMenu && bonusMenu.selected > 0 && bonusMenu.selected < 4) {
                short textWidth = whiteFont.measure(CharCodec.getText(227 + bonusMenu.selected - 1, null));
                whiteFont.paint(g, CharCodec.getText(227 + bonusMenu.selected - 1, null), (GameView.screenWidth - textWidth) / 2, hintY, GameView.clip);
            }
            if (SceneManager.currentScreen == characterSelectScreen) {
                // Cursor outlines are placed relative to stripStart. A selection outside the 6
                // visible cells draws no outline.
                if (playerIndex - stripStart >= 0 && playerIndex - stripStart < portraitSprites.length) {
                    Rect bounds = portraitSprites[playerIndex - stripStart].bounds;
                    if (Sprite.needsClear) {
                        // When Sprite.needsClear is set, the clip is widened to twice the screen
                        // size before drawing outlines.
                        g.clearRect(0, 0, GameView.screenWidth << 1, GameView.screenHeight << 1);
                        Sprite.needsClear = false;
                    }
                    g.setColor(16711680);
                    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                }
                if (!selectingPlayer && opponentIndex - stripStart >= 0 && opponentIndex - stripStart < portraitSprites.length) {
                    Rect bounds = portraitSprites[opponentIndex - stripStart].bounds;
                    // The opponent's outline is offset by 1 so it stays visible when both outlines
                    // fall on the same cell.
                    g.setColor(255);
                    g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width, bounds.height);
                }
                // With the camera at 0, the fighter positions set in setupFighter map straight to
                // screen coordinates.
                FightScreen.cameraX = 0;
                FightScreen.cameraY = 0;
                FightScreen.fighters[0].draw(g);
                if (!selectingPlayer) {
                    FightScreen.fighters[1].draw(g);
                }
            }
            // The opponent preview is drawn between two 2-unit strips at the top and bottom edges
            // of the spokes band. The fighter is placed at a fixed point right of the centre.
            if (SceneManager.currentScreen == nextOpponentScreen) {
                Rect bounds = spokesBackground.bounds;
                if (Sprite.needsClear) {
                    g.clearRect(0, 0, GameView.screenWidth << 1, GameView.screenHeight << 1);
                    Sprite.needsClear = false;
                }
                g.setColor(15131879);
                g.clipRect(0, bounds.y, GameView.screenWidth, 2);
                FightScreen.cameraX = 0;
                FightScreen.cameraY = 0;
                FightScreen.fighters[1].position[0] = FightScreen.toWorld(GameView.screenWidth / 2 + GameView.mapX(24)) < 0
                        ? -(-FightScreen.toWorld(GameView.screenWidth / 2 + GameView.mapX(24)) << 16)
                        : FightScreen.toWorld(GameView.screenWidth / 2 + GameView.mapX(24)) << 16;
                FightScreen.fighters[1].position[1] = FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(75)) < 0
                        ? -(-FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(75)) << 16)
                        : FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(75)) << 16;
                FightScreen.fighters[1].draw(g);
                if (Sprite.needsClear) {
                    g.clearRect(0, 0, GameView.screenWidth << 1, GameView.screenHeight << 1);
                    Sprite.needsClear = false;
                }
                g.setColor(15131879);
                g.clipRect(0, bounds.y + bounds.height - 2, GameView.screenWidth, 2);
            }
            // The win screen draws fighter 0 centred horizontally, mapY(65) below the middle of
            // the screen.
            if (SceneManager.currentScreen == winScreen) {
                FightScreen.cameraX = 0;
                FightScreen.cameraY = 0;
                FightScreen.fighters[0].position[0] = FightScreen.toWorld(GameView.screenWidth / 2) < 0
                        ? -(-FightScreen.toWorld(GameView.screenWidth / 2) << 16) : FightScreen.toWorld(GameView.screenWidth / 2) << 16;
                FightScreen.fighters[0].position[1] = FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(65)) < 0
                        ? -(-FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(65)) << 16)
                        : FightScreen.toWorld(GameView.screenHeight / 2 + GameView.mapY(65)) << 16;
                FightScreen.fighters[0].draw(g);
            }
            // Confetti is drawn under the same level-3 test that started it in onEnter.
            if (SceneManager.currentScreen == unlockBeltScreen && BoxerGame.level == 3) {
                drawConfetti(g, confettiSprites);
            }
            // Soft keys are drawn last, over everything else on front-end screens.
            drawSoftKeys(g);
        } else if (SceneManager.currentScreen == GameMain.gameScreen) {
            SceneManager.currentScreen.draw(g);
        }
        if (SceneManager.sliding) {
            g.setClip(-SceneManager.slideX, -SceneManager.slideY);
            g.setClip(-SceneManager.slideAnim.bounds.x, -SceneManager.slideAnim.bounds.y);
        }
    }

    /**
     * Draws an underlay for every visible item that is enabled or locked. Items alternate a ±6
     * sideways shift by index parity, except on the difficulty menu when belt frames exist. The
     * selected item's underlay is drawn last, with its bob offset.
     */
    public final void drawMenu(Canvas2 g, SelectionMenu menu) {
        Vector items = menu.items;
        int selectedX = 0;
        int selectedY = 0;
        for (int index = 0; index < items.size(); index++) {
            GroupNode item;
            if (!(item = (GroupNode) items.elementAt(index)).hidden && (item.enabled || item.locked)) {
                int bobX = 0;
                int bobY = 0;
                // Even indexes shift right by mapX(6), odd ones left. The shift is also stored as
                // the item's offsetX so its label moves with the underlay.
                int shift = GameView.mapX((index & 1) == 0 ? 6 : -6);
                if (menu == difficultyMenu && beltFrames != null) {
                    shift = 0;
                }
                // The bob advances only while SceneManager.state is 1. Otherwise the selected item
                // rests at its plain shift.
                if (index == menu.selected && SceneManager.state == 1) {
                    bobPhase += App.frameDelta;
                    while (bobPhase < 0) {
                        bobPhase += 65537;
                    }
                    while (bobPhase > 65536) {
                        bobPhase -= 65537;
                    }
                    // The selected item bobs: x uses five times the phase and y four times, with
                    // amplitudes 3 and 2 after the >> 16. bobPhase is kept within 0..65536.
                    int waveX = 3 * FixedMath.sine((bobPhase << 8) * 5);
                    int waveY = 2 * FixedMath.sine(bobPhase << 8 << 2);
                    bobX = waveX < 0 ? -(-waveX >> 16) : waveX >> 16;
                    bobY = waveY < 0 ? -(-waveY >> 16) : waveY >> 16;
                    item.offsetX = bobX + shift;
                    item.offsetY = bobY;
                } else {
                    item.offsetX = shift;
                    item.offsetY = 0;
                }
                if (index != menu.selected) {
                    drawMenuItem(g, menu, index, bobX, bobY);
                } else {
                    selectedX = bobX;
                    selectedY = bobY;
                }
            }
        }
        // the selected item is drawn last so it stays on top
        drawMenuItem(g, menu, menu.selected, selectedX, selectedY);
    }

    /**
     * Draws one item's underlay, or a belt frame on the difficulty menu, centred on the item's
     * bounds plus the bob offset.
     */
    private void drawMenuItem(Canvas2 g, SelectionMenu menu, int index, int dx, int dy) {
        Widget item = (GroupNode) menu.items.elementAt(index);
        if (menu == difficultyMenu && beltFrames != null) {
            int frame;
            // level = index - 1. Example with unlockedLevels 3: levels 0 and 1 use frames 2 or 3,
            // level 2 uses frames 0 or 1, and levels 3 and 4 use frame 4; the second frame of each
            // pair is used when selected. With all 5 belts unlocked and skillPercent at least 95,
            // every level uses frames 2 or 3.
            if (index - 1 >= unlockedLevels - 1 && (unlockedLevels != 5 || skillPercent(BoxerGame.player) < 95)) {
                if (index - 1 < unlockedLevels) {
                    frame = index == menu.selected ? 1 : 0;
                } else {
                    frame = 4;
                }
            } else {
                frame = index == menu.selected ? 3 : 2;
            }
            beltFrames.drawFrame(g, frame, dx + item.bounds.x + item.bounds.width / 2 - beltFrames.getLeft(frame) / 2,
                    dy + item.bounds.y + item.bounds.height / 2 - beltFrames.getTop(frame) / 2);
            return;
        }
        int shift = GameView.mapX((index & 1) == 0 ? 6 : -6);
        // The underlay frame is the last frame for moreGamesItem and index parity for other items.
        // Its left and top offsets always come from the parity frame.
        int frame = item == moreGamesItem ? menuUnderlay.frameCount - 1 : index & 1;
        menuUnderlay.drawFrame(g, frame, dx + item.bounds.x + item.bounds.width / 2 - menuUnderlay.getLeft(index & 1) / 2 + shift,
                dy + item.bounds.y + item.bounds.height / 2 - menuUnderlay.getTop(index & 1) / 2);
    }

    /**
     * Chooses the soft key labels for the current screen, with 0 and 1 as the two key slots. Fixed
     * labels come first for the game, credits, photo-accept, beat-up and broken-faces screens.
     * Other screens follow the softKeys bits and footerText.
     */
    public final void drawSoftKeys(Canvas2 g) {
        short barY = bottomBar.bounds.y;
        short barHeight = bottomBar.bounds.height;
        // Slot 0 alone shows text 82 when there is no right action. Actions 19 and 20 show texts
        // 168 and 169. Any other case shows texts 86 and 87.
        if (SceneManager.currentScreen == SceneManager.gameScreen) {
            if (SceneManager.rightAction == -1) {
                SceneManager.drawSoftKey(g, 0, CharCodec.getText(82, null), barY, barHeight, 0);
                return;
            }
            if (SceneManager.leftAction == 19 && SceneManager.rightAction == 20) {
                SceneManager.drawSoftKey(g, 0, CharCodec.getText(168, null), barY, barHeight, 0);
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(169, null), barY, barHeight, 0);
                return;
            }
            SceneManager.drawSoftKey(g, 0, CharCodec.getText(86, null), barY, barHeight, 0);
            SceneManager.drawSoftKey(g, 1, CharCodec.getText(87, null), barY, barHeight, 0);
            return;
        }
        if (SceneManager.currentScreen == creditsPanel) {
            SceneManager.drawSoftKey(g, 0, CharCodec.getText(82, null), barY, barHeight, 0);
            SceneManager.drawSoftKey(g, 1, CharCodec.getText(90, null), barY, barHeight, 0);
            return;
        }
        if (SceneManager.currentScreen == characterSelectScreen) {
            SceneManager.drawSoftKey(g, 0, footerText, barY, barHeight, 0);
            // The back key (text 83) is hidden only when the previous screen is the game screen
            // while the player is chosen. This matches where onItemSelected refuses to go back.
            if (getPreviousScreen() != GameMain.gameScreen || !selectingPlayer) {
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(83, null), barY, barHeight, 0);
                return;
            }
        } else {
            if (SceneManager.currentScreen == acceptPhotoScreen) {
                SceneManager.drawSoftKey(g, 0, CharCodec.getText(86, null), barY, barHeight, 0);
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(87, null), barY, barHeight, 0);
                return;
            }
            if (SceneManager.currentScreen == beatUpScreen) {
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(167, null), barY, barHeight, 0);
                return;
            }
            if (SceneManager.currentScreen == brokenFacesScreen) {
                SceneManager.drawSoftKey(g, 0, CharCodec.getText(140, null), barY, barHeight, 0);
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(83, null), barY, barHeight, 0);
                return;
            }
            if (SceneManager.currentScreen == GameMain.gameScreen) {
                // A paused fight shows texts 82 and 83, and a running fight shows texts 166 and
                // 167.
                if (FightScreen.paused) {
                    SceneManager.drawSoftKey(g, 0, CharCodec.getText(82, null), barY, barHeight, 0);
                    SceneManager.drawSoftKey(g, 1, CharCodec.getText(83, null), barY, barHeight, 0);
                    return;
                }
                SceneManager.drawSoftKey(g, 0, CharCodec.getText(166, null), barY, barHeight, 0);
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(167, null), barY, barHeight, 0);
                return;
            }
            if ((softKeys & 6) != 0) {
                SceneManager.drawSoftKey(g, 0, footerText, barY, barHeight, 0);
            }
            if ((softKeys & 1) != 0) {
                SceneManager.drawSoftKey(g, 1, CharCodec.getText(83, null), barY, barHeight, 0);
            }
        }
    }

    /**
     * Writes front-end settings and progress in the fixed order load reads back: language, volume,
     * vibration, both unlock counts, three flags, trophyMask, then the level and score fields. An
     * exception is only printed, leaving whatever was written before it.
     */
    public static void save(DataOutputStream stream) {
        try {
            stream.writeInt(CharCodec.getLanguage());
            stream.writeInt(SoundPlayer.getInstance().getVolume());
            stream.writeBoolean(vibrationOn);
            stream.writeInt(unlockedLevels);
            stream.writeInt(unlockedBoxers);
            stream.writeBoolean(bonusUnlocked);
            stream.writeBoolean(secretUnlocked);
            stream.writeBoolean(extraUnlocked);
            stream.writeInt(trophyMask);
            stream.writeInt(skillLevels);
            stream.writeInt(levelSlot8);
            stream.writeInt(packedScores);
            stream.writeInt(scoreSlot8);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Reads fields in exactly the order save writes them, so any change must be made to both. The
     * stored language goes into selectedLanguage, which makes a loaded save count as a language
     * already chosen. musicOn is not stored, so the toggle bar is only synced to its current
     * value. On any exception, action 14 wipes progress and saves again.
     */
    public final void load(DataInputStream stream) {
        try {
            selectedLanguage = stream.readInt();
            int volume = stream.readInt();
            if (musicToggleBar != null) {
                musicToggleBar.frame = musicOn ? 0 : 1;
            }
            // The stored volume becomes SoundPlayer's scale. Only the toggle bar above follows
            // musicOn.
            SoundPlayer.getInstance().setScale(volume);
            vibrationOn = stream.readBoolean();
            unlockedLevels = stream.readInt();
            unlockedBoxers = stream.readInt();
            bonusUnlocked = stream.readBoolean();
            secretUnlocked = stream.readBoolean();
            extraUnlocked = stream.readBoolean();
            trophyMask = stream.readInt();
            skillLevels = stream.readInt();
            levelSlot8 = stream.readInt();
            packedScores = stream.readInt();
            scoreSlot8 = stream.readInt();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            onKey(14);
            return;
        }
    }
}
