package net.valreren.tonistructures.api;

/** Stand-in for the structure library: a chunk that may start a structure, made by the game. */
public final class Start {
    public final long worldSeed;
    public final int chunkX, chunkZ;

    public Start(long worldSeed, int chunkX, int chunkZ) {
        this.worldSeed = worldSeed; this.chunkX = chunkX; this.chunkZ = chunkZ;
    }

    public int blockX(int o) { return chunkX * 16 + o; }

    public int blockZ(int o) { return chunkZ * 16 + o; }

    /** A seed mixed from the world seed and a block position; same inputs, same seed. */
    public long seedAt(int x, int z) {
        long h = worldSeed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ h >>> 31) * 0xBF58476D1CE4E5B9L;
        return h ^ h >>> 29;
    }
}
