/*
 * Exercises the slot machine window on the JavaFX thread: it presses buttons by their text, reads
 * numbers from the labels, and reaches private fields of the machine and the shared reels by
 * reflection. Before each test the shared reels are refilled and a new machine is started on a new
 * stage. After each test that stage is closed and the recorded errors are checked. Every read or
 * change of the UI goes through fx, and waits for animation poll through waitUntil.
 */
package org.bitbucket.weldaza.slotmachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives a real SlotMachine on a real Stage through its own buttons and labels. Its timer keeps
 * updating and drawing the shared Main.reels, so any error it throws fails the test.
 */
class SlotMachineTest {
    /**
     * Collects uncaught exceptions from the FX thread. It is static and never cleared, so one
     * error fails this test and every later one.
     */
    private static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private SlotMachine machine;
    private Stage stage;

    @BeforeAll
    static void startPlatform() {
        // The handler is installed from inside startup, so it sits on the FX thread itself and
        // catches errors thrown by the machine's timer.
        Platform.startup(() -> Thread.currentThread()
                .setUncaughtExceptionHandler((thread, e) -> errors.add(e)));
        // Without this, closing each test's only stage could end the platform, and the next test
        // could not open another.
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void open() throws Exception {
        // Each reel holds one other symbol, so no line can win unless a test fills them anew.
        fill(Main.symbols[2], Main.symbols[3], Main.symbols[4]);
        machine = new SlotMachine();
        stage = fx(() -> {
            Stage s = new Stage();
            machine.start(s);
            return s;
        });
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> { stage.close(); return null; });
        // Checked after the stage is closed, so errors from this test's last frames are counted.
        assertEquals(List.of(), errors);
    }

    @Test
    void startOpensTheWindowWithCreditsAndBet() throws Exception {
        assertEquals("Slot Machine", stage.getTitle());
        assertEquals(600, stage.getScene().getWidth());
        assertEquals(400, stage.getScene().getHeight());
        assertEquals(100, shown("Credits: "));
        assertEquals(1, shown("Bet: "));
        // Reels are drawn by each symbol's name, and drawImage skips a missing image silently.
        for (Symbol s : Main.symbols)
            assertTrue(Main.images.containsKey(s.name), s.name);
        // The timer runs: it turns the background's hue.
        waitUntil(() -> !stage.getScene().getFill().equals(Color.hsb(0, 0.5, 1.0)));
    }

    @Test
    void betStaysFromOneToThreeWithinCreditsAndHoldsWhileSpinning() throws Exception {
        // A bet of 1 does not go lower. Three presses of + from 1 stop at 3.
        press("-");
        assertEquals(1, shown("Bet: "));
        press("+");
        press("+");
        press("+");
        assertEquals(3, shown("Bet: "));
        press("-");
        assertEquals(2, shown("Bet: "));

        press("Start");
        // While the reels spin, + and - leave the bet at 2.
        press("+");
        assertEquals(2, shown("Bet: "));
        press("-");
        assertEquals(2, shown("Bet: "));
        stopAll();

        fx(() -> { credits().set(2); return null; });
        // With 2 credits, the bet of 2 cannot rise to 3.
        press("+");
        assertEquals(2, shown("Bet: "));
    }

    @Test
    void startTakesTheBetSpinsOnceAndTheBetIsClippedAfter() throws Exception {
        // 4 credits and a bet of 3: Start leaves 1 credit, and the second Start during the spin
        // takes nothing.
        fx(() -> { credits().set(4); return null; });
        press("+");
        press("+");
        press("Start");
        assertEquals(1, shown("Credits: "));
        assertEquals(3, shown("Bet: "));
        press("Start");
        assertEquals(1, shown("Credits: "));
        stopAll();
        // After the spin the bet of 3 is cut to the 1 credit left. The next round cuts it to 0,
        // and Start with a bet of 0 leaves every reel OFF.
        assertEquals(1, shown("Bet: "));

        press("Start");
        assertEquals(0, shown("Credits: "));
        stopAll();
        assertEquals(0, shown("Bet: "));
        press("Start");
        assertEquals(List.of("OFF", "OFF", "OFF"), fx(SlotMachineTest::states));
    }

    @Test
    void stopStopsOnlyTheLeftmostRunningReelAndItSettlesOnASymbol() throws Exception {
        press("Start");
        // Stop during wind-up is ignored, so stopping has to wait for RUNNING.
        press("Stop");
        assertEquals(List.of("WIND_UP", "WIND_UP", "WIND_UP"), fx(SlotMachineTest::states));
        waitUntil(() -> states().equals(List.of("RUNNING", "RUNNING", "RUNNING")));
        press("Stop");
        assertEquals(List.of("WIND_DOWN", "RUNNING", "RUNNING"), fx(SlotMachineTest::states));
        // A stopped reel counts as settled only once it is OFF and its offset is back to 0.
        waitUntil(() -> states().get(0).equals("OFF") && Main.reels[0].getOffset() == 0);
        press("Stop");
        press("Stop");
        assertEquals(List.of("OFF", "WIND_DOWN", "WIND_DOWN"), fx(SlotMachineTest::states));
        // Run after the machine's own update in each frame: it spins until the last reel has
        // settled exactly on a symbol.
        List<Double> offsets = new CopyOnWriteArrayList<>();
        AnimationTimer watch = new AnimationTimer() {
            public void handle(long now) {
                if (!spinning()) {
                    for (Reel r : Main.reels)
                        offsets.add(r.getOffset());
                    stop();
                }
            }
        };
        fx(() -> { watch.start(); return null; });
        waitUntil(() -> !offsets.isEmpty());
        // Only the first frame where spinning is false is recorded, and then every offset must be
        // exactly 0.
        assertEquals(List.of(0.0, 0.0, 0.0), offsets);
    }

    @Test
    void linesThatTheBetCoversPayOneCreditAFrame() throws Exception {
        Symbol melon = Main.symbols[5];
        // Every reel then shows only melons, so every line wins.
        fill(melon, melon, melon);
        press("Start");
        stopAll();
        // payout is paid out over frames and counts down to 0. A bet of 1 covers one line: 100 - 1
        // + melon.payout.
        waitUntil(() -> (int) field(machine, "payout") == 0);
        int credits = 100 - 1 + melon.payout;
        assertEquals(credits, shown("Credits: "));

        press("+");
        press("+");
        press("Start");
        stopAll();
        // All five lines pay, counted in over many frames.
        credits += -3 + 5 * melon.payout;
        // Right after the stop, not all of the win has been counted in yet.
        assertTrue(shown("Credits: ") < credits);
        waitUntil(() -> (int) field(machine, "payout") == 0);
        assertEquals(credits, shown("Credits: "));

        // A bet of all the credits left still plays and scores all its lines.
        fx(() -> { credits().set(3); return null; });
        press("Start");
        stopAll();
        waitUntil(() -> (int) field(machine, "payout") == 0);
        assertEquals(5 * melon.payout, shown("Credits: "));
        // The winnings are well above 3, so the bet is not cut after this spin.
        assertEquals(3, shown("Bet: "));
    }

    @Test
    void canvasScalesToTheSmallerSideOfItsPanel() throws Exception {
        // The centre of the root BorderPane is a StackPane, and its first child is the drawn
        // canvas.
        StackPane panel = (StackPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
        Canvas canvas = (Canvas) panel.getChildren().get(0);
        fx(() -> {
            assertTrue(panel.getHeight() < panel.getWidth());
            // In the 600 by 400 scene the panel is wider than it is high, so the scale is its
            // height over 400.
            assertEquals(panel.getHeight() / 400, canvas.getScaleX());
            stage.setWidth(500);
            stage.setHeight(900);
            return null;
        });
        // The window resizes on a later pulse, so the test polls until the panel has grown before
        // checking the scale.
        waitUntil(() -> panel.getHeight() > 800);
        fx(() -> {
            assertTrue(panel.getWidth() < panel.getHeight());
            assertEquals(panel.getWidth() / 400, canvas.getScaleX());
            assertEquals(panel.getWidth() / 400, canvas.getScaleY());
            return null;
        });
    }

    /** Waits until all reels run, presses Stop once for each and waits until they settle. */
    private void stopAll() throws Exception {
        // Stop is ignored during wind-up, so all reels must be RUNNING first. Each press of Stop
        // then stops the leftmost running reel.
        waitUntil(() -> states().equals(List.of("RUNNING", "RUNNING", "RUNNING")));
        for (int i = 0; i < 3; i++)
            press("Stop");
        waitUntil(() -> !spinning());
    }

    private void press(String text) throws Exception {
        fx(() -> {
            // Fires every button whose text matches exactly. Pressing a disabled button may do
            // nothing, which the bet tests rely on.
            for (Node n : stage.getScene().getRoot().lookupAll(".button"))
                if (((Button) n).getText().equals(text))
                    ((Button) n).fire();
            return null;
        });
    }

    /** The number in the label beside the one that reads caption. */
    private int shown(String caption) throws Exception {
        // Finds the label whose text equals caption and parses the second child of the same HBox.
        // It throws an AssertionError if no label matches.
        return fx(() -> {
            for (Node n : stage.getScene().getRoot().lookupAll(".label"))
                if (caption.equals(((Label) n).getText()))
                    return Integer.parseInt(
                            ((Label) ((HBox) n.getParent()).getChildren().get(1)).getText());
            throw new AssertionError("no label " + caption);
        });
    }

    private IntegerProperty credits() {
        return (IntegerProperty) field(machine, "credits");
    }

    private boolean spinning() {
        return (boolean) field(machine, "spinning");
    }

    /**
     * Reads each reel's private state in reel order and compares it by its string form.
     */
    private static List<String> states() {
        List<String> states = new ArrayList<>();
        for (Reel r : Main.reels)
            states.add(field(r, "state").toString());
        return states;
    }

    private static void fill(Symbol... perReel) throws Exception {
        // Runs on the FX thread so that the timer never draws a reel while its array is half
        // filled.
        fx(() -> {
            for (int i = 0; i < 3; i++)
                Arrays.fill((Symbol[]) field(Main.reels[i], "array"), perReel[i]);
            return null;
        });
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not at inherited
            // fields. Any reflection failure becomes an AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        Platform.runLater(f);
        // Blocks for up to 5 seconds. An exception thrown by the task comes back wrapped by get,
        // and a timeout throws.
        return f.get(5, TimeUnit.SECONDS);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Checks the condition on the FX thread every 20 ms, and fails with "timed out" after 10
        // seconds.
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }
}
