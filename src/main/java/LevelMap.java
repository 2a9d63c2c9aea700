/*
 * Draws and drives the level-select map. Node entities of types 27 and 28 are levels keyed by
 * args[0], and type 29 nodes are branch levels whose args[1] names the level they hang off. A type
 * 122 entity is the marker that moves between them. setupLevel must run after the map entities
 * exist, because it records the markerIndex and heightNodeIndex that tick and paintMap use. tick passes
 * key input to moveSelection, which sets a new target and resets scrollStep to 0; slideMarker
 * then slides the marker until scrollStep settles at 11, the value paintMap and handleKey treat as
 * at rest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LevelMap {

	/**
	 * Level under the marker; levels 17 to 21 are bonus levels gated by step and percentage
	 * totals.
	 */
	public static int currentLevel;

	public static boolean resumed = false, showingMenu = false;

	/**
	 * prevX/prevY and currentX/currentY are the start and end of the marker's current slide,
	 * deltaX/deltaY their difference, and returnLevel the level a bonus node returns to on a
	 * vertical move.
	 */
	public static int markerIndex, heightNodeIndex, prevX, prevY, currentX, currentY, deltaX, deltaY, scrollStep, returnLevel = 0;

	public static final void paintMap(Graphics g) {
		TileMap.draw(g);
		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		g.setColor(8421504);
		// Only nodes below the highest unlocked level get links, so paths appear as levels open
		// up.
		for (int i = 0; i < Sprite.count; i++) {
			Sprite startNode = Sprite.pool[i];
			if (startNode.kind == 27 || startNode.kind == 28) {
				if (startNode.params[0] < GameProgress.maxUnlockedLevel()) {
					for (int j = 0; j < Sprite.count; j++) {
						Sprite endNode = Sprite.pool[j];
						// A node links to the next level in sequence or to any branch node whose
						// args[1] is this node's level.
						if ((endNode.kind == 27 || endNode.kind == 28) && endNode.params[0] == startNode.params[0] + 1 || endNode.kind == 29 && endNode.params[1] == startNode.params[0]) {
							// The 2048 offset moves both ends from the entity origin to the point
							// the path is drawn from.
							int x = startNode.posX + 2048;
							int y = startNode.posY + 2048;
							int dest_x = endNode.posX + 2048;
							int dest_y = endNode.posY + 2048;
							int dashes = 0;
							int length;
							// The path is skipped unless at least one endpoint is on screen.
							if (Camera.isInView(Camera.toScreenX(x), Camera.toScreenY(y), 1, 1) || Camera.isInView(Camera.toScreenX(dest_x), Camera.toScreenY(dest_y), 1, 1)) {
								// dashed path between two level nodes, alternating dash side each step
								do {
									dashes++;
									int dx = dest_x - x;
									int dy = dest_y - y;
									length = GameEngine.approxDistance(dx, dy);
									// Each step advances 768 units toward the target and draws a
									// dash a third as long, shifted sideways by a third of the
									// step. The parity of dashes flips the sign, so with dashes = 1 the
									// offset is (-stepY/3, stepX/3) and with dashes = 2 it is on the
									// opposite side.
									int stepX = GameEngine.mulFixed(GameEngine.divFixed(dx, length), 768);
									int stepY = GameEngine.mulFixed(GameEngine.divFixed(dy, length), 768);
									int sideX = -stepY / 3 * (dashes % 2 == 0 ? -1 : 1);
									int sideY = stepX / 3 * (dashes % 2 == 0 ? -1 : 1);
									g.drawLine(Camera.toScreenX(x + sideX), Camera.toScreenY(y + sideY), Camera.toScreenX(x + sideX + stepX / 3), Camera.toScreenY(y + sideY + stepY / 3));
									// The distance is measured before the step, so a final dash is
									// still drawn when under 768 units remain, and then the loop
									// ends.
									x += stepX;
									y += stepY;
								}
								while (length >= 768);
							}
						}
					}
				}
			}
		}
		Sprite.render(g);
		// The info panel is drawn only while the marker is at rest (scrollStep 11); while it
		// moves, the else branch clears bestTime.
		if (scrollStep == 11) {
			if (!showingMenu) {
				GameEngine.drawFrame(g, 0, 17, 13, 59);
				for (int i = -40; i < 40; i += 12) {
					g.setClip(GameCanvas2.halfWidth + i, 46, 12, 4);
					ResourceLoader.drawImageOffset(g, ResourceLoader.images[3], GameCanvas2.halfWidth + i - 39, 33, 0);
				}
				// Level names are stored at strings index 17 plus the level number.
				GameEngine.drawText(ResourceLoader.strings[17 + currentLevel], 11, 7, 0, 12, g);
				// Regular levels, and bonus levels that already have a recorded time, show their
				// stats; a bonus level without a time shows its unlock requirement instead.
				if (currentLevel <= 16 || GameProgress.timesPerLevel[currentLevel - 1] > 0) {
					if(!GameProgress.isSpecialLevel(currentLevel)) {
						// Stats arrays are indexed from level 1, hence currentLevel - 1;
						// setupLevel never leaves currentLevel at 0.
						g.setClip(11, 21, 26, 18);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], 11, 21, Graphics.LEFT | Graphics.TOP);
						GameEngine.drawText(GameProgress.stepsPerLevel[currentLevel - 1]+"", 40, 24, 1, 13, g);
						g.setClip(55, 19, 15, 21);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], 55 - 121, 19, Graphics.LEFT | Graphics.TOP);
						GameEngine.drawText(GameProgress.pointsPerLevel[currentLevel - 1]+"%", 71, 22, 1, 13, g);
					}
					// The time icon and text need a screen at least 176 pixels wide.
					if (GameCanvas2.screenWidth >= 176) {
						g.setClip(118, 19, 19, 19);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], 16, 19, Graphics.LEFT | Graphics.TOP);
					}
					// Time text is reformatted only while bestTime is 0, which the bottom else
					// branch restores every time the marker moves.
					if (GameProgress.bestTime == 0) {
						GameProgress.formatTime(GameProgress.timesPerLevel[currentLevel - 1], true);
					}
					if (GameCanvas2.screenWidth >= 176) {
						GameEngine.drawText(GameProgress.timeText, 140, 25, 0, 12, g);
					}
				} else {
					// Levels 17, 19 and 21 need a total step count, shown as the number here;
					// levels 18 and 20 need an average percentage.
					if (currentLevel == 17 || currentLevel == 19 || currentLevel == 21) {
						String needed = "";
						switch (currentLevel) {
						case 17:
							needed = "10";
							break;
						case 19:
							needed = "40";
							break;
						case 21:
							needed = "60";
							break;
						}
						g.setClip(55, 21, 26, 18);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], 121 + 55 - 121, 21, 0);
						GameEngine.drawText(needed, 84, 22, 1, 13, g);
					}
					if (currentLevel == 18 || currentLevel == 20) {
						String needed = "";
						switch (currentLevel) {
						case 18:
							needed = "030%";
							break;
						case 20:
							needed = "050%";
							break;
						}
						g.setClip(55, 19, 15, 21);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], 55 - 121, 19, 0);
						GameEngine.drawText(needed, 73, 22, 1, 13, g);
					}
					// Within this branch the recorded time is always 0. So the condition picks the
					// first frame of images[19] when the current bonus level's threshold is not
					// met, and the second frame once it is; for example, level 19 with totalSteps
					// 45 takes the else.
					if ((currentLevel != 17 || GameProgress.totalSteps < 10) && (currentLevel != 18 || GameProgress.averagePoints < 30) && (currentLevel != 19 || GameProgress.totalSteps < 40) && (currentLevel != 20 || GameProgress.averagePoints < 50) && (currentLevel != 21 || GameProgress.totalSteps < 60) || GameProgress.timesPerLevel[currentLevel - 1] != 0) {
						g.setClip(GameCanvas2.halfWidth / 2 * 3 + 6 - 100, 22, 16, 18);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[19], GameCanvas2.halfWidth / 2 * 3 + 6 - 100 - 122, 22, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setClip(GameCanvas2.halfWidth / 2 * 3 + 6 - 100, 25, 15, 14);
						ResourceLoader.drawImageOffset(g, ResourceLoader.images[19], GameCanvas2.halfWidth / 2 * 3 + 6 - 100 - 107, 25, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// Totals row positions scale from a 176-pixel layout: x is 30 on a 176-wide screen and
			// 40 on a 240-wide one.
			g.setClip(GameCanvas2.screenWidth * 30 / 176, 56, 26, 18);
			ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], GameCanvas2.screenWidth * 30 / 176 + 0 - 0, 56, Graphics.TOP | Graphics.LEFT);
			GameEngine.drawText(GameProgress.totalSteps + "", GameCanvas2.screenWidth * 30 / 176 + 27, 58, 1, 13, g);
			GameProgress.paintCount(g, GameProgress.totalSteps, false);
			g.setClip(GameCanvas2.screenWidth * 89 / 176, 54, 15, 21);
			ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], GameCanvas2.screenWidth * 89 / 176 - 121, 54, Graphics.TOP | Graphics.LEFT);
			GameEngine.drawText(GameProgress.averagePoints + "%", GameCanvas2.screenWidth * 89 / 176 + 16, 57, 1, 13, g);
			MenuScreen.drawLeftButton(g);
		} else {
			GameProgress.bestTime = 0;
		}
	}

	/**
	 * Places the marker on the node for the current level and locks unreached bonus nodes. resumed
	 * selects the level before the saved one, and level 0 is treated as 1.
	 */
	public static final void setupLevel() {
		if (resumed) {
			currentLevel = GameProgress.currentLevel - 1;
		} else {
			currentLevel = GameProgress.currentLevel;
		}
		if (currentLevel == 0) {
			currentLevel = 1;
		}
		for (int i = 0; i < Sprite.count; i++) {
			if ((Sprite.pool[i].kind == 27 || Sprite.pool[i].kind == 28 || Sprite.pool[i].kind == 29) && currentLevel == Sprite.pool[i].params[0]) {
				// Spawning adds a type 122 entity, which the second loop finds as the marker;
				// scrollStep 11 starts it at rest.
				Sprite.spawn((byte) 122, Sprite.pool[i].posX, Sprite.pool[i].posY, 0, 0, 0, 0);
				prevX = Sprite.pool[i].posX;
				prevY = Sprite.pool[i].posY;
				currentX = Sprite.pool[i].posX;
				currentY = Sprite.pool[i].posY;
				scrollStep = 11;
				returnLevel = Sprite.pool[i].params[1];
			}
			// The node for level 14 serves as the vertical reference for the camera.
			if ((Sprite.pool[i].kind == 27 || Sprite.pool[i].kind == 28 || Sprite.pool[i].kind == 29) && 14 == Sprite.pool[i].params[0]) {
				heightNodeIndex = i;
			}
		}
		for (int i = 0; i < Sprite.count; i++) {
			if (Sprite.pool[i].kind == 122) {
				markerIndex = i;
			}
			if (Sprite.pool[i].kind == 29) {
				// Bonus branch nodes whose threshold is unmet are set to state -1 and activated
				// with 0.
				if (Sprite.pool[i].params[0] == 17 && GameProgress.totalSteps < 10 || Sprite.pool[i].params[0] == 18 && GameProgress.averagePoints < 30 || Sprite.pool[i].params[0] == 19 && GameProgress.totalSteps < 40 || Sprite.pool[i].params[0] == 20 && GameProgress.averagePoints < 50 || Sprite.pool[i].params[0] == 21 && GameProgress.totalSteps < 60) {
					Sprite.pool[i].state = -1;
					Sprite.setFrame(Sprite.pool[i], 0);
				}
			}
		}
		// The camera follows the marker horizontally but stays at a fixed height, 8704 above the
		// level-14 node.
		Camera.maxStep = 0xc00;
		Camera.setTarget(Sprite.pool[markerIndex].posX, Sprite.pool[heightNodeIndex].posY - 8704);
	}

	public static final void tick() {
		// The camera is snapped each frame to the marker's x and the fixed height set in
		// setupLevel.
		Camera.snapTo(Sprite.pool[markerIndex].posX, Sprite.pool[heightNodeIndex].posY - 8704);
		Camera.updateCamera();
		Sprite.updateAll();
		// Keys are acted on only once ScreenTransition.frameCounter[0] exceeds 15.
		if (ScreenTransition.frameCounter[0] > 15) {
			handleKey();
		}
		slideMarker();
	}

	public static final void handleKey() {
		final int key = GameCanvas2.pendingKey;
		// Keys are read only while the marker is at rest and the menu is not active. The keypad
		// keys 2, 4, 6 and 8 are passed on as directions.
		if (scrollStep == 11 && !MenuScreen.menuActive) {
			switch (key) {
			case Canvas.KEY_NUM2:
				moveSelection(2);
				break;
			case Canvas.KEY_NUM4:
				moveSelection(4);
				break;
			case Canvas.KEY_NUM6:
				moveSelection(6);
				break;
			case Canvas.KEY_NUM8:
				moveSelection(8);
				break;
			case -1001:
			// Keypad 5 or -1001 confirms. Demo mode refuses levels above 4 with a
			// dialog, and bonus levels 17 to 21 start only when their threshold is met; for
			// example, level 20 needs averagePoints of at least 50.
			case Canvas.KEY_NUM5:
				GameCanvas2.clearKey();
				if (HappyFeet.demoMode && currentLevel > 4) {
					GameEngine.wrapIndex = 0;
					Dialog.show(ResourceLoader.strings[77], 12, 12, GameCanvas2.screenHeight - 72, 1);
				} else if ((!HappyFeet.demoMode || currentLevel <= 4) && (currentLevel <= 16 || currentLevel == 17 && GameProgress.totalSteps >= 10 || currentLevel == 18 && GameProgress.averagePoints >= 30 || currentLevel == 19 && GameProgress.totalSteps >= 40 || currentLevel == 20 && GameProgress.averagePoints >= 50 || currentLevel == 21 && GameProgress.totalSteps >= 60)) {
					// Starting a level stores it in GameProgress and switches the engine state.
					GameProgress.currentLevel = currentLevel;
					GameEngine.setState((byte) 1, true);
					GameProgress.bestTime = 0;
				} else if (HappyFeet.demoMode && currentLevel > 4) {
					showingMenu = true;
				}
				break;
			}
		}
	}

	/**
	 * Directions 6 and 4 step to the next or previous regular level, at most level 16 and never
	 * past the highest unlocked. Directions 2 and 8 enter a branch node hanging off the current
	 * level or, from a bonus level, return to the node in returnLevel. Direction 2 needs a target
	 * with a smaller posY and 8 a larger one.
	 */
	public static final void moveSelection(final int direction) {
		showingMenu = false;
		for (int i = 0; i < Sprite.count; i++) {
			if (direction == 6 && (Sprite.pool[i].kind == 27 || Sprite.pool[i].kind == 28) && Sprite.pool[i].params[0] == currentLevel + 1 && currentLevel <= 16 && Sprite.pool[i].params[0] <= 16 && Sprite.pool[i].params[0] <= GameProgress.maxUnlockedLevel() || direction == 4 && (Sprite.pool[i].kind == 27 || Sprite.pool[i].kind == 28) && Sprite.pool[i].params[0] == currentLevel - 1 && currentLevel <= 16

					&& Sprite.pool[i].params[0] <= GameProgress.maxUnlockedLevel() || (direction == 2 || direction == 8) && Sprite.pool[i].kind == 29 && Sprite.pool[i].params[1] == currentLevel && Sprite.pool[i].params[0] != currentLevel || (direction == 2 || direction == 8) && (Sprite.pool[i].kind == 27 || Sprite.pool[i].kind == 28) && Sprite.pool[i].params[0] == returnLevel && currentLevel > 16) {
				if ((direction == 6 || direction == 4 || direction == 2 && Sprite.pool[i].posY < currentY || direction == 8 && Sprite.pool[i].posY > currentY)) {
					// Entering a bonus node remembers the level left behind so the vertical keys
					// can return to it.
					if (Sprite.pool[i].params[0] > 16) {
						returnLevel = currentLevel;
					}
					prevX = currentX;
					prevY = currentY;
					currentX = Sprite.pool[i].posX;
					currentY = Sprite.pool[i].posY;
					currentLevel = Sprite.pool[i].params[0];
					// Setting i to count stops the search at the first match, and scrollStep 0
					// starts the slide.
					i = Sprite.count;
					scrollStep = 0;
				}
			}
		}
		// When no node matched, the positions are unchanged and scrollStep is not reset, so no
		// slide starts.
		deltaX = currentX - prevX;
		deltaY = currentY - prevY;
	}

	public static final void slideMarker() {
		// Each frame advances scrollStep by 2 when the slide's |deltaX| + |deltaY| is under 12000
		// and by 1 otherwise, capped at 11.
		if (scrollStep < 10) {
			if (GameEngine.absValue(deltaX) + GameEngine.absValue(deltaY) < 12000) {
				scrollStep += 2;
			} else if (GameEngine.absValue(deltaX) + GameEngine.absValue(deltaY) < 8000) {
				scrollStep += 3;
			} else {
				scrollStep += 1;
			}
			if (scrollStep > 11) {
				scrollStep = 11;
			}
			// The marker is placed at prevX/prevY plus the delta scaled by 2550 * scrollStep /
			// 100; for example, the factor is 102 at step 4 and 255 at step 10.
			Sprite.pool[markerIndex].posX = GameEngine.mulFixed(deltaX, 2550 * scrollStep / 100) + prevX;
			Sprite.pool[markerIndex].posY = GameEngine.mulFixed(deltaY, 2550 * scrollStep / 100) + prevY;
		} else {
			scrollStep = 11;
		}
	}
}
