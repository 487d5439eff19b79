package net.valreren.tonistructures.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the structure library: block states as short ids. 0 is a cell a model leaves
 * unset, never a block. A state may list fallbacks "a|b|c"; it is kept as given and the game
 * places the first one.
 */
public final class Palette {
    /** Model air: a cell that the structure clears. */
    public static final short AIR = 1;
    private static final List<String> STATES = new ArrayList<>(List.of("", "minecraft:air"));
    private static final Map<String, Short> IDS = new HashMap<>(Map.of("minecraft:air", AIR));

    private Palette() {}

    /** One id per distinct state string, stable for the run. */
    public static synchronized short id(String state) {
        return IDS.computeIfAbsent(state, s -> { STATES.add(s); return (short) (STATES.size() - 1); });
    }

    /** The state string of an id, for the game. */
    public static synchronized String state(short id) {
        return STATES.get(id);
    }
}
