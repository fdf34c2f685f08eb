import javax.microedition.lcdui.Graphics;

/**
 * Single-line text item. When the measured text fits the
 * frame width it shows statically (left/center/right per align flag);
 * when too wide, the text scrolls horizontally with a pause at
 * each end. An optional icon is drawn at the left.
 */
public final class TextScroller extends BaseItem {
	private String text = null;
	private BaseFont font = null;
	public BaseFont idleFont = null;
	private int alignment = 0;
	private Rect textRect = null;
	private boolean scrolling = false;
	private boolean scrollDown = true;
	private boolean pauseScroll = true;
	private long scrollTimer = 0L;
	private int scrollOffset = 0;
	private FrameSprite icon = null;
	private int iconFrame = -1;
	private int focusFrame = -1;
	/* Widest icon frame, or 0 without icon. */
	private int leftInset = 0;
	/**
	 * Holds the tallest icon frame's height.
	 */
	private int iconAreaWidth = 0;
	private int gap = 0;
	/* Set in setSize() for icon/text paint placement. */
	private int contentX = 0;
	private int contentY = 0;
	private int iconOffsetX = 0;
	private int iconOffsetY = 0;
	private boolean dirty = false;

	/** Construct with static text and alignment mode. */
	public TextScroller(int id, int value, String text, BaseFont font, int alignment) {
		super(id, value);
		this.text = text;
		this.font = font;
		this.alignment = alignment;
	}

	/** Slots: frameA is shown while focused, frameB otherwise; a negative
	 *  frame draws nothing. frameC is ignored, the gap is always 3. */
	public final void setIcon(FrameSprite icon, int frameA, int frameB, int frameC) {
		this.icon = icon;
		this.iconFrame = frameA;
		this.focusFrame = frameB;
		this.gap = 3;
		// Reset first so a call with negative frames leaves no inset from an earlier icon.
		leftInset = 0;
		iconAreaWidth = 0;
		if (frameA >= 0) {
			icon.setFrame(frameA);
			leftInset = icon.getWidth();
			iconAreaWidth = icon.getHeight();
			iconOffsetX = icon.getOffsetX();
			iconOffsetY = icon.getOffsetY();
		}
		if (frameB >= 0) {
			icon.setFrame(frameB);
			if (leftInset < icon.getWidth()) {
				leftInset = icon.getWidth();
				iconOffsetX = icon.getOffsetX();
			}
			if (iconAreaWidth < icon.getHeight()) {
				iconAreaWidth = icon.getHeight();
				iconOffsetY = icon.getOffsetY();
			}
		}
	}

	private void updateState() {
		if (background != null && background.getAlign() == 2) {
			setRepaintFlags(2);
		} else {
			setRepaintFlags(3);
		}
	}

	public final void setFocused(boolean selected) {
		super.setFocused(selected);
		if (focusable) {
			updateState();
		}
		// Any selection change restarts scrolling from the text start.
		scrollTimer = 0L;
		scrollOffset = 0;
	}

	public final void paint(Graphics g) {
		super.paint(g);
		// When clipTo refuses the frame, the scroll is reset and paused.
		if (frame.clipTo(g, null, true)) {
			if (focused) {
				if (iconFrame >= 0) {
					icon.setFrame(iconFrame);
					icon.setPosition(contentX + iconOffsetX, contentY + iconOffsetY);
					icon.paint(g);
				}
			} else if (focusFrame >= 0) {
				icon.setFrame(focusFrame);
				icon.setPosition(contentX + iconOffsetX, contentY + iconOffsetY);
				icon.paint(g);
			}
			Rect r2 = new Rect(frame);
			// With an icon, the text clip starts at the text so scrolled text never covers the
			// icon.
			if (leftInset != 0) {
				r2.x = textRect.x;
				r2.width = frame.width - (textRect.x - frame.x);
			}
			if (r2.clipTo(g, null, true)) {
				if (focused || idleFont == null) {
					font.drawString(g, text, textRect.x + scrollOffset, textRect.y + font.getLineHeight(), Graphics.TOP | Graphics.LEFT, 0);
					// Returns so the idle font is not drawn over the normal font.
					return;
				}
				idleFont.drawString(g, text, textRect.x + scrollOffset, textRect.y + idleFont.getLineHeight(), Graphics.TOP | Graphics.LEFT, 0);
			}
		} else {
			scrollOffset = 0;
			pauseScroll = true;
			scrollTimer = 0L;
			scrollDown = true;
		}
	}

	/** Pendulum animation — pause 300 ticks at both limits, scroll
	 *  left/right at 2px per 100 ticks. */
	public final void update(long elapsedTicks, long totalTicks) {
		if (!scrolling) {
			return;
		}
		if (focused || !isPending()) {
			if (pauseScroll) {
				scrollTimer += elapsedTicks;
				// The tick that ends the pause moves nothing.
				if (scrollTimer > 300L) {
					scrollTimer = 0L;
					pauseScroll = false;
					return;
				}
				return;
			}
			long tmp = elapsedTicks + scrollTimer;
			// 2 px per 100 ticks. For 80 ticks with no carry this gives 1 px, and 80 - 50 = 30
			// ticks carry over.
			int step = (int) ((tmp * 2L) / 100L);
			/* Fractional-tick remainder carries to next frame. */
			scrollTimer = tmp - ((step * 100) / 2);
			// Scrolling stops when the text's right end reaches this point.
			int minX = frame.width - 1 - contentX - leftInset - gap;
			if (scrollDown) {
				scrollOffset -= step;
				if (scrollOffset + textRect.width < minX) {
					scrollDown = false;
					// Clamps so the text ends exactly at minX before pausing.
					scrollOffset = minX - textRect.width;
					pauseScroll = true;
					scrollTimer = 0;
				}
			} else {
				scrollOffset += step;
				if (scrollOffset > 0) {
					scrollDown = true;
					scrollOffset = 0;
					pauseScroll = true;
					scrollTimer = 0;
				}
			}
			updateState();
		}
	}

	/** Measures the text and sizes bounds to the given width and the taller
	 *  of text and icon.
	 *  CENTER centers textRect and shifts contentX by -leftInset-gap so the
	 *  icon lands immediately left of the centred text block.
	 * Text wider than the free space → scrolling=true, alignment coerced to 4. */
	public final void setSize(int availableWidth, int height) {
		scrollOffset = 0;
		scrolling = false;
		scrollDown = true;
		pauseScroll = true;
		scrollTimer = 0L;
		// Text height is line height plus ascent plus descent.
		textRect = new Rect(padding.left + leftInset + gap, padding.top, font.stringWidth(text), font.getLineHeight() + font.getAscent() + font.getDescent());
		bounds.width = availableWidth;
		// The taller of icon and text sets the height, and the shorter is centred against it.
		if (iconAreaWidth > textRect.height) {
			bounds.height = iconAreaWidth + padding.top + padding.bottom;
			textRect.y = padding.top + (iconAreaWidth - textRect.height) / 2;
			contentY = padding.top;
		} else {
			bounds.height = textRect.height + padding.top + padding.bottom;
			contentY = (bounds.height - iconAreaWidth) / 2;
		}
		frame = padding.inset(0, 0, bounds.width, bounds.height);
		contentX = padding.left;
		int align = alignment;
		if (textRect.width > frame.width - leftInset - gap) {
			scrolling = true;
			// Alignment 4 has neither bit 1 nor bit 8 set, so scrolling text always starts at the
			// left.
			align = 4;
		}
		if ((align & 1) != 0) {
			textRect.x = (padding.left + leftInset + gap) + ((frame.width - textRect.width - leftInset) - gap) / 2;
			if (leftInset > 0) {
				contentX = textRect.x - leftInset - gap;
			} else {
				return;
			}
		} else if ((align & 8) != 0) {
			// Right alignment keeps 1 px inside the right inset.
			textRect.x = (bounds.width - textRect.width - padding.right) - 1;
			if (leftInset > 0) {
				contentX = textRect.x - leftInset - gap;
				return;
			}
		}
	}
}
