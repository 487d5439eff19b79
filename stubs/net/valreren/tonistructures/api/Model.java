package net.valreren.tonistructures.api;

/**
 * Stand-in for the structure library: a box of palette ids, 0 for a cell left unset, and an
 * optional foundation laid under it when it is placed.
 */
public final class Model {
    private static final BlockSet OPEN = BlockSet.of("minecraft:air");
    private static final BlockSet OPEN_OR_FLUID = BlockSet.of("minecraft:air", "minecraft:lava",
        "minecraft:flowing_lava", "minecraft:water", "minecraft:flowing_water");
    private final int sx, sy, sz;
    private final short[] cells;
    private short base;
    private int depth;
    private boolean solidOnly;
    private BlockSet through = OPEN;

    public Model(int sx, int sy, int sz) {
        this.sx = sx; this.sy = sy; this.sz = sz;
        this.cells = new short[sx * sy * sz];
    }

    public boolean inside(int x, int y, int z) {
        return x >= 0 && x < sx && y >= 0 && y < sy && z >= 0 && z < sz;
    }

    public short get(int x, int y, int z) { return cells[index(x, y, z)]; }

    public void set(int x, int y, int z, int id) { cells[index(x, y, z)] = (short) id; }

    public void chest(int x, int y, int z, String facing, String lootTable) {
        set(x, y, z, Palette.id("minecraft:chest[facing=" + facing + "]{LootTable:\"" + lootTable + "\"}"));
    }

    public void spawner(int x, int y, int z, String entity) {
        set(x, y, z, Palette.id("minecraft:spawner{SpawnData:{entity:{id:\"" + entity + "\"}}}"));
    }

    /**
     * Under each bottom cell (each set, non-air one when solidOnly), place fills block downward
     * for at most depth blocks through air, and through lava and water when fluids.
     */
    public void foundation(int block, int depth, boolean solidOnly, boolean fluids) {
        this.base = (short) block; this.depth = depth; this.solidOnly = solidOnly;
        this.through = fluids ? OPEN_OR_FLUID : OPEN;
    }

    /** Writes every set cell with its lowest corner at (x, y, z), then the foundation, inside w's bounds. */
    public void place(World w, int x, int y, int z) {
        for (int X = Math.max(w.minX(), x); X <= Math.min(w.maxX(), x + sx - 1); X++)
            for (int Z = Math.max(w.minZ(), z); Z <= Math.min(w.maxZ(), z + sz - 1); Z++) {
                for (int Y = Math.max(w.minY(), y); Y <= Math.min(w.maxY(), y + sy - 1); Y++) {
                    short b = get(X - x, Y - y, Z - z);
                    if (b != 0) w.set(X, Y, Z, b);
                }
                short bottom = get(X - x, 0, Z - z);
                if (solidOnly && (bottom == 0 || bottom == Palette.AIR)) continue;
                for (int Y = y - 1; Y >= Math.max(y - depth, w.minY()) && Y <= w.maxY()
                    && w.is(X, Y, Z, through); Y--) w.set(X, Y, Z, base);
            }
    }

    private int index(int x, int y, int z) {
        if (!inside(x, y, z)) throw new IndexOutOfBoundsException(x + "," + y + "," + z);
        return (x * sz + z) * sy + y;
    }
}
