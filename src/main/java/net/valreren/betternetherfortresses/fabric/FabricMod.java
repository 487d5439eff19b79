/*
 * Fabric loader entry point that, on startup, delegates to BetterNetherFortresses registration.
 */
package net.valreren.betternetherfortresses.fabric;

import net.fabricmc.api.ModInitializer;
import net.valreren.betternetherfortresses.BetterNetherFortresses;

public final class FabricMod implements ModInitializer {
    @Override
    public void onInitialize() {
        BetterNetherFortresses.register();
    }
}
