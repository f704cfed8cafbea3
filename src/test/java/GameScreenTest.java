/*
 * Each test boots the MIDlet under MicroEmulator without a window, stops its loop thread at once
 * and then steps it by hand: frame runs one update and paints the canvas into an off-screen image,
 * and key delivers a code through keyPressed and then runs one frame. Private GameScreen fields
 * are read by reflection, and count counts pixels of one exact colour in a rectangle so the
 * drawing can be checked. Statics outlive each test, so start resets the GameScreen statics the
 * tests change and startSaved writes the profile over what load read.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The star map's jobs, driven as the host drives them: the MIDlet is started in MicroEmulator,
 * then each frame is an update and a paint of the Ui, and keys arrive through the Ui.
 */
public class GameScreenTest {

	/**
	 * Key codes as the canvas receives them; the soft keys equal Ui.SOFT_LEFT and Ui.SOFT_RIGHT.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		// Set in the static initializer so it is in place before any AWT class loads.
		System.setProperty("java.awt.headless", "true");
	}

	private GMIDlet midlet;
	private GameScreen game;
	private Image image;

	/** Starts the MIDlet on a new record store; its loop is then stopped and the test steps the frames. */
	private void start() throws Exception {
		GameScreen.facing = 0;
		GameScreen.lastLevel = 0;
		Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
		this.midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		this.game = this.midlet.game;
		// Clears running; the loop sleeps 80 ms a frame, so waiting 300 ms lets any frame in
		// progress end before the test steps frames itself.
		this.midlet.destroyApp(true);
		Thread.sleep(300);
		// The image is screen-sized, so paint coordinates are pixel coordinates.
		this.image = Image.createImage(Ui.width, Ui.height);
	}

	/** A start with a save on object 1 (Bastion) and the given settings; the screen starts over and enters play. */
	private void startSaved(int level, int flags) throws Exception {
		start();
		// Written after start so they replace what load read; onStart then places the ship from
		// them, and the later asserts show it on object 1.
		Progress.hasSave = 1;
		Progress.savedLevel = 1;
		Progress.currentLevel = level;
		GMIDlet.flags = flags;
		this.game.onStart();
		frame();
	}

	private void frame() {
		this.game.update();
		// paint is called directly, so each frame is fully drawn before frame returns.
		this.midlet.ui.paint(this.image.getGraphics());
	}

	private void key(int code) {
		this.midlet.ui.keyPressed(code);
		frame();
	}

	private Object field(Object owner, String name) throws Exception {
		// getDeclaredField only finds fields declared by the object's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private int state() throws Exception {
		return ((Integer) field(this.game, "state")).intValue();
	}

	/** Puts the ship 30 units west of object i and flies east; true once its prompt is up. */
	private boolean promptsAt(int i) throws Exception {
		GameScreen.facing = 0;
		// 30 units is 5 map cells; the ship faces east and UP starts it flying.
		GameScreen.playerX = 6 * GameBase.objX[i] - 30;
		GameScreen.playerY = 6 * GameBase.objY[i];
		key(UP);
		// Up to ten more frames; state 2 is the prompt being up.
		for (int f = 0; f < 10 && state() != 2; f++)
			frame();
		return state() == 2;
	}

	private int count(int colour, int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		// Pixels come back row by row, w to a row; the mask drops alpha so only RGB is compared.
		this.image.getRGB(rgb, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < rgb.length; i++)
			if ((rgb[i] & 0xFFFFFF) == colour)
				n++;
		return n;
	}

	@Test
	public void startsAndPaintsTheMap() throws Exception {
		GameScreen.facing = 0;
		Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
		this.midlet = (GMIDlet) MIDletBridge.getCurrentMIDlet();
		int before = GameBase.ticks;
		// At 80 ms a frame the loop runs about six times in 500 ms, so more than 2 leaves a
		// margin.
		Thread.sleep(500);
		this.midlet.destroyApp(true);
		assertTrue("the loop updates", GameBase.ticks > before + 2);
		assertEquals(2, GameBase.mode);
		assertEquals(8, GameBase.objNames.length);
		assertEquals(176, Ui.width);
		this.image = Image.createImage(Ui.width, Ui.height);
		this.game = this.midlet.game;
		frame();
		// 0xFFD040 is the HUD colour; only the right half of the top 30 rows is searched.
		assertTrue("HUD title and level", count(0xFFD040, 88, 0, 88, 30) > 20);
		assertTrue("coloured star dots", count(0x6C74C4, 0, 0, 176, 200) > 0);
		// 0x102850 is theme 3's back colour; a strip of 176 by 20 has 3520 pixels, so over 500
		// needs a filled bar at rows 200 to 219.
		assertTrue("soft-key bar", count(0x102850, 0, 200, 176, 20) > 500);
		// 256 is 16 by 16: the whole box centred on Aurora at 6 * 20 minus the camera must be the
		// white of a blank image.
		assertTrue("Aurora's placeholder", count(0xFFFFFF, 6 * 20 - this.game.camX - 8, 6 * 30 - this.game.camY - 8, 16, 16) == 256);
	}

	@Test
	public void turnsBothWays() throws Exception {
		startSaved(0, 0);
		// One LEFT gives facing 1; two RIGHTs then give 7, so facing wraps below 0 to 7.
		key(LEFT);
		assertEquals(1, GameScreen.facing);
		assertEquals(1, ((AnimSprite) field(this.game, "playerSprite")).frame);
		key(RIGHT);
		key(RIGHT);
		assertEquals(7, GameScreen.facing);
		assertEquals(3, ((AnimSprite) field(this.game, "playerSprite")).frame);
	}

	@Test
	public void fliesAndStops() throws Exception {
		startSaved(0, 0);
		int x = GameScreen.playerX;
		int y = GameScreen.playerY;
		int camX = this.game.camX;
		key(UP);
		// UP sets animPhase 8 and four frames raise it to 16, 2 a frame, while the ship and camera
		// move 16 east, 4 a frame.
		assertEquals(8, GameScreen.animPhase);
		for (int f = 0; f < 4; f++)
			frame();
		assertEquals(16, GameScreen.animPhase);
		assertEquals(x + 16, GameScreen.playerX);
		assertEquals(y, GameScreen.playerY);
		assertEquals(camX + 16, this.game.camX);
		// After LEFT the ship moves 3 east and 3 north in one frame, 4 * 3 / 4 on each axis as for
		// a diagonal.
		key(LEFT);
		assertEquals(x + 19, GameScreen.playerX);
		assertEquals(y - 3, GameScreen.playerY);
		// DOWN stops the ship at once: x holds over three frames while animPhase returns to 0.
		key(DOWN);
		assertEquals(24, GameScreen.animPhase);
		x = GameScreen.playerX;
		frame();
		frame();
		frame();
		assertEquals(x, GameScreen.playerX);
		assertEquals(0, GameScreen.animPhase);
	}

	@Test
	public void stopsAtTheEdgeAndRefusesADiagonalAlongIt() throws Exception {
		startSaved(0, 0);
		// 6 * 60 - 6 = 354 is the east edge; starting at 348 and moving 4 a frame, the ship stops
		// there and state returns to 0.
		GameScreen.playerX = 6 * 60 - 6 - 6;
		GameScreen.playerY = 100;
		key(UP);
		frame();
		frame();
		frame();
		assertEquals(6 * 60 - 6, GameScreen.playerX);
		assertEquals(0, state());
		// Turning north-east along the edge and pressing UP moves neither x nor y.
		key(LEFT);
		key(UP);
		frame();
		assertEquals(6 * 60 - 6, GameScreen.playerX);
		assertEquals(100, GameScreen.playerY);
		assertEquals(0, state());
	}

	@Test
	public void arrowsPointAtTheCurrentLevelsObjects() throws Exception {
		startSaved(0, 0);
		AnimSprite cursor = (AnimSprite) field(this.game, "cursorSprite");
		// object 7 is the last of level 0
		GameScreen.playerX = 6 * GameBase.objX[7] - 60;
		GameScreen.playerY = 6 * GameBase.objY[7];
		frame();
		assertEquals(3, cursor.angle);
		GameScreen.playerX = 6 * GameBase.objX[7] + 60;
		GameScreen.playerY = 6 * GameBase.objY[7] + 60;
		frame();
		assertEquals(8, cursor.angle);
	}

	@Test
	public void entersAnObjectThroughPromptAndLevelSelect() throws Exception {
		startSaved(0, 0);
		assertTrue(promptsAt(0));
		// With the prompt up, SOFT_RIGHT dismisses it instead of quitting: state is 0 and the
		// MIDlet is still current.
		key(SOFT_RIGHT);
		frame();
		assertEquals(0, state());
		assertSame(this.midlet, MIDletBridge.getCurrentMIDlet());
		key(DOWN);
		assertTrue(promptsAt(1));
		// The bottom-left pixel shows the soft-key bar in the star map's back colour while the
		// prompt is up.
		assertEquals(1, count(0x102850, 0, 219, 1, 1));
		// SOFT_LEFT opens the panel on object 1; FIRE then saves it, hasSave going from 1 to 2,
		// and puts the ship on it.
		key(SOFT_LEFT);
		frame();
		assertEquals(1, GameBase.overlay);
		assertEquals(1, GameBase.focusIndex);
		key(FIRE);
		frame();
		assertEquals(1, Progress.savedLevel);
		assertEquals(2, Progress.hasSave);
		assertEquals(6 * GameBase.objX[1], GameScreen.playerX);
		// Five frames later the screen is still in play mode with no prompt.
		for (int f = 0; f < 5; f++)
			frame();
		assertEquals(2, GameBase.mode);
		assertEquals(0, state());
	}

	@Test
	public void availabilityFollowsLevelStateAndUnlock() throws Exception {
		startSaved(1, 0);
		assertFalse("state 0 counts on its own level only", promptsAt(0));
		assertTrue("state -1 counts on every level reached", promptsAt(1));
		// Clears the prompt from object 1 before the next probe.
		key(SOFT_RIGHT);
		frame();
		assertFalse("locked below its unlock level", promptsAt(7));
		assertFalse("a higher level", promptsAt(4));
		assertTrue(promptsAt(2));
	}

	@Test
	public void overviewOpensAndClosesWhileFlying() throws Exception {
		startSaved(0, 0);
		key(UP);
		int x = GameScreen.playerX;
		// FIRE while flying opens state 5; more than 4 units of travel in the next frame shows the
		// ship still moving, and a second FIRE gives state 1.
		key(FIRE);
		assertEquals(5, state());
		frame();
		assertTrue("keeps flying", GameScreen.playerX > x + 4);
		key(FIRE);
		assertEquals(1, state());
	}

	@Test
	public void rightSoftKeyQuits() throws Exception {
		startSaved(0, 0);
		// With no panel up, consumeKey quits, and MicroEmulator then has another current MIDlet.
		key(SOFT_RIGHT);
		assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void firstFlightGoesEastToLevelSelect() throws Exception {
		// With no save the ship starts on the map's start cell; the LEFT turn is ignored, as
		// facing 0 and the unchanged y show, and the flight east ends at the first object's panel
		// within 40 frames.
		start();
		this.game.onStart();
		int y = GameScreen.playerY;
		key(LEFT);
		key(UP);
		for (int f = 0; f < 40 && GameBase.overlay == 0; f++)
			frame();
		assertEquals(0, GameScreen.facing);
		assertEquals(y, GameScreen.playerY);
		assertEquals(1, GameBase.overlay);
		assertEquals(0, GameBase.focusIndex);
		// the edges touch: ship's right edge 98 + 6 meets Aurora's box at 120 - 16
		assertEquals(98, GameScreen.playerX);
	}

	@Test
	public void theLowestIndexWinsWhereObjectsOverlap() throws Exception {
		start();
		this.game.onStart();
		// Object 1 is moved onto object 0; the panel still opens on 0.
		GameBase.objX[1] = GameBase.objX[0];
		GameBase.objY[1] = GameBase.objY[0];
		for (int f = 0; f < 40 && GameBase.overlay == 0; f++)
			frame();
		assertEquals(0, GameBase.focusIndex);
	}

	@Test
	public void tutorialTurnsThenFliesThenEnds() throws Exception {
		// Sound on (flag 64) with no tutorial bit puts the ship 30 units above object 0; UP alone
		// does not move it, but after LEFT, RIGHT, UP and DOWN it has moved east and stopped, and
		// one more frame sets bit 0x80000000 so the next start puts it on the saved object.
		startSaved(0, 64);
		frame();
		assertEquals(6 * GameBase.objY[0] - 30, GameScreen.playerY);
		int x = GameScreen.playerX;
		key(UP);
		assertEquals(x, GameScreen.playerX);
		key(LEFT);
		key(RIGHT);
		key(UP);
		key(DOWN);
		assertTrue(x < GameScreen.playerX);
		assertEquals(0, state());
		frame();
		assertTrue((Progress.options & 0x80000000) != 0);
		this.game.onStart();
		frame();
		assertEquals(6 * GameBase.objY[1], GameScreen.playerY);
	}

	@Test
	public void noTutorialWithSoundOff() throws Exception {
		// With sound off no tutorial runs and the ship starts on the saved object 1.
		startSaved(1, 0);
		assertEquals(6 * GameBase.objY[1], GameScreen.playerY);
	}

	@Test
	public void savedPlaceIsReadAtTheNextStart() throws Exception {
		startSaved(0, 0);
		// Level 2 makes object 4 available; SOLT_LEFT then FIRE below save it as the current
		// place.
		Progress.currentLevel = 2;
		assertTrue(promptsAt(4));
		key(SOFT_LEFT);
		frame();
		key(FIRE);
		frame();
		// the next start of the MIDlet reads the record again
		Progress.hasSave = 0;
		Progress.currentLevel = 0;
		GameScreen.lastLevel = 0;
		Progress.load();
		this.game.onStart();
		assertEquals("Level 2", Progress.statusText);
		assertEquals(6 * GameBase.objX[4], GameScreen.playerX);
		assertEquals(6 * GameBase.objY[4], GameScreen.playerY);
		assertEquals("a new saved place sounds", 4, GameScreen.lastLevel);
	}

	@Test
	public void consumeKeyWithAndWithoutThePanel() throws Exception {
		start();
		// With the panel up, key 0 is taken without closing it and FIRE closes it and clears key;
		// without the panel neither is taken and the MIDlet keeps running.
		GameBase.overlay = 1;
		assertTrue(GameBase.consumeKey(0));
		assertEquals(1, GameBase.overlay);
		GameBase.key = FIRE;
		assertTrue(GameBase.consumeKey(FIRE));
		assertEquals(0, GameBase.overlay);
		assertEquals(0, GameBase.key);
		assertFalse(GameBase.consumeKey(0));
		assertFalse(GameBase.consumeKey(FIRE));
		assertSame(this.midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void progressRecordIsWrittenAndReadBack() throws Exception {
		// A new store gives no saves and sound on; the values written next differ from those
		// defaults, and 0x80000000 checks that the sign bit survives writeInt and readInt.
		start();
		assertEquals(0, Progress.hasSave);
		assertEquals(1, GMIDlet.getFlag(64));
		Progress.options = 0x80000000;
		Progress.currentLevel = 3;
		Progress.hasSave = 5;
		Progress.savedLevel = 6;
		GMIDlet.flags = 0;
		Progress.refresh(true);
		Progress.options = 0;
		Progress.currentLevel = 0;
		Progress.hasSave = 0;
		Progress.savedLevel = 0;
		Progress.load();
		assertEquals(0x80000000, Progress.options);
		assertEquals(3, Progress.currentLevel);
		assertEquals(5, Progress.hasSave);
		assertEquals(6, Progress.savedLevel);
		assertEquals(0, GMIDlet.getFlag(64));
		assertEquals("Level 3", Progress.statusText);
	}
}
