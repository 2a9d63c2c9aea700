/*
 * Keeps the round counters and the saved per-level bests as static state, draws the HUD and the
 * results screen from them, and stores the bests in a record store. A round begins with resetRound
 * or startLevel. During play, addPoint, addStep, addLife and the timer methods change the
 * counters, while paintHud and updateSlide run every frame. At the end, saveBest compares the
 * round with the slot for currentLevel. On any improvement it recomputes the totals and rewrites
 * the whole store through writeRecords, and loadProgress reads the store back in the same record
 * order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameProgress
{
    /**
     * Sum of pointsPerLevel divided by 18, recomputed in saveBest and readRecords.
     */
    public static int averagePoints = 0;

    public static int totalSteps = 0;

    public static int scoreSum = 0;

    public static long totalTime = 0;

    public static int lastTime = 0;

    public static boolean saveRequested = false;

    public static boolean resultsConfirmed = false;

    public static int currentLevel = 0;

    /**
     * Equals (sum of pointsPerLevel plus 10 times sum of stepsPerLevel) / 1800, set in saveBest
     * and restored from record 2 by readRecords.
     */
    public static int totalScore = 0;

    /**
     * Per-level bests indexed by currentLevel - 1; all four arrays share that index and are
     * written as one group of four records per level.
     */
    public static int[] stepsPerLevel = new int[21];

    public static int[] pointsPerLevel = new int[21];

    /**
     * Lower is better; 0 means the level has no time yet, which maxUnlockedLevel also reads as not
     * completed.
     */
    public static int[] timesPerLevel = new int[21];

    public static int[] scorePerLevel = new int[21];

    /**
     * Reused by readRecords for each record's decimal text, so its 7 bytes bound how many
     * characters a stored value can have.
     */
    public static byte[] recordBuffer = new byte[7];

    public static RecordStore recordStore = null;

    /**
     * Raw count of points this round; paintPercent turns it into a share of TileMap.pointTotal when
     * drawing.
     */
    public static int percent = 0;

    public static int count = 0;

    public static int score = 0;

    /**
     * Timer base: elapsed time is now minus this, and pauseTimer and resumeTimer shift it so
     * paused time is not counted.
     */
    public static long startMillis;

    public static long elapsedMillis;

    public static long pausedOffset;

    public static int bestTime = 0;

    public static String timeText;

    public static int lives = 0;

    public static boolean levelWon = false;

    /**
     * Vertical slide of the HUD; negative values draw it above its rest position and updateSlide
     * eases it back to 0.
     */
    public static int offsetY = 0;

    public static int savedCount = 0;

    public static int savedPercent = 0;

    public static int savedScore = 0;

    public static final void resetRound()
    {
        percent = 0;
        count = 0;
        score = 0;
        bestTime = 0;
        lives = 3;
        savedCount = 0;
        savedPercent = 0;
        savedScore = 0;
        // Starting 400 pixels up makes updateSlide slide the HUD in from above.
        offsetY = -400;
    }

    public static final void paintHud(Graphics g)
    {
        // Special levels draw the lives at row 1 instead of 16 and skip the percent and count
        // block below.
        int y = 16;
        if (isSpecialLevel(currentLevel)) {
            y = 1;
        }
        // Each life slot clips a 15x13 window at x 1, 16 or 31 and shifts images[14] so the wanted
        // frame lands in it; an unearned slot moves the image up 13 pixels, showing the frame
        // below.
        g.setClip(1, y + offsetY, 15, 13);
        if (lives >= 1) {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -51, (y + offsetY) - 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -51, (y + offsetY) - 13, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(16, y + offsetY, 15, 13);
        if (lives >= 2) {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -36, (y + offsetY) - 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -36, (y + offsetY) - 13, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(31, y + offsetY, 15, 13);
        if (lives >= 3) {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -21, (y + offsetY) - 0, Graphics.TOP | Graphics.LEFT);
        }
        else {
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -21, (y + offsetY) - 13, Graphics.TOP | Graphics.LEFT);
        }

        if (!isSpecialLevel(currentLevel)) {
            g.setClip(31, 2 + offsetY, 14, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -71, (2 + offsetY) - 19, Graphics.TOP | Graphics.LEFT);
            paintPercent(g, percent, 0, true);
            g.setClip(1, 1 + offsetY, 19, 14);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], -63, (1 + offsetY) - 23, Graphics.TOP | Graphics.LEFT);
            paintCount(g, count, true);
        }
        paintNumber(g, score, 0);
        updateElapsedTime(g);
    }

    public static final void paintHeading1(Graphics g)
    {
        // Centres by taking half the text length times 8 pixels off halfWidth; a 10-character
        // string starts 40 pixels left of centre.
        GameEngine.drawText(ResourceLoader.strings[73], GameCanvas.halfWidth - (ResourceLoader.strings[73].length() / 2) * 8, 50, 0, 12, g);
    }

    public static final void paintHeading2(Graphics g)
    {
        GameEngine.drawText(ResourceLoader.strings[74], GameCanvas.halfWidth - (ResourceLoader.strings[74].length() / 2) * 8, 50, 0, 12, g);
    }

    public static final void paintHeading3(Graphics g)
    {
        GameEngine.drawText(ResourceLoader.strings[75], GameCanvas.halfWidth - (ResourceLoader.strings[75].length() / 2) * 8, 36, 0, 12, g);
    }

    public static final void paintGameOver(Graphics g)
    {
        GameEngine.drawText(ResourceLoader.strings[9], GameCanvas.screenWidth / 2 - (ResourceLoader.strings[9].length() / 2) * 7, 170, 0, 12, g);
        GameEngine.drawText(ResourceLoader.strings[76], GameCanvas.halfWidth - (ResourceLoader.strings[76].length() / 2) * 7, 51, 0, 12, g);
        MenuScreen.drawLeftButton(g);
        MenuScreen.drawRightButton(g);
    }

    public static final void paintResults(Graphics g)
    {
        // Clears the whole screen first; the level title comes from strings[17 + currentLevel],
        // so currentLevel picks the string.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameEngine.drawText(ResourceLoader.strings[75], GameCanvas.halfWidth - (ResourceLoader.strings[75].length() / 2) * 8, 20, 0, 12, g);
        GameEngine.drawText(ResourceLoader.strings[17 + currentLevel], GameCanvas.halfWidth - (ResourceLoader.strings[17 + currentLevel].length() / 2) * 7, 42, 0, 12, g);
        if (!isSpecialLevel(currentLevel)) {
            g.setClip(GameCanvas.halfWidth - 52, 58, 26, 18);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], (GameCanvas.halfWidth - 52) - 0, 58, Graphics.TOP | Graphics.LEFT);
            GameEngine.drawText(new StringBuffer().append(count).append("").toString(), GameCanvas.halfWidth - 52 + 26 + 3, 60, 1, 13, g);
            g.setClip(GameCanvas.halfWidth, 55, 15, 21);
            ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], GameCanvas.halfWidth - 121, 55, Graphics.TOP | Graphics.LEFT);
            GameEngine.drawText(new StringBuffer().append(percent).append("%").toString(), GameCanvas.halfWidth + 15 + 3, 60, 1, 13, g);
        }
        g.setClip(GameCanvas.halfWidth / 2 + 19, 82, 19, 19);
        ResourceLoader.drawImageOffset(g, ResourceLoader.images[14], (GameCanvas.halfWidth / 2 + 19) - 102, 82, Graphics.TOP | Graphics.LEFT);
        if (bestTime == 0) {
            formatTime(bestTime, true);
        }
        GameEngine.drawText(timeText, GameCanvas.halfWidth / 2 + 19 + 3 + 19, 89, 0, 12, g);
        GameEngine.drawText(ResourceLoader.strings[15], 70, 165, 0, 12, g);
        paintNumber(g, score, 4);

        // pick the hero's pose once, when it is first placed relative to the camera
        if(PlayerController.player.posX!=Camera.camX-3840){
            PlayerController.player.posX=Camera.camX-3840;
            PlayerController.player.posY=Camera.camY+1280;
            PlayerController.player.velX=0;
            PlayerController.player.velY=0;
            // Count values above 5 match no case and leave the current pose, and special levels
            // always end in pose 1.
            switch(count){
                case 0: PlayerController.setAnimation(5);break;
                case 1: PlayerController.setAnimation(6);break;
                case 2: PlayerController.setAnimation(0);break;
                case 3: PlayerController.setAnimation(11);break;
                case 4: PlayerController.setAnimation(10);break;
                case 5: PlayerController.setAnimation(1);break;
            }
            if (isSpecialLevel(currentLevel)) {
                PlayerController.setAnimation(1);
            }
        }
        else{
            // On later frames only the position is re-pinned to the camera, so the hero follows it
            // without being re-posed.
            PlayerController.player.posX=Camera.camX-3840;
            PlayerController.player.posY=Camera.camY+1280;
        }
        // Drawing comes before update, so each frame shows the state left by the previous update.
        Sprite.render(g);
        Sprite.updateAll();
    }

    public static final void paintPercent(Graphics g, int value, int offsetX, boolean inHud)
    {
        // With inHud the raw count becomes a share of TileMap.pointTotal, e.g. 30 of 120 gives
        // 25; a zero total leaves the raw value.
        if ((inHud) && (TileMap.pointTotal > 0)) {
            value = value * 100 / TileMap.pointTotal;
        }
        int y = 0;
        if (inHud) {
            y = offsetY;
        } else {
            // Otherwise the offsetX argument is overridden and the text goes to a fixed spot outside
            // the sliding HUD, using the 1, 13 drawText arguments.
            offsetX = -59;
            y = -54;
        }
        if (inHud) {
            GameEngine.drawText(new StringBuffer().append(value).append("%").toString(), 46 + offsetX, 3 + y, 0, 12, g);
        } else {
            GameEngine.drawText(new StringBuffer().append(value).append("%").toString(), 46 + offsetX, 3 + y, 1, 13, g);
        }
    }

    public static final void paintCount(Graphics g, int value, boolean inHud)
    {
        int x = 0;
        int y = 0;
        if (inHud) {
            y = offsetY;
        } else {
            // Outside the HUD the text lands at x 57, y -52 instead of x 21 on the sliding row.
            x = -36;
            y = -55;
        }
        if (inHud) {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), 21 - x, 3 + y, 0, 12, g);
        } else {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), 21 - x, 3 + y, 1, 13, g);
        }
    }

    public static final void paintNumber(Graphics g, int value, int type)
    {
        // shift left by the number of digits so the value stays right-aligned
        int x = 0;
        // E.g. 1234 gives x = 31 and is drawn at scoreX - 31; negative values get no shift.
        if (value >= 10000) {
            x = 40;
        } else if (value >= 1000) {
            x = 31;
        } else if (value >= 100) {
            x = 21;
        } else if (value >= 10) {
            x = 11;
        }
        // Type 0 follows the HUD slide, type 2 is the same spot unmoving, type 3 a fixed point,
        // and type 1 or any other value is placed against the screen width (paintResults passes
        // 4).
        if (type == 0) {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), ScreenLayout.scoreX - x, 1 + offsetY, 1, 13, g);
        } else if (type == 1) {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), GameCanvas.screenWidth / 3 * 2 - 13 + 15 + 3 + 6 - x, 46 + GameCanvas.screenHeight - 56 - 20 - 6 + 5, 1, 13, g);
        } else if (type == 2) {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), ScreenLayout.scoreX - x, 1, 1, 13, g);
        } else if (type == 3) {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), 21, 18, 1, 13, g);
        } else {
            GameEngine.drawText(new StringBuffer().append(value).append("").toString(), GameCanvas.screenWidth / 3 * 2 - 52 + 15 + 5 + 6 - x + 13, 180, 1, 13, g);
        }
    }

    public static final void updateElapsedTime(Graphics g)
    {
        elapsedMillis = System.currentTimeMillis() - startMillis;
    }

    public static final void pauseTimer() {
        // Stores minus the elapsed time; started at 1000 and paused at 4000 gives -3000.
        pausedOffset = startMillis - System.currentTimeMillis();
    }

    public static final void resumeTimer() {
        // Rebases start so elapsed time continues: resuming at 9000 with -3000 sets start to 6000,
        // so elapsed reads 3000 again; pauseTimer must come first to set pausedOffset.
        startMillis = System.currentTimeMillis() + pausedOffset;
    }

    public static final void updateSlide()
    {
        // ease the HUD down into view
        if (offsetY < 0) {
            // Adds a fifth of the remaining distance plus one, so from -400 it goes -319, -255 and
            // so on, and the +1 lands it exactly on 0 instead of stalling at small values.
            offsetY += -offsetY / 5 + 1;
        }
        // In engine state 1, running out of lives switches to state 6 and parks the HUD above the
        // screen.
        if ((GameEngine.state == 1) && (lives <= 0)) {
            GameEngine.setState((byte) 6, false);
            offsetY = -100;
        }
        // While a transition is closing, the HUD is held at -100 so it slides in again afterwards.
        if (ScreenTransition.state == 1) {
            offsetY = -100;
        }
    }

    public static final void addPoint()
    {
        percent += 1;
        // A point is worth 10 score, a step from addStep 500.
        addScore(10);
    }

    public static final void addStep()
    {
        count += 1;
        addScore(500);
    }

    public static final void addScore(int value)
    {
        score += value;
    }

    public static final void addLife(int value)
    {
        lives += value;
        // Only the top is clamped, so negative values can take lives below 0, which updateSlide
        // treats as out of lives.
        if (lives > 3) {
            lives = 3;
        }
    }

    public static final int getLives()
    {
        return lives;
    }

    public static final void saveBest()
    {
        int newRecord = 0;

        // Every best uses slot currentLevel - 1, so currentLevel must be 1..21; percent, count and
        // score replace the slot only when higher.
        if (percent > pointsPerLevel[(currentLevel - 1)])
        {
            pointsPerLevel[(currentLevel - 1)] = (short)percent;
            newRecord = 1;
        }

        if (count > stepsPerLevel[(currentLevel - 1)])
        {
            stepsPerLevel[(currentLevel - 1)] = (byte)count;
            newRecord = 1;
        }

        // A time replaces the slot when lower or when the slot is still 0, and a round time of 0
        // never counts.
        if (((bestTime < timesPerLevel[(currentLevel - 1)]) || (timesPerLevel[(currentLevel - 1)] == 0)) && (bestTime != 0))
        {
            timesPerLevel[(currentLevel - 1)] = bestTime;
            newRecord = 1;
        }

        if (score > scorePerLevel[(currentLevel - 1)])
        {
            scorePerLevel[(currentLevel - 1)] = (short)score;
            newRecord = 1;
        }

        if (newRecord == 1)
        {
            totalScore = 0;
            averagePoints = 0;
            totalSteps = 0;
            scoreSum = 0;
            totalTime = 0L;
            // Totals cover all 21 slots: a point sum of 900 and step sum of 90 give totalScore
            // (900 + 900) / 1800 = 1 and averagePoints 900 / 18 = 50.
            for (int i = 0; i < 21; i++)
            {
                totalScore += pointsPerLevel[i];
                totalScore += stepsPerLevel[i] * 10;
                averagePoints += pointsPerLevel[i];
                totalSteps += stepsPerLevel[i];
                totalTime += timesPerLevel[i];
                scoreSum += scorePerLevel[i];
            }
            totalScore /= 1800;
            averagePoints /= 18;
            saveAll();
        }
        // Cleared whether or not anything was written, which lets ScreenTransition stop routing to
        // engine state 10.
        saveRequested = false;
    }

    public static final void startLevel() {
        percent = 0;
        count = 0;
        // bestTime starts as the stored time for this level, the value saveBest compares against.
        bestTime = timesPerLevel[(currentLevel - 1)];
        score = 0;
    }

    public static final int maxUnlockedLevel() {
        if (HappyFeet.cheatEnabled) {
            return 16;
        }
        // Scans slots 15 down to 0 for the highest level with a time: a time in slot 2 (level 3)
        // unlocks level 4, slot 15 would give 17, capped at 16, and no times leave only level 1.
        for (int i = 15; i >= 0; i--) {
            if (timesPerLevel[i] != 0) {
                return i + 2 > 16 ? 16 : i + 2;
            }
        }

        return 1;
    }

    public static final void formatTime(long millis, boolean asBestTime) {
        if (TileMap.pointTotal > 0 && millis != 0) {
            percent = percent * 100 / TileMap.pointTotal;
        }
        int seconds = 0;
        int minutes = 0;

        if (asBestTime) {
            // millis must fit in an int, or parseInt throws.
            bestTime = Integer.parseInt(String.valueOf(millis));
            seconds = bestTime / 1000 % 60;
            minutes = bestTime / 1000 / 60;
        } else {
            lastTime = Integer.parseInt(String.valueOf(millis));
            seconds = lastTime / 1000 % 60;
            minutes = lastTime / 1000 / 60;
        }

        // Under one second shows -:--, and ten minutes or more shows 9:59; 65000 ms gives 1 minute
        // 5 seconds, padded to 1:05.
        if ((minutes == 0) && (seconds == 0))
            timeText = "-:--";
        else if (minutes > 9)
            timeText = "9:59";
        else {
            String timeStr;
            if (seconds <= 9)
                timeStr = new StringBuffer().append(minutes).append(":0").append(seconds).toString();
            else
                timeStr = new StringBuffer().append(minutes).append(":").append(seconds).toString();
            // Only the asBestTime path stores the formatted text; the other path just records
            // lastTime.
            if (asBestTime)
                timeText = timeStr;
        }
    }

    public static final void loadProgress()
    {
        // readRecords uses recordStore directly, so the store is opened before it and closed
        // after.
        openStore();
        readRecords();
        closeStore();
    }

    public static final void saveAll()
    {
        writeRecords();
    }

    public static final void openStore()
    {
        try
        {
            // Passing true creates the store if absent; on failure recordStore keeps its previous
            // value.
            recordStore = RecordStore.openRecordStore("HF", true);
        } catch (Exception e) {
        }
    }

    public static final void closeStore() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void deleteStore() {
        // listRecordStores returns null when the MIDlet owns no stores, and then the delete is
        // skipped.
        if (RecordStore.listRecordStores() != null)
            try {
                RecordStore.deleteRecordStore("HF");
            } catch (Exception e) {
            }
    }

    public static final void writeRecords()
    {
        // Deleting and recreating the store restarts record IDs at 1, which readRecords relies on
        // to map each ID to a field.
        deleteStore();
        openStore();
        try
        {
            // Values are stored as decimal text: record 1 the level, record 2 totalScore, then
            // steps, points, time and distance per level, 2 + 21 * 4 = 86 records.
            byte[] data = new StringBuffer().append(currentLevel).append("").toString().getBytes();
            recordStore.addRecord(data, 0, data.length);
            data = new StringBuffer().append(totalScore).append("").toString().getBytes();
            recordStore.addRecord(data, 0, data.length);
            for (int i = 0; i < stepsPerLevel.length; i++) {
                data = new StringBuffer().append(stepsPerLevel[i]).append("").toString().getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = new StringBuffer().append(pointsPerLevel[i]).append("").toString().getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = new StringBuffer().append(timesPerLevel[i]).append("").toString().getBytes();
                recordStore.addRecord(data, 0, data.length);
                data = new StringBuffer().append(scorePerLevel[i]).append("").toString().getBytes();
                recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e) {
        }
        // Any failure stops the writing silently, and the store is still closed.
        closeStore();
    }

    public static final void readRecords()
    {
        try
        {
            for (int i = 0; i < recordBuffer.length; i++) {
                recordBuffer[i] = 0;
            }
            // record 1: level, record 2: total score, then four records per level
            int i = 0;
            // IDs from 3 on map through (i + 1) % 4 and (i + 1) / 4 - 1: ID 3 is steps[0], 4
            // points[0], 5 times[0], 6 distance[0], and 7 steps[1].
            for (i = 1; i <= recordStore.getNumRecords(); i++) {
                int len = recordStore.getRecord(i, recordBuffer, 0);
                int value = Integer.parseInt(new String(recordBuffer, 0, len));
                if (i == 1) {
                    currentLevel = value;
                } else if (i == 2) {
                    totalScore = value;
                } else if ((i + 1) % 4 == 0) {
                    stepsPerLevel[((i + 1) / 4 - 1)] = value;
                } else if ((i + 1) % 4 == 1) {
                    pointsPerLevel[((i + 1) / 4 - 1)] = value;
                } else if ((i + 1) % 4 == 2) {
                    timesPerLevel[((i + 1) / 4 - 1)] = value;
                } else if ((i + 1) % 4 == 3) {
                    scorePerLevel[((i + 1) / 4 - 1)] = value;
                }
            }
            // An empty store gives the defaults: level 1 and all bests zero.
            if (recordStore.getNumRecords() <= 0) {
                currentLevel = 1;
                totalScore = 0;
                for (i = 0; i < stepsPerLevel.length; i++) {
                    stepsPerLevel[i] = 0;
                    pointsPerLevel[i] = 0;
                    timesPerLevel[i] = 0;
                    scorePerLevel[i] = 0;
                }
            }
        }
        catch (Exception e) {
        }
        // Runs even after an error; totalScore is taken from the store instead of recomputed here.
        averagePoints = 0;
        totalSteps = 0;
        for (int i = 0; i < 21; i++) {
            averagePoints += pointsPerLevel[i];
            totalSteps += stepsPerLevel[i];
        }
        averagePoints /= 18;
    }

    public static final boolean isSpecialLevel(int level) {
        // Levels 1, 11, 16 and -1 to -4 hide the percent and count HUD and use the other row
        // layout.
        if ((level == 1) || (level == -1) || (level == -2) || (level == -3) || (level == 11) || (level == -4) || (level == 16)) {
            return true;
        }
        return false;
    }
}
