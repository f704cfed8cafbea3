/*
 * Runs a top-down map screen where the player turns through eight directions and moves among
 * objects, and touching an available object opens a prompt whose acceptance calls drawLevelSelect.
 * update dispatches on the inherited mode, and during play updatePlay drives a state machine in
 * `state` plus an optional tutorial tracked by phase, pressedMask and pendingMask. Map units times
 * 6 give pixel positions, and camX/camY, clamped by centerCamera, turn those into screen
 * positions. render draws a half-speed starfield and obstacles, then object markers and eight
 * drifting particles, and paintHud adds the player, hints or arrows, the overview map and status
 * text. initLevel must run before any render, since drawStars and the particle code read arrays it
 * allocates.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {

	/**
	 * Colours for one-pixel stars; drawStars picks one by cell type modulo 4.
	 */
	private static final int[] PALETTE = {0x6C74C4, 0xFFFFFF, 0x374090, 0x133767};
	/**
	 * Indexed by cell type modulo 12: a type whose entry is 2 draws a frame of tileSprite instead
	 * of a dot.
	 */
	private static final int[] SIZES = {1,1,1,1, 2,2,2,2, 1,1,1,1};

	/**
	 * (dx, dy) per facing 0..7, turning counter-clockwise from east with negative y up on screen:
	 * facing 0 is (1,0), 2 is (0,-1), 4 is (-1,0).
	 */
	private static final int[] dirOffsets = {1,0, 1,-1, 0,-1, -1,-1, -1,0, -1,1, 0,1, 1,1};
	/**
	 * Sprite angle frame for each of the eight directions, used by tutorial hints and object
	 * arrows.
	 */
	private static final int[] dirFrames  = {3,2,1, 8,7,6,5,4};
	/**
	 * (frame offset, cy) per facing; moveSprite adds animPhase to the offset, so facing 1 in block
	 * 16 gives frame 17.
	 */
	private static final int[] dirSteps   = {2,-1, 1,-1, 0,-1, 7,-1, 6,-1, 5,-1, 4,-1, 3,-1};

	/**
	 * Row count and per-row slot count of the star grid, stored row-major.
	 */
	private static int gridSize;
	/**
	 * Star x positions in half-speed space; Short.MAX_VALUE marks an empty slot.
	 */
	private static short[] cellX;
	private static short[] cellY;
	private static byte[] cellType;
	private static AnimSprite tileSprite;
	private static int tileFrames;
	/**
	 * Eight particles in map pixels, each with a per-tick velocity and an index into sprites.
	 */
	private static short[] particleX;
	private static short[] particleY;
	private static short[] particleDx;
	private static short[] particleDy;
	private static short[] particleKind;
	private static AnimSprite[] sprites;
	/**
	 * Counts spawns so successive particles cycle through the four map corners.
	 */
	private static int spawnCount = 0;
	public static int selectedLevel;
	public static int lastLevel;
	public static int unlockedLevel;
	public static boolean tutorialEnabled;
	/**
	 * Top-left of the view in map pixels; render halves it temporarily for the background.
	 */
	public int camX;
	public int camY;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	public static int playerX;
	public static int playerY;
	/**
	 * Animation block added to the frame offset: 8 is set when movement starts and 24 when it
	 * stops; updatePlay moves 8 to 16 and 24 to 0 once the sprite finishes.
	 */
	public static int animPhase;
	public static int facing;
	/**
	 * Play state: 0 stopped, 1 moving, 2 prompt open, 3 prompt declined, 4 prompt accepted, 5
	 * overview map shown, 6 moving by itself until an object is touched.
	 */
	private int state = -1;
	private int prevState;
	/**
	 * Half-width of the player's square collision box in pixels.
	 */
	private int playerRadius;
	private AnimSprite playerSprite;
	private AnimSprite trailSprite;
	private AnimSprite cursorSprite;
	/**
	 * Player position limits, 6 pixels inside the map edges.
	 */
	private int boundMinX;
	private int boundMaxX;
	private int boundMinY;
	private int boundMaxY;
	/**
	 * Object overlapped on the previous update, or -1; a prompt opens only when the overlap
	 * changes.
	 */
	private int lastIndex = -1;
	/**
	 * One bit per key index handled since the last tutorial step.
	 */
	private int pressedMask;
	/**
	 * Tutorial keys still to press: 4 and 8 are the turn keys, 16 and 32 start and stop. Non-zero
	 * switches drawPlayer to hints.
	 */
	private int pendingMask;
	/**
	 * Tutorial step: 0 none, 1 about to start, 2 turning, 3 moving.
	 */
	private int phase;

	public final void initLevel() {
		initGrid();
		initSprites();
		this.clipX = 0;
		this.clipY = 0;
		this.clipW = Ui.width;
		this.clipH = Ui.height - this.clipY;
	}

	public final void onShow() {
		super.onShow();
		Effects.setTheme(3);
		centerCamera();
	}

	public final void onStart() {
		super.onStart();
		resetLevel();
	}

	public final void update() {
		// Modes 1 and 3 leave as soon as consumeKey returns false: mode 1 into play, mode 3 into
		// pendingMode.
		switch (mode) {
			case 1:            updateMenu();              break;
			case 2:         updatePlay();             break;
			case 3: updateResult();    break;
			default:                                   break;
		}
		super.update();
	}

	public final void handleKey(int key) {
		// While the prompt is open the key is stored directly for handlePrompt rather than going
		// through the base handler.
		if (this.state == 2) {
			GameBase.key = key;
			return;
		}
		super.handleKey(key);
	}

	private void resetLevel() {
		clearState();
		loadMap();
		mode = 1;
		key = 0;

		setBounds(mapW, mapH);
		this.state = 0;
		centerCamera();

		boolean soundFlag = GMIDlet.getFlag(64) == 1;
		boolean tutorialDone = (Progress.options & 0x80000000) != 0;
		// The tutorial runs on level 1, or on level 0 once a save exists. It also needs flag 64 set
		// and the tutorial bit in options clear.
		tutorialEnabled = Progress.currentLevel == 1;
		tutorialEnabled |= Progress.currentLevel == 0 && Progress.hasSave > 0;
		tutorialEnabled &= (tutorialDone == false) && soundFlag;

		this.playerSprite = loadSprite(46);
		this.playerSprite.setCell(0, 0);
		// The box uses the larger horizontal extent: minX -5 and maxX 7 give radius 7.
		this.playerRadius = Math.max(-this.playerSprite.minX(), this.playerSprite.maxX());
		animPhase = 0;
		moveSprite(false);

		// Built from the player sprite, with frame 32 for object arrows and 33 for tutorial hints.
		this.cursorSprite = new AnimSprite(this.playerSprite);
		this.cursorSprite.setFrame(32, false);
		this.trailSprite = new AnimSprite(this.playerSprite);
		this.trailSprite.setFrame(33, false);

		loadSprite(55).setFrame(0, false);

		// Records an object already under the player so it does not open a prompt at once.
		this.lastIndex = findHitIndex();

		playSound(-1);

		if (Progress.hasSave == 0) {
			playSound(17);
			unlockedLevel = Progress.currentLevel;
		}
		// Updating lastLevel makes this playSound(43) call happen once per change of savedLevel.
		if (lastLevel != Progress.savedLevel && Progress.hasSave > 0) {
			lastLevel = Progress.savedLevel;
			playSound(43);
		}

		// Without a save the player starts its start-moving animation in state 6 and moves until
		// it touches an object.
		if (Progress.hasSave == 0) {
			this.state = 6;
			animPhase = 8;
			moveSprite(false);
		}
	}

	/**
	 * For mapW 40 the map is 240 pixels wide and x stays within 6..234.
	 */
	private void setBounds(int mapW, int mapH) {
		this.boundMinX = 6;
		this.boundMaxX = (mapW * 6 ) - 6;
		this.boundMinY = 6;
		this.boundMaxY = (mapH * 6) - 6;
	}

	private void updateMenu() {
		if (GameBase.consumeKey(key))
			return;
		startPlay();
	}

	/**
	 * For the tutorial the player is placed 30 pixels above object 0 and phase 1 begins. Reaching
	 * a level at or past unlockedLevel raises it by one.
	 */
	private void startPlay() {
		keyIndex = 0;
		mode = 2;
		this.phase = 0;
		this.pendingMask = 0;
		if (tutorialEnabled) {
			this.pressedMask = 0;
			this.phase = 1;
			playerY = (objY[0]  * 6) - 30;
			centerCamera();
			moveSprite(false);
		}

		if (Progress.currentLevel >= unlockedLevel) {
			unlockedLevel = Progress.currentLevel + 1;
			playSound(19 + Progress.currentLevel);
		}
	}

	private void updatePlay() {
		// Outside the prompt, a key taken by consumeKey ends this update early.
		if (this.state != 2 && consumeKey(key))
			return;
		// From stopped or moving, a press opens the overview map and remembers the state to return
		// to.
		if (this.state == 0 || this.state == 1) {
			if (Ui.pollPress(key) == 1) {
				key = 0;
				this.prevState = this.state;
				this.state = 5;
			}
		}

		switch (this.state) {
			case 0: handlePress(); break;
			case 1: {
				handlePress();
				// tryStep returns true when a bound blocks the step, which stops the player.
				if (tryStep()) {
					this.state = 0;
					animPhase = 24;
					moveSprite(false);
				}
				break;
			}
			case 2:   handlePrompt(); break;
			// Declining returns to stopped; lastIndex still holds the object, so no new prompt
			// until the player leaves it.
			case 3:  this.state = 0; break;
			case 4: {
				selectedLevel = this.lastIndex;
				this.state = 0;
				animPhase = 0;
				moveSprite(false);
				boolean hasReward = GameBase.objState[selectedLevel] >= 0;
				if (Progress.currentLevel == 1 && hasReward) {
					playSound(18);
				}
				drawLevelSelect(3, 1);
				break;
			}
			case 5: {
				// The overview map pauses input but not motion: a player that was moving keeps
				// stepping.
				if (this.prevState == 1) {
					tryStep();
				}
				if (Ui.pollPress(key) == 1) {
					key = 0;
					this.state = this.prevState;
				}
				break;
			}
			case 6:  tryStep(); break;
			default: break;
		}

		int hitIndex = this.findHitIndex();
		// In state 6 the first object touched is selected at once without a prompt; returning here
		// leaves lastIndex and the tutorial untouched this update.
		if (this.state != 6 || hitIndex == -1) {

			// A prompt opens only while moving outside the tutorial and on entering a different
			// object than last update.
			if (this.state == 1 && this.phase == 0 && hitIndex != this.lastIndex && hitIndex != -1) {
				animPhase = 24;
				moveSprite(false);
				this.state = 2;
				playTone(35, false);
			}
		} else  {

			animPhase = 24;
			moveSprite(false);
			selectedLevel = hitIndex;
				drawLevelSelect(3, 1);
				return;
		}



		this.lastIndex = hitIndex;

		// tutorial: first both turn keys, then forward and back
		if (this.phase == 1) {
		  // Phase 1 lasts one update and asks for both turn keys.
		  this.phase = 2;
		  this.pendingMask = 12;
			playSound(0);
			return;
		}
		if (this.phase == 2) {
			// Pressed keys drop out of pendingMask so their hints vanish; the step advances once
			// both turn bits are in pressedMask and the player is stopped.
			this.pendingMask &= ~this.pressedMask;
			if ((pressedMask & 0xC) == 12 && this.state == 0) {
				this.pressedMask = 0;
				this.pendingMask = 48;
				this.phase = 3;
				playSound(1);
			}
		}
		if (this.phase == 3) {
		this.pendingMask &= ~this.pressedMask;
			if ((pressedMask & 48) == 48) {
				this.pressedMask = 0;
				this.pendingMask = 0;
				playSound(2);
				// Setting this bit clears tutorialEnabled in later resetLevel calls, so the tutorial
				// is offered only until it is completed.
				Progress.options |= 0x80000000;
				this.phase = 0;
			}
		}

		// When the one-shot animation ends, stopping settles into block 0 and starting into the
		// moving block 16.
		if (this.playerSprite.finished) {
			if (animPhase == 24) {
				animPhase = 0;
				moveSprite(false);
			}
			if (animPhase == 8) {
				animPhase = 16;
				moveSprite(false);
			}
		}
	}

	private void updateResult() {
		if (consumeKey(key))
			return;
		enterMode(pendingMode);
	}

	private void handlePrompt() {
		// Positive accepts, negative declines, zero leaves the prompt open; key state is cleared
		// every time so the key does not reach handlePress.
		int choice = Ui.pollAxis(key);
		if (choice > 0) {
			 playSound(-1);
		 this.state = 4;  }
		if (choice < 0) {
			playSound(-1);
			this.state = 3;
		}
		keyIndex = 0;
		key = 0;
	}

	private void handlePress() {
		// Recorded for the tutorial even when the action below is refused.
		this.pressedMask |= 1 << keyIndex;
		switch (keyIndex) {
			case 2:{
				// Key 2 turns counter-clockwise (east to north-east), key 3 clockwise; the +8
				// keeps the modulo non-negative.
				facing = (facing + 1) % 8;
				moveSprite(true);
				break;
			}
			case 3: {
				facing = (facing + 8 - 1) % 8;
				moveSprite(true);
				break;
			}
			case 4: {
			// Key 4 starts moving and key 5 stops; each is ignored in the tutorial's turning step
			// or when already in its target state.
			if (this.phase == 2 || this.state == 1) break;
			this.state = 1;
			animPhase = 8;
			moveSprite(false);
			break;
			}
			case 5: {
				if (this.phase == 2 || this.state == 0) break;
				this.state = 0;
				animPhase = 24;
				moveSprite(false);
				break;
			}
			default: break;
		}
		keyIndex =  0;
	}

	private void moveSprite(boolean turn) {
			// facing 3 in block 8 gives frame 7 + 8 = 15; cy is set on every call, the frame only
			// when it changes.
			int offset = dirSteps[2 * facing + 0];
			int cy = dirSteps[2 * facing + 1];
			int frame = offset + animPhase;
			this.playerSprite.cy = cy;
			if (this.playerSprite.frame != frame) {
				int steps = this.playerSprite.steps;
				this.playerSprite.setFrame(frame, false);
				// keep the animation position when only turning
				if (turn)
					while ((steps = steps - 1) >= 0) {
						this.playerSprite.nextFrame();
			}
		}
	}

	private boolean tryStep() {
		int dx = dirOffsets[2 * facing + 0];
		int dy = dirOffsets[2 * facing + 1];
		// Cardinal steps are 4 pixels and diagonals 3 per axis, about 4.2 in total. dx & dy is
		// zero only when a component is zero, since -1 & 1 is 1 and -1 & -1 is -1.
		int scale = 3;
		if ((dx & dy) == 0)
			scale = 4;
		int stepX = dx * scale;
	int stepY = dy * scale;
			int nx = GMIDlet.clamp(playerX + stepX, this.boundMinX, this.boundMaxX);
		int ny = GMIDlet.clamp(playerY + stepY, this.boundMinY, this.boundMaxY);
		// At boundMaxX a +4 step clamps back to playerX, so it returns true without moving; 2
		// pixels short, the player moves onto the bound.
		if (((stepX !=  0) && (playerX == nx)) || ((stepY != 0) && (playerY == ny))) {
			return true;
		}
		playerX = nx;
		playerY = ny;
		centerCamera();
		return false;
	}

	/**
	 * Returns the lowest index of an available object whose box overlaps the player, or -1.
	 */
	private int findHitIndex() {
		int count = objX.length;
		for (int i = 0; i < count; i++) {
			if (isAvailable(i)) {
				int x = 6 * objX[i];
				int y = 6 * objY[i];
				int type = objType[i];
				if (collides(AnimSprite.anchors[type], x, y)) {
					return i;
				}
			}
		}
		return -1;
	}

	private boolean collides(AnimSprite sprite, int x, int y) {
			int left = playerX - this.playerRadius;
			int right = playerX + this.playerRadius;
			int top = playerY - this.playerRadius;
			int bottom = playerY + this.playerRadius;
			// Anchor extents are doubled and shifted by the sprite offset; boxes that only touch
			// still count.
			int x1 = x + sprite.offsetX + 2 * sprite.minX();
			int x2 = x + sprite.offsetX + 2 * sprite.maxX();
			int y1 = y + sprite.offsetY + 2 * sprite.minY();
			int y2 = y + sprite.offsetY + 2 * sprite.maxY();

			if (right >= x1 && left <= x2 && bottom >= y1 && top <= y2) {
				return true;
			}
			return false;
		}



	private void centerCamera() {
			// Worked case: map 240 wide, clipW 176, playerX 200 gives target 112, clamped to 64.
			int targetX = playerX - ((Ui.width) /  2);
			int targetY = playerY - ((Ui.height) /  2);
			int maxX = ((mapW  *  6)) - clipW;
			int maxY = ((mapH  *  6)) - clipH;
			this.camX = GMIDlet.clamp(targetX, 0, maxX);
			this.camY = GMIDlet.clamp(targetY, 0, maxY);

		}

	public final void onHide() {}

	public final void paint() {
		int w = Ui.width;
		int h = Ui.height;
		Graphics gfx = GMIDlet.screen;
		gfx.setClip(0, 0, w, h);
		// Prompt and overview map draw their own panel; otherwise an active overlay uses the base
		// paint, else a default panel and message.
		if (this.state == 2) {
			drawPanel(Ui.items[9], Ui.items[10]);
			return;
		}
		if (this.state == 5) {
			drawMessage(Ui.items[5]);
			return;
		}
		if (overlay != 0) {
			super.paint();
			return;
		}

			drawPanel(null, GMIDlet.texts[20]);
			drawMessage(Progress.labels[6]);

	}

/**
 * Draws the world, the player with hints or arrows, the overview map in state 5, then two
 * right-aligned lines at the top, one font height apart.
 */
public final void paintHud() {
		render(true);
		Graphics gfx = GMIDlet.screen;
		int w = Ui.width;
		int h = Ui.height;
		gfx.setClip(0, 0, w, h);
		drawPlayer(gfx);
		switch (this.state)  {
			case 5:
				drawOverviewMap();
				break;
			default:
		}

	int	hudX = w - 2;
		gfx.setClip(0, 0, w, h);
		TextRenderer.drawText(3, Ui.items[34],  hudX, 2, Graphics.TOP | Graphics.RIGHT);
		int hudY = 2 + TextRenderer.fontHeight(3);
		TextRenderer.drawText(3, Progress.statusText, hudX, hudY, Graphics.TOP | Graphics.RIGHT);

}

	public final void render(boolean full) {
			Graphics gfx = GMIDlet.screen;
			gfx.setClip(0, 0, Ui.width, Ui.height);
			gfx.setColor(0);
			// Clears the view rectangle to black before drawing.
			gfx.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
			gfx.fillRect(this.clipX, this.clipY, this.clipW, this.clipH);
			int savedCamX = this.camX;
			int savedCamY = this.camY;
			// background layers scroll at half speed
			this.camX /= 2;
			this.camY /= 2;
			drawStars(gfx);

			int obstacleCount = obstacleX.length;
			for (int i = 0; i < obstacleCount; i++) {
				drawObstacle(gfx, i);
			}
			// Restored before markers so objects and particles scroll with the full camera.
			this.camX = savedCamX;
			this.camY = savedCamY;
			int count = objX.length;
			for (int i = 0; i < count; i++)
				drawMarker(gfx, i, full);

			// Particles advance once per render call, so their speed is per frame drawn.
			updateParticles();
			drawParticles();
		}

	private void  drawPlayer(Graphics gfx) {
		// With playerX 200, camX 64 and clipX 0 the player is drawn at x 64.
		int sx = this.clipX + (playerX - this.camX);
		int sy = this.clipY + (playerY - this.camY);
		this.playerSprite.nextFrame();
		this.playerSprite.draw(sx, sy);
		if (this.pendingMask != 0) {
			// Hints are not drawn while focusIndex is set.
			if (focusIndex != -1) return;
			this.trailSprite.nextFrame();
			int d;
			// Key 2's hint points at facing+2, key 3's at facing-2, key 4's straight ahead and key
			// 5's behind; the last drawTrail argument picks the graphic.
			if((this.pendingMask & 4) != 0) {
				d = (facing + 2) % 8;
				this.trailSprite.angle = dirFrames[d];
				this.trailSprite.draw(sx, sy);
				drawTrail(sx, sy, d, 1);
			}
			if ((this.pendingMask & 8) != 0) {
				d = (facing + 8 - 2) % 8;
				this.trailSprite.angle = dirFrames[d];
				this.trailSprite.draw(sx, sy);
				drawTrail(sx, sy, d, 2);
			}
			if ((this.pendingMask & 16) != 0) {
				this.trailSprite.angle = dirFrames[facing];
				this.trailSprite.draw(sx, sy);
				drawTrail(sx, sy, facing, 0);
			}
			if ((this.pendingMask & 32) != 0) {
				d = (facing + 4) % 8;
				this.trailSprite.angle = dirFrames[d];
				this.trailSprite.draw(sx, sy);
				drawTrail(sx, sy, d, 3);

			}
		} else {
			this.cursorSprite.nextFrame();
			// Without tutorial hints, an arrow on the player points at each object of the current
			// level.
			int count = objLevel.length;
			int unlocked = Progress.currentLevel;
			for (int i = 0; i < count; i++) {
				if (objLevel[i] == unlocked)
					drawArrow(gfx, i, sx, sy);
			}
		}
	}

	private void drawTrail(int x, int y, int d, int kind) {
		// Places the hint graphic reach pixels out along direction d, using diagReach on
		// diagonals.
		int reach = this.trailSprite.reach();
		int dx = dirOffsets[2 * d + 0];
		int dy = dirOffsets[2 * d + 1];
		if (dx != 0 && dy != 0)
			reach = this.trailSprite.diagReach();
		int tx = x + reach * dx;
		int ty = y + reach * dy;
		AnimSprite fx = loadSprite(62);
		fx.setCell(0, kind);
		fx.draw(tx, ty);
	}

	private void drawArrow(Graphics gfx, int i, int sx, int sy) {
		// Converts the pixel offset from player to object into a sector and its arrow frame.
		int angle = directionOf(6 * objX[i] - playerX, 6 * objY[i] - playerY);
		int frame = dirFrames[angle];
		this.cursorSprite.angle = frame;
		this.cursorSprite.draw(sx, sy);
	}

	// maps a vector to one of eight compass sectors
	private int directionOf(int dx, int dy) {
		// dy is negated so up is positive, as in dirOffsets where facing 2 points up; dividing by
		// 32 and keeping three bits gives an index 0..7 into dirFrames.
		return GMIDlet.angle(-dy, dx) / 32 & 7;
	}

	/**
	 * Draws only if the sprite's box overlaps the screen on both axes, and returns whether it
	 * drew.
	 */
	private boolean drawSprite(int x, int y, AnimSprite sprite) {
		int w = Ui.width;
		int h = Ui.height;

			int sx = this.clipX + (x - this.camX);
			int sy = this.clipY + (y - this.camY);
			int spriteLeft = sx + sprite.minX();
			int spriteTop = sy + sprite.minY();
			int spriteRight = sx + sprite.maxX();
			int spriteBottom = sy + sprite.maxY();
			if (spriteRight >= 0 && spriteLeft <= w) {
				if (spriteBottom < 0 || spriteTop > h) {
					return false;
				}
				sprite.draw(sx, sy);
				return true;
			}
			return false;
		}

	private void drawObstacle(Graphics gfx, int i) {
		AnimSprite sprite = loadSprite(50);
		int count = sprite.frames.length;
		// Obstacle frames wrap modulo the sprite's frame count.
		sprite.setCell(obstacleFrame[i] % count, 0);
		drawSprite(6 * obstacleX[i], 6 * obstacleY[i], sprite);
	}




 private void drawMarker(Graphics gfx, int i, boolean full) {
	 // Hidden until currentLevel reaches objUnlock; an off-screen marker also skips its label.
	 if (isLocked(i)) return;
			AnimSprite sprite = loadSprite(objType[i]);
			if (!drawSprite(6 * objX[i], 6 * objY[i], sprite)) return;
	 int sx = this.clipX + (6 * objX[i]  - this.camX);
	 int sy = this.clipY + (6 * objY[i]  - this.camY);
	 int level = objLevel[i];
	// Labels show only on full renders for objects up to the current level; the text style is 1
	// when available, 0 otherwise.
	if (level <= Progress.currentLevel && full) {
		int available = 1;
		if (!isAvailable(i)) {
			available = 0;
		}
		String name = objNames[i];
		int textLeft = sx;
		int textTop = sy + sprite.maxY() + 2;
		// Labels for the current level are hidden while bit 4 of ticks is set.
		if (level != Progress.currentLevel || (ticks & 4) == 0) {
			TextRenderer.drawText(available, name, textLeft, textTop, Graphics.TOP | Graphics.HCENTER);
		}
		}
 }

	private boolean isLocked(int i) {
		int need = objUnlock[i];
		if (Progress.currentLevel < need) {
			return true;
		}
		return false;
	}

 /**
  * Available means unlocked and either objState negative with level up to the current one, or
  * objState non-negative with level exactly the current one.
  */
 private boolean isAvailable(int i) {
	 if (isLocked(i)) return false;
			int level = objLevel[i];
			if (objState[i] >= 0) {
				if (level == Progress.currentLevel) {
					return true;
				}
				return false;
			}
			if (level <= Progress.currentLevel) {
				return true;
			}
	 return false;
 }


	private void drawOverviewMap() {
		// The box is 80% of the screen and centred: on a 240-wide screen it is 192 wide from x 24,
		// so an object at half mapW lands at 120.
		Progress.refresh(false);
		Graphics gfx = GMIDlet.screen;
		int w = Ui.width;
		int h = Ui.height;
		gfx.setClip(0, 0, w, h);
		int boxW = (80 * w) / 100;
		int boxH = (80 * h) / 100;
		int originX = (w - boxW) / 2;
		int originY = (h - boxH) / 2;
		int count = GameBase.objX.length;
		AnimSprite icon = loadSprite(56);
		int cycle = icon.frameCount(0);
		int pass;
		// first pass draws the icons, second pass the names
		for (pass = 0; pass < 2; pass++) {
			for (int i = 0; i < count; i++) {
				if (isLocked(i)) continue;

				String name = objNames[i];
				int ox = objX[i];
				int oy = objY[i];
				int type = objType[i];
				// Icon cell is the object type offset by 37, wrapped by the icon's frame count.
				icon.setCell(0, (type - 37) % cycle);
				int px = originX + (boxW * ox) / mapW;
				int py = originY + (boxH * oy) / mapH;
				if (pass == 0) {
					icon.draw(px, py);
				} else if (type != 44 ) {
					TextRenderer.drawText(3, name, px,
							py + icon.maxY() + 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		AnimSprite cursor = loadSprite(55);
		// Player pixels are divided by 6 back to map units before scaling.
		int cx = originX + (boxW * (playerX  / 6)) / mapW;
		int cy = originY + (boxH * (playerY  / 6)) / mapH;
		cursor.nextFrame();
		cursor.draw(cx, cy);
	}

private void initGrid() {
		// The grid covers half-speed space plus a 48-pixel margin; mapW 40 gives gridW 168 and
		// gridSize (168 + 17) / 18 = 10.
		int gridW = 48 + (GameBase.mapW * 6 / 2);
		int gridH = 48 + (GameBase.mapH * 6 / 2);
		gridSize = (gridW + 18 - 1) / 18;
	this.cellX = new short[gridSize * gridSize];
	this.cellY = new short[gridSize * gridSize];
	this.cellType = new byte[gridSize * gridSize];
		int total = gridSize * gridSize;
		// unused cells end a row when drawing
		for (int i = 0; i < total; i++) this.cellX[i] = Short.MAX_VALUE;
	int row = 0;
	// Rows start 30 pixels apart from -18; each star sits GMIDlet.random(18, 30) below its row
	// top, with x growing along the row.
	int y = -18;
		while(y < gridH) {
			int k = row * gridSize;
			for (int x  = GMIDlet.random(0, 30); x < gridW; x += GMIDlet.random(18, 30)) {
				int py = y + GMIDlet.random(18, 30);
				this.cellX[k] = (short)x;
				this.cellY[k] = (short)py;
				this.cellType[k] = (byte) GMIDlet.random(0, 15);
				k++;
			}
			y += 30;
			row++;
		}
		this.tileSprite = loadSprite(51);
		this.tileSprite.setCell(0, 0);
		this.tileFrames = this.tileSprite.frameCount(0);
	}

	private void drawStars(Graphics gfx) {
		int w = Ui.width;
		int h = Ui.height;
	// First row whose stars could be visible: camY 100 gives row 2, top 42.
	int startRow = Math.max(0, (this.camY - 18) / 30);
	int rowY = -18 + startRow * 30;
		int col = 0;
		int index = startRow * gridSize;
		int baseX = this.clipX - this.camX;
		int baseY = this.clipY - this.camY;
		while (true) {
			short x = this.cellX[index + col];
			short y = this.cellY[index + col];
			col++;
			// A row ends at its last slot or the first star past the right edge; x rises along a
			// row, so stars left of the view are just skipped.
			if (col < gridSize && x <= this.camX + w) {

				if (x < this.camX) continue;
			byte type = this.cellType[index + col - 1];
			int px = baseX + x;
			int py = baseY + y;
				int size = SIZES[type % SIZES.length];
			if (size == 1) {
				int colour = type % PALETTE.length;
				gfx.setColor(PALETTE[colour]);
				gfx.fillRect(px, py, size, size);
			} else {
				int frame = type % this.tileFrames;
				this.tileSprite.setCell(0, frame);
				this.tileSprite.draw(px, py);
			}
				continue;
		}
	col = 0;
	startRow++;
	rowY += 30;
		// Stops after the last row or once a row starts below the view.
		if (startRow >= gridSize) return;
	if (rowY > this.camY + h) return;
	index += gridSize;
	}
}

	private void initSprites() {
		// Particles of one kind share one cycling copy of sprite 54. This must exist before
		// spawnParticle, which reads sprites.length.
		AnimSprite template = loadSprite(54);
		int count = template.frames.length;
		sprites = new AnimSprite[count];
		for (int i = 0; i < count; i++) {
			AnimSprite copy = new AnimSprite(template);
			copy.cycle = true;
			copy.setFrame(i, false);
			sprites[i] = copy;
		}
		this.particleX = new short[8];
		this.particleY = new short[8];
		this.particleDx = new short[8];
		this.particleDy = new short[8];
		this.particleKind = new short[8];
		for (int i = 0; i < 8; i++)
			spawnParticle(i);
		// Moves each new particle up to 50 ticks along its path so they do not all start at a
		// corner.
		for (int i = 0; i < 8; i++) {
			int delay = GMIDlet.random(0, 50);
			this.particleX[i] += delay * this.particleDx[i];
			this.particleY[i] += delay * this.particleDy[i];
		}
	}

	private void spawnParticle(int i) {
			int px = 0;
			int py = 0;
			int dx = GMIDlet.random(1, 3);
			int dy = GMIDlet.random(1, 3);
			// Kind 3 always starts at the top right moving fast, (-7, 4) per tick.
			int kind = Math.min(GMIDlet.random(0, sprites.length + 2), 3);
			// Other kinds cycle top left, bottom left, bottom right, top right, with velocity
			// signs flipped to point into the map.
			int side = spawnCount % 4;
			this.spawnCount++;
			if (kind == 3) {
				side = 3;
				dx = 7;
				dy = 4;
			}
			int w = GameBase.mapW * 6;
			int h = GameBase.mapH * 6;
			switch (side) {
				case 1:
					py = h;
					px = 0;
					dy = -dy;
					break;
				case 2:
					px = w;
					py = h;
					dx = -dx;
					dy = -dy;
					break;
				case 3:
					px = w;
					dx = -dx;
					break;
				default:
					break;
			}
			// An odd offset shifts the start along x, an even one along y, by that many velocity
			// steps.
			int offset = GMIDlet.random(0, 50);
		if ((offset & 1) != 0) {
			px += offset * dx;
		} else {
			py += offset * dy;
		}
			this.particleX[i] = (short)px;
			this.particleY[i] = (short)py;
			this.particleDx[i] = (short)dx;
			this.particleDy[i] = (short)dy;
			this.particleKind[i] = (short)kind;
		}

	private void updateParticles() {
		int i;
		for (i = 0; i < sprites.length; i++) sprites[i].nextFrame();
		for (i = 0; i < 8; i++) {
			int nx = this.particleX[i] + this.particleDx[i];
			int ny = this.particleY[i] + this.particleDy[i];
			short kind = this.particleKind[i];
			AnimSprite sprite = sprites[kind];
			int sw = sprite.maxX();
			int sh = sprite.maxY();
			int maxX = GameBase.mapW * 6 + sw;
			int maxY = GameBase.mapH * 6 + sh;
			// A particle survives within the map plus a margin of its sprite's extents; leaving
			// that area respawns it.
			if (nx >= -sw && nx <= maxX && ny >= -sh && ny <= maxY) {
				this.particleX[i] = (short)nx;
				this.particleY[i] = (short)ny;
			}	else  {
				spawnParticle(i);
			}
		}
	}

 private void drawParticles() {
	 // Drawn with the full camera, like the markers.
	 for (int i = 0; i < 8; i++) {
		 short x = this.particleX[i];
		 short y = this.particleY[i];
		 short kind = this.particleKind[i];
		 drawSprite(x, y, sprites[kind]);
	 }
 }

}
