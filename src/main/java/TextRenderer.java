/*
 * Draws all text in one small system font on the current paint's Graphics; the font number only
 * picks a colour from a table.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text on GMIDlet.screen.
 */
public class TextRenderer {

	static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/** Colour by font: 0 unavailable (dim), 1 available, 3 HUD. */
	private static final int[] COLOURS = {0x707080, 0xFFFFFF, 0xFFFFFF, 0xFFD040};

	public static void drawText(int font, String text, int x, int y, int anchor) {
		Graphics g = GMIDlet.screen;
		g.setFont(FONT);
		// font must be 0 to 3; fonts 1 and 2 both draw white.
		g.setColor(COLOURS[font]);
		g.drawString(text, x, y, anchor);
	}

	public static int fontHeight(int font) {
		// One font serves every number, so all give the same height.
		return FONT.getHeight();
	}
}
