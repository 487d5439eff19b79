/*
 * Forge builds this class for the mod named by MOD_ID, and its constructor registers the fortress
 * structure.
 */
package net.valreren.betternetherfortresses.forge;

import net.minecraftforge.fml.common.Mod;
import net.valreren.betternetherfortresses.BetterNetherFortresses;

/** Forge entry point. */
@Mod(BetterNetherFortresses.MOD_ID)
public final class ForgeMod {
    public ForgeMod() {
        BetterNetherFortresses.register();
    }
}
