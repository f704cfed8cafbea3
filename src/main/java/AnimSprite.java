/*
 * Loads every sprite once from /sprites.txt into a static table indexed by id, each with a blank
 * image of its cell size and cell numbers that run on across its animations. Callers copy a table
 * entry, choose an animation with setFrame or setCell, step it with nextFrame once a tick and draw
 * it with its image centred on the anchor. The frames array and image are shared by all copies,
 * while frame, cell, steps, finished, cycle, cy and angle belong to each instance. The bounds minX
 * to maxX and minY to maxY are half the image on each side of the anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: animations of cells drawn around an anchor. The game has no art, so every cell is a
 * blank placeholder image of the sprite's cell size, and a direction's cell (angle) looks like
 * any other.
 */
public class AnimSprite {

	/** All sprites by id, from /sprites.txt. */
	public static AnimSprite[] anchors = load();
	/** frames[a] = the cells of animation a. */
	public int[][] frames;
	/** The current animation. */
	public int frame;
	/** nextFrame calls since setFrame. */
	public int steps;
	/**
	 * Set by nextFrame once a non-cycling animation is stepped past its last cell; only setFrame
	 * without keep clears it.
	 */
	public boolean finished;
	/**
	 * Chooses whether nextFrame wraps to cell 0 or stops and sets finished.
	 */
	public boolean cycle;
	/** Vertical draw offset. */
	public int cy;
	/** 0, or 1..8 = compass direction clockwise from north. */
	public int angle;
	/**
	 * Anchor offsets read from the sprite data; draw adds them to the position.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Index into frames[frame]; nextFrame advances it and setFrame or setCell set it.
	 */
	private int cell;
	private Image image;

	private AnimSprite() {}

	/** A copy sharing the art. */
	public AnimSprite(AnimSprite sprite) {
		// Only the art and offsets are copied, so the copy starts at animation 0, cell 0, not
		// cycling and not finished.
		this.frames = sprite.frames;
		this.image = sprite.image;
		this.offsetX = sprite.offsetX;
		this.offsetY = sprite.offsetY;
	}

	/**
	 * Reads /sprites.txt, a line a sprite: id, cell width and height, anchor offset x and y, then
	 * the cell count of each animation.
	 */
	private static AnimSprite[] load() {
		String[] lines = GMIDlet.readLines("/sprites.txt");
		// The table's size is the id on the last line plus one, so the highest id must come last;
		// an id left out leaves a null entry, e.g. a last id of 5 gives six slots.
		AnimSprite[] all = new AnimSprite[Integer.parseInt(GMIDlet.words(lines[lines.length - 1])[0]) + 1];
		for (int i = 0; i < lines.length; i++) {
			String[] w = GMIDlet.words(lines[i]);
			AnimSprite s = new AnimSprite();
			// A mutable image, which MIDP fills white, of cell width by cell height.
			s.image = Image.createImage(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
			s.offsetX = Integer.parseInt(w[3]);
			s.offsetY = Integer.parseInt(w[4]);
			// Every word after the first five is the cell count of one animation.
			s.frames = new int[w.length - 5][];
			int cells = 0;
			for (int a = 0; a < s.frames.length; a++) {
				// Cell numbers continue from the previous animation: counts 2 and 3 give {0, 1}
				// and {2, 3, 4}.
				s.frames[a] = new int[Integer.parseInt(w[5 + a])];
				for (int c = 0; c < s.frames[a].length; c++)
					s.frames[a][c] = cells++;
			}
			all[Integer.parseInt(w[0])] = s;
		}
		return all;
	}

	public int frameCount(int a) {
		return this.frames[a].length;
	}

	/** Animation a, restarted unless keep. */
	public void setFrame(int a, boolean keep) {
		this.frame = a;
		// With keep the animation changes but cell, steps and finished carry over from the old
		// one.
		if (!keep) {
			this.cell = 0;
			this.steps = 0;
			this.finished = false;
		}
	}

	/**
	 * Neither steps nor finished changes, and c is not checked against the animation's length.
	 */
	public void setCell(int a, int c) {
		this.frame = a;
		this.cell = c;
	}

	/** The next cell; past the last, a cycling sprite starts over, any other stays and is finished. */
	public void nextFrame() {
		// Counted on every call, including calls after finished is set.
		this.steps++;
		// With 3 cells the cell goes 0, 1, 2, then either wraps to 0 or stays at 2.
		if (this.cell + 1 < this.frames[this.frame].length)
			this.cell++;
		else if (this.cycle)
			this.cell = 0;
		else
			this.finished = true;
	}

	public int minX() {
		// Width 16 gives -8 to 8; an odd width 15 gives -7 to 8, the extra pixel on the right.
		return -(this.image.getWidth() / 2);
	}

	public int maxX() {
		return this.image.getWidth() + minX();
	}

	public int minY() {
		return -(this.image.getHeight() / 2);
	}

	public int maxY() {
		return this.image.getHeight() + minY();
	}

	/** How far from the anchor the trail hints go. */
	public int reach() {
		// Always the image width.
		return maxX() - minX();
	}

	/** 3/4 of reach, like a diagonal step. */
	public int diagReach() {
		// Integer arithmetic: a width of 16 gives 12.
		return reach() * 3 / 4;
	}

	/** The current cell with its anchor at (x, y + cy). */
	public void draw(int x, int y) {
		// The top-left corner is the anchor plus offset plus minX and minY, so with zero offsets
		// the image is centred on (x, y + cy).
		GMIDlet.screen.drawImage(this.image, x + this.offsetX + minX(), y + this.cy + this.offsetY + minY(),
				Graphics.TOP | Graphics.LEFT);
	}
}
