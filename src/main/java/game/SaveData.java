/*
 * Keeps saved game progress in memory and mirrors it to named record stores: option settings,
 * which stages are unlocked, per-stage records, six game records, player level, the last-played
 * stage and a flag saying one exists. Each save method serializes fields with a DataOutputStream
 * and hands the bytes to Utils.saveRecord. The matching load method reads them back in the same
 * order, and exceptions are printed, not rethrown. The arrays are static and sized from
 * GameManager's chapter and stage counts, so initRecords must run, through getInstance or
 * deleteAllRecords, before any level method. Public chapter and stage numbers are 1-based.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import app.game.Utils;

public class SaveData {
	private static SaveData instance = null;
	/**
	 * Indexed [chapter-1][stage-1], and each row is sized to its own chapter's stage count, so
	 * rows may differ in length.
	 */
	private static boolean levelOpened[][];
	private static SaveState levelRecords[][];
	private static SaveState[] gameRecords;
	public static byte optionLevel;
	public static boolean musicEnabled;
	public static boolean effectsEnabled;
	public short playerLevel;
	private boolean hasRecord;

	private SaveData() {
		SaveData.initRecords();
	}

	/**
	 * Discards all in-memory progress: every stage becomes locked and every record a fresh
	 * SaveState. getStageCount is given c + 1 because it takes a 1-based chapter number.
	 */
	public static void initRecords() {
		final GameManager controller = GameManager.getInstance();
		final int chapterCount = GameManager.getChapterCount();
		levelOpened = new boolean[chapterCount][];
		levelRecords = new SaveState[chapterCount][];
		final LayoutData player = controller.layouts[0];

		for (int c = 0; c < chapterCount; c++) {
			final int stageCount = GameManager.getStageCount(c + 1);
			levelOpened[c] = new boolean[stageCount];
			levelRecords[c] = new SaveState[stageCount];
			for (int s = 0; s < stageCount; s++) {
				levelRecords[c][s] = new SaveState();
			}
		}
		// The game-record count is fixed at six here, and getGameRecordCount and the gameRecord
		// stream layout both follow it.
		gameRecords = new SaveState[6];
		for (int i = 0; i < gameRecords.length; i++) {
			gameRecords[i] = new SaveState();
		}
	}

	public void syncPlayerLevel() {
		playerLevel = GameManager.getInstance().layouts[0].level;
	}

	public static SaveData getInstance() {
		if (instance == null) {
			instance = new SaveData();
		}
		return instance;
	}

	/**
	 * Defaults are set before reading, so a missing record keeps them all, and a record that ends
	 * early keeps defaults for the fields after the break.
	 */
	public static void loadOptions() {
		optionLevel = 60;
		musicEnabled = true;
		effectsEnabled = true;
		try {
			final byte[] b = Utils.loadRecord("option");
			if (b == null) {
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			optionLevel = dis.readByte();
			musicEnabled = dis.readBoolean();
			effectsEnabled = dis.readBoolean();
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static void saveOptions() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(optionLevel);
			dos.writeBoolean(musicEnabled);
			dos.writeBoolean(effectsEnabled);
			// The array already holds every byte, because DataOutputStream writes straight through
			// to its target stream, so closing afterwards loses nothing.
			Utils.saveRecord("option", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one boolean per stage, chapter by chapter, in the order saveLevelOpened writes them.
	 * If the record is shorter than the current stage counts, the read throws after filling the
	 * leading stages and leaves the rest as they were.
	 */
	public void loadLevelOpened() {
		try {
			final byte[] b = Utils.loadRecord("levelOpen");
			if (b == null) {
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < levelOpened.length; i++) {
				for (int j = 0; j < levelOpened[i].length; j++) {
					levelOpened[i][j] = dis.readBoolean();
				}
			}
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void saveLevelOpened() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < levelOpened.length; i++) {
				for (int j = 0; j < levelOpened[i].length; j++) {
					dos.writeBoolean(levelOpened[i][j]);
				}
			}
			Utils.saveRecord("levelOpen", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the store only when the stage was locked, so repeated calls on an open stage cost no
	 * save.
	 */
	public void unlockIfLocked(final int cid, final int sid) {
		if (!isStageOpened(cid, sid)) {
			unlockStage(cid, sid);
		}
	}

	public boolean isStageOpened(final int cid, final int sid) {
		return levelOpened[cid - 1][sid - 1];
	}

	/**
	 * True only when every stage in the chapter is open; a chapter with zero stages counts as
	 * opened.
	 */
	public boolean isChapterOpened(final int cid) {
		final int chapterIndex = cid - 1;
		final int total = levelOpened[chapterIndex].length;
		for (int i = 0; i < total; i++) {
			if (!levelOpened[chapterIndex][i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts the 1-based chapter number to the 0-based index that the private helpers expect.
	 */
	public void unlockChapter(final int cid) {
		unlockChapterStages(cid - 1);
		saveLevelOpened();
	}

	private void unlockChapterStages(final int chapterIndex) {
		final int total = levelOpened[chapterIndex].length;
		for (int i = 0; i < total; i++) {
			markStageOpened(chapterIndex, i);
		}
	}

	/**
	 * Both indices are 0-based here, unlike the public methods.
	 */
	private void markStageOpened(final int cid, final int sid) {
		levelOpened[cid][sid] = true;
	}

	/**
	 * Saves once after all chapters are marked, not once per stage.
	 */
	public void unlockAllStages() {
		final int total = levelOpened.length;
		for (int i = 0; i < total; i++) {
			unlockChapterStages(i);
		}
		saveLevelOpened();
	}

	public void unlockStage(final int cid, final int sid) {
		markStageOpened(cid - 1, sid - 1);
		saveLevelOpened();
	}

	/**
	 * The per-stage byte format belongs to SaveState.read and write, and this loop must walk
	 * stages in the same order as saveLevelRecords.
	 */
	public void loadLevelRecords() {
		try {
			final byte[] b = Utils.loadRecord("levelOver");
			if (b == null) {
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < levelRecords.length; i++) {
				for (int j = 0; j < levelRecords[i].length; j++) {
					levelRecords[i][j].read(dis);
				}
			}
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void saveLevelRecords() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < levelRecords.length; i++) {
				for (int j = 0; j < levelRecords[i].length; j++) {
					levelRecords[i][j].write(dos);
				}
			}

			Utils.saveRecord("levelOver", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public SaveState getLevelRecord(final int cid, final int sid) {
		return levelRecords[cid - 1][sid - 1];
	}

	/**
	 * Uses SaveState's readLegacy and writeLegacy pair, a different format from the level records,
	 * so the two methods must stay paired.
	 */
	public void loadGameRecords() {
		try {
			final byte[] b = Utils.loadRecord("gameRecord");
			if (b == null) {
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			for (int i = 0; i < gameRecords.length; i++) {
				gameRecords[i].readLegacy(dis);
			}
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void saveGameRecords() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			for (int i = 0; i < gameRecords.length; i++) {
				gameRecords[i].writeLegacy(dos);
			}

			Utils.saveRecord("gameRecord", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public SaveState getGameRecord(final int index) {
		return gameRecords[index];
	}

	public int getGameRecordCount() {
		return gameRecords.length;
	}

	/**
	 * Reads a single short, and a missing record leaves playerLevel unchanged.
	 */
	public void loadPlayerData() {
		try {
			final byte[] b = Utils.loadRecord("playerData");
			if (b == null) {
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			playerLevel = dis.readShort();
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no stored record, GameManager's last stage is reset and hasRecord is cleared. Otherwise
	 * GameManager.readLastStage parses the bytes, so their layout is defined by its
	 * writeLastStage.
	 */
	public void loadLastStage() {
		try {
			final byte[] b = Utils.loadRecord("lastStageRecord");
			if (b == null) {
				GameManager.getInstance().resetLastStage();
				hasRecord = false;
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			GameManager.getInstance().readLastStage(dis);
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void saveLastStage() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);
			GameManager.getInstance().writeLastStage(dos);
			Utils.saveRecord("lastStageRecord", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only the in-memory flag; saveHasRecord persists it.
	 */
	public void setHasRecord(final boolean has) {
		this.hasRecord = has;
	}

	public boolean getHasRecord() {
		return hasRecord;
	}

	public void loadHasRecord() {
		try {
			final byte[] b = Utils.loadRecord("hasRecord");
			if (b == null) {
				hasRecord = false;
				return;
			}
			final ByteArrayInputStream bais = new ByteArrayInputStream(b);
			final DataInputStream dis = new DataInputStream(bais);
			hasRecord = dis.readBoolean();
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void saveHasRecord() {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(hasRecord);
			Utils.saveRecord("hasRecord", baos.toByteArray());
			dos.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each store is deleted in its own try, so a missing store does not stop the remaining
	 * deletions. The "option" store is not listed, so settings survive. initRecords then relocks
	 * every stage in memory, but playerLevel and hasRecord on the instance keep their values.
	 */
	public static void deleteAllRecords() {
		final String[] names = { "playerData", "lastStageRecord", "hasRecord", "levelOver", "gameRecord", "levelOpen" };
		for (int i = 0; i < names.length; i++) {
			try {
				RecordStore.deleteRecordStore(names[i]);
			} catch (final Exception e) {
				// a store that was never written
			}
		}
		initRecords();
	}

}
