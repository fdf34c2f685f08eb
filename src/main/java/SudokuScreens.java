/*
 * Builds the game's screens and loads, caches and recolours its image resources. Most screen
 * builders follow one path: createScreen makes a TransitionForm with the shared tiled background,
 * a header or footer helper sets the soft keys, and a ScrollableList filled with menu items,
 * labels or images is added to the form, with the MIDlet instance as controller throughout. Static
 * state links the methods: buildSortedPackList sets packList, which the pack list,
 * countMarkedCells and renderPackImage read; prepareBackground writes the size and offset fields
 * that the getters return; the image cache is shared by every caller. The download screens need
 * buildStartScreen to run first, because it creates accountClient, which the purchase screens and
 * downloadPack use without a null check.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MIDlet specific part of UI system
 */
public final class SudokuScreens implements Drawable {

	/**
	 * Number of image resources
	 */
	private static final int IMAGE_NUM = 68;

	/**
	 * Loaded images.
	 */
	private static Image[] images = new Image[IMAGE_NUM];

	/**
	 * Entries of the current level pack, replaced on each call to buildSortedPackList.
	 * buildPackListScreen, countMarkedCells and renderPackImage read it, so one of those calls
	 * must come first.
	 */
	public static EntryList packList;

	/**
	 * Read only in createResultScreen, where a positive value selects 44 instead of 43 as the left
	 * soft-key target.
	 */
	public static int purchasedCount;

	/**
	 * Horizontal offset of the most recently prepared background.
	 */
	private static int imageOffsetX;

	/**
	 * Vertical offset of the most recently prepared background.
	 */
	private static int imageOffsetY;

	public static int selectedIndex = 0;

	public static int pageIndex = 0;

	public static int scrollOffset = 0;

	public static int introX;

	public static int introY;

	public static int boardOffsetX = 0;

	public static int boardOffsetY = 0;

	/**
	 * Pixels of the frame image in renderPackImage. That method writes the picture and draws from
	 * offset imageSize * imageSize onward, and the field keeps the buffer after it returns.
	 */
	private static int[] pixelBuffer = null;

	/**
	 * Set by prepareBackground from the background size tables and returned by getImageWidth.
	 */
	private static int imageWidth;

	/**
	 * Set by prepareBackground together with imageWidth and returned by getImageHeight.
	 */
	private static int imageHeight;

	/**
	 * Replaced on every call to buildStartScreen. buildPurchaseList, buildPurchaseDetails,
	 * buildPurchaseConfirm and downloadPack all dereference it directly.
	 */
	private static AuthClient accountClient;

	/**
	 * Created lazily once, then reused, so the names and numbers from its last fetchPackList stay
	 * available for downloadPack to index.
	 */
	private static PackListDownloader serverClient;

	/**
	 * In prepareBackground it makes index 9 of the size tables apply to every id and turns off the
	 * fixed 176 by 220 area for id 8.
	 */
	public static boolean compactLayout;

	/**
	 * Forces the fixed 176 by 220 area in prepareBackground and makes getImage load id 21 from the
	 * path at index 57.
	 */
	public static boolean smallScreen;

	/**
	 * Width of the frame image read in renderPackImage; the method treats the picture as a square
	 * of this side.
	 */
	private static int imageSize;

	static {
		new Padding(30, 30, 30, 30);
	}

	/**
	 * Creates a list of level items. Every item performs the given action and
	 * shows an icon taken from a shared image strip.
	 * 
	 * @param variant
	 *            the screen id
	 * @param action
	 *            the action each item performs
	 * @return a new screen with the level items
	 */
	public static BaseForm buildItemList(int variant, int action) {
		String[] items;
		String label;
		int[] itemActions;
		int[] itemVariants;
		int i; // loop variable

		// The three arrays are sized from langExtras but filled from langValues, so the two
		// language tables must have the same length.
		items = new String[LevelPack.langExtras.length];
		itemActions = new int[items.length];
		itemVariants = new int[items.length];

		GameSettings.getInstance().setLanguageIndex(0);
		for (i = 0; i < LevelPack.langValues.length; i++) {
			// createMenuItem receives itemActions[i] as the item id and itemVariants[i] as its
			// action. Each item's id is therefore its position, and every item has the given
			// action.
			itemActions[i] = i;
			itemVariants[i] = action;
			items[i] = LevelPack.langValues[i];
		}
		label = LevelPack.langTitles[GameSettings.getInstance().getLanguageIndex()];

		TransitionForm screen = createScreen(variant, variant);

		// Image 50 is not cached by getImage, so each call loads a fresh strip. The sprite frames
		// are half its width and a quarter of its height.
		Image image = getImage(50);
		FrameSprite diamond = new FrameSprite(image, image.getWidth() / 2,
				image.getHeight() / 4);

		setTitle(screen, label);

		ScrollableList menu = createScrollable(variant);

		for (i = 0; i < itemActions.length; ++i) {
			TextScroller item = createMenuItem(itemActions[i], itemVariants[i],
					items[i]);
			item.setIcon(diamond, i, i, 3);
			menu.add(item, 100);
		}

		screen.add(menu, 1);
		return screen;
	}

	/**
	 * Creates a screen that shows a single image.
	 * 
	 * @return a new screen
	 */
	public static BaseForm buildIntroScreen() {
		TransitionForm screen;
		screen = createScreen(-2, -2);
		// Image 1 is in the uncached group of getImage, so the transition gets its own copy.
		screen.startImageTransition(getImage(1), 100);
		return screen;
	}

	public static BaseForm buildExitScreen() {
		TransitionForm screen;
		screen = createScreen(-2, -2);
		// Image 67 is also loaded anew on each call rather than taken from the cache.
		screen.startFrameTransition(getImage(67), 2);
		return screen;
	}

	public static BaseForm buildHelpScreen() {
		TransitionForm screen;
		// The text screen is built with an empty footer label and soft key 0. setFooter is then
		// called last, so these two soft-key commands are the final footer settings.
		screen = createTextScreen(1, SudokuMIDlet.getString(21), "", 0);
		screen.setFooter(1, 4, SudokuMIDlet.getString(0), 2147483646, 1, 3,
				SudokuMIDlet.getString(1), 2147483646);
		return screen;
	}

	public static BaseForm buildInfoScreen() {
		// item_variants stays all zero, so the single item has id 0 and action 6.
		int[] item_variants = new int[1];
		int[] item_actions = new int[item_variants.length];
		String[] item_labels = new String[item_variants.length];
		item_actions[0] = 6;
		item_labels[0] = SudokuMIDlet.getString(3);
		return buildMenu(6, item_variants, item_actions, item_labels,
				SudokuMIDlet.getString(2), SudokuMIDlet.getString(3), 6);
	}

	public static BaseForm buildSettingsScreen() {
		int[] item_variants = new int[2];
		int[] item_actions = new int[item_variants.length];
		String[] item_labels = new String[item_variants.length];
		// Actions 61 and 62 are the two ids that buildChoiceScreen produces for choices 0 and
		// other values.
		item_actions[0] = 61;
		item_labels[0] = SudokuMIDlet.getString(74);
		item_actions[1] = 62;
		item_labels[1] = SudokuMIDlet.getString(75);
		return buildMenu(32, item_variants, item_actions, item_labels,
				SudokuMIDlet.getString(2), SudokuMIDlet.getString(3), 6);
	}

	/**
	 * Creates a choice screen. Variant 0 uses the first link URL, any other
	 * variant the second; the question label is only shown when that
	 * URL is set.
	 * 
	 * @return a new form.
	 */
	public static BaseForm buildChoiceScreen(int action_id) {
		// Example: action_id 0 gives id 61, firstLinkUrl, image 46 and text 77. Any other value,
		// such as 1, gives id 62, secondLinkUrl, image 47 and text 78.
		int id = (action_id == 0) ? 61 : 62;
		String variant = action_id == 0 ? GameSettings.firstLinkUrl : GameSettings.secondLinkUrl;
		// One painter object serves both as the form's constructor style and as its background.
		BorderPainter image_style = new BorderPainter(null, new int[] { 0, 0 }, 0, 0);
		TransitionForm tf = new TransitionForm(id, 0, image_style);
		tf.setBackground(image_style);
		tf.setController((GameListener) SudokuMIDlet.instance);
		// With no URL the left footer slot has no label. With a URL it shows the title of the
		// current language.
		if (variant == null) {
			// no choice made earlier
			tf.setFooter(id, id, null, 0, 32, 32,
					SudokuMIDlet.getString(3), 2147483646);
		} else {
			tf.setFooter(id, id, LevelPack.langTitles[GameSettings
					.getInstance().getLanguageIndex()], 2147483644, 32, 32,
					SudokuMIDlet.getString(3), 2147483646);
		}
		ScrollableList list = new ScrollableList(-1, -1, true, false);
		if (variant != null) {
			list.add(new WrappedTextLabel(-1, -1, SudokuMIDlet.getString(76),
					getFont(0), 1), 100);
		}
		// Images 46 and 47 are in the uncached group, so each choice screen loads its own copy.
		Image image = getImage(action_id == 0 ? 46 : 47);
		list.add(new ImagePopup(-1, -1, image, new Rect(0, 0, image
				.getWidth(), image.getHeight()), 3), 100);
		list.add(new WrappedTextLabel(-1, -1, SudokuMIDlet
				.getString(action_id == 0 ? 77 : 78), getFont(0), 1), 100);
		tf.add(list, 1);
		return tf;
	}

	/**
	 * Creates the list of packs. A negative filter lists all packs, otherwise
	 * only the packs of the given type.
	 */
	public static BaseForm buildPackListScreen(int filter) {
		// The first pass collects the entry indices that pass the filter. The count sizes every
		// array in the second pass.
		int size = packList.entries.size();
		int count = 0;
		Vector indices = new Vector();
		for (int i = 0; i < size; i++) {
			Cell entry = packList.getEntry(i);
			if (filter < 0) {
				count++;
				indices.addElement(new Integer(i));
			} else if (entry.value == filter) {
				count++;
				indices.addElement(new Integer(i));
			}
		}

		int[] items = new int[count];
		int[] actions = new int[count];
		boolean[][] states = new boolean[count][3];
		int[] levelIds = new int[count];
		String title = "";
		boolean haveCustom = false;

		for (int i = 0; i < count; i++) {
			Integer index = (Integer) indices.elementAt(i);
			// entry index in the upper half, list position in the lower half
			items[i] = index.intValue() << 16 | (short) i;
			actions[i] = 19;
			// title is overwritten on each pass, so the type of the last listed entry (string 29 +
			// type) names the grid. An empty result leaves it as "".
			title = SudokuMIDlet.getString(29 + packList.getEntry(index.intValue()).value);
			// Bits 1, 2 and 4 of the entry flags become the three mark booleans of that cell.
			states[i][0] = (((Cell) packList.entries.elementAt(index.intValue())).flags & 1) == 1;
			states[i][1] = (((Cell) packList.entries.elementAt(index.intValue())).flags & 2) == 2;
			states[i][2] = (((Cell) packList.entries.elementAt(index.intValue())).flags & 4) == 4;
			// Any entry of type 8 switches the grid into the mode requested by its last
			// constructor argument.
			if (packList.getEntry(index.intValue()).value == 8) {
				haveCustom = true;
			}
			levelIds[i] = index.intValue();
		}

		TransitionForm screen;
		int id;
		// The id becomes the right soft-key target in setHeader: 30 for the unfiltered list and 42
		// for a filtered one. The screen itself always has id 6.
		if (filter < 0) {
			id = 30;
		} else {
			id = 42;
		}
		screen = createScreen(6, 6);

		CellGridScreen itemlist = new CellGridScreen(0, 0, SudokuMIDlet.instance, title,
				haveCustom);

		itemlist.marks = states;
		itemlist.cellValues = items;
		itemlist.cellDigits = levelIds;
		// cellCount equals the number of listed entries, because marks has one row per entry.
		itemlist.cellCount = itemlist.marks.length;

		screen.add(itemlist, 1);
		screen.setPadding(createDefaultPadding());
		setHeader(screen, SudokuMIDlet.getString(2),
				SudokuMIDlet.getString(3), id);

		return screen;
	}

	public static BaseForm buildSortedPackList(int variant) {
		// packList is replaced before the branch, so both paths work on the pack loaded for this
		// variant.
		packList = LevelLoader.getLevelPack(variant);
		// A positive variant skips the type menu and lists every pack entry directly.
		if (variant > 0) {
			return buildPackListScreen(-1);
		}
		Vector levels = new Vector();
		Vector ordered = new Vector();
		// Collects each distinct entry type once, in order of first appearance.
		for (int i = 0; i < packList.entries.size(); i++) {
			Cell entry = packList.getEntry(i);
			if (!levels.contains(new Integer(entry.value))) {
				levels.addElement(new Integer(entry.value));
			}
		}

		int[] item_variants = new int[levels.size()];
		int[] item_actions = new int[item_variants.length];
		String[] item_labels = new String[item_variants.length];
		Integer min = new Integer((9));
		int index = 0;
		// sort the pack types ascending
		while (levels.size() > 0) {
			int min_level = ((Integer) levels.elementAt(0)).intValue();
			min = new Integer(9);

			for (int i = 0; i < levels.size(); i++) {
				if (((Integer) levels.elementAt(i)).intValue() < min
						.intValue()) {
					min = (Integer) levels.elementAt(i);
					index = i;
				}
			}
			ordered.addElement(min);
			levels.removeElementAt(index);
		}
		for (int i = 0; i < item_variants.length; i++) {
			item_actions[i] = 43;
			// Each item's id is the pack type and its action is 43. Its label uses string 29 +
			// type, the same naming buildPackListScreen uses for its title.
			item_variants[i] = ((Integer) ordered.elementAt(i)).intValue();
			item_labels[i] = SudokuMIDlet.getString(29
					+ ((Integer) ordered.elementAt(i)).intValue());
		}
		return buildMenu(6, item_variants, item_actions, item_labels,
				SudokuMIDlet.getString(2), SudokuMIDlet.getString(3), 6);
	}

	/**
	 * Creates the menu of stored packs, newest first, followed by one fixed
	 * entry.
	 */
	public static BaseForm buildPacksMenu() {
		int[][] info;
		try {
			info = LevelLoader.loadLevelInfo();
			int[] tb = LevelLoader.getPackIds();
			int len = 0;
			// A null info gives len 0, so the menu holds only the fixed last entry.
			if (info != null)
				len = info.length;
			int[] item_actions = new int[len + 1];
			int[] item_variants = new int[len + 1];
			String[] item_labels = new String[len + 1];
			for (int i = 0; i < len; ++i) {
				// Rows are written in reverse: with len 3, info[0] goes to position 2 and info[2]
				// to position 0. Each label is column 2, then string 38 + column 1, then column 0.
				item_variants[len - i - 1] = 44;
				item_actions[len - i - 1] = i + 1;
				item_labels[len - i - 1] = info[i][2] + ": "
						+ SudokuMIDlet.getString(38 + info[i][1])
						+ " " + info[i][0];
			}
			item_variants[len] = 52;
			item_actions[len] = 0;
			item_labels[len] = SudokuMIDlet.getString(67);
			// The arrays are passed in swapped order, so each stored pack item gets id i + 1 (its
			// one-based info row) and action 44. The fixed entry gets id 0 and action 52.
			return buildMenu(6, item_actions, item_variants,
					item_labels, SudokuMIDlet.getString(2),
					SudokuMIDlet.getString(3), 6);
		} catch (NullPointerException en) {

			int[] item_actions = new int[1];
			int[] item_variants = new int[1];
			String[] item_labels = new String[1];
			item_variants[0] = 52;
			item_actions[0] = 0;
			item_labels[0] = SudokuMIDlet.getString(67);
			return buildMenu(6, item_actions, item_variants,
					item_labels, SudokuMIDlet.getString(2),
					SudokuMIDlet.getString(3), 6);
		}
	}

	/**
	 * Creates the main menu.
	 * 
	 * @return a new screen with the game menus
	 */
	public static BaseForm buildMainMenu() {

		String[] labels;
		// Net count: 7 + 2 - 2 = 7 items with a saved game and 7 - 2 = 5 without. This matches the
		// two optional items and five fixed items filled below.
		int baseNumber = 7;
		if (GameSettings.getInstance().isSavedGameAvailable()) {
			baseNumber++;
			baseNumber++;
		}
		baseNumber--;
		baseNumber--;

		int i = 0;
		int[] actions, variants;

		variants = new int[baseNumber];
		actions = new int[variants.length];
		labels = new String[variants.length];
		for (i = 0; i < variants.length; ++i) {
			variants[i] = 6;
		}
		i = 0;

		if (GameSettings.getInstance().isSavedGameAvailable()) {
			actions[i] = 20;
			labels[i++] = SudokuMIDlet.getString(12);
			actions[i] = 51;
			labels[i++] = SudokuMIDlet.getString(13);
		}

		actions[i] = 42;
		labels[i++] = SudokuMIDlet.getString(11);
		actions[i] = 12;
		labels[i++] = SudokuMIDlet.getString(8);
		actions[i] = 13;
		labels[i++] = SudokuMIDlet.getString(9);
		actions[i] = 32;
		labels[i++] = SudokuMIDlet.getString(28);
		actions[i] = 15;
		// The last slot has no i++ because no item follows it.
		labels[i] = SudokuMIDlet.getString(14);

		// Unlike the other menus, the main menu uses string 10 and soft key 30 on its right side.
		return buildMenu(6, variants, actions, labels, SudokuMIDlet
				.getString(2), SudokuMIDlet.getString(10), 30);

	}

	/**
	 * Creates the options screen.
	 * 
	 * @return a new form
	 */
	public static BaseForm buildOptionsScreen() {

		// setColors is static, so these colours also apply to every IconItem created later.
		IconItem.setColors(16777215, -13662772, 3114444, 4);

		TransitionForm form = createScreen(12, 12);
		setHeader(form, SudokuMIDlet.getString(2),
				SudokuMIDlet.getString(3), 6);
		ScrollableList menu = createScrollable(12);
		GameSettings settings = GameSettings.getInstance();

		IconItem option;

		option = new IconItem(12, 21, 2,
				LevelPack.langExtras[GameSettings.getInstance()
						.getLanguageIndex()], getFont(1), getFont(2));
		option.setController(SudokuMIDlet.instance);
		menu.add(option, 100);
		option.setBackground(createTransparentStyle());

		// The sfx and note-mode flags are passed as 1 or 0. The volume is passed as stored.
		option = new IconItem(1000, (settings.isSfxEnabled() ? 1 : 0), 3,
				SudokuMIDlet.getString(17), getFont(1), getFont(2));
		option.setController(SudokuMIDlet.instance);
		menu.add(option, 100);
		option.setBackground(createTransparentStyle());
		option = new IconItem(1001, (settings.getVolume()), 4,
				SudokuMIDlet.getString(18), getFont(1), getFont(2));
		option.setController(SudokuMIDlet.instance);
		menu.add(option, 100);
		option.setBackground(createTransparentStyle());
		option = new IconItem(1003, (settings.isNoteModeEnabled() ? 1 : 0), 3,
				SudokuMIDlet.getString(60), getFont(1), getFont(2));
		option.setController(SudokuMIDlet.instance);
		menu.add(option, 100);
		option.setBackground(createTransparentStyle());

		IconItem option1 = new IconItem(12, 17, 5,
				SudokuMIDlet.getString(19), getFont(1), getFont(2));
		option1.setController(SudokuMIDlet.instance);
		menu.add(option1, 100);
		option1.setBackground(createTransparentStyle());

		form.add(menu, 1);
		return form;
	}

	public static BaseForm buildHelpMenu() {
		// All five items have id 13. Actions 45 to 49 pair with strings 52, 50, 54, 58 and 56, in
		// that order.
		int[] itemVariants = new int[] { 13, 13, 13, 13, 13 };
		int[] itemActions = new int[] { 45, 46, 47, 48, 49 };
		String[] itemLabels = new String[] { SudokuMIDlet.getString(52),
				SudokuMIDlet.getString(50), SudokuMIDlet.getString(54),
				SudokuMIDlet.getString(58), SudokuMIDlet.getString(56) };
		return buildMenu(13, itemVariants, itemActions, itemLabels, SudokuMIDlet
				.getString(2), SudokuMIDlet.getString(3), 6);
	}

	public static BaseForm buildLevelScreen() {
		TransitionForm screen = createTextScreen(15, SudokuMIDlet
				.getString(22), SudokuMIDlet.getString(3), 15);

		// Called after createTextScreen, so these two soft keys are the last footer settings, with
		// 16 as the left target and 6 as the right.
		screen.setFooter(-1, 16, SudokuMIDlet.getString(0), 2147483646,
				-1, 6, SudokuMIDlet.getString(1), 2147483646);
		return screen;
	}

	public static BaseForm buildSizeScreen() {
		TransitionForm screen = createTextScreen(17, SudokuMIDlet
				.getString(20), SudokuMIDlet.getString(3), 17);

		// Same pattern as buildLevelScreen, with left target 18 and right target 12.
		screen.setFooter(-1, 18, SudokuMIDlet.getString(0), 2147483646,
				-1, 12, SudokuMIDlet.getString(1), 2147483646);

		return screen;
	}

	/**
	 * Creates a new menu screen with the specified heading, footer text, and
	 * mapping for the footer text.
	 * 
	 * @param id
	 *            the screen identifier
	 * @param itemVariants
	 *            the first id of each menu item
	 * @param itemActions
	 *            the action of each menu item
	 * @param itemLabels
	 *            the array of labels for each menu item
	 * @param heading
	 *            the heading label
	 * @param footer
	 *            the footer text, or <code>null</code> if the screen has only
	 *            a title
	 * @param softKey
	 *            the footer command id
	 * @return a screen with the given menu items
	 */
	private static TransitionForm buildMenu(int id,
			int[] itemVariants, int[] itemActions, String[] itemLabels,
			String heading, String footer, int softKey) {
		// The same id is used both as the screen variant and as its action id. setTitle and
		// setHeader read it back through getId.
		TransitionForm screen = createScreen(id, id);
		// A null footer gives a title-only header with no right soft key.
		if (footer != null) {
			setHeader(screen, heading, footer, softKey);
		} else {
			setTitle(screen, heading);
		}
		ScrollableList menu = createScrollable(id);
		// The loop length comes from itemVariants, so itemActions and itemLabels must be at least
		// as long.
		for (int i = 0; i < itemVariants.length; ++i) {
			menu.add(createMenuItem(itemVariants[i], itemActions[i],
					itemLabels[i]), 100);
		}
		screen.add(menu, 1);
		return screen;
	}

	public static TransitionForm createScreen(int variant, int action_id) {
		TransitionForm screen;
		screen = new TransitionForm(variant, action_id, null);
		screen.setController((GameListener) SudokuMIDlet.instance);
		// Image 2 is cached, so every screen's background tiles the same Image object.
		screen.setBackground(new TiledImageFill(null, getImage(2), null));
		return screen;
	}

	private static Widget wrapContainer(ScrollableList container) {
		// Every scrollable container gets a SidePanel around it as its detail widget.
		return new SidePanel(container);
	}

	private static void setTitle(TransitionForm screen, String text) {
		int action_id = screen.getId();
		// Only the left slot is filled. The right slot gets -1 ids and a null label.
		screen.setFooter(action_id, action_id,
				text, 2147483644, -1, -1, null, -1);
	}

	private static void setHeader(TransitionForm screen, String heading,
			String label, int id) {

		int action_id = screen.getId();
		// Both slots use the screen id as their first argument. The left slot targets the screen
		// itself and the right slot targets the given id.
		screen.setFooter(action_id, action_id, heading,
				2147483644, action_id, id, label, 2147483646);
	}

	private static void setFooter(TransitionForm screen, String label, int id) {
		// Only the right slot is set. The left slot is cleared with -1 ids and a null label.
		screen.setFooter(-1, -1, null, -1, screen.getId(),
				id, label, 2147483646);
	}

	private static ScrollableList createScrollable(int variant) {
		// This differs from createPlainContainer only in the fourth constructor argument, true
		// here and false there.
		ScrollableList scrollable = new ScrollableList(variant, -1, true, true);
		Widget processor = wrapContainer(scrollable);
		scrollable.setDetail(processor);
		scrollable.setController(SudokuMIDlet.instance);
		scrollable.setPadding(createDefaultPadding());
		return scrollable;
	}

	private static ScrollableList createPlainContainer(int variant) {
		ScrollableList container = new ScrollableList(variant, -1, true, false);
		Widget processor = wrapContainer(container);
		container.setDetail(processor);
		container.setController(SudokuMIDlet.instance);
		container.setPadding(createDefaultPadding());
		return container;
	}

	/**
	 * Creates a new text label screen with a footer.
	 * 
	 * @param variant
	 *            the screen identifier
	 * @param text
	 *            the content text for the text label
	 * @param footer
	 *            the footer text
	 * @param softKey
	 *            the footer command id
	 * @return a screen with the text label
	 */
	public static TransitionForm createTextScreen(int variant,
			String text, String footer, int softKey) {

		TransitionForm screen;

		// The action id is -1, unlike createScreen's callers that pass the id twice.
		screen = createScreen(variant, -1);
		setFooter(screen, footer, softKey);
		ScrollableList global = createPlainContainer(variant);
		WrappedTextLabel label = createLabel(text, getFont(0));
		global.add(label, 100);
		screen.add(global, 1);
		// The controller was already set in createScreen and is set again here to the same
		// instance.
		screen.setController((GameListener) SudokuMIDlet.instance);

		return screen;
	}

	public static String getVersionString() {
		String label = "";
		label += "iSudoku ";
		// The version comes from the standard MIDlet-Version application property. A missing
		// property is appended as "null".
		label += "V" + SudokuMIDlet.instance.getAppProperty("MIDlet-Version");
		// The same separator character marks the row breaks in createResultScreen. Two in a row
		// leave an empty line.
		label += "\u00ac";
		label += "Build " + 6170 + "\u00ac";
		label += "\u00ac" + SudokuMIDlet.getString(85) + "\u00ac\u00ac";
		label += SudokuMIDlet.getString(57);
		return label;
	}

	private static WrappedTextLabel createLabel(String content, BaseFont font) {
		final int alignment = 1;
		WrappedTextLabel label = new WrappedTextLabel(-1, -1, content, font, alignment);
		Padding insets = createTinyPadding();
		label.setPadding(insets);
		return label;
	}

	/**
	 * Creates the style used for menu entries and options.
	 * 
	 * @return the style.
	 */
	private static Skin createTransparentStyle() {
		return new FrameBorderPanel(null);
	}

	private static TextScroller createMenuItem(int id, int action, String label) {
		// Font 1 is passed to the constructor and font 2 is kept as the idle font.
		TextScroller item = new TextScroller(id, action, label, getFont(1), 4);
		BaseFont labelFont = getFont(2);
		item.idleFont = labelFont;
		item.focusable = true;
		item.setController(SudokuMIDlet.instance);
		Padding paddingInsets = new Padding(0, 0, 2, 15);
		item.setPadding(paddingInsets);
		item.setBackground(createTransparentStyle());
		return item;
	}

	/**
	 * Returns the bitmap font for the given variant.
	 * 
	 * @return the font.
	 */
	public static BaseFont getFont(int variant) {
		// Case 2 and the default return the same font and colours, so variants 0 and 2 look alike.
		switch (variant) {
		case 1:
			return BitmapFont.getFont("/small.bff", -1, -13662772);
		case 2:
			return BitmapFont.getFont("/small.bff", 16777215, -1);
		case 3:
			return BitmapFont.getFont("/helvetica.bff", 0, 16777215);
		default:
			return BitmapFont.getFont("/small.bff", 16777215, -1);
		}
	}

	/**
	 * Creates insets of 2 on all edges.
	 * 
	 * @return the insets.
	 */
	public static Padding createSmallPadding() {
		return new Padding(2, 2, 2, 2);
	}

	private static Padding createDefaultPadding() {
		int totalWidth = LevelPack.instance.getWidth();
		int totalHeight = LevelPack.instance.getHeight();
		// Integer division happens before the multiplication. Example: for height 320 and width
		// 240 this gives 45 + 3*10 = 75, 3*5 = 15, 2*15 = 30 and 2*10 = 20. A height of 199 counts
		// as 100.
		return new Padding(45 +(totalHeight / 100 * 10), (totalHeight / 100) * 5, (totalWidth / 100) * 15,
				(totalWidth / 100) * 10);
	}

	private static Padding createTinyPadding() {
		return new Padding(2, 2, 2, 2);
	}

	/**
	 * Creates the result screen: a two column table of labels and values.
	 * Two of the rows are only shown when <code>picturePuzzle</code> is false.
	 */
	public static TransitionForm createResultScreen(String time,
			int hints, int notes, int undos, int errors, boolean picturePuzzle) {

		// header and values are parallel lists joined by the separator character, one row per
		// statistic, so each label lines up with its value.
		String header = SudokuMIDlet.getString(62) + "\u00ac";
		header += SudokuMIDlet.getString(63) + "\u00ac";
		// A picture puzzle drops the notes and undos rows from both strings, leaving 3 rows
		// instead of 5.
		if (picturePuzzle == false) {
			header += SudokuMIDlet.getString(64) + "\u00ac";
			header += SudokuMIDlet.getString(65) + "\u00ac";
		}
		header += SudokuMIDlet.getString(66) + "\u00ac";

		String values = time + "\u00ac";
		values += hints + "\u00ac";

		if (picturePuzzle == false) {
			values += notes + "\u00ac";
			values += undos + "\u00ac";
		}
		values += errors + "\u00ac";

		TransitionForm screen = createScreen(25, -1);
		setFooter(screen, SudokuMIDlet.getString(2), 6);
		ScrollableList global = createPlainContainer(25);
		WrappedTextItem label = new WrappedTextItem(-1, -1, header, values, getFont(0), 4);
		label.setPadding(createTinyPadding());
		global.add(label, 100);
		screen.add(global, 1);
		screen.setController((GameListener) SudokuMIDlet.instance);

		int store;
		// A positive purchasedCount makes the left soft key target 44 instead of 43.
		if (purchasedCount > 0) {
			store = 44;
		} else {
			store = 43;
		}
		// This call comes after the setFooter helper and passes -1 and null for the right slot.
		screen.setFooter(29, store, SudokuMIDlet.getString(2), 2147483646,
				-1, -1, null, -1);

		return screen;
	}

	/**
	 * Returns the specified image, or <code>null</code> if the id is
	 * invalid. Most images are cached; some are loaded anew on each call.
	 * 
	 * @param imageId
	 *            the image identifier.
	 * @return the image.
	 */
	public static Image getImage(int imageId) {
		// Any id outside 0 to 67 returns null.
		if (imageId < 0 || imageId >= IMAGE_NUM) {
			new IllegalArgumentException("MIDlet.getImage() called with invalid id: "
					+ imageId);
			new StringBuffer().append("MIDlet.getImage() called with invalid ID: ").append(imageId);
			return null;
		}
		// A cached image is returned as the same object on each call until clearImage drops it.
		if (images[imageId] != null) {
			// reuse image
		} else {
			// load and cache image
			try {
				switch (imageId) {
				case 0:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
				case 39:
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 48:
				case 49:
				case 51:
				case 52:
				case 53:
				case 54:
				case 55:
				case 56:
				case 61:
				case 62:
				case 64:
				case 65:
				case 66:
					// With smallScreen, id 21 is loaded from the path at index 57 but cached under
					// 21. After that, changing smallScreen has no effect on id 21 until
					// clearImage(21) is called.
					if (SudokuScreens.smallScreen && imageId == 21) {
						images[imageId] = Image.createImage(Drawable.imagePaths[57]);
					} else {
						images[imageId] = Image.createImage(Drawable.imagePaths[
								imageId]);
					}
					break;
				// these images are not cached
				case 1:
				case 45:
				case 46:
				case 47:
				case 50:
				case 58:
				case 59:
				case 60:
				case 63:
				case 67:
					// The ids in this group are loaded on each call and never stored, so every
					// caller gets its own Image.
					return Image.createImage(Drawable.imagePaths[imageId]);

				// Ids 19 and 57 are in range but in neither group, so they reach this branch and
				// the method returns null.
				default:
					new IllegalArgumentException("MIDlet.getImage() called with invalid ID "
							+ imageId);
					new StringBuffer().append("MIDlet.getImage() called with invalid id ").append(imageId);
					break;
				}
			} catch (IOException e) {
				// A failed load leaves the slot empty, so the method returns null and the next
				// call tries again.
				new StringBuffer().append("MIDlet.getImage() error loading image with id: ").append(imageId);
			}
		}
		return images[imageId];
	}

	/**
	 * Deallocates a loaded image.
	 * 
	 * @param id
	 *            the image identifier.
	 */
	public static void clearImage(int id) {
		// The next getImage for this id reloads the image. Ids in the uncached group are never
		// stored, so clearing them changes nothing. An id outside 0 to 67 throws
		// ArrayIndexOutOfBoundsException.
		images[id] = null;
	}

	/**
	 * Computes size and centred offsets of the given background and returns
	 * the background image.
	 * 
	 * @param id
	 * @return the background image
	 */
	public static Image prepareBackground(int id) {
		int imageOffX = 0;
		int imageOffY = 0;
		int maxWidth, maxHeight;
		// Precedence reads this as (id == 8 && !compactLayout) || smallScreen. smallScreen alone
		// forces the fixed 176 by 220 area.
		if (id == 8 && !compactLayout || smallScreen) {
			maxWidth = 176;
			maxHeight = 220;
		} else {
			maxWidth = LevelPack.instance.getWidth();
			maxHeight = LevelPack.instance.getHeight();
		}
		Runtime.getRuntime().gc();
		if (compactLayout) {
			// In compact layout the sizes at index 9 are used for every id.
			imageWidth = Drawable.backgroundWidths[9];
			imageHeight = Drawable.backgroundHeights[9];
		} else {
			imageWidth = Drawable.backgroundWidths[id];
			imageHeight = Drawable.backgroundHeights[id];
		}
		// Center image
		imageOffX = (maxWidth - imageWidth) / 2;
		// Example: an area 240 wide with an image 176 wide gives an x offset of (240 - 176) / 2 =
		// 32. An image larger than the area gives a negative offset.
		imageOffY = (maxHeight - imageHeight) / 2;
		imageOffsetX = imageOffX;
		imageOffsetY = imageOffY;
		// The returned image is always image 33. The id only selects the size used to compute the
		// offsets.
		return getImage(33);
	}

	/**
	 * Loads an image resource and blends its colours towards white, keeping
	 * the alpha channel.
	 * 
	 * @param imageId
	 * @return the image, or <code>null</code> on error
	 */
	public static Image loadRecoloredImage(int imageId) {
		try {
			// Reads the resource at imagePaths[30]. pixels[0] holds the width and height, and
			// pixels[1] holds the pixels row by row.
			int[][] pixels = ImageTools.loadImagePixels(SudokuMIDlet.instance
					.getClass().getResourceAsStream(
							Drawable.imagePaths[30]));
			int[] pixelData = pixels[1];
			int width = pixels[0][0];
			int height = pixels[0][1];

			int pixelNum = 0;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {

					int iData = pixelData[pixelNum];
					int alphaData = iData & 0xFF000000;

					pixelData[pixelNum] = ImageTools.blendColor(
							16777215, pixelData[pixelNum], 74);
					pixelData[pixelNum] &= 0x00FFFFFF; // clear alpha channel
					pixelData[pixelNum] |= alphaData; // undo alpha clearing

					pixelNum++;
				}
			}
			// createImage(width, height) makes a mutable image, which is why getGraphics can draw
			// into it.
			Image image = Image.createImage(width, height);
			// draw image to any Graphics object
			Graphics g = image.getGraphics();
			ImageTools.drawPixelsClipped(g, pixelData, 0, width, 0, 0,
					width, height, true);
			return image;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * counts marked cells
	 * 
	 * @param el_id
	 * @return counted marked cells
	 */
	public static int countMarkedCells(int el_id) {
		Cell entry = packList.getEntry(el_id);
		byte[] data = entry.data;
		int markedCounter = 0;

		// The counting rule depends on the entry type. Types not listed here return 0.
		switch (entry.value) {
		case 8:
			int i_start = 256;
			// A 72-byte entry keeps its marks from byte 64 onward, giving 8 bytes and 64 bits.
			// Other entries start at byte 256.
			if (data.length == 72) {
				i_start = 64;
			}
			// one bit per cell
			for (int i = i_start; i < data.length; i++) {
				int b = data[i];

				for (int shift = 0; shift < 8; shift++) {
					// Bits are read from the most significant bit down. Example: byte 0xA0 counts
					// 2. Sign extension of a negative byte only affects bits above bit 7, which
					// this check never reads.
					if ((b & 0x80) != 0) {
						markedCounter++;
					}
					b = b << 1;
				}
			}
			break;
		case 7:
			// The first data byte gives the index where counting starts. A negative value counts
			// from 0, and with a value of 0 the first byte itself is included.
			int first = data.length > 0 ? data[0] : 0;
			if (first < 0) {
				first = 0;
			}
			for (int i = first; i < data.length; i++) {
				if ((data[i] & 0x40) != 0) { // second highest bit is set
					markedCounter++;
				}
			}
			break;
		case 6:
			// At most the first 81 bytes are counted, or fewer if the data is shorter.
			int SIZE = Math.min(9 * 9, data.length);
			for (int i = 0; i < SIZE; i++) {
				if ((data[i] & 0x40) != 0) { // second highest bit is set
					markedCounter++;
				}
			}
			break;
		case 5:
		case 4:
		case 3:
		case 2:
		case 1:
		case 0:
			for (int i = 0; i < data.length; i++) {
				if ((data[i] & 0x40) != 0) { // second highest bit is set
					markedCounter++;
				}
			}
			break;
		}
		return markedCounter;
	}

	/**
	 * Draws the picture stored in a pack entry, centred onto a frame image.
	 * 
	 * @param el_id
	 * @return the image, or <code>null</code> on error
	 */
	public static Image renderPackImage(int el_id) {
		try {
			int[][] pixels = ImageTools.loadImagePixels(SudokuMIDlet.instance
					.getClass().getResourceAsStream(
							Drawable.imagePaths[63]));

			// imageSize is the frame width, and the frame is treated as square.
			imageSize = pixels[0][0];
			pixelBuffer = pixels[1];
			Cell pack = packList.getEntry(el_id);
			byte[] data = pack.data;
			int rectLength = data.length;
			int gridSize;
			// A 72-byte entry is an 8 by 8 picture from its first 64 bytes. Any other length is a
			// 16 by 16 picture from all but its last 32 bytes.
			if (data.length == 72) {
				gridSize = 8;
				rectLength -= 8;
			} else {
				gridSize = 16;
				rectLength -= 32;
			}
			// Example: imageSize 40 and gridSize 8 give a margin of 16, which centres the picture.
			int subSize = (imageSize - gridSize) / 2;

			for (int i = 0; i < rectLength; i++) {
				// Zero bytes are skipped, so the frame pixels show through there.
				if (data[i] != 0) {
					// the buffer is drawn from offset imageSize * imageSize
					int offsetCnt = imageSize * imageSize + subSize * imageSize
							+ (i / gridSize * imageSize + subSize) + i % gridSize;
					// Positions outside the buffer are skipped instead of throwing.
					if (offsetCnt < 0 || offsetCnt >= pixelBuffer.length) {
						continue;
					}
					byte b = data[i];
					// one byte per pixel: 3 bits red, 3 bits green, 2 bits blue
					int rr = 255 * ((b >> 5) & 0x07) / 7;
					int gg = 255 * ((b & 0x1c) >> 2) / 7;
					int bb = 255 * (b & 3) / 3;
					pixelBuffer[offsetCnt] = rr << 16 | gg << 8 | bb;
				}
			}

			// Drawing starts at offset imageSize * imageSize. Example: with imageSize 40 and grid
			// 8, i = 9 lands at 1600 + 697, which is row 17, column 17 of the drawn block.
			Image image = Image.createImage(imageSize, imageSize);
			// draw image to any Graphics object
			Graphics g = image.getGraphics();

			ImageTools.drawPixelsClipped(g, pixelBuffer, imageSize
					* imageSize, imageSize, 0, 0, imageSize, imageSize, false);
			return image;
		} catch (IllegalArgumentException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the horizontal offset of the most recently prepared background.
	 * 
	 * @return the x offset.
	 */
	public static int getOffsetX() {
		return imageOffsetX;
	}

	/**
	 * Returns the vertical offset of the most recently prepared background.
	 * 
	 * @return the y offset.
	 */
	public static int getOffsetY() {
		return imageOffsetY;
	}

	/**
	 * Returns the position of the left soft-key label in the game intro.
	 * 
	 * @return the label position.
	 */
	public static Rect getLabelPosition() {
		Padding insets = createSmallPadding();
		// Example: a height of 320 gives the point (2, 318), using the small padding's left and
		// bottom insets.
		return new Rect(insets.left, LevelPack.instance.getHeight()
				- insets.bottom, 0, 0);
	}

	/**
	 * Returns the width of the most recently prepared background.
	 * 
	 * @return the image width.
	 */
	public static int getImageWidth() {
		return imageWidth;
	}

	/**
	 * Returns the height of the most recently prepared background.
	 * 
	 * @return the image height.
	 */
	public static int getImageHeight() {
		return imageHeight;
	}

	// ------------ ACE streaming downloads and related

	public static BaseForm buildCreditsScreen() {
		TransitionForm screen;
		screen = createScreen(52, -1);
		// Left soft key targets 60 with string 4, and the right one targets 6.
		screen.setFooter(52, 60, SudokuMIDlet.getString(4), 2147483646,
				52, 6, SudokuMIDlet.getString(3), 2147483646);
		ScrollableList menu = createPlainContainer(-1);

		// Image 44 is cached, so all download-related screens share the same header picture.
		Image image = getImage(44);
		Rect location = new Rect(0, 0, image.getWidth(),
				image.getHeight());
		menu.add(new ImagePopup(-1, -1, image, location, 1), 100);
		WrappedTextLabel label = createLabel(SudokuMIDlet.getString(68),
				getFont(0));

		menu.add(label, 100);
		screen.add(menu, 1);
		return screen;
	}

	public static BaseForm buildAccountScreen() {
		TransitionForm screen;
		screen = createScreen(60, -1);
		// The left soft key here targets 53, unlike the credits screen.
		screen.setFooter(52, 53, SudokuMIDlet.getString(4), 2147483646,
				52, 6, SudokuMIDlet.getString(3), 2147483646);
		ScrollableList menu = createPlainContainer(-1);
		Image image = getImage(44);
		Rect location = new Rect(0, 0, image.getWidth(),
				image.getHeight());
		menu.add(new ImagePopup(-1, -1, image, location, 1), 100);
		String zip = GameSettings.getInstance().getProfileId();
		// getProfileId must not return null, because equals is called on its result. An empty id
		// shows string 72 instead.
		if (zip.equals("")) {
			zip = SudokuMIDlet.getString(72);
		}
		WrappedTextLabel profile = createLabel(zip, getFont(0));

		menu.add(profile, 100);
		screen.add(menu, 1);
		return screen;
	}

	/**
	 * Connects to the account service. Authorized users get the download
	 * list; otherwise the purchase list is shown if packs are offered.
	 */
	public static BaseForm buildStartScreen() {
		try {
			// If the application property is missing, the fixed default endpoint is used.
			String aceUrl = SudokuMIDlet.instance
					.getAppProperty("MIDxlet-ACE-URL");
			if (aceUrl == null) {
				aceUrl = "http://ace.publisher.example:10002/ace/ace";
			}

			// A new client is created on each call, replacing any earlier one and its package
			// list.
			accountClient = new AuthClient(aceUrl, "VENDOR_ID", "iSudoku");
			// A failed authorization shows error type 1, the same as a network failure.
			if (!accountClient.authorize()) {
				return buildErrorScreen(1);
			}
			String authorization;
			// Only the exact value "true" counts as authorized.
			if (accountClient.properties != null
					&& (authorization = accountClient.getProperty("authorization")) != null
					&& authorization.equals("true")) {
				return buildDownloadList();
			}
			if (serverClient == null) {
				serverClient = new PackListDownloader("http://game.developer.example/sudoku/");
			}
			// A non-empty server list leads to the purchase screen. An empty one goes to
			// buildDownloadList, which fetches the list again.
			if (serverClient.fetchPackList().length > 0) {
				return buildPurchaseList();
			} else {
				return buildDownloadList();
			}
		} catch (SecurityException e) {
			return buildErrorScreen(2);
		} catch (IOException e) {
			return buildErrorScreen(1);
		}
	}

	public static BaseForm buildPurchaseList() {
		TransitionForm screen;
		screen = createScreen(54, -1);
		screen.setFooter(54, -1, SudokuMIDlet.getString(2), 2147483644,
				54, 6, SudokuMIDlet.getString(3), 2147483646);
		ScrollableList menu = createPlainContainer(-1);
		Image image = getImage(44);
		Rect location = new Rect(0, 0, image.getWidth(),
				image.getHeight());
		menu.add(new ImagePopup(-1, -1, image, location, 1), 100);
		// Item ids are package positions 0 to count - 1, the same numbering used in the pk.<n>
		// property keys. Every item has action 55.
		for (int i = 0; i < accountClient.getPkCount(); ++i) {
			menu.add(createMenuItem(i, 55, accountClient.getPkName(i)), 100);
		}
		screen.add(menu, 1);
		return screen;
	}

	/**
	 * Lists the packs offered by the server that are not installed yet.
	 */
	private static BaseForm buildDownloadList() {
		String[] levelIDs;
		String[] levelNames;
		if (serverClient == null) {
			serverClient = new PackListDownloader("http://game.developer.example/sudoku/");
		}
		try {
			// fetchPackList returns the names and fills numbers as a parallel array, so index i
			// refers to the same pack in both.
			levelNames = serverClient.fetchPackList();
			levelIDs = serverClient.numbers;
			int[] inst = LevelLoader.getPackIds();

			TransitionForm screen;
			screen = createScreen(56, -1);
			screen.setFooter(56, -1, SudokuMIDlet.getString(2), 2147483644,
					56, 6, SudokuMIDlet.getString(3), 2147483646);
			ScrollableList menu = createPlainContainer(-1);
			Image image = getImage(44);
			Rect location = new Rect(0, 0, image.getWidth(),
					image.getHeight());
			menu.add(new ImagePopup(-1, -1, image, location, 1), 100);
			boolean instFlag = false;
			int count = 0;
			LevelLoader.getPackIds();
			for (int i = 0; i < levelNames.length; i++) {
				instFlag = false;
				int idn = Integer.parseInt(levelIDs[i]);
				// The scan stops at the first installed id that matches.
				for (int h = 0; h < inst.length && !instFlag; h++) {
					if (idn == inst[h]) {
						instFlag = true;
					}
				}
				if (!instFlag) {
					// The item id is the server list index, not the pack number, and the action is
					// 59.
					menu.add(createMenuItem(i, 59, levelNames[i]), 100);
					count++;
				}
			}
			// When every offered pack is installed, a notice (string 71) is shown and the footer
			// is reset with no left label.
			if (count == 0) {
				WrappedTextLabel profile = createLabel(SudokuMIDlet.getString(71),
						getFont(0));
				menu.add(profile, 100);
				screen.setFooter(56, -1, null, 0, 56, 6,
						SudokuMIDlet.getString(3), 2147483646);

			}
			screen.add(menu, 1);
			return screen;
		} catch (IOException e) {
			return buildErrorScreen(1);
		}
	}

	/**
	 * Downloads the selected pack, stores it and acknowledges the download at
	 * the account service.
	 */
	public static BaseForm downloadPack() {
		try {
			PackListDownloader client = serverClient;
			// index selects the pack in the server client's numbers and names arrays, so it must
			// be within their range.
			int index = SudokuMIDlet.instance.vibrateFlag;
			byte[] data = new HttpFetcher(new StringBuffer().append(client.baseUrl)
					.append("/getpack.php?n=").append(client.numbers[index])
					.append("&f=").append(client.names[index])
					.append("&sp=").append(client.variant).append("&ev=")
					.append(GameSettings.getInstance().isKeepScreenOn() ? 0 : 1)
					.toString(), 1).send(new byte[0]);
			DataInputStream completeStream = new DataInputStream(
					new ByteArrayInputStream(data));
			// The pack is parsed from the downloaded bytes and tagged with its server number.
			EntryList pack = new EntryList(completeStream,
					Integer.parseInt(client.numbers[index]));
			completeStream.close();
			try {
				DataInputStream countStream = SaveStore.openInputStream("iSudoku");
				// The stored level count is the first int of the save store. Any failure while
				// reading it counts as 0.
				LevelLoader.levelCount = countStream.readInt();
				countStream.close();
			} catch (Exception e) {
				LevelLoader.levelCount = 0;
			}
			// With 5 or more stored packs, one is deleted before the new pack is added.
			if (LevelLoader.levelCount >= 5) {
				LevelLoader.deleteLevelPack();
			}
			LevelLoader.addLevelPack(pack);
			String token;
			// The download is acknowledged only if authorization succeeds again and a token is
			// present. The result of loadConfig is not checked.
			if (accountClient.authorize()
					&& (token = accountClient.getProperty("token")) != null) {
				accountClient.loadConfig("acknowledge", "bid=" + accountClient.bid
						+ "&token=" + token);
			}
			GameSettings.getInstance().save();
			// The returned pack menu is rebuilt from storage, so it includes the pack just added.
			return buildPacksMenu();
		} catch (SecurityException e) {
			return buildErrorScreen(2);
		} catch (IOException e) {
			return buildErrorScreen(1);
		}
	}

	public static BaseForm buildPurchaseDetails() {
		TransitionForm screen;
		screen = createScreen(55, -1);
		// Left soft key 57 (string 69) leads on to the purchase, and the right soft key returns to
		// id 54, the purchase list.
		screen.setFooter(55, 57, SudokuMIDlet.getString(69), 2147483646,
				55, 54, SudokuMIDlet.getString(3), 2147483646);
		ScrollableList menu = createPlainContainer(-1);
		Image image = getImage(44);
		Rect location = new Rect(0, 0, image.getWidth(),
				image.getHeight());
		menu.add(new ImagePopup(-1, -1, image, location, 1), 100);
		int pos = SudokuMIDlet.instance.soundFlag;
		StringBuffer sb = new StringBuffer();

		// Three rows separated by the separator character: the name, the rate followed by the
		// currency, and the description. Each property passes through Checksum.unwrap.
		sb.append(accountClient.getPkName(pos) + "\u00ac");
		sb.append(Checksum.unwrap(accountClient
				.getProperty("pk." + pos + ".rate"))
				+ " "
				+ Checksum.unwrap(accountClient
						.getProperty("pk." + pos + ".currency"))
				+ "\u00ac");
		sb.append(Checksum.unwrap(accountClient
				.getProperty("pk." + pos + ".desc")));

		WrappedTextLabel profile = createLabel(sb.toString(), getFont(0));

		menu.add(profile, 100);

		screen.add(menu, 1);
		return screen;
	}

	/**
	 * Sends the purchase request for the selected package.
	 */
	public static BaseForm buildPurchaseConfirm() {
		try {
			int pos = SudokuMIDlet.instance.soundFlag;
			boolean success;
			// A position outside 0 to count - 1 counts as a failed purchase.
			if (pos >= 0 && accountClient.getPkCount() > pos) {
				String pkg = accountClient.getProperty("pk." + pos + ".pkg");
				String rate = accountClient.getProperty("pk." + pos + ".rate");
				success = accountClient.loadConfig("purchase", "bid="
						+ accountClient.bid + "&pkg=" + pkg + "&rate=" + rate);
			} else {
				success = false;
			}
			if (success) {
				// After a successful purchase the download list is shown, built from a fresh
				// server fetch.
				return buildDownloadList();
			}
		} catch (SecurityException e) {
			return buildErrorScreen(2);
		} catch (IOException e) {
		}
		// Both a false result from loadConfig and an IOException end here with error type 1.
		return buildErrorScreen(1);
	}

	private static BaseForm buildErrorScreen(int errorType) {
		String text;
		// Type 2 shows string 73, and any other type shows string 70. Both use screen 58 with
		// right soft key 6.
		switch (errorType) {
		case 2:
			text = SudokuMIDlet.getString(73);
			break;
		default:
			text = SudokuMIDlet.getString(70);
			break;
		}

		return createTextScreen(58, text, SudokuMIDlet
				.getString(3), 6);
	}

}
