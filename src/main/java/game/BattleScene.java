/*
 * Shows a dialog box with an optional portrait and name plate that slides in from the right, pages
 * through text on confirm, then slides off to the left. loadFromResource fills parallel per-entry
 * arrays and a TextPager. loadSprites fills the static sprites that layout measures, so it must
 * run before layout. selectItem starts a show. Each tick then advances the state from STANDBY to
 * SHOW, WAIT and HIDE, and back to STANDBY. draw reads the box's x from the ActionTimeline that
 * startSlide and startDrop both reprogram.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.MediaResource;
import app.game.Rect;
import app.game.ResourceLoader;
import app.game.SpriteSheet;
import app.game.TileCursor;
import app.game.Utils;
import app.input.KeyMap;
import text.layout.TextPager;
import text.layout.TextPainter;
import text.layout.WrappedText;

public class BattleScene {
	/**
	 * Shared by the slide-in and slide-out; its current value is the box's left x in draw.
	 */
	private ActionTimeline mover = new ActionTimeline();
	private byte state = STATE_STANDBY;
	private short baseX;
	private short baseY;
	private short sizeX;
	private short sizeY;
	private short innerWidth;
	private short innerHeight;
	private short topY;
	/**
	 * ids, imageIndices and flags are parallel arrays in file order, and selectedIndex indexes all
	 * three.
	 */
	private short[] ids;
	private short[] imageIndices;
	private byte[] flags;
	private TextPager pageCache;
	private int selectedIndex;
	public static TileCursor dialogSprite;
	public static Image[] characterImages;
	public static TileCursor nameSprite;
	public static final byte STATE_STANDBY = 0;
	public static final byte STATE_SHOW = 1;
	public static final byte STATE_WAIT = 2;
	public static final byte STATE_HIDE = 3;
	public static final byte IMAGE_SPEAKER_BOTTOM = 1;

	/**
	 * The stream is big-endian: a short count, then for each entry a short id, a short image
	 * index, a flag byte, a short string count and that many UTF strings. An IOException is only
	 * logged, so entries after the failure keep zeros.
	 */
	public void loadFromResource(String path) {
		try {
			MediaResource resource = new ResourceLoader("/r5", false).load(path);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(resource.getData()));
			short count = input.readShort();
			ids = new short[count];
			imageIndices = new short[count];
			flags = new byte[count];
			pageCache = new TextPager();
			for (int i = 0; i < count; ++i) {
				ids[i] = input.readShort();
				imageIndices[i] = input.readShort();
				flags[i] = input.readByte();
				short stringCount = input.readShort();
				String[] str = new String[stringCount];
				for (int j = 0; j < stringCount; ++j) {
					str[j] = input.readUTF();
				}
				pageCache.putStrings(ids[i], str);
			}
			input.close();
		} catch (IOException e) {
			Utils.logException(e);
		}
	}

	/**
	 * The dialog's first cell fixes all sizes: the text area is 16 px narrower and 12 px shorter,
	 * so a 240x60 cell gives 224x48. With screenHeight 320 the box's top is at 320 - 50 - 60 =
	 * 210.
	 */
	public void layout() {
		sizeX = (short) dialogSprite.createCell(0, 0).width;
		sizeY = (short) dialogSprite.createCell(0, 0).height;
		innerWidth = (short) (sizeX - 16);
		innerHeight = (short) (sizeY - 12);
		// pageCache is null until loadFromResource has run, so text setup is skipped then.
		if (pageCache != null) {
			pageCache.setup(GameScreen.getInstance().messageFormatter, innerWidth, innerHeight);
		}
		baseX = 0;
		baseY = (short) (GameCanvas.screenHeight - 50 - sizeY);
		topY = (short) (baseX - 2);
	}

	/**
	 * Portraits go into characterImages in the order player, boss, master, enemy, and the
	 * per-entry image index selects among them. Only the boss portrait and the player variant
	 * change with battleType.
	 */
	public static void loadSprites() {
		ResourceLoader bl = new ResourceLoader("/r12", false);
		SpriteSheet sprite = null;
		Image image = null;
		String[] fileNames = { "dialog.sprite", "dialog.png", "name.sprite", "name.png" };
		MediaResource[] files = bl.loadAll(fileNames);
		sprite = new SpriteSheet(files[0]);
		image = files[1].toImage();
		dialogSprite = new TileCursor(image, sprite);
		dialogSprite.setIndex(0);
		sprite = new SpriteSheet(files[2]);
		image = files[3].toImage();
		nameSprite = new TileCursor(image, sprite);
		characterImages = new Image[4];
		if (GameManager.getInstance().battleType == 1)
			fileNames = new String[] { "player.png", "boss1.png", "master.png", "enemy.png" };
		else if (GameManager.getInstance().battleType == 2)
			fileNames = new String[] { "player1.png", "boss2.png", "master.png", "enemy.png" };
		else if (GameManager.getInstance().battleType == 3)
			fileNames = new String[] { "player1.png", "boss3.png", "master.png", "enemy.png" };
		else if (GameManager.getInstance().battleType == 4)
			fileNames = new String[] { "player.png", "boss3.png", "master.png", "enemy.png" };
		MediaResource[] characterImagesTmp = bl.loadAll(fileNames);
		characterImages[0] = characterImagesTmp[0].toImage();
		characterImages[1] = characterImagesTmp[1].toImage();
		characterImages[2] = characterImagesTmp[2].toImage();
		characterImages[3] = characterImagesTmp[3].toImage();
	}

	public static void releaseSprites() {
		dialogSprite = null;
		characterImages = null;
	}

	/**
	 * Linear scan that returns the first match, or -1 when the id is absent.
	 */
	private int indexOfId(int id) {
		for (int i = 0; i < ids.length; ++i) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * An id with no strings is ignored and leaves the state unchanged. selectedIndex is set before
	 * the slide, so draw uses this entry's portrait and flag.
	 */
	public void selectItem(int id) {
		String[] tmp = pageCache.getStrings(id);
		if (tmp != null) {
			selectedIndex = indexOfId(id);
			pageCache.layoutPages(id);
			GameScreen.getInstance().setTextStyle(13817245, 3750201, (byte) 0);
			startSlide();
		}
	}

	// Maps a portrait index to the frame of the name sprite.
	private int imageIndexFor(int index) {
		if (index == 0) {
			return 0;
		}
		if (index == 2) {
			return 3;
		}
		if (index == 1) {
			// The boss name frame depends on battleType. For a type outside 1 to 4, control falls
			// past the index 3 test and returns -1.
			switch (GameManager.getInstance().battleType) {
			case 1:
				return 2;
			case 2:
				return 4;
			case 3:
			case 4: // type 4 shows boss3.png, as type 3 does
				return 5;
			}
		}
		if (index == 3) {
			return IMAGE_SPEAKER_BOTTOM;
		}
		return -1;

	}

	public boolean isActive() {
		return state != STATE_STANDBY;
	}

	/**
	 * Runs once per frame; STANDBY does nothing.
	 */
	public void tick() {
		switch (state) {
		case STATE_SHOW:
			updateMoving();
			break;

		case STATE_WAIT:
			handleConfirm();
			break;

		case STATE_HIDE:
			updateReturning();
			break;
		}
	}

	private void updateMoving() {
		mover.update();
		if (!mover.isActive()) {
			beginWait();
		}
	}

	private void updateReturning() {
		mover.update();
		if (!mover.isActive()) {
			finish();
		}
	}

	/**
	 * Fire shows the next page, or starts the slide-out after the last page. CUSTOM_PAIR closes at
	 * once even with pages left. Both clear the key press and the pointer state.
	 */
	private void handleConfirm() {
		if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
			GameCanvas.keyHandler.clearPressed(KeyMap.FIRE_OR_KEY_5);
			GameCanvas.pointerHandler.clear();
			if (pageCache.hasNext()) {
				pageCache.next();
			} else {
				startDrop();
			}
		} else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
			GameCanvas.keyHandler.clearPressed(KeyMap.CUSTOM_PAIR);
			GameCanvas.pointerHandler.clear();
			startDrop();
		}
	}

	/**
	 * With flag 1, the portrait is anchored bottom-left just right of the box's left edge and the
	 * name sits at x + 14. Otherwise both align to the box's right edge. For example, with x 0, a
	 * width of 240 and a 60 px name frame, the name starts at 180.
	 */
	public void draw(Graphics g) {
		GameScreen screen = GameScreen.getInstance();
		int x = mover.getBuffer().getValue();
		dialogSprite.setPosition(x, baseY);
		Rect dialogCell = dialogSprite.createCellFor(0);
		short image = imageIndices[selectedIndex];
		// An image index of -1 draws neither a portrait nor a name.
		if (image != -1) {
			int imdName = imageIndexFor(image);
			nameSprite.setIndex(imdName);
			if (flags[selectedIndex] == 1) {
				Draw.drawImage(g, characterImages[image], x + 5, baseY + 5, Graphics.BOTTOM | Graphics.LEFT, 0);
				drawName(g, x + 14, baseY + 6);
			} else {
				Draw.drawImage(g, characterImages[image], x + dialogCell.width, baseY + 5,
						Graphics.BOTTOM | Graphics.RIGHT, 2);
				drawName(g, x + dialogCell.width - nameSprite.createTileCell(imdName).width, baseY + 6);
			}
		}
		GameManager.drawBackdrop(g, dialogCell.x, dialogCell.y, dialogCell.width, dialogCell.height, 0, 60, true);
		dialogSprite.draw(g);
		int tx = dialogCell.x + 8;
		int ty = dialogCell.y + 6;
		WrappedText lines = pageCache.current();
		TextPainter textPainter = screen.textPainter;
		// Lines are replaced and fully revealed only when the page object changes, so each new
		// page appears whole.
		if (textPainter.getLines() != lines) {
			textPainter.setLines(lines);
			textPainter.revealAll();
		}
		textPainter.paint(g, tx, ty, 20);
		screen.drawButtons(g, (byte) 1, (byte) 3);
		screen.drawButtons(g, (byte) 2, (byte) 2);
	}

	private void drawName(Graphics g, int x, int y) {
		nameSprite.setCol(x);
		nameSprite.setRow(y);
		Rect cell = nameSprite.createCellFor(0);
		g.setColor(0);
		cell.drawAt(g, 0, 0);
		nameSprite.draw(g);
	}

	/**
	 * Moves from the screen's right edge (screenWidth) to baseX. One update runs at once, before
	 * the next tick.
	 */
	private void startSlide() {
		int p1 = GameCanvas.screenWidth;
		int p2 = baseX;
		int p3 = -50;
		int p4 = -30;
		mover.reset(2);
		mover.enqueue(p1, p2, p3, p4);
		mover.start();
		mover.update();
		state = STATE_SHOW;
	}

	/**
	 * Moves from baseX to -sizeX - 50, so a 240 px box ends at -290, fully off screen. Unlike the
	 * slide-in, no update runs here.
	 */
	private void startDrop() {
		int p1 = baseX;
		int p2 = -sizeX - 50;
		int p3 = -50;
		int p4 = -30;
		mover.reset(2);
		mover.enqueue(p1, p2, p3, p4);
		mover.start();
		state = STATE_HIDE;
	}

	private void beginWait() {
		state = STATE_WAIT;
	}

	/**
	 * Clears the pager once the box is gone; isActive then returns false.
	 */
	private void finish() {
		pageCache.clear();
		state = STATE_STANDBY;
	}

}
