/*
 * Runs as a thread that hands queued sound requests to the SoundPlayer base, checking once per
 * frame and sleeping out the rest of GameCanvas.frameDelay. playNamed only records the request, so
 * only the last call before a frame's check is played.
 */
package app.game;

public class FrameLoop extends SoundPlayer implements Runnable 
{
    private String soundName;
    private int loopCount;
    private boolean restart;
    private volatile boolean animSet;

    private boolean loopEnabled = true;
    
    public FrameLoop(boolean stopOthers)
    {
        super(stopOthers);
    }

    public void playNamed(String name, int loop, boolean restart)
    {
        this.soundName = name;
        this.loopCount = loop;
        this.restart = restart;
        // Written last: the volatile write publishes the three plain fields above to the loop
        // thread.
        animSet = true;
    }

    public void run()
    {
        while (loopEnabled) 
        {
            try 
            {
                long start = System.currentTimeMillis();

                if(animSet)
                {
                    animSet = false;
                    super.playNamed(soundName, loopCount, restart);
                }

                // Wait time between frames
                long ended = System.currentTimeMillis();
                long elapsed = ended - start;
        
                if (elapsed < GameCanvas.frameDelay) 
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
            }
            catch (Exception ex)
            {
                // Errors, including an interrupted sleep, are printed and the loop keeps going.
                ex.printStackTrace();
            }
        }
    }
}
