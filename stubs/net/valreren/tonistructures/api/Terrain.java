package net.valreren.tonistructures.api;

/** Stand-in for the structure library: what the game tells of its terrain before placing. */
public interface Terrain {
    String biome(int x, int y, int z);

    boolean biomeIs(int x, int y, int z, String biome);

    /** The top solid block's y, or Integer.MIN_VALUE where the column has none. */
    int surface(int x, int z);
}
