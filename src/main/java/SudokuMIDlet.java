/*
 * Acts as the MIDlet and as the GameListener for the menus. The constructor loads language
 * strings, level packs, stats and sounds, then opens the first form. onEvent, onEventPair, onKey
 * and onCommand turn UI messages into settings changes and BaseForm switches. Along the way they
 * store packedOptions, puzzleType and packIndex, which createCanvas and createForm read when they
 * map a canvas or window ID to a screen. Shared data lives in static fields, reached through
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SudokuMIDlet extends MIDlet implements GameListener, Drawable {
    /**
     * Set by the constructor to the newest object; createForm case 2 calls destroyApp through it.
     */
    public static SudokuMIDlet instance = null;
    /**
     * Results shown after a puzzle; createForm case 25 passes all five to createResultScreen.
     */
    public static String resultTime;
    public static int resultHints;
    public static int resultNotes;
    public static int resultUndos;
    public static int resultErrors;
    /**
     * Used memory, total minus free, measured before and after level loading in the constructor.
     */
    public static long memoryBeforeLoad;
    public static long memoryAfterLoad;

    /**
     * Null until readText fills it. The constructor fills it only when a language index is already
     * known or only one language exists; createForm cases 18, 22, 23 and 24 reload it.
     */
    private static String[] languageStrings;

    private LevelPack levelPack;
    /**
     * Two 16-bit values written by onEvent for canvas IDs 19 and 20; the high half becomes
     * puzzleIndex and the low half puzzleNumber in createCanvas.
     */
    private int packedOptions;
    /**
     * Set by onEvent for value 43 and, for canvas 20, by createCanvas; read by createForm for
     * forms 25 and 43 and passed to SudokuCanvas.
     */
    private int puzzleType;
    /**
     * Set by onEvent for value 44; passed to SudokuCanvas and to buildSortedPackList for form 44.
     */
    private int packIndex;
    /**
     * soundFlag holds the id of the value-55 message, and vibrateFlag the id of the value-59
     * message.
     */
    public int soundFlag;
    public int vibrateFlag;

    private static int titleSoundId = -1;
    private static int ingameSoundId = -1;
    private static int successSoundId = -1;

    public SudokuMIDlet() {
        SudokuScreens.getFont(1);
        instance = this;
        TransitionForm.configure(
                SudokuScreens.getFont(2), SudokuScreens.createSmallPadding());
        BaseForm.setMidlet(this);

        // This block runs on every construction, since levelPack starts null in a new object.
        if (levelPack == null) {
            levelPack = new LevelPack();
            levelPack.loadLanguages();
            // With no language chosen and only one language available, that language is selected
            // and read at once. The next test then sees index 0 and reads it again before opening
            // form 1.
            if (GameSettings.getInstance().getLanguageIndex() < 0 && LevelPack.langKeys.length == 1) {
                GameSettings.getInstance().setLanguageIndex(0);
                languageStrings = levelPack.readText(0);
            }

            // With several languages and none chosen, index 0 is stored but no strings are read,
            // and form 0 opens; createForm builds it with buildItemList(0, 22).
            if (GameSettings.getInstance().getLanguageIndex() < 0) {
                GameSettings.getInstance().setLanguageIndex(0);
                BaseForm.switchToForm(0, 0);
            } else {
                languageStrings = levelPack.readText(GameSettings.getInstance().getLanguageIndex());
                BaseForm.switchToForm(1, 0);
            }
        }

        memoryBeforeLoad = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        // Any failure while loading levels or stats, errors included, replaces the display with a
        // plain form naming the exception class and message; packList is still read afterwards.
        try {
            LevelLoader.loadLevels();
            // Until GameSettings reports the stats as initialized, they are cleared instead of
            // loaded.
            if (!GameSettings.getInstance().isStatsInitialized()) {
                LevelLoader.clearStats();
            } else {
                LevelLoader.loadStats();
            }
        } catch (Throwable e) {
            Form form = new Form("Error in initialize Levelpack");
            form.append("" + e.getClass() + "," + e.getMessage());
            Display.getDisplay(this).setCurrent(form);
        }
        SudokuScreens.packList = LevelLoader.getLevelPack(0);
        memoryAfterLoad = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

        // The stored handles are -1 until loaded; playTrack plays nothing for -1.
        ingameSoundId = SoundPlayer.loadSound("/ingame.bfs", (byte) 4);
        titleSoundId = SoundPlayer.loadSound("/titel.bfs", (byte) 4);
        successSoundId = SoundPlayer.loadSound("/success.bfs", (byte) 4);

        // Application properties L0 and L1 become the two link URLs in GameSettings;
        // getAppProperty returns null for an absent property.
        GameSettings.firstLinkUrl = getAppProperty("L0");
        GameSettings.secondLinkUrl = getAppProperty("L1");
    }

    /**
     * SoundPlayer.stopAll() runs before anything else, even with effects off. Track 0 plays
     * titleSoundId and 1 plays ingameSoundId, both with count -1; track 2 plays successSoundId
     * with count 1. Other ids play nothing.
     */
    public static void playTrack(int id) {
        int soundId = -1;
        int playCount = -1;
        SoundPlayer.stopAll();
        if (GameSettings.getInstance().isSfxEnabled()) {
            switch (id) {
                case 0:
                    soundId = titleSoundId;
                    break;
                case 1:
                    soundId = ingameSoundId;
                    break;
                case 2:
                    soundId = successSoundId;
                    playCount = 1;
                    break;
            }
            if (soundId != -1) {
                SoundPlayer.playSound(soundId, playCount);
            }
        }
    }

    /**
     * Saves settings and stops sound; also called directly from createForm case 2.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameSettings.getInstance().save();
        SoundPlayer.stopAll();
        LevelPack.running = false;
    }

    protected void pauseApp() {
    }

    /**
     * The constructor sets levelPack, so the null branch only builds a fresh MIDlet object, which
     * replaces instance. A current scene is restarted through levelPack.startGame.
     */
    protected void startApp() {
        if (levelPack == null) {
            new SudokuMIDlet();
        }
        if (LevelPack.currentScene != null) {
            levelPack.startGame(this);
        }
    }

    public final void onEvent(Message message) {
        // Every event resets slideRight to false before any screen switch.
        TransitionForm.slideRight = false;
        // For values 19 and 20, the id carries packed puzzle indices and is kept for createCanvas.
        // Value 51 opens its canvas without touching packedOptions, since createCanvas passes
        // zeros for it.
        if (message.getValue() == 19 || message.getValue() == 20 ||
                message.getValue() == 51) {
            if (message.getValue() != 51) {
                packedOptions = message.getId();
            }
            BaseForm.switchToCanvas(message.getValue(), 2);
            return;
        }
        if (message.getValue() == 55) {
            soundFlag = message.getId();
            // Any nonzero id turns the keep-screen-on setting on, and zero turns it off.
            GameSettings.getInstance().setKeepScreenOn(soundFlag != 0);
            BaseForm.switchToForm(55, 3);
            return;
        }

        if (message.getValue() == 59) {
            vibrateFlag = message.getId();
            BaseForm.switchToForm(59, 3);
            return;
        }

        // Values 43 and 44 store their id before the shared switch below, so createForm sees the
        // new puzzleType or packIndex when it builds forms 43 and 44.
        if (message.getValue() == 43) {
            puzzleType = message.getId();
        } else if (message.getValue() == 44) {
            packIndex = message.getId();
        }
        BaseForm.switchToForm(message.getValue(), 3);
    }

    public final void onEventPair(Message currentListItem, Message message1) {
        // Acts only when the second message has id 0 or 21, the IDs of the two item lists in
        // createForm. The first message's id then becomes the language index, and its title
        // becomes the footer. The current form must be a TransitionForm, or the cast throws.
        if (message1.getId() == 0 || message1.getId() == 21) {
            GameSettings.getInstance().setLanguageIndex(currentListItem.getId());
            ((TransitionForm) BaseForm.getCurrentForm())
                    .setFooterText(LevelPack.langTitles[currentListItem.getId()], null);
        }
    }

    public final void onKey(int keysFired, int keyHint) {
        // Keys 19 and 20 open those canvases. Key 6 opens form 6, which createForm turns into the
        // main menu, with second argument 1 for hint -1 and 2 for hint -2; all other cases pass 3.
        if (keysFired == 19 || keysFired == 20) {
            BaseForm.switchToCanvas(keysFired, 1);
        } else {
            if (keysFired == 6 && keyHint == -1) {
                BaseForm.switchToForm(keysFired, 1);
            } else {
                if (keysFired == 6 && keyHint == -2) {
                    BaseForm.switchToForm(keysFired, 2);
                } else {
                    BaseForm.switchToForm(keysFired, 3);
                }
            }
        }
    }

    /**
     * Command 1000 turns effects on or off; 1001 stores the value as the volume and hands it to
     * the sound player; 1003 turns the pencil-mark mode on or off.
     */
    public final void onCommand(Message message1) {
        switch (message1.getId()) {
            case 1000:
                // Turning effects on starts the title track; turning them off stops all sound.
                GameSettings.getInstance().setSfxEnabled(message1.getValue() == 1);
                if (message1.getValue() == 1) {
                    playTrack(0);
                    return;
                }
                SoundPlayer.stopAll();
                return;
            case 1001:
                GameSettings.getInstance().setVolume(message1.getValue());
                SoundPlayer.setVolume(message1.getValue());
                // Restarts the title track, which plays only while effects are on.
                playTrack(0);
                return;
            case 1003:
                GameSettings.getInstance().setNoteModeEnabled(message1.getValue() == 1);
                return;
            default:
                return;
        }
    }

    public final Scene createCanvas(int newCanvasID) {
        // packedOptions holds two 16-bit values
        int puzzleIndex = packedOptions >> 16;
        // For example packedOptions 0x00030002 gives puzzleIndex 3 and puzzleNumber 2.
        int puzzleNumber = packedOptions & ((1 << 16) - 1);
        switch (newCanvasID) {
            case 19:
                // Canvas 19 releases the transition background and image 2 and requests garbage
                // collection before building the puzzle canvas.
                TransitionForm.clearBackground();
                SudokuScreens.clearImage(2);
                System.gc();
                return new SudokuCanvas(false, puzzleType, puzzleIndex, puzzleNumber, packIndex);
            case 20:
                SudokuCanvas sudokuCanvas = new SudokuCanvas(true, puzzleType, puzzleIndex, puzzleNumber, packIndex);
                // For canvas 20, puzzleType is replaced with the sudokuType chosen by the canvas;
                // form 25 later checks it for 8.
                puzzleType = sudokuCanvas.sudokuType;
                return sudokuCanvas;
            case 51:
                // Canvas 51 ignores the stored choices and passes zeros with the extra flag true.
                return new SudokuCanvas(false, 0, 0, 0, 0, true);
            default:
                new IllegalArgumentException("getCanvas() called with invalid newCanvasID");
                // Unknown canvas IDs return null.
                return null;
        }
    }

    public final BaseForm createForm(int newWindowID) {
        new StringBuffer().append("MIDlet.getForm(): newWindowID = ").append(newWindowID);
        // Cases 6 and 22 leave the switch and end in the main menu; unknown IDs return null.
        switch (newWindowID) {
            case 0:
                return SudokuScreens.buildItemList(0, 22);
            case 6:
                break;
            case 32:
                return SudokuScreens.buildSettingsScreen();
            case 3:
                // Form 3 turns effects off and stops sound, and form 4 turns them on and starts
                // the title track; both then show the options screen.
                GameSettings.getInstance().setSfxEnabled(false);
                SoundPlayer.stopAll();
                return SudokuScreens.buildOptionsScreen();
            case 4:
                GameSettings.getInstance().setSfxEnabled(true);
                playTrack(0);
                return SudokuScreens.buildOptionsScreen();
            case 5:
                return SudokuScreens.buildHelpMenu();
            case 13:
                return SudokuScreens.buildHelpMenu();
            // Case 18 resets progress, stores the default levels and reloads the pack list, then
            // falls through to reload strings and build the options screen; case 24 starts at the
            // string reload.
            case 18:
                GameSettings.getInstance().resetToDefaults();
                LevelLoader.clearStats();
                LevelLoader.saveStats();
                SudokuScreens.packList = LevelLoader.getLevelPack(0);
                // fall through
            case 24:
                languageStrings = levelPack.readText(GameSettings.getInstance().getLanguageIndex());
                // fall through
            case 12:
                return SudokuScreens.buildOptionsScreen();
            case 30:
                return SudokuScreens.buildPacksMenu();
            case 31:
                return SudokuScreens.buildInfoScreen();
            case 2:
                GameSettings.getInstance().save();
                try {
                    // destroyApp saves the settings again; only the running flag is cleared if it
                    // throws.
                    instance.destroyApp(true);
                } catch (MIDletStateChangeException e) {
                    LevelPack.running = false;
                }
                return SudokuScreens.createScreen(16, 16);
            case 52:
                return SudokuScreens.buildCreditsScreen();
            case 21:
                return SudokuScreens.buildItemList(21, 24);
            case 22:
                // Falls out to the main menu after reloading strings; case 6 goes to the main menu
                // directly.
                languageStrings = levelPack.readText(GameSettings.getInstance().getLanguageIndex());
                break;
            case 23:
                languageStrings = levelPack.readText(GameSettings.getInstance().getLanguageIndex());
                return SudokuScreens.buildOptionsScreen();
            case 25:
                // puzzleType 8 selects the result screen with its last flag true.
                if (puzzleType == 8) {
                    return SudokuScreens.createResultScreen(resultTime, resultHints, resultNotes, resultUndos, resultErrors, true);
                }
                return SudokuScreens.createResultScreen(resultTime, resultHints, resultNotes, resultUndos, resultErrors, false);
            case 100:
                return SudokuScreens.buildHelpScreen();
            case 17:
                return SudokuScreens.buildSizeScreen();
            case 15:
                return SudokuScreens.buildLevelScreen();
            case 42:
                return SudokuScreens.buildSortedPackList(0);
            case 43:
                return SudokuScreens.buildPackListScreen(puzzleType);
            case 44:
                return SudokuScreens.buildSortedPackList(packIndex);
            case 45:
                // Forms 45 to 48 build text screens that differ only in body string 53, 51, 55 or
                // 59; form 49 uses the version string instead.
                return SudokuScreens.createTextScreen(50,
                        getString(53),
                        getString(3),
                        13);
            case 46:
                return SudokuScreens.createTextScreen(50,
                        getString(51),
                        getString(3),
                        13);
            case 47:
                return SudokuScreens.createTextScreen(50,
                        getString(55),
                        getString(3),
                        13);
            case 48:
                return SudokuScreens.createTextScreen(50,
                        getString(59),
                        getString(3),
                        13);
            case 49:
                return SudokuScreens.createTextScreen(50,
                        SudokuScreens.getVersionString(),
                        getString(3),
                        13);
            case 16:
                return SudokuScreens.buildExitScreen();
            case 54:
                return SudokuScreens.buildPurchaseList();
            case 55:
                return SudokuScreens.buildPurchaseDetails();
            case 57:
                return SudokuScreens.buildPurchaseConfirm();
            case 59:
                return SudokuScreens.downloadPack();
            case 60:
                return SudokuScreens.buildAccountScreen();
            case 1:
                return SudokuScreens.buildIntroScreen();
            case 61:
                return SudokuScreens.buildChoiceScreen(0);
            case 62:
                return SudokuScreens.buildChoiceScreen(1);
            case 53:
                return SudokuScreens.buildStartScreen();
            default:
                new IllegalArgumentException("getForm() called with invalid newWindowID");
                return null;
        }
        return SudokuScreens.buildMainMenu();
    }

    /**
     * Returns the string for an index inside the loaded table, or a placeholder otherwise: with 60
     * strings, index 70 gives "String 70 not defined". A negative index throws, and so does any
     * call while languageStrings is still null.
     */
    public static String getString(int index) {
        if (index < languageStrings.length) {
            return languageStrings[index];
        }
        new StringBuffer().append("String nbr ").append(index).append(" not defined in language file");
        return new StringBuffer().append("String ").append(index).append(" not defined").toString();
    }
}
