/*
 * Startup reads the text resources and the saved progress, builds the game screen and its canvas,
 * shows the canvas and starts a thread that runs update, repaint and serviceRepaints every 80 ms
 * until destroyApp clears running. The static midlet, texts and flags are the shared state other
 * classes read. Static helpers split resources into lines and words and give the random, clamp and
 * angle arithmetic used elsewhere.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the data, starts the star map and runs its update and repaint loop.
 */
public class GMIDlet extends MIDlet implements Runnable {

	/** What the current paint draws on. */
	public static Graphics screen;
	/**
	 * Lines of /texts.txt, indexed by line number.
	 */
	public static String[] texts;
	/** Settings bits, kept in the progress record. Bit 64 is sound on. */
	static int flags;
	static GMIDlet midlet;
	private static final Random random = new Random();
	GameScreen game;
	Ui ui;
	private volatile boolean running;

	protected void startApp() {
		// A second startApp after a pause returns here, so nothing is reloaded and no second loop
		// thread starts.
		if (this.game != null)
			return;
		midlet = this;
		texts = readLines("/texts.txt");
		Ui.items = readLines("/items.txt");
		Progress.labels = readLines("/labels.txt");
		// Must follow the labels, because load ends in refresh, which builds the status line from
		// labels[0].
		Progress.load();
		this.game = new GameScreen();
		this.ui = new Ui(this.game);
		this.game.onStart();
		this.game.initLevel();
		Display.getDisplay(this).setCurrent(this.ui);
		// Set before the thread starts so its first check of running sees true.
		this.running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {}

	protected void destroyApp(boolean unconditional) {
		// The loop ends after the frame in progress, once it next checks running.
		this.running = false;
	}

	public void run() {
		while (this.running) {
			this.game.update();
			this.ui.repaint();
			// one frame is painted before the next update
			this.ui.serviceRepaints();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static int getFlag(int bit) {
		// Returns 0 or 1: with flags 64, getFlag(64) is 1.
		return (flags & bit) != 0 ? 1 : 0;
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	/** A random number r with a <= r < b. */
	public static int random(int a, int b) {
		// b must be greater than a, since nextInt needs a positive bound: random(3, 5) gives 3 or
		// 4.
		return a + random.nextInt(b - a);
	}

	/**
	 * Direction of (x, y) in 256ths of a turn, counter-clockwise from +x. Within each eighth the
	 * angle grows linearly with the ratio of the smaller to the larger axis, so multiples of 32
	 * are exact.
	 */
	public static int angle(int y, int x) {
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		if (ax == 0 && ay == 0)
			return 0;
		// The first argument is y, as in atan2. (x 10, y 5) gives 32 * 5 / 10 = 16; (x 5, y 10)
		// gives 64 - 16 = 48; a negative x mirrors to 128 - a and a negative y to 256 - a, so (x
		// 10, y -5) gives 240.
		int a = (ay <= ax) ? (32 * ay / ax) : (64 - 32 * ax / ay);
		if (x < 0)
			a = 128 - a;
		if (y < 0)
			a = 256 - a;
		// The mask keeps the result in 0..255.
		return a & 255;
	}

	/** The lines of a text resource, index = line number. */
	static String[] readLines(String name) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStream in = GMIDlet.class.getResourceAsStream(name);
			// Each byte becomes one char, so only single-byte text reads as written.
			for (int c = in.read(); c != -1; c = in.read()) {
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
			// a short read leaves the lines read so far
		}
		// A last line without a newline is still kept; a trailing newline adds no empty line,
		// while empty lines in between are kept.
		if (line.length() > 0)
			lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** The words of a line, split at single spaces. */
	static String[] words(String line) {
		Vector words = new Vector();
		int from = 0;
		// Repeated spaces give empty words: "a  b" gives "a", "", "b", and an empty line gives one
		// empty word.
		for (int to; (to = line.indexOf(' ', from)) >= 0; from = to + 1)
			words.addElement(line.substring(from, to));
		words.addElement(line.substring(from));
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}
}
