/*
 * Runs the sketch in its own window and checks its behaviour from the test thread by queueing
 * small tasks that the sketch runs in its pre() hook, one per frame, with the result handed back
 * through a future. Every read or write of sketch state goes through onSketch, and awaitTrue and
 * awaitFrames poll that way until a condition holds or time runs out. Tests that touch the running
 * sketch call start() first, and stop() tears it down after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;

//Drives the real sketch: started as its main starts it, keys through its event queue, state read on its own thread
public class StarWarpPerTest {

    /**
     * Null until start(), so stop() skips tests that only build an instance and never run it.
     */
    StarWarpPer sketch;
    /**
     * Concurrent because the test thread adds tasks while the sketch thread polls them.
     */
    final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    void start() {
        sketch = new StarWarpPer();
        sketch.registerMethod("pre", this); //Runs our tasks on the sketch's thread before each draw()
        PApplet.runSketch(new String[]{"StarWarpPer"}, sketch);
        // Two frames ensure checks begin only once the sketch is drawing.
        awaitTrue(() -> sketch.frameCount >= 2);
    }

    @AfterEach
    void stop() {
        if (sketch != null) {
            sketch.dispose();
            sketch.getSurface().setVisible(false);
        }
    }

    //Called by the sketch before each draw(): one task a frame, so that each check sees a new frame
    public void pre() {
        Runnable task = tasks.poll();
        if (task != null) {
            task.run();
        }
    }

    //Run on the sketch's thread before its next draw() and hand back the result
    <T> T onSketch(Supplier<T> work) {
        // The future carries either the value or the thrown error from the sketch thread back to
        // the waiting test thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(work.get());
            } catch (Throwable t) {
                // A failure inside work, assertions included, is passed to the test thread, where
                // get() throws it wrapped and it becomes the AssertionError below.
                result.completeExceptionally(t);
            }
        });
        try {
            // Ten seconds covers the wait for one frame; a sketch that stopped drawing makes this
            // fail.
            return result.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("sketch did not run the check", e);
        }
    }

    /**
     * Runnable form of the same path, returning null as an ignored result.
     */
    void onSketch(Runnable work) {
        onSketch(() -> {
            work.run();
            return null;
        });
    }

    void awaitTrue(Supplier<Boolean> condition) {
        // Each check costs at least one frame, since onSketch waits for pre(), so the loop needs
        // no sleep.
        long end = System.currentTimeMillis() + 15000;
        while (!onSketch(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    int frame() {
        return onSketch(() -> sketch.frameCount);
    }

    void awaitFrames(int count) {
        // The target is counted from the frame seen on the sketch thread; for example, frame 40
        // with count 3 waits until frameCount reaches 43.
        int until = frame() + count;
        awaitTrue(() -> sketch.frameCount >= until);
    }

    void key(int action, int key, int keyCode) {
        // Posted events are handled later on the sketch's thread, so callers await the resulting
        // state rather than reading it at once.
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) key, keyCode));
    }

    void pressEnter() {
        // The release follows so the sketch sees a whole keystroke.
        key(KeyEvent.PRESS, PApplet.ENTER, PApplet.ENTER);
        key(KeyEvent.RELEASE, PApplet.ENTER, PApplet.ENTER);
    }

    //Moves every star out of reach, then lays the first one still on the ship
    void layStarOnShip() {
        onSketch(() -> {
            for (StarWarpPer.Star star : sketch.stars) {
                // Far above the screen, so no other star can reach the ship during the test.
                star.yPos = -1000000;
            }
            sketch.stars[0].xPos = sketch.ship.posX;
            // With zero fall speed this star stays ten pixels below the ship's position on every
            // frame.
            sketch.stars[0].yPos = sketch.ship.posY + 10;
            sketch.stars[0].fallSpeed = 0;
        });
    }

    @Test
    void startShowsTitleWithFallingStars() {
        start();
        assertEquals(30, sketch.stars.length);
        assertTrue(onSketch(() -> sketch.gameState == 0 && !sketch.ship.hasShield && !sketch.ship.hasHull));

        float[] before = onSketch(() -> {
            sketch.stars[1].yPos = sketch.height + sketch.stars[1].sSize; //At the bottom edge
            return new float[]{sketch.frameCount, sketch.stars[0].yPos};
        });
        // Runs on a later frame than the task above, so frames is at least 1; for example,
        // fallSpeed 2 over 3 frames must move star 0 by 6.
        float[] after = onSketch(() -> new float[]{sketch.frameCount, sketch.stars[0].yPos, sketch.stars[1].yPos});
        float frames = after[0] - before[0];
        assertEquals(before[1] + sketch.stars[0].fallSpeed * frames, after[1], 0.01);
        //Put back above the top, then fallen for the frames after the first
        assertTrue(after[2] < sketch.stars[1].fallSpeed * (frames - 1));
    }

    @Test
    void enterStartsRoundOnlyWhileShipIsDead() {
        start();
        // Moved off centre so the check below shows that starting a round resets it to 300.
        onSketch(() -> sketch.ship.posX = 100);
        pressEnter();
        awaitTrue(() -> sketch.gameState == 1);
        assertTrue(onSketch(() -> sketch.ship.hasShield && sketch.ship.hasHull && !sketch.ship.isDead));
        assertEquals(300, onSketch(() -> sketch.ship.posX));

        int startTime = onSketch(() -> sketch.startTime);
        // A second Enter while the ship is alive must neither continue nor restart the round.
        pressEnter();
        awaitFrames(3);
        assertTrue(onSketch(() -> sketch.gameState == 1 && !sketch.doGameContinue && sketch.startTime == startTime));
    }

    @Test
    void arrowsSteerWithinTheScreen() {
        start();
        key(KeyEvent.PRESS, PApplet.CODED, PApplet.LEFT);
        awaitTrue(() -> sketch.keys[0]);
        float[] first = onSketch(() -> new float[]{sketch.frameCount, sketch.ship.posX});
        float[] next = onSketch(() -> new float[]{sketch.frameCount, sketch.ship.posX});
        // Left moves the ship by moveRate each frame; for example, moveRate 5 across 2 frames
        // lowers posX by 10.
        assertEquals(first[1] - sketch.moveRate * (next[0] - first[0]), next[1], 0.01);

        // The left clamp is 5% of the width; the later check of 30 means a width of 600, and the
        // right clamp of 570 is 95%.
        awaitTrue(() -> sketch.ship.posX == sketch.width * 0.05f);
        awaitFrames(3);
        assertEquals(30, onSketch(() -> sketch.ship.posX));

        key(KeyEvent.RELEASE, PApplet.CODED, PApplet.LEFT);
        key(KeyEvent.PRESS, PApplet.CODED, PApplet.RIGHT);
        // Placed near the right edge so the clamp is reached in a few frames.
        onSketch(() -> sketch.ship.posX = 560);
        awaitTrue(() -> sketch.ship.posX == sketch.width * 0.95f);
        awaitFrames(3);
        assertEquals(570, onSketch(() -> sketch.ship.posX));
        key(KeyEvent.RELEASE, PApplet.CODED, PApplet.RIGHT);
        // A letter key must not steer, so posX stays at 300.
        key(KeyEvent.PRESS, 'a', 'A');
        awaitTrue(() -> sketch.key == 'a'); //Handled in order, so the release too
        onSketch(() -> sketch.ship.posX = 300);
        awaitFrames(3);
        assertEquals(300, onSketch(() -> sketch.ship.posX));
    }

    @Test
    void firstHitTakesShieldSecondEndsRound() {
        start();
        pressEnter();
        awaitTrue(() -> sketch.gameState == 1);
        layStarOnShip();
        // Five frames falls inside the start immunity, so the shield must survive.
        awaitFrames(5);
        assertTrue(onSketch(() -> sketch.ship.hasShield), "hit counted during immunity");

        awaitTrue(() -> !sketch.ship.hasShield);
        int[] round = onSketch(() -> new int[]{sketch.startTime, sketch.immuneTime, sketch.millis(), sketch.gameState});
        // Read here as the end of an immunity: it must lie at least 4000 ms past startTime and
        // still be ahead of millis() once the shield is gone.
        assertTrue(round[1] >= round[0] + 4000, "shield taken during the first immunity");
        assertTrue(round[1] > round[2], "no new immunity after the shield is taken");
        assertTrue(onSketch(() -> sketch.ship.hasHull && sketch.gameState == 1));

        awaitTrue(() -> sketch.gameState == 2);
        assertTrue(onSketch(() -> sketch.ship.isDead && !sketch.ship.hasHull));
        int best = onSketch(() -> sketch.bestTime);
        // After the first round, bestTime equals the round's length.
        assertEquals(onSketch(() -> sketch.currentTime - sketch.startTime), best);
        // The hull can fall only after immunity ends, so the round lasts at least immuneTime minus
        // startTime, with 1 ms of slack.
        assertTrue(best >= round[1] - round[0] - 1, "hull hit during immunity");
    }

    @Test
    void enterOnEndScreenStartsNewRoundKeepingBestTime() {
        start();
        pressEnter();
        awaitTrue(() -> sketch.gameState == 1);
        layStarOnShip();
        awaitTrue(() -> sketch.gameState == 2);
        int best = onSketch(() -> {
            sketch.ship.posX = 100;
            return sketch.bestTime;
        });

        pressEnter();
        awaitTrue(() -> sketch.gameState == 1);
        assertTrue(onSketch(() -> sketch.ship.hasShield && sketch.ship.hasHull && !sketch.ship.isDead));
        assertEquals(300, onSketch(() -> sketch.ship.posX));
        layStarOnShip();
        onSketch(() -> sketch.immuneTime = 0); //A shorter round: hit at once, then the hull after the immunity
        awaitTrue(() -> sketch.gameState == 2);
        // The second, shorter round must leave the earlier best time in place.
        assertEquals(best, onSketch(() -> sketch.bestTime));
    }

    @Test
    void displayTimeGivesMinutesSecondsMillis() {
        // 5250 ms splits into 0 min, 5 s and 250 ms, with no zero padding, as 125007 giving 2:5:7
        // shows.
        assertEquals("0:5:250", new StarWarpPer().displayTime(5250));
        assertEquals("2:5:7", new StarWarpPer().displayTime(125007));
    }

    @Test
    void musicStartsByFrame120AndAgainOnceEnded() {
        start();
        awaitTrue(() -> sketch.frameCount > 120);
        assertTrue(onSketch(() -> sketch.backMusic.isPlaying()));
        // Waiting for the end and then the restart spans the music file's length.
        awaitTrue(() -> !sketch.backMusic.isPlaying());
        awaitTrue(() -> sketch.backMusic.isPlaying());
    }

    @Test
    void frameTimerRecordsFramesAndPrintsOncePerFrames() {
        start();
        assertEquals(8, sketch.frameTimer.targetFrameTime); //1000 / 120 fps asked for, not the 60 fps measured at setup
        int before = onSketch(() -> {
            sketch.frameTimer.barSegments[0] = -1; //Markers to follow along the bar
            sketch.frameTimer.barSegments[1] = -2;
            return sketch.frameCount;
        });
        float[] after = onSketch(() -> {
            float[] bar = sketch.frameTimer.barSegments;
            int frames = sketch.frameCount - before; //One update a frame
            return new float[]{sketch.frameTimer.calcTime, bar[0], bar[frames], bar[frames + 1]};
        });
        // calcTime enters slot 0 and older entries shift up one slot per frame, so after n frames
        // the markers sit at n and n+1.
        assertArrayEquals(new float[]{after[0], after[0], -1, -2}, after);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush so each printed line reaches the buffer before output is restored.
        System.setOut(new PrintStream(printed, true));
        int from = frame();
        int to;
        try {
            onSketch(() -> {
                sketch.frameTimer.displayConsole(1, "FPS");
                sketch.frameTimer.displayConsole(1, "FPS"); //Same frame: printed already
                // An unknown type must print the error line once.
                sketch.frameTimer.displayConsole(0, "KB");
            });
            awaitFrames(80);
            to = frame();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertEquals(1, count(text, "At: \\d+ fps"));
        assertEquals(1, count(text, "Bad DisplayType, use either MS or FPS"));
        // Took lines are expected once every eight frames, with one either way for where the
        // window starts; for example, 80 frames gives 10, so 9 to 11 pass.
        int perEight = (to - from) / 8;
        int took = count(text, "Took: [\\d.]+ ms");
        assertTrue(took >= perEight - 1 && took <= perEight + 1, took + " lines in " + (to - from) + " frames");
    }

    static int count(String text, String line) {
        // Counts whole lines that match the regex.
        return (int) text.lines().filter(l -> l.matches(line)).count();
    }
}
