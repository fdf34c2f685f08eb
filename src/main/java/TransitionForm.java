import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Form with a footer bar that can show a string on its left and on its right
 * side.
 */
public final class TransitionForm extends BaseForm implements Drawable {
    /**
     * Height of the footer bar, shared by all instances.
     */
    private static int footerHeight = 0;
    /**
     * Where to draw text on the footer
     */
    private static Padding footerMetrics = defaultPadding;
    /**
     * The shared text renderer used for footer text. Must be configured via
     * {@link #configure(BaseFont, Padding)}.
     */
    private static BaseFont textRenderer = null;
    /**
     * Text on the left of the footer bar, or <code>null</code> for none.
     */
    private String leftFooter = null;
    /**
     * Text on the right of the footer bar, or <code>null</code> for none.
     */
    private String rightFooter = null;
    /**
     * Id of the event sent for the first footer action.
     */
    private int targetId = -1;
    /** Group of the event or key sent for the first footer action. */
    private int targetType = -1;
    /**
     * First footer action: Integer.MAX_VALUE sends an event, Integer.MAX_VALUE - 1
     * a key.
     */
    private int exitCode = -1;
    /**
     * Key mask that triggers the first footer action.
     */
    private int exitMask = 8192;
    /**
     * Id of the event sent for the second footer action.
     */
    private int altTargetId = -1;
    /** Group of the event or key sent for the second footer action. */
    private int altTargetType = -1;
    /** Second footer action, same values as {@link #exitCode}. */
    private int altExitCode = -1;

    private Skin contentPanel = null;
    private boolean overlayPending = false;
    private boolean imageOverlayActive = false;
    private boolean frameImageActive = false;

    private FrameSprite spriteSheet = null;
    private Image frameImage = null;
    private int elapsedMillis = 0;

    public static boolean slideRight = false;
    private int[] cheatCodeMasks = {512, 2048, 512, 256};
    private int cheatCodeIndex = 0;

    /**
     * Removes the background of the current form.
     */
    public static void clearBackground() {
        if (currentForm != null) {
            currentForm.background = null;
        }
    }

    public static void configure(final BaseFont renderer, final Padding margins) {
        textRenderer = renderer;
        if (margins != null) {
            footerMetrics = margins;
        }
        // Height is one text line plus the top and bottom margins; margins of 2 and 3 with a 12
        // pixel line give 17. The renderer must be passed in non-null, and a null margins argument
        // keeps the previous metrics.
        footerHeight = (textRenderer.getLineHeight() + footerMetrics.top) + footerMetrics.bottom;
    }

    /**
     * The panel argument is not stored, so contentPanel stays null.
     */
    public TransitionForm(final int id, final int value, final Skin panel) {
        super(id, value);
    }

    public final void setFooter(final int targetId, final int targetType, final String left, final int exitCode,
            final int altTargetId, final int altTargetType, final String right, final int altExitCode) {
        this.targetId = targetId;
        this.targetType = targetType;
        this.exitCode = exitCode;
        this.altTargetId = altTargetId;
        this.altTargetType = altTargetType;
        this.altExitCode = altExitCode;
        setFooterText(left, right);
    }

    public final void setFooterText(final String left, final String right) {
        leftFooter = left;
        rightFooter = right;
        // Flag 2 asks for the whole form, footer included, to be repainted.
        setRepaintFlags(2);
    }

    public final void deactivate() {
    }

    /**
     * Handles a key: a key sequence on form 6, links on forms 61 and 62, the
     * selected item, the two footer actions and moving the selection.
     *
     * @return 0 if the key was used, 1 otherwise
     */
    public final int handleKeyPress(int keyMask, final int keyCode) {
        Message msg = null;

        if (getId() == 6) {
            // A key sequence entered on form 6 sets the hidden flag.
            if ((keyMask & cheatCodeMasks[cheatCodeIndex]) == cheatCodeMasks[cheatCodeIndex]) {
                cheatCodeIndex++;
                if (cheatCodeIndex >= cheatCodeMasks.length) {
                    SudokuCanvas.active = true;
                    cheatCodeIndex = 0;
                    // Returns 1 on completion, so the last key of the sequence is reported as
                    // unused.
                    return 1;
                }
                return 0;
            } else {
                cheatCodeIndex = 0;
            }
        }
        // Forms 61 and 62 open a link and close the MIDlet.
        if (getId() == 61) {
            // Any of these key bits opens the link; the MIDlet is closed only when the launcher
            // reports success, and a refused close is ignored.
            if ((keyMask & 0x102100) != 0) {
                if (UrlLauncher.openUrl(GameSettings.firstLinkUrl, SudokuMIDlet.instance)) {
                    try {
                        SudokuMIDlet.instance.destroyApp(false);
                    } catch (MIDletStateChangeException ex) {
                    }
                }
            }
        }
        if (getId() == 62) {
            if ((keyMask & 0x102100) != 0) {
                if (UrlLauncher.openUrl(GameSettings.secondLinkUrl, SudokuMIDlet.instance)) {
                    try {
                        SudokuMIDlet.instance.destroyApp(false);
                    } catch (MIDletStateChangeException ex) {
                    }
                }
            }
        }

        // Soft keys reach the selected item only if their footer action is Integer.MAX_VALUE - 3.
        if (selectedIndex != -1) {
            // A soft key bit (0x2000 first, 0x4000 second) bypasses the selected item unless its
            // footer action is Integer.MAX_VALUE - 3, which hands the key to the item instead.
            if (((keyMask & 0x2000) == 0 || exitCode == Integer.MAX_VALUE - 3) && ((keyMask & 0x4000) == 0 || altExitCode == Integer.MAX_VALUE - 3)) {
                msg = getItem(selectedIndex);
                if (msg.handleKeyPress(keyMask, keyCode) == 0) {
                    addRepaintFlags(msg.getRepaintFlags());
                    return 0;
                }
            }
        }
        if (listener != null) {
            // The first action uses exitMask while the second is hard-wired to 0x4000. Both
            // consume the key even when their code matches neither sending value.
            if ((keyMask & exitMask) != 0) {
                if (exitCode == Integer.MAX_VALUE) {
                    final TextScroller event = new TextScroller(targetId, targetType, null, null, 0);
                    listener.onEvent(event);
                } else if (exitCode == Integer.MAX_VALUE - 1) {
                    // slideRight records which side triggered the action and sets the slide
                    // direction of the next form.
                    slideRight = false;
                    listener.onKey(targetType, this.value);
                }
                return 0;
            }
            if ((keyMask & 0x4000) != 0) {
                if (altExitCode == Integer.MAX_VALUE) {
                    final TextScroller event = new TextScroller(altTargetId, altTargetType, null, null, 0);
                    listener.onEvent(event);
                } else if (altExitCode == Integer.MAX_VALUE - 1) {
                    slideRight = true;
                    listener.onKey(altTargetType, this.value);
                }
                return 0;
            }

        }
        int newId = -1;
        // Bit 2 moves the selection back and bit 0x40 forward; when both are set, back wins.
        if ((keyMask & 2) != 0) {
            newId = findPrevSelectable(0);
        } else if ((keyMask & 0x40) != 0) {
            newId = findNextSelectable(0);
        }
        if (newId != -1) {
            final int oldId = selectedIndex;
            selectIndex(newId);
            // If the selection has changed then notify the listener.
            if (listener != null) {
                msg = getItem(selectedIndex);
                if (oldId != -1) {
                    getItem(oldId);
                }
                listener.onEventPair(msg, this);
            }
            return 0;
        }

        return 1;
    }

    /**
     * Paints the sliding sprite or image, the loading screen or the form with
     * its footer, depending on the current state.
     */
    public final void paint(final Graphics graphics) {

        if (overlayPending) {
            int centerX = (bounds.width / 2);

            // Frame 3 is the resting frame for stage 0 and the slide out.
            spriteSheet.setFrame(3);

            if (stage == 1) {
                // At 100 percent the centre moves by half the width plus half a frame, so the
                // sprite is just off the left edge. Width 240 and frame 40 give 140 pixels.
                centerX -= transitionProgress * ((bounds.width + spriteSheet.getWidth()) / 2) / 100;
                // Progress runs 100 to 0 while sliding in, giving frames 0 to 3: (100-0)/26 = 3,
                // (100-100)/26 = 0.
                spriteSheet.setFrame((100 - transitionProgress) / 26);
            } else if (stage == 2) {
                centerX += transitionProgress * ((bounds.width + spriteSheet.getWidth()) / 2) / 100;
            }

            // Clear the background to white
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, bounds.width, bounds.height);

            // The sprite is dereferenced above, so this check never saves a null sheet.
            if (spriteSheet != null) {
                spriteSheet.setPosition(centerX - spriteSheet.getWidth() / 2 + spriteSheet.getOffsetX(), (bounds.height - spriteSheet.getHeight()) / 2 + spriteSheet.getOffsetY());
                spriteSheet.paint(graphics);
            }

            return;
        }
        if (frameImageActive) {
            int centerX = (bounds.width / 2);
            if (stage == 1) {
                centerX -= transitionProgress * ((bounds.width + frameImage.getWidth()) / 2) / 100;
            } else if (stage == 2) {
                centerX += transitionProgress * ((bounds.width + frameImage.getWidth()) / 2) / 100;
            }
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, bounds.width, bounds.height);
            if (frameImage != null) {
                graphics.drawImage(frameImage, centerX - frameImage.getWidth() / 2, (bounds.height - frameImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (stage == 3) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, bounds.width, bounds.height);
            textRenderer.drawString(graphics, "LOADING", bounds.width / 2, bounds.height / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
            return;
        }
        if (stage == 0 || stage == 1 || stage == 2) {
            paintScene(graphics);
        }
    }

    private void paintScene(final Graphics graphics) {
        int style = getRepaintFlags();

        // The background and footer are drawn only for flags 2 and 3; other values repaint just
        // the items.
        if ((style == 2 || style == 3) && background != null) {
            background.paint(graphics, 0, 0, bounds.width, bounds.height, transitionProgress, focused);
        }

        // Cubic ease on progress/4 (0..25): at 100 percent 25^3/2 = 7812, times the width over
        // 6923, moves about 1.13 widths, so the form fully leaves the screen.
        int x = ((((transitionProgress / 4) * (transitionProgress / 4)) * (transitionProgress / 4)) / 2) * bounds.width / 6923;
        if (!slideRight) {
            x = -x;
        }
        // Sliding in reverses the sign so the form enters from the side it would leave by.
        if (stage == 1) {
            x = -x;
        }
        graphics.translate(x, 0);
        super.paint(graphics);
        graphics.translate(-x, 0);

        // The footer slides down out of view while the form moves.
        if (style == 2 || style == 3) {
            // Same cubic, scaled so 100 percent drops the footer by about 2.17 footer heights,
            // fully below the edge.
            x = ((((transitionProgress / 4) * (transitionProgress / 4)) * (transitionProgress / 4)) / 2) * footerHeight / (60 * 60);
            graphics.translate(0, x);
            // The clip is saved and restored so the footer clip does not leak to later drawing.
            // The translation is not undone.
            final Rect clip = Rect.fromClip(graphics);
            graphics.setClip(bounds.x, bounds.y + (bounds.height - footerHeight), bounds.width, footerHeight);

            if (background != null) {
                background.paint(graphics, bounds.x, bounds.y + (bounds.height - footerHeight), bounds.width, footerHeight, 0, false);
            }
            if (leftFooter != null) {
                textRenderer.drawString(graphics, leftFooter, bounds.x + footerMetrics.left, bounds.y + (bounds.height - footerHeight)
                        + footerMetrics.top + textRenderer.getTopPadding(), Graphics.TOP | Graphics.LEFT, 0);
            }

            if (rightFooter != null) {
                // The -1 keeps the right-anchored text inside the last pixel column.
                textRenderer.drawString(graphics, rightFooter, bounds.x + (bounds.width - footerMetrics.right) - 1, bounds.y + (bounds.height - footerHeight)
                        + footerMetrics.top + textRenderer.getTopPadding(), Graphics.TOP | Graphics.RIGHT, 0);
            }
            clip.applyClip(graphics);
        }
    }

    /**
     * Shows a sprite with four frames stacked vertically instead of the form.
     */
    public final void startImageTransition(final Image image, final int time) {
        overlayPending = true;
        // The image holds four frames stacked vertically, each one quarter of its height.
        spriteSheet = new FrameSprite(image, image.getWidth(), image.getHeight() / 4);

        // The slide ends by sending key group 100 with the form's value; the time argument is
        // not used.
        this.targetId = -1;
        this.targetType = 100;
        exitCode = Integer.MAX_VALUE - 1;
    }

    public final void startFrameTransition(final Image image, final int time) {
        overlayPending = false;
        frameImageActive = true;
        frameImage = image;
        this.targetId = -1;
        // The image ends by sending key group 2, the exit; the time argument is not used.
        this.targetType = 2;
        exitCode = Integer.MAX_VALUE - 1;

    }

    public final void update(final long frameDelta, final long timeDelta) {

        super.update(frameDelta, timeDelta);

        if (stage == 1 || stage == 2) {
            setRepaintFlags(3);
        }
        // Forms with value -2 move on by themselves after two seconds.
        if (this.value == -2) {
            if (stage != 1 && stage != 2) {
                // Outside slides, time counts by timeDelta, during slides by frameDelta.
                elapsedMillis += timeDelta;
            } else {
                elapsedMillis += frameDelta;
            }
            // After 2000 ms the key goes to the parent on every tick while shown, since the
            // counter is not reset here.
            if (elapsedMillis >= 2000) {
                if (stage == 0) {
                    listener.onKey(targetType, this.value);
                }
            }
        }

    }

    /**
     * Lays out the items above the footer: kind 0 from the top, kind 2 from the
     * bottom and the first item of kind 1 centred in the space between.
     */
    public final void setSize(final int width, final int height) {

        super.setSize(width, height);

        // The footer strip is reserved below the item area before any item is placed.
        frame.height -= footerHeight;
        final int h = frame.height;

        int centerY = -1;
        int top = 0;
        int index = -1;
        int bottom = h;
        selectedIndex = -1;
        Message item = null;

        for (index = 0; index < items.size(); index++) {
            item = getItem(index);

            // The first pending item becomes the selection, in list order.
            if (selectedIndex == -1 && item.isPending()) {
                selectedIndex = index;
            }
            // Only the first kind-1 item is held back for centring; later kind-1 items are sized
            // but not placed.
            if (item.getFlags() == 1 && centerY < 0) {
                centerY = index;
                continue;
            }

            item.setSize(frame.width, bottom - top);

            final Rect r = item.getBounds();
            if (item.getFlags() == 0) {
                item.setPosition((frame.width - r.width) / 2, top);
                top += r.height;
            }
        }

        // Kind-2 items are stacked upward only from the end of the list, stopping at the first
        // item that is not kind 2.
        for (index = items.size() - 1; index >= 0; index--) {
            item = getItem(index);
            final Rect r = item.getBounds();
            if (item.getFlags() != 2) {
                break;
            }
            bottom -= r.height;
            item.setPosition((frame.width - r.width) / 2, bottom);
        }

        if (centerY >= 0) {

            item = getItem(centerY);
            item.setSize(frame.width, bottom - top);
            // The centred item gets the space left between the top and bottom stacks.
            item.setPosition((frame.width - item.getBounds().width) / 2, top + ((bottom - top) - item.getBounds().height) / 2);

            if (selectedIndex == -1 && item.isPending()) {
                selectedIndex = centerY;
                item.setFocused(true);
                focusable = true;
            }
        }

        setRepaintFlags(2);
    }

    public final void update() {
    }

    public final boolean isFinished() {
        return false;
    }

}
