/*
 * A scrolling window: x and y are its position in local pixels, width and height its size, and
 * offsetX and offsetY where it sits on screen. Each real change of x or y records the old value
 * and passes the scaled difference to listener ScrollStates. Those listeners move in turn and
 * notify their own listeners, so layers can follow one another at different rates. A short history
 * also allows y to be smoothed toward new targets.
 */
package app.tilemap;

import app.game.Rect;

import java.util.Vector;

public class ScrollState {

   protected int x, y, scale = 1, oldX, oldY,
                 width, height, offsetX, offsetY;

   private int[] xHistory = new int[(1 << 3)],
                 yHistory = new int[(1 << 3)];

   private boolean xEnabled = true,
                   yEnabled = true;

   private Vector listeners = new Vector();

   public ScrollState() { }

   public ScrollState(int offsetX, int offsetY, int width, int height) {
      setOffset(offsetX, offsetY);
      setSize(width, height);
   }

   public Rect getBounds() { return new Rect(x, y, width, height); }

   /**
    * Equal values are ignored, so setting the same x sends no notification and keeps oldX as it
    * was.
    */
   public void setX(int x) { if(this.x!=x) { oldX = this.x; this.x = x; notifyXChanged(); } }
   public void setY(int y) { if(this.y!=y) { oldY = this.y; this.y = y; notifyYChanged(); } }

   public void setScale(int scale)         { this.scale = scale; }

   public void setPosition(int x, int y) { setX(x); setY(y); }
   public void moveX(int dx)             { setX(x+dx); }
   public void moveY(int dy)             { setY(y+dy); }

   public int getX()    { return x; }
   public int getY()    { return y; }

   public int getOldX() { return oldX; }
   public int getOldY() { return oldY; }

   public int getScale() { return scale; }

   public void setOffsetX(int offsetX)           { this.offsetX = offsetX; }
   public void setOffsetY(int offsetY)           { this.offsetY = offsetY; }
   public void setOffset(int offsetX, int offsetY) { setOffsetX(offsetX); setOffsetY(offsetY); }

   public int getOffsetX()   { return offsetX; }
   public int getOffsetY()   { return offsetY; }

   public void setSize(int width, int height) {
      this.width  = width;
      this.height = height;
      }

   public int getWidth()  { return width; }
   public int getHeight() { return height; }

   /**
    * This is the inverse of toLocalX: with x 100 and offsetX 8, local 150 maps to screen 58, and
    * screen 58 maps back to 150.
    */
   public final int toScreenX(int x) { return x - this.x + offsetX; }
   public final int toScreenY(int y) { return y - this.y + offsetY; }

   public final int toLocalX(int x)     { return x - offsetX + this.x; }

   public void pushSmoothedY (int y) { setY(rollingAverage(yHistory, y)); }

   /**
    * Shifts the window left by one, appends val and returns the integer mean of all eight entries.
    * A jump from 0 to 80 first yields 10 and reaches 80 after eight pushes.
    */
   private int rollingAverage(int[] arr, int val) {
	   int lenLessOne = arr.length-1;

	   for(int i=1; i<=lenLessOne; i++) arr[i-1] = arr[i];
	                                    arr[lenLessOne] = val;

	   int accum = 0;
	   for(int i=0; i<arr.length; i++) accum += arr[i];
	   return ((accum / arr.length)>>0);
   }
   private void fillXHistory(int val) { for(int i=0; i<xHistory.length; i++) xHistory[i] = val; }
   private void fillYHistory(int val) { for(int i=0; i<yHistory.length; i++) yHistory[i] = val; }

   /**
    * Filling the histories keeps later smoothing from easing in from stale values; setPosition
    * here still notifies listeners.
    */
   public void resetTo(int x, int y) { setPosition(x, y); fillXHistory(x); fillYHistory(y); }


   // Scroll mapping support
   public void addListener(ScrollState listener) { listeners.addElement(listener); }

   public void removeAllListeners() { listeners.removeAllElements(); }

   protected void notifyXChanged() {
      int count = getListenerCount();
      for(int i = 0;i < count; i++) {
         ScrollState listener = (ScrollState)listeners.elementAt(i);
         if(listener.isXEnabled()) listener.applyXDelta(this);
         }
      }

   protected void notifyYChanged() {
      int count = getListenerCount();
      for(int i = 0;i < count; i++) {
         ScrollState listener = (ScrollState)listeners.elementAt(i);
         if(listener.isYEnabled()) listener.applyYDelta(this);
         }
       }

   public int getListenerCount() {
      return listeners.size();
      }

   /**
    * Moves by the source's change times its scale divided by this scale, using integer division: a
    * source moving 10 at scale 1 moves a listener of scale 2 by 5.
    */
   protected void applyXDelta(ScrollState source) {
      moveX((source.getX() - source.getOldX()) * source.getScale() / scale);
      }

   protected void applyYDelta(ScrollState source) {
      moveY((source.getY() - source.getOldY()) * source.getScale() / scale);
      }

   public void setXEnabled(boolean enabled) { xEnabled = enabled; }
   public void setYEnabled(boolean enabled) { yEnabled = enabled; }

   public boolean isXEnabled() { return xEnabled; }
   public boolean isYEnabled() { return yEnabled; }
   }
