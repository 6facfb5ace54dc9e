/*
 * Keeps a set of prefetched MMAPI players addressed by name and decides whether a new request may
 * interrupt the current sound. preload loads audio through ResourceLoader, builds a MIDI or WAV
 * player for each name and stores it in three parallel vectors. Their shared index is also the
 * value stored in playersByName. The per-name number given at preload works as a priority: a
 * request with a lower value never interrupts a started player. currentIndex tracks the last
 * started player for stop, isPlaying and currentName.
 */
package app.game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    /**
     * players, volumeControls and loopCounts grow together, so one index addresses all three.
     */
    private Vector players;
    private Vector volumeControls;
    private Vector loopCounts;
    private int currentIndex;
    /**
     * When true, a permitted new sound stops the one that is playing; when false, both may run.
     */
    private boolean stopOthers;
    private Hashtable playersByName;

    public SoundPlayer(boolean stopOthers) {
        currentIndex = -1;
        players = new Vector();
        volumeControls = new Vector();
        loopCounts = new Vector();
        this.stopOthers = stopOthers;
        playersByName = new Hashtable();
    }

    public void preload(String path, String[] names, int[] loop) {
        MediaResource[] resources = new ResourceLoader(path, false).loadAll(names);

        for (int i = 0; i < resources.length; i++) {
            String name = names[i];
            int loopCount = loop[i];

            // A name already loaded keeps its first player and number.
            if (playersByName.containsKey(name)) continue;

            Player player = null;

            // Names ending in mid get a MIDI player, and everything else is treated as WAV.
            if (name.endsWith("mid")) {
                player = resources[i].createMidiPlayer();
            } else {
                player = resources[i].createWavPlayer();
            }

            int index = addPlayer(player, loopCount);
            // Players that fail to prepare get no name, so playing that name later does nothing.
            if (index != -1) {
                playersByName.put(name, new Integer(index));
            }
        }
    }

    public void preloadOne(String path, String name, int loop) {
        String[] names = {name};
        int[] loops = {loop};

        preload(path, names, loops);
    }

    public void playNamed(String name, int loop, boolean restart) {
        int index = indexOfName(name);
        playIndex(index, loop, restart);
    }

    public void playNamedRestart(String name, int loop) {
        playNamed(name, loop, true);
    }

    public void playCurrent(int loop) {
        playNamed(currentName(), loop, true);
    }

    private int indexOfName(String name) {
        if (name == null) {
            return -1;
        }

        Integer value = (Integer) (playersByName.get(name));
        // Unknown names map to -1, which playIndex ignores.
        return (value == null) ? -1 : value.intValue();
    }

    public String currentName() {
        int index = getCurrentIndex();
        if (index != -1) {
            String name;
            // Reverse lookup that scans every name for the one mapped to the current index.
            Enumeration e = playersByName.keys();
            while (e.hasMoreElements()) {
                name = (String) (e.nextElement());
                if (indexOfName(name) == index) {
                    return name;
                }
            }
        }

        return null;
    }

    private int addPlayer(Player player, int loop) {
        int index = -1;

        try {
            // Realize and prefetch happen up front so that start has less to do later; on
            // MediaException the player is closed and -1 is returned.
            player.realize();
            player.prefetch();

            VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
            players.addElement(player);
            volumeControls.addElement(vc);
            loopCounts.addElement(new Integer(loop));
            index = players.size() - 1;
        } catch (MediaException e) {
            Utils.logException(e);
            player.close();
        }

        return index;
    }

    private void playIndex(int index, int loop, boolean restart) {
        int size = count();
        // Rejects -1 and any index past the last player.
        if (index < 0 || index > size - 1) {
            return;
        }

        try {
            Player player = getPlayer(index);
            // The number stored at preload is used only for this priority comparison, while the
            // loop argument sets the actual repeat count.
            int newPriority = getLoopCount(index);

            if (currentIndex != -1) {
                Player currentPlayer = getPlayer(currentIndex);
                int currentPriority = getLoopCount(currentIndex);

                if (currentPlayer.getState() == Player.STARTED) {
                    if (currentIndex != index) {
                        // Example: with a priority 2 sound playing, a priority 1 request is
                        // dropped, while priority 2 or higher plays and, with stopOthers, stops
                        // the current one.
                        if (newPriority < currentPriority) {
                            return;
                        } else {
                            if (stopOthers) {
                                currentPlayer.stop();
                            }
                        }
                    } else if (!restart) {
                        return;
                    }
                }
            }

            if (restart) {
                player.setMediaTime(0);
            }

            // The loop count is changed only in the prefetched state, so a player that is already
            // started keeps its current count.
            if (player.getState() == Player.PREFETCHED) {
                player.setLoopCount(loop);
            }
            player.start();
            currentIndex = index;
        } catch (MediaException e) {
            Utils.logException(e);
        }
    }

    public void stop() {
        try {
            if (currentIndex != -1) {
                Player player = getPlayer(currentIndex);

                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            }
        } catch (MediaException e) {
            Utils.logException(e);
        }
    }

    public boolean isPlaying() {
        if (currentIndex != -1) {
            return (getPlayer(currentIndex).getState() == Player.STARTED) ? true : false;
        }

        return false;
    }

    public void release() {
        int count = count();
        // Closes every player and empties all lookups, so preload must run again before anything
        // can play.
        for (int i = 0; i < count; ++i) {
            getPlayer(i).close();
        }

        players.removeAllElements();
        volumeControls.removeAllElements();
        loopCounts.removeAllElements();

        currentIndex = -1;
        playersByName.clear();
    }

    public void setVolume(int level) {
        // Clamps to 0..100. Level 0 mutes every player, and any higher level unmutes it before
        // setting the level.
        if (level < 0) {
            level = 0;
        } else if (level > 100) {
            level = 100;
        }

        VolumeControl vc;
        int size = count();
        for (int i = 0; i < size; ++i) {
            vc = getVolumeControl(i);
            boolean b = vc.isMuted();

            if (level <= 0) {
                if (!b) {
                    vc.setMute(true);
                }
            } else if (b) {
                vc.setMute(false);
            }

            vc.setLevel(level);
        }
    }

    public int count() {
        return players.size();
    }

    private Player getPlayer(int index) {
        return (Player) players.elementAt(index);
    }

    private VolumeControl getVolumeControl(int index) {
        return (VolumeControl) volumeControls.elementAt(index);
    }

    private int getLoopCount(int index) {
        return ((Integer) loopCounts.elementAt(index)).intValue();
    }

    private int getCurrentIndex() {
        return currentIndex;
    }
}
