/**
 * The colours of the soft-key bar and the message box.
 */
public class Effects {

	/** Back and fore colour of each theme; theme 3 is the star map's. */
	private static final int[] THEMES = {0x000000, 0xFFFFFF, 0x203060, 0xFFFFFF, 0x602020, 0xFFFFFF, 0x102850, 0xFFD040};
	/**
	 * GameBase fills its strips in back and writes their labels in fore.
	 */
	static int back;
	static int fore;

	/**
	 * Theme t reads entries 2t and 2t + 1, so t runs from 0 to 3.
	 */
	public static void setTheme(int t) {
		back = THEMES[2 * t];
		fore = THEMES[2 * t + 1];
	}
}
