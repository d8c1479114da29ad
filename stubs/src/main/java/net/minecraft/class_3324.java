// Stand-in for Minecraft's PlayerManager (intermediary class_3324); not the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_3324 {
    private final List<class_3222> players = new ArrayList<>();

    /** getPlayerList: the players online. */
    public List<class_3222> method_14571() {
        return players;
    }
}
