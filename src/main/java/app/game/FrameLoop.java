package app.game;

public class FrameLoop extends SoundPlayer implements Runnable 
{
    private String animName;
    private int animId;
    private boolean loop;
    private volatile boolean animSet;

    private boolean loopEnabled = true;
    
    public FrameLoop(boolean loop)
    {
        super(loop);
    }

    public void playNamed(String name, int startId, boolean loop)
    {
        this.animName = name;
        this.animId = startId;
        this.loop = loop;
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
                    super.playNamed(animName, animId, loop);
                }

                // Wait time between frames
                long ended = System.currentTimeMillis();
                long elapsed = ended - start;
        
                if (elapsed < GameCanvas.frameDelay) 
                    Thread.sleep(GameCanvas.frameDelay - elapsed);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
