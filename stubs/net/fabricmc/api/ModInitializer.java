package net.fabricmc.api;

/** Stand-in for Fabric's loader API: the loader calls onInitialize() on a mod's main entry point. */
public interface ModInitializer {
    void onInitialize();
}
