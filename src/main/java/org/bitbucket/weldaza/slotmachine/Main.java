/*
 * Holds the game's fixed settings and shared state: timing and size constants, the symbol table,
 * the three reels that SlotMachine spins and scores, and every image keyed by name. The static
 * initializer loads each image once from the classpath, and the drawing code looks images up by
 * symbol name or by frame and line names. main only hands over to the JavaFX launch in
 * SlotMachine.
 */
package org.bitbucket.weldaza.slotmachine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

public class Main {
    static final String title = "Slot Machine";
    static final int initial_width = 600;
    static final int initial_height = 400;
    /**
     * Wind-up and wind-down lengths are in milliseconds, because Reel compares them against
     * System.currentTimeMillis.
     */
    static final int wind_up = 1000;
    static final int wind_down = 500;
    static final int roll_back = 250;
    static final int canvas_size = 400;
    /**
     * Speed is in hundredths of a symbol per second, since Reel counts 100 index steps per symbol,
     * so 1500 moves 15 symbols a second.
     */
    static final int max_speed = 1500;
    static final int speed_variable = 250;  // Randomness introduced to max speed
    /**
     * Each count is the number of copies on a reel (1+2+6+6+6+9 = 30 slots), and each payout is
     * credited per winning line. This array must stay declared above reels, because Reel's
     * constructor reads it during static initialization.
     */
    static final Symbol[] symbols = {
            new Symbol("seven", 1, 300),
            new Symbol("bar", 2, 100),
            new Symbol("apple", 6, 15),
            new Symbol("banana", 6, 15),
            new Symbol("cherry", 6, 15),
            new Symbol("melon", 9, 8),
    };
    static final Reel[] reels = { new Reel(), new Reel(),new Reel() };
    static final Map<String, Image> images;

    static {
        Map<String, Image> m = new HashMap<>();
        m.put("background", new Image(loadResource("/background.png")));
        m.put("slots", new Image(loadResource("/slots.png")));
        m.put("seven", new Image(loadResource("/seven.png")));
        m.put("bar", new Image(loadResource("/bar.png")));
        m.put("apple", new Image(loadResource("/apple.png")));
        m.put("banana", new Image(loadResource("/banana.png")));
        m.put("cherry", new Image(loadResource("/cherry.png")));
        m.put("melon", new Image(loadResource("/melon.png")));
        m.put("horizontal1", new Image(loadResource("/horizontal1.png")));
        m.put("horizontal2", new Image(loadResource("/horizontal2.png")));
        m.put("diagonal1", new Image(loadResource("/diagonal1.png")));
        m.put("diagonal2", new Image(loadResource("/diagonal2.png")));
        m.put("diagonal3", new Image(loadResource("/diagonal3.png")));
        m.put("diagonal4", new Image(loadResource("/diagonal4.png")));
        images = Collections.unmodifiableMap(m);
    }

    private static InputStream loadResource(String name) {
        // Reads the whole resource and closes the stream at once, so Image gets an in-memory copy;
        // an IOException is rethrown unchecked and fails class initialization.
        try (InputStream in = Main.class.getResourceAsStream(name)) {
            return new ByteArrayInputStream(in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        SlotMachine.start(args);
    }
}
