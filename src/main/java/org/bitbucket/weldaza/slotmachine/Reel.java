/*
 * One reel: a shuffled strip of symbols whose position is index, counted in hundredths of a
 * symbol. start and stop only switch state and set a deadline. update, called each frame, eases
 * velocity toward max or zero, advances index by the elapsed time and reports whether the reel
 * still moves. getSymbol and getOffset tell scoring and drawing which symbols show and how far the
 * strip has slid.
 */
package org.bitbucket.weldaza.slotmachine;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class Reel {
    private enum State { OFF, WIND_UP, RUNNING, WIND_DOWN }

    private static int size = -1;
    private final Symbol[] array;
    private long velocity;
    private long next_time;
    private long max;
    private long index;
    private long last_time;
    private State state;

    public Reel() {
        array = new Symbol[getSize()];
        // Repeats each symbol count times, then shuffles the strip in place, so every reel holds
        // the same mix in its own order.
        int ai = 0;
        for (Symbol s : Main.symbols) {
            int c = 0;
            while (ai < array.length && c < s.count) {
                array[ai++] = s;
                c++;
            }
        }
        Random r = ThreadLocalRandom.current();
        for (int i = array.length - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            Symbol t = array[j];
            array[j] = array[i];
            array[i] = t;
        }
        // Top speed varies per reel: 1500 plus -250 to 249, which gives 1250 to 1749.
        max = Main.max_speed +
                (r.nextInt(2 * Main.speed_variable) - Main.speed_variable);
        index = 0;
        velocity = 0;
        last_time = System.currentTimeMillis();
        state = State.OFF;
    }

    public void start() {
        if (state != State.OFF)
            return;

        // Deadlines count from last_time, the time of the previous update, not from now.
        next_time = last_time + Main.wind_up;
        state = State.WIND_UP;
    }

    public boolean stop() {
        if (state != State.RUNNING)
            return false;

        next_time = last_time + Main.wind_down;
        state = State.WIND_DOWN;

        return true;
    }

    public boolean update() {
        long current_time = System.currentTimeMillis();
        double time_delta = (current_time - last_time) / 1000.0;
        switch (state) {
            default:
            case RUNNING:
                break;
            case WIND_UP:
                if (current_time >= next_time) {
                    state = State.RUNNING;
                    velocity = max;
                } else
                    velocity = Math.round(max * sigmoid(next_time - current_time, Main.wind_up));
                break;
            case WIND_DOWN:
                if (current_time >= next_time) {
                    state = State.OFF;
                    velocity = 0;
                } else
                    velocity = Math.round(max -
                            max * sigmoid(next_time - current_time, Main.wind_down));
                break;
        }
        index += (long) (time_delta * velocity);
        int extra = (int) (index % 100);
        // Correct approximation errors when stopped
        if (velocity == 0 && extra != 0) {
            // Halves the leftover offset each frame so a stopped reel eases onto a symbol: an
            // offset of 40 becomes 20, 10, 5, 2, 1 and then 0.
            index = index - extra + (extra / 2);
        }
        last_time = current_time;

        // Keeps returning true while a stopped reel is still settling, so the caller waits until
        // the reel is both OFF and aligned. extra is measured before the correction, so the frame
        // that reaches 0 still returns true.
        return state != State.OFF || extra != 0;
    }

    /**
     * Rises from near 0 just under duration to 1 at zero time left, e.g. half the time left gives
     * 0.5 and a quarter left gives 0.9.
     */
    private double sigmoid(long time_left, long duration) {
        if (time_left < 0)
            return 0;
        else if (time_left >= duration)
            return 1;
        double s = 1 - ((double) time_left / duration);

        double d = ((1 - s) / s);

        return 1 / (1 + (d * d));
    }

    public Symbol getSymbol(int i) {
        return array[getIndex(i)];
    }

    private int getIndex(int i) {
        // Wraps into 0..size-1 even for a negative sum; size is already set because the
        // constructor calls getSize.
        return (int) ((((index / 100) + i) % size + size) % size);
    }

    public double getOffset() { return (index % 100) / 100.0; }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(index);
        sb.append(':');

        for (Symbol s : array) {
            sb.append(' ');
            sb.append(s.name);
        }

        return sb.toString();
    }

    /**
     * Sums the counts once and caches the total; -1 marks it as not yet computed.
     */
    public static int getSize() {
        if (size != -1)
            return size;

        int total = 0;
        for (Symbol s : Main.symbols) {
            total += s.count;
        }
        size = total;

        return size;
    }
}
