/*
 * Holds the state every screen shares as statics: the mode, the last key, the level-select panel
 * and the map arrays read from /map.txt. The canvas hands a subclass its keys through handleKey
 * and its frames through update; consumeKey lets the base take keys while the panel is up or when
 * the right soft key quits. drawLevelSelect opens the panel and enterMode saves the picked object
 * and restarts the screen. Drawing helpers stack strips up from the bottom of the screen in the
 * current Effects theme, and sounds are single tones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Base of the game's screens: the shared state, the map, keys, panels and sounds.
 */
public abstract class GameBase {

	/** 1 intro, 2 play, 3 result. */
	public static int mode;
	/**
	 * The next value given to drawLevelSelect, stored there for later use.
	 */
	public static int pendingMode;
	/** Raw code of the last key. */
	public static int key;
	/** 0 none, 1 FIRE, 2 LEFT, 3 RIGHT, 4 UP, 5 DOWN. */
	public static int keyIndex;
	/** 1 while the level-select panel is up. */
	public static int overlay;
	/**
	 * Object index shown by the level-select panel, -1 when none; paint indexes objNames with it,
	 * so it must be a valid index while the panel is painted.
	 */
	public static int focusIndex = -1;
	/** Frame counter. */
	public static int ticks;
	public static int mapW;
	public static int mapH;
	/**
	 * Parallel arrays indexed by object number, in the order of the object lines in /map.txt.
	 */
	public static int[] objX;
	public static int[] objY;
	public static int[] objType;
	public static int[] objLevel;
	public static int[] objState;
	public static int[] objUnlock;
	public static String[] objNames;
	/**
	 * Parallel arrays, one entry per obstacle line.
	 */
	public static int[] obstacleX;
	public static int[] obstacleY;
	public static int[] obstacleFrame;

	public abstract void initLevel();

	public abstract void onHide();

	public abstract void paintHud();

	public void onShow() {
		// Dropping the last key here keeps a key from before the canvas was hidden from being
		// acted on after it is shown.
		key = 0;
		keyIndex = 0;
	}

	public void onStart() {
		key = 0;
		keyIndex = 0;
	}

	public void update() {
		ticks++;
	}

	public void handleKey(int k) {
		key = k;
		// The raw code stays in key even when the code has no game action and keyIndex becomes 0.
		switch (Ui.action(k)) {
			case Canvas.FIRE:  keyIndex = 1; break;
			case Canvas.LEFT:  keyIndex = 2; break;
			case Canvas.RIGHT: keyIndex = 3; break;
			case Canvas.UP:    keyIndex = 4; break;
			case Canvas.DOWN:  keyIndex = 5; break;
			default:           keyIndex = 0; break;
		}
	}

	public static void clearState() {
		// Leaves ticks and the map as they are.
		mode = 0;
		pendingMode = 0;
		key = 0;
		keyIndex = 0;
		overlay = 0;
		focusIndex = -1;
	}

	/**
	 * Reads /map.txt: a line of width, height and start cell, then objects
	 * (x y type level state unlock name), then obstacles (x y frame). The player goes on the
	 * saved object once a save exists, else on the start cell.
	 */
	public static void loadMap() {
		String[] lines = GMIDlet.readLines("/map.txt");
		String[][] rows = new String[lines.length][];
		for (int i = 0; i < lines.length; i++)
			rows[i] = GMIDlet.words(lines[i]);
		int objects = 0;
		// Object lines are exactly the seven-word lines right after the header; the first line
		// with another count ends them, and every line after is an obstacle, so a name with a
		// space in it makes eight words and ends the objects early.
		while (1 + objects < rows.length && rows[1 + objects].length == 7)
			objects++;
		// E.g. a header, 8 object lines and 2 more lines give 2 obstacles.
		int obstacles = rows.length - 1 - objects;
		String[] head = rows[0];
		mapW = Integer.parseInt(head[0]);
		mapH = Integer.parseInt(head[1]);
		objX = column(rows, 1, objects, 0);
		objY = column(rows, 1, objects, 1);
		objType = column(rows, 1, objects, 2);
		objLevel = column(rows, 1, objects, 3);
		objState = column(rows, 1, objects, 4);
		objUnlock = column(rows, 1, objects, 5);
		objNames = new String[objects];
		for (int i = 0; i < objects; i++)
			objNames[i] = rows[1 + i][6];
		obstacleX = column(rows, 1 + objects, obstacles, 0);
		obstacleY = column(rows, 1 + objects, obstacles, 1);
		obstacleFrame = column(rows, 1 + objects, obstacles, 2);
		// savedLevel indexes objX and objY, so a saved value must be a valid object index.
		if (Progress.hasSave > 0) {
			// Map cells are scaled by 6 into ship coordinates: an object at x 20 puts the ship at
			// x 120.
			GameScreen.playerX = 6 * objX[Progress.savedLevel];
			GameScreen.playerY = 6 * objY[Progress.savedLevel];
		} else {
			GameScreen.playerX = 6 * Integer.parseInt(head[2]);
			GameScreen.playerY = 6 * Integer.parseInt(head[3]);
		}
	}

	/** Word col of count rows from first, as numbers. */
	private static int[] column(String[][] rows, int first, int count, int col) {
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = Integer.parseInt(rows[first + i][col]);
		return values;
	}

	public static AnimSprite loadSprite(int id) {
		// Returns the shared table entry itself; animating it changes it for every holder unless
		// it is wrapped in the copy constructor.
		return AnimSprite.anchors[id];
	}

	/**
	 * Takes the keys the base handles. While the level-select panel is up every call is taken
	 * and a key closes the panel; otherwise the right soft key quits the MIDlet.
	 */
	public static boolean consumeKey(int k) {
		// While the panel is up every call returns true, even for key 0, so the caller does
		// nothing else that frame; a real key closes the panel and clears key so it is not acted
		// on again.
		if (overlay != 0) {
			if (k != 0) {
				overlay = 0;
				key = 0;
			}
			return true;
		}
		if (k == Ui.SOFT_RIGHT) {
			key = 0;
			// destroyApp first stops the loop, then notifyDestroyed tells the platform the MIDlet
			// has ended.
			GMIDlet.midlet.destroyApp(true);
			GMIDlet.midlet.notifyDestroyed();
			return true;
		}
		return false;
	}

	/** Opens the level-select panel for GameScreen.selectedLevel. */
	public static void drawLevelSelect(int m, int next) {
		mode = m;
		pendingMode = next;
		overlay = 1;
		focusIndex = GameScreen.selectedLevel;
	}

	/** Saves the place of the picked object and starts the screen again in mode m. */
	public void enterMode(int m) {
		// focusIndex must still hold the picked object here; it is cleared just after.
		Progress.savedLevel = focusIndex;
		// loadMap only checks that the count is above zero.
		Progress.hasSave++;
		Progress.refresh(true);
		focusIndex = -1;
		// mode is assigned after onStart, so m stands whatever onStart left in mode.
		onStart();
		mode = m;
	}

	/** The level-select panel. */
	public void paint() {
		// The picked object's name goes in the message strip above the bar, whose left side shows
		// texts[21].
		drawMessage(objNames[focusIndex]);
		drawPanel(GMIDlet.texts[21], null);
	}

	/** The soft-key bar along the bottom, a label (or null) at each side. */
	public static void drawPanel(String left, String right) {
		Graphics g = GMIDlet.screen;
		// Strip 1 is the lowest one; labels start 2 pixels below its top.
		int y = fillStrip(1) + 2;
		if (left != null)
			g.drawString(left, 2, y, Graphics.TOP | Graphics.LEFT);
		if (right != null)
			g.drawString(right, Ui.width - 2, y, Graphics.TOP | Graphics.RIGHT);
	}

	/** One line in a box just above the soft-key bar. */
	public static void drawMessage(String text) {
		GMIDlet.screen.drawString(text, Ui.width / 2, fillStrip(2) + 2, Graphics.TOP | Graphics.HCENTER);
	}

	/** Fills strip n from the bottom in the theme's colours and returns its top. */
	private static int fillStrip(int n) {
		Graphics g = GMIDlet.screen;
		// With a font height of 14 a strip is 18 pixels high, so strip 1 starts at height - 18 and
		// strip 2 at height - 36; the caller's text is drawn in fore with the small font that this
		// leaves set.
		int h = TextRenderer.fontHeight(1) + 4;
		int y = Ui.height - n * h;
		g.setColor(Effects.back);
		g.fillRect(0, y, Ui.width, h);
		g.setColor(Effects.fore);
		g.setFont(TextRenderer.FONT);
		return y;
	}

	public static void playSound(int id) {
		playTone(id, false);
	}

	/**
	 * Plays sound id when sound is on or always. There are no sound files: a sound is one note
	 * made from its id. -1 plays nothing.
	 */
	public static void playTone(int id, boolean always) {
		// id below zero plays nothing either way; otherwise always skips the sound-flag check.
		if (id < 0 || !always && GMIDlet.getFlag(64) == 0)
			return;
		try {
			// A MIDI note from 60 (middle C) up two octaves, 120 ms at volume 80; ids 0 and 24
			// give the same note.
			Manager.playTone(60 + id % 24, 120, 80);
		} catch (Exception e) {
			// a machine without audio plays nothing
		}
	}
}
