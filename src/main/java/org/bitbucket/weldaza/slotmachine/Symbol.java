/*
 * One reel symbol: its image key, its copies per reel and the credits paid per winning line.
 */
package org.bitbucket.weldaza.slotmachine;

public class Symbol {
    public final String name;
    public final int count;
    public final int payout;

    public Symbol(String name, int count, int payout) {
        this.name = name;
        this.count = count;
        this.payout = payout;
    }
}
