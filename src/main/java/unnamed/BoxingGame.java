package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BoxingGame extends Canvas implements Runnable
{
    private static Random random;

    private static int[] SKIN_COLOURS = {8079920, 8667697, 13598558, 15310440, 13540484};
    private static int[] GLOVE_COLOURS = {15206148, 15230212, 15239940, 7763574, 5375208, 301544, 320744, 6666814};
    private static int[] SHORTS_COLOURS = {15925287, 16665616, 7947454, 8882055, 146672, 1098238, 1113342, 10863179};

    private int customSkinColour;
    private int customGlovesColour;
    private int customShortsColour;

    private BitmapFont bodyFont;
    public BitmapFont secondaryFont;
    public BitmapFont titleFont;

    private static final int[] MAIN_MENU_ITEMS = new int[]{13, 7, 8, 9, 10, 11, 152, 12};
    private static final int mainMenuLast = MAIN_MENU_ITEMS.length - 1;

    private static final int[] LANGUAGE_ITEMS = {0, 1, 2, 3, 4};
    private static int languageMax = LANGUAGE_ITEMS.length - 1;

    private int moreGamesMode;
    private String moreGamesWapUri;

    private static int[] OPTIONS_ITEMS = new int[]{14, 15, 5};
    private static int optionsMax = OPTIONS_ITEMS.length - 1;


    private static final int[] HELP_ITEMS = new int[]{160, 161, 162, 163, 164};
    private static final int helpMax;


    private boolean busy;
    private boolean clearScreen;
    private boolean showingTutorialPrompt;

    private int mainMenuIndex;
    private int optionsMenuIndex;
    private int languageIndex;
    private int helpIndex;

    private int screenState;
    private int nextState;
    private int listOffset;
    private int transitionScreenId;
    private int transitionArg;
    private int popupTitleId;

    private int savedRightKey;
    private int savedLeftKey;

    private int transitionTimer;

    private boolean running;

    public static int currentLanguage;

    private Animator upArrow;
    private Animator downArrow;

    public static final int[] ARENA_TEXT = {22, 23, 24, 25, 26};
    private static final int[] LOCALE_KEYS = {1112, 1113, 1114, 1115, 1116};
    private static int localeCount;

    private static int keyBits;
    private static int actionBits;

    private boolean needsFullClear;

    private int[] keyEvents;
    private int keyEventCount;

    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean unusedFlag;

    public int rightKeyCode;
    public int leftKeyCode;

    private Command rightCommand;
    private Command leftCommand;

    private CommandMenu commandSet;

    private static MIDlet midlet;
    private boolean alive;

    private long elapsedTime;
    private int paintCount;
    private int playMode;

    public PaletteImageLoader resources;
    public TileMap spriteSet;

    public int opponentIndex;
    public int playerBoxerIndex;

    private boolean[] achievements;
    private GameTask currentScreen;
    private GameTask pendingScreen;
    private int[] textOffsets;
    private char[] textChars;
    private int textLineCount;
    private int currentTextId;
    private char[][] textLines;
    public static String languageText;
    public int fightPrice;
    public int careerRound;
    public int[][] careerStats;
    public int careerWins;
    public int careerLosses;
    public int wonByKnockout;
    private int wonByTko;
    public int wonByDecision;
    public int careerMoney;
    public int[] careerBoxerStats;
    public int careerEarnings;
    public int careerDivision;
    public int careerRank;
    public int arena;
    public int opponentBoxer;
    public int boxerSkinId;
    public int careerNameLength;
    private char careerInitial0;
    private char careerInitial1;
    private char careerInitial2;
    private char careerInitial3;
    public boolean careerStarted;
    public boolean careerFinished;
    public boolean careerPending;
    public boolean careerRematch;
    public String boxerName;
    public int spriteIdA;
    public int spriteIdB;
    public int spriteIdC;
    public int spriteIdD;
    public int spriteIdE;
    public int spriteIdF;
    public int spriteIdG;
    public int spriteIdH;
    public int spriteIdI;
    public int spriteIdJ;
    public int spriteIdK;
    public int spriteIdL;
    public int spriteIdM;
    public int spriteIdN;

    private boolean redrawPending;
    private int letterboxMaxHeight;
    private int letterboxHeight;
    private int letterboxSpeed;
    private boolean letterboxOpening;

    // touch regions: 7 ints each (type, x, y, width, height, key flag, state), coordinates in 16.16 screen fractions
    private static int[] touchRegions;
    private static int touchLayoutIndex;
    private static int[] keyBitFlags;

    private boolean touchHeld = false;

    private static int[][] touchLayouts;
    private int[][] touchIcons;
    private static boolean softKeyBarInline;

    private static final String[] SOUND_FILES;
    private static long lastSoundTime;
    private static Player[] soundPlayers;
    private static boolean soundLoading;

    private String moreGamesText;
    private int wrapWidth = 21;

    static {
        helpMax = HELP_ITEMS.length - 1;

        localeCount = LOCALE_KEYS.length;
        keyBits = 0;
        actionBits = 0;
        languageText = "";
        touchLayoutIndex = -1;

        keyBitFlags = new int[]{2, 4, 8, 16, 0, 64, 128, 256, 512};

        touchLayouts = new int[][]{
                {0, 0, 42336, 21845, 4608, 2, 0,
                        0, 21845, 42336, 21845, 4608, 4, 0,
                        0, 43690, 42336, 21845, 4608, 8, 0,
                        0, 0, 46944, 21845, 4608, 16, 0,
                        0, 21845, 46944, 21845, 4608, 32, 0,
                        0, 43690, 46944, 21845, 4608, 64, 0,
                        0, 0, 51552, 21845, 4608, 128, 0,
                        0, 21845, 51552, 21845, 4608, 256, 0,
                        0, 43690, 51552, 21845, 4608, 512, 0,
                        0, 0, 57343, 16384, 8192, 2048, 0,
                        0, 16384, 57343, 16384, 8192, 1, 0,
                        0, 32768, 57343, 16384, 8192, 1024, 0,
                        3, 49152, 57343, 16383, 8192, 131072, 0},
                {3, 0, 56063, 13107, 9472, 262144, 0, 1, 0, 0, 65535, 65535, 340, 0, 3, 52428, 56063, 13107, 9472, 131072, 0},
                {0, 21845, 42336, 21845, 4608, 4, 0, 0, 0, 46944, 21845, 4608, 16, 0, 0, 43690, 46944, 21845, 4608, 64, 0, 0, 21845, 51552, 21845, 4608, 256, 0, 3, 0, 57343, 13107, 8192, 262144, 0, 3, 52428, 57343, 13107, 8192, 131072, 0},
                {3, 0, 56063, 13107, 9472, 262144, 0, 3, 52428, 56063, 13107, 9472, 131072, 0},
                {0, 21845, 46944, 21845, 4608, 4, 0, 0, 21845, 51552, 21845, 4608, 32, 0, 0, 21845, 56160, 21845, 4608, 256, 0, 3, 0, 56063, 13107, 9472, 262144, 0, 3, 52428, 56063, 13107, 9472, 131072, 0},
                {0, 0, 51552, 21845, 4608, 16, 0, 0, 21845, 51552, 21845, 4608, 32, 0, 0, 43690, 51552, 21845, 4608, 64, 0, 3, 0, 57343, 13107, 8192, 262144, 0, 3, 52428, 57343, 13107, 8192, 131072, 0},
                {0, 21845, 51552, 21845, 4608, 4, 0, 0, 21845, 56160, 21845, 4608, 256, 0, 3, 0, 56063, 13107, 9472, 262144, 0, 3, 52428, 56063, 13107, 9472, 131072, 0}};

        softKeyBarInline = false;

        SOUND_FILES = new String[]{"/roundbell.mid", "/punch.mid"};
        lastSoundTime = -1L;
        soundLoading = false;
    }

    private static final int mulFixed(final int a, final int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    public static final int randomInRange(final int min, final int max) {
        return min + (random.nextInt() & Integer.MAX_VALUE) % (max - min + 1);
    }

    public BoxingGame(final MIDlet app) {
        System.gc();

        this.setFullScreenMode(true);

        this.alive = false;
        this.commandSet = CommandMenu.instance;
        midlet = app;
        this.elapsedTime = 0L;
        this.paintCount = 0;
        this.needsFullClear = true;
        this.keyEvents = new int[4];
        this.keyEventCount = 0;
        this.clearScreen = false;
        this.busy = false;
        this.showingTutorialPrompt = false;
        this.mainMenuIndex = 0;
        this.optionsMenuIndex = 0;
        this.languageIndex = 0;
        this.helpIndex = 0;
        this.screenState = 0;
        this.listOffset = 0;
        this.transitionScreenId = -1;
        this.transitionArg = -1;
        this.moreGamesMode = 0;
        this.fightPrice = 0;
        this.careerStats = new int[6][2];
        this.careerWins = 0;
        this.careerLosses = 0;
        this.wonByKnockout = 0;
        this.wonByTko = 0;
        this.wonByDecision = 0;
        this.careerMoney = 0;
        this.careerBoxerStats = new int[PaletteImageLoader.boxerStats[0].length];

        for (int stat = 0; stat < this.careerBoxerStats.length; ++stat) {
            this.careerBoxerStats[stat] = 0;
        }

        this.careerEarnings = 0;
        this.careerDivision = 0;
        this.arena = 0;
        this.opponentBoxer = 0;
        this.boxerSkinId = 0;
        this.careerNameLength = 0;
        this.careerInitial0 = 65535;
        this.careerInitial1 = 65535;
        this.careerInitial2 = 65535;
        this.careerInitial3 = 65535;
        this.careerStarted = false;
        this.careerPending = false;
        this.careerRematch = false;
        this.boxerName = languageText;
        currentLanguage = -1;
        this.playMode = 2;
        this.achievements = new boolean[20];

        try {
            midlet.getAppProperty("JAMDAT-TurnOffGore").equals("true");
        } catch (Exception e) {
        }

        this.customSkinColour = 0;
        this.customGlovesColour = 0;
        this.customShortsColour = 0;
        this.textLines = new char[111][58];
        this.resources = new PaletteImageLoader("/");
        this.spriteSet = new TileMap();
        this.spriteSet.loadTileInfo(this.resources.openResourceStream(1110));
        this.spriteSet.loadTileData(this.resources.openResourceStream(1111));
        this.loadSpriteSet();
        this.spriteIdA = this.spriteSet.indexOfTile(1068);
        this.spriteIdB = this.spriteSet.indexOfTile(1069);
        this.spriteIdC = this.spriteSet.indexOfTile(1052);
        this.spriteIdD = this.spriteSet.indexOfTile(1032);
        this.spriteIdE = this.spriteSet.indexOfTile(1034);
        this.spriteIdG = this.spriteSet.indexOfTile(1036);
        this.spriteIdH = this.spriteSet.indexOfTile(1038);
        this.spriteIdJ = this.spriteSet.indexOfTile(1040);
        this.spriteIdK = this.spriteSet.indexOfTile(1042);
        this.spriteIdL = this.spriteSet.indexOfTile(1044);
        this.spriteIdM = this.spriteSet.indexOfTile(1046);
        this.spriteIdF = this.spriteSet.indexOfTile(1049);
        this.spriteIdI = this.spriteSet.indexOfTile(1050);
        this.spriteIdN = this.spriteSet.countMatchingTiles(1068);
        this.secondaryFont = BitmapFont.loadFont(this.resources, 1121, 1);
        this.titleFont = BitmapFont.loadFontWithPalette(this.resources, 1119, 0, new int[]{0, 0, 0, 0}, true);
        this.bodyFont = this.titleFont;
        BitmapFont fallbackFont = BitmapFont.loadFont(this.resources, 1118, 1);
        this.bodyFont.setFallback(fallbackFont);
        BitmapFont captionFont = BitmapFont.loadFont(this.resources, 1122, 1);
        BitmapFont smallFont = BitmapFont.loadFont(this.resources, 1120, 1);
        this.titleFont.setFallback(smallFont);
        this.secondaryFont.setFallback(captionFont);
        this.careerRank = PaletteImageLoader.getBoxerCount() + 1;
        this.loadSettings();
        this.loadCareer();
        optionsMax = (OPTIONS_ITEMS = new int[]{14, 15, 5}).length - 1;
        if (!this.selectLocale(currentLanguage)) {
            this.nextState = -1;
            currentLanguage = -1;
        }

        languageText = this.getString(38);
        this.spriteSet.loadImages(this.resources, 114);
        this.spriteSet.loadImages(this.resources, 113);
        this.spriteSet.loadImages(this.resources, 112);
        this.spriteSet.loadImages(this.resources, 111);
        this.upArrow = this.spriteSet.newAnimator();
        this.upArrow.setSequence(114, true, true);
        this.downArrow = this.spriteSet.newAnimator();
        this.downArrow.setSequence(112, true, true);
        loadSounds();
        this.currentScreen = new RosterScreen(this, this.spriteSet);
        this.spriteSet.loadImages(this.resources, 135);
        this.currentScreen.update();
        this.currentScreen.onKey(46);
        this.getHeight();
        loadTouchImages();
        this.redrawPending = false;
        this.letterboxMaxHeight = this.getHeight() << 16;
        this.letterboxHeight = 0;
        this.letterboxSpeed = 16384;
        this.letterboxOpening = false;
        this.running = true;
        this.setKeyState(1);
    }

    private static int divFixed(final int a, final int b) {
        return b == 0 ? Integer.MAX_VALUE : (int) (((long) a << 16) / (long) b);
    }

    public final void pointerPressed(final int x, final int y) {
        this.handleTouch(x, y, 0);
    }

    public final void pointerDragged(final int x, final int y) {
        this.handleTouch(x, y, 1);
    }

    public final void pointerReleased(final int x, final int y) {
        this.handleTouch(x, y, 2);
    }

    private void handleTouch(final int x, final int y, final int phase) {
        if (this.keyEventCount < this.keyEvents.length) {
            if (touchRegions == null) {
                return;
            }

            int scaledX = (x << 16) / this.getWidth();
            int scaledY = (y << 16) / this.getHeight();

            for (int region = 0; region < touchRegions.length; region += 7) {
                int type = touchRegions[region];

                // type 0: plain button held while touched
                if (type == 0) {
                    if (this.keyEventCount < this.keyEvents.length) {
                        int keyFlag = touchRegions[region + 5];
                        if (phase != 2 && hitTest(scaledX, scaledY, region)) {
                            if (touchRegions[region + 6] == 0) {
                                this.keyEvents[this.keyEventCount++] = keyFlag;
                                touchRegions[region + 6] = 1;
                                switch (keyFlag) {
                                    case 131072:
                                        actionBits = this.rightKeyCode;
                                        break;
                                    case 262144:
                                        actionBits = this.leftKeyCode;
                                        break;
                                    case 524288:
                                        actionBits = 8;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else if (touchRegions[region + 6] == 1) {
                            this.keyEvents[this.keyEventCount++] = -keyFlag;
                            touchRegions[region + 6] = 0;
                            switch (keyFlag) {
                                case -8:
                                    keyBits &= ~0x80000;
                                    actionBits &= ~8;
                                    break;
                                case -7:
                                    keyBits &= ~0x20000;
                                    actionBits &= ~this.rightKeyCode;
                                    break;
                                case -6:
                                    keyBits &= ~0x40000;
                                    actionBits &= ~this.leftKeyCode;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // type 1: swipe pad, direction taken from the drag since touch-down
                if (type == 1) {
                    if (this.keyEventCount < this.keyEvents.length - 1) {
                        if (hitTest(scaledX, scaledY, region)) {
                            int divX = divFixed(scaledX - touchRegions[region + 1], touchRegions[region + 3]);
                            int divY = divFixed(scaledY - touchRegions[region + 2], touchRegions[region + 4]);
                            if (phase == 0) {
                                this.touchHeld = false;
                                touchRegions[region + 6] = ((divX & 0xffff) << 16) + (divY & 0xffff);
                            } else if (phase == 1) {
                                int keyFlags = touchRegions[region + 5];
                                if (touchRegions[region + 6] != 0) {
                                    int deltaX = divX - (touchRegions[region + 6] >> 16 & 0xffff);
                                    int deltaY = divY - (touchRegions[region + 6] & 0xffff);
                                    int direction;
                                    if ((keyFlags & 0x8000) > 0) {
                                        direction = 3 * (1 + Math.min(1, Math.max(-1, -deltaY / 8192))) + 1
                                                + Math.min(1, Math.max(-1, -deltaX / 8192));
                                    } else {
                                        direction = 3 * (1 + Math.min(1, Math.max(-1, deltaY / 8192))) + 1
                                                + Math.min(1, Math.max(-1, deltaX / 8192));
                                    }

                                    int keyFlag = keyFlags & keyBitFlags[direction];
                                    if (keyFlag > 0) {
                                        if (keyFlag != 16 && keyFlag != 64) {
                                            this.keyEvents[this.keyEventCount++] = keyFlag;
                                            this.keyEvents[this.keyEventCount++] = -keyFlag;
                                            touchRegions[region + 6] = (touchRegions[region + 6] & ~0xffff) + (divY & 0xffff);
                                        } else if (!this.touchHeld) {
                                            this.touchHeld = true;
                                            this.keyEvents[this.keyEventCount++] = keyFlag;
                                        }
                                    }
                                }
                            } else if (phase == 2) {
                                this.touchHeld = false;
                                int keyFlags = touchRegions[region + 5];
                                if ((0x1000 & keyFlags) != 0) {
                                    int deltaX = divX - (touchRegions[region + 6] >> 16 & 0xffff);
                                    int deltaY = divY - (touchRegions[region + 6] & 0xffff);
                                    if (Math.abs(deltaX) < 8192 && Math.abs(deltaY) < 8192) {
                                        this.keyEvents[this.keyEventCount++] = 4096;
                                    }
                                }

                                this.keyEvents[this.keyEventCount++] = -keyFlags;
                                touchRegions[region + 6] = 0;
                            }
                        } else {
                            this.touchHeld = false;
                            if (phase == 1 && touchRegions[region + 6] != 0) {
                                this.keyEvents[this.keyEventCount++] = -touchRegions[region + 5];
                            }

                            touchRegions[region + 6] = 0;
                        }
                    }
                }

                // type 3: button that fires on release
                if (type == 3) {
                    if (this.keyEventCount < this.keyEvents.length - 1 && phase == 2 && hitTest(scaledX, scaledY, region)) {
                        int keyFlag = touchRegions[region + 5];
                        this.keyEvents[this.keyEventCount++] = keyFlag;
                        this.keyEvents[this.keyEventCount++] = -keyFlag;
                        switch (keyFlag) {
                            case 131072:
                                actionBits = this.rightKeyCode;
                                break;
                            case 262144:
                                actionBits = this.leftKeyCode;
                                break;
                            case 524288:
                                actionBits = 8;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    private static boolean hitTest(final int x, final int y, final int region) {
        int dx = x - touchRegions[region + 1];
        int dy = y - touchRegions[region + 2];
        return dx >= 0 && dy >= 0 && dx <= touchRegions[region + 3] && dy <= touchRegions[region + 4];
    }

    public final void setKeyState(final int layoutIndex) {
        if (layoutIndex == touchLayoutIndex) {
            return;
        }

        int[] layout = touchLayouts[layoutIndex];
        if (touchLayoutIndex != layoutIndex) {
            touchRegions = layout;
            touchLayoutIndex = layoutIndex;
            if (touchRegions != null) {
                for (int n = 0; n < touchRegions.length; n += 7) {
                    touchRegions[n + 6] = 0;
                }
            }
        }
    }

    private void drawTouchButtons(final Graphics g) {
        if (touchRegions == null || touchLayoutIndex == 3 || touchLayoutIndex == 1) {
            return;
        }

        int screenW = this.getWidth();
        int screenH = this.getHeight();
        g.setClip(0, 0, screenW, screenH);

        for (int i = 0; i < touchRegions.length; i += 7) {
            int keyFlag = touchRegions[i + 5];
            if (keyFlag == 131072 || keyFlag == 262144) {
                continue;
            }

            int drawX = touchRegions[i + 1] * screenW / 65535;
            int drawY = touchRegions[i + 2] * screenH / 65535;
            int drawH = touchRegions[i + 4] * screenH / 65535;
            int drawW = touchRegions[i + 3] * screenW / 65535;
            int iconIndex = -1;
            switch (keyFlag) {
                case 1:
                    spriteSet.draw(g, 158, 0, drawX + drawW / 2, drawY + drawH / 2, false, false);
                    break;
                case 2:
                    iconIndex = 0;
                    break;
                case 4:
                    iconIndex = 1;
                    break;
                case 8:
                    iconIndex = 2;
                    break;
                case 16:
                    iconIndex = 3;
                    break;
                case 32:
                    iconIndex = 4;
                    break;
                case 64:
                    iconIndex = 5;
                    break;
                case 128:
                    iconIndex = 6;
                    break;
                case 256:
                    iconIndex = 7;
                    break;
                case 512:
                    iconIndex = 8;
                    break;
                case 1024:
                    spriteSet.draw(g, 157, 0, drawX + drawW / 2, drawY + drawH / 2, false, false);
                    break;
                case 2048:
                    spriteSet.draw(g, 159, 0, drawX + drawW / 2, drawY + drawH / 2, false, false);
                    break;
                default:
                    break;
            }

            if (iconIndex != -1 && touchIcons != null && touchIcons[iconIndex] != null) {
                g.drawRGB(touchIcons[iconIndex], 2, touchIcons[iconIndex][0],
                        (drawX + drawW / 2) - touchIcons[iconIndex][0] / 2,
                        (drawY + drawH / 2) - touchIcons[iconIndex][1] / 2,
                        touchIcons[iconIndex][0], touchIcons[iconIndex][1], true);
            }
        }
    }

    private void loadTouchImages() {
        touchIcons = new int[9][];

        for (int i = 1; i < 10; ++i) {
            try {
                Image image = Image.createImage("/touch" + i + ".png");
                touchIcons[i - 1] = imageToArgb(image, 100);
            } catch (Exception e) {
            }
        }
    }

    // returns {width, height, pixels...} with every visible pixel made semi-transparent
    private static int[] imageToArgb(final Image image, final int alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels;
        (pixels = new int[2 + width * height])[0] = width;
        pixels[1] = height;
        image.getRGB(pixels, 2, width, 0, 0, width, height);

        for (int i = 2; i < pixels.length; ++i) {
            if ((pixels[i] & 0xff000000) != 0) {
                pixels[i] = (pixels[i] & 0xffffff) + (100 << 24);
            }
        }

        return pixels;
    }

    public final void run() {
        long lastTime = System.currentTimeMillis();
        long delta = 0L;
        random = new Random(System.currentTimeMillis());

        try {
            this.alive = true;

            while (this.alive) {
                this.update(delta);
                this.repaint();
                this.serviceRepaints();

                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                }

                delta = System.currentTimeMillis() - lastTime;
                lastTime = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (!this.alive) {
            try {
                CommandMenu.instance.destroy();
            } catch (Exception e) {
            }
        }

    }

    public final void requestStop() {
        this.alive = false;
    }

    public final void reset() {
        if (this.currentScreen != null) {
            if (!this.currentScreen.isFinished()) {
                this.currentScreen.update();
            }

            this.currentScreen.onEnter();
        }

        this.needsFullClear = true;
        actionBits = 0;
        keyBits = 0;
        this.keyEventCount = 0;
        this.currentScreen.onFinish();
        this.redrawPending = false;
    }

    public final boolean isSuspended() {
        return false;
    }

    private void resetCareer() {
        this.careerRank = PaletteImageLoader.getBoxerCount() + 1;

        for (int column = 0; column < this.careerStats[0].length; ++column) {
            for (int row = 0; row < this.careerStats.length; ++row) {
                this.careerStats[row][column] = 0;
            }
        }

        this.careerWins = 0;
        this.careerLosses = 0;
        this.wonByKnockout = 0;
        this.wonByTko = 0;
        this.wonByDecision = 0;
        this.careerMoney = 0;
        this.careerBoxerStats[2] = 0;
        this.careerBoxerStats[1] = 0;
        this.careerBoxerStats[3] = 0;
        this.careerBoxerStats[0] = 0;
        this.careerBoxerStats[4] = 0;
        this.careerEarnings = 0;
        this.careerDivision = 0;
        this.arena = 0;
        this.opponentBoxer = 0;
        this.boxerSkinId = 0;
        this.careerNameLength = 0;
        this.careerInitial0 = 0;
        this.careerInitial1 = 0;
        this.careerInitial2 = 0;
        this.careerInitial3 = 0;
        this.careerStarted = false;
        this.careerFinished = false;
        this.careerPending = false;
        this.careerRematch = false;
        this.customSkinColour = 0;
        this.customGlovesColour = 0;
        this.customShortsColour = 0;
        this.boxerName = "Bruiser";
        this.clearAchievements();
    }

    private boolean selectLocale(final int localeIndex) {
        if (localeIndex >= 0 && localeIndex < localeCount) {
            this.loadTextResource(this.resources.openResourceStream(LOCALE_KEYS[localeIndex]));
            currentLanguage = localeIndex;
            return true;
        }

        String jadLocale = null;

        try {
            jadLocale = midlet.getAppProperty("Force-Locale").toLowerCase();
        } catch (NullPointerException e) {
        }

        if (jadLocale != null && jadLocale.length() != 0
                || (jadLocale = System.getProperty("microedition.locale")) != null && (jadLocale = jadLocale.toLowerCase()).length() != 0) {
            if (jadLocale != null && jadLocale.length() != 0) {
                int locale;
                if (jadLocale.startsWith("de")) {
                    locale = 0;
                } else if (jadLocale.startsWith("en")) {
                    locale = 1;
                } else if (jadLocale.startsWith("es")) {
                    locale = 2;
                } else if (jadLocale.startsWith("fr")) {
                    locale = 3;
                } else if (jadLocale.startsWith("it")) {
                    locale = 4;
                } else {
                    locale = -1;
                }

                if (locale >= 0) {
                    this.loadTextResource(this.resources.openResourceStream(LOCALE_KEYS[locale]));
                    currentLanguage = locale;
                    return true;
                }
            }

            this.loadTextResource(this.resources.openResourceStream(LOCALE_KEYS[0]));
            currentLanguage = -1;
            return false;
        }

        this.loadTextResource(this.resources.openResourceStream(LOCALE_KEYS[0]));
        currentLanguage = -1;
        return false;
    }

    private void update(long delta) {
        if (delta > 80L) {
            delta = 80L;
        }

        this.elapsedTime += delta;
        if (!this.busy) {
            if (this.letterboxOpening) {
                this.letterboxHeight -= mulFixed(this.letterboxSpeed, (int) delta << 16);
                if (this.letterboxHeight < 0) {
                    this.letterboxHeight = 0;
                }
            } else {
                this.letterboxHeight += mulFixed(this.letterboxSpeed, (int) delta << 16);
                if (this.letterboxHeight > this.letterboxMaxHeight) {
                    this.letterboxHeight = this.letterboxMaxHeight;
                }
            }
        }

        if (this.pendingScreen != null) {
            this.pendingScreen = null;
            System.gc();
        }

        for (int i = this.keyEventCount - 1; i >= 0; --i) {
            if (this.keyEvents[i] < 0) {
                keyBits &= ~-this.keyEvents[i];
            }
        }

        for (int i = this.keyEventCount - 1; i >= 0; --i) {
            if (this.keyEvents[i] > 0) {
                keyBits |= this.keyEvents[i];
            }
        }

        if (this.currentScreen != null && !this.showingTutorialPrompt && !this.busy) {
            if (this.currentScreen.isFinished()) {
                this.currentScreen.handleInput(keyBits, actionBits);
                this.currentScreen.tick(delta);
            }
        } else {
            int keys = keyBits;
            int actions = actionBits;
            switch (this.screenState) {
                case 1:
                    if ((keys & 0x1020) <= 0 && actions != 4) {
                        if (actions == 8) {
                            actionBits = 0;
                            if (this.playMode == 2 && this.showingTutorialPrompt) {
                                this.changeState(20);
                            } else {
                                this.busy = false;
                                this.showingTutorialPrompt = false;
                                this.screenState = 0;
                                this.setSoftKeyCodes(this.savedRightKey, this.savedLeftKey);
                                this.currentScreen.onFinish();
                            }
                        } else if ((keys & 0x2004) > 0) {
                            clearKeyBits(8196);
                            --this.mainMenuIndex;
                            if (!this.loadMoreGamesLink() && this.mainMenuIndex == 6) {
                                --this.mainMenuIndex;
                            }

                            if (!this.showsCareerItem() && this.mainMenuIndex == 2) {
                                --this.mainMenuIndex;
                            }

                            if (this.mainMenuIndex < 0) {
                                this.mainMenuIndex = mainMenuLast;
                            }
                        } else if ((keys & 0x4100) > 0) {
                            clearKeyBits(16640);
                            ++this.mainMenuIndex;
                            if (!this.showsCareerItem() && this.mainMenuIndex == 2) {
                                ++this.mainMenuIndex;
                            }

                            if (!this.loadMoreGamesLink() && this.mainMenuIndex == 6) {
                                ++this.mainMenuIndex;
                            }

                            if (this.mainMenuIndex > mainMenuLast) {
                                this.mainMenuIndex = 0;
                            }
                        }
                        break;
                    }

                    switch (this.mainMenuIndex) {
                        case 0:
                            if (this.playMode == 2 && this.showingTutorialPrompt) {
                                this.changeState(20);
                                break;
                            }

                            this.busy = false;
                            this.showingTutorialPrompt = false;
                            this.screenState = 0;
                            this.setSoftKeyCodes(this.savedRightKey, this.savedLeftKey);
                            this.currentScreen.onFinish();
                            break;
                        case 1:
                            this.transitionScreenId = 0;
                            this.transitionArg = 7;
                            this.popupTitleId = 7;
                            if (this.playMode == 0) {
                                this.changeState(8);
                            } else if (this.playMode == 1) {
                                this.changeState(9);
                            } else if (this.playMode == 2) {
                                this.changeState(10);
                            }
                            break;
                        case 2:
                            this.popupTitleId = 8;
                            if (this.careerPending) {
                                this.transitionArg = 13;
                            } else {
                                this.transitionArg = 16;
                            }

                            this.transitionScreenId = 0;
                            if (this.playMode == 2) {
                                this.changeState(10);
                            } else if (this.playMode == 0) {
                                this.changeState(8);
                            } else {
                                this.changeState(9);
                            }
                            break;
                        case 3:
                            this.changeState(3);
                            break;
                        case 4:
                            this.changeState(4);
                            break;
                        case 5:
                            this.changeState(5);
                            break;
                        case 6:
                            this.changeState(12);
                            break;
                        case 7:
                            this.changeState(6);
                            break;
                        default:
                            break;
                    }

                    clearKeyBits(4128);
                    actionBits = 0;
                    break;
                case 3:
                    if ((keys & 0x19070) <= 0 && actions != 4) {
                        if (actions == 8) {
                            actionBits = 0;
                            this.changeState(1);
                        } else if ((keys & 0x2004) > 0) {
                            clearKeyBits(8196);
                            --this.optionsMenuIndex;
                            if (this.optionsMenuIndex < 0) {
                                this.optionsMenuIndex = optionsMax;
                            }
                        } else if ((keys & 0x4100) > 0) {
                            clearKeyBits(16640);
                            ++this.optionsMenuIndex;
                            if (this.optionsMenuIndex > optionsMax) {
                                this.optionsMenuIndex = 0;
                            }
                        }
                        break;
                    }

                    clearKeyBits(102512);
                    actionBits = 0;
                    switch (this.optionsMenuIndex) {
                        case 0:
                            if (soundEnabled) {
                                soundEnabled = false;
                            } else {
                                soundEnabled = true;
                                playSound(1);
                            }
                            break;
                        case 1:
                            if (vibrationEnabled) {
                                vibrationEnabled = false;
                            } else {
                                vibrationEnabled = true;
                                vibrate(300);
                            }
                            break;
                        case 2:
                            this.languageIndex = currentLanguage;
                            this.nextState = 3;
                            this.changeState(13);
                            break;
                        default:
                            break;
                    }

                    this.saveSettings();
                    break;
                case 4:
                    if ((keys & 0x1020) <= 0 && actions != 4) {
                        if (actions == 8) {
                            actionBits = 0;
                            this.changeState(1);
                        } else if ((keys & 0x2004) > 0) {
                            clearKeyBits(8196);
                            --this.helpIndex;
                            if (this.helpIndex < 0) {
                                this.helpIndex = helpMax;
                            }
                        } else if ((keys & 0x4100) > 0) {
                            clearKeyBits(16640);
                            ++this.helpIndex;
                            if (this.helpIndex > helpMax) {
                                this.helpIndex = 0;
                            }
                        }
                        break;
                    }

                    clearKeyBits(4128);
                    actionBits = 0;
                    switch (this.helpIndex) {
                        case 0:
                            this.changeState(15);
                            break;
                        case 1:
                            this.changeState(16);
                            break;
                        case 2:
                            this.changeState(17);
                            break;
                        case 3:
                            this.changeState(18);
                            break;
                        case 4:
                            this.changeState(19);
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                case 15:
                case 16:
                case 17:
                case 18:
                    this.handleTextScreenKeys(keys, actions);
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    this.handleAction(keys, actions);
                    break;
                case 12:
                    if (this.moreGamesMode == 3) {
                        this.handleAction(keys, actions);
                        break;
                    }

                    if (this.moreGamesMode == 2) {
                        this.handleTextScreenKeys(keys, actions);
                    }
                    break;
                case 13:
                    if ((keys & 0x1020) <= 0 && actions != 4) {
                        if (actions == 8) {
                            actionBits = 0;
                            this.changeState(3);
                            this.currentScreen.onFinish();
                        } else if ((keys & 0x2004) > 0) {
                            clearKeyBits(8196);
                            if (--this.languageIndex < 0) {
                                this.languageIndex = languageMax;
                            }
                        } else if ((keys & 0x4100) > 0) {
                            clearKeyBits(16640);
                            if (++this.languageIndex > languageMax) {
                                this.languageIndex = 0;
                            }
                        }
                        break;
                    }

                    clearKeyBits(4128);
                    actionBits = 0;
                    this.selectLocale(this.languageIndex);
                    languageText = this.getString(38);
                    this.commandSet.rebuildCommands();
                    this.setSoftKeyCodes(8, 1024);
                    this.setSoftKeyCodes(this.rightKeyCode, this.leftKeyCode);
                    this.saveSettings();
                    if (this.nextState < 0) {
                        if (this.currentScreen instanceof RosterScreen) {
                            this.currentScreen.onKey(1);
                        }

                        this.busy = false;
                        this.screenState = 0;
                        this.currentScreen.onFinish();
                        break;
                    }

                    this.changeState(this.nextState);
                    break;
                case 19:
                    this.handleAction(keys, actions);
                    break;
                case 20:
                    if (actions != 64 && actions != 8) {
                        if (actions == 2 || (keys & 0x1020) > 0) {
                            clearKeyBits(4128);
                            actionBits = 0;
                            this.playMode = 2;
                            this.saveSettings();
                            this.showingTutorialPrompt = false;
                            this.arena = 4;
                            this.transitionScreenId = 1;
                            this.transitionArg = 22;
                            this.changeState(11);
                        }
                    } else {
                        actionBits = 0;
                        this.changeState(1);
                    }

                    this.handleScrollKeys(keys);
                    break;
                default:
                    break;
            }

            switch (this.screenState) {
                case 5:
                case 12:
                case 15:
                case 16:
                case 17:
                case 18:
                    this.upArrow.update((int) delta);
                    this.downArrow.update((int) delta);
                    if (!this.upArrow.isPlaying()) {
                        this.upArrow.setSequence(114, true, true);
                    }

                    if (!this.downArrow.isPlaying()) {
                        this.downArrow.setSequence(112, true, true);
                    }

                    int textHeight = 14 * (this.textLineCount - 2);
                    if (this.listOffset < 0) {
                        this.listOffset = 0;
                        this.upArrow.setSequence(114, true, true);
                    }

                    if (this.listOffset + 234 > textHeight) {
                        this.listOffset = Math.max(0, textHeight - 234);
                        this.downArrow.setSequence(112, true, true);
                    }
                    break;
                case 11:
                    this.transitionTimer += (int) delta;
                    this.repaint();
                    this.serviceRepaints();
                    if (this.screenState == 11 && this.transitionTimer > 200) {
                        if (this.transitionScreenId == 1) {
                            this.spriteSet.releaseImages(18);
                            System.gc();
                        }

                        this.showScreen(this.transitionScreenId, this.transitionArg);
                        this.busy = false;
                        this.showingTutorialPrompt = false;
                        this.screenState = -1;
                    }
                    break;
                default:
                    break;
            }
        }

        int released = 0;

        for (int bit = 1; bit <= 18; ++bit) {
            for (int i = 0; i < this.keyEventCount; ++i) {
                if (this.keyEvents[i] < 0) {
                    released |= -this.keyEvents[i];
                } else if (released == 1 << bit && this.keyEvents[i] > 0) {
                    released &= ~this.keyEvents[i];
                }

                this.keyEvents[i] = 0;
            }
        }

        clearKeyBits(released);
        this.keyEventCount = 0;
        if (this.elapsedTime > 800L) {
            this.elapsedTime = 0L;
            this.paintCount = 0;
        }

    }

    public final void paint(final Graphics graphics) {
        try {
            if (this.needsFullClear) {
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(0);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                this.needsFullClear = false;
            }

            if (!this.running) {
                if (this.currentScreen != null && !this.currentScreen.isFinished()) {
                    this.drawLoadingBar(graphics);
                }

                return;
            }

            if (this.currentScreen != null) {
                if (!this.currentScreen.isFinished()) {
                    this.drawLoadingBar(graphics);
                } else if (this.screenState != 11 && this.screenState != 13 && !this.showingTutorialPrompt) {
                    this.currentScreen.paint(graphics);
                }
            }

            if (this.showingTutorialPrompt || this.busy) {
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                if (this.showingTutorialPrompt) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    if (this.screenState == 20) {
                        this.drawLabel(graphics, 164, this.titleFont, this.getWidth() >> 1, 56, 17);
                        this.drawTextItem(graphics, 108, this.bodyFont, this.getWidth() - 50, 13, this.getWidth() >> 1, 80, 17);
                    }
                }

                switch (this.screenState) {
                    case 1: {
                        int selected = this.mainMenuIndex;
                        int hidden = 0;
                        if (!this.showsCareerItem()) {
                            ++hidden;
                        }

                        if (!this.loadMoreGamesLink()) {
                            ++hidden;
                        }

                        int[] items = new int[MAIN_MENU_ITEMS.length - hidden];
                        int slot = items.length - 1;

                        for (int i = MAIN_MENU_ITEMS.length - 1; i >= 0; --i) {
                            if (i == 2 && !this.showsCareerItem()) {
                                if (this.mainMenuIndex >= 2) {
                                    --selected;
                                }
                            } else if (i == 6 && !this.loadMoreGamesLink()) {
                                if (this.mainMenuIndex >= 6) {
                                    --selected;
                                }
                            } else {
                                items[slot] = MAIN_MENU_ITEMS[i];
                                --slot;
                            }
                        }

                        this.drawIconMenu(graphics, '\u0000', 140, 120, items, selected);
                        this.setKeyState(4);
                        break;
                    }
                    case 3: {
                        String[] labels = new String[optionsMax + 1];

                        for (int i = 0; i <= optionsMax; ++i) {
                            String label = this.getString(OPTIONS_ITEMS[i]);
                            switch (i) {
                                case 0:
                                    label = label + (soundEnabled ? this.getString(19) : this.getString(20));
                                    break;
                                case 1:
                                    label = label + (vibrationEnabled ? this.getString(19) : this.getString(20));
                                    break;
                                default:
                                    break;
                            }

                            labels[i] = label;
                        }

                        this.drawTextMenu(graphics, '\u0000', 140, 9, labels, this.optionsMenuIndex, -1);
                        this.setKeyState(4);
                        break;
                    }
                    case 4:
                        this.drawIconMenu(graphics, '\u0000', 140, 10, HELP_ITEMS, this.helpIndex);
                        this.setKeyState(6);
                        break;
                    case 5:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        this.drawScrollPanel(graphics);
                        this.setKeyState(6);
                        break;
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 19:
                        this.setKeyState(3);
                        this.drawPopup(graphics);
                        break;
                    case 11:
                        if (this.clearScreen) {
                            this.clearScreen = false;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                        }

                        this.drawLoadingBar(graphics);
                        break;
                    case 12:
                        if (this.moreGamesMode == 2) {
                            int width = this.getWidth();
                            int height = this.getHeight();
                            int textBottom = height - 46 - 18;
                            int clipHeight = textBottom - 22;
                            this.drawDialogBox(graphics, '\u0000', 18, 9, width - 36, height - 36, 152);
                            int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
                            graphics.setClip(0, 42, width, clipHeight);
                            this.drawTextLines(graphics, this.bodyFont, 14, 25, 55, 20);
                            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                            break;
                        }

                        if (this.moreGamesMode == 3) {
                            this.drawPopup(graphics);
                        }
                        break;
                    case 13: {
                        int width = this.getWidth();
                        int height = this.getHeight();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, width, height);
                        this.drawIconMenu(graphics, '\u0000', 140, 5, LANGUAGE_ITEMS, this.languageIndex);
                        if (currentLanguage == -1) {
                            graphics.setClip(0, 0, width, height);
                            this.spriteSet.draw(graphics, 52, 0, 0, height, false, false);
                        }
                        break;
                    }
                    case 20:
                        this.setKeyState(3);
                        break;
                    default:
                        break;
                }
            }

            if ((!(this.currentScreen instanceof RosterScreen) || this.currentScreen.phase != 46) && this.running) {
                try {
                    this.drawSoftKeys(graphics);
                } catch (Exception e) {
                }
            }

            if (this.currentScreen.isFinished()) {
                this.drawTouchButtons(graphics);
            }

            ++this.paintCount;
        } catch (OutOfMemoryError e) {
            System.gc();

            try {
                Thread.sleep(10L);
            } catch (Exception e2) {
            }

        }
    }

    private void drawSoftKeys(final Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        int barHeight = this.spriteSet.getHeight(135, 0);
        int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        String leftLabel = null;
        String rightLabel = null;
        if (this.rightCommand != null) {
            rightLabel = this.rightCommand.getLabel();
        }

        if (this.leftCommand != null) {
            leftLabel = this.leftCommand.getLabel();
        }

        int textY = height + 1;
        if (!(this.currentScreen instanceof RosterScreen) && this.screenState != 11 && this.screenState != 13 && !this.showingTutorialPrompt) {
            if (this.currentScreen instanceof RaceScreen) {
                softKeyBarInline = true;
                int inlineHeight = this.spriteSet.getHeight(133, 0);
                int segmentWidth = this.spriteSet.getWidth(132, 0);
                graphics.setClip(0, height - inlineHeight, width, inlineHeight);
                int fillX = 0;
                int fillWidth = width;
                if (leftLabel != null) {
                    int segments = leftLabel.length() - 5;
                    int drawX = 0;

                    for (int i = 0; i < segments; ++i) {
                        this.spriteSet.draw(graphics, 132, 0, drawX, height, false, false);
                        drawX += segmentWidth;
                        fillWidth -= segmentWidth;
                        fillX += segmentWidth;
                    }

                    int capWidth = this.spriteSet.getWidth(133, 0);
                    fillWidth -= capWidth;
                    fillX += capWidth;
                    this.spriteSet.draw(graphics, 133, 0, drawX, height, false, false);
                }

                if (rightLabel != null) {
                    int segments = rightLabel.length() - 5;
                    int drawX = 0;

                    for (int i = 0; i < segments; ++i) {
                        drawX += segmentWidth;
                        fillWidth -= segmentWidth;
                        this.spriteSet.draw(graphics, 132, 0, width - drawX, height, false, false);
                    }

                    fillWidth -= this.spriteSet.getWidth(134, 0);
                    this.spriteSet.draw(graphics, 134, 0, width - drawX, height, false, false);
                }

                graphics.setColor(0);
                graphics.fillRect(fillX, height - inlineHeight, fillWidth, inlineHeight);
                textY -= inlineHeight >> 1;
            }
        } else {
            softKeyBarInline = false;
            graphics.setClip(0, height - barHeight, width, barHeight);
            this.spriteSet.draw(graphics, 135, 0, 0, height - barHeight, false, false);
            textY -= barHeight >> 1;
        }

        if (leftLabel != null) {
            if (!softKeyBarInline) {
                graphics.setColor(0);
                graphics.fillRect(0, height - barHeight, width, barHeight);
            }

            this.bodyFont.drawString(graphics, leftLabel, 5, textY, 6);
        }

        if (rightLabel != null) {
            this.bodyFont.drawString(graphics, rightLabel, width - 5, textY, 10);
        }

        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private void drawIconMenu(final Graphics graphics, final char style, final int width, final int titleId, final int[] items, final int selected) {
        this.drawMenuItems(graphics, '\u0000', 140, titleId, items, selected, -1);
    }

    public final void drawMenuItems(final Graphics graphics, final char style, final int width, final int titleId, final int[] items, final int selected, final int textMode) {
        if (items != null) {
            String[] labels = new String[items.length];

            for (int i = items.length - 1; i >= 0; --i) {
                labels[i] = this.getString(items[i]);
            }

            this.drawTextMenu(graphics, style, width, titleId, labels, selected, textMode);
        } else {
            this.drawTextMenu(graphics, style, width, titleId, null, selected, textMode);
        }

    }

    private void drawTextMenu(final Graphics graphics, final char style, final int width, final int titleId, final String[] items, final int selected, final int textMode) {
        int headerPad = textMode == -1 ? 0 : 10;
        int centerX = this.getWidth() >> 1;
        int centerY = this.getHeight() >> 1;
        int textHeight = 0;
        if (textMode != -1) {
            textHeight = 10 * (this.textLineCount - 1) + this.bodyFont.getCharHeight();
        }

        int baseHeight = headerPad + 41 + textHeight + this.bodyFont.getCharHeight();
        int boxHeight;
        if (items == null) {
            boxHeight = baseHeight - this.bodyFont.getCharHeight();
            boxHeight += 5;
        } else {
            boxHeight = baseHeight + 16 * (items.length - 1);
        }

        int top = centerY - (boxHeight >> 1);
        int left = centerX - (width >> 1);
        graphics.setClip(left, top, width, boxHeight);
        this.drawDialogBox(graphics, style, left, top, width, boxHeight, titleId);
        if (textMode != -1) {
            this.drawTextLines(graphics, this.bodyFont, 16, centerX, top + 3 + 15 + 10 + this.bodyFont.getCharHeight(), 33);
        }

        int maxLength = 0;
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                int length = items[i].length();
                if (length > maxLength) {
                    maxLength = length;
                }
            }

            int charWidth = this.bodyFont.charWidth('X');
            int highlightWidth = maxLength * (charWidth + this.bodyFont.getCharSpacing());
            if (highlightWidth > width - 6 - 20) {
                highlightWidth = width - 6;
            }

            int firstY = top + 3 + 15 + 10 + textHeight + headerPad + this.bodyFont.getCharHeight();
            graphics.setColor(8169128);
            int highlightY = firstY - this.bodyFont.getCharHeight() - 1 + (selected << 4);
            graphics.fillRect(centerX - (highlightWidth >> 1) - 4, highlightY, highlightWidth + 8, this.bodyFont.getCharHeight() + 2);

            for (int i = 0; i < items.length; ++i) {
                this.bodyFont.drawString(graphics, items[i], centerX, firstY + (i << 4), 33);
            }
        }

    }

    private void drawDialogBox(Graphics graphics, char style, int x, int y, int width, int height, int titleId) {
        int selectedIconWidth = this.spriteSet.getWidth(122, 0);
        int iconWidth = this.spriteSet.getWidth(121, 0);
        int capWidth = this.spriteSet.getWidth(123, 0);
        graphics.setColor(0);
        graphics.fillRect(x + 3, y + 3 + 12, width - 6, height - 12 - 6);
        graphics.setColor(4291232);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(7253203);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(4291232);
        graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
        int headerOffset;
        if (style == '\u0001') {
            this.spriteSet.draw(graphics, 122, 0, x + 3, y + 3, false, false);
            headerOffset = selectedIconWidth;
        } else {
            this.spriteSet.draw(graphics, 121, 0, x + 3, y + 3, false, false);
            headerOffset = iconWidth;
        }

        this.spriteSet.draw(graphics, 123, 0, x + width - 3 - capWidth, y + 3, false, false);
        graphics.setColor(1665436);
        graphics.drawLine(x + 3 + headerOffset, y + 3, x + width - 3 - capWidth - 1, y + 3);
        graphics.setColor(3307679);
        graphics.drawLine(x + 3 + headerOffset, y + 3 + 1, x + width - 3 - capWidth - 1, y + 3 + 1);
        graphics.setColor(4884386);
        graphics.drawLine(x + 3 + headerOffset, y + 3 + 2, x + width - 3 - capWidth - 1, y + 3 + 2);
        graphics.setColor(6526885);
        graphics.drawLine(x + 3 + headerOffset, y + 3 + 3, x + width - 3 - capWidth - 1, y + 3 + 3);
        graphics.setColor(8169128);
        graphics.fillRect(x + 3 + headerOffset, y + 3 + 4, width - 6 - headerOffset - capWidth, 8);
        if (titleId >= 0) {
            this.drawLabel(graphics, titleId, this.bodyFont, this.getWidth() >> 1, y + 3 + 6 + 1, 3);
        }
    }

    public final void drawBar(final Graphics graphics, final int x, final int y, final int width, int unused) {
        int capWidth = this.spriteSet.getWidth(101, 0);
        int capHeight = this.spriteSet.getHeight(101, 0);
        int barWidth = width - capWidth;
        if (barWidth < 0) {
            barWidth = 0;
        }

        graphics.setColor(7375500);
        graphics.drawRect(x, y, barWidth, capHeight - 1);
        graphics.setColor(8169128);
        graphics.fillRect(x + 1, y + 1, barWidth - 1, capHeight - 2);
        this.spriteSet.draw(graphics, 101, 0, x + barWidth, y, false, false);
    }

    public final void keyPressed(final int keyCode) {
        if (this.keyEventCount < this.keyEvents.length) {
            switch (keyCode) {
                case -8:
                    this.keyEvents[this.keyEventCount++] = 524288;
                    actionBits |= 8;
                    this.setCommandKey(CommandMenu.backCommand);
                    return;
                case 21:
                case -7:
                    this.keyEvents[this.keyEventCount++] = 131072;
                    actionBits |= this.rightKeyCode;
                    this.setCommandKey(this.rightCommand);
                    return;
                case 22:
                case -6:
                    this.keyEvents[this.keyEventCount++] = 262144;
                    actionBits |= this.leftKeyCode;
                    this.setCommandKey(this.leftCommand);
                    return;
                case 35:
                    this.keyEvents[this.keyEventCount++] = 1024;
                    return;
                case 42:
                    this.keyEvents[this.keyEventCount++] = 2048;
                    return;
                case 48:
                    this.keyEvents[this.keyEventCount++] = 1;
                    return;
                case 49:
                    this.keyEvents[this.keyEventCount++] = 2;
                    return;
                case 50:
                    this.keyEvents[this.keyEventCount++] = 4;
                    return;
                case 51:
                    this.keyEvents[this.keyEventCount++] = 8;
                    return;
                case 52:
                    this.keyEvents[this.keyEventCount++] = 16;
                    return;
                case 53:
                    this.keyEvents[this.keyEventCount++] = 32;
                    return;
                case 54:
                    this.keyEvents[this.keyEventCount++] = 64;
                    return;
                case 55:
                    this.keyEvents[this.keyEventCount++] = 128;
                    return;
                case 56:
                    this.keyEvents[this.keyEventCount++] = 256;
                    return;
                case 57:
                    this.keyEvents[this.keyEventCount++] = 512;
                    return;
                default:
                    int action = Math.abs(this.getGameAction(keyCode));
                    switch (action) {
                        case 1:
                            this.keyEvents[this.keyEventCount++] = 8192;
                            return;
                        case 2:
                            this.keyEvents[this.keyEventCount++] = 32768;
                            return;
                        case 5:
                            this.keyEvents[this.keyEventCount++] = 65536;
                            return;
                        case 6:
                            this.keyEvents[this.keyEventCount++] = 16384;
                            return;
                        case 8:
                            this.keyEvents[this.keyEventCount++] = 4096;
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        if (this.keyEventCount < this.keyEvents.length) {
            switch (keyCode) {
                case -8:
                    keyBits &= ~0x80000;
                    this.keyEvents[this.keyEventCount++] = -524288;
                    actionBits &= ~8;
                    return;
                case 21:
                case -7:
                    this.keyEvents[this.keyEventCount++] = -131072;
                    actionBits &= ~this.rightKeyCode;
                    return;
                case 22:
                case -6:
                    keyBits &= ~0x40000;
                    this.keyEvents[this.keyEventCount++] = -262144;
                    actionBits &= ~this.leftKeyCode;
                    return;
                case 35:
                    this.keyEvents[this.keyEventCount++] = -1024;
                    actionBits &= ~0x12;
                    return;
                case 42:
                    this.keyEvents[this.keyEventCount++] = -2048;
                    actionBits &= ~0x20;
                    return;
                case 48:
                    this.keyEvents[this.keyEventCount++] = -1;
                    return;
                case 49:
                    this.keyEvents[this.keyEventCount++] = -2;
                    return;
                case 50:
                    this.keyEvents[this.keyEventCount++] = -4;
                    return;
                case 51:
                    this.keyEvents[this.keyEventCount++] = -8;
                    return;
                case 52:
                    this.keyEvents[this.keyEventCount++] = -16;
                    return;
                case 53:
                    this.keyEvents[this.keyEventCount++] = -32;
                    return;
                case 54:
                    this.keyEvents[this.keyEventCount++] = -64;
                    return;
                case 55:
                    this.keyEvents[this.keyEventCount++] = -128;
                    return;
                case 56:
                    this.keyEvents[this.keyEventCount++] = -256;
                    return;
                case 57:
                    this.keyEvents[this.keyEventCount++] = -512;
                    return;
                default:
                    int action = Math.abs(this.getGameAction(keyCode));
                    switch (action) {
                        case 1:
                            this.keyEvents[this.keyEventCount++] = -8192;
                            return;
                        case 2:
                            this.keyEvents[this.keyEventCount++] = -32768;
                            return;
                        case 5:
                            this.keyEvents[this.keyEventCount++] = -65536;
                            return;
                        case 6:
                            this.keyEvents[this.keyEventCount++] = -16384;
                            return;
                        case 8:
                            this.keyEvents[this.keyEventCount++] = -4096;
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    public static void clearKeyBits(final int bits) {
        keyBits &= ~bits;
    }

    public static void clearAllKeys() {
        keyBits = 0;
    }

    public static void clearActionKey() {
        actionBits = 0;
    }

    public final void setCommandKey(final Command command) {
        if (command == this.rightCommand) {
            actionBits = this.rightKeyCode;
        }

        if (command == this.leftCommand) {
            actionBits = this.leftKeyCode;
        }

    }

    public final void setSoftKeyCodes(final int rightKey, final int leftKey) {
        if (rightKey != this.rightKeyCode && this.rightCommand != null) {
            this.removeCommand(this.rightCommand);
        }

        if (leftKey != this.leftKeyCode && this.leftCommand != null) {
            this.removeCommand(this.leftCommand);
        }

        if (rightKey != this.rightKeyCode) {
            this.rightKeyCode = rightKey;
            switch (this.rightKeyCode) {
                case 1:
                    this.rightCommand = CommandMenu.exitCommand;
                    break;
                case 2:
                    this.rightCommand = CommandMenu.doneCommand;
                    break;
                case 4:
                    this.rightCommand = CommandMenu.selectCommand;
                    break;
                case 8:
                    this.rightCommand = CommandMenu.backCommand;
                    break;
                case 16:
                    this.rightCommand = CommandMenu.yesCommand;
                    break;
                case 32:
                    this.rightCommand = CommandMenu.noCommand;
                    break;
                case 64:
                    this.rightCommand = CommandMenu.menuCommand;
                    break;
                case 128:
                    this.rightCommand = CommandMenu.pauseCommand;
                    break;
                case 256:
                    this.rightCommand = CommandMenu.startCommand;
                    break;
                case 512:
                    this.rightCommand = CommandMenu.skipCommand;
                    break;
                case 1024:
                    this.rightCommand = CommandMenu.okCommand;
                    break;
                case 2048:
                    this.rightCommand = CommandMenu.autoCommand;
                    break;
                default:
                    this.rightCommand = null;
            }
        }

        if (leftKey != this.leftKeyCode) {
            this.leftKeyCode = leftKey;
            switch (this.leftKeyCode) {
                case 1:
                    this.leftCommand = CommandMenu.exitCommand;
                    break;
                case 2:
                    this.leftCommand = CommandMenu.doneCommand;
                    break;
                case 4:
                    this.leftCommand = CommandMenu.selectCommand;
                    break;
                case 8:
                    this.leftCommand = CommandMenu.backCommand;
                    break;
                case 16:
                    this.leftCommand = CommandMenu.yesCommand;
                    break;
                case 32:
                    this.leftCommand = CommandMenu.noCommand;
                    break;
                case 64:
                    this.leftCommand = CommandMenu.menuCommand;
                    break;
                case 128:
                    this.leftCommand = CommandMenu.pauseCommand;
                    break;
                case 256:
                    this.leftCommand = CommandMenu.startCommand;
                    break;
                case 512:
                    this.leftCommand = CommandMenu.skipCommand;
                    break;
                case 1024:
                    this.leftCommand = CommandMenu.okCommand;
                    break;
                case 2048:
                    this.leftCommand = CommandMenu.autoCommand;
                    break;
                default:
                    this.leftCommand = null;
            }
        }

    }

    final void addCareerStats(final int[][] stats) {
        for (int row = 0; row < stats.length; ++row) {
            for (int column = 0; column < stats[0].length; ++column) {
                this.careerStats[row][column] += stats[row][column];
            }
        }

    }

    public final void changeScreen(final int screenId) {
        this.showScreen(screenId, -1);
    }

    public final synchronized void showScreen(final int screenId, final int arg) {
        this.running = false;
        switch (screenId) {
            case 0:
                this.pendingScreen = this.currentScreen;
                if (this.pendingScreen != null) {
                    this.pendingScreen.onExit();
                    this.pendingScreen = null;
                    this.loadSpriteSet();
                    System.gc();
                }

                this.currentScreen = new RosterScreen(this, this.spriteSet);
                this.currentScreen.start(arg);
                if (arg == 13) {
                    this.saveCareer();
                }
                break;
            case 1:
                this.pendingScreen = this.currentScreen;
                if (this.pendingScreen != null) {
                    this.pendingScreen.onExit();
                    this.pendingScreen = null;
                    this.loadSpriteSet();
                    System.gc();
                }

                this.currentScreen = null;
                this.currentScreen = new RaceScreen(this, this.spriteSet);
                this.currentScreen.start(arg);
                break;
            default:
                break;
        }

        this.running = true;
    }

    // text resource: 2 header bytes, entry count, char count, (offset, length) pairs, then one byte per char
    private void loadTextResource(final InputStream stream) {
        try {
            stream.read();
            stream.read();
            int entryCount = stream.read() | stream.read() << 8;
            int charCount = stream.read() | stream.read() << 8;
            this.textOffsets = new int[entryCount << 1];

            for (int i = 0; i < entryCount << 1; i += 2) {
                int low = stream.read();
                int high = stream.read();
                this.textOffsets[i] = low | high << 8;
                low = stream.read();
                high = stream.read();
                this.textOffsets[i + 1] = low | high << 8;
            }

            this.textChars = new char[charCount];

            for (int i = 0; i < this.textChars.length; ++i) {
                this.textChars[i] = (char) stream.read();
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    // wraps text entry into textLines at spaces and '|' line breaks
    public final int layoutText(final int textId, final BitmapFont font, final int maxWidth) {
        char[] chars = this.textChars;
        int start = this.textOffset(textId);
        int length = this.textLength(textId);
        int lineCount = 0;
        int lineStart = start;
        int breakWidth = 0;
        int breakPos = 0;
        int result;

        while (true) {
            if (lineCount >= 111) {
                this.textLineCount = 111;
                result = this.textLineCount;
                break;
            }

            int pos = lineStart;
            while (true) {
                int width;
                if (pos < start + length && (width = font.charsWidth(chars, lineStart, pos - lineStart + 1)) <= maxWidth) {
                    if (chars[pos] != '|' && chars[pos] != ' ' && pos != start + length - 1) {
                        ++pos;
                        continue;
                    }

                    breakWidth = width;
                    breakPos = pos;
                    if (pos == start + length - 1) {
                        breakWidth += font.charWidth(chars[pos]);
                        ++breakPos;
                    }

                    if (chars[pos] != '|') {
                        ++pos;
                        continue;
                    }
                }
                break;
            }

            boolean more;
            if (breakWidth == 0 && (breakPos == start + length - 1 || chars[breakPos] != '|')) {
                breakPos = start + length;
                more = false;
            } else {
                more = true;
            }

            int column = 0;
            int source = lineStart;
            while (source < breakPos && column < 58) {
                this.textLines[lineCount][column++] = chars[source++];
            }

            this.textLines[lineCount++][column] = '\0';
            lineStart = breakPos + 1;
            breakWidth = 0;
            breakPos = lineStart;
            if (!more) {
                this.textLineCount = lineCount;
                result = this.textLineCount;
                break;
            }
        }

        if (result > 0) {
            this.currentTextId = textId;
        }

        return result;
    }

    public final void drawLabel(final Graphics graphics, final int textId, final BitmapFont font, final int x, final int y, final int anchor) {
        font.drawChars(graphics, this.textChars, this.textOffset(textId), this.textLength(textId), x, y, anchor);
    }

    private void drawTextLines(final Graphics graphics, final BitmapFont font, final int lineSpacing, final int x, final int y, final int anchor) {
        if (this.textLineCount > 0) {
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int lineHeight = font.getCharHeight();
            int lineY = y;

            for (int i = 0; i < this.textLineCount; ++i) {
                if (lineY > clipY && lineY + lineHeight < clipY + clipHeight) {
                    font.drawChars(graphics, this.textLines[i], 0, 58, x, lineY, anchor);
                }

                if (lineY - lineHeight > clipY + clipHeight) {
                    return;
                }

                lineY += lineSpacing;
            }
        }

    }

    final void drawTextItem(final Graphics graphics, final int textId, final BitmapFont font, final int maxWidth, final int lineSpacing, final int x, final int y, final int anchor) {
        if (this.currentTextId != textId) {
            this.layoutText(textId, font, maxWidth);
        }

        this.drawTextLines(graphics, font, lineSpacing, x, y, anchor);
    }

    private int textOffset(final int textId) {
        return this.textOffsets[textId << 1];
    }

    private int textLength(final int textId) {
        return this.textOffsets[(textId << 1) + 1];
    }

    public final String getString(final int textId) {
        return new String(this.textChars, this.textOffset(textId), this.textLength(textId));
    }

    public final BitmapFont getTitleFont() {
        return this.bodyFont;
    }

    private void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(11);
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeBoolean(soundEnabled);
            output.writeBoolean(vibrationEnabled);
            output.writeBoolean(unusedFlag);
            output.writeInt(this.playMode);
            output.writeInt(currentLanguage);
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("gamesett", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            output.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    private void loadSettings() {
        soundEnabled = true;
        vibrationEnabled = true;
        unusedFlag = false;

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("gamesett", false)).getRecord(1);
            store.closeRecordStore();
            if (record.length != 11) {
                throw new RecordStoreNotFoundException();
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input;
            soundEnabled = (input = new DataInputStream(bytes)).readBoolean();
            vibrationEnabled = input.readBoolean();
            unusedFlag = input.readBoolean();
            this.playMode = input.readInt();
            if (this.playMode < 0 || this.playMode > 2) {
                throw new Exception("RMS: mPlayMode OoB");
            }

            if ((currentLanguage = input.readInt()) < -1 || currentLanguage > languageMax) {
                throw new Exception("RMS: mCurrentLanguage OoB");
            }

            bytes.close();
            input.close();
        } catch (RecordStoreNotFoundException e) {
            this.saveSettings();
        } catch (Exception e) {
            soundEnabled = true;
            vibrationEnabled = true;
            unusedFlag = false;
            this.playMode = 2;
            currentLanguage = -1;
            this.saveSettings();
        }
    }

    public final boolean saveCareer() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(142 + this.careerNameLength * 2 + 20);
            DataOutputStream output = new DataOutputStream(bytes);

            for (int column = 0; column < this.careerStats[0].length; ++column) {
                for (int row = 0; row < this.careerStats.length; ++row) {
                    output.writeInt(this.careerStats[row][column]);
                }
            }

            output.writeInt(this.careerWins);
            output.writeInt(this.careerLosses);
            output.writeInt(this.wonByKnockout);
            output.writeInt(this.wonByTko);
            output.writeInt(this.wonByDecision);
            output.writeInt(this.careerMoney);
            output.writeInt(this.careerBoxerStats[2]);
            output.writeInt(this.careerBoxerStats[1]);
            output.writeInt(this.careerBoxerStats[3]);
            output.writeInt(this.careerBoxerStats[0]);
            output.writeInt(this.careerBoxerStats[4]);
            output.writeInt(this.careerEarnings);
            output.writeInt(this.careerDivision);
            output.writeInt(this.careerRank);
            output.writeInt(this.arena);
            output.writeInt(this.opponentBoxer);
            output.writeInt(this.boxerSkinId);
            output.writeInt(this.careerNameLength = this.boxerName.length());
            output.writeChar(this.careerInitial0);
            output.writeChar(this.careerInitial1);
            output.writeChar(this.careerInitial2);
            output.writeChar(this.careerInitial3);
            output.writeBoolean(this.careerStarted);
            output.writeBoolean(this.careerFinished);
            output.writeBoolean(this.careerPending);
            output.writeBoolean(this.careerRematch);
            output.writeInt(this.customSkinColour);
            output.writeInt(this.customGlovesColour);
            output.writeInt(this.customShortsColour);
            output.writeChars(this.boxerName);

            for (int i = 0; i < 20; ++i) {
                output.writeBoolean(this.achievements[i]);
            }

            output.writeBoolean(false);
            byte[] data = bytes.toByteArray();
            RecordStore store;
            if ((store = RecordStore.openRecordStore("gamedata", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            output.close();
            bytes.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean loadCareer() {
        int boxerCount = PaletteImageLoader.getBoxerCount();
        this.careerRank = boxerCount + 1;

        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("gamedata", false)).getRecord(1);
            store.closeRecordStore();
            if (record.length < 165 || record.length > 205) {
                throw new RecordStoreNotFoundException();
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(bytes);

            for (int column = 0; column < this.careerStats[0].length; ++column) {
                for (int row = 0; row < this.careerStats.length; ++row) {
                    this.careerStats[row][column] = input.readInt();
                }
            }

            this.careerWins = input.readInt();
            if (this.careerWins < 0) {
                throw new Exception("RMS: mCareerWins OoB");
            }

            this.careerLosses = input.readInt();
            if (this.careerLosses < 0) {
                throw new Exception("RMS: mCareerLosses OoB");
            }

            this.wonByKnockout = input.readInt();
            if (this.wonByKnockout < 0) {
                throw new Exception("RMS: mWonByKnockout OoB");
            }

            this.wonByTko = input.readInt();
            if (this.wonByTko < 0) {
                throw new Exception("RMS: mWonByTKO OoB");
            }

            this.wonByDecision = input.readInt();
            if (this.wonByDecision < 0) {
                throw new Exception("RMS: mWonByDecision OoB");
            }

            this.careerMoney = input.readInt();
            if (this.careerMoney < 0) {
                throw new Exception("RMS: mCareerMoney OoB");
            }

            this.careerBoxerStats[2] = input.readInt();
            if (this.careerBoxerStats[2] < 0 || this.careerBoxerStats[2] > 100) {
                throw new Exception("RMS: mCareerStats[STR] OoB");
            }

            this.careerBoxerStats[1] = input.readInt();
            if (this.careerBoxerStats[1] < 0 || this.careerBoxerStats[1] > 1000) {
                throw new Exception("RMS: mCareerStats[STA] OoB");
            }

            this.careerBoxerStats[3] = input.readInt();
            if (this.careerBoxerStats[3] < 0 || this.careerBoxerStats[3] > 100) {
                throw new Exception("RMS: mCareerStats[SPE] OoB");
            }

            this.careerBoxerStats[0] = input.readInt();
            if (this.careerBoxerStats[0] < 0 || this.careerBoxerStats[0] > 1000) {
                throw new Exception("RMS: mCareerStats[HEA] OoB");
            }

            this.careerBoxerStats[4] = input.readInt();
            if (this.careerBoxerStats[4] < 0 || this.careerBoxerStats[4] > 100) {
                throw new Exception("RMS: mCareerStats[RES] OoB");
            }

            this.careerEarnings = input.readInt();
            if (this.careerEarnings < 0) {
                throw new Exception("RMS: mCareerEarnings OoB");
            }

            this.careerDivision = input.readInt();
            if (this.careerDivision < 0) {
                throw new Exception("RMS: mCareerDivision OoB");
            }

            this.careerRank = input.readInt();
            if (this.careerRank < 0 || this.careerRank > boxerCount + 1) {
                throw new Exception("RMS: mCareerRank OoB");
            }

            this.arena = input.readInt();
            if (this.arena < 0 || this.arena > 4) {
                throw new Exception("RMS: mArena OoB");
            }

            this.opponentBoxer = input.readInt();
            if (this.opponentBoxer < 0 || this.opponentBoxer >= boxerCount) {
                throw new Exception("RMS: mOpponentBoxer OoB");
            }

            this.boxerSkinId = input.readInt();
            if (this.boxerSkinId < 0) {
                throw new Exception("RMS: mBoxerSkinID OoB");
            }

            this.careerNameLength = input.readInt();
            if (this.careerNameLength < 0 || this.careerNameLength > 20) {
                throw new Exception("RMS: mCareerNameLength OoB");
            }

            this.careerInitial0 = input.readChar();
            this.careerInitial1 = input.readChar();
            this.careerInitial2 = input.readChar();
            this.careerInitial3 = input.readChar();
            this.careerStarted = input.readBoolean();
            this.careerFinished = input.readBoolean();
            this.careerPending = input.readBoolean();
            this.careerRematch = input.readBoolean();
            this.customSkinColour = input.readInt();
            if (this.customSkinColour < 0 || this.customSkinColour >= SKIN_COLOURS.length) {
                throw new Exception("RMS: mCustomSkinColour OoB");
            }

            this.customGlovesColour = input.readInt();
            if (this.customGlovesColour < 0 || this.customGlovesColour >= GLOVE_COLOURS.length) {
                throw new Exception("RMS: mCustomGlovesColour OoB");
            }

            this.customShortsColour = input.readInt();
            if (this.customShortsColour < 0 || this.customShortsColour >= SHORTS_COLOURS.length) {
                throw new Exception("RMS: mCustomShortsColour OoB");
            }

            StringBuffer name = new StringBuffer(this.careerNameLength);

            for (int i = 0; i < this.careerNameLength; ++i) {
                name.append(input.readChar());
            }

            this.boxerName = name.toString();

            for (int i = 0; i < 20; ++i) {
                this.achievements[i] = input.readBoolean();
            }

            bytes.close();
            input.close();
            return true;
        } catch (RecordStoreNotFoundException e) {
            this.saveCareer();
            return false;
        } catch (Exception e) {
            this.resetCareer();
            this.saveCareer();
            return false;
        }
    }

    public final void advanceDivision() {
        this.clearAchievements();
        ++this.careerDivision;
        if (this.careerDivision >= 3) {
            this.careerDivision = 3;
        }

        if (this.careerDivision == 1) {
            this.careerRank = 15;
            return;
        }

        if (this.careerDivision == 2) {
            this.careerRank = 11;
        }

    }

    public final byte getRoundCount() {
        if (this.isCareerMode()) {
            if (this.careerDivision == 0) {
                return 4;
            }

            return 10;
        }

        return 6;
    }

    public static void playSound(final int soundIndex) {
        if (!soundEnabled) {
            return;
        }

        soundLoading = true;
        // keep at least 300 ms between sounds
        if (lastSoundTime != -1L) {
            while (System.currentTimeMillis() - lastSoundTime < 300L) {
            }
        }

        lastSoundTime = System.currentTimeMillis();
        soundLoading = false;
        if (soundPlayers != null && !soundLoading) {
            try {
                if (soundPlayers[soundIndex].getState() == Player.PREFETCHED) {
                    soundPlayers[soundIndex].start();
                }
            } catch (Exception e) {
            }
        }
    }

    private static void loadSounds() {
        soundLoading = true;
        soundPlayers = new Player[SOUND_FILES.length];

        for (int i = 0; i < SOUND_FILES.length; ++i) {
            if (soundPlayers[i] != null) {
                try {
                    if (soundPlayers[i].getState() == Player.STARTED) {
                        soundPlayers[i].stop();
                    }
                } catch (Exception e) {
                }

                try {
                    if (soundPlayers[i].getState() == Player.PREFETCHED) {
                        soundPlayers[i].deallocate();
                    }
                } catch (Exception e) {
                }

                try {
                    if (soundPlayers[i].getState() == Player.REALIZED) {
                        soundPlayers[i].close();
                    }
                } catch (Exception e) {
                }

                soundPlayers = null;
            }

            try {
                InputStream stream = "a".getClass().getResourceAsStream(SOUND_FILES[i]);
                soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
            } catch (Exception e) {
            }

            try {
                if (soundPlayers[i].getState() == Player.UNREALIZED) {
                    soundPlayers[i].realize();
                }
            } catch (Exception e) {
            }

            try {
                if (soundPlayers[i].getState() == Player.REALIZED) {
                    soundPlayers[i].prefetch();
                }
            } catch (Exception e) {
            }
        }

        soundLoading = false;
    }

    public static void vibrate(final int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(midlet).vibrate(40);
            } catch (Exception e) {
                vibrationEnabled = false;
            }
        }

    }

    public final void setCareerMode() {
        this.playMode = 1;
        this.saveSettings();
    }

    public final boolean isCareerMode() {
        return this.playMode == 1;
    }

    public final boolean isTutorialMode() {
        return this.playMode == 2;
    }

    public final void setQuickFightMode() {
        this.playMode = 0;
        this.saveSettings();
    }

    public final int getPlayMode() {
        return this.playMode;
    }

    public final void addMoney(final int amount) {
        if (amount < 0) {
            return;
        }

        this.careerMoney += amount;
        if (this.careerMoney > 1000000) {
            this.careerMoney = 1000000;
        }
    }

    public final void unlockAchievement(final int index) {
        this.achievements[index] = true;
    }

    private void clearAchievements() {
        for (int i = 0; i < 20; ++i) {
            this.achievements[i] = false;
        }

    }

    public final void resetCareerStats(final int str, final int sta, final int hea, final int res, final int spe, final int rank) {
        this.careerBoxerStats[2] = str;
        this.careerBoxerStats[1] = sta;
        this.careerBoxerStats[3] = spe;
        this.careerBoxerStats[0] = hea;
        this.careerBoxerStats[4] = res;
        this.careerEarnings = 0;
        this.careerDivision = 0;
        this.careerRank = rank;
        this.careerMoney = 0;
        this.careerStarted = true;
        this.careerFinished = false;

        for (int row = 0; row < this.careerStats.length; ++row) {
            for (int column = 0; column < this.careerStats[0].length; ++column) {
                this.careerStats[row][column] = 0;
            }
        }

        this.careerWins = 0;
        this.careerLosses = 0;
        this.wonByKnockout = 0;
        this.wonByTko = 0;
        this.wonByDecision = 0;
        this.careerPending = true;
        this.careerRematch = true;
    }

    public final void drawCareerPanel(final Graphics graphics, final int unusedX, final int unusedY) {
        int panelHeight = this.playMode == 1 ? 184 : 163;
        drawFramedBox(graphics, 7, 46, 198, panelHeight, 7, 7);
        graphics.setColor(0);
        graphics.fillRect(2, 46, 5, panelHeight);
        graphics.fillRect(2, 46 + panelHeight, 198, 5);
        graphics.fillRect(198 + 2, 46 + panelHeight, 3, 3);
        graphics.drawLine(198 + 2, 46 + panelHeight + 3, 198 + 2 + 3, 46 + panelHeight);
        graphics.drawLine(198 + 2, 46 + panelHeight + 4, 198 + 2 + 4, 46 + panelHeight);
        if (this.playMode == 1) {
            graphics.drawRect(9, 22 + 46, 193, panelHeight - 16 - 14 - 30);
            graphics.fillRect(9, 46 + panelHeight - 7 - 30, 194, 30);
        } else {
            graphics.drawRect(9, 22 + 46, 193, panelHeight - 16 - 14);
            graphics.fillRect(10, 46 + panelHeight - 7 - 12 - 1, 192, 12);
        }

        graphics.fillRect(10, 38 + 46, 192, 14);
        graphics.fillRect(10, 66 + 46, 192, 14);
        graphics.fillRect(10, 94 + 46, 192, 14);
        graphics.fillRect(10, 118 + 46, 192, 14);
        graphics.setColor(2957336);
        graphics.fillRect(10, 22 + 46, 192, 16);
        graphics.fillRect(10, 52 + 46, 192, 14);
        graphics.fillRect(10, 80 + 46, 192, 14);
        graphics.fillRect(10, 108 + 46, 192, 10);
        graphics.fillRect(10, 132 + 46, 192, 14);
    }

    public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int topInset, final int bottomInset) {
        graphics.setColor(8169128);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(2507344);
        graphics.drawLine(x + 2, y + topInset, x + width - 3, y + topInset);
        graphics.drawLine(x + 2, y + topInset + 1, x + 2, y + height - bottomInset - 1);
        graphics.drawLine(x + width - 3, y + topInset + 1, x + width - 3, y + height - bottomInset - 1);
        graphics.setColor(7375500);
        graphics.fillRect(x + 3, y + topInset + 1, width - 6, height - topInset - bottomInset - 1);
        graphics.setColor(0);
        graphics.drawLine(x + 1, y + height, x + width - 2, y + height);
    }

    public final void openMenu() {
        this.spriteSet.loadImages(this.resources, 121);
        this.spriteSet.loadImages(this.resources, 123);
        if (!this.showsCareerItem() && this.mainMenuIndex == 2) {
            --this.mainMenuIndex;
        }

        boolean canOpenMenu;
        if (!this.busy && this.screenState != 11) {
            int phase = this.currentScreen.getPhase();
            int[] ignored = null;
            if (this.currentScreen instanceof RosterScreen) {
                ignored = RosterScreen.stateIds;
            } else if (this.currentScreen instanceof RaceScreen) {
                ignored = RaceScreen.ignoredStates;
            }

            canOpenMenu = true;
            if (ignored != null) {
                for (int i = ignored.length - 1; i >= 0; --i) {
                    if (phase == ignored[i]) {
                        canOpenMenu = false;
                        break;
                    }
                }
            }
        } else {
            canOpenMenu = false;
        }

        if (canOpenMenu) {
            this.savedRightKey = this.rightKeyCode;
            this.savedLeftKey = this.leftKeyCode;
            this.busy = true;
            this.changeState(1);
        }

    }

    public final boolean isBusy() {
        return this.busy;
    }

    private boolean showsCareerItem() {
        if (this.currentScreen == null) {
            return false;
        }

        return this.playMode != 1;
    }

    private boolean loadMoreGamesLink() {
        if (this.moreGamesMode == 0) {
            try {
                String impl;
                if ((impl = midlet.getAppProperty("MoreGames_Impl")) != null && impl.length() != 0) {
                    impl = impl.trim().toLowerCase();
                    if (impl.length() != 0 && !impl.equals("off")) {
                        if (impl.startsWith("wap")) {
                            this.moreGamesMode = 3;
                            String suffix = impl.substring(3);
                            int fallbackMode = 1;
                            if (suffix.equals("static")) {
                                fallbackMode = 2;
                            }

                            try {
                                String uri;
                                if ((uri = midlet.getAppProperty("MoreGames_WAP_URI")) != null && suffix.length() != 0) {
                                    uri = uri.trim();
                                    if (uri.length() == 0) {
                                        this.moreGamesMode = fallbackMode;
                                    } else {
                                        this.moreGamesWapUri = uri;
                                    }
                                } else {
                                    this.moreGamesMode = fallbackMode;
                                }
                            } catch (Exception e) {
                                this.moreGamesMode = fallbackMode;
                            }
                        } else if (impl.startsWith("static")) {
                            this.moreGamesMode = 2;
                            String uri;
                            if ((uri = midlet.getAppProperty("MoreGames_WAP_URI")) != null && impl.length() != 0) {
                                uri = uri.trim();
                                this.moreGamesWapUri = uri;
                                this.moreGamesText = this.getString(153);
                                // replace the default address in the text with the configured one
                                String host;
                                if (currentLanguage == 3) {
                                    host = "www.electronicarts.fr";
                                } else {
                                    host = "www.eamobile.com";
                                }

                                int index = this.moreGamesText.indexOf(host);
                                StringBuffer buffer = new StringBuffer(this.moreGamesText.substring(0, index));
                                buffer.append(this.moreGamesWapUri);
                                buffer.append(this.moreGamesText.substring(index + host.length(), this.moreGamesText.length()));

                                for (int pos = this.wrapWidth; pos < buffer.length(); pos += this.wrapWidth) {
                                    buffer.insert(pos, "|");
                                }

                                this.moreGamesText = new String(buffer.toString());
                                this.moreGamesText.trim();
                            } else {
                                this.moreGamesText = this.getString(153);
                                StringBuffer buffer = new StringBuffer(this.moreGamesText);

                                for (int pos = this.wrapWidth; pos < buffer.length(); pos += this.wrapWidth) {
                                    buffer.insert(pos, "|");
                                }

                                this.moreGamesText = new String(buffer.toString());
                                this.moreGamesText.trim();
                            }
                        } else {
                            this.moreGamesMode = 1;
                        }
                    } else {
                        this.moreGamesMode = 1;
                    }
                } else {
                    this.moreGamesMode = 1;
                }
            } catch (Exception e) {
                this.moreGamesMode = 1;
            }
        }

        return this.moreGamesMode == 2 || this.moreGamesMode == 3;
    }

    private void drawScrollPanel(final Graphics graphics) {
        int width = this.getWidth();
        int height = this.getHeight();
        int innerWidth = width - 46;
        int panelHeight = height - 46 - 18 - 67;
        int clipHeight = panelHeight - 22;
        int titleId = -1;
        switch (this.screenState) {
            case 4:
                titleId = 10;
                break;
            case 5:
                titleId = 11;
                break;
            case 12:
                titleId = 152;
                break;
            case 15:
                titleId = 160;
                break;
            case 16:
                titleId = 161;
                break;
            case 17:
                titleId = 162;
                break;
            case 18:
                titleId = 163;
                break;
            default:
                break;
        }

        this.drawDialogBox(graphics, '\u0000', 18, 9, width - 36, height - 36, titleId);
        if (this.screenState == 5) {
            try {
                String version = midlet.getAppProperty("MIDlet-Version");
                this.bodyFont.drawString(graphics, "v" + version, this.getWidth() - 1, 1, 24);
            } catch (Exception e) {
            }
        }

        int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(0, 42, width, clipHeight);
        this.drawTextLines(graphics, this.bodyFont, 14, 25, this.screenState == 18 ? 42 : 42 - this.listOffset, 20);
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        int textHeight = 14 * (this.textLineCount - 2);
        int upState = 0;
        if (this.listOffset <= 0) {
            upState = 2;
        } else if (this.upArrow.getAnimation() == 113) {
            upState = 1;
        }

        int downState = 0;
        if (this.listOffset + 234 >= textHeight) {
            downState = 2;
            this.downArrow.setSequence(112, true, true);
        } else if (upState != 1 && this.downArrow.getAnimation() == 111) {
            downState = 1;
        }

        graphics.setColor(22937);
        graphics.drawLine(23, 41, 23, panelHeight + 31 - 10);
        graphics.drawLine(innerWidth + 23 - 1, 41, innerWidth + 23 - 1, panelHeight + 31 - 10);
        if (upState == 1) {
            graphics.setColor(8169128);
        }

        graphics.drawRect(23, 31, innerWidth - 1, 9);
        if (upState == 1) {
            graphics.setColor(22937);
        } else {
            graphics.setColor(8169128);
        }

        graphics.fillRect(24, 32, innerWidth - 2, 8);
        if (upState != 2) {
            this.upArrow.draw(graphics, 23 + (innerWidth >> 1), 36);
        }

        if (downState == 1) {
            graphics.setColor(8169128);
        } else {
            graphics.setColor(22937);
        }

        graphics.drawRect(23, panelHeight + 31 - 10, innerWidth - 1, 9);
        if (downState == 1) {
            graphics.setColor(22937);
        } else {
            graphics.setColor(8169128);
        }

        graphics.fillRect(24, panelHeight + 31 - 10 + 1, innerWidth - 2, 8);
        if (downState != 2) {
            this.downArrow.draw(graphics, 23 + (innerWidth >> 1), panelHeight + 31 - 5);
        }
    }

    private void drawPopup(final Graphics graphics) {
        int textId = -1;
        switch (this.screenState) {
            case 6:
                textId = 33;
                break;
            case 7:
                textId = this.playMode == 0 ? 35 : 34;
                break;
            case 8:
                textId = 35;
                break;
            case 9:
                textId = 34;
                break;
            case 10:
                textId = 159;
                break;
            case 12:
                textId = 37;
                break;
            case 19:
                textId = 35;
                break;
            default:
                break;
        }

        this.drawMenuItems(graphics, '\u0001', 140, this.popupTitleId, null, 0, textId);
    }

    private void drawLoadingBar(final Graphics graphics) {
        int progress = this.currentScreen.getProgress() % 100;
        BitmapFont font = this.bodyFont;
        graphics.setClip(70, 248, 100, 16);
        graphics.setColor(0);
        graphics.fillRect(71, 249, 98, 14);
        graphics.setColor(4291232);
        graphics.drawRect(70, 248, 99, 15);
        graphics.fillRect(72, 250, (progress * 100 * 41 >> 12) - 4, 12);
        if (font != null) {
            this.drawLabel(graphics, 32, font, font.stringWidth(".") + 120, 256, 3);
        }

    }

    private void handleTextScreenKeys(final int keys, final int actions) {
        if (actions == 8) {
            actionBits = 0;
            if (this.screenState != 5 && this.screenState != 12) {
                this.changeState(4);
            } else {
                this.changeState(1);
            }
        }

        this.handleScrollKeys(keys);
    }

    private void handleScrollKeys(final int keys) {
        if ((keys & 8196) != 0) {
            this.listOffset -= 242;
            this.upArrow.setSequence(113, true, false);
            clearKeyBits(8196);
            return;
        }

        if ((keys & 16640) != 0) {
            this.listOffset += 242;
            this.downArrow.setSequence(111, true, false);
            clearKeyBits(16640);
        }

    }

    private void handleAction(final int keys, final int actions) {
        if ((keys & 4128) <= 0 && actions != 16) {
            if (actions == 32 || actions == 8) {
                if (this.screenState == 19) {
                    this.changeState(4);
                } else {
                    this.changeState(1);
                }

                actionBits = 0;
                keyBits = 0;
            }
            return;
        }

        switch (this.screenState) {
            case 6:
                this.saveCareer();
                this.alive = false;
                break;
            case 7:
                this.changeState(2);
                break;
            case 8:
            case 9:
            case 10:
                if (this.transitionArg != 13 && this.transitionArg != 16) {
                    this.playMode = 0;
                } else {
                    this.playMode = 1;
                }

                this.saveSettings();
                this.saveCareer();
                this.transitionScreenId = 0;
                if (this.currentScreen instanceof RosterScreen) {
                    this.currentScreen.onKey(this.transitionArg);
                    this.busy = false;
                    this.showingTutorialPrompt = false;
                    break;
                }

                this.changeState(11);
                break;
            case 12:
                try {
                    midlet.platformRequest(this.moreGamesWapUri);
                } catch (Exception e) {
                }

                try {
                    CommandMenu.instance.destroy();
                } catch (Exception e) {
                }
                break;
            case 19:
                this.changeState(20);
                break;
            default:
                break;
        }

        clearKeyBits(4128);
        actionBits = 0;
    }

    public final void changeState(final int state) {
        switch (state) {
            case -1:
            case 0:
                this.busy = false;
                this.showingTutorialPrompt = false;
                break;
            case 1:
                this.setSoftKeyCodes(8, 4);
                break;
            case 2: {
                this.playMode = 0;
                this.saveSettings();
                Random rng = new Random();
                int player = ((rng.nextInt() >> 1) + 1073741823) % PaletteImageLoader.getBoxerCount();
                int opponent;
                while ((opponent = ((rng.nextInt() >> 1) + 1073741823) % PaletteImageLoader.getBoxerCount()) == player || rng.nextInt() > 536870911) {
                }

                int arenaIndex = ((rng.nextInt() >> 1) + 1073741823) % 5;
                if (!(this.currentScreen instanceof RosterScreen)) {
                    this.showScreen(0, -1);
                }

                ((RosterScreen) this.currentScreen).setSelection(player, opponent, arenaIndex);
                this.busy = false;
                this.showingTutorialPrompt = false;
                this.currentScreen.onKey(10);
                break;
            }
            case 3:
                this.setSoftKeyCodes(8, 4);
                break;
            case 4:
                this.setSoftKeyCodes(8, 4);
                break;
            case 5:
                this.showMenuText(6);
                break;
            case 6:
                this.popupTitleId = 12;
                this.layoutText(33, this.bodyFont, 132);
                this.setSoftKeyCodes(32, 16);
                break;
            case 7:
            case 8: {
                int textId = this.playMode == 0 ? 35 : 34;
                this.layoutText(textId, this.bodyFont, 132);
                this.setSoftKeyCodes(32, 16);
                break;
            }
            case 9:
                this.layoutText(34, this.bodyFont, 132);
                this.setSoftKeyCodes(32, 16);
                break;
            case 10:
                this.layoutText(159, this.bodyFont, 132);
                this.setSoftKeyCodes(32, 16);
                break;
            case 11:
                this.spriteSet.loadImages(this.resources, 135);
                this.setSoftKeyCodes(-1, -1);
                this.transitionTimer = 0;
                this.clearScreen = true;
                break;
            case 12:
                switch (this.moreGamesMode) {
                    case 2:
                        this.listOffset = 0;
                        int textWidth = this.getWidth() - 48;
                        this.layoutText(153, this.bodyFont, textWidth);
                        this.setSoftKeyCodes(8, -1);
                        break;
                    case 3:
                        this.popupTitleId = 12;
                        this.layoutText(37, this.bodyFont, 132);
                        this.setSoftKeyCodes(32, 16);
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                this.busy = true;
                this.spriteSet.loadImages(this.resources, 135);
                this.setSoftKeyCodes(-1, 4);
                break;
            case 15:
                this.showMenuText(154);
                break;
            case 16:
                this.showMenuText(155);
                break;
            case 17:
                this.showMenuText(156);
                break;
            case 18:
                this.showMenuText(157);
                break;
            case 19:
                this.popupTitleId = 164;
                this.layoutText(35, this.bodyFont, 132);
                this.setSoftKeyCodes(32, 16);
                break;
            case 20:
                this.showingTutorialPrompt = true;
                this.playMode = 2;
                this.saveSettings();
                this.busy = true;
                this.spriteSet.loadImages(this.resources, 135);
                this.layoutText(108, this.bodyFont, this.getWidth() - 50);
                this.setSoftKeyCodes(64, 2);
                break;
            default:
                break;
        }

        if (state != 20 && this.screenState != 20) {
            this.currentScreen.onFinish();
        }

        this.screenState = state;
    }

    private void showMenuText(final int textId) {
        this.listOffset = 0;
        int textWidth = this.getWidth() - 48;
        this.layoutText(textId, this.bodyFont, textWidth);
        this.setSoftKeyCodes(8, -1);
    }

    public final void openLetterbox() {
        this.letterboxOpening = true;
    }

    public final void closeLetterbox() {
        this.letterboxOpening = false;
    }

    public final void setLetterboxClosed() {
        this.letterboxOpening = false;
        this.letterboxHeight = this.letterboxMaxHeight;
    }

    public final boolean isLetterboxOpen() {
        return this.letterboxHeight == 0;
    }

    public final boolean isLetterboxOpening() {
        return this.letterboxOpening && this.letterboxHeight > 0;
    }

    public final boolean isLetterboxClosed() {
        return this.letterboxHeight >= this.letterboxMaxHeight;
    }

    public final boolean isLetterboxClosing() {
        return !this.letterboxOpening && this.letterboxHeight <= this.letterboxMaxHeight;
    }

    public final void drawLetterbox(final Graphics graphics) {
        int barHeight = this.letterboxHeight + 32768 >> 16;
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), barHeight);
        graphics.fillRect(0, this.getHeight() - barHeight, this.getWidth(), barHeight);
    }

    public final void loadSpriteSet() {
        this.spriteSet.setAlternate(false);
        this.spriteSet.releaseAll();
        this.spriteSet.loadImages(this.resources, 135);
        this.spriteSet.loadImages(this.resources, 133);
        this.spriteSet.loadImages(this.resources, 134);
        this.spriteSet.loadImages(this.resources, 132);
        this.spriteSet.loadImages(this.resources, 114);
        this.spriteSet.loadImages(this.resources, 113);
        this.spriteSet.loadImages(this.resources, 112);
        this.spriteSet.loadImages(this.resources, 111);
    }
}
