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
    private int languageIndex = -1;
    private int volume = 3;
    /**
     * Whether a saved game waits to be continued (initialized to no).
     */
    private boolean savedGameAvailable = false;
    private String playerName = "Player";
    /** Whether the stats record was written. */
    private boolean statsInitialized = false;
    /**
     * Whether note mode is on (the pencil-mark option row).
     */
    private boolean noteModeEnabled = false;
    private String profileId = "";
    private boolean keepScreenOn = false;

    public static String firstLinkUrl = null;
    public static String secondLinkUrl = null;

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
            languageIndex = data.readInt();
            volume = data.readInt();
            // The stored volume is handed to the sound player too.
            SoundPlayer.setVolume(volume);
            savedGameAvailable = data.readBoolean();
            playerName = data.readUTF();
            statsInitialized = data.readBoolean();
            profileId = data.readUTF();
            keepScreenOn = data.readBoolean();
            noteModeEnabled = data.readBoolean();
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
            data.writeInt(languageIndex);
            data.writeInt(volume);
            data.writeBoolean(savedGameAvailable);
            data.writeUTF(playerName);
            data.writeBoolean(statsInitialized);
            data.writeUTF(profileId);
            data.writeBoolean(keepScreenOn);
            data.writeBoolean(noteModeEnabled);
            // The stream is closed only on success; write failures are ignored.
            data.close();
        } catch (final Exception e) {
        }
    }

    public final void resetToDefaults() {
        // languageIndex, sfxEnabled, profileId and keepScreenOn keep their current values.
        volume = 3;
        SoundPlayer.setVolume(volume);
        playerName = "Player";
        savedGameAvailable = false;
        statsInitialized = false;
        noteModeEnabled = false;
        save();

    }

    public final int getLanguageIndex() {
        return languageIndex;
    }

    public final void setLanguageIndex(final int l) {
        languageIndex = l;
    }

    public final boolean isSfxEnabled() {
        return sfxEnabled;
    }

    public final void setSfxEnabled(final boolean s) {
        sfxEnabled = s;
    }

    public final int getVolume() {
        return volume;
    }

    public final void setVolume(final int d) {
        volume = d;
    }

    /**
     * Check whether a saved game waits to be continued.
     *
     * @return true if there is a saved game; false otherwise.
     */
    public final boolean isSavedGameAvailable() {
        return savedGameAvailable;
    }

    /**
     * Set whether a saved game waits to be continued.
     *
     * @param enabled
     *            set to true when a game was saved;
     * false when there is none.
     */
    public final void setSavedGameAvailable(final boolean enabled) {
        savedGameAvailable = enabled;
    }

    /** Whether the stats record was written. */
    public final boolean isStatsInitialized() {
        return statsInitialized;
    }

    /** Marks the stats record as written; the argument is ignored. */
    public final void setStatsInitialized(final boolean b) {
        statsInitialized = true;
    }

    /**
     * Test whether note mode is on.
     *
     * @return true if enabled; false otherwise.
     */
    public final boolean isNoteModeEnabled() {
        return noteModeEnabled;
    }

    /**
     * Change whether note mode is on.
     *
     * @param enabled
     *            - true means on, false means off.
     */
    public final void setNoteModeEnabled(final boolean enabled) {
        noteModeEnabled = enabled;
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
