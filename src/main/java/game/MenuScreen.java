/*
 * Runs the start-up sequence and, through the second constructor, a chain of exit dialogs, as one
 * state machine driven by the byte field state. The caller is expected to call updateState for
 * keys and timing and paintState for drawing; in the LOGO state, paintState also does the timed
 * step forward. The start-up path goes LOGO, then LOGO_BUTTONS in full mode where a key chooses
 * sound, then CHARACTERS, which plays frameTable row by row, then COMPLETE, which restores
 * GameCanvas.frameDelay and drops the images. Images are loaded lazily and only once, each group
 * guarded by a flag, and one shared timer paces every timed step.
 */
package game;

import app.game.Draw;
import app.game.GameCanvas;
import app.game.MediaResource;
import app.game.Platform;
import app.game.Rect;
import app.game.ResourceLoader;
import app.input.KeyMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MenuScreen {

	/**
	 * 角色动画的帧间隔(毫秒).
	 */
	private static short logoSize = 40;

	/**
	 * 进入角色动画前的帧间隔.
	 */
	private int savedFrameDelay;
	/**
	 * When set, the button, line and hint images are loaded and LOGO_BUTTONS is shown.
	 * computeLayout needs those images.
	 */
	private boolean fullMode;
	
	// 用于切换渲染的各种状态.
	private static final byte LOGO = 0x01;
	private static final byte LOGO_BUTTONS = 0x02;
	private static final byte CHARACTERS = 0x03;
	private static final byte EXIT_DIALOG = 0x05;
	private static final byte COMPLETE = 0x04;
	private static final byte CONFIRM = 0x06;
	private static final byte QUIT_DIALOG = 0x07;

	/**
	 * 播放的声音
	 */
	private Player player;
	/**
	 * timeElapsed owns these three fields, so only one countdown can run at a time.
	 */
	private boolean timerStarted = false;
	private long startTime;
	private int delay;
	/**
	 * This is the current frameTable row. Once it reaches frameTable.length, the animation ends.
	 */
	private int charIndex = 0;
	
	private byte state;
	public boolean soundOn = false;
	
	/**
	 * 角色动画的显示区域.
	 */
	private Rect layoutBounds;
	
	/**
	 * 加载的各种图片.(仅加载一次)
	 */
	private boolean logoLoaded;
	private boolean backgroundLoaded;
	private Image logoImage;
	private Image yesImage, noImage, yesNoImage;
	private Image lineImage;		// line
	private Image logo51Image, logo52Image;
	private Image bgImage;			
	private Image[] logoImages;
	
	// 各种边距
	private int sideMargin = 2;		// 左右边距
	private int bottomMargin = 2;
	private int gapA = 4;
	private int gapB = 4;
	private int logoY;				// 提示图片的底边
	private int lineY;				// 分隔线的底边
	private int buttonsY;			// 按钮的底边
	private int logoOffsetY;
	
	private short[] xOffsets = {16, 14, 5, 1, -3, -2, 2};
	/**
	 * Each frameTable row holds (image, offset) for the left, middle and right slots, then a
	 * display time in ms at column 6. Image -1 hides the slot. Image 5 picks its picture from the
	 * offset, and any other image index draws logoImages[index] shifted down by the offset. The
	 * table has 34 rows, so the whole animation lasts at least 500 + 32*40 + 1000 = 2780 ms. Only
	 * columns 0 to 6 are read.
	 */
	private short[] yOffsets = {18, 15, -2, 0};
	// 每行: 三个角色的(图片序号, 偏移), 然后是显示时间
	private short[][] frameTable = {
				{2, xOffsets[6], 0, xOffsets[6], 1, xOffsets[6], 500}, 
				{2, xOffsets[2], 0, xOffsets[2], 1, xOffsets[2], logoSize},
				{2, xOffsets[1], 0, xOffsets[1], 1, xOffsets[1], logoSize},
				{2, xOffsets[0], 0, xOffsets[0], 1, xOffsets[0], logoSize, 0x02},
				{-1, yOffsets[0], -1, yOffsets[0], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[1], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[2], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[3], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[0], -1, yOffsets[0], logoSize},
				{-1, yOffsets[0], 5, yOffsets[1], 5, yOffsets[0], logoSize, 0x01},
				{-1, yOffsets[0], 5, yOffsets[2], 5, yOffsets[1], logoSize},
				{5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], logoSize},
				{5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], logoSize},
				{5, yOffsets[2], 5, yOffsets[1], 5, yOffsets[0], logoSize},
				{5, yOffsets[3], 5, yOffsets[2], 5, yOffsets[1], logoSize},
				{5, yOffsets[0], 5, yOffsets[3], 5, yOffsets[2], logoSize},
				{5, yOffsets[1], 5, yOffsets[0], 5, yOffsets[3], logoSize},
				{5, yOffsets[2], 2, xOffsets[0], 5, yOffsets[0], logoSize},
				{5, yOffsets[3], 2, xOffsets[1], 5, yOffsets[1], logoSize},
				{5, yOffsets[0], 2, xOffsets[2], 5, yOffsets[2], logoSize},
				{5, yOffsets[1], 2, xOffsets[3], 5, yOffsets[3], logoSize},
				{5, yOffsets[2], 2, xOffsets[4], 5, yOffsets[0], logoSize},
				{5, yOffsets[3], 2, xOffsets[5], 5, yOffsets[1], logoSize},
				{3, xOffsets[0], 2, xOffsets[6], 5, yOffsets[2], logoSize},
				{3, xOffsets[1], 2, xOffsets[6], 5, yOffsets[3], logoSize},
				{3, xOffsets[2], 2, xOffsets[6], 5, yOffsets[0], logoSize},
				{3, xOffsets[3], 2, xOffsets[6], 5, yOffsets[1], logoSize},
				{3, xOffsets[4], 2, xOffsets[6], 5, yOffsets[2], logoSize},
				{3, xOffsets[5], 2, xOffsets[6], 5, yOffsets[3], logoSize},

				{3, xOffsets[6], 2, xOffsets[6], 4, xOffsets[0], logoSize},
				{3, xOffsets[6], 2, xOffsets[6], 4, xOffsets[1], logoSize},
				{3, xOffsets[6], 2, xOffsets[6], 4, xOffsets[2], logoSize},
				{3, xOffsets[6], 2, xOffsets[6], 4, xOffsets[6], 1000},
	};
	
	/**
	 * 退出提示
	 */
	private static final String[] exitTexts = { "你确定要访问", "游戏频道", "并退出游戏吗？"};
	/**
	 * Text lines are drawn one under another, centred inside clipBounds.
	 */
	private static final String[] exitConfirmTexts = { "确认退出" };
	private static final String[] moreGamesTexts = { "更多精彩游戏", "尽在游戏频道", "wap.portal.example" };
	
	/**
	 * This is the area in which drawTextList centres the dialog text. Only setBounds assigns it,
	 * which the exit constructor calls.
	 */
	public Rect clipBounds;
	/**
	 * Loaded by loadLastImage. Each dialog draws it only when it is non-null.
	 */
	private Image lastImage;
	
	///////////////////////////////////////////////////////////////////////////

	public MenuScreen(boolean fullMode) {
		// loadLogoImages must run before computeLayout, because in full mode computeLayout reads
		// the heights of noImage, lineImage and yesNoImage.
		this.fullMode = fullMode;
		loadLogoImages();
		layoutCharacters();
		computeLayout();
		setState(LOGO);
	}

	/**
	 * 根据屏幕类型计算角色动画的区域.
	 */
	private void layoutCharacters() {
		// The rectangle is always W1 by H1 (156 by 112). The other constants only place its
		// corner. In the default case on a 240x320 screen, x = (240-156)>>1 = 42 and y =
		// (320-112)>>1 = 104.
		final int X1 = 26, Y1 = 36, W1 = 104+52, H1 = 76+36;
		final int X2 = 9, Y2 = 58, W2 = 46+42, H2 = 52+58;
		final int X3 = 42, Y3 = 95, W3 = 38+82, H3 = 20+140;
		final int X4 = 82, Y4 = 58;
		
		int x, y;
		switch(GameCanvas.resolutionIndex) {
			case 4:
			case 5:
			case 6:
			case 7:
			case 9:
			{
				x = X2 + GameCanvas.centerX - W2;
				y = Y2 + GameCanvas.centerY - H2;
				break;
			}
			case 8:
			{
				x = X1 + GameCanvas.centerX - 104;
				y = Y1 + GameCanvas.centerY - 104;
				break;
			}
			case 10:
			case 11:
			case 13:
			{
				x = X3 + GameCanvas.centerX - W3;
				y = Y3 + GameCanvas.centerY - H3;
				break;
			}
			case 12:
			{
				x = X4 + GameCanvas.centerX - 160;
				y = Y4 + GameCanvas.centerY - 120;
				break;
			}
			
			default:
			{
				x = (GameCanvas.screenWidth - W1) >> 1;
				y = (GameCanvas.screenHeight - H1) >> 1;
				break;
			}
		}
		
		// Every branch gives the same size; only the top-left corner depends on the resolution.
		layoutBounds = new Rect(x, y, W1, H1);
	}
	
	/**
	 * 加载Logo及按钮图片(只加载一次).
	 */
	private void loadLogoImages() {
		if (!logoLoaded) {
			final String BMP_BASE = "/r0";
			ResourceLoader loader = new ResourceLoader(BMP_BASE, false);
			MediaResource startRes = null;
			MediaResource[] numberRes = null;
			
			// Only full mode loads the button, line and hint images that computeLayout and
			// drawButtonBar draw from.
			if (fullMode) {
				final String[] startNames = {
						"gameLogo.png", "yes.png", "no.png", "yesorno.png", "line.png"
				};
				MediaResource[] startRes1 = loader.loadAll(startNames);
				logoImage = startRes1[0].toImage();					// Logo
				yesImage  = startRes1[1].toImage();					// "是" 按钮
				noImage   = startRes1[2].toImage();					// "否" 按钮
				yesNoImage= startRes1[3].toImage();					// "确定取消" 按钮
				lineImage = startRes1[4].toImage();					// 面板分隔线
			} else {
				final String[] startNames = {
						"gameLogo.png"
				};
				MediaResource[] startRes1 = loader.loadAll(startNames);
				logoImage = startRes1[0].toImage();					// Logo
			}
			logoLoaded = true;
		}
	}
	
	/**
	 * 加载角色动画用到的背景及Logo图片(只加载一次).
	 */
	private void loadBackgroundImages() {
		if (!backgroundLoaded) {
			final String BMP_BASE = "/r0";
			ResourceLoader loader = new ResourceLoader(BMP_BASE, false);
			MediaResource[] startRes = null;
		
			final String logoNames[] = new String[6];
			logoImages = new Image[6];
			// This builds the names logo0.png through logo5.png, so the frameTable image numbers 0
			// to 5 index straight into logoImages.
			for (int i = 0; i < logoNames.length; i++) {
				logoNames[i] = "logo" + i + ".png";
			}
			MediaResource[] logos = loader.loadAll(logoNames);
			for (int i = 0; i < logos.length; i++) {
				logoImages[i] = logos[i].toImage();
			}
			final String[] bgImgArray = {
				"bg.png", "logo51.png", "logo52.png"
			};
			MediaResource[] menu_bg_img = loader.loadAll(bgImgArray);
			bgImage = menu_bg_img[0].toImage();
			logo51Image = menu_bg_img[1].toImage();
			logo52Image = menu_bg_img[2].toImage();
			
			// Because of the loaded guard, this runs only once, so a later call cannot overwrite
			// the saved delay with the animation delay.
			saveFrameDelay();
			backgroundLoaded = true;
		}
	}

	/**
	 * 释放开始动画用到的所有Logo图片, 并关闭声音.
	 */
	public void releaseLogoImages() {
		// The button, line and hint images are kept. Only the start-up logo, the background and
		// the animation images are dropped.
		logoImage = null;

		bgImage = null;
		logoImages = null;
		logo51Image = logo52Image = null;
		
		if (player != null) {
			player.close();
			// Setting player to null makes later playSound calls do nothing.
			player = null;
		}
	}
	
	/**
	 * 加载背景音乐
	 */
	private void startSound() {
		// Any exception is only printed. player then keeps whatever was assigned before the
		// failure, which may be null.
		try {
			final String SND_BASE = "/r0";
			ResourceLoader loader = new ResourceLoader(SND_BASE, false);
			MediaResource bg = loader.load("sound.mid");
			player = bg.createMidiPlayer();
			// Under MIDP media, realizing and prefetching first moves the player toward the
			// PREFETCHED state before playSound starts it.
			player.realize();
			player.prefetch();
			
			VolumeControl ctrl = (VolumeControl)((Controllable)player).getControl("VolumeControl");
			// The VolumeControl level runs from 0 to 100.
			if (ctrl != null) ctrl.setLevel(60);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Plays the sound.
	 */
	public void playSound() {
		try {
			if (player != null) player.start();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Saves the current frame delay and switches to the animation's.
	 */
	private void saveFrameDelay() {
		savedFrameDelay = GameCanvas.frameDelay;
		GameCanvas.frameDelay = logoSize;
	}

	/**
	 * Restores the saved frame delay.
	 */
	private void restoreFrameDelay() {
		GameCanvas.frameDelay = savedFrameDelay;
	}
	
	/**
	 * 第一次调用时开始计时, 之后计时满diff毫秒时返回true.
	 */
	private boolean timeElapsed(int diff) {
		// The first call arms the timer with diff and returns false. Later calls ignore their own
		// diff until the stored delay has passed, then return true once and disarm. For example,
		// timeElapsed(1500) called at t=0 arms the timer, returns false at t=1499 and returns true
		// at t=1500.
		if (!timerStarted) {
			startTime = System.currentTimeMillis();
			delay = diff;
			timerStarted = true;
			return false;
		}
		if (System.currentTimeMillis() - startTime >= delay) {
			timerStarted = false;
			return true;
		}
		return false;
	}
	
	/**
	* Draws the logo image centred in the space above the button bar.
	*/
	private void drawLogo(Graphics g) {
		int width = 0;
		// Since width is 0, the height is just the logo height.
		int height = logoImage.getHeight() + width;

		// The logo is centred vertically in the screen minus logoOffsetY. With a 320 px screen, no
		// offset and a 100 px logo, y1 = 220 and the top of the logo is drawn at 110.
		int y1 = (GameCanvas.screenHeight - logoOffsetY - height - 0);
		g.drawImage(logoImage, GameCanvas.centerX, y1 / 2, 
				Graphics.HCENTER | Graphics.TOP);
	}
	
	/**
	 * 设置菜单状态.
	 */
	public void setState(byte state) {
		// Only the assignment has an effect; none of the cases does any further work.
		this.state = state;
		switch(this.state) {
			case LOGO:
				return;
			case LOGO_BUTTONS:
				break;
			case CHARACTERS:
				break;
			case COMPLETE:
				break;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////

	/**
	 * 根据状态更新数据.
	 */
	public void updateState() {
		// LOGO and COMPLETE do nothing here. LOGO is timed from paintState instead.
		switch(state) {
			case LOGO_BUTTONS:
				chooseSound();
				break;
			case CHARACTERS:
				advanceCharacters();
				break;
			case EXIT_DIALOG:
				handleExitDialog();
				break;
			case CONFIRM:
				handleExitCheck();
				break;
			case QUIT_DIALOG:
				handleQuitDialog();
				break;
		}
	}

	/**
	 * paint状态
	 *
	 * @param g Graphics
	 */
	public void paintState(Graphics g) {
		switch(state) {
			case LOGO:			// 显示Logo
				paintLogoScreen(g);
				// The step forward happens after the paint, so the new state is first drawn on the
				// next frame.
				waitThenAdvance();
				break;
			case LOGO_BUTTONS:			// 显示Logo及按钮
				paintButtons(g);
				break;
			case CHARACTERS:				// 角色动画
				paintCharacters(g);
				break;
			case EXIT_DIALOG:
				paintExitDialog(g);
				break;
			case CONFIRM:
				paintNoYesDialog(g);
				break;
			case QUIT_DIALOG:
				paintQuitDialog(g);
				break;
		}
	}
	
	///////////////////////////////

	/**
	 * 显示Logo 1.5秒后切换到下一状态.
	 */
	private void waitThenAdvance() {
		if (timeElapsed(1500)) {
			if (fullMode) setState(LOGO_BUTTONS);
			else {
				// The background images are loaded here because this path skips LOGO_BUTTONS, and
				// sound is never started on it.
				loadBackgroundImages();
				setState(CHARACTERS);
			}
		}
	}
	
	private void paintLogoScreen(Graphics g) {
		Draw.clearToBlack(g);
		drawLogo(g);
	}
	
	/**
	 * 根据按键选择是否播放声音, 然后进入角色动画.
	 */
	private void chooseSound() {
		// A live press or GameScreen's isIgnoredKey for the same key takes the same branch. If
		// neither key is pressed, the state stays as it is.
		if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5) 
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
			soundOn = true;
			loadBackgroundImages();
			startSound();
			playSound();
			setState(CHARACTERS);
		} else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
			soundOn = false;
			loadBackgroundImages();
			setState(CHARACTERS);
		}
	}
	
	private void paintButtons(Graphics g) {
		Draw.clearToBlack(g);
		drawLogo(g);
		
		drawButtonBar(g);
	}

	private void computeLayout() {
		if (fullMode) {
			// The bar is stacked from the bottom up. With a 320 px screen, a 20 px noImage, a 2 px
			// line and a 16 px yesNoImage: buttonsY = 318, lineY = 294, logoY = 288 and
			// logoOffsetY = 320 - 288 + 16 = 48, which is the space drawLogo keeps free.
			buttonsY = GameCanvas.screenHeight - bottomMargin;
			lineY = buttonsY - noImage.getHeight() - gapA;
			logoY = lineY - lineImage.getHeight() - gapB;
			logoOffsetY = GameCanvas.screenHeight - logoY + yesNoImage.getHeight();
		} else logoOffsetY = 0;
	}
	
	/**
	 * 画底部的按钮、分隔线和提示图片.
	 *
	 * @param g Graphics
	 */
	private void drawButtonBar(Graphics g) {
		final int x3 = sideMargin;
		final int x4 = GameCanvas.screenWidth - sideMargin;
		// While paused, the yes and no images swap sides.
		if (GameCanvas.paused) {	// 左右互换
			g.drawImage(yesImage, x4, buttonsY, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawImage(noImage, x3, buttonsY, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawImage(yesImage, x3, buttonsY, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(noImage, x4, buttonsY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		
		// The line is tiled until its left edge would reach the screen width, so the last tile may
		// overhang. A 50 px tile on a 240 px screen gives 5 tiles at x = 0 to 200.
		for(int i = 0; i * lineImage.getWidth() < GameCanvas.screenWidth; i++) {
			g.drawImage(lineImage, i * lineImage.getWidth(),
						lineY, Graphics.BOTTOM | Graphics.LEFT);
		}

		g.drawImage(yesNoImage, GameCanvas.centerX, logoY,
				Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/**
	 * Update the character movements.
	 *
	 */
	private void advanceCharacters() {
		// Column 6 of the current row is that row's display time.
		if (timeElapsed(frameTable[charIndex][6])) {
			charIndex++;
		}
		// This is checked right after the increment, so the state becomes COMPLETE before any
		// paint could index past the end of frameTable.
		if (charIndex >= frameTable.length) {
			setState(COMPLETE);
			// The delay is restored here because saveFrameDelay replaced it when the background
			// loaded.
			restoreFrameDelay();
			
			// 释放开始画面的图片
			releaseLogoImages();
		}
	}
	
	/**
	 * 绘制精灵角色的动画.
	 */
	private void paintCharacters(Graphics g) {
		Draw.clearToBlack(g);
		g.drawImage(bgImage, GameCanvas.centerX, GameCanvas.centerY,
				Graphics.HCENTER | Graphics.VCENTER);
		drawCharacterFrames(g);
	}

	/**
	 * Draws the current visible frames.
	 */
	private void drawCharacterFrames(Graphics g) {
		int offsetY = layoutBounds.getY();
		int draw_style = Graphics.HCENTER | Graphics.VCENTER;
		for (int i = 0; i < 3; i++) {
			// This centres slot i in one third of the width. With a width of 156, the slots sit at
			// 26, 78 and 130 px from the left edge.
			int charX = layoutBounds.getX() + layoutBounds.getWidth() / 6 +
					i * (layoutBounds.getWidth() / 3);
			if (frameTable[charIndex][i * 2] != -1) {		// -1: 不显示
				// For image 5, an offset of 18 draws logo51Image, 15 draws logoImages[5], -2 draws
				// logo52Image, and 0 draws nothing. None of these is shifted down.
				if (frameTable[charIndex][i * 2] == 5) {	// 5: 按偏移值选择图片
					int[] offsetX = {0, 0, 0};
					if (frameTable[charIndex][i * 2 + 1] == yOffsets[0])
						g.drawImage(logo51Image, charX + offsetX[i], offsetY, draw_style);
					else if (frameTable[charIndex][i * 2 + 1] == yOffsets[1])
						g.drawImage(logoImages[frameTable[charIndex][i * 2]], charX, offsetY, draw_style);
					else if (frameTable[charIndex][i * 2 + 1] == yOffsets[2])
						g.drawImage(logo52Image, charX + offsetX[i], offsetY, draw_style);
				} else {
					// For every image other than 5, the offset is a downward shift from the top of
					// the rectangle.
					g.drawImage(logoImages[frameTable[charIndex][i * 2]], charX,
						frameTable[charIndex][i * 2 + 1] + offsetY, draw_style);
				}
			}
		}
	}

	/**
	 * 判断开始画面是否已结束.
	 */
	public boolean isFinished() {
		if (state == COMPLETE) return true;
		else return false;
	}

	/**
	 * 打开游戏频道的链接.
	 */
	private void openUrl() {
		String url = "http://portal.example/gamecms/go/jpgd";
		if (url != null)
			Platform.getInstance().requestUrl(GameMidlet.getInstance(), url);
	}

	/**
	 * 一行一行画, 水平居中.
	 * @param g
	 * @param lines
	 * @param bounds
	 * @param iFontHeight
	 * @param interval 行距
	 */
	public static void drawCenteredLines(Graphics g, String[] lines, Rect bounds,
			int iFontHeight, int interval) {
		int len = lines.length;

		int lineHeight = iFontHeight + interval;
		// Shift binds looser than subtraction, so the whole gap is halved. With a height of 100, a
		// 12 px font, an interval of 2 and 3 lines, the block is 14*3 - 2 = 40 and the offset is
		// (100 - 40) >> 1 = 30.
		int offsetY = bounds.height - ((lineHeight * len) - interval) >> 1;

		int xPos = bounds.getCenterX();	// 文字中心x
		int yPos = bounds.y + offsetY;					// 文字起始位置y
		for (int i = 0; i < len; i++) {
			Draw.drawText(g, lines[i], xPos, yPos, Graphics.HCENTER | Graphics.TOP);
			yPos += lineHeight;
		}
	}
	
	private void drawTextList(Graphics g, String[] texts) {
		int lineHeight = GameCanvas.fontHeight;
		int interval = 2;
		// Mode 2 is used with the text and shadow colours, and mode 0 is set again afterwards so
		// later Draw text does not keep this mode.
		Draw.setMode(2);
		Draw.setColor(0xF0F038);
		Draw.setShadowColor(0x803828);
		drawCenteredLines(g, texts, clipBounds, lineHeight, interval);
		Draw.setMode(0);	// 恢复模式
	}

	public void setBounds(Rect newClipBounds) {
		clipBounds = new Rect(newClipBounds);
	}
	
	public void loadLastImage() {
		// Loads only while lastImage is null. After releaseLastImage, the next call reads it
		// again.
		if (lastImage == null) {
			final String BMP_BASE = "/r0";
			ResourceLoader loader = new ResourceLoader(BMP_BASE, false);
			MediaResource startRes = null;
			lastImage = loader.load("last.png").toImage();
		}
	}

	public void releaseLastImage() {
		lastImage = null;
	}
	
	private void drawLastImage(Graphics g) {
		if (lastImage != null) {
			g.drawImage(lastImage, GameCanvas.centerX, GameCanvas.centerY,
					Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	public MenuScreen(Rect clipBounds) {
		// This builds a screen for the exit dialogs only: it sets the text area and starts in
		// EXIT_DIALOG, without loading any start-up images or computing the layout.
		setBounds(clipBounds);
		setState(EXIT_DIALOG);
	}

	public void openLink() {
		openUrl();
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * 访问游戏频道确认界面的按键处理.
	 */
	private void handleExitDialog() {
		// Fire opens the link and leaves the state unchanged. The paired key returns to the menu.
		if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
			openLink();
		} else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR) ||
				GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
			GameScreen.getInstance().goToMenu();
		}
	}
	
	/**
	 * 绘制访问游戏频道确认界面.
	 *
	 * @param g
	 */
	private void paintExitDialog(Graphics g) {
		Draw.clearToBlack(g);
		drawLastImage(g);
		drawTextList(g, exitTexts);
		drawButtonPair(g, "确认", "返回");
	}

	/**
	 * 退出确认界面的按键处理.
	 */
	private void handleExitCheck() {
		// The live press is tested with KEY_FIRST_CUSTOM, while the isIgnoredKey test uses
		// FIRE_OR_KEY_5. The second branch passes two custom keys ORed into one mask.
		if (GameCanvas.keyHandler.isPressed(KeyMap.KEY_FIRST_CUSTOM)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
			GameScreen.getInstance().goToMenu();
		} else if (GameCanvas.keyHandler.isPressed(KeyMap.KEY_SECOND_CUSTOM | KeyMap.KEY_THIRD_CUSTOM)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
			setState(QUIT_DIALOG);
		}
	}
	
	/**
	 * 绘制退出确认界面.
	 *
	 * @param g
	 */
	private void paintNoYesDialog(Graphics g) {
		Draw.clearToBlack(g);
		drawTextList(g, exitConfirmTexts);
		drawButtonPair(g, "否", "是");
	}

	/**
	 * 更多游戏界面的按键处理.
	 */
	private void handleQuitDialog() {
		// Fire opens the link, and the paired key exits the game.
		if (GameCanvas.keyHandler.isPressed(KeyMap.FIRE_OR_KEY_5)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.FIRE_OR_KEY_5)) {
			openLink();
		} else if (GameCanvas.keyHandler.isPressed(KeyMap.CUSTOM_PAIR)
				|| GameScreen.getInstance().isIgnoredKey(KeyMap.CUSTOM_PAIR)) {
			GameScreen.getInstance().exitGame();
		}
	}
	
	/**
	 * 绘制更多游戏界面.
	 *
	 * @param g
	 */
	private void paintQuitDialog(Graphics g) {
		Draw.clearToBlack(g);
		drawLastImage(g);
		drawTextList(g, moreGamesTexts);
		drawButtonPair(g, "确认", "退出");
	}

	/**
	 * 画左右两个按钮的文字.
	 * @param g
	 */
	public void drawButtonPair(Graphics g, String str1, String str2) {
		int x1 = 0, x2 = 0, style1 = 0, style2 = 0;
		// When not paused, str1 is drawn at the left edge and str2 at the right; pausing swaps
		// them.
		if (GameCanvas.paused) {		// 左右互换
			x1 = 2;
			x2 = GameCanvas.screenWidth - 2;
			style1 = Graphics.BOTTOM | Graphics.LEFT;
			style2 = Graphics.BOTTOM | Graphics.RIGHT;
		} else {
			x1 = GameCanvas.screenWidth - 2;
			x2 = 2;
			style2 = Graphics.BOTTOM | Graphics.LEFT;
			style1 = Graphics.BOTTOM | Graphics.RIGHT;
		}

		// Both labels sit on a baseline 2 px above the bottom of the screen.
		int yLimit = GameCanvas.screenHeight - 2;
		Draw.drawTextOutline(g, str2, x1, yLimit, 0xF0F038, 0x803828, style1);
		Draw.drawTextOutline(g, str1, x2, yLimit, 0xF0F038, 0x803828, style2);
	}
}
