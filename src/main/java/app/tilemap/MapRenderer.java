/*
 * Caches the map in an off-screen image one tile larger than the view on each axis and uses it as
 * a ring buffer, with scrollX and scrollY as the wrap seam. paintAt builds the image on first use.
 * updateOffset then compares the tile indices of the new and old origin, and either paints only
 * the strips that scrolled in, through fillRegion into MapView.drawArea, or rebuilds everything
 * with redrawAll. paintWrapped copies the cache to the screen in up to four pieces so the seam is
 * hidden. invalidate only sets a flag that the next paintAt acts on.
 */
package app.tilemap;

import app.game.Draw;
import app.game.IntPoint;
import app.game.MathUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {

   private Image tileImage;

   private Graphics graphics;
   private int color,
               originX,     originY,
               pixelOffsetX,  pixelOffsetY,
               tileWidth,   tileHeight,
               scrollY,     scrollX,
               rowThreshold, colThreshold,
               viewWidth,   viewHeight;

   private boolean needsFullRedraw;

   private static boolean ready = false;

   public MapRenderer() { }

   /**
    * Keeps a seam in 0..maxSize with both ends allowed, and a seam at maxSize paints the same as
    * one at 0. An overshoot wraps only if the seam already sat on the bound it crosses: with
    * maxSize 192, 192 + 16 gives 16, but 176 + 32 returns 208 and calls invalidate, which
    * updateOffset checks right after.
    */
   private int wrapCoordinate(int scrollPos, int delta, int maxSize) {
      int next = scrollPos + delta;

      if(next > maxSize) {
         if((scrollPos + delta) - delta == maxSize) next -= maxSize; else invalidate();
         }
      else if(next < 0) {
         if((scrollPos + delta) - delta == 0) next += maxSize; else invalidate();
         }

      return next;
      }

   private void updateOffset(MapView map, int localX, int localY)
   {
      if (needsFullRedraw) {
         originX = localX;
         originY = localY;
         pixelOffsetX = MathUtil.modPositive(originX, tileWidth);
         pixelOffsetY = MathUtil.modPositive(originY, tileHeight);
         redrawAll(map);
         return;
      }

      if (originX == localX && originY == localY) {
         return;
      }

      // Whole-tile movement is measured from the previous origin, so these are read before the
      // fields change; motion inside one tile only shifts pixelOffsetX and pixelOffsetY.
      final int prevCq = MathUtil.divFloor(originX, tileWidth);
      final int prevRq = MathUtil.divFloor(originY, tileHeight);

      originX = localX;
      originY = localY;
      pixelOffsetX = MathUtil.modPositive(originX, tileWidth);
      pixelOffsetY = MathUtil.modPositive(originY, tileHeight);

      final int cq = MathUtil.divFloor(originX, tileWidth);
      final int rq = MathUtil.divFloor(originY, tileHeight);
      final int dx = cq - prevCq;
      final int dy = rq - prevRq;

      if (dx == 0 && dy == 0) {
         return;
      }

      // A jump of a full cache width or height leaves nothing in the cache that can be reused.
      if (MathUtil.abs(dx) >= colThreshold || MathUtil.abs(dy) >= rowThreshold) {
         redrawAll(map);
         return;
      }

      final int deltaX = dx * tileWidth;
      final int deltaY = dy * tileHeight;

      scrollX = wrapCoordinate(scrollX, deltaX, viewWidth);
      scrollY = wrapCoordinate(scrollY, deltaY, viewHeight);

      if (needsFullRedraw) {
         redrawAll(map);
         return;
      }

      // Scrolling right exposes a column at the view's right edge, which is written into the slot
      // just freed behind the seam. With 16-pixel tiles, viewWidth 192 and scrollX going from 0 to
      // 16, the column at view offset 176 lands in cache x 0..15. The column is split at scrollY
      // because the cache also wraps vertically.
      if (deltaX > 0) {
         final IntPoint p = toViewSpace(new IntPoint(viewWidth - deltaX, 0));
         int startX = p.x;
         int startY = p.y;
         int stripeWidth = deltaX;
         int stripeHeight = viewHeight - scrollY;
         int destX = scrollX - deltaX;
         int destY = scrollY;

         fillRegion(map, startX, startY, stripeWidth, stripeHeight, destX, destY);
         fillRegion(map,
               startX,
               startY + stripeHeight,
               stripeWidth,
               viewHeight - stripeHeight,
               destX,
               0);
      }
      else if (deltaX < 0) {
         // scrollX has already moved back, so the left-edge column goes at the new seam: scrollX 0
         // with delta -16 wraps to 176 and fills cache x 176..191.
         final IntPoint p = toViewSpace(new IntPoint(0, 0));
         int startX = p.x;
         int startY = p.y;
         int stripeWidth = -deltaX;
         int stripeHeight = viewHeight - scrollY;
         int destX = scrollX;
         int destY = scrollY;

         fillRegion(map, startX, startY, stripeWidth, stripeHeight, destX, destY);
         fillRegion(map,
               startX,
               startY + stripeHeight,
               stripeWidth,
               viewHeight - stripeHeight,
               destX,
               0);
      }

      // Rows mirror the column case and are split at scrollX; when both axes move, the corner
      // shared with the column just written is painted twice.
      if (deltaY > 0) {
         final IntPoint p = toViewSpace(new IntPoint(0, viewHeight - deltaY));
         int startX = p.x;
         int startY = p.y;
         int stripeWidth = viewWidth - scrollX;
         int stripeHeight = deltaY;
         int destX = scrollX;
         int destY = scrollY - deltaY;

         fillRegion(map, startX, startY, stripeWidth, stripeHeight, destX, destY);
         fillRegion(map,
               startX + stripeWidth,
               startY,
               viewWidth - stripeWidth,
               stripeHeight,
               0,
               destY);
      }
      else if (deltaY < 0) {
         final IntPoint p = toViewSpace(new IntPoint(0, 0));
         int startX = p.x;
         int startY = p.y;
         int stripeWidth = viewWidth - scrollX;
         int stripeHeight = -deltaY;
         int destX = scrollX;
         int destY = scrollY;

         fillRegion(map, startX, startY, stripeWidth, stripeHeight, destX, destY);
         fillRegion(map,
               startX + stripeWidth,
               startY,
               viewWidth - stripeWidth,
               stripeHeight,
               0,
               destY);
      }
   }

   public void paint(Graphics hGfx, MapView map) {
	   ScrollState mac = map.getCursor();
      	paintAt(hGfx, map, mac.getX(), mac.getY());
   	}

   public void paintAt(Graphics hGfx, MapView map, int localX, int localY) {
      ScrollState mac = map.getCursor();
      if (graphics == null) {
         // the buffer: whole tiles covering the view and one tile more each way
         tileWidth = map.toPixelX(1);
         tileHeight = map.toPixelY(1);
         // For example, a 170-pixel view with 16-pixel tiles gives (170 + 15) / 16 + 1 = 12
         // columns, so viewWidth is 192.
         colThreshold = (mac.getWidth() + tileWidth - 1) / tileWidth + 1;
         rowThreshold = (mac.getHeight() + tileHeight - 1) / tileHeight + 1;
         viewWidth = colThreshold * tileWidth;
         viewHeight = rowThreshold * tileHeight;
         tileImage = Image.createImage(viewWidth, viewHeight);
         graphics = tileImage.getGraphics();
         invalidate();
      }
      updateOffset(map, localX, localY);
      if(!isReady()) paintWrapped(hGfx, mac);
      else paintDebugLines(hGfx, mac);
      }

   /**
    * Paints the whole cache from the tile-aligned corner of the view and puts both seams back at
    * 0.
    */
   private void redrawAll(MapView map) {
      final IntPoint p = toViewSpace(new IntPoint(0, 0));
      fillRegion(map, p.x, p.y, viewWidth, viewHeight, 0, 0);
      scrollX = 0;
      scrollY = 0;
      needsFullRedraw = false;
   }

   /**
    * Clears the cache rectangle at (destX, destY) with color, then draws the map pixels from (vx,
    * vy) into it, clipped so cells reaching past it leave the rest of the cache alone. Empty sizes
    * return early, which the strip splits need when a seam sits at 0 or at the far edge.
    */
   private void fillRegion(MapView map, int vx, int vy, int width, int height, int destX, int destY)
   {
      if (width <= 0 || height <= 0) {
         return;
      }
      Draw.pushClip(graphics);
      graphics.setClip(destX, destY, width, height);
      graphics.setColor(color);
      graphics.fillRect(destX, destY, width, height);
      map.drawArea(graphics, vx, vy, width, height, destX, destY);
      Draw.popClip(graphics);
   }

   /**
    * Cache content right of and below the seams is the top-left of the view, so each quadrant is
    * copied to its place in the unwrapped image. For example, xEdge 16 with viewWidth 192 puts
    * cache x 16..191 at render x 0 and cache x 0..15 at render x 176.
    */
   private void paintWrapped(Graphics hGfx, ScrollState mac) {
      int xEdge = scrollX,
          yEdge   = scrollY,
          rightWidth  = (viewWidth  - xEdge),
          bottomHeight = (viewHeight - yEdge);

      if(bottomHeight > 0) {
         if(rightWidth > 0)
            paintPatch(hGfx, xEdge, yEdge, rightWidth, bottomHeight, 0, 0, mac);
         if(xEdge > 0)
            paintPatch(hGfx, 0, yEdge, xEdge,  bottomHeight, rightWidth, 0, mac);
         }

      if(yEdge > 0) {
         if(rightWidth > 0)
            paintPatch(hGfx, xEdge, 0, rightWidth, yEdge, 0, bottomHeight, mac);
         if(xEdge > 0)
            paintPatch(hGfx, 0, 0, xEdge, yEdge, rightWidth, bottomHeight, mac);
         }
      }

   private void paintPatch(Graphics hGfx, int surfaceX, int surfaceY, int patchWidth, int patchHeight, int renderX, int renderY, ScrollState mac) {
      final IntPoint p = toScreen(new IntPoint(renderX, renderY), mac);
      Draw.drawImageRegion(hGfx, tileImage, surfaceX, surfaceY,
            patchWidth, patchHeight, 0,
            p.x, p.y, Graphics.LEFT | Graphics.TOP);
      }

   public void invalidate() {
      needsFullRedraw = true;
   }

   private IntPoint toOrigin(IntPoint in) {
      final int x = in.x + originX;
      final int y = in.y + originY;
      return new IntPoint(x, y);
   }

   private IntPoint fromOrigin(IntPoint in) {
      final int x = in.x - pixelOffsetX;
      final int y = in.y - pixelOffsetY;
      return new IntPoint(x, y);
   }

   /**
    * Gives the map pixel of a cache point by adding the origin and removing the pixel offset: with
    * originX 37 and pixelOffsetX 5, cache x 0 is map x 32, the left edge of the origin's tile.
    */
   private IntPoint toViewSpace(IntPoint in) {
      return toOrigin(fromOrigin(in));
   }

   /**
    * When the origin equals the cursor position, cache x 0 lands pixelOffsetX pixels left of the
    * cursor's screen offset.
    */
   private IntPoint toScreen(IntPoint in, ScrollState mac) {
      final IntPoint p = toViewSpace(in);
      final int x = mac.toScreenX(p.x);
      final int y = mac.toScreenY(p.y);
      return new IntPoint(x, y);
   }

   public static boolean isReady() {
      return ready;
      }

   // DEBUG
   private void paintDebugLines(Graphics hGfx, ScrollState mac) {
      paintPatch(hGfx, 0, 0, viewWidth, viewHeight, 0, 0, mac);

      hGfx.setColor(0xFF0000);
      final IntPoint p1 = toScreen(new IntPoint(0, scrollY), mac);
      final IntPoint p2 = toScreen(new IntPoint(viewWidth, scrollY), mac);
      final IntPoint p3 = toScreen(new IntPoint(scrollX, 0), mac);
      final IntPoint p4 = toScreen(new IntPoint(scrollX, viewHeight), mac);
      hGfx.drawLine(p1.x, p1.y, p2.x, p2.y);
      hGfx.drawLine(p3.x, p3.y, p4.x, p4.y);
   }
}
