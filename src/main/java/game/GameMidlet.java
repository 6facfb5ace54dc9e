/*
 * MIDlet entry point that creates the GameScreen, shows it once started and forwards pause and
 * destroy to it, keeping a static reference so other code can reach the display.
 */
package game;

import app.game.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet 
{
    private static GameMidlet instance;
    
    protected Display display;
    
    protected GameCanvas game;

    public GameMidlet()
    {
        // Set before anything else so getInstance works while GameScreen is being built.
        instance = this;
        display = Display.getDisplay(this);
        game = new GameScreen();
    }

    protected void startApp()
    {
        try 
        {
            // MIDP may call startApp again after a pause, so start runs on each resume.
            game.start();
            setScreen(game);
        } 
        catch (Exception ex) 
        {
            ex.printStackTrace();
        }            
    }

    protected void pauseApp() 
    {
        game.onPause();
    }

    public void exit()
    {
        // notifyDestroyed does not call destroyApp itself, so cleanup is run here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.onDestroy();
    }

    public static GameMidlet getInstance()
    {
        return instance;
    }

    public void setScreen(Displayable displayable)
    {
        display.setCurrent(displayable);
    }

    public boolean vibrate(int duration)
    {
        // When the flag is off no vibration happens and false is returned.
        if (GameConstants.adEnabled) return display.vibrate(duration);
        else return false;
    }
}
