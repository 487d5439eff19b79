/*
 * Registers one new FortressDef with TONIStructures each time register() runs, and MOD_ID also
 * names the Forge mod.
 */
package net.valreren.betternetherfortresses;

import net.valreren.tonistructures.api.TONIStructures;

/** Registers the Fortress structure with TONI Structures. */
public final class BetterNetherFortresses {
    public static final String MOD_ID = "betternetherfortresses";

    private BetterNetherFortresses() {}

    public static void register() {
        TONIStructures.register(new FortressDef());
    }
}
