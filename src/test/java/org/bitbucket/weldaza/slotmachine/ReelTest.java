/*
 * Checks that a new reel holds every symbol exactly its count times, that indexes past its size
 * wrap back to the start, and that two reels differ.
 */
package org.bitbucket.weldaza.slotmachine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReelTest {
    @Test
    void eachReelHoldsEverySymbolCountTimesInItsOwnOrderAndWrapsAround() {
        Reel reel = new Reel();
        Map<Symbol, Integer> counts = new HashMap<>();
        for (int i = 0; i < Reel.getSize(); i++) {
            counts.merge(reel.getSymbol(i), 1, Integer::sum);
            assertEquals(reel.getSymbol(i), reel.getSymbol(i + Reel.getSize()));
        }
        for (Symbol s : Main.symbols)
            assertEquals(s.count, counts.get(s), s.name);
        // Two fresh reels must print differently, so reels cannot all share one fixed symbol
        // order.
        assertNotEquals(reel.toString(), new Reel().toString());
    }
}
