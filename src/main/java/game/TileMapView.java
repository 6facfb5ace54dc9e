package game;

import app.game.TileSheet;
import app.tilemap.MapRenderer;
import app.tilemap.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 *
 * 瓦片地图
 *
 */
public class TileMapView extends TileMap {


    /**
     * 渲染器
     */
    private MapRenderer painter;

    public TileMapView(int tw, int th) {
        super(tw,th);
    }

    /**
     * 设置瓦片数据
     *
     * @param bmp TileSheet Image, 瓦片序列
     * @param mapId short[][] Tile Id , 瓦片Id
     */
    public void setTiles(TileSheet bmp, short[][] mapId) {
        // tiles is indexed [column][row], so the outer length is the width, and mapId needs at
        // least one column. For example, 20 columns of 15 rows with 16-pixel cells give a 320 by
        // 240 map, and the viewport covers all of it.
        sprites = bmp;
        tiles = mapId;

        int mapWidth = tiles.length;
        int mapHeight = tiles[0].length;
        setGridSize(mapWidth, mapHeight);

        int wPixels = mapWidth * cellWidth;
        int hPixels = mapHeight * cellHeight;
        setPixelSize(wPixels, hPixels);

        setViewport(0, 0, wPixels, hPixels);
    }

    /**
     * 设置绘制器
     *
     * @param pi 绘制器
     */
    public void setPainter(MapRenderer pi) {
        painter = pi;
    }

    /**
     * release
     */
    public void release() {
        if (painter != null) painter.invalidate();
    }

    /**
     * 绘制
     */
    public void draw(Graphics g) {
        // A set painter replaces the default drawing entirely.
        if (painter != null) painter.paint(g, this);
        else super.draw(g);
    }

    /**
     * 方向标志
     *
     * @param mx the column coordinate of the tile.
     * @param my the row coordinate of the tile.
     */
    public int getTileFlags(int mx, int my, int flags) {
        // Returns the single bit that belongs to this tile's type, or 0 if flags does not request
        // that bit. Types 6 and 7 map to 0x80 and 0x40, the reverse of their order.
        int type = getTileType(mx, my);
        if ((flags & 0x01) != 0 && type == 0) return 0x01;
        if ((flags & 0x02) != 0 && type == 1) return 0x02;
        if ((flags & 0x04) != 0 && type == 2) return 0x04;
        if ((flags & 0x10) != 0 && type == 4) return 0x10;
        if ((flags & 0x20) != 0 && type == 5) return 0x20;
        if ((flags & 0x08) != 0 && type == 3) return 0x08;
        if ((flags & 0x40) != 0 && type == 7) return 0x40;
        if ((flags & 0x80) != 0 && type == 6) return 0x80;
        return 0;
    }
}
