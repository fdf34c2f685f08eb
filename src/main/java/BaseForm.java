import javax.microedition.lcdui.Graphics;

/**
 * Form that slides in and out when the screen changes and that hands the new
 * screen to the controller.
 */
public abstract class BaseForm extends ItemContainer implements GameListener, Scene {

    private static SudokuMIDlet midlet = null;

    public static void setMidlet(final SudokuMIDlet m) {
        midlet = m;
    }

    /**
     * 0 shown, 1 sliding in, 2 sliding out, 3 showing the loading screen, 4
     * switching to the next screen.
     */
    public int stage = 1;


    /**
     * The form currently on screen.
     */
    public static BaseForm currentForm = null;
    private static int pendingFormId = -1;
    private static int pendingCanvasId = -1;
    private static int pendingFlags = 0;

    private static long transitionElapsed = 0;
    /** Progress of the slide animation in percent. */
    public static int transitionProgress = 0;
    /** Set once the loading screen has been requested. */
    private static boolean slideDone = false;

    /**
     * Key events queued by {@link #pressAt(int, int)} and handled on the next
     * tick.
     */
    private static int[] queuedKeyMasks = new int[5];
    private static int[] queuedKeyCodes = new int[5];
    private static int queuedCount = -1;

    private boolean isQueueing = false;

    /**
     * Set once the form has been given its size.
     */
    private boolean layoutReady = false;

    /**
     * Item to select as soon as the form has its size.
     */
    private Message pendingListener = null;

    /**
     * Set once the form has been drawn; the animation waits for it.
     */
    private static boolean transitionActive;
    /**
     * Set when the animation has reached its end.
     */
    private static boolean transitionFinished;

    /**
     * Starts the switch with the given flags: 1 slides the new form in, 2 slides
     * the current form out, 4 shows the loading screen.
     */
    private static final void applyFlags(final int flags) {
        pendingFlags = flags;
        // With no form on screen the switch happens at once, ignoring the slide flags.
        if (currentForm == null) {
            switchScreen();
            return;
        }
        // Flag 2 wins over 4; with neither, the next tick switches straight away.
        if ((pendingFlags & 2) != 0) {
            resetTransition(2);
            currentForm.stage = 2;
        } else if ((pendingFlags & 4) != 0) {
            currentForm.stage = 3;
        } else {
            currentForm.stage = 4;
        }
    }

    public static final void switchToForm(final int formId, final int flags) {
        pendingFormId = formId;
        pendingCanvasId = -1;
        applyFlags(flags);
    }

    public static final void switchToCanvas(final int canvasId, final int flags) {
        pendingFormId = -1;
        pendingCanvasId = canvasId;
        applyFlags(flags);
    }

    /**
     * Replaces the current form with the pending form or canvas.
     */
    private static final void switchScreen() {
        Scene newScreen;
        if (pendingCanvasId == -1) {
            if (currentForm != null) {
                currentForm.setFocused(false);
                currentForm.deactivate();

                // The old form is deactivated and told to leave before the new one is created.
                newScreen = currentForm = midlet.createForm(pendingFormId);

            } else {
                newScreen = currentForm = midlet.createForm(pendingFormId);

            }
            // Leftover of a debug message; it has no effect.
            new StringBuffer().append("Form.switchIt(): IAction.getForm(").append(pendingFormId).append(", .., ..) == null");

            if ((pendingFlags & 1) != 0) {
                resetTransition(1);
                currentForm.stage = 1;
            } else {
                // Without a slide-in the form is shown at once and queued keys are dropped.
                queuedCount = -1;
                transitionProgress = 0;
                currentForm.stage = 0;

                currentForm.setRepaintFlags(3);

            }

            LevelPack.instance.setScene(currentForm);
        } else {
            // A canvas leaves no current form, so getCurrentForm returns null.
            newScreen = null;
            if (currentForm != null) {
                newScreen = midlet.createCanvas(pendingCanvasId);
                currentForm.deactivate();

                currentForm = null;
            } else {
                newScreen = midlet.createCanvas(pendingCanvasId);
            }

            // Leftover of a debug message; it has no effect.
            new StringBuffer().append("Form.switchIt(): IAction.getCanvas(").append(pendingCanvasId).append(", ").append(
                ", .., ..) == null");

            LevelPack.instance.setScene(newScreen);
        }

        System.gc();

    }

    /**
     * Resets the animation: kind 1 starts at 100 percent, kind 2 at 0 percent.
     */
    private static final void resetTransition(final int kind) {
        // Bit 1 is checked first, so kind 3 resets like a slide in.
        if ((kind & 1) != 0) {
            transitionElapsed = 0;
            transitionProgress = 100;
            transitionActive = false;
            transitionFinished = false;
        } else if ((kind & 2) != 0) {
            transitionElapsed = 0;
            transitionProgress = 0;
            transitionActive = false;
            transitionFinished = false;
        }
    }

    /**
     * Advances the animation and the state of the form. Each slide takes 800 ms.
     */
    public final void tick(final long frameDelta, final long timeDelta) {

        if (this.stage == 2) {
            if (transitionActive) {
                transitionElapsed += frameDelta;
                // 16.16 fixed point, rounded to the nearest percent
                final long scaled = (transitionElapsed * 100L) << 16;
                final int percent = (int) (((scaled << 16) / (800L << 16)) + 32768L) >> 16;
                transitionProgress = percent;
                // Reaching 100 first sets transitionFinished; the switch happens on a later tick,
                // so the final frame is drawn.
                if (transitionProgress >= 100 && transitionFinished) {
                    transitionProgress = 100;
                    if ((pendingFlags & 4) != 0) {
                        this.stage = 3;
                    } else {
                        this.stage = 4;
                    }
                } else {
                    if (transitionProgress >= 100) {
                        transitionProgress = 100;
                        transitionFinished = true;
                    }
                    queuedCount = -1;
                    update(frameDelta, timeDelta);
                }

            }
            setRepaintFlags(3);
        }
        if (stage == 3) {
            if (!slideDone) {
                setRepaintFlags(3);
                slideDone = true;
                transitionActive = false;
            } else if (transitionActive) {
                // The switch waits until draw has shown the loading screen once.
                stage = 4;
                slideDone = false;
            }
        }
        if (stage == 4) {
            switchScreen();
        } else if (this.stage == 1) {
            if (transitionActive) {
                transitionElapsed += frameDelta;
                // Progress falls linearly from 100 to 0 over 800 ms, clamped to 0.
                final int progress = 100 - (int) ((100L * transitionElapsed) / 800);
                if (transitionProgress > 0 && progress <= 0) {
                    transitionProgress = 0;
                } else {
                    transitionProgress = progress;
                }

                // Progress is clamped to 0 just above, so this branch only runs when the raw value
                // was negative; the form becomes shown one tick after finishing.
                if (transitionProgress < 0 && transitionFinished) {
                    transitionProgress = 0;
                    queuedCount = -1;
                    this.stage = 0;
                    setRepaintFlags(3);
                } else {
                    if (transitionProgress < 0) {
                        transitionProgress = 0;
                        transitionFinished = true;
                    }
                    queuedCount = -1;
                    update(frameDelta, timeDelta);
                }
            }
            setRepaintFlags(3);
        }

        if (this.stage == 0) {
            if (queuedCount != -1) {
                // queuedCount is the index of the last queued event, so the loop runs inclusive.
                for (int count = 0; count <= queuedCount; count++) {
                    this.handleKeyPress(queuedKeyMasks[count], queuedKeyCodes[count]);
                }
                queuedCount = -1;
            }
            update(frameDelta, timeDelta);
        }

        if (this.getRepaintFlags() != 0) {
            LevelPack.instance.repaint();
        }
    }

    /**
     * Queues a key event to be handled on the next tick; at most five are kept.
     */
    public final void pressAt(int keyMask, int keyCode) {
        // Keys are queued only while shown; ones arriving during a slide are dropped, as are more
        // than five.
        if (isQueueing || stage != 0) {
            return;
        }
        isQueueing = true;
        if (queuedCount + 1 < queuedKeyMasks.length) {
            queuedKeyMasks[queuedCount + 1] = keyMask;
            queuedKeyCodes[queuedCount + 1] = keyCode;
            queuedCount++;
        }
        isQueueing = false;
    }

    public final void moveTo(final int width, final int height) {
        if (bounds.width != width || bounds.height != height) {
            setSize(width, height);
            if (getRepaintFlags() != 0) {
                LevelPack.instance.repaint();
            }
        }
        layoutReady = true;
        if (pendingListener != null) {
            selectItem(pendingListener);
            pendingListener = null;
        }
    }

    public final void draw(final Graphics graphics) {
        paint(graphics);
        setRepaintFlags(0);
        // The animation clock starts only after the first draw, so the slide does not skip frames
        // before anything is shown.
        transitionActive = true;
    }

    public final void release() {
        setRepaintFlags(3);
    }

    public final void dispose() {
    }

    /**
     * Selects the item, or keeps it until the form has its size.
     */
    public final boolean selectItem(final Message item) {
        // Before layout the item is remembered and returns false; moveTo selects it later.
        if (layoutReady) {
            return super.selectItem(item);
        }
        this.pendingListener = item;
        return false;
    }

    // Forms must not act as listeners.
    public final void onEvent(final Message item) {
        // Always throws, so a form must never be registered as a listener.
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onEventPair(final Message item, final Message other) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onCommand(final Message item) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    public final void onKey(final int id, final int key) {
        throw new Error("40 - on Nokia 6630 and Samsung D500. Form should not implement IActionListener. See Wiki");
    }

    /**
     * Returns the form currently on screen, or <code>null</code> if a canvas is
     * shown.
     */
    public static final BaseForm getCurrentForm() {
        return currentForm;
    }

    public BaseForm(final int id, final int value) {
        super(id, value);
        super.focusable = true;
        this.setFocused(true);
    }

    /**
     * Called on the current form before it is replaced.
     */
    public void deactivate() {
    }
}
