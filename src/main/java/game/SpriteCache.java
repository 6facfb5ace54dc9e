/*
 * Loads sprite resources once from the /r10 package and serves them by sprite id from a static
 * table. loadAll fills it, clear empties it so the next loadAll reloads, and the getters return
 * null for anything not loaded.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.game.Bitmap;
import app.game.MediaResource;
import app.game.ResourceLoader;
import app.game.SpriteSheet;

public class SpriteCache {
	// Each sprite id owns three keys: image (id*3), sprite sheet (id*3+1), bitmap (id*3+2)
	private static Hashtable loadedSprites;
	private static boolean loaded = false;
	static {
		loadedSprites = new Hashtable();
	}

	public static void loadAll() {
		if (loaded) {
			return;
		}
		int sprite_ids[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12 };

		// Id 11 is included only when extraEnemyEnabled is set at load time; changing it later has
		// no effect until clear.
		if (GameManager.getInstance().extraEnemyEnabled)
			sprite_ids = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

		loadSprites(sprite_ids);
		loaded = true;
	}

	public static void clear() {
		loadedSprites.clear();
		loaded = false;
	}

	public static Image getImage(int id) {
		Integer boxedId = new Integer(id * 3 + 0);
		return (Image) loadedSprites.get(boxedId);
	}

	public static Bitmap getMeta(int id) {
		Integer boxedId = new Integer(id * 3 + 2);
		return (Bitmap) loadedSprites.get(boxedId);
	}

	public static SpriteSheet getSprite(int id) {
		Integer boxedId = new Integer(id * 3 + 1);
		return (SpriteSheet) loadedSprites.get(boxedId);
	}

	private static void loadSprites(int ids[]) {
		ResourceLoader loader = new ResourceLoader("/r" + 10, false);
		Image image = null;
		Bitmap tileSet = null;
		SpriteSheet spriteSheet = null;
		Integer boxedId = null;
		int count = ids.length;
		// Image paths fill the first half and sprite paths the second, so ids {1, 2} give e1.png,
		// e2.png, e1.sprite, e2.sprite, and file i pairs with file i + count.
		String paths[] = new String[count << 1];

		for (int i = 0; i < count; i++) {
			paths[i] = "e" + ids[i] + ".png";
			paths[i + count] = "e" + ids[i] + ".sprite";
		}

		MediaResource loadedFiles[] = loader.loadAll(paths);
		for (int i = 0; i < count; i++) {
			image = loadedFiles[i].toImage();
			boxedId = new Integer(ids[i] * 3 + 0);
			loadedSprites.put(boxedId, image);
			// Only ids 2 and 3 get a bitmap, so getMeta returns null for every other id.
			if ((ids[i] == 2) || (ids[i] == 3)) {
				tileSet = loadedFiles[i].toTileSet();
				boxedId = new Integer(ids[i] * 3 + 2);
				loadedSprites.put(boxedId, tileSet);
			}
			spriteSheet = new SpriteSheet(loadedFiles[i + count]);
			boxedId = new Integer(ids[i] * 3 + 1);
			loadedSprites.put(boxedId, spriteSheet);
		}
	}
}
