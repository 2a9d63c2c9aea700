/*
 * Drives a multi-screen menu from shared static state. loadTexts fills texts and itemCounts from
 * the "/m.txt" resource. update takes one pending key per call to move the selection, switch
 * screens or queue work, and drawMenu renders the current screen from the same fields. Labels for
 * all screens sit back to back in texts, so a screen's first label is at the sum of itemCounts for
 * the screens before it. Language and text changes are not run during key handling: update stores a
 * code in pendingAction and runs it at the start of its next call, and a progress reset confirmed
 * on screen 8 waits the same way through GameProgress.saveRequested.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screens. Loads menu text from "/m.txt", handles key navigation
 * and draws the menu rows, the selection box and the arrows.
 *
 * <p>Text file format: "~" lines separate the item groups of the menu
 * screens; all other kept lines are menu item labels.</p>
 */
public final class MenuScreen {
    /** Current menu screen; -1 hides the menu. */
    public static byte screen = 0;
    /** Selected item of the current screen. */
    public static int selection = 0;
    /** Whether the menu is shown; otherwise only a corner button is drawn. */
    public static boolean menuActive = true;
    /** Text set selected in "/m.txt". */
    public static int language = 0;
    /** Set once the text dialog of settings item 5 was opened. */
    public static boolean textDialogOpened = false;
    /** Number of menu items for each menu screen. */
    public static int[] itemCounts = new int[9];
    /** Menu item labels. */
    public static String[] texts = new String[39];
    /** Action queued for the next update. */
    public static int pendingAction = 0;

    /**
     * Loads menu item labels from the "/m.txt" resource file for the given language.
     *
     * @param languageIndex the language number used to select language-specific text
     */
    public static final void loadTexts(int languageIndex) {
        // Stored first because the line filter below reads MenuScreen.language, not the parameter.
        MenuScreen.language = languageIndex;
        try {
            // If the resource is missing, getResourceAsStream returns null and the reader
            // constructor throws; the catch prints it, and texts and itemCounts keep their earlier
            // contents.
            InputStream is = HappyFeet.instance.getClass().getResourceAsStream("/m.txt");
            InputStreamReader reader = new InputStreamReader(is);
            // menuIdx counts kept labels, itemIdx is the next itemCounts slot, lastBreak is
            // menuIdx at the previous "~", and lineNum counts every line of the file, kept or not.
            int menuIdx = 0;
            int itemIdx = 0;
            int lastBreak = 0;
            int lineNum = 0;
            // The loop test consumes one character before each line is gathered. Reading also
            // stops once 39 labels are stored, so any later lines are ignored.
            while (reader.read() != -1 && menuIdx < texts.length) {
                StringBuffer line = new StringBuffer();
                int ch;
                // A line ends at '\n', at '\r' or at end of stream.
                while ((ch = reader.read()) != -1 && ch != '\n' && ch != '\r') {
                    line.append((char) ch);
                }
                // Only keep lines belonging to the current language
                if (lineNum < 6
                        || lineNum >= 6 + MenuScreen.language * 5
                                && lineNum < 11 + MenuScreen.language * 5
                        || lineNum >= 36 + MenuScreen.language * 36) {
                    if (line.toString().equals("~")) {
                        // Track item count per menu screen
                        itemCounts[itemIdx] = menuIdx - lastBreak;
                        itemIdx++;
                        // The next group is counted from here; with six labels and then "~",
                        // itemCounts[0] becomes 6. A tenth "~" would index past itemCounts and end
                        // loading through the catch.
                        lastBreak = menuIdx;
                    } else {
                        // Labels are stored in file order, so each texts index depends on which
                        // lines the language filter kept.
                        texts[menuIdx] = line.toString();
                        menuIdx++;
                    }
                }
                // lineNum advances on skipped lines too, so the filter ranges are absolute
                // positions in the file.
                lineNum++;
            }
            reader.close();
            // Screens 6 and 8 always get two choices, whatever the file's groups said.
            itemCounts[6] = 2;
            itemCounts[8] = 2;
            // For language 5, every count is set here, replacing the counts read from the file.
            if (MenuScreen.language == 5) {
                itemCounts[0] = 11;
                itemCounts[1] = 2;
                itemCounts[2] = 8;
                itemCounts[3] = 3;
                itemCounts[4] = 2;
                itemCounts[5] = 5;
                itemCounts[6] = 2;
                itemCounts[7] = 4;
                itemCounts[8] = 2;
            }
            System.gc();
        } catch (Exception e) {
            // Any read failure stops loading and leaves labels and counts partly updated.
            e.printStackTrace();
        }
    }

    /**
     * Draws the menu screen including the scroll arrows, the selection box,
     * the option text and the corner buttons.
     *
     * @param g the graphics context
     */
    public static final void drawMenu(Graphics g) {
        // Menu hidden: only the small corner button is drawn during play
        if (!menuActive) {
            // The corner button is drawn only outside states 6, 4, 10 and 8, not in state 2 with
            // no lives left, with no screen transition running and images[3] loaded. The state 2
            // test reduces to state != 2 or lives > 0.
            if (GameEngine.state != 6 && GameEngine.state != 4 && GameEngine.state != 10
                    && GameEngine.state != 8
                    && (GameEngine.state != 2
                            || GameEngine.state == 2 && GameProgress.getLives() > 0)
                    && ScreenTransition.state == 0
                    && ResourceLoader.images[3] != null) {
                // The clip limits drawing to a 10×5 area inset 3 px from the bottom-right corner,
                // and the image is placed 20 px left and 19 px above it so a different region of
                // images[3] falls inside.
                g.setClip(GameCanvas2.screenWidth - 3 - 10,
                        GameCanvas2.screenHeight - 3 - 5, 10, 5);
                ResourceLoader.drawImageOffset(g, ResourceLoader.images[3],
                        GameCanvas2.screenWidth - 3 - 10 - 20,
                        GameCanvas2.screenHeight - 3 - 5 - 19, 0);
            }
            return;
        }
        // Screen -1, set by item 1 on screen 4, draws nothing even though menuActive stays true.
        if (screen == -1) return;

        // Vertical offset of the menu rows
        int yOffset = 0;
        // Screens 5 and 6 get a framed panel instead of arrows; all other screens move their rows
        // down 15 px. Inside this branch the screen 5/6 test is always false, so the arrows sit 8
        // px higher.
        if (screen != 5 && screen != 6) {
            yOffset = 15;
            // Scroll arrows above and below the list
            g.setClip(GameCanvas2.halfWidth - 3,
                    GameCanvas2.halfHeight + 3 + (screen == 5 || screen == 6 ? 8 : -8),
                    9, 8);
            // Up arrow: a 9×8 clip near the centre, with images[3] shifted 103 px left so only its
            // arrow area shows.
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[3],
                    GameCanvas2.halfWidth - 3 - 103,
                    GameCanvas2.halfHeight + 3 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
            g.setClip(GameCanvas2.halfWidth - 3,
                    GameCanvas2.screenHeight - 16 - 8 + (screen == 5 || screen == 6 ? 8 : -8),
                    9, 8);
            // Down arrow: placed 32 px above the bottom edge, with the image shifted a further 9
            // px to show a different region.
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[3],
                    GameCanvas2.halfWidth - 3 - 103 - 9,
                    GameCanvas2.screenHeight - 16 - 8 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
        } else {
            // On screens at least 208 px tall, the panel's rows move down 25 px; otherwise they
            // get no offset.
            GameEngine.drawFrame(g, 0, 17, 112, 56);
            if (GameCanvas2.screenHeight >= 208) {
                yOffset = 25;
            }
        }

        // Selection box fill and border
        g.setColor(3264761);
        // Screens 1, 4, 6 and 8 reserve 10 px above their rows, which the question line drawn for
        // 4, 6 and 8 uses.
        int extraOffset = (screen == 1 || screen == 4 || screen == 6 || screen == 8) ? 10 : 0;
        g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        // On two-choice screens, and on screen 5 in state 5, the list does not scroll: rows start
        // at item 0 and the box moves 20 px per selected index.
        if (screen == 1 || screen == 4 || screen == 6 || screen == 8
                || (screen == 5 && GameEngine.state == 5)) {
            // The box follows the selected row
            int rowY = GameCanvas2.halfHeight + 20 + 20 * selection + yOffset - 1 - 15
                    + extraOffset - 1 + 1;
            // Example: halfHeight 104, screen 1, selection 1, yOffset 15, extraOffset 10 gives
            // rowY = 104+20+20+15-1-15+10-1+1 = 153, and the 12 px tall box is drawn at y 145; on
            // a 176 px wide screen it spans x 18 with width 143.
            g.fillRect(GameCanvas2.screenWidth / 10 + 1,
                    rowY + (screen == 5 || screen == 6 ? 8 : -8),
                    GameCanvas2.screenWidth / 10 * 8 + 3, 12);
            g.setColor(9033215);
            g.drawRect(GameCanvas2.screenWidth / 10 + 1,
                    rowY + (screen == 5 || screen == 6 ? 8 : -8),
                    GameCanvas2.screenWidth / 10 * 8 + 3, 12);
            // Two 19×14 clips at the left and right edges of the row show parts of images[14]
            // beside the box; the -62 and -116 offsets decide which part falls inside each clip.
            g.setClip(2, rowY - 1 + (screen == 5 || screen == 6 ? 8 : -8), 19, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                    -62,
                    rowY - 1 - 23 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
            g.setClip(GameCanvas2.screenWidth - 19 - 2,
                    rowY - 1 + (screen == 5 || screen == 6 ? 8 : -8), 19, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                    GameCanvas2.screenWidth - 19 - 2 - 116,
                    rowY - 1 - 23 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
        } else {
            // The box stays on the middle row while the list scrolls
            int rowY = GameCanvas2.halfHeight + 20 + 20 + yOffset - 1 - 15
                    + extraOffset - 1 + 1;
            // On scrolling screens the box stays on the second row, because the list draws the
            // previous item above the selection and the next one below it.
            g.fillRect(GameCanvas2.screenWidth / 10 + 1,
                    rowY + (screen == 5 || screen == 6 ? 8 : -8),
                    GameCanvas2.screenWidth / 10 * 8 + 3, 12);
            g.setColor(9033215);
            g.drawRect(GameCanvas2.screenWidth / 10 + 1,
                    rowY + (screen == 5 || screen == 6 ? 8 : -8),
                    GameCanvas2.screenWidth / 10 * 8 + 3, 12);
            g.setClip(2, rowY - 1 + (screen == 5 || screen == 6 ? 8 : -8), 19, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                    -62,
                    rowY - 1 - 23 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
            g.setClip(GameCanvas2.screenWidth - 19 - 2,
                    rowY - 1 + (screen == 5 || screen == 6 ? 8 : -8), 19, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                    GameCanvas2.screenWidth - 19 - 2 - 116,
                    rowY - 1 - 23 + (screen == 5 || screen == 6 ? 8 : -8),
                    0);
        }

        // Draw menu option text
        g.setColor(16777215);
        // firstLabel is the index of the current screen's first label; counts of 6 and 2 for screens
        // 0 and 1 put screen 2's labels from index 8.
        int firstLabel = 0;
        for (int i = screen - 1; i >= 0; i--) {
            firstLabel += itemCounts[i];
        }
        int lineCount = 0;
        // Starting one item above the selection gives the rows previous, selected and next. idx is
        // rewritten inside the loop to wrap or skip items and is set to 100 to stop.
        for (int idx = selection - 1; idx < itemCounts[screen]; idx++) {
            // On screens 5 and 2, a wrap back to -1 after the first row restarts at item 0.
            if (idx == -1 && lineCount > 0 && (screen == 5 || screen == 2)) {
                idx = 0;
            }
            // On scrolling screens, the row above item 0 shows the last item, or item 5 on screen
            // 0, since only items 0–5 can be selected there. Two-choice screens and state 5 clamp
            // to item 0 instead.
            if (idx == -1 && screen != 1 && screen != 4 && screen != 6 && screen != 8
                    && GameEngine.state != 5) {
                idx = itemCounts[screen] - 1;
                if (screen == 0) {
                    idx = 5;
                }
                if (lineCount > 0 && (screen == 5 || screen == 2)) {
                    idx = 0;
                }
            } else {
                if (idx == -1) {
                    idx = 0;
                }
            }
            // In state 5, screen 5 always lists from item 0, matching its non-scrolling box.
            if (lineCount == 0 && GameEngine.state == 5 && screen == 5) {
                idx = 0;
            }
            // The condition reduces to screen 5 with idx 1. In state 5 the row jumps to item 3,
            // skipping 1 and 2; otherwise it jumps to item 2, skipping 1.
            if (screen == 5 && (GameEngine.state == 5 && idx == 1
                    || GameEngine.state != 5 && idx == 1)) {
                if (GameEngine.state == 5) {
                    idx += 2;
                } else {
                    idx++;
                }
            }
            // With selection 3 on screen 5, a row that lands on item 2 shows item 3 instead.
            if (screen == 5 && idx == 2 && selection == 3) {
                idx = 3;
            }
            // With englishLocale, item 2 of screen 2 is never shown. For selection 3 the three rows
            // are forced to items 1, 3 and 4, so the row above the selection is item 1.
            if (HappyFeet.englishLocale && screen == 2 && idx == 2) {
                idx++;
                if (selection == 3) {
                    if (lineCount == 0) {
                        idx = 1;
                    } else if (lineCount == 1) {
                        idx = 3;
                    } else {
                        idx = 4;
                    }
                }
            }
            // Music rows (item 1 of screen 2, item 3 of screen 5) append the value label texts[6 +
            // musicMode], and centring uses the combined length.
            if (screen == 2 && idx == 1
                    || screen == 5 && (GameEngine.state == 5 && idx == 3
                            || GameEngine.state != 5 && idx == 3)) {
                // Option label followed by its current value
                GameEngine.drawText(texts[firstLabel + idx]
                        + texts[6 + GameEngine.musicMode],
                        4 + GameCanvas2.halfWidth
                                - (texts[firstLabel + idx]
                                        + texts[6 + GameEngine.musicMode]).length()
                                        * 7 / 2,
                        GameCanvas2.halfHeight + 20 + 20 * lineCount + yOffset - 15
                                + extraOffset
                                + (screen == 5 || screen == 6 ? 8 : -8),
                        0, 12, g);
            } else {
                // Centring assumes 7 px per character: a 10-character label starts at halfWidth +
                // 4 - 35. Rows step 20 px per drawn line, not per item index.
                GameEngine.drawText(texts[firstLabel + idx],
                        4 + GameCanvas2.halfWidth
                                - texts[firstLabel + idx].length() * 7 / 2,
                        GameCanvas2.halfHeight + 20 + 20 * lineCount + yOffset - 15
                                + extraOffset
                                + (screen == 5 || screen == 6 ? 8 : -8),
                        0, 12, g);
            }
            // The question label comes from fixed positions: screen 4 uses itemCounts[0] +
            // itemCounts[1] + 7, screen 6 the sum of counts 0–4 plus 4, and screen 8 index 19
            // whatever the counts.
            if (screen == 4 || screen == 6 || screen == 8) {
                // Question shown above the choices
                int questionIdx = 0;
                if (screen == 4) {
                    for (int prev = 1; prev >= 0; prev--) {
                        questionIdx += itemCounts[prev];
                    }
                    questionIdx += 7;
                }
                if (screen == 6) {
                    for (int prev = 4; prev >= 0; prev--) {
                        questionIdx += itemCounts[prev];
                    }
                    questionIdx += 4;
                }
                if (screen == 8) {
                    questionIdx = 19;
                }
                // Centring uses the label length without the appended "?", and the question sits
                // 15 px above the first row.
                GameEngine.drawText(texts[questionIdx] + "?",
                        4 + GameCanvas2.halfWidth
                                - texts[questionIdx].length() * 7 / 2,
                        GameCanvas2.halfHeight + 20 - 20 + yOffset - 15 + extraOffset + 5
                                + (screen == 5 || screen == 6 ? 8 : -8),
                        0, 12, g);
            }
            // On screen 0, item 5 acts as the last item: idx becomes 0 after the loop's increment,
            // so the row below shows item 0.
            if (screen == 0 && idx == 5) {
                idx = -1;
            }
            lineCount++;
            // Limit displayed lines; screens 1, 4, 6 and 8 show only 2
            if (lineCount != 3 && (lineCount != 2 || screen != 1
                    && screen != 4 && screen != 6 && screen != 8)) {
                // Wrap around to the first item
                if (idx == itemCounts[screen] - 1 && screen != 0) {
                    // Set to -1 so the loop's increment makes it 0, and the row after the last
                    // item shows the first.
                    idx = -1;
                }
            } else {
                // 100 exceeds every count, so the loop ends after this row.
                idx = 100; // force loop exit
            }
        }

        // With nothing queued and no reset pending, the left button is always drawn and the right
        // one on all screens but 0 and 1. While an action is queued or a reset is pending, only a
        // 19×19 part of images[14] is drawn at the bottom right.
        if (!GameProgress.saveRequested) {
            if (pendingAction == 0) {
                drawLeftButton(g);
                if (screen == 0 || screen == 1) {
                    return;
                }
                drawRightButton(g);
            } else if (pendingAction > 0) {
                g.setClip(GameCanvas2.screenWidth - 19 - 1,
                        GameCanvas2.screenHeight - 19 - 1, 19, 19);
                ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                        GameCanvas2.screenWidth - 19 - 1 - 102,
                        GameCanvas2.screenHeight - 19 - 1 - 0, 0);
            }
        }
        if (GameProgress.saveRequested) {
            g.setClip(GameCanvas2.screenWidth - 19 - 1,
                    GameCanvas2.screenHeight - 19 - 1, 19, 19);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14],
                    GameCanvas2.screenWidth - 19 - 1 - 102,
                    GameCanvas2.screenHeight - 19 - 1 - 0, 0);
        }
    }

    /** Draws the left side navigation button at (3, screenHeight-3-20). */
    public static final void drawLeftButton(Graphics g) {
        // Skipped until images[3] is loaded; the 20×20 clip shows the image region at its own
        // offset.
        if (ResourceLoader.images[3] == null) return;
        g.setClip(3, GameCanvas2.screenHeight - 3 - 20, 20, 20);
        ResourceLoader.drawImageOffset(g, ResourceLoader.images[3],
                3, GameCanvas2.screenHeight - 3 - 20 - 0, 0);
    }

    /** Draws the right side navigation button at (screenWidth-3-19, screenHeight-3-19). */
    public static final void drawRightButton(Graphics g) {
        // Same as the left button, but the image is shifted 20 px left so a different 19×19 region
        // shows.
        if (ResourceLoader.images[3] == null) return;
        g.setClip(GameCanvas2.screenWidth - 3 - 19,
                GameCanvas2.screenHeight - 3 - 19, 19, 19);
        ResourceLoader.drawImageOffset(g, ResourceLoader.images[3],
                GameCanvas2.screenWidth - 3 - 19 - 20,
                GameCanvas2.screenHeight - 3 - 19 - 0, 0);
    }

    /**
     * Processes menu key input for all menu screens.
     * Handles back navigation, scrolling, option toggles and
     * action selection based on the current menu screen and cursor position.
     */
    public static final void update() {
        // Reset all progress once confirmed
        if (GameProgress.saveRequested) {
            // Runs on the update after item 1 of screen 8 sets saveRequested. All totals and
            // per-level arrays are zeroed and saved, and the menu returns to screen 2, item 0.
            GameProgress.currentLevel = 0;
            GameProgress.totalScore = 0;
            GameProgress.averagePoints = 0;
            GameProgress.totalSteps = 0;
            GameProgress.scoreSum = 0;
            GameProgress.totalTime = 0L;
            // All four per-level arrays are indexed up to stepsPerLevel.length, so each must be at
            // least that long.
            for (int i = 0; i < GameProgress.stepsPerLevel.length; i++) {
                GameProgress.stepsPerLevel[i] = 0;
                GameProgress.pointsPerLevel[i] = 0;
                GameProgress.timesPerLevel[i] = 0;
                GameProgress.scorePerLevel[i] = 0;
            }
            GameProgress.saveAll();
            // Clearing the flag after saving also stops drawMenu from showing only the corner
            // image.
            GameProgress.saveRequested = false;
            screen = 2;
            selection = 0;
        }
        // With englishLocale, action 1 is queued at once on screen 0 and runs just below with the
        // current selection.
        if (HappyFeet.englishLocale && screen == 0) {
            pendingAction = 1;
        }
        // Run the queued action
        if (pendingAction > 0) {
            if (pendingAction == 1) {
                // Action 1 treats the screen 0 selection as the language, then moves to screen 1,
                // whose choice sets the music mode.
                loadTexts(selection);
                ResourceLoader.loadLocale(selection);
                screen = 1;
                selection = 0;
            }
            if (pendingAction == 2) {
                // loadTexts updates language first, so loadLocale(language) gets the new value; from
                // language 3, action 2 loads text and locale 2.
                loadTexts(language - 1);
                ResourceLoader.loadLocale(language);
            }
            if (pendingAction == 3) {
                // Action 3 wraps from language 0 to 5, and action 5 below wraps from 5 back to 0.
                loadTexts(5);
                ResourceLoader.loadLocale(5);
            }
            if (pendingAction == 4) {
                loadTexts(language + 1);
                ResourceLoader.loadLocale(language);
            }
            if (pendingAction == 5) {
                loadTexts(0);
                ResourceLoader.loadLocale(0);
            }
            // Each queued action runs once.
            pendingAction = 0;
            GameCanvas2.clearKey();
        }
        int key = GameCanvas2.pendingKey;
        // Back button: navigate to parent menu
        if (key == -1002) {
            // Screen 2 goes to exit question 4 and 4 returns to 2, 5 closes the menu, 6 returns to
            // 5, and 8 returns to 2; screens 0 and 1 ignore back.
            switch (screen) {
                case 2: screen = 4; selection = 0; break;
                case 4: screen = 2; selection = 0; break;
                case 5: closeMenu(); selection = 0; break;
                case 6: screen = 5; selection = 0; break;
                case 8: screen = 2; selection = 0; break;
                default: break;
            }
            GameCanvas2.clearKey();
        }

        // Cursor up: scroll selection backward
        if (key == Canvas.KEY_NUM2) {
            // Wraps to the last selectable item: count - 3 on screen 5 in state 5, count - 2 on
            // screen 5 otherwise, and 5 on screen 0. With itemCounts[5] = 5 that gives 2 or 3.
            selection--;
            if (selection < 0) {
                selection = itemCounts[screen] - 1;
                if (screen == 5 && GameEngine.state == 5) {
                    selection = itemCounts[screen] - 3;
                }
                if (screen == 5 && GameEngine.state != 5) {
                    selection = itemCounts[screen] - 2;
                }
                if (screen == 0) {
                    selection = 5;
                }
            }
            // With englishLocale, item 2 of screen 2 is skipped, so moving up from 3 lands on 1.
            if (HappyFeet.englishLocale && screen == 2 && selection == 2) {
                selection = 1;
            }
            GameCanvas2.clearKey();
        }

        // Cursor down: scroll selection forward
        if (key == Canvas.KEY_NUM8) {
            selection++;
            if (selection > itemCounts[screen] - 1) {
                selection = 0;
            }
            // The forward limits match the backward wrap, so the selection stays within the items
            // drawMenu shows.
            if (screen == 5 && GameEngine.state == 5 && selection > itemCounts[screen] - 3) {
                selection = 0;
            }
            if (screen == 5 && GameEngine.state != 5 && selection > itemCounts[screen] - 2) {
                selection = 0;
            }
            if (screen == 0 && selection > 5) {
                selection = 0;
            }
            if (HappyFeet.englishLocale && screen == 2 && selection == 2) {
                // Moving down from 1 lands on 3 when item 2 is hidden.
                selection = 3;
            }
            GameCanvas2.clearKey();
        }

        // Cursor left: toggle options backward
        if (key == Canvas.KEY_NUM4) {
            // Toggle music on/off
            if (screen == 2 && selection == 1
                    || screen == 5 && (GameEngine.state == 5 && selection == 1
                            || GameEngine.state != 5 && selection == 2)) {
                // The music item is item 1 on screen 2, and on screen 5 it is item 1 in state 5 or
                // item 2 otherwise; left treats any nonzero mode as on.
                if (GameEngine.musicMode > 0) {
                    GameEngine.setMusicMode(0);
                } else {
                    GameEngine.setMusicMode(1);
                }
                if (screen == 2) {
                    // onTimeout is called after the toggle only from screen 2.
                    GameEngine.onTimeout();
                }
            }
            // Queue loading the previous language's text, wrapping to the last
            if (screen == 2 && selection == 2 && !HappyFeet.englishLocale) {
                // The language change is queued rather than run, so the text reload happens at the
                // start of the next update.
                if (language > 0) {
                    pendingAction = 2;
                } else {
                    pendingAction = 3;
                }
            }
            GameCanvas2.clearKey();
        }

        // Cursor right / enter: toggle options forward
        if (key == Canvas.KEY_NUM6 || key == -1001 || key == Canvas.KEY_NUM5) {
            // Toggle music on/off
            if (screen == 2 && selection == 1
                    || screen == 5 && (GameEngine.state == 5 && selection == 1
                            || GameEngine.state != 5 && selection == 2)) {
                // Right tests for 0 exactly, so any mode other than 0 becomes 0.
                if (GameEngine.musicMode == 0) {
                    GameEngine.setMusicMode(1);
                } else {
                    GameEngine.setMusicMode(0);
                }
                if (screen == 2) {
                    GameEngine.onTimeout();
                }
                GameCanvas2.clearKey();
            }
            // Queue loading the next language's text, wrapping to the first
            if (screen == 2 && selection == 2 && !HappyFeet.englishLocale) {
                if (language < 5) {
                    pendingAction = 4;
                } else {
                    pendingAction = 5;
                }
                GameCanvas2.clearKey();
            }
        }

        // Action selection (Enter key)
        if (key == Canvas.KEY_NUM5 || key == -1001) {
            switch (screen) {
                case 0:
                    // Screen 0 queues the language load; the screen changes when action 1 runs.
                    pendingAction = 1;
                    break;
                case 1:
                    switch (selection) {
                        case 0:
                            // Item 0 turns music off and item 1 turns it on. If setting or
                            // onTimeout throws, music falls back to 0, and either way the menu
                            // goes to screen 2.
                            GameEngine.setMusicMode(0);
                            break;
                        case 1:
                            try {
                                GameEngine.setMusicMode(1);
                                GameEngine.onTimeout();
                            } catch (Exception e) {
                                GameEngine.setMusicMode(0);
                            }
                            break;
                        default:
                            break;
                    }
                    screen = 2;
                    selection = 0;
                    break;
                case 2:
                    switch (selection) {
                        case 0:
                            // Start enters state 5 and hides the menu.
                            GameEngine.setState((byte) 5, true);
                            menuActive = false;
                            GameEngine.paused = false;
                            selection = 0;
                            break;
                        case 3:
                            // Items 3, 4 and 5 reset the wrap state shared by GameEngine and
                            // Settings, then open a dialog on a different strings entry; only
                            // item 5 sets textDialogOpened.
                            GameEngine.wrapIndex = 0;
                            Settings.wrapIndex = GameEngine.wrapIndex;
                            for (int i = 0; i < GameEngine.lineBreaks.length; i++) {
                                GameEngine.lineBreaks[i] = 0;
                            }
                            GameEngine.textOverflow = 0;
                            Dialog.show(ResourceLoader.strings[40],
                                    12, 12, GameCanvas2.screenHeight - 72 + 24, 1);
                            selection = 0;
                            break;
                        case 4:
                            GameEngine.wrapIndex = 0;
                            Settings.wrapIndex = GameEngine.wrapIndex;
                            for (int i = 0; i < GameEngine.lineBreaks.length; i++) {
                                GameEngine.lineBreaks[i] = 0;
                            }
                            GameEngine.textOverflow = 0;
                            Dialog.show(ResourceLoader.strings[71],
                                    12, 12, GameCanvas2.screenHeight - 72 + 24, 1);
                            selection = 0;
                            break;
                        case 5:
                            GameEngine.wrapIndex = 0;
                            Settings.wrapIndex = GameEngine.wrapIndex;
                            for (int i = 0; i < GameEngine.lineBreaks.length; i++) {
                                GameEngine.lineBreaks[i] = 0;
                            }
                            textDialogOpened = true;
                            GameEngine.textOverflow = 0;
                            Dialog.show(ResourceLoader.strings[70],
                                    12, 12, GameCanvas2.screenHeight - 72 + 24, 1);
                            selection = 0;
                            break;
                        case 6:
                            // Item 6 opens reset confirmation screen 8, and item 7 opens exit
                            // question screen 4.
                            screen = 8;
                            selection = 0;
                            break;
                        case 7:
                            screen = 4;
                            selection = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 4:
                    switch (selection) {
                        case 0: screen = 2; selection = 0; break;
                        // Screen -1 leaves the menu blank, as drawMenu returns early for it.
                        case 1: screen = -1; break;
                        default: break;
                    }
                    break;
                case 5:
                    // Item numbers differ by state, matching the rows drawMenu hides and the wrap
                    // limits in the key handlers.
                    if (GameEngine.state == 5) {
                        switch (selection) {
                            case 0: closeMenu(); break;
                            case 2: openQuitQuestion(); break;
                            default: break;
                        }
                    } else {
                        switch (selection) {
                            case 0: closeMenu(); break;
                            case 1: restartLevel(); break;
                            case 3: openQuitQuestion(); break;
                            default: break;
                        }
                    }
                    break;
                case 6:
                    switch (selection) {
                        case 0: screen = 5; break;
                        case 1:
                            // Confirming enters state 7 with the menu hidden and the screen left
                            // at 2.
                            menuActive = false;
                            screen = 2;
                            GameEngine.paused = false;
                            selection = 0;
                            GameEngine.setState((byte) 7, true);
                            break;
                        default: break;
                    }
                    selection = 0;
                    break;
                case 8:
                    switch (selection) {
                        case 0: screen = 2; selection = 0; break;
                        // This only sets the flag; the reset runs at the start of the next update.
                        case 1: GameProgress.saveRequested = true; break;
                        default: break;
                    }
                    break;
                default:
                    break;
            }
            GameCanvas2.clearKey();
        }
    }

    /** Closes the menu and resumes gameplay. */
    public static final void closeMenu() {
        // Resume work depends on the state: Score for state 2, Rhythm for state 3, and the
        // progress timer for every state but 5.
        GameEngine.onTimeout();
        if (GameEngine.state == 2) {
            Score.onResume();
        }
        if (GameEngine.state == 3) {
            Rhythm.resume();
        }
        if (GameEngine.state != 5) {
            GameProgress.resumeTimer();
        }
        selection = 0;
        menuActive = false;
        GameEngine.paused = false;
    }

    /** Restarts the level from current progress. */
    public static final void restartLevel() {
        selection = 0;
        // startLevel runs before the switch to state 5, so the level restarts from saved progress.
        GameProgress.startLevel();
        GameEngine.setState((byte) 5, true);
        menuActive = false;
        GameEngine.paused = false;
    }

    /** Navigates to the quit question (screen 6). */
    public static final void openQuitQuestion() {
        // Screen 6 is the two-choice screen opened from the pause menu.
        screen = 6;
        selection = 0;
    }

    /** Loads the menu text of language 0. */
    public static final void loadDefaultTexts() {
        // Only the text is reloaded here; unlike actions 1 and 5, the locale is not loaded.
        loadTexts(0);
    }
}
