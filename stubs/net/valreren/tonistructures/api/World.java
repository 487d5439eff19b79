package net.valreren.tonistructures.api;

/** Stand-in for the structure library: an area of the game's blocks, bounds inclusive. */
public interface World {
    int minX();
    int maxX();
    int minY();
    int maxY();
    int minZ();
    int maxZ();

    boolean is(int x, int y, int z, BlockSet blocks);

    void set(int x, int y, int z, short id);
}
