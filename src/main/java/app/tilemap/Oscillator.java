/*
 * Shakes the y of a target ScrollState by one step per tick, and each move also notifies the
 * target's listeners. setMode selects the eight-step pattern from amplitudes scaled by frequency
 * but leaves the oscillator stopped, so start must follow it.
 */
package app.tilemap;

public class Oscillator {

   private ScrollState target;

   private byte mode;
   private int amplitude,
               step,
               stopAfter;
   private boolean running;

   private byte frequency;

   /**
    * The entries sum to zero, so a full run adds no net offset of its own.
    */
   private static final byte[] amplitudes = {-9,11,-7,7,-5,5,-6,4};

   public void setTarget(ScrollState target) {
      this.target = target;
      }


   public void setMode(int frequency) {
      mode = 1;
      running = false;
      this.frequency = (byte)frequency;
      }

   public void start() {
      step = 0;
      running = true;
      }

   public void stop() {
      step = 0;
      running = false;
      }

   public boolean isRunning() {
      return running;
      }

   public void tick() {
      if(!running) return;

      if(mode == 1) {
         int val = target.getY() + (amplitudes[step] * frequency);
         target.setY(val);
         step++;
         if(step >= amplitudes.length) stop();
         }
      else if(mode == 2) {
         // Alternates around the start: -a first, then +2a, -2a and so on, so y swings between
         // start - a and start + a. A stopAfter of 0 or less sets no limit.
         int delta = ((step & 0x1) == 0) ? -amplitude : amplitude;
         if(step > 0) delta *= 2;
         int val = target.getY() + delta;
         target.setY(val);
         step++;
         if(step >= Integer.MAX_VALUE - 10) step = 0;
         if(stopAfter > 0 && step >= stopAfter) stop();
         }
      }

   public static int getSampleCount() {
      return amplitudes.length;
      }
   }
