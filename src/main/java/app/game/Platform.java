package app.game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Services of the phone outside the MIDlet.
 */
public final class Platform
{
    private static Platform instance;

    public static Platform getInstance()
    {
        if (instance == null) instance = new Platform();
        return instance;
    }

    // Asks the phone to open the URL; true when the MIDlet must exit first.
    public boolean requestUrl(MIDlet midlet, String url)
    {
        try
        {
            return midlet.platformRequest(url);
        }
        catch (ConnectionNotFoundException e)
        {
            return false;
        }
    }
}
