package net.valreren.betternetherfortresses;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.valreren.betternetherfortresses.gen.Fortress;
import net.valreren.tonistructures.api.BlockSet;
import net.valreren.tonistructures.api.Grid;
import net.valreren.tonistructures.api.Model;
import net.valreren.tonistructures.api.Palette;
import net.valreren.tonistructures.api.Plan;
import net.valreren.tonistructures.api.Start;
import net.valreren.tonistructures.api.StructureDef;
import net.valreren.tonistructures.api.TONIStructures;
import net.valreren.tonistructures.api.Terrain;
import net.valreren.tonistructures.api.World;

/**
 * Descriptor for the Nether Fortress. Starts follow the vanilla fortress placement of the
 * running version; a start without another start within ROOM chunks gets the full layout,
 * otherwise the "compact" variant.
 */
public final class FortressDef extends StructureDef {

    // Fortress placement constants: cell spacing, separation and salt.
    private static final int SPACING = 27;
    private static final int SEPARATION = 4;
    private static final int SALT = 30084232;
    private static final int ROOM = 10; // minimum chunk distance to any other start for the full layout

    private static final BlockSet VANILLA =
        BlockSet.of("minecraft:nether_bricks", "minecraft:nether_brick_fence",
            "minecraft:nether_brick_stairs", "minecraft:spawner", "minecraft:chest");
    private static final BlockSet BRICKS = BlockSet.of("minecraft:nether_bricks");
    private static final BlockSet SOUL_SAND = BlockSet.of("minecraft:soul_sand");
    private static final BlockSet WART = BlockSet.of("minecraft:nether_wart");
    private static final BlockSet LAVA = BlockSet.of("minecraft:lava", "minecraft:flowing_lava");
    private static final List<String> NETHER = Arrays.asList(
        "minecraft:nether", "minecraft:nether_wastes", "minecraft:soul_sand_valley",
        "minecraft:crimson_forest", "minecraft:warped_forest", "minecraft:basalt_deltas");

    FortressDef() {
        super("betternetherfortresses:fortress");
    }

    private static boolean gridEra() {
        return TONIStructures.isAtLeast("1.13") && !TONIStructures.isAtLeast("1.19");
    }

    @Override
    public String replaces() {
        // In the 1.13 to 1.18 range the mod places its own starts on the grid instead of replacing
        // the vanilla structure.
        return gridEra() ? null : "minecraft:fortress";
    }

    @Override
    public Grid grid() {
        return gridEra() ? new Grid(1, 0, 0) : null;
    }

    @Override
    public String hidesVanilla() {
        return "minecraft:fortress";
    }

    @Override
    public boolean late() {
        return true;
    }

    @Override
    public int reach() {
        return TONIStructures.isAtLeast("1.13") ? 91 : 128;
    }

    @Override
    public Plan plan(Start s, Terrain t) {
        long seed = s.worldSeed;
        int cx = s.chunkX, cz = s.chunkZ;
        if (gridEra()) {
            // Starts match vanilla fortress positions, so a fortress appears only where vanilla
            // would put one.
            if (!isVanillaStart(seed, cx, cz, t)) return null;
            // Only start in nether biomes.
            String b = t.biome(s.blockX(8), 64, s.blockZ(8));
            if (b == null || !NETHER.contains(b)) return null;
        }
        boolean room = roomAround(seed, cx, cz);
        long rnd = s.seedAt(s.blockX(8), s.blockZ(8));
        int span = room ? Fortress.FULL : Fortress.COMPACT;
        // Bits above the lowest nine of the seed pick a base height of 42 to 48.
        int y = 42 + (int) Math.floorMod(rnd >> 9, 7L);
        return Plan.centered(s.blockX(8), y, s.blockZ(8), span, Fortress.H, span, rnd,
            room ? "" : "compact");
    }

    @Override
    public Model build(Plan p) {
        return new Fortress(p.seed, p.variant.isEmpty()).build();
    }

    @Override
    public void place(Plan p, World w) {
        Model m = model(p);
        m.place(w, p.x, p.y, p.z);
        // Lava in unset model cells next to the model's air becomes netherrack.
        int[][] n6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        short nr = Palette.id("minecraft:netherrack");
        // Clamped to both the world's bounds and the plan's box, so only the part of the fortress
        // inside this world area is scanned.
        for (int X = Math.max(w.minX(), p.x); X <= Math.min(w.maxX(), p.maxX()); X++) {
            for (int Z = Math.max(w.minZ(), p.z); Z <= Math.min(w.maxZ(), p.maxZ()); Z++) {
                for (int Y = p.y; Y <= p.maxY(); Y++) {
                    // Only cells the model leaves unset (0) are checked; cells the model sets were
                    // already written by place.
                    if (m.get(X - p.x, Y - p.y, Z - p.z) != 0) continue;
                    for (int[] d : n6) {
                        int mx = X - p.x + d[0], my = Y - p.y + d[1], mz = Z - p.z + d[2];
                        // The first in-bounds neighbour that is model air decides the cell, and
                        // the loop stops there whether or not the world block was lava.
                        if (m.inside(mx, my, mz) && m.get(mx, my, mz) == Palette.AIR) {
                            if (w.is(X, Y, Z, LAVA)) w.set(X, Y, Z, nr);
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void wipeVanilla(Start s, Plan p, World w) {
        // Clears vanilla fortress blocks, wart on soul sand on bricks, and soul sand or lava on bricks.
        int yHi = Math.min(w.maxY(), 125);
        // Stays at least one above the world's lowest layer because the checks read up to two
        // blocks below y.
        int yLo = Math.max(w.minY() + 1, 5);
        // Runs top-down so that wart is tested while the soul sand and bricks under it still
        // stand.
        for (int x = w.minX(); x <= w.maxX(); x++) for (int z = w.minZ(); z <= w.maxZ(); z++)
            for (int y = yHi; y >= yLo; y--) {
                if (w.is(x, y, z, VANILLA)) w.set(x, y, z, Palette.AIR);
                else if (w.is(x, y, z, WART) && w.is(x, y - 1, z, SOUL_SAND)
                    && w.is(x, y - 2, z, BRICKS))
                    w.set(x, y, z, Palette.AIR);
                else if ((w.is(x, y, z, SOUL_SAND) || w.is(x, y, z, LAVA))
                    && w.is(x, y - 1, z, BRICKS))
                    w.set(x, y, z, Palette.AIR);
            }
    }

    // -- placement math --

    /** Does this chunk hold the vanilla fortress start of its region or cell? */
    static boolean isVanillaStart(long seed, int cx, int cz, Terrain t) {
        if (!TONIStructures.isAtLeast("1.16")) {
            int[] r = regionStart(seed, cx >> 4, cz >> 4);
            return r != null && r[0] == cx && r[1] == cz;
        }
        int[] c = cellStart(seed, Math.floorDiv(cx, SPACING), Math.floorDiv(cz, SPACING));
        if (c[0] != cx || c[1] != cz) return false;
        // Between 1.16 and 1.18 the cell roll alone decides: 0 or 1 out of 0..4 gives a fortress.
        if (!TONIStructures.isAtLeast("1.18")) return c[2] < 2;
        // From 1.18 a fresh roll from the chunk's large-feature seed replaces the cell roll.
        if (largeFeature(seed, cx, cz).nextInt(5) < 2) return true;
        if (!TONIStructures.isAtLeast("1.18.2")) return false;
        // From 1.18.2 a basalt deltas start also counts; height 100 when no surface is found.
        int px = cx * 16 + 8, pz = cz * 16 + 8;
        int y = t.surface(px, pz);
        // Integer.MIN_VALUE from surface means no surface, so 100 is used as the height.
        return t.biomeIs(px, y == Integer.MIN_VALUE ? 100 : y, pz, "minecraft:basalt_deltas");
    }

    /** [chunk x, chunk z, roll 0..4] of the start in cell (cellX, cellZ). */
    static int[] cellStart(long seed, int cellX, int cellZ) {
        Random rng = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + SALT);
        // Each axis offset is 0..22 chunks into the 27-chunk cell; for cell 2 that gives chunks 54
        // to 76.
        return new int[] {cellX * SPACING + rng.nextInt(SPACING - SEPARATION),
            cellZ * SPACING + rng.nextInt(SPACING - SEPARATION), rng.nextInt(5)};
    }

    /** Random seeded with the large-feature seed of chunk (x, z). */
    static Random largeFeature(long seed, int x, int z) {
        Random r = new Random(seed);
        r.setSeed(x * r.nextLong() ^ z * r.nextLong() ^ seed);
        return r;
    }

    /** Pre-1.16 start of region (rx, rz) as [chunk x, chunk z], or null if the region has none. */
    static int[] regionStart(long seed, int rx, int rz) {
        // Shift binds tighter than xor, so this is rx ^ (rz << 4) ^ seed.
        Random rng = new Random(rx ^ rz << 4 ^ seed);
        rng.nextInt(); // first value is discarded
        // Only one region in three on average gets a start.
        if (rng.nextInt(3) != 0) return null;
        // Starts land 4..11 chunks into the 16-chunk region; for region 1 that gives chunks 20 to
        // 27.
        return new int[] {(rx << 4) + 4 + rng.nextInt(8),
            (rz << 4) + 4 + rng.nextInt(8)};
    }

    /** Is there no other start closer than ROOM chunks to this chunk? */
    static boolean roomAround(long seed, int cx, int cz) {
        if (!TONIStructures.isAtLeast("1.16")) {
            // Regions are 16 chunks wide, so the 3x3 regions around this one cover every start
            // within ROOM chunks.
            for (int rx = (cx >> 4) - 1; rx <= (cx >> 4) + 1; rx++)
                for (int rz = (cz >> 4) - 1; rz <= (cz >> 4) + 1; rz++) {
                    int[] s = regionStart(seed, rx, rz);
                    // The chunk's own start is skipped; distance is the larger axis gap in chunks.
                    if (s != null && (s[0] != cx || s[1] != cz)
                        && Math.max(Math.abs(s[0] - cx), Math.abs(s[1] - cz)) < ROOM) return false;
                }
            return true;
        }
        // Checks the 3x3 cells around this chunk's cell.
        int cellX = Math.floorDiv(cx, SPACING), cellZ = Math.floorDiv(cz, SPACING);
        // Cells are 27 chunks wide, so any start within ROOM chunks lies in one of these nine
        // cells.
        for (int x2 = cellX - 1; x2 <= cellX + 1; x2++) for (int z2 = cellZ - 1; z2 <= cellZ + 1; z2++) {
            int[] c = cellStart(seed, x2, z2);
            if ((c[0] != cx || c[1] != cz)
                && Math.max(Math.abs(c[0] - cx), Math.abs(c[1] - cz)) < ROOM) return false;
        }
        return true;
    }
}
