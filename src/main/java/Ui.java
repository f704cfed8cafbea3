/*
 * A single full-screen canvas that passes paints, key presses and show or hide events to the game
 * screen. The last instance is kept statically so static code can turn key codes into game actions
 * through action. Screen size is read once, after full-screen mode is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: paints the screen and hands it the keys.
 */
public class Ui extends Canvas {

	public static final int SOFT_LEFT = -6;
	public static final int SOFT_RIGHT = -7;
	public static int width;
	public static int height;
	public static String[] items;
	/**
	 * Set by the constructor; action needs a Ui to have been built.
	 */
	private static Ui current;
	private final GameBase game;

	Ui(GameBase game) {
		this.game = game;
		current = this;
		// Set before reading the size, so width and height include the area the soft-key labels
		// would otherwise take.
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
	}

	protected void paint(Graphics g) {
		GMIDlet.screen = g;
		// The HUD is painted first, so the screen's own paint draws over it.
		this.game.paintHud();
		this.game.paint();
	}

	protected void keyPressed(int code) {
		this.game.handleKey(code);
	}

	protected void showNotify() {
		this.game.onShow();
	}

	protected void hideNotify() {
		this.game.onHide();
	}

	/** The game action of a key code, 0 for none. */
	static int action(int key) {
		return current.getGameAction(key);
	}

	public static int pollPress(int key) {
		// 1 only for a key whose game action is FIRE.
		return action(key) == FIRE ? 1 : 0;
	}

	/** +1 for the left soft key, -1 for the right one, else 0. */
	public static int pollAxis(int key) {
		if (key == SOFT_LEFT)
			return 1;
		return key == SOFT_RIGHT ? -1 : 0;
	}
}
