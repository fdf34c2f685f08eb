import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Persistent user settings.
 */
public final class GameSettings {
    private static GameSettings instance = null;
    /**
     * SFX on/off flag (initialized to enabled).
     */
    private boolean sfxEnabled = true;
    private int lastLevel = -1;
    private int difficulty = 3;
    /**
     * Automatic hint on/off flag (initialized to disabled).
     */
    private boolean hintsEnabled = false;
    private String playerName = "Player";
    /** Whether the tutorial was completed. */
    private boolean tutorialDone = false;
    /**
     * Whether vibration is enabled (the pencil-mark option row).
     */
    private boolean vibrationEnabled = false;
    private String profileId = "";
    private boolean keepScreenOn = false;

    public static String languageCode = null;
    public static String storeName = null;

    /**
     * Reads the stored settings, or resets them to the defaults if they cannot
     * be read.
     */
    protected GameSettings() {
        try {
            // Fields are read in the same order save writes them; any read failure resets the
            // defaults and saves them.
            final DataInputStream data = SaveStore.openInputStream("ConfigStore");
            sfxEnabled = data.readBoolean();
            lastLevel = data.readInt();
            difficulty = data.readInt();
            // The difficulty value also sets the sound volume.
            SoundPlayer.setVolume(difficulty);
            hintsEnabled = data.readBoolean();
            playerName = data.readUTF();
            tutorialDone = data.readBoolean();
            profileId = data.readUTF();
            keepScreenOn = data.readBoolean();
            vibrationEnabled = data.readBoolean();
        } catch (final Exception e) {
            resetToDefaults();
        }
    }

    /**
     * Returns the singleton instance.
     *
     * @return singleton instance
     */
    public static GameSettings getInstance() {
        if (instance == null) {
            instance = new GameSettings();
        }
        return instance;
    }

    /**
     * Stores the current settings.
     */
    public final void save() {
        DataOutputStream data = null;
        try {
            data = SaveStore.openOutputStream("ConfigStore");
            data.writeBoolean(sfxEnabled);
            data.writeInt(lastLevel);
            data.writeInt(difficulty);
            data.writeBoolean(hintsEnabled);
            data.writeUTF(playerName);
            data.writeBoolean(tutorialDone);
            data.writeUTF(profileId);
            data.writeBoolean(keepScreenOn);
            data.writeBoolean(vibrationEnabled);
            // The stream is closed only on success; write failures are ignored.
            data.close();
        } catch (final Exception e) {
        }
    }

    public final void resetToDefaults() {
        // lastLevel, sfxEnabled, profileId and keepScreenOn keep their current values.
        difficulty = 3;
        SoundPlayer.setVolume(difficulty);
        playerName = "Player";
        hintsEnabled = false;
        tutorialDone = false;
        vibrationEnabled = false;
        save();

    }

    public final int getLastLevel() {
        return lastLevel;
    }

    public final void setLastLevel(final int l) {
        lastLevel = l;
    }

    public final boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public final void setSfxEnabled(final boolean s) {
        sfxEnabled = s;
    }

    public final int getDifficulty() {
        return difficulty;
    }

    public final void setDifficulty(final int d) {
        difficulty = d;
    }

    /**
     * Check whether hints are enabled or not.
     *
     * @return true if hints are enabled; false otherwise.
     */
    public final boolean isHintsEnabled() {
        return hintsEnabled;
    }

    /**
     * Set whether hints are enabled.
     *
     * @param enabled
     *            set to true if you want to enable hints;
     * false to disable hints.
     */
    public final void setHintsEnabled(final boolean enabled) {
        hintsEnabled = enabled;
    }

    /** Whether the tutorial was completed. */
    public final boolean isTutorialDone() {
        return tutorialDone;
    }

    /** Marks the tutorial as completed; the argument is ignored. */
    public final void setTutorialDone(final boolean b) {
        tutorialDone = true;
    }

    /**
     * Test whether vibration is enabled.
     *
     * @return true if enabled; false otherwise.
     */
    public final boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /**
     * Change whether vibration is enabled.
     *
     * @param enabled
     *            - true means on, false means off.
     */
    public final void setVibrationEnabled(final boolean enabled) {
        vibrationEnabled = enabled;
    }

    public final String getProfileId() {
        return profileId;
    }

    public final void setProfileId(final String id) {
        profileId = id;
    }

    public final boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    public final void setKeepScreenOn(final boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }
}
