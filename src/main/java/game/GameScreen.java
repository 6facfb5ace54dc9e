/*
 * Runs the game's top-level screen as a byte-coded state machine on a canvas. It covers the sound
 * prompt, staged loading, the main menu, options, help, about, confirmation dialogs, the story
 * intro and the hand-off into play. setState runs each state's entry work. Each frame, drawScene
 * calls updateState for input and logic and then drawState for painting. Both switch on the same
 * state byte, and paused overrides both. One shared LineCursor and TextPainter serve every text
 * view, so the screen that last set their lines and area decides what is painted.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.IntPoint;
import app.game.Rect;
import app.game.MediaResource;
import app.game.ResourceLoader;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.TileSheet;
import app.game.Utils;
import app.input.KeyMap;
import text.layout.ImageTag;
import text.layout.LineCursor;
import text.layout.MarkupTag;
import text.layout.TagTable;
import text.layout.TextFormatter;
import text.layout.TextPainter;
import text.layout.WrappedText;
import app.paint.ArgbUtil;
import app.paint.ColorStrip;
import game.Sprite;
import app.tilemap.Oscillator;
import app.tilemap.ScrollState;
import game.text.Carousel;
import game.text.Viewport;

/**
 * Screen singleton: the constructor stores itself in instance, so getInstance returns null until
 * the canvas is created. Level play and stage screens are handled by GameManager and Stage, which
 * this class calls into for states 8, 12, 15 and 16.
 */
public final class GameScreen extends GameCanvas {

    /**
     * Set by the constructor and read by getInstance.
     */
    private static GameScreen instance;
    /**
     * Current screen code that setState, updateState and drawState switch on; codes with no case
     * in a switch only store the value.
     */
    private byte state;
    /**
     * One-shot guards for the loading steps, so repeated passes through the loading state do not
     * reload assets.
     */
    private boolean initialized;
    private boolean gameReady;
    private boolean allLoaded;
    /**
     * Set on suspend when background music should come back; updateSound clears it once music
     * restarts or sound is off.
     */
    private boolean resumeMusic;
    /**
     * While true, updateState only polls for the unpause key and drawState paints the pause
     * overlay instead of the current state.
     */
    private boolean paused;

    /**
     * Shared by the help, about, message, intro and title views; each view resets lines or area
     * before use, so the order of calls within a frame matters.
     */
    public LineCursor textCursor;
    public TextPainter textPainter;
    private LineCursor textCursor2;
    private TextPainter textPainter2;

    private TagTable aboutTags;
    private TextFormatter aboutFormatter;
    private WrappedText aboutText;
    private TagTable helpTags;
    private TextFormatter helpFormatter;
    private WrappedText helpText;
    public TagTable messageTags;
    public TextFormatter messageFormatter;
    public WrappedText messageText;
    private TagTable titleTags;
    private TextFormatter titleFormatter;
    private WrappedText titleText;
    private TagTable descTags;
    public TextFormatter descFormatter;
    /**
     * Tag table for the c1..c8 colour tags plus the shared image tags.
     */
    private TagTable multiChoice;
    private TextFormatter multiTextFormatter;
    private WrappedText multiText;
    private ColorStrip colorGradient;
    private ColorStrip colorGradient2;
    /**
     * Row highlighted on the options screen: only row 0 exists in the short layout, rows 0 and 1
     * in the full one.
     */
    private byte selectedRow;
    private boolean musicOn;
    /**
     * Volume step from 0 to 5; levelToVolume maps it to a 0..100 option level in steps of 20.
     */
    private byte volumeLevel;
    private byte helpPage;
    /**
     * Scroll state for the menu background when the overlays are not opened from play;
     * getFrameRect falls back to it.
     */
    private ScrollState tScroll = new ScrollState(0, 0, GameCanvas.screenWidth,
            GameCanvas.screenHeight);
    private Oscillator oscillator = new Oscillator();
    /**
     * Cycles 0..5 through nextFrame; isAnimating is true for any value above zero.
     */
    private byte frameCounter;
    private TileSheet buttonSheet;
    private Image openSoundImage;
    private Image openSoundGoodImage;
    private TileCursor menuBorderCursor;
    private TileSheet menuTextSheet;
    private TileCursor smallLeftArrow;
    private TileCursor smallRightArrow;
    private TileCursor bigLeftArrow;
    private TileCursor bigRightArrow;
    private Image helpImage;
    private Image aboutImage;
    private Image optionImage;
    private TileSheet optionTextSheet;
    private TileCursor volumeCursor;
    private TileCursor optionItem;
    private TileCursor soundSwitch;
    public Image shopTextImage;
    public Image itemBorderImage;
    public TileCursor slateCursor;
    public Image[] itemDescImages;
    public Image mImage;
    public TileSheet priceDigits;
    /**
     * Loading percentage, advanced by 5 each update in state 4; reaching 100 ends loading.
     */
    private byte loadProgress;
    /**
     * Menu item codes in display order; handleSlotAction switches on the code, and drawSlots uses
     * it both as the menu text cell and as the key for the icon type and colour.
     */
    private static byte[] menuItems;
    private Image logoImage;
    private Image mBackground;
    private Carousel menuWindow;
    private Viewport menuView;
    public Carousel stageWindow;
    public Viewport stageView;
    /**
     * True when options, help or about were opened from a running level, so their backdrop, scroll
     * state and exit path use GameManager instead of the menu.
     */
    private boolean fromGame;
    /**
     * Dialog kind for state 23: 0 asks to quit, 1 warns that a new game clears records, 2 says
     * play must start before continuing.
     */
    private byte confirmType;
    private boolean canConfirm;
    private boolean canCancel;
    /**
     * Y position of the splash render and the stop line for the closing intro scroll.
     */
    private static short splashY = 128;
    private byte introStage;
    private short totalHeight = 60;
    /**
     * Y of the closing intro line, counted down from screenHeight toward splashY.
     */
    private short backY;
    public HintText hint;
    private SplashScreen splash;
    private MenuScreen logoScreen;
    public MenuScreen channelScreen;

    /**
     * States 2, 4 and 18 (sound prompt, loading, splash) count as menu states, where suspended
     * music is not flagged for resumption.
     */
    private boolean isMenuState() {
        boolean result = false;
        switch (getState()) {
        case 2:
        case 4:
        case 18:
            result = true;
            break;
        }
        return result;
    }

    /**
     * Sets up the font, the game mode, the button sheet and saved options, then picks the first
     * state from the mode: 1 or 7 go to the sound prompt (2), 2 to the loading screen (32), 5 or 6
     * to the splash (18). The button sheet is loaded first because drawButtons and centerY use its
     * cell height in every state.
     */
    public GameScreen() {
        instance = this;
        ResourceLoader.setPreferXdf(true);
        setFont(tinyFont);
        GameConstants.setGameMode();
        loadButtonImage();
        SaveData.loadOptions();
        switch (GameConstants.gameMode) {
        case 1:
        case 7:
            setState((byte) 2);
            break;
        case 2:
            setState((byte) 32);
            break;
        case 5:
        case 6:
            setState((byte) 18);
            break;
        }
    }

    /**
     * Loads menu sprites once; the flag keeps later loading passes from reloading them.
     */
    private void ensureMenuAssets() {
        if (!initialized) {
            loadMenuAssets();
            initialized = true;
        }
    }

    /**
     * Starts the session, prepares the level and loads its assets once, in that order.
     */
    private void ensureGameReady() {
        if (!gameReady) {
            GameManager.getInstance().initSession();
            GameManager.getInstance().prepareLevel();
            GameManager.getInstance().loadAssets();
            gameReady = true;
        }
    }

    /**
     * Runs once. It builds the text tag tables, the gradient strips and the stage setup, then
     * reads the config file, key codes and saved records. loadImages runs before loadData, so it
     * relies only on the icon and sprite sheet arrays that GameManager already holds.
     */
    private void ensureAllLoaded() {
        if (!allLoaded) {
            loadImages();
            loadSprites();
            GameManager.getInstance();
            loadData();
            Unit.initKeyCodes();
            loadRecords();
            initExtras();
            allLoaded = true;
        }
    }

    public static GameScreen getInstance() {
        return instance;
    }

    protected void hideNotify() {
    }

    /**
     * Clears keys and stops sounds, then flags music for later resumption when shouldResumeMusic
     * allows it. It sets the pause overlay through updatePause. When the game is in play (state 8)
     * and the manager reports canAdvance, the manager moves to its state 4.
     */
    private void suspend() {
        keyHandler.reset();
        GameManager.stopSounds();
        if (shouldResumeMusic()) {
            resumeMusic = true;
        }
        updatePause();
        if (getState() == 8 && GameManager.getInstance().canAdvance()) {
            GameManager.getInstance().changeState((byte) 4);
        }
    }

    private void clearKeyState() {
        keyHandler.reset();
    }

    /**
     * Restarts background music with argument -1 only when a resume is pending, sound is enabled
     * and shouldResumeMusic agrees. If sound is disabled, the pending flag is dropped, so enabling
     * sound later does not restart the old track.
     */
    public void updateSound() {
        if (resumeMusic) {
            if (GameManager.isSoundEnabled()) {
                if (shouldResumeMusic()) {
                    GameManager.playBackground(-1);
                    resumeMusic = false;
                }
            } else {
                resumeMusic = false;
            }
        }
    }

    /**
     * Returns false when no track is current, when the track is die.mid, in menu states, or while
     * a GameManager dialog is active; otherwise true.
     */
    private boolean shouldResumeMusic() {
        String musicName = GameManager.getCurrentMusic();
        if (musicName == null || musicName.equals("die.mid")
                || isMenuState() || GameManager.getInstance().isDialogActive()) {
            return false;
        }
        return true;
    }

    protected void showNotify() {
    }

    public void start() {
        super.start();
        clearKeyState();
    }

    /**
     * Suspends first so the pause and music flags are set, then clears the inherited game thread
     * reference.
     */
    public void onPause() {
        suspend();
        gameThread = null;
    }

    public void onDestroy() {
        gameThread = null;
    }

    /**
     * Leaves paused unchanged only when the game is in play and the manager is in its state 16; in
     * every other case suspension shows the pause overlay.
     */
    private void updatePause() {
        if (getState() == 8 && GameManager.getInstance().getState() == 16) {
            return;
        }
        paused = true;
    }

    /**
     * The CUSTOM_PAIR key resumes; updateSound then restarts music if suspend flagged it.
     */
    private void handlePauseInput() {
        if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            paused = false;
            updateSound();
        }
    }

    /**
     * Dims the whole screen with the manager backdrop, centres the outlined pause label with
     * anchor 65 (HCENTER|BASELINE), and shows the right soft button with tile 3.
     */
    private void drawPauseScreen(Graphics graphics) {
        GameManager.drawBackdrop(graphics, 0, 0,
                screenWidth, screenHeight, 0, 60, true);
        Draw.drawTextOutline(graphics, "暂停", centerX, centerY,
                0xF0F038, 0x803828, 65);
        drawButtons(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Stores the new state and runs its entry action: loading images, resetting progress, laying
     * out text, creating splash or loading screens, and so on. States 8 and 24 have no entry
     * action. Setting the same state again repeats its entry action; state 4, for example, resets
     * loadProgress to 0.
     */
    public void setState(byte newState) {
        state = newState;
        switch (state) {
        case 2:
            loadMenuImages();
            break;
        case 4:
            resetProgress();
            break;
        case 5:
            playIntro();
            break;
        case 7:
            showIntro();
            break;
        case 9:
            enterOptions();
            break;
        case 10:
            enterHelp();
            break;
        case 11:
            enterAbout();
            break;
        case 12:
            Stage.getInstance().enter();
            break;
        case 14:
            showNoLevelMessage();
            break;
        case 15:
            Stage.getInstance().enterStageList((byte) 1);
            break;
        case 16:
            Stage.getInstance().leave();
            break;
        case 17:
            noop();
            break;
        case 18:
            startSplash();
            break;
        case 20:
            startIntro();
            break;
        case 21:
            DebugMenu.getInstance().ensureMenu();
            break;
        case 23:
            drawConfirm();
            break;
        case 32:
            createLoading();
            break;
        case 33:
            noopEnter();
            break;
        }
    }

    public byte getState() {
        return state;
    }

    /**
     * Per-frame logic. While paused, only the unpause key is checked and music is not touched.
     * Otherwise pending music is retried before the state handler runs, so a resume can happen in
     * any non-menu state.
     */
    protected void updateState() {
        if (paused) {
            handlePauseInput();
            return;
        }
        updateSound();
        switch (state) {
        case 2:
            handleSoundPrompt();
            break;
        case 4:
            updateLoadingProgress();
            break;
        case 5:
            handleMainMenu();
            break;
        case 7:
            handleIntroInput();
            break;
        case 8:
            GameManager.getInstance().updateState();
            break;
        case 9:
            updateOptions();
            break;
        case 10:
            handleHelp();
            break;
        case 11:
            updateAbout();
            break;
        case 12:
            Stage.getInstance().update();
            break;
        case 14:
            handleLevelSelect();
            break;
        case 15:
            Stage.getInstance().updateStageList();
            break;
        case 16:
            Stage.getInstance().isStarted();
            break;
        case 17:
            updateWait();
            break;
        case 18:
            updateSplash();
            break;
        case 20:
            updateIntro();
            break;
        case 21:
            DebugMenu.getInstance().update();
            break;
        case 23:
            handleConfirmInput();
            break;
        case 24:
            checkBack();
            break;
        case 32:
            updateLoading();
            break;
        case 33:
            updatePanel();
            break;
        }
    }

    /**
     * Sets the current font, runs logic and then drawing for one frame. needsRotation is fixed at
     * false here, so the orientation screen is not drawn on this path. In game mode 5 the channel
     * code is drawn over every state.
     */
    protected void drawScene(Graphics graphics) {
        Font font = getCurrentFont();
        if (font != null) {
            graphics.setFont(font);
        }
        boolean needsRotation = false;

        if (!needsRotation) {
            updateState();
        }

        if (needsRotation) {
            drawUnsupportedScreen(graphics);
        } else {
            drawState(graphics);
        }

        if (GameConstants.gameMode == 5) {
            drawVersion(graphics);
        }
    }

    /**
     * Saves the clip, fills the whole canvas black and draws two outlined lines meeting 2 px above
     * and below the vertical centre (anchors HCENTER|BOTTOM and HCENTER|TOP). It then restores the
     * clip.
     */
    private void drawUnsupportedScreen(Graphics graphics) {
        int width = getWidth();
        int height = getHeight();

        Draw.pushClip(graphics);
        graphics.setClip(0, 0, width, height);

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, width, height);

        String line1 = "游戏不支持横屏";
        String line2 = "请关闭键盘竖屏游戏";
        int centerXValue = width >> 1;
        int centerYValue = height >> 1;
        int colorFg = 0xF0F038;
        int colorBg = 0x803828;
        Draw.drawTextOutline(graphics, line1, centerXValue, centerYValue - 2,
                colorFg, colorBg, Graphics.HCENTER | Graphics.BOTTOM);
        Draw.drawTextOutline(graphics, line2, centerXValue, centerYValue + 2,
                colorFg, colorBg, Graphics.HCENTER | Graphics.TOP);

        Draw.popClip(graphics);
    }

    /**
     * Painting counterpart of updateState, using the same state codes; the pause overlay replaces
     * any state while paused.
     */
    private void drawState(Graphics graphics) {
        if (paused) {
            drawPauseScreen(graphics);
            return;
        }
        switch (state) {
        case 2:
            drawStart(graphics);
            break;
        case 4:
            drawMain(graphics);
            break;
        case 5:
            drawGameView(graphics);
            break;
        case 7:
            drawIntro(graphics);
            break;
        case 8:
            GameManager.getInstance().renderState(graphics);
            break;
        case 9:
            drawOptions(graphics);
            break;
        case 10:
            drawHelp(graphics);
            break;
        case 11:
            drawAbout(graphics);
            break;
        case 12:
            Stage.getInstance().draw(graphics);
            break;
        case 14:
            drawLevelSelect(graphics);
            break;
        case 15:
            Stage.getInstance().drawStageList(graphics);
            break;
        case 16:
            Stage.getInstance().drawOverlay(graphics);
            break;
        case 17:
            drawWait(graphics);
            break;
        case 18:
            drawSplash(graphics);
            break;
        case 20:
            drawIntroStage(graphics);
            break;
        case 21:
            DebugMenu.getInstance().draw(graphics);
            break;
        case 23:
            drawConfirmView(graphics);
            break;
        case 24:
            drawTrial(graphics);
            break;
        case 32:
            drawLoading(graphics);
            break;
        case 33:
            drawPanelView(graphics);
            break;
        }
    }

    /**
     * Loads configure.cfg from /r5 and feeds one DataInputStream first to readHeader and then to
     * readConfig. The two reads must stay in this order because both consume the same byte stream.
     * An IOException is logged and the remaining reads are skipped.
     */
    private void loadData() {
        try {
            MediaResource resource = new ResourceLoader("/r5", false).load("configure.cfg");
            DataInputStream inputStream = new DataInputStream(
                    new ByteArrayInputStream(resource.getData()));
            GameManager.readHeader(inputStream);
            GameManager.getInstance().readConfig(inputStream);
            inputStream.close();
        } catch (IOException exception) {
            Utils.logException(exception);
        }
    }

    /**
     * Loads opened levels, game records and level records, then applies the default unlocks. Mode
     * 5 unlocks chapter 1 and stage (2,1); other modes unlock (1,1) only if it is locked. Player
     * level sync and player data load run last, after the unlocks.
     */
    public void loadRecords() {
        SaveData.getInstance().loadLevelOpened();
        SaveData.getInstance().loadGameRecords();
        SaveData.getInstance().loadLevelRecords();
        if (GameConstants.gameMode == 5) {
            SaveData.getInstance().unlockChapter(1);
            SaveData.getInstance().unlockStage(2, 1);
        } else {
            SaveData.getInstance().unlockIfLocked(1, 1);
        }
        SaveData.getInstance().syncPlayerLevel();
        SaveData.getInstance().loadPlayerData();
    }

    public void saveOptionsNow() {
        SaveData.saveOptions();
    }

    /**
     * Builds the rich-text tables. The first four GameManager icons and sprite sheets become image
     * tags named hp, dahp, attackUp and coin with ids 0..3, and each tag's bounds come from frame
     * 0 of its sprite map. Colour tag groups are then shared out among six formatters, all with
     * the current font and the same two trailing arguments. Help, description and multi-choice
     * text also take the image tags, so those texts can embed icons.
     */
    private void loadImages() {
        GameManager.getInstance();
        Image[] images = GameManager.icons;
        GameManager.getInstance();
        SpriteSheet[] sprites = GameManager.spriteSheets;
        TileCursor[] cursors = new TileCursor[7];
        ImageTag[] iTags = new ImageTag[7];
        String[] names2 = new String[] { "hp", "dahp", "attackUp", "coin" };
        for (int i2 = 0; i2 < names2.length; i2++) {
            cursors[i2] = new TileCursor(images[i2], sprites[i2]);
            Rect obj = cursors[i2].map.getFrameBounds(0);
            iTags[i2] = new ImageTag(names2[i2], i2, obj);
        }
        String[] names = new String[] { "jy", "lj", "ys" };
        MarkupTag[] tagsBase = makeTags(new String[] { "g1", "g2" },
                new int[] { 0x251200, 0x260079 }, (byte) 0);
        MarkupTag[] yelTags = makeTags(new String[] { "y1", "y2", "y3",
                "y4", "y5", "y6", "y7", "y8", "y9" }, new int[] { 0x44250C,
                0x177395, 0x08753B, 0x77097B, 0x6D006E, 0x6E1C00, 0x6E1C00,
                0x007B4E, 0x152F9D }, (byte) 0);
        MarkupTag[] jsTags = makeTags(new String[] { "j1", "j2", "j3",
                "j4", "j5", "j6", "j7", "j8", "j9" }, new int[] { 0xD2D59D,
                0x7FD3F2, 0x62BFAA, 0x994ACF, 0xF2FF26, 0xFFF475, 0x75FF92,
                0x5FB4D0, 0x44B996 }, (byte) 0);
        MarkupTag[] desTag = makeTags(new String[] { "d1", "d2", "d3",
                "d4", "d5", "d6", "d7", "d8", "d9" }, new int[] { 0xD2D59D,
                0x7FD3F2, 0x70FFFF, 0x62BFAA, 0x994ACF, 0xFF75DD, 0x4769FC,
                0x62BFAA, 0x7AFF70 }, (byte) 0);
        MarkupTag[] c2 = makeTags(new String[] { "c1", "c2", "c3", "c4",
                "c5", "c6", "c7", "c8" }, new int[] { 0xD2D59D, 0xFFF200,
                0x00BFF3, 0xAC43CF, 0xD92231, 0xA8EDD6, 0xF7901E, 0x39B54A },
                (byte) 0);
        textCursor = new LineCursor();
        textCursor2 = new LineCursor();
        textPainter = new TextPainter();
        textPainter2 = new TextPainter();
        Font f2 = getCurrentFont();
        aboutTags = new TagTable();
        aboutTags.addTags(tagsBase);
        aboutFormatter = new TextFormatter(aboutTags, f2, 0, 2);
        aboutText = new WrappedText(aboutFormatter);
        helpTags = new TagTable();
        helpTags.sprites = cursors;
        helpTags.addTags(yelTags);
        helpTags.addTags(iTags);
        helpFormatter = new TextFormatter(helpTags, f2, 0, 2);
        helpText = new WrappedText(helpFormatter);
        messageTags = new TagTable();
        messageTags.addTags(jsTags);
        messageFormatter = new TextFormatter(messageTags, f2, 0, 2);
        messageText = new WrappedText(messageFormatter);
        // The title formatter is built with a null tag table.
        titleTags = null;
        titleFormatter = new TextFormatter(titleTags, f2, 0, 2);
        titleText = new WrappedText(titleFormatter);
        descTags = new TagTable();
        descTags.sprites = cursors;
        descTags.addTags(desTag);
        descTags.addTags(iTags);
        descFormatter = new TextFormatter(descTags, f2, 0, 2);
        multiChoice = new TagTable();
        multiChoice.addTags(c2);
        multiChoice.addTags(iTags);
        multiTextFormatter = new TextFormatter(multiChoice, f2, 0, 2);
        multiText = new WrappedText(multiTextFormatter);
    }

    /**
     * Builds one colour tag per name, pairing names and values by index. The name array sets the
     * count, so the value array must be at least as long, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static MarkupTag[] makeTags(String[] colorNames, int[] colorValues, byte italics) {
        int length = colorNames.length;
        MarkupTag[] tags = new MarkupTag[length];
        for (int idx = 0; idx < length; idx++) {
            tags[idx] = TagTable.createColorTag(colorNames[idx], colorValues[idx], italics);
        }
        return tags;
    }

    private void loadSprites() {
        initTopStrip();
        initBottomStrip();
        GameManager.getInstance().initHudLayer();
        Stage.getInstance().reset();
        Stage.getInstance().init();
    }

    /**
     * 32-entry black strip whose alpha falls from the 100% level to the 60% level over entries
     * 0..15, then to 0% over 16..31. drawPanelStrips draws it at the panel's top edge and flipped
     * at its bottom edge.
     */
    private void initTopStrip() {
        int count = 32;
        int hi = ArgbUtil.percentToByte(100);
        int mid = ArgbUtil.percentToByte(60);
        int lo = ArgbUtil.percentToByte(0);

        colorGradient = new ColorStrip(count, false);
        colorGradient.setEndColors(0, 0);
        colorGradient.setAlphaRange(0, 15, hi, mid);
        colorGradient.setAlphaRange(16, count - 1, mid, lo);
    }

    /**
     * 16-entry black strip fading from the 40% alpha level to 0% between its two ends.
     */
    private void initBottomStrip() {
        int count = 16;
        int first = ArgbUtil.percentToByte(40);
        int last = ArgbUtil.percentToByte(0);

        colorGradient2 = new ColorStrip(count, false);
        colorGradient2.setEndColors(0, 0);
        colorGradient2.setEndAlphas(first, last);
    }

    /**
     * Picks the menu codes (mode 2 inserts code 10 third, giving 8 entries instead of 7) and
     * builds the menu viewport. The menu area is 112x177, or 112x100 when resolutionIndex is 12.
     * Row height is the menu text cell height plus a gap of 24. The stage viewport uses
     * createRect(0,16,0), so on a 320-high screen it is full width and 320-0-32-16 = 272 tall.
     * menuTextSheet must already be loaded, which ensureMenuAssets does at loading step 10.
     */
    private void loadBarLayout() {
        menuItems = GameConstants.gameMode == 2 ? new byte[] { 0, 1, 10, 2, 3, 4, 5, 6 } :
                new byte[] { 0, 1, 2, 3, 4, 5, 6 };
        Rect m_element = new Rect(0, 0, 112, 177);
        if (GameCanvas.resolutionIndex == 12) {
            m_element = new Rect(0, 0, 112, 100);
        }
        menuView = new Viewport(m_element, menuItems.length, menuTextSheet
                .getCellHeight(), 24);
        menuWindow = menuView.getWindow();
        Rect m_control = createRect(0, 16, 0);
        stageView = new Viewport(m_control,
                GameManager.stageList.length, menuTextSheet.getCellHeight(), 24);
        stageWindow = stageView.getWindow();
        Stage.getInstance().buildLevelMenu();
        Stage.getInstance().buildStageMenu();
    }

    /**
     * Builds a rectangle inset horizontally by left on both sides. It starts at top+shift and
     * reaches down to the bottom border. For example, on a 240x320 screen createRect(8,16,4) gives
     * x 8, width 224, y 20 and height 320-4-32-16 = 268.
     */
    public static Rect createRect(int left, int top, int shift) {
        Rect output = new Rect();
        output.x = left;
        output.width = screenWidth - output.x * 2;
        output.y = top + shift;
        output.height = screenHeight - shift - getBorderSize() - top;
        return output;
    }

    public static int getBorderSize() {
        return 32;
    }

    /**
     * Loads button.png from /r1 once and splits it into four cells; drawButtons maps button types
     * 1..4 onto cells 0..3.
     */
    private void loadButtonImage() {
        if (buttonSheet == null) {
            ResourceLoader loader2 = new ResourceLoader("/r1", false);
            buttonSheet = TileSheet.fromCellCount(loader2.load(
                    "button.png").toImage(), 4, 1);
        }
    }

    /**
     * Entry to the sound prompt: loads the two prompt images and the animated sound sprite, with
     * the volume animation starting at frame 0.
     */
    private void loadMenuImages() {
        MediaResource[] resources = new ResourceLoader("/r1", false)
                .loadAll(new String[] { "openSound.png", "openSoundGood.png",
                        "sound.png", "sound.sprite" });
        openSoundImage = resources[0].toImage();
        openSoundGoodImage = resources[1].toImage();
        Image soundImg = resources[2].toImage();
        SpriteSheet soundSheet = new SpriteSheet(resources[3]);
        volumeCursor = new TileCursor(soundImg, soundSheet);
        volumeCursor.setIndex(0);
    }

    /**
     * FIRE accepts sound: an option level of 0 is raised to 60, otherwise the saved level is kept.
     * CUSTOM_PAIR sets the level to 0. Either key leaves for loading through returnToMenu; with no
     * key pressed the prompt stays.
     */
    private void handleSoundPrompt() {
        if (!(keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)) && !(isIgnoredKey(KeyMap.FIRE_OR_KEY_5))) {
            if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
                SaveData.optionLevel = 0;
                returnToMenu();
            }
        } else {
            if (SaveData.optionLevel == 0) {
                SaveData.optionLevel = 60;
            }
            returnToMenu();
        }
    }

    /**
     * Drops the prompt images, which drawStart needs, before moving to loading state 4.
     */
    private void returnToMenu() {
        openSoundImage = null;
        openSoundGoodImage = null;
        setState((byte) 4);
    }

    /**
     * Draws the volume animation and the two prompt images centred at y 140, 174 and 192. On
     * screens 240 px tall or less, all three move up by 50 to 90, 124 and 142. Both soft buttons
     * are drawn.
     */
    private void drawStart(Graphics graphics) {
        Draw.clearToBlack(graphics);
        int y1 = 140;
        int y2 = 174;
        int y3 = 192;
        int fY = 0;
        if (GameCanvas.screenHeight <= 240) {
            fY = -50;
        }
        volumeCursor.drawAt(graphics, GameCanvas.centerX, y1 + fY);
        volumeCursor.nextStep();
        graphics.drawImage(openSoundImage, GameCanvas.centerX,
                y2 + fY, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(openSoundGoodImage, GameCanvas.centerX,
                y3 + fY, Graphics.HCENTER | Graphics.TOP);
        drawButtons(graphics, (byte) 1, (byte) 1);
        drawButtons(graphics, (byte) 2, (byte) 2);
    }

    /**
     * Loads saved settings into the options screen. A saved level of 60 becomes volume step
     * 5*60/100 = 3; a level of 50 becomes 250/100 = 2, so values between steps round down.
     */
    private void restoreSettings() {
        setSound(SaveData.effectsEnabled);
        setVolume(volumeToLevel(SaveData.optionLevel));
    }

    /**
     * Writes the screen's choices back to SaveData, converting the volume step with levelToVolume
     * (step 3 gives 60), and saves at once.
     */
    private void saveSettings() {
        SaveData.effectsEnabled = musicOn;
        SaveData.optionLevel = (byte) levelToVolume(volumeLevel);
        saveOptionsNow();
    }

    /**
     * Options entry: reloads saved settings into the switch and volume cursors, releases level
     * resources when opened from play, and resets the HUD panel.
     */
    private void enterOptions() {
        restoreSettings();
        releaseResources();
        Hud.getInstance().reset();
    }

    /**
     * Follows the HUD's state. State 1 takes input. In state 2 it calls setEnabled(false), and
     * once the HUD reports 1 it starts the shake through playMusic. In state 3 it calls
     * setPaused(false), and once the HUD reports 0 it reloads level resources when opened from
     * play and leaves through finishLevel.
     */
    private void updateOptions() {
        Hud hud = Hud.getInstance();
        switch (hud.getState()) {
        case 1:
            handleOptionsInput();
            break;
        case 2:
            hud.setEnabled(false);
            if (hud.getState() == 1) {
                playMusic();
            }
            break;
        case 3:
            hud.setPaused(false);
            if (hud.getState() == 0) {
                reloadResources();
                finishLevel();
            }
            break;
        }
    }

    /**
     * The short layout, with only the volume row, is used when GameConstants.adEnabled is false;
     * otherwise the full layout with the sound switch and volume is used.
     */
    private void handleOptionsInput() {
        if (!GameConstants.adEnabled) {
            handleShortOptionsInput();
        } else {
            handleFullOptionsInput();
        }
    }

    /**
     * Left and right step the volume with wrap-around: from 0 left goes to 5, from 5 right goes to
     * 0. The exit key saves, applies the stored level and closes the HUD, whose state 3 then
     * finishes the screen.
     */
    private void handleShortOptionsInput() {
        if (keyHandler.isPressed(KeyMap.LEFT_OR_KEY_4)) {
            switch (selectedRow) {
            case 0:
                int index = volumeLevel - 1;
                if (index < 0) {
                    index = 5;
                }
                setVolume(index);
                break;
            }
        } else if (keyHandler.isPressed(KeyMap.RIGHT_OR_KEY_6)) {
            switch (selectedRow) {
            case 0:
                int index = volumeLevel + 1;
                if (index > 5) {
                    index = 0;
                }
                setVolume(index);
                break;
            }
        } else if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            saveSettings();
            GameManager.applyVolume(SaveData.optionLevel);
            Hud.getInstance().close();
        }
    }

    /**
     * Up and down move between rows 0 and 1 with wrap-around. Left or right on row 0 toggles the
     * sound switch; on row 1 they step the volume like the short layout. Only one key is handled
     * per frame because the checks form an else-if chain.
     */
    private void handleFullOptionsInput() {
        if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            selectedRow--;
            if (selectedRow < 0) {
                selectedRow = 1;
            }
        } else if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            selectedRow++;
            if (selectedRow > 1) {
                selectedRow = 0;
            }
        } else if (keyHandler.isPressed(KeyMap.LEFT_OR_KEY_4)) {
            switch (selectedRow) {
            case 0:
                setSound(!musicOn);
                break;
            case 1:
                int index = volumeLevel - 1;
                if (index < 0) {
                    index = 5;
                }
                setVolume(index);
                break;
            }
        } else if (keyHandler.isPressed(KeyMap.RIGHT_OR_KEY_6)) {
            switch (selectedRow) {
            case 0:
                setSound(!musicOn);
                break;
            case 1:
                int index = volumeLevel + 1;
                if (index > 5) {
                    index = 0;
                }
                setVolume(index);
                break;
            }
        } else if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            saveSettings();
            GameManager.applyVolume(SaveData.optionLevel);
            Hud.getInstance().close();
        }
    }

    /**
     * Switch frame 2 means on, and turning on also vibrates for 500 ms; frame 3 means off. The
     * flag is only persisted by saveSettings.
     */
    private void setSound(boolean on) {
        if (on) {
            this.soundSwitch.setIndex(2);
            GameMidlet.getInstance().vibrate(500);
        } else {
            this.soundSwitch.setIndex(3);
        }
        musicOn = on;
    }

    /**
     * The volume sprite index runs opposite to the step: step 0 shows frame 5 and step 5 shows
     * frame 0. The new volume is applied immediately, before the screen saves it.
     */
    private void setVolume(int level) {
        this.volumeCursor.setIndex(5 - level);
        volumeLevel = (byte) level;
        GameManager.applyVolume(levelToVolume(level));
    }

    /**
     * Integer mapping from a 0..100 option level to steps 0..5, e.g. 100 gives 5 and 19 gives 0.
     */
    private int volumeToLevel(int volume) {
        return 5 * volume / 100;
    }

    /**
     * Inverse step mapping, 20 units per step: step 4 gives 80.
     */
    private int levelToVolume(int level) {
        return level * 100 / 5;
    }

    private void drawOptions(Graphics graphics) {
        if (!GameConstants.adEnabled) {
            drawOptionsSimple(graphics);
        } else {
            drawOptionsFull(graphics);
        }
    }

    /**
     * Lays out both option rows upward from the HUD centre. The sound switch sits 162 px above the
     * centre with its label at 202; the volume sits 83 px above with its label at 125. Screens 240
     * px tall or less move everything down 40 px. The selection arrows sit 33 px to either side of
     * the selected row's position, and the right soft button appears only while the HUD is in
     * state 1.
     */
    private void drawOptionsFull(Graphics graphics) {
        Hud hud = Hud.getInstance();
        hud.setScrollState(getFrameRect());
        int centerXValue = hud.getX();
        int centerYValue = hud.getY();
        int dy1 = 162;
        int dy2 = 202;
        int dy3 = 83;
        int dy4 = 125;
        if (GameCanvas.screenHeight <= 240) {
            centerYValue += 40;
        }
        int x1 = centerXValue;
        int y1 = centerYValue - dy1;
        int x2 = x1;
        int y2 = centerYValue - dy2;
        int x3 = centerXValue;
        int y3 = centerYValue - dy3;
        int x4 = x3;
        int y4 = centerYValue - dy4;
        int gap1 = 17;
        int selX = 0;
        int selY = 0;
        switch (selectedRow) {
        case 0:
            selX = x1;
            selY = y1;
            break;
        case 1:
            selX = x3;
            selY = y3;
            break;
        }
        int leftX = selX - 33;
        int rightX = selX + 33;

        drawCurrent(graphics);
        hud.draw(graphics);
        hud.drawIcon(graphics, this.optionImage);
        hud.drawButton(graphics, 0, 1, this.selectedRow);
        optionTextSheet.drawCell(graphics, 1, 0, x2, y2, gap1);
        this.soundSwitch.drawAt(graphics, x1, y1);
        this.soundSwitch.nextStep();
        optionTextSheet.drawCell(graphics, 2, 0, x4, y4, gap1);
        this.volumeCursor.drawAt(graphics, x3, y3);
        this.volumeCursor.nextStep();
        drawLeftArrow(graphics, leftX, selY);
        drawRightArrow(graphics, rightX, selY);

        if (hud.getState() == 1) {
            drawButtons(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * Single-row variant: the volume sits 140 px above the HUD centre with its label at 180, and
     * the arrows always frame row 0.
     */
    private void drawOptionsSimple(Graphics graphics) {
        Hud hud = Hud.getInstance();
        hud.setScrollState(getFrameRect());
        int centerXValue = hud.getX();
        int centerYValue = hud.getY();
        int x1 = centerXValue;
        int y1 = centerYValue - 140;
        int x2 = x1;
        int y2 = centerYValue - 180;
        int gap1 = 17;
        int selX = 0;
        int selY = 0;
        switch (selectedRow) {
        case 0:
            selX = x1;
            selY = y1;
            break;
        }
        int leftX = selX - 33;
        int rightX = selX + 33;

        drawCurrent(graphics);
        hud.draw(graphics);
        hud.drawIcon(graphics, this.optionImage);
        hud.drawButton(graphics, 0, 1, this.selectedRow);
        optionTextSheet.drawCell(graphics, 2, 0, x2, y2, gap1);
        this.volumeCursor.drawAt(graphics, x1, y1);
        this.volumeCursor.nextStep();
        drawLeftArrow(graphics, leftX, selY);
        drawRightArrow(graphics, rightX, selY);
        if (hud.getState() == 1) {
            drawButtons(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * Help entry: releases level resources if opened from play, resets the HUD, starts at page 0,
     * lays the page out and sets the text colours.
     */
    private void enterHelp() {
        releaseResources();
        Hud.getInstance().reset();
        helpPage = 0;
        showHelpText();
        setTextStyle(0x44250C, 0x393939, (byte) 0);
    }

    /**
     * Lays out the current help page at the width of the HUD's text area, reveals all lines, and
     * centres the cursor vertically in that area. It must run after any change to helpPage,
     * because drawing reuses the cached layout.
     */
    private void showHelpText() {
        String text = joinLines(GameConstants.helpTexts[this.helpPage]);
        Rect area = Hud.getInstance().attachLevel(getFrameRect());
        helpText = helpFormatter.layout(text, area.width);
        textPainter.setLines(helpText);
        textPainter.revealAll();
        textCursor.setArea(area);
        textCursor.setLine(helpText);
        textCursor.alignMiddle();
    }

    /**
     * Appends a newline after every line, including the last; an empty array gives an empty
     * string.
     */
    public String joinLines(String[] lines) {
        StringBuffer buffer = new StringBuffer();
        int length = lines.length;
        for (int i2 = 0; i2 < length; i2++) {
            buffer.append(new StringBuffer().append(lines[i2]).append("\n")
                    .toString());
        }
        return buffer.toString();
    }

    /**
     * Same HUD state handling as the options screen, except that the page text is laid out again
     * once the HUD reaches state 1, so the text area matches the HUD's final rectangle.
     */
    private void handleHelp() {
        Hud hud = Hud.getInstance();
        switch (hud.getState()) {
        case 1:
            handleHelpInput();
            break;
        case 2:
            hud.setEnabled(false);
            if (hud.getState() == 1) {
                showHelpText();
                playMusic();
            }
            break;
        case 3:
            hud.setPaused(false);
            if (hud.getState() == 0) {
                reloadResources();
                finishLevel();
            }
            break;
        }
    }

    /**
     * Left goes back a page unless on page 0; right or FIRE goes forward unless on the last page,
     * so with 3 pages nothing happens on page 2. The scroll delta defaults to -2, is -4 with down
     * and +2 with up, and is applied every frame even after a page change. The exit key closes the
     * HUD in the same frame.
     */
    private void handleHelpInput() {
        int delta = -2;
        if (keyHandler.isPressed(KeyMap.LEFT_OR_KEY_4)) {
            if (helpPage > 0) {
                helpPage--;
                showHelpText();
            }
        } else if (keyHandler.isPressed(KeyMap.RIGHT_OR_KEY_6 | KeyMap.FIRE_OR_KEY_5)
                || isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            int count = getHelpCount();
            if (helpPage < count - 1) {
                helpPage++;
                showHelpText();
            }
        } else if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            delta -= 2;
        } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            delta += 4;
        }
        moveCursor(delta);
        if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            Hud.getInstance().close();
        }
    }

    /**
     * Draws the backdrop, HUD, help icon and clipped text. Page arrows appear only when an earlier
     * or later page exists. In HUD state 1 it adds the n/total page number, the next button on
     * every page except the last, and the back button.
     */
    private void drawHelp(Graphics graphics) {
        drawCurrent(graphics);
        Hud hud = Hud.getInstance();
        ScrollState rect = getFrameRect();
        hud.setScrollState(rect);
        hud.draw2(graphics);
        hud.drawIcon(graphics, helpImage);
        drawScrollArea(graphics, rect);
        int count = getHelpCount();
        hud.drawArrows(graphics, helpPage != 0, helpPage != count - 1);
        if (hud.getState() == 1) {
            drawPageNumber(graphics, helpPage + 1,
                    count);
            if (helpPage + 1 != count) {
                drawButtons(graphics, (byte) 1, (byte) 3);
            }
            drawButtons(graphics, (byte) 2, (byte) 4);
        }
    }

    private int getHelpCount() {
        return GameConstants.helpTexts.length;
    }

    /**
     * Opened from play, overlays use the level's scroll state; otherwise they use the menu's
     * tScroll.
     */
    private ScrollState getFrameRect() {
        return fromGame ? GameManager.getInstance().scrollState
                : this.tScroll;
    }

    /**
     * Only for overlays opened from play; menu overlays have no level to release.
     */
    private void releaseResources() {
        if (fromGame) {
            GameManager.getInstance().releaseLevel();
        }
    }

    private void reloadResources() {
        if (fromGame) {
            GameManager.getInstance().closeLevel();
        }
    }

    /**
     * The arrow helpers draw the current frame and advance the animation, so each call per frame
     * moves the animation one step.
     */
    public void drawLeftArrow(Graphics g, int x, int y) {
        this.smallLeftArrow.drawAt(g, x, y);
        this.smallLeftArrow.nextStep();
    }

    public void drawRightArrow(Graphics g, int x, int y) {
        this.smallRightArrow.drawAt(g, x, y);
        this.smallRightArrow.nextStep();
    }

    public void drawBigLeftArrow(Graphics g, int x, int y) {
        this.bigLeftArrow.drawAt(g, x, y);
        this.bigLeftArrow.nextStep();
    }

    public void drawBigRightArrow(Graphics g, int x, int y) {
        this.bigRightArrow.drawAt(g, x, y);
        this.bigRightArrow.nextStep();
    }

    /**
     * The scroll-state argument is not read; the area always comes from the HUD attached to
     * getFrameRect.
     */
    private void drawScrollArea(Graphics g, ScrollState ss) {
        drawWidget(g, Hud.getInstance().attachLevel(getFrameRect()));
    }

    /**
     * Draws "current/total" at the bottom centre using Draw's mode 2 with a shadow colour; anchor
     * 33 is HCENTER|BOTTOM.
     */
    private void drawPageNumber(Graphics g, int current, int total) {
        Draw.setMode(2);
        Draw.setColor(0xEDE47E);
        Draw.setShadowColor(0x1F2A2B);
        Draw.drawText(g, new StringBuffer().append(current).append("/")
                .append(total).toString(), centerX, screenHeight, 33);
    }

    /**
     * Despite the name, starts a shake on a scroll state. From play it uses the manager's shaker
     * and level background; otherwise it uses this screen's oscillator and tScroll, which
     * drawBackground then ticks.
     */
    public void playMusic() {
        if (fromGame) {
            GameManager.startShake(
                    GameManager.getInstance().shaker,
                    GameManager.getInstance().levelBackground, 1, false);
        } else {
            GameManager.startShake(this.oscillator, this.tScroll, 1, false);
        }
    }

    /**
     * About entry: resets the HUD, lays out the about text, sets colours and centres it in the HUD
     * area over tScroll.
     */
    private void enterAbout() {
        Hud hud = Hud.getInstance();
        hud.reset();
        aboutText.layout(GameConstants.aboutTexts);
        setTextStyle(0x44250C, 0x393939, (byte) 0);
        showWidget(aboutText, hud.attachLevel(this.tScroll));
    }

    /**
     * Uses the same HUD states as help, but re-centres the text each frame during states 2 and 3.
     * It exits through finishLevel without reloading level resources.
     */
    private void updateAbout() {
        Hud hud = Hud.getInstance();
        switch (hud.getState()) {
        case 1:
            handleAboutInput();
            break;
        case 2:
            hud.setEnabled(false);
            showWidget(aboutText, hud.attachLevel(this.tScroll));
            if (hud.getState() == 1) {
                playMusic();
            }
            break;
        case 3:
            hud.setPaused(false);
            showWidget(aboutText, hud.attachLevel(this.tScroll));
            if (hud.getState() == 0) {
                finishLevel();
            }
            break;
        }
    }

    /**
     * Scroll delta is -2 with no key, -4 with down and +2 with up. The exit key closes the HUD,
     * and the idle delta still applies in that frame.
     */
    private void handleAboutInput() {
        int index = -2;
        int step1 = -2;
        int step2 = 4;
        if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            index += step1;
        } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            index += step2;
        } else if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
            Hud.getInstance().close();
        }
        moveCursor(index);
    }

    private void drawAbout(Graphics graphics) {
        drawCurrent(graphics);
        Hud hud = Hud.getInstance();
        hud.setScrollState(this.tScroll);
        hud.draw2(graphics);
        hud.drawIcon(graphics, this.aboutImage);
        hud.drawButton(graphics, 0, 2, 1);
        drawWidget(graphics, Hud.getInstance().attachLevel(getFrameRect()));
        if (hud.getState() == 1) {
            drawButtons(graphics, (byte) 2, (byte) 4);
        }
    }

    /**
     * State 14 entry: puts the no-level message into the title text, which drawPanel centres.
     */
    private void showNoLevelMessage() {
        setTitle("您尚未购买任何关卡，请先购买。");
    }

    /**
     * FIRE goes to state 12 through goMenu; CUSTOM_PAIR returns to the main menu.
     */
    private void handleLevelSelect() {
        if (!keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) && !isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
                goToMenu();
            }
        } else {
            goMenu();
        }
    }

    private void drawLevelSelect(Graphics graphics) {
        drawBackground(graphics);
        drawPanel(graphics);
        drawButtons(graphics, (byte) 1, (byte) 1);
        drawButtons(graphics, (byte) 2, (byte) 2);
    }

    public void nextFrame() {
        frameCounter++;
        if (frameCounter >= 6) {
            frameCounter = 0;
        }
    }

    public boolean isAnimating() {
        boolean result = false;
        if (frameCounter > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Leaves the menu for play, setting state 8 through stopLevel first. It then builds a fresh
     * save state: maximum health, health and money come from the manager's per-level start values;
     * counters and the checksum are zero; grid position and direction are -1. The state is applied
     * before placeStart, which takes both indices cast to byte.
     */
    public void startLevel(int levelIndex, int stageIndex) {
        stopLevel();
        GameManager m2 = GameManager.getInstance();
        SaveState state = new SaveState();
        state.maxHealth = m2.getStartMaxHealth(levelIndex, stageIndex);
        state.health = m2.getStartHealth(levelIndex, stageIndex);
        state.gauges = new short[Unit.getGaugeCount()];
        state.killCount = 0;
        state.maxCombo = 0;
        state.energy = 0;
        state.deathCount = 0;
        state.money = m2.getStartMoney(levelIndex, stageIndex);
        state.gridX = -1;
        state.gridY = -1;
        state.direction = -1;
        state.checksum = 0;
        GameManager.getInstance().applySaveState(state);
        GameManager.getInstance().placeStart((byte) levelIndex, (byte) stageIndex);
    }

    /**
     * Drops the menu background and the channel screen's last image before switching to play state
     * 8.
     */
    public void stopLevel() {
        this.mBackground = null;
        if (this.channelScreen != null) {
            this.channelScreen.releaseLastImage();
        }
        setState((byte) 8);
    }

    /**
     * Loads the menu sprites from /r1 in four batches. Each batch's result indices follow its name
     * array, so reordering the names needs matching index changes. The small and big right arrows
     * share their left arrows' image and sheet but start at tile 2. The slate sprite goes both to
     * the static Hud.layer and to slateCursor. The option, sound and shop images loaded here are
     * used by the options screen and by other classes through the public fields.
     */
    private void loadMenuAssets() {
        ResourceLoader loader = new ResourceLoader("/r1", false);
        MediaResource[] resources2 = loader.loadAll(new String[] {
            "menuItemBorder.png", "menuItemBorder.sprite", "menu.png"
        });
        Image menuItemBorderImg = resources2[0].toImage();
        SpriteSheet menuItemBorderSheet = new SpriteSheet(resources2[1]);
        menuBorderCursor = new TileCursor(menuItemBorderImg, menuItemBorderSheet);
        this.menuTextSheet = TileSheet.fromCellCount(resources2[2].toImage(),
                11, 1);
        MediaResource[] resources3 = loader.loadAll(new String[] {
            "smallArrow.png", "smallArrow.sprite", "bigArrow.png",
            "bigArrow.sprite", "slate.png", "slate.sprite", "help.png",
            "about.png", "option.png"
        });
        Image s1 = resources3[0].toImage();
        SpriteSheet sheet = new SpriteSheet(resources3[1]);
        this.smallLeftArrow = new TileCursor(s1, sheet);
        this.smallRightArrow = new TileCursor(s1, sheet);
        this.smallRightArrow.setTile(2);
        Image b1 = resources3[2].toImage();
        SpriteSheet sheet2 = new SpriteSheet(resources3[3]);
        this.bigLeftArrow = new TileCursor(b1, sheet2);
        this.bigRightArrow = new TileCursor(b1, sheet2);
        this.bigRightArrow.setTile(2);
        onTouchRight();
        onTouchUp();
        Image g1 = resources3[4].toImage();
        SpriteSheet sheet3 = new SpriteSheet(resources3[5]);
        Hud.layer = new TileCursor(g1, sheet3);
        this.slateCursor = new TileCursor(g1, sheet3);
        this.helpImage = resources3[6].toImage();
        this.aboutImage = resources3[7].toImage();
        this.optionImage = resources3[8].toImage();
        MediaResource[] resources4 = loader.loadAll(new String[] {
            "optionText.png", "optionIcon.png", "optionIcon.sprite",
            "sound.png", "sound.sprite"
        });
        this.optionTextSheet = TileSheet.fromCellCount(resources4[0].toImage(),
                3, 1);
        Image n1 = resources4[1].toImage();
        SpriteSheet sheet4 = new SpriteSheet(resources4[2]);
        this.optionItem = new TileCursor(n1, sheet4);
        this.soundSwitch = new TileCursor(n1, sheet4);
        Image n2 = resources4[3].toImage();
        SpriteSheet sheet5 = new SpriteSheet(resources4[4]);
        this.volumeCursor = new TileCursor(n2, sheet5);
        this.volumeCursor.setIndex(0);
        MediaResource[] resources5 = loader.loadAll(new String[] {
            "shopText.png", "shopItemBorder.png", "hpDsc.png", "hp2Dsc.png",
            "attDsc.png", "M.png", "pNum.png"
        });
        this.shopTextImage = resources5[0].toImage();
        this.itemBorderImage = resources5[1].toImage();
        this.itemDescImages = new Image[3];
        this.itemDescImages[0] = resources5[2].toImage();
        this.itemDescImages[1] = resources5[3].toImage();
        this.itemDescImages[2] = resources5[4].toImage();
        this.mImage = resources5[5].toImage();
        this.priceDigits = TileSheet.fromCellCount(resources5[6]
                .toImage(), 1, 10);
    }

    /**
     * State 4 entry; restarts the staged loading from 0.
     */
    public void resetProgress() {
        loadProgress = 0;
    }

    /**
     * Spreads loading over frames, one step per update with +5 each time. Step 5 restarts the menu
     * track, 10 loads menu assets, 25 prepares the game, 40 loads the rest, and 50 loads the
     * background and, outside mode 1, the logo. Steps 60 and 70 read save flags, 90 builds the
     * mode 2 channel panel, and 95 builds the menu layout. The update after 95 sees 100 and
     * finishes. The order matters: loadBarLayout at 95 needs menuTextSheet from step 10, and
     * finishMenu needs the menu window it creates.
     */
    private void updateLoadingProgress() {
        if (loadProgress == 100) {
            finishMenu();
            return;
        }
        switch (loadProgress) {
        case 5:
            GameManager.releaseSounds();
            GameManager.playTrack("/r4", "menu.mid", 1);
            GameManager.applyVolume(SaveData.optionLevel);
            break;
        case 10:
            ensureMenuAssets();
            break;
        case 25:
            ensureGameReady();
            break;
        case 40:
            ensureAllLoaded();
            break;
        case 50:
            ResourceLoader loader = new ResourceLoader("/r1", false);
            if (mBackground == null) {
                mBackground = loader.load("menuBg.png")
                        .toImage();
            }
            if (GameConstants.gameMode == 1 || logoImage != null) {
                break;
            }
            logoImage = loader.load("gameLogo.png")
                    .toImage();
            break;
        case 60:
            SaveData.getInstance().loadLastStage();
            break;
        case 70:
            SaveData.getInstance().loadHasRecord();
            break;
        case 90:
            if (GameConstants.gameMode == 2) {
                createPanel();
                channelScreen.loadLastImage();
            }
            break;
        case 95:
            GameManager.getInstance().loadDust();
            loadBarLayout();
            break;
        }
        loadProgress += 5;
    }

    /**
     * Resets the menu selection, clears the manager's game state and opens the main menu, or the
     * debug menu (21) when debugMode is set.
     */
    private void finishMenu() {
        this.menuWindow.reset();
        GameManager.getInstance().clearGameState();
        setState(GameConstants.debugMode ? (byte) 21 : (byte) 5);
    }

    public void drawMain(Graphics graphics) {
        Draw.clearToBlack(graphics);
        drawProgressBar(graphics, loadProgress);
    }

    /**
     * Draws a 120x2 track centred horizontally 52 px above the bottom, then fills percent of it:
     * at 50% the fill is 120*50/100 = 60 px. On a 240-wide screen the bar starts at x 60.
     */
    private void drawProgressBar(Graphics graphics, int percent) {
        int barWidth = 120;
        int barHeight = 2;
        int filled = barWidth * percent / 100;
        int filledHeight = 2;
        int x = (screenWidth - barWidth) / 2;
        int y = screenHeight - 52;
        graphics.setColor(0x3F4457);
        graphics.fillRect(x, y, barWidth, barHeight);
        graphics.setColor(0x9497A1);
        graphics.fillRect(x, y, filled, filledHeight);
    }

    /**
     * Main menu entry: loops the menu track only when sound is enabled and snaps the menu scroll
     * back to the top.
     */
    private void playIntro() {
        if (GameManager.isSoundEnabled()) {
            GameManager.playMusicLoop("menu.mid", -1);
        }
        tScroll.setPosition(0, 0);
    }

    /**
     * Down and up move the menu carousel by one entry; FIRE acts on the selected entry.
     */
    private void handleMainMenu() {
        if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            menuWindow.advance(1);
        } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            menuWindow.retreat(1);
        } else if (keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)
                || isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            handleSlotAction();
        }
    }

    public void drawGameView(Graphics graphics) {
        drawBackground(graphics);
        drawButtons(graphics, (byte) 1, (byte) 1);
    }

    /**
     * Ticks a running shake, and resets tScroll to 0,0 on the frame it stops. It then draws the
     * background at the scroll's screen Y, the manager's sprites, the logo 10 px above the bottom
     * edge, and the menu rows. mBackground must be loaded, which loading step 50 ensures.
     */
    private void drawBackground(Graphics graphics) {
        if (oscillator.isRunning()) {
            oscillator.tick();
            if (!oscillator.isRunning()) {
                tScroll.setPosition(0, 0);
            }
        }
        Draw.clearToBlack(graphics);
        int drawX = centerX;
        int drawY = tScroll.toScreenY(0);
        graphics.drawImage(mBackground, drawX, drawY,
                Graphics.HCENTER | Graphics.TOP);
        Sprite[] objs = GameManager.getInstance().sprites;
        for (int i2 = 0; i2 < objs.length; i2++) {
            GameManager.getInstance().drawSprite(graphics, objs[i2]);
        }
        if (logoImage != null) {
            drawLogo(graphics,
                    screenHeight - logoImage.getHeight()
                    - 10);
        }
        drawSlots(graphics, menuView, menuItems, true);
    }

    /**
     * Border frame for a menu code: 0, 8, 9 and 10 use frame 0, 2 uses frame 3, 6 and 7 use frame
     * 2, and every other code uses frame 1.
     */
    private int getIconType(int index) {
        int iconType;
        switch (index) {
        case 0:
        case 8:
        case 9:
        case 10:
            iconType = 0;
            break;
        case 2:
            iconType = 3;
            break;
        case 6:
        case 7:
            iconType = 2;
            break;
        default:
            iconType = 1;
            break;
        }
        return iconType;
    }

    /**
     * Fill colour for a menu row: code 10 gets its own colour, all others share one.
     */
    private int getIconColor(int index) {
        int iconColor = 0x2764BF;
        if (index == 10) {
            iconColor = 0xE34D12;
        }
        return iconColor;
    }

    /**
     * Draws the carousel's visible rows, from window start to window end inclusive, each
     * spacing+rowHeight below the previous one, starting at the viewport top. Each row fills its
     * border box in the code's colour, draws the code's text cell 7 px down with anchor 17
     * (HCENTER|TOP), and overlays the border frame. The selected row also gets arrows 60 px either
     * side of centre, 13 px down; with drawMargins true only the arrow at the right position is
     * drawn.
     */
    public void drawSlots(Graphics g, Viewport slotView, byte[] tiles,
            boolean drawMargins) {
        Carousel carousel = slotView.getWindow();
        int startIndex = carousel.getWindowStart();
        int endIndex = carousel.getWindowEnd();
        int selectedIndex = carousel.getIndex();
        int topY = slotView.getTop();
        int anchor = 17;
        int spacing = slotView.gap;
        int step = spacing + slotView.rowHeight;
        int midX = slotView.getCenterX();
        int arrowLeftX = midX - 60;
        int arrowRightX = midX + 60;
        for (int i = startIndex; i <= endIndex; i++) {
            Rect border = menuBorderCursor.map.getFrameBox(0, 0);
            int tile = tiles[i];
            g.setColor(getIconColor(tile));
            border.drawAt(g, midX, topY);
            menuTextSheet.drawCell(g, tile, 0, midX,
                    topY + 7, anchor);
            int borderIndex = getIconType(tile);
            menuBorderCursor.drawTileCells(g, borderIndex, 0, midX, topY);
            if (i == selectedIndex) {
                int arrowY = topY + 13;
                if (!drawMargins) {
                    drawRightArrow(g, arrowLeftX, arrowY);
                }
                drawLeftArrow(g, arrowRightX, arrowY);
            }
            topY += step;
        }
    }

    /**
     * Acts on the selected menu code. 0 starts a new game, asking first when a record exists. 1
     * resumes the saved level, or asks when there is no record. 2 opens state 12 or 14 depending
     * on stage activation. 3..5 open options, help and about from the menu. 6 opens the channel
     * panel in mode 2 or asks to quit. 10, present only in mode 2, opens the channel link.
     */
    private void handleSlotAction() {
        int idx = this.menuWindow.getIndex();
        switch (menuItems[idx]) {
        case 0:
            if (SaveData.getInstance().getHasRecord()) {
                setPending((byte) 1);
            } else {
                chooseNext();
            }
            break;
        case 1:
            if (SaveData.getInstance().getHasRecord()) {
                goToMain();
            } else {
                setPending((byte) 2);
            }
            break;
        case 2:
            setState(Stage.getInstance().isActivated() ? (byte) 12 : (byte) 14);
            break;
        case 3:
            openOptions(false);
            break;
        case 4:
            openHelp(false);
            break;
        case 5:
            openAbout(false);
            break;
        case 6:
            if (GameConstants.gameMode == 2) {
                setState((byte) 33);
                this.channelScreen.setState((byte) 6);
            } else {
                setPending((byte) 0);
            }
            break;
        case 10:
            this.channelScreen.openLink();
            break;
        }
    }

    /**
     * Starts play at the level and stage the manager saved.
     */
    private void goToMain() {
        startLevel(GameManager.getInstance().savedLevel, GameManager.getInstance().savedStage);
    }

    /**
     * Stores the dialog kind before entering state 23, because the entry action drawConfirm reads
     * it.
     */
    private void setPending(byte type) {
        this.confirmType = type;
        setState((byte) 23);
    }

    /**
     * State 23 entry: sets the dialog text for the pending kind and enables both buttons, except
     * kind 2, which can only be confirmed.
     */
    private void drawConfirm() {
        canConfirm = true;
        canCancel = true;
        switch (confirmType) {
        case 0:
            setTitle("确定退出游戏吗？");
            break;
        case 1:
            setTitle("开始游戏会清空所有记录，是否继续？");
            break;
        case 2:
            setTitle("开始游戏后才能继续游戏。");
            canCancel = false;
            break;
        }
    }

    /**
     * FIRE, if allowed, confirms: kind 0 exits, kind 1 wipes records and starts, kind 2 returns to
     * the menu. The back key, if allowed, returns to the menu for kinds 0 and 1. Kind 2 has no
     * back path because its drawConfirm disables cancel.
     */
    private void handleConfirmInput() {
        if (!keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) && !isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            if ((keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR))
                    && canCancel) {
                switch (confirmType) {
                case 0:
                    goToMenu();
                    break;
                case 1:
                    goToMenu();
                    break;
                }
            }
        } else if (canConfirm) {
            switch (confirmType) {
            case 0:
                exitGame();
                break;
            case 1:
                startPlaying();
                break;
            case 2:
                goToMenu();
                break;
            }
        }
    }

    /**
     * Draws the menu backdrop and dialog panel, with each soft button only when its action is
     * enabled.
     */
    private void drawConfirmView(Graphics graphics) {
        drawBackground(graphics);
        drawPanel(graphics);
        if (canConfirm) {
            drawButtons(graphics, (byte) 1, (byte) 1);
        }
        if (canCancel) {
            drawButtons(graphics, (byte) 2, (byte) 2);
        }
    }

    /**
     * Asks before wiping when a record exists; otherwise goes straight to the story intro (state
     * 7).
     */
    private void chooseNext() {
        if (SaveData.getInstance().getHasRecord()) {
            setPending((byte) 1);
        } else {
            setState((byte) 7);
        }
    }

    private void goMenu() {
        setState((byte) 12);
    }

    /**
     * The three openers record whether the overlay came from play before changing state, because
     * the entry actions read fromGame.
     */
    public void openOptions(boolean canBack) {
        fromGame = canBack;
        setState((byte) 9);
    }

    public void openHelp(boolean canBack) {
        fromGame = canBack;
        setState((byte) 10);
    }

    public void openAbout(boolean canBack) {
        fromGame = canBack;
        setState((byte) 11);
    }

    /**
     * Saves options and releases sounds before asking the midlet to exit.
     */
    public void exitGame() {
        saveOptionsNow();
        GameManager.releaseSounds();
        GameMidlet.getInstance().exit();
    }

    public void goToMain2() {
        setState((byte) 4);
    }

    public void goToMenu() {
        setState((byte) 5);
    }

    /**
     * Overlay exit: returns to play (state 8) and calls the manager's hideLevel when opened from
     * play; otherwise returns to the main menu.
     */
    public void finishLevel() {
        if (fromGame) {
            setState((byte) 8);
            GameManager.getInstance().hideLevel();
        } else {
            goToMenu();
        }
    }

    /**
     * Backdrop behind overlays: the running level when opened from play, otherwise the animated
     * menu background.
     */
    private void drawCurrent(Graphics graphics) {
        if (fromGame) {
            GameManager.getInstance().drawPlaying(graphics);
        } else {
            drawBackground(graphics);
        }
    }

    /**
     * Text panel below the logo and above the buttons, 8 px inset with width screenWidth-16. The
     * top is 16, or 16 plus the logo height outside mode 1, so logoImage must be loaded in those
     * modes. The panel starts 8 px lower, and its height is screenHeight - top - button height -
     * 16.
     */
    public Rect getPanelRect() {
        int fields = 16;
        int spacing = 16;
        int mainRight = screenWidth - fields;
        int leftWidth = fields / 2;
        int topY;
        if (GameConstants.gameMode == 1) {
            topY = 16;
        } else {
            topY = 16 + logoImage.getHeight();
        }
        int bottomY = screenHeight - topY
                - buttonSheet.getCellHeight() - spacing;
        int innerTop = topY + spacing / 2;
        return new Rect(leftWidth, innerTop, mainRight, bottomY);
    }

    /**
     * Lays the message out at the panel width, sets light text with a dark shadow, and centres it
     * in the panel through the shared cursor.
     */
    public void showMessage(String msg) {
        Rect area = getPanelRect();
        messageText = messageFormatter.layout(msg, area.width);
        setTextStyle(0xD2D59D, 0x393939, (byte) 0);
        showWidget(messageText, area);
    }

    private void showIntro() {
        showMessage(GameConstants.storyTexts[0]);
    }

    /**
     * Same scroll deltas as the about screen. FIRE starts level 4, stage 1 through startLevel, and
     * the back key returns to the menu.
     */
    private void handleIntroInput() {
        int index = -2;
        if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            index -= 2;
        } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            index += 4;
        } else if (!keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) && !isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            if (keyHandler.isPressed(KeyMap.CUSTOM_PAIR) || isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
                goToMenu();
            }
        } else {
            startLevel(4, 1);
        }
        moveCursor(index);
    }

    /**
     * Draws the logo 16 px from the top, the scrolling message clipped to the panel, the fade
     * strips over its edges, and both soft buttons.
     */
    private void drawIntro(Graphics graphics) {
        Draw.clearToBlack(graphics);
        drawLogo(graphics, 16);
        drawWidget(graphics, getPanelRect());
        drawPanelStrips(graphics);
        drawButtons(graphics, (byte) 1, (byte) 1);
        drawButtons(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Stage 1 lays out the last story text at content width and aligns it to the bottom of a
     * full-screen area, ready to scroll upward. Stage 2 starts the closing line at the bottom
     * edge. introStage is stored after the setup either way.
     */
    private void setIntroStage(byte stage) {
        switch (stage) {
        case 1: {
            String text = GameConstants.storyTexts[
                    GameConstants.storyTexts.length - 1];
            int width2 = getContentWidth();
            messageText = messageFormatter.layout(text, width2);
            setTextStyle(0xD2D59D, 0x393939, (byte) 0);
            Rect m2 = new Rect(0, 0, screenWidth, screenHeight);
            textCursor.setArea(m2);
            textCursor.setLine(messageText);
            textCursor.alignBottom();
            break;
        }
        case 2:
            this.backY = (short) screenHeight;
            break;
        }
        this.introStage = stage;
    }

    /**
     * Mode 1 skips the story scroll and has no splash, and its stage 2 drawing does not use one.
     * Other modes create the splash used by the stage 2 drawing.
     */
    private void startIntro() {
        if (GameConstants.gameMode != 1) {
            this.splash = new SplashScreen();
        }
        if (GameConstants.gameMode == 1) {
            setIntroStage((byte) 2);
        } else {
            setIntroStage((byte) 1);
        }
    }

    private void updateIntro() {
        switch (this.introStage) {
        case 1:
            updateIntroTimer();
            break;
        case 2:
            updateIntroScroll();
            break;
        }
    }

    /**
     * Scrolls the story by -2 per frame, -4 with down and +2 with up. Once the text has scrolled
     * past the top it moves to the closing stage.
     */
    private void updateIntroTimer() {
        int index = -2;
        if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            index -= 2;
        } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
            index += 4;
        }
        textCursor.advance(index);
        if (textCursor.overflowsTop()) {
            setIntroStage((byte) 2);
        }
    }

    /**
     * Moves the closing line from screenHeight toward splashY by the same deltas and clamps it at
     * splashY. On a 320 px screen with no key that takes (320-128)/2 = 96 frames. After that, any
     * key or the ignored-key hook drops the splash and enters play.
     */
    private void updateIntroScroll() {
        if (this.backY > splashY) {
            int index = -2;
            if (keyHandler.isPressed(KeyMap.DOWN_OR_KEY_8)) {
                index -= 2;
            } else if (keyHandler.isPressed(KeyMap.UP_OR_KEY_2)) {
                index += 4;
            }
            this.backY += index;
            if (this.backY <= splashY) {
                this.backY = splashY;
            }
        } else if (keyHandler.anyPressed() || getInstance().isIgnoredKey(100L)) {
            this.splash = null;
            GameManager.getInstance().enterPlay();
        }
    }

    /**
     * Stage 1 draws the scrolling story on black, clipped to the panel rectangle, which replaces
     * the full-screen area set at stage entry. In stage 2, mode 1 draws a single yellow line at
     * backY on black; other modes draw the splash's final frame on white.
     */
    private void drawIntroStage(Graphics graphics) {
        switch (this.introStage) {
        case 1:
            Draw.clearScreen(graphics, 0);
            drawWidget(graphics, getPanelRect());
            break;
        case 2:
            if (GameConstants.gameMode == 1) {
                Draw.clearScreen(graphics, 0);
                graphics.setColor(0xFFFF00);
                graphics.drawString("祝您游戏愉快", centerX, this.backY,
                        17);
                break;
            }
            Draw.clearScreen(graphics, 0xFFFFFF);
            this.splash.drawFinal(graphics, centerX, this.backY);
            break;
        }
    }

    /**
     * Side 1 anchors the button at x 2 with LEFT|TOP (20); side 2 at screenWidth-2 with RIGHT|TOP
     * (24). Both sit 2 px above the bottom. Types 1..4 pick sheet cells 0..3; any other side or
     * type draws nothing.
     */
    public void drawButtons(Graphics g, byte side, byte type) {
        int x1;
        int x2;
        switch (side) {
        case 1:
            x1 = 2;
            x2 = 20;
            break;
        case 2:
            x1 = screenWidth - 2;
            x2 = 24;
            break;
        default:
            return;
        }
        int yPos = screenHeight - 2 - buttonSheet.getCellHeight();
        int tile;
        switch (type) {
        case 1:
            tile = 0;
            break;
        case 2:
            tile = 1;
            break;
        case 3:
            tile = 2;
            break;
        case 4:
            tile = 3;
            break;
        default:
            return;
        }
        buttonSheet.drawCell(g, tile, 0, x1, yPos, x2);
    }

    /**
     * Mode 1 never shows the logo; other modes draw it centred at y only once it is loaded.
     */
    public void drawLogo(Graphics g, int y) {
        if (GameConstants.gameMode == 1) {
            return;
        }
        if (logoImage != null) {
            g.drawImage(logoImage, centerX, y,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Draws the fade strip full width at the panel top and flipped at the panel bottom, its height
     * above the bottom edge, to fade text scrolling past both edges.
     */
    public void drawPanelStrips(Graphics g) {
        Rect region = getPanelRect();
        int topYPos = region.y;
        int bottomYPos = region.y + region.height - colorGradient.getLength();
        colorGradient.drawHorizontalStrip(g, 0, topYPos, screenWidth, false);
        colorGradient.drawHorizontalStrip(g, 0, bottomYPos, screenWidth, true);
    }

    /**
     * Sets touch-arrow hooks from the item position. With the touch checks returning false as
     * here, a single item calls nothing, the first item calls onTouchDown, the last calls
     * onTouchLeft, and any middle item calls both. The hooks are empty in this class.
     */
    public void drawWidget2(Graphics g, int x, int y, int w, int first, int last, int current) {
        if (first == last) {
            if (isTouchLeft()) {
                onTouchRight();
            }
            if (isTouchRight()) {
                onTouchUp();
            }
        } else if (current == first) {
            if (isTouchLeft()) {
                onTouchRight();
            }
            if (!isTouchRight()) {
                onTouchDown();
            }
        } else if (current == last) {
            if (!isTouchLeft()) {
                onTouchLeft();
            }
            if (isTouchRight()) {
                onTouchUp();
            }
        } else {
            if (!isTouchLeft()) {
                onTouchLeft();
            }
            if (!isTouchRight()) {
                onTouchDown();
            }
        }
    }

    public boolean isTouchLeft() {
        return false;
    }

    public boolean isTouchRight() {
        return false;
    }

    public void onTouchLeft() {
    }

    public void onTouchRight() {
    }

    public void onTouchDown() {
    }

    public void onTouchUp() {
    }

    public static int getContentWidth() {
        return screenWidth - 16;
    }

    /**
     * Dialog box 80 px tall across the full width, centred vertically above the buttons.
     */
    public Rect getPanelBounds() {
        int y = centerY(80);
        return new Rect(0, y, screenWidth, 80);
    }

    /**
     * Centres a block of the given height in the space above the soft buttons and their 2 px
     * margin. With 320 px height, a 20 px button cell and 80 px content, the top is
     * (320-20-2-80)/2 = 109.
     */
    public int centerY(int elementHeight) {
        return (screenHeight - buttonSheet.getCellHeight() - 2 - elementHeight) / 2;
    }

    /**
     * Lays the title text out at content width; drawTitle uses the cached layout.
     */
    public void setTitle(String text) {
        int width = getContentWidth();
        titleText = titleFormatter.layout(text, width);
    }

    /**
     * Draws the dimmed frame and the centred title text in the dialog box.
     */
    public void drawPanel(Graphics g) {
        Rect panelBounds = getPanelBounds();
        drawPanelFrame(g, panelBounds.x, panelBounds.y, panelBounds.width, panelBounds.height);
        drawTitle(g, panelBounds.x, panelBounds.y, panelBounds.width, panelBounds.height);
    }

    public void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        int outerColor = 0xD7D7B5;
        int innerColor = 0x565648;
        GameManager.drawBackdrop(graphics, x, y, width, height, 0, 60, true);
        int left = x;
        int right = x + width - 1;
        int top = y;
        int bottom = y + height - 1;
        int topInner = top + 2;
        int bottomInner = bottom - 2;
        graphics.setColor(outerColor);
        graphics.drawLine(left, top, right, top);
        graphics.drawLine(left, bottom, right, bottom);
        graphics.setColor(innerColor);
        graphics.drawLine(left, topInner, right, topInner);
        graphics.drawLine(left, bottomInner, right, bottomInner);
    }

    /**
     * Centres the title: in an 80 px box with 40 px of text, it starts 20 px down. The shared
     * painter is only reset when it holds other lines, so reveal state is kept from frame to frame
     * while the title stays current.
     */
    public void drawTitle(Graphics g, int x, int y, int w, int h) {
        IntPoint m_size = titleText.getSize();
        int posX = x + w / 2;
        int posY = y + (h - m_size.y) / 2;
        textPainter.setTextColor(0xD2D59D);
        textPainter.setShadowColor(0x393939);
        textPainter.setMode((byte) 0);
        if (textPainter.getLines() != titleText) {
            textPainter.setLines(titleText);
            textPainter.revealAll();
        }
        textPainter.paint(g, posX, posY,
                Graphics.HCENTER | Graphics.TOP);
    }

    public void setMessage(String message) {
        int width = getContentWidth();
        messageText = messageFormatter.layout(message, width);
    }

    /**
     * Paints the cached message through the shared painter, swapping its lines and revealing them
     * all only when another text was last painted.
     */
    public void drawMessage(Graphics g, int x1, int y1) {
        if (textPainter.getLines() != messageText) {
            textPainter.setLines(messageText);
            textPainter.revealAll();
        }
        textPainter.paint(g, x1, y1,
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Points the shared cursor at a text and area, then centres it vertically; moveCursor and
     * drawWidget continue from there.
     */
    public void showWidget(WrappedText search, Rect r2) {
        textCursor.setLine(search);
        textCursor.setArea(r2);
        textCursor.alignMiddle();
    }

    /**
     * Scrolls by dy; once the text has scrolled past the top it jumps back to bottom alignment.
     * With the usual -2 per frame this repeats the scroll in a loop.
     */
    public void moveCursor(int dy) {
        textCursor.advance(dy);
        if (textCursor.overflowsTop()) {
            textCursor.alignBottom();
        }
    }

    public void setTextStyle(int targetColor, int r0, byte textMode) {
        textPainter.setTextColor(targetColor);
        textPainter.setShadowColor(r0);
        textPainter.setMode(textMode);
    }

    /**
     * Sets the cursor area to r each draw, clips to r, and paints the cursor's text centred
     * horizontally at the cursor's Y. The previous clip is restored afterwards so later drawing is
     * not clipped.
     */
    public void drawWidget(Graphics g, Rect r) {
        Draw.pushClip(g);
        textCursor.setArea(r);
        g.setClip(r.x, r.y, r.width, r.height);
        int x1 = r.getCenterX();
        int y1 = textCursor.getCursorY();
        WrappedText control = textCursor.getLine();
        if (textPainter.getLines() != control) {
            textPainter.setLines(control);
            textPainter.revealAll();
        }
        textPainter.paint(g, x1, y1,
                Graphics.HCENTER | Graphics.TOP);
        Draw.popClip(g);
    }

    private void initExtras() {
    }

    public void update() {
        if (hint != null) {
            hint.showHint();
        }
    }

    /**
     * Hook for treating a key as pressed; here it always returns false, so every isIgnoredKey
     * alternative in the input checks is inactive.
     */
    public boolean isIgnoredKey(long keyCode) {
        return false;
    }

    /**
     * On pointer release, event 300 resets the manager's left key cursor to frame 0 and event 200
     * resets the right one.
     */
    public void onKeyEvent(long type) {
        if (pointerHandler.isReleased()) {
            GameManager m2 = GameManager.getInstance();
            if (type == 300L) {
                m2.leftKeyCursor.setIndex(0);
            }
            if (type == 200L) {
                m2.rightKeyCursor.setIndex(0);
            }
        }
    }

    private void noop() {
    }

    /**
     * State 17 waits until the manager's load progress reaches 100, then opens the sound prompt.
     */
    private void updateWait() {
        if (GameManager.getInstance().getLoadProgress() >= 100) {
            setState((byte) 2);
        }
    }

    /**
     * Draws a centred wait label on black in the next colour from the manager's text palette, so
     * the colour changes each frame.
     */
    private void drawWait(Graphics graphics) {
        Draw.clearToBlack(graphics);
        graphics.setColor(GameManager.getInstance().textPalette.next());
        graphics.drawString("请等待", centerX, centerY, 65);
    }

    private void startSplash() {
        this.splash = new SplashScreen();
    }

    /**
     * Advances the splash and, when it finishes, drops it and opens the sound prompt.
     */
    private void updateSplash() {
        this.splash.update();
        if (this.splash.isFinished()) {
            this.splash = null;
            setState((byte) 2);
        }
    }

    private void drawSplash(Graphics graphics) {
        this.splash.render(graphics, centerX, splashY);
    }

    /**
     * Silences audio at once and saves level 0 to SaveData before moving to loading.
     */
    private void turnSoundOff() {
        SaveData.optionLevel = 0;
        GameManager.applyVolume(SaveData.optionLevel);
        returnToMenu();
    }

    /**
     * Raises an off level of 0 to 60 and keeps any other saved level.
     */
    private void turnSoundOn() {
        if (SaveData.optionLevel == 0) {
            SaveData.optionLevel = 60;
        }
        returnToMenu();
    }

    /**
     * New game: deletes all records, stores a cleared has-record flag, then shows the story intro.
     */
    public void startPlaying() {
        SaveData.deleteAllRecords();
        SaveData.getInstance().setHasRecord(false);
        SaveData.getInstance().saveHasRecord();
        setState((byte) 7);
    }

    /**
     * State 32 entry: creates the logo screen, which drives states 32's update and draw until it
     * finishes.
     */
    private void createLoading() {
        this.logoScreen = new MenuScreen(true);
    }

    private void updateLoading() {
        this.logoScreen.updateState();
    }

    /**
     * Checks completion while drawing: a finished logo screen applies its sound choice, which
     * already switches to loading, and is then dropped.
     */
    private void drawLoading(Graphics graphics) {
        this.logoScreen.paintState(graphics);
        if (this.logoScreen.isFinished()) {
            if (this.logoScreen.soundOn) {
                turnSoundOn();
            } else {
                turnSoundOff();
            }
            this.logoScreen = null;
            returnToMenu();
        }
    }

    /**
     * Channel panel area: full width, 24 px short of the bottom.
     */
    private void createPanel() {
        Rect bounds = new Rect();
        bounds.x = 0;
        bounds.width = screenWidth;
        bounds.y = 0;
        bounds.height = screenHeight - 24;
        this.channelScreen = new MenuScreen(bounds);
    }

    private void noopEnter() {
    }

    private void updatePanel() {
        this.channelScreen.updateState();
    }

    private void drawPanelView(Graphics graphics) {
        this.channelScreen.paintState(graphics);
    }

    /**
     * Draws the channel code in gold with a black shadow, centred 2 px above the bottom edge
     * (anchor 33, HCENTER|BOTTOM).
     */
    public void drawVersion(Graphics graphics) {
        Draw.drawTextShadow(graphics, new StringBuffer().append(GameConstants.channelCode).append("").toString(), centerX, screenHeight - 2, 0xFFD700, 0x000000, 33);
    }

    /**
     * State 24 waits for FIRE and then enters play.
     */
    private void checkBack() {
        if (keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) || isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
            GameManager.getInstance().enterPlay();
        }
    }

    /**
     * Draws four centred notice lines, two above and two below the centre, one font height plus 2
     * px apart. The first two are gold, with the channel code in the second, and the last two are
     * red. The left soft button is shown.
     */
    private void drawTrial(Graphics graphics) {
        Draw.clearToBlack(graphics);
        int centerXValue = centerX;
        int centerYValue = centerY;
        int lineStep = fontHeight + 2;
        int textFlags = 33;
        graphics.setColor(0xFFD700);
        graphics.drawString("此为青禾测试版本", centerXValue, centerYValue - 2 * lineStep, textFlags);
        graphics.drawString(new StringBuffer().append("只限于").append(GameConstants.channelCode).append("公司使用").toString(), centerXValue, centerYValue - lineStep, textFlags);
        graphics.setColor(0xFF0000);
        graphics.drawString("如您从其它渠道获得", centerXValue, centerYValue + lineStep, textFlags);
        graphics.drawString("请勿转发，谢谢合作！", centerXValue, centerYValue + 2 * lineStep, textFlags);
        drawButtons(graphics, (byte) 1, (byte) 1);
    }
}
