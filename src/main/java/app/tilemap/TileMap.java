/*
 * A tile grid backed by a short[col][row] array and a TileSheet. Each cell packs the tile number
 * plus one in the high byte (0 meaning empty), a transform code in bits 4 to 7, and a type in the
 * low four bits. loadTiles reads layered grids from a resource and rewrites each value into this
 * layout through the decode helpers.
 */
package app.tilemap;

import app.game.MediaResource;
import app.game.TileSheet;
import app.game.Utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TileMap extends TileGrid {

   protected TileSheet sprites;

   protected short[][]  tiles;

   private int cellValue,
               tileIndex,
               transform;

   public TileMap(int cellWidth, int cellHeight) {
      setCellSize(cellWidth, cellHeight);
      }

   /**
    * tiles must have at least one column, and the first column's length is taken as the row count.
    */
   public void setTiles(TileSheet sprites, short[][] tiles) {
      this.sprites = sprites;
      this.tiles = tiles;
      int cols = tiles.length,
          rows = tiles[0].length;
      setGridSize(cols, rows);
      setPixelSize(cellWidth * cols, cellHeight * rows);
      }

   public void clearTiles() {
      sprites = null;
      tiles = null;
      }

   protected void drawCell(Graphics g, int col, int row, int paintX, int paintY) {
      if(!isInBounds(col, row)) return;
      // Masking undoes the sign extension of the short, so the high byte reads 0..255.
      cellValue = tiles[col][row] & 0xFFFF;
      tileIndex = (cellValue >>> 8);
      if(tileIndex == 0) return;
      tileIndex--;
      transform = (cellValue >>> 4) & 0xF;
      sprites.drawCell(g, tileIndex, transform, paintX, paintY, (Graphics.LEFT | Graphics.TOP));
      }

   public int getTileType(int col, int row) {
      if(isInBounds(col, row)) return tiles[col][row] & 0xF;
      return 0;
      }

   private boolean isInBounds(int col, int row) {
      if(col < 0 || row < 0 || col >= cols || row >= rows) return false;
      return true;
      }

   // Static tile loading
   public static short[][][] loadTiles(MediaResource res) {
      // The data is three ints (cols, rows, layers) followed by one short per cell, layer by layer
      // and column by column. On an IOException it logs and returns null if the header failed, or
      // a partly filled array otherwise.
      short[][][] tiles = null;

      try {
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(res.getData()));
      	 int cols   = stream.readInt(),
             rows   = stream.readInt(),
             layers = stream.readInt();
      	 tiles    = new short[layers][cols][rows];
      	 short id, out;
      	 for(int l = 0; l < layers; l++)
      	    for(int col = 0; col < cols; col++)
      	       for(int row = 0; row < rows; row++) {
  	              id  = stream.readShort();
  	              out = (short)(decodeTileHigh(id) + decodeTileLow(id) + decodeTransform(id));
     	          tiles[l][col][row] = out;
     	          }
      	 stream.close();
      	 stream = null;
         } catch(IOException ioe) { Utils.logException(ioe); }

      return tiles;
      }

	/**
	 * A low nibble of 0 stays 0, and any other value has 7 subtracted, so 9 becomes 2.
	 */
	private static final short decodeTileLow(short s) {
	   int tile =  s & 0xF;
   	   return (short)(tile == 0 ? 0 : tile - 7);
	   }
	private static final short decodeTileHigh(short s) {
	   return (short)(((s>>>8) & 0xFF) << 8);
	   }

   /**
    * Maps file codes 0 to 5 to 0, 2, 1, 6, 3 and 5, maps anything else to 0, and shifts the result
    * back into bits 4 to 7.
    */
   private static final short decodeTransform(short s) {
	   short tile = (short)((s >>> 4) & 0xF),
	         out  = 0;
  	   switch(tile) {
		case 0:  out = 0;  break;
		case 1:  out = 2;  break;
		case 2:  out = 1;  break;
		case 3:  out = 6;  break;
		case 4:  out = 3;  break;
		case 5:  out = 5;  break;
		default: out = 0;
		}

  	   return (short)((out) << 4);
	   }
   }
