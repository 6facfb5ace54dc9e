/*
 * Runs the level side of the game as one shared instance: it holds the tables read from
 * configure.cfg, the actor and event lists of the running stage, the camera, the screen effects
 * and the music and sound players. Before the first stage, readHeader must come before readConfig,
 * then initSession, loadAssets and initHudLayer, then applySaveState and placeStart. Each frame
 * the screen calls updateState, which advances the in-level state machine and the world, and then
 * renderState, which paints the same lists in layer order. The scripted steps are Records made by
 * the step factories, started by beginScriptStep and polled by updateScriptStep until it returns
 * true.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.MediaResource;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.SoundPlayer;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.TileSheet;
import app.game.Utils;
import app.input.InputState;
import app.input.KeyMap;
import app.paint.ArgbUtil;
import app.paint.PingPongIndex;
import app.tilemap.Oscillator;
import app.tilemap.ScrollState;
import app.tilemap.TileMap;

/**
 * The game's world: the session and level lifecycle, the in-level state
 * machine, the actors and event lists, effects, the camera and the sound.
 */
public class GameManager {
    /**
     * Made on the first getInstance call; the constructor loads the four item icons.
     */
    private static GameManager instance;

    // icons of the text tags hp, dahp, attackUp, coin
    public static Image[] icons = new Image[4];
    /**
     * Filled by the constructor in the same order as icons: 0 hp, 1 dahp, 2 attackUp, 3 coin;
     * setItemView picks from both arrays with one index.
     */
    public static SpriteSheet[] spriteSheets = new SpriteSheet[4];
    // the stages of the level menu, {chapter, stage}
    public static byte[][] stageList = GameConstants.chapterStageIndex;

    // tuning shared by the actors
    public static int gravity = 10;
    public static int deceleration = 2;
    public static int knockbackSpeed = 4;
    public static short contactDamage = 1;
    public static short contactKnockback = 8;
    public static int bossApproachDistance = 48;
    public static int bossApproachSpeed = 3;
    public static int overflowHealFactor = 2;
    public static short attackUpBonus = 1;
    public static short speedUpBonus = 1;

    /**
     * Two players: music gets the stored volume, sounds only the on/off check; volume is kept so
     * playTrack can set it again after loading a new track.
     */
    private static SoundPlayer music = new SoundPlayer(true);
    private static SoundPlayer sounds = new SoundPlayer(true);
    private static int volume;

    // records of configure.cfg
    private static short[] tableSizes = new short[9];
    /**
     * Filled by readConfig from table 0; getStartMaxHealth and getStartHealth read layouts[0], so
     * at least one layout must have been read.
     */
    public LayoutData[] layouts;
    private StatTable[] statTables;
    private FrameHeader[] frameHeaders;
    private LevelData[] levelData;
    private AnimRecord[] animRecords;
    private WeightedTable[] spawnTables;
    /**
     * Built by readRecords with kinds 1, 2 and 3, and read back by charId as a direct array index,
     * so a charId must be below that table's size.
     */
    private MapRecord[] recordsA;
    private MapRecord[] recordsB;
    private MapRecord[] recordsC;
    // the shot sprites of the Cannons, by AnimRecord's 1-based sheet index
    public Image[] shotImages;
    public SpriteSheet[] shotSheets;

    // the stage last played, saved in record store lastStageRecord
    public byte savedLevel;
    public byte savedStage;

    public Unit player;
    public BattleScript enemy;
    /**
     * Read from the stage data by loadScenes and changeable through setBattleType.
     */
    public int battleType;
    // SpriteCache also loads set 11: the last boss's sparks (Mob 50).
    public boolean extraEnemyEnabled = true;
    public Stage stage = Stage.getInstance();

    /**
     * Every ScriptedEvent of the stage is in events; addEvent also files it into these lists by
     * action type, and the same object may sit in several lists at once.
     */
    public Vector actors = new Vector();
    public Vector mapEntities = new Vector();
    public Vector overlapEntities = new Vector();
    /**
     * Combatants read from the stage data; updated and painted each frame.
     */
    public Vector enemies = new Vector();
    /**
     * Items and spawned EnemyActors; each is dropped from the list once it reports hidden.
     */
    public Vector enemyActors = new Vector();
    public Vector triggerEvents = new Vector();
    public Vector actionEvents = new Vector();
    public Vector readyEvents = new Vector();
    public Vector breakables = new Vector();
    public Vector platforms = new Vector();
    public Vector movingPlatforms = new Vector();
    public Vector ladders = new Vector();
    Vector events = new Vector();
    /**
     * Mobs from spawnEffect and attachEffect; movers and texts work the same way and are dropped
     * once hidden or dead.
     */
    private Vector effectList = new Vector();
    private Vector movers = new Vector();
    Vector texts = new Vector();
    /**
     * Indexed by the effect number of slot-6 script steps.
     */
    public ActionTimeline[] effects = new ActionTimeline[0];

    // the camera of the level
    public ScrollState scrollState = new ScrollState(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    public Oscillator shaker = new Oscillator();
    public ScrollState levelBackground = new ScrollState();

    // title-screen dust and soft-key icons
    public Sprite[] sprites = new Sprite[0];
    public TileCursor leftKeyCursor;
    public TileCursor rightKeyCursor;
    public PingPongIndex textPalette = new PingPongIndex(new int[] { 0xFFFFFF, 0xC0C0C0, 0x808080 });

    /**
     * The in-level state; its codes are listed at updateState. stateTicks counts frames since the
     * last changeState.
     */
    private byte state;
    private int stateTicks;
    private int loadProgress;
    /**
     * flashTicks counts down in renderState, pauseTicks in updateState, where it freezes the
     * world.
     */
    private int flashTicks;
    private int pauseTicks;
    private byte level;
    private byte levelStage;
    private TileSheet tileSheet;
    private SaveState start;
    private BattleScene scene;
    /**
     * The opening dialogue id from the stage data; 0 means none.
     */
    private int opening;
    private Image bossImage;
    private SpriteSheet bossSheet;
    private Image enemyImage;
    private SpriteSheet enemySheet;
    private Image barImage;
    private SpriteSheet barSheet;
    /**
     * The money the HUD shows, copied from the player only by updateHud.
     */
    private int hudMoney;
    /**
     * Frames spent in the current script step; reset by beginScriptStep.
     */
    private int stepTicks;
    private int selection;
    /**
     * Backdrop alpha in percent, 0 to 100, driven by slot-1 script steps and drawn over the whole
     * screen when above 0.
     */
    private int fade;
    private Image hudImage;

    /**
     * Loads name.png and name.sprite for each icon from pack r3; loadAll returns them in the order
     * asked, so pair[0] is the image and pair[1] the sheet.
     */
    private GameManager() {
        ResourceLoader loader = new ResourceLoader("/r3", false);
        String[] names = { "hp", "dahp", "attackUp", "coin" };
        for (int i = 0; i < names.length; i++) {
            MediaResource[] pair = loader.loadAll(new String[] { names[i] + ".png", names[i] + ".sprite" });
            icons[i] = pair[0].toImage();
            spriteSheets[i] = new SpriteSheet(pair[1]);
        }
    }

    public static GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    // ---- configure.cfg ----

    // The header gives the size of each table that readConfig reads.
    public static void readHeader(DataInputStream in) throws IOException {
        // Nine shorts, one count per table, in the order readConfig reads them; readConfig must
        // follow this call on the same stream position.
        for (int i = 0; i < tableSizes.length; i++) {
            tableSizes[i] = in.readShort();
        }
    }

    /**
     * Reads the nine tables one after another from a single stream, each record consuming its own
     * bytes, so the table order here must match the file exactly; a size of 0 gives an empty
     * table.
     */
    public void readConfig(DataInputStream in) throws IOException {
        layouts = new LayoutData[tableSizes[0]];
        for (int i = 0; i < layouts.length; i++) {
            layouts[i] = new LayoutData();
            layouts[i].readFrom(in);
        }
        statTables = new StatTable[tableSizes[1]];
        for (int i = 0; i < statTables.length; i++) {
            statTables[i] = new StatTable();
            statTables[i].read(in);
        }
        frameHeaders = new FrameHeader[tableSizes[2]];
        for (int i = 0; i < frameHeaders.length; i++) {
            frameHeaders[i] = new FrameHeader();
            frameHeaders[i].readFrom(in);
        }
        levelData = new LevelData[tableSizes[3]];
        for (int i = 0; i < levelData.length; i++) {
            levelData[i] = new LevelData();
            levelData[i].read(in);
        }
        animRecords = new AnimRecord[tableSizes[4]];
        for (int i = 0; i < animRecords.length; i++) {
            animRecords[i] = new AnimRecord();
            animRecords[i].read(in);
        }
        spawnTables = new WeightedTable[tableSizes[5]];
        for (int i = 0; i < spawnTables.length; i++) {
            spawnTables[i] = new WeightedTable();
            spawnTables[i].read(in);
        }
        recordsA = readRecords(in, tableSizes[6], (byte) 1);
        recordsB = readRecords(in, tableSizes[7], (byte) 2);
        recordsC = readRecords(in, tableSizes[8], (byte) 3);
    }

    /**
     * Creates each record by kind before reading it, so the three map tables can share this loop;
     * count 0 returns an empty array.
     */
    private static MapRecord[] readRecords(DataInputStream in, int count, byte kind) throws IOException {
        MapRecord[] records = new MapRecord[count];
        for (int i = 0; i < count; i++) {
            records[i] = MapRecord.create(kind);
            records[i].read(in);
        }
        return records;
    }

    /**
     * Linear search on code returning the first match, or null when none matches.
     */
    public StatTable getStatTable(int code) {
        for (int i = 0; i < statTables.length; i++) {
            if (statTables[i].code == code) return statTables[i];
        }
        return null;
    }

    /**
     * A direct index, unlike the searches around it: type must be within the table.
     */
    public FrameHeader getFrameHeader(short type) {
        return frameHeaders[type];
    }

    /**
     * Linear search on id; null when no level has that id.
     */
    public LevelData findLevelData(int id) {
        for (int i = 0; i < levelData.length; i++) {
            if (levelData[i].id == id) return levelData[i];
        }
        return null;
    }

    /**
     * Linear search on id; null when no record has that id.
     */
    public AnimRecord getAnimRecord(int id) {
        for (int i = 0; i < animRecords.length; i++) {
            if (animRecords[i].id == id) return animRecords[i];
        }
        return null;
    }

    /**
     * Direct index; type must be below the table's size.
     */
    public WeightedTable getSpawnTable(int type) {
        return spawnTables[type];
    }

    public MapRecord loadRecordA(short charId) {
        return recordsA[charId];
    }

    public MapRecord loadRecordB(short charId) {
        return recordsB[charId];
    }

    public MapRecord loadRecordC(short charId) {
        return recordsC[charId];
    }

    /**
     * For example, shiftLeft(3, 4) gives 48.
     */
    public static int shiftLeft(int value, int bits) {
        return value << bits;
    }

    // ---- chapters, stages and the last-stage record ----

    public static int getChapterCount() {
        // Takes the chapter number of the table's last row; with rows sorted by chapter and
        // numbered from 1, a last row of {3, 4} gives 3 chapters.
        return GameConstants.chapterStageIndex[GameConstants.chapterStageIndex.length - 1][0];
    }

    /**
     * Counts the rows of that chapter; with rows {1,1}, {1,2}, {2,1}, chapter 1 gives 2 and an
     * unknown chapter gives 0.
     */
    public static int getStageCount(int chapter) {
        int count = 0;
        for (int i = 0; i < GameConstants.chapterStageIndex.length; i++) {
            if (GameConstants.chapterStageIndex[i][0] == chapter) count++;
        }
        return count;
    }

    /**
     * Points the saved stage at the table's first row, the state of a fresh game.
     */
    public void resetLastStage() {
        savedLevel = GameConstants.chapterStageIndex[0][0];
        savedStage = GameConstants.chapterStageIndex[0][1];
    }

    /**
     * Two bytes, level then stage; writeLastStage must keep the same order.
     */
    public void readLastStage(DataInputStream in) throws IOException {
        savedLevel = in.readByte();
        savedStage = in.readByte();
    }

    public void writeLastStage(DataOutputStream out) throws IOException {
        out.writeByte(savedLevel);
        out.writeByte(savedStage);
    }

    // ---- sound ----

    // The music follows the volume; the effects play only while the sound is on.
    public static void applyVolume(int level) {
        // Only the music player gets the level; the effects are gated by isSoundEnabled instead.
        volume = level;
        music.setVolume(level);
    }

    public static boolean isSoundEnabled() {
        // An option level of 0 means the sound is off.
        return SaveData.optionLevel > 0;
    }

    public static String getCurrentMusic() {
        return music.currentName();
    }

    // Plays a track from a pack, loading it on first use. A phone without a
    // MIDI sequencer (as MicroEmulator on a machine with none) plays no music.
    public static void playTrack(String path, String name, int loop) {
        // The track is preloaded even with sound off so it is ready later; the volume is set after
        // loading so a newly loaded track uses the stored level.
        music.preloadOne(path, name, loop);
        music.setVolume(volume);
        if (isSoundEnabled()) {
            try {
                music.playNamed(name, loop, true);
            } catch (IllegalStateException e) {
                Utils.logException(e);
            }
        }
    }

    /**
     * Music tracks come from pack r4; enterPlay passes -1 for its loop.
     */
    public static void playMusicLoop(String name, int loop) {
        playTrack("/r4", name, loop);
    }

    /**
     * Resumes whatever track is current, without the sound-enabled check; an IllegalStateException
     * is logged rather than thrown.
     */
    public static void playBackground(int loop) {
        try {
            music.playCurrent(loop);
        } catch (IllegalStateException e) {
            Utils.logException(e);
        }
    }

    /**
     * Unlike playTrack there is no catch here, so a player failure reaches the caller.
     */
    public static void playSound(String name, int loop) {
        sounds.preloadOne("/r4", name, loop);
        if (isSoundEnabled()) {
            sounds.playNamed(name, loop, true);
        }
    }

    /**
     * Stops both players; releaseSounds goes further and releases them.
     */
    public static void stopSounds() {
        music.stop();
        sounds.stop();
    }

    public static void releaseSounds() {
        music.release();
        sounds.release();
    }

    // ---- drawing helpers ----

    // Shakes the scroll state with the oscillator.
    public static void startShake(Oscillator oscillator, ScrollState target, int frequency, boolean restart) {
        // Without restart, a shake already running is left alone, so repeated hits don't reset it;
        // hitPause uses mode 1 and the arrow rain mode 2, both with restart.
        if (restart || !oscillator.isRunning()) {
            oscillator.setTarget(target);
            oscillator.setMode(frequency);
            oscillator.start();
        }
    }

    // A panel of the colour at alpha percent over what is drawn, inside the clip.
    public static void drawBackdrop(Graphics g, int x, int y, int width, int height, int color, int alpha, boolean blend) {
        // The panel is clipped to the Graphics clip first, so only visible rows are drawn; nothing
        // is drawn when the clipped width or height is zero or less.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left) return;
        // One ARGB row is built once and drawn for every line; alpha 60 with colour 0 gives a row
        // of 60-percent black pixels, blended when blend is true.
        int[] row = new int[right - left];
        Utils.fillInts(row, (ArgbUtil.percentToByte(alpha) << 24) | (color & 0xFFFFFF));
        for (int j = top; j < bottom; j++) {
            g.drawRGB(row, 0, row.length, left, j, row.length, 1, blend);
        }
    }

    // Title-screen dust drifting across the menu.
    public void loadDust() {
        // Six dust specks, each made by newDust with its own slot number.
        sprites = new Sprite[6];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = newDust(i);
        }
    }

    private static Sprite newDust(int i) {
        // Speck i is created with (-40i, row) and (screenWidth, row), row being screenHeight / 3 +
        // 23i, and a fifth argument that cycles 1, 2, 3; for i = 4 and a 208-pixel screen: row
        // 161, x -160, argument 2.
        short y = (short) (GameCanvas.screenHeight / 3 + i * 23);
        return Sprite.create((short) (-i * 40), y, (short) GameCanvas.screenWidth, y, (short) (1 + i % 3), (short) 0);
    }

    /**
     * Moves the speck and paints it as a 2 by 2 dot in one call, so the dust advances once per
     * paint; a finished speck is replaced in the slot that holds it, found by identity.
     */
    public void drawSprite(Graphics g, Sprite sprite) {
        sprite.update();
        g.setColor(0xD8C08A);
        g.fillRect(sprite.getPosA(), sprite.getPosB(), 2, 2);
        if (sprite.isFinished()) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] == sprite) sprites[i] = newDust(i);
            }
        }
    }

    // ---- session and level lifecycle ----

    public void initSession() {
        // Character.map is static, so the 16 by 16 map view made here is shared by every
        // Character.
        player = new Unit();
        Character.map = new TileMapView(16, 16);
        loadProgress = 0;
    }

    /**
     * Points the map view and the shaker at the camera, so both follow scrollState.
     */
    public void prepareLevel() {
        Character.map.setCursor(scrollState);
        shaker.setTarget(scrollState);
    }

    /**
     * SpriteCache.loadAll must run before the getImage and getSprite calls; loadProgress reaches
     * 100 only after every asset is loaded.
     */
    public void loadAssets() {
        SpriteCache.loadAll();
        shotImages = new Image[12];
        shotSheets = new SpriteSheet[12];
        for (int i = 0; i < shotImages.length; i++) {
            shotImages[i] = SpriteCache.getImage(i + 1);
            shotSheets[i] = SpriteCache.getSprite(i + 1);
        }
        // The res indexes below follow this name list, so the list and the indexes must change
        // together.
        MediaResource[] res = new ResourceLoader("/r2", false).loadAll(new String[] { "player.png", "player.sprite", "tiles.png",
                "enemy.png", "enemy.sprite", "bar.png", "bar.sprite", "boss.png", "boss.sprite" });
        player.setView(res[0].toImage(), new SpriteSheet(res[1]));
        tileSheet = TileSheet.fromCellCount(res[2].toImage(), 1, 8);
        enemyImage = res[3].toImage();
        enemySheet = new SpriteSheet(res[4]);
        barImage = res[5].toImage();
        barSheet = new SpriteSheet(res[6]);
        bossImage = res[7].toImage();
        bossSheet = new SpriteSheet(res[8]);
        loadProgress = 100;
    }

    /**
     * The soft-key icons and the damage digits come from pack r3; the right cursor shows tile 2
     * while the left keeps its initial tile.
     */
    public void initHudLayer() {
        MediaResource[] res = new ResourceLoader("/r3", false).loadAll(new String[] { "hud.png", "key.png", "key.sprite", "num.png" });
        hudImage = res[0].toImage();
        DamageText.loadSheet(res[3].toImage());
        SpriteSheet keys = new SpriteSheet(res[2]);
        leftKeyCursor = new TileCursor(res[1].toImage(), keys);
        rightKeyCursor = new TileCursor(res[1].toImage(), keys);
        rightKeyCursor.setTile(2);
    }

    public int getLoadProgress() {
        return loadProgress;
    }

    // Back to the menu: no level is running.
    public void clearGameState() {
        state = 0;
        clearLists();
    }

    /**
     * Empties every list and drops the boss; the effects array, scene and fade keep their values.
     */
    private void clearLists() {
        actors.removeAllElements();
        mapEntities.removeAllElements();
        overlapEntities.removeAllElements();
        enemies.removeAllElements();
        enemyActors.removeAllElements();
        triggerEvents.removeAllElements();
        actionEvents.removeAllElements();
        readyEvents.removeAllElements();
        breakables.removeAllElements();
        platforms.removeAllElements();
        movingPlatforms.removeAllElements();
        ladders.removeAllElements();
        events.removeAllElements();
        effectList.removeAllElements();
        movers.removeAllElements();
        texts.removeAllElements();
        enemy = null;
    }

    /**
     * Level and stage don't change the result: both starting values come from
     * layouts[0].maxHealthCap.
     */
    public short getStartMaxHealth(int level, int stage) {
        return layouts[0].maxHealthCap;
    }

    public short getStartHealth(int level, int stage) {
        return layouts[0].maxHealthCap;
    }

    // A stage starts with the money of the last stage won (the game record).
    public int getStartMoney(int level, int stage) {
        return SaveData.getInstance().getGameRecord(0).money;
    }

    /**
     * Kept for placeStart, which calls player.applyPosition(start); this must come first or start
     * is still unset.
     */
    public void applySaveState(SaveState save) {
        start = save;
        player.applySave(save);
    }

    // An item shows the icon of its kind: hp, dahp, attackUp, coin.
    private static void setItemView(EnemyActor item) {
        int icon = Math.max(0, Math.min(icons.length - 1, item.config.code - 1));
        item.setView(icons[icon], spriteSheets[icon]);
    }

    /**
     * Every event goes into events, which is updated and painted; types 1-3 also join actors and
     * actionEvents, 6 and 7 the platform lists and mapEntities, 8 the trigger lists, 9 breakables
     * and actors, 30 ladders; other types stay in events only.
     */
    private void addEvent(ScriptedEvent event) {
        events.addElement(event);
        switch (event.getActionType()) {
        case 1:
        case 2:
        case 3:
            actors.addElement(event);
            actionEvents.addElement(event);
            break;
        case 6:
            platforms.addElement(event);
            mapEntities.addElement(event);
            break;
        case 7:
            movingPlatforms.addElement(event);
            mapEntities.addElement(event);
            break;
        case 8:
            triggerEvents.addElement(event);
            readyEvents.addElement(event);
            break;
        case 9:
            breakables.addElement(event);
            actors.addElement(event);
            break;
        case 30:
            ladders.addElement(event);
            break;
        }
    }

    // Loads the stage's map and actors and starts play.
    public void placeStart(byte level, byte stage) {
        // The played stage is also stored as the saved one, so finishing or saving starts from
        // here.
        this.level = level;
        this.levelStage = stage;
        savedLevel = level;
        savedStage = stage;
        clearLists();
        // The row of the pair in chapterStageIndex names the files: the third row loads m2.map and
        // s2.dat from pack r6, and a pair not in the table falls back to row 0.
        int index = stageIndex(level, stage);
        MediaResource[] res = new ResourceLoader("/r6", false).loadAll(new String[] { "m" + index + ".map", "s" + index + ".dat" });
        // The map view gets the first layer that loadTiles returns.
        Character.map.setTiles(tileSheet, TileMap.loadTiles(res[0])[0]);
        Character.map.setCursor(scrollState);
        try {
            // The stage data is read in order: player state, then count-prefixed foes, items and
            // events, then the scene tail.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(res[1].getData()));
            player.readState(in);
            // The position from the save set by applySaveState is applied after the stage's own
            // player state.
            player.applyPosition(start);
            // Each count is a short; 0 or a negative count reads no entries.
            for (int i = in.readShort(); i > 0; i--) {
                Combatant foe = new Combatant();
                foe.readState(in);
                foe.setView(enemyImage, enemySheet);
                // Each foe gets the enemy image and sheet plus the bar image and sheet.
                foe.setSprite(barImage, barSheet);
                foe.start();
                enemies.addElement(foe);
            }
            for (int i = in.readShort(); i > 0; i--) {
                EnemyActor item = new EnemyActor();
                item.load(in);
                setItemView(item);
                item.start();
                enemyActors.addElement(item);
            }
            for (int i = in.readShort(); i > 0; i--) {
                ScriptedEvent event = new ScriptedEvent();
                event.load(in);
                addEvent(event);
            }
            loadScenes(in);
            in.close();
        } catch (IOException e) {
            Utils.logException(e);
        }
        // The camera is placed on the player before the first frame; startDialogue must follow
        // enterPlay, which sets state 0 and would otherwise undo the dialogue state 5.
        followPlayer();
        enterPlay();
        if (opening > 0) {
            startDialogue(opening);
        }
    }

    /**
     * Returns the row of the pair; e.g. for rows {1,1}, {1,2}, {2,1} the pair (2,1) gives 2, and
     * an unknown pair gives 0.
     */
    private static int stageIndex(int level, int stage) {
        for (int i = 0; i < GameConstants.chapterStageIndex.length; i++) {
            if (GameConstants.chapterStageIndex[i][0] == level && GameConstants.chapterStageIndex[i][1] == stage) return i;
        }
        return 0;
    }

    /**
     * Syncs the HUD money, puts the level into play and the screen into its state 8, and starts
     * menu.mid looping when the sound is on.
     */
    public void enterPlay() {
        updateHud();
        state = 0;
        GameScreen.getInstance().setState((byte) 8);
        if (isSoundEnabled()) {
            playMusicLoop("menu.mid", -1);
        }
    }

    // The exits of the activation screen: activated, to the stage select; or back to the menu.
    public void goMenu() {
        // Screen state 12 is the stage select for the activated exit; exitActivation goes back to
        // the menu.
        GameScreen.getInstance().setState((byte) 12);
    }

    public void exitActivation() {
        GameScreen.getInstance().goToMenu();
    }

    // The options or help opened over the running game.
    public void releaseLevel() {
        // Called when options or help open over the level; closeLevel applies the saved volume
        // again on return.
        stopSounds();
    }

    public void closeLevel() {
        applyVolume(SaveData.optionLevel);
    }

    public void hideLevel() {
        // Back to play, resuming the current track looping; also how the in-level menus close.
        state = 0;
        playBackground(-1);
    }

    public void drawPlaying(Graphics g) {
        renderState(g);
    }

    // ---- the in-level state machine ----

    public byte getState() {
        return state;
    }

    /**
     * Every state change restarts stateTicks, so the timed states below count from their entry.
     */
    public void changeState(byte newState) {
        state = newState;
        stateTicks = 0;
    }

    /**
     * Only plain play lets the caller move on.
     */
    public boolean canAdvance() {
        return state == 0;
    }

    public boolean isDialogActive() {
        return state == 5;
    }

    // 0 play; 4 in-level menu; 5 dialogue; 6 stage clear; 7 the player is dead;
    // 8 shop; 14 and 20 the player's skills, 16 the arrow rain, played out over the level.
    public void updateState() {
        // Menus (4, 8) and the cleared banner (6) return before the world update, so the world is
        // frozen while they show; the dead state (7) and the skill states (14, 20, 16) let it run.
        // A dialogue ticks its scene and returns while active; once it ends, play resumes and this
        // same frame updates the world.
        stateTicks++;
        InputState keys = GameCanvas.keyHandler;
        switch (state) {
        case 4:
            updateMenu(keys, PAUSE_ITEMS.length);
            return;
        case 8:
            updateMenu(keys, GameConstants.itemPrices.length);
            return;
        case 5:
            if (scene != null && scene.isActive()) {
                scene.tick();
                return;
            }
            changeState((byte) 0);
            break;
        case 6:
            // The 20-frame wait keeps the key that ended the level from also skipping the banner.
            if (stateTicks > 20 && (keys.isPressed(KeyMap.FIRE_OR_KEY_5) || keys.isPressed(KeyMap.CUSTOM_PAIR))) {
                finishLevel();
            }
            return;
        case 7:
            if (stateTicks > 20 && (keys.isPressed(KeyMap.FIRE_OR_KEY_5) || keys.isPressed(KeyMap.CUSTOM_PAIR))) {
                stopSounds();
                GameScreen.getInstance().goToMain2();
            }
            break;
        case 14:
        case 20:
            if (stateTicks > 20) changeState((byte) 0);
            break;
        case 16:
            // After 15 frames the arrow rain strikes everything in range, the player returns to
            // its state 1 and the screen shakes.
            if (stateTicks > 15) {
                player.attackAllInRange();
                player.setState((byte) 1);
                startShake(shaker, scrollState, 2, true);
                changeState((byte) 0);
            }
            break;
        case 0:
            if (keys.isPressed(KeyMap.KEY_FIRST_CUSTOM)) {
                openMenu((byte) 4);
                return;
            }
            if (keys.isPressed(KeyMap.KEY_SECOND_CUSTOM)) {
                openMenu((byte) 8);
                return;
            }
            break;
        }
        // The shake keeps going during a hit pause; each paused frame costs one tick, so
        // hitPause(3) skips three world updates.
        shaker.tick();
        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }
        // Characters get the camera bounds before they move.
        Character.setScratchBounds(scrollState.getBounds());
        player.update();
        updateAll(enemies);
        updateAll(enemyActors);
        // Hidden items are removed after the update, walking backwards so a removal doesn't skip
        // the next element; effects, movers and texts follow the same pattern.
        for (int i = enemyActors.size() - 1; i >= 0; i--) {
            if (((EnemyActor) enemyActors.elementAt(i)).getHidden()) enemyActors.removeElementAt(i);
        }
        updateAll(events);
        if (enemy != null) enemy.update();
        for (int i = effectList.size() - 1; i >= 0; i--) {
            Mob mob = (Mob) effectList.elementAt(i);
            mob.update();
            if (mob.getHidden()) effectList.removeElementAt(i);
        }
        for (int i = movers.size() - 1; i >= 0; i--) {
            UnitMover mover = (UnitMover) movers.elementAt(i);
            mover.update();
            if (mover.getHidden()) movers.removeElementAt(i);
        }
        for (int i = texts.size() - 1; i >= 0; i--) {
            DamageText text = (DamageText) texts.elementAt(i);
            text.tick();
            if (text.isDead()) texts.removeElementAt(i);
        }
        // The camera follows after everything has moved; then only in play, player state 27 leads
        // to the dead state, and reaching 24 pixels from the map's right end clears the stage,
        // e.g. x 1576 on a view whose max x is 1600.
        followPlayer();
        if (state == 0 && player.getState() == 27) {
            changeState((byte) 7);
        } else if (state == 0 && player.getPosX() >= Character.map.getViewMaxX() - 24) {
            clearStage();
        }
    }

    /**
     * The branch order in updateMenu matches these items: continue, options, help, back to the
     * main menu.
     */
    private static final String[] PAUSE_ITEMS = { "继续游戏", "游戏设置", "游戏帮助", "返回主菜单" };

    /**
     * Each menu opens on its first item with the sound stopped; hideLevel starts it again on
     * close.
     */
    private void openMenu(byte menu) {
        selection = 0;
        stopSounds();
        changeState(menu);
    }

    private void updateMenu(InputState keys, int count) {
        if (keys.isPressed(KeyMap.UP_OR_KEY_2)) {
            // Wraps both ways: with 4 items, up from 0 gives (0 + 3) % 4 = 3 and down from 3 gives
            // 0.
            selection = (selection + count - 1) % count;
        } else if (keys.isPressed(KeyMap.DOWN_OR_KEY_8)) {
            selection = (selection + 1) % count;
        } else if (keys.isPressed(KeyMap.CUSTOM_PAIR)) {
            hideLevel();
        } else if (keys.isPressed(KeyMap.FIRE_OR_KEY_5)) {
            // In the shop, fire buys and the shop stays open; only the pair key closes it.
            if (state == 8) {
                buy(selection);
            } else if (selection == 0) {
                hideLevel();
            } else if (selection == 1) {
                GameScreen.getInstance().openOptions(true);
            } else if (selection == 2) {
                GameScreen.getInstance().openHelp(true);
            } else {
                GameScreen.getInstance().goToMain2();
            }
        }
    }

    // The shop's goods, in GameConstants.itemPrices order: a health point, the two
    // ultimate moves (arrow rain, special), speed up and attack up.
    private void buy(int item) {
        // With too little money a message shows and nothing is spent; itemPrices and
        // skillDescTexts are read with the same index, so they must have equal length.
        int price = GameConstants.itemPrices[item];
        if (player.getMoney() < price) {
            showFloatingText("金钱不足", player.getPosX(), player.getPosY() - 40);
            return;
        }
        player.spendMoney(price);
        switch (item) {
        case 0:
            player.addHealth(1);
            break;
        case 1:
            // The two ultimate moves are bought by zeroing their timers on the player.
            player.delayTimer = 0;
            break;
        case 2:
            player.cooldownTimer = 0;
            break;
        default:
            // Items 3 and up go through applySkill: item 3 as skill 2, the rest as skill 1, with
            // the pairs {1, 300}.
            StatTable bonus = new StatTable();
            bonus.pairs = new int[] { 1, 300 };
            player.applySkill((byte) (item == 3 ? 2 : 1), bonus);
            break;
        }
        showFloatingText(GameConstants.skillDescTexts[item], player.getPosX(), player.getPosY() - 40);
    }

    // The stage is won: the next stage opens and the progress is saved.
    private void clearStage() {
        // Enters the cleared banner and stops the sounds; the row after the last wraps to row 0,
        // so with 10 rows, clearing row 9 opens row 0.
        changeState((byte) 6);
        stopSounds();
        int index = stageIndex(level, levelStage);
        int next = index == GameConstants.chapterStageIndex.length - 1 ? 0 : index + 1;
        SaveData save = SaveData.getInstance();
        // The record of the stage just played is taken before savedLevel and savedStage move on,
        // then the game record 0 gets the money and kills that the next stage starts with.
        SaveState record = save.getLevelRecord(level, levelStage);
        record.health = player.getHealth();
        record.killCount = player.getKillCount();
        record.maxCombo = player.getMaxCombo();
        record.money = player.getMoney();
        save.saveLevelRecords();
        SaveState game = save.getGameRecord(0);
        game.money = player.getMoney();
        game.killCount = player.getKillCount();
        save.saveGameRecords();
        savedLevel = GameConstants.chapterStageIndex[next][0];
        savedStage = GameConstants.chapterStageIndex[next][1];
        save.unlockStage(savedLevel, savedStage);
        save.saveLevelOpened();
        save.saveLastStage();
        save.setHasRecord(true);
        save.saveHasRecord();
    }

    private void finishLevel() {
        // Starts the stage that clearStage stored as next.
        GameScreen.getInstance().startLevel(savedLevel, savedStage);
    }

    private static void updateAll(Vector list) {
        // Walks from the last element to the first.
        for (int i = list.size() - 1; i >= 0; i--) {
            ((Character) list.elementAt(i)).update();
        }
    }

    private static void paintAll(Graphics g, Vector list) {
        // Paints in list order, so later elements are drawn over earlier ones.
        for (int i = 0; i < list.size(); i++) {
            ((Character) list.elementAt(i)).paint(g);
        }
    }

    private void followPlayer() {
        // Centres the player horizontally, clamped to 0 and the map's end: with a 240 screen and a
        // max x of 1000, player x 950 gives 830, clamped to 760; a map narrower than the screen
        // gives 0. The camera's y is kept.
        int x = player.getPosX() - GameCanvas.screenWidth / 2;
        int maxX = Character.map.getViewMaxX() - GameCanvas.screenWidth;
        scrollState.setPosition(Math.max(0, Math.min(x, maxX)), scrollState.getY());
    }

    public void renderState(Graphics g) {
        // Layers from back to front: map, events, items, foes, boss, player, movers, effects,
        // texts, HUD, then fade, flash and the state's overlay.
        Draw.clearToBlack(g);
        Character.map.draw(g);
        paintAll(g, events);
        paintAll(g, enemyActors);
        paintAll(g, enemies);
        if (enemy != null) enemy.paint(g);
        player.paint(g);
        for (int i = 0; i < movers.size(); i++) {
            ((UnitMover) movers.elementAt(i)).paint(g);
        }
        for (int i = 0; i < effectList.size(); i++) {
            ((Mob) effectList.elementAt(i)).paint(g);
        }
        for (int i = 0; i < texts.size(); i++) {
            ((DamageText) texts.elementAt(i)).draw(g);
        }
        drawHud(g);
        if (fade > 0) {
            drawBackdrop(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, fade, true);
        }
        if (flashTicks > 0) {
            // The flash counts down here in painting, so flashScreen's 2 lasts two painted frames.
            flashTicks--;
            drawBackdrop(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0xFFFFFF, 60, true);
        }
        switch (state) {
        case 5:
            if (scene != null && scene.isActive()) scene.draw(g);
            break;
        case 4:
            drawMenu(g, PAUSE_ITEMS);
            break;
        case 8:
            // The shop labels are built every paint from description and price, in itemPrices
            // order.
            String[] goods = new String[GameConstants.itemPrices.length];
            for (int i = 0; i < goods.length; i++) {
                goods[i] = GameConstants.skillDescTexts[i] + " " + GameConstants.itemPrices[i];
            }
            drawMenu(g, goods);
            break;
        case 6:
            drawBanner(g, "过关");
            break;
        case 7:
            drawBanner(g, "游戏结束");
            break;
        }
    }

    // Health, money and the soft keys.
    private void drawHud(Graphics g) {
        if (hudImage != null) {
            g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x3F4457);
        // 4 pixels per health point: with max 10 and health 7, a 40-pixel grey bar under a
        // 28-pixel red one.
        g.fillRect(4, 4, 4 * player.getMaxHealth(), 6);
        g.setColor(0xD92231);
        g.fillRect(4, 4, 4 * player.getHealth(), 6);
        g.setColor(0xFFF200);
        g.drawString(String.valueOf(hudMoney), GameCanvas.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
        leftKeyCursor.drawAt(g, 8, GameCanvas.screenHeight - 8);
        rightKeyCursor.drawAt(g, GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 8);
    }

    private void drawMenu(Graphics g, String[] items) {
        // Rows are fontHeight + 4 tall and the block is centred on centerY: 4 items with
        // fontHeight 12 gives rows of 16 and top = centerY - 32.
        int h = GameCanvas.fontHeight + 4;
        int top = GameCanvas.centerY - items.length * h / 2;
        drawBackdrop(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 60, true);
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selection ? 0xF0F038 : 0xD2D59D);
            g.drawString(items[i], GameCanvas.centerX, top + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawBanner(Graphics g, String text) {
        // A 40-pixel strip centred vertically, the text's baseline on the centre line.
        drawBackdrop(g, 0, GameCanvas.centerY - 20, GameCanvas.screenWidth, 40, 0, 60, true);
        Draw.drawTextOutline(g, text, GameCanvas.centerX, GameCanvas.centerY, 0xF0F038, 0x803828, Graphics.HCENTER | Graphics.BASELINE);
    }

    // ---- world contents ----

    public EnemyActor actorAt(short id) {
        // Compares id with each item's anchorX; the first match wins, null when none.
        for (int i = 0; i < enemyActors.size(); i++) {
            EnemyActor actor = (EnemyActor) enemyActors.elementAt(i);
            if (actor.anchorX == id) return actor;
        }
        return null;
    }

    /**
     * The first event with both the action type and the id, or null.
     */
    public ScriptedEvent findEvent(byte type, int id) {
        for (int i = 0; i < events.size(); i++) {
            ScriptedEvent event = (ScriptedEvent) events.elementAt(i);
            if (event.getActionType() == type && event.getId() == id) return event;
        }
        return null;
    }

    // The enemies and the boss inside the rect.
    public Vector getActorsIn(Rect rect) {
        // A new Vector on each call with the foes whose current rect meets the given one, and the
        // boss last when it does.
        Vector found = new Vector();
        for (int i = 0; i < enemies.size(); i++) {
            BaseActor actor = (BaseActor) enemies.elementAt(i);
            if (actor.getCurrentRect().intersects(rect)) found.addElement(actor);
        }
        if (enemy != null && enemy.getCurrentRect().intersects(rect)) found.addElement(enemy);
        return found;
    }

    public EnemyActor spawnEnemy(int type, int x, int y, byte dir) {
        // Added to enemyActors, so it is updated and painted with the other items from the next
        // frame.
        EnemyActor actor = new EnemyActor(type);
        setItemView(actor);
        actor.reset(x, y, dir);
        enemyActors.addElement(actor);
        return actor;
    }

    public void addMover(UnitMover mover) {
        movers.addElement(mover);
    }

    // ---- effects ----

    public Mob spawnEffect(byte type, byte dir, int x, int y) {
        // spawnAt places the effect at a point; attachEffect uses spawnFollowing with an owner
        // Character instead.
        Mob mob = Mob.spawnAt(type, dir, x, y);
        effectList.addElement(mob);
        return mob;
    }

    public Mob attachEffect(byte type, byte dir, Character owner) {
        Mob mob = Mob.spawnFollowing(type, dir, owner);
        effectList.addElement(mob);
        return mob;
    }

    public void removeEffect(byte type) {
        // Removes every effect of that kind, not only the first.
        for (int i = effectList.size() - 1; i >= 0; i--) {
            if (((Mob) effectList.elementAt(i)).getKind() == type) effectList.removeElementAt(i);
        }
    }

    public void showFloatingText(String text, int x, int y) {
        // showFloatingText shows text, showGain a number; both are dropped once dead.
        texts.addElement(new DamageText(text, x, y));
    }

    public void showGain(int amount, int x, int y) {
        texts.addElement(new DamageText(amount, x, y));
    }

    // One dust burst of count specks.
    public void spawnParticles(int count, int x, int y, boolean large) {
        // Capped at 8 specks, so 12 gives 8; the direction alternates 1, 2 and large picks type 2
        // over 3.
        for (int i = 0; i < count && i < 8; i++) {
            spawnEffect((byte) (large ? 2 : 3), (byte) (1 + (i & 1)), x, y);
        }
    }

    public void registerHit(BaseActor target, byte side) {
        // Shows the damage number and syncs the HUD money.
        showDamage(target);
        updateHud();
    }

    public void onPlayerHurt() {
        flashScreen();
        showDamage(player);
        updateHud();
    }

    // The health a hit took, over the one hit.
    private void showDamage(BaseActor target) {
        // The number is previousHealth minus health, e.g. 10 to 7 shows 3, at the target's x and
        // the top of its rect.
        showGain(target.previousHealth - target.getHealth(), target.getPosX(), target.getCurrentRect().y);
    }

    // The arrow rain: arrows fall over the screen, then strike every enemy in view.
    public void startSpecialEffect() {
        // Six arrows are placed at 20 + 40i passed through scrollState.toLocalX, 40 pixels below
        // the camera's y; state 16 strikes after 15 frames.
        changeState((byte) 16);
        for (int i = 0; i < 6; i++) {
            spawnEffect(Mob.TYPE_ARROW, (byte) 1, scrollState.toLocalX(20 + i * 40), scrollState.getY() + 40);
        }
    }

    public void onSweep(byte phase) {
        flashScreen();
    }

    // The HUD shows the money as it stood at the last update.
    public void updateHud() {
        // The HUD shows hudMoney, so a money change appears only after this runs; refreshHp and
        // onHpSpent only call it.
        hudMoney = player.getMoney();
    }

    public void refreshHp() {
        updateHud();
    }

    public void onHpSpent() {
        updateHud();
    }

    // A trigger of an item or an enemy opens the events of that link value.
    public void fireTrigger(short value) {
        // Every event gets the value and decides for itself whether it matches.
        for (int i = 0; i < events.size(); i++) {
            ((ScriptedEvent) events.elementAt(i)).triggerIfMatch(value);
        }
    }

    // ---- dialogue and the boss ----

    // The stage's tail: the portrait set, its opening dialogue (0 none) and its boss (kind 0 none).
    private void loadScenes(DataInputStream in) throws IOException {
        // Three shorts: battleType, the opening dialogue and the boss kind; boss data follows only
        // when the kind is above 0.
        battleType = in.readShort();
        int talk = in.readShort();
        int kind = in.readShort();
        if (kind > 0) {
            enemy = BattleScript.create((byte) kind);
            enemy.readStream(in);
            enemy.setView(bossImage, bossSheet);
            enemy.loadSprites();
            enemy.enterScene();
        }
        // Stored for placeStart, which opens the dialogue after play begins.
        opening = talk;
    }

    // Shows the pages of dialogue id of pack r5's talk.dat, with the portraits of battleType.
    public void startDialogue(int id) {
        // A new scene is built on every call, so an earlier one is dropped; state 5 keeps ticking
        // it until it is no longer active.
        BattleScene.loadSprites();
        scene = new BattleScene();
        scene.loadFromResource("talk.dat");
        scene.layout();
        scene.selectItem(id);
        changeState((byte) 5);
    }

    // ---- the boss's end ----

    // A boss of kind 1 or 2 is beaten: its scene ends and the stage is won;
    // the last boss (kind 3) leads to the ending (GameScreen state 20).
    public void finishStage() {
        // Needs a boss: enemy must be set. The scene is restored before the stage is cleared and
        // saved; finishWave does the same.
        enemy.restoreScene();
        clearStage();
    }

    public void finishWave() {
        finishStage();
    }

    public void finishRound() {
        // Restores the boss scene without clearing the stage.
        enemy.restoreScene();
    }

    public void setBattleType(short value) {
        battleType = value;
    }

    public void clearBoss() {
        enemy = null;
    }


    public void loseStage() {
        // Enters the dead state; after 20 frames a key press leads to the main menu.
        changeState((byte) 7);
    }

    // ---- scripted steps (slots 1-7) ----

    private static Record step(int slot, int a, int b) {
        // The slot picks what the step does: 1 fade, 3 scroll, 4 dialogue, 5 wait, 6 effect, 7
        // result.
        Record r = new Record((short) slot);
        r.data = new int[] { a, b };
        return r;
    }

    public Record fadeOutStep(int alpha, int speed) {
        return step(1, alpha, speed);
    }

    public Record fadeInStep(int alpha, int speed) {
        // The same slot as the fade-out with the speed negated: fadeInStep(0, 5) gives data {0,
        // -5}.
        return step(1, alpha, -speed);
    }

    public Record scrollStep(int x, int y) {
        return step(3, x, y);
    }

    public Record messageStep(int id) {
        return step(4, id, 0);
    }

    public Record effectStep(int frames) {
        return step(5, frames, 0);
    }

    public Record effectFrameStep(int effect, int frame) {
        return step(6, effect, frame);
    }

    public Record resultStep(short result) {
        return step(7, result, 0);
    }

    public void beginScriptStep(Record r) {
        // Must be called once before the step is polled; slot 4 opens its dialogue and slot 6
        // starts its effect, the other slots need no setup.
        stepTicks = 0;
        if (r.slot == 4) {
            startDialogue(r.data[0]);
        } else if (r.slot == 6) {
            effects[r.data[0]].start();
        }
    }

    public boolean updateScriptStep(Record r) {
        // Returns true when the step is done; stepTicks is counted before the check, so
        // effectStep(30) is done on the 30th call.
        stepTicks++;
        switch (r.slot) {
        case 1:
            // fade moves by the signed speed, clamped to 0..100; fade 0 with fadeOutStep(60, 20)
            // goes 20, 40, 60 and ends on the third call, and a fade-in of 25 from 60 to 0 goes
            // 35, 10, 0.
            fade = Math.max(0, Math.min(100, fade + r.data[1]));
            return r.data[1] > 0 ? fade >= r.data[0] : fade <= r.data[0];
        case 3:
            // Sets the camera at once and is done the same frame.
            scrollState.setPosition(r.data[0], r.data[1]);
            return true;
        case 4:
            return !scene.isActive();
        case 5:
            return stepTicks >= r.data[0];
        case 6:
            effects[r.data[0]].update();
            return !effects[r.data[0]].isActive();
        case 7:
            // Result 1 shows the cleared banner and anything else the dead state, without the
            // saving that clearStage does; an unknown slot is done at once.
            changeState((byte) (r.data[0] == 1 ? 6 : 7));
            return true;
        }
        return true;
    }

    public void flashScreen() {
        // Two painted frames of white at 60 percent.
        flashTicks = 2;
    }

    public void hitPause(int frames, boolean shake) {
        // Freezes the world for that many frames and, when asked, restarts the shake in mode 1.
        pauseTicks = frames;
        if (shake) startShake(shaker, scrollState, 1, true);
    }
}
