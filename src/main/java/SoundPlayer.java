/*
 * Keeps a static list of realized MIDP media players loaded from resources and plays one at a
 * time. players, sourceNames and soundTypes are parallel Vectors sharing one index, and loadSound
 * hands out that index plus one as a handle. A SoundPlayer must be constructed before loadSound,
 * or before playSound rebuilds a player, because both load resources through the stored instance's
 * class. playSound stops the other sounds when it switches to a new one, and setVolume sets the
 * level applied at the next playSound.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    /**
     * Indexed by the type byte stored in soundTypes.
     */
    private static String[] mimeTypes = {
	    "audio/x-wav", "audio/mpeg", "audio/x-mmf", "audio/amr", "audio/midi", "audio/x-tone-seq"
    };

    private static Vector players = new Vector();
    private static Vector sourceNames = new Vector();
    private static Vector soundTypes = new Vector();
    private static int soundCount = 0;
    /**
     * Index of the sound last prepared; playSound calls stopAll and prefetch only when asked for a
     * different index, and stopAll resets it to -1.
     */
    private static int currentIndex = -1;
    /**
     * Level 0 to 100 passed to VolumeControl; at 0 playSound returns without playing.
     */
    private static int volume = 100;
    private static SoundPlayer instance = null;
    private static boolean stopRequested = false;

    public SoundPlayer() {
	if (instance == null)
	    instance = this;
    }

    /**
     * Returns a 1-based handle equal to the new soundCount, or 0 on any failure; the first
     * successful load returns 1. The player is created with mimeTypes[4] and type 4 is stored, and
     * that stored type is what playSound uses to rebuild a closed player.
     */
    public static final int loadSound(String location, byte type) {
	try {
	    Player player = Manager.createPlayer(instance.getClass().getResourceAsStream(location), mimeTypes[4]);
	    player.realize();
	    players.addElement(player);
	    sourceNames.addElement(location);
	    soundTypes.addElement(new Byte((byte) 4));
	    // Marking the new sound as current means the first playSound of it takes the
	    // stop-and-rewind path, not stopAll and prefetch.
	    currentIndex = soundCount;
	    soundCount++;
	new StringBuffer().append("Sound (").append(location).append(") realize");
	} catch (Exception e) {
	new StringBuffer().append("Sound (").append(location).append(") init FEHLGESCHLAGEN(").append(
		    e.getMessage()).append(").");
	    return 0;
	}
	return soundCount;
    }

    public static final void playSound(int index, int loopCount) {
	// Turns the 1-based handle back into a Vector index, so the 0 from a failed load becomes -1
	// and is rejected.
	index--;
	if (index >= players.size() || index < 0) {
	new StringBuffer().append("Play: Sound(").append(index).append("): nicht vorhanden!");
	    return;
	}
	Player player = (Player) players.elementAt(index);
	if (player == null || volume == 0 || loopCount == 0) {
	    if (player == null)
	    new StringBuffer().append("Play: Sound(").append(index).append("): nicht vorhanden! Sound Released!");
	    else if (volume == 0)
	    new StringBuffer().append("Play: Sound(").append(sourceNames.elementAt(index)).append(
			"): Wird nicht gespielt weil volume = 0!");
	    else if (loopCount == 0)
	    new StringBuffer().append("Play: Sound(").append(sourceNames.elementAt(index)).append(
			"): loopCount = 0 ungueltig!");
	    return;
	}
	new StringBuffer().append("Play: Sound(").append((String) sourceNames.elementAt(index)).append("): ");
	// Switching sounds stops and deallocates every other prepared player first; a player found
	// CLOSED is rebuilt from its resource name and stored back in place.
	if (index != currentIndex) {
	    stopAll();
	    if (player.getState() == Player.CLOSED) {
		try {
		    player = Manager.createPlayer(instance.getClass().getResourceAsStream(
			    (String) sourceNames.elementAt(index)), mimeTypes[((Byte) soundTypes.elementAt(index))
			    .byteValue()]);
		    player.realize();
		    players.setElementAt(player, index);
		} catch (Exception e1) {
		    return;
		}
	    }
	    currentIndex = index;
	    try {
		player.prefetch();
	    } catch (Exception e) {
	    new StringBuffer().append("prefetch FEHLGESCHLAGEN(").append(e.getMessage()).append("), ");
	    }
	} else {
	    try {
		player.stop();
	    } catch (Exception e) {
	    new StringBuffer().append("stop FEHLGESCHLAGEN(").append(e.getMessage()).append("), ");
	    }
	}
	try {
	    player.setMediaTime(0L);
	} catch (Exception e) {
	new StringBuffer().append("setMediaTime(0) FEHLGESCHLAGEN(").append(e.getMessage()).append("), ");
	}
	// Negative loop counts below -1 are clamped to -1, which MMAPI treats as looping indefinitely;
	// the player was stopped above because setLoopCount is not allowed on a started player.
	if (loopCount < -1)
	    loopCount = -1;
	player.setLoopCount(loopCount);
	VolumeControl volumeControl;
	if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
	    volumeControl.setMute(false);
	    volumeControl.setLevel(volume);
	new StringBuffer().append("volumeControl.setLevel(").append(volume).append("), ");
	}
	try {
	    player.start();
	} catch (Exception e) {
	new StringBuffer().append("start FEHLGESCHLAGEN(").append(e.getMessage()).append(").");
	}
	stopRequested = false;
    }

    public static final void stopAll() {
	Player player = null;
	stopRequested = false;
	currentIndex = -1;
	// Only PREFETCHED or STARTED players are touched; stop and deallocate are tried separately, so
	// a failed stop still lets deallocate run.
	for (int i = 0; i < soundCount; i++) {
	    if ((player = (Player) players.elementAt(i)) != null
		    && (player.getState() == Player.PREFETCHED || player.getState() == Player.STARTED)) {
		try {
		    player.stop();
		new StringBuffer().append("Stop: Sound(").append((String) sourceNames.elementAt(i)).append(
				") stoped, ");
		} catch (Exception e) {
		new StringBuffer().append("Stop: Sound(").append((String) sourceNames.elementAt(i)).append(
				") stop FEHLGESCHLAGEN(").append(e.getMessage()).append("), ");
		}
		try {
		new StringBuffer().append("Stop: Sound(").append((String) sourceNames.elementAt(i)).append(
				") dealocate, ");
		    player.deallocate();
		new StringBuffer().append("Stop: Sound(").append((String) sourceNames.elementAt(i)).append(
				") dealocated, ");
		} catch (Exception e) {
		new StringBuffer().append("deallocate FEHLGESCHLAGEN(").append(e.getMessage()).append(").");
		}
	    }
	}
    }

    /**
     * Clamps the level to 0..5 and stores it scaled by 20, so 3 gives 60 and 7 is clamped to 5,
     * giving 100; returns the clamped level. Sounds already playing keep their old level.
     */
    public static final int setVolume(int volume) {
	if (volume < 0)
	    volume = 0;
	else if (volume > 5)
	    volume = 5;
	SoundPlayer.volume = volume * 20;
	return volume;
    }

}
