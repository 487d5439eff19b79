package net.valreren.tonistructures.api;

/** Stand-in for the structure library: the box a structure fills, its seed and its variant. */
public final class Plan {
    /** Lowest corner. */
    public final int x, y, z;
    public final long seed;
    public final String variant;
    private final int sx, sy, sz;

    private Plan(int x, int y, int z, int sx, int sy, int sz, long seed, String variant) {
        this.x = x; this.y = y; this.z = z; this.sx = sx; this.sy = sy; this.sz = sz;
        this.seed = seed; this.variant = variant;
    }

    /** The sx*sy*sz box centred on x and z with its bottom at y. */
    public static Plan centered(int x, int y, int z, int sx, int sy, int sz, long seed, String variant) {
        return new Plan(x - sx / 2, y, z - sz / 2, sx, sy, sz, seed, variant);
    }

    public int maxX() { return x + sx - 1; }

    public int maxY() { return y + sy - 1; }

    public int maxZ() { return z + sz - 1; }
}
