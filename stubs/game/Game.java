/*
 * Runs the whole generation in one process from command-line arguments and prints block counts,
 * which Minecraft does not do. Its vanilla fortress is a fixed row of eleven blocks at y 112, laid
 * between the early and late defs, rather than generated fortress pieces.
 */
package game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.valreren.betternetherfortresses.fabric.FabricMod;
import net.valreren.betternetherfortresses.forge.ForgeMod;
import net.valreren.tonistructures.api.BlockSet;
import net.valreren.tonistructures.api.Grid;
import net.valreren.tonistructures.api.Palette;
import net.valreren.tonistructures.api.Plan;
import net.valreren.tonistructures.api.Start;
import net.valreren.tonistructures.api.StructureDef;
import net.valreren.tonistructures.api.TONIStructures;

/**
 * Stand-in for Minecraft's part, and no more: loads the mod through its entry point, hands the
 * registered defs a nether area chunk by chunk, and prints what was placed.
 */
public final class Game {
    private static final String USAGE = "usage: java -cp target/classes game.Game fabric|forge VERSION SEED"
        + " CHUNK_X CHUNK_Z RADIUS [BIOME]";

    private Game() {}

    public static void main(String[] a) {
        long seed;
        int cx, cz, r;
        try {
            if (a.length < 6 || a.length > 7 || !a[0].matches("fabric|forge") || !a[1].matches("\\d+(\\.\\d+)*"))
                throw new IllegalArgumentException();
            seed = Long.parseLong(a[2]);
            cx = Integer.parseInt(a[3]);
            cz = Integer.parseInt(a[4]);
            r = Integer.parseInt(a[5]);
            if (r < 0) throw new IllegalArgumentException();
        } catch (IllegalArgumentException e) {
            System.err.println(USAGE);
            System.exit(2);
            return;
        }
        TONIStructures.setVersion(a[1]);
        if (a[0].equals("fabric")) new FabricMod().onInitialize();
        else new ForgeMod();
        NetherArea area = new NetherArea(cx - r, cz - r, cx + r, cz + r, a.length > 6 ? a[6] : "minecraft:nether_wastes");
        List<int[]> vanilla = null;
        for (boolean late : new boolean[] {false, true}) {
            if (late) vanilla = layVanilla(area, cx, cz);
            for (StructureDef def : TONIStructures.defs())
                if (def.late() == late) generate(def, area, seed, cx, cz, r);
        }
        Map<String, Integer> counts = new TreeMap<>();
        for (int x = area.minX(); x <= area.maxX(); x++) for (int z = area.minZ(); z <= area.maxZ(); z++)
            for (int y = 0; y < NetherArea.HEIGHT; y++) counts.merge(BlockSet.name(area.get(x, y, z)), 1, Integer::sum);
        System.out.println("blocks in the area:");
        counts.forEach((name, n) -> System.out.printf("  %-40s %d%n", name, n));
        List<String> left = new ArrayList<>();
        for (int[] v : vanilla) if (area.get(v[0], v[1], v[2]) == v[3]) left.add(BlockSet.name((short) v[3]));
        System.out.println("vanilla fortress blocks left in chunk (" + cx + ", " + cz + "): " + left.size()
            + " of " + vanilla.size() + (left.isEmpty() ? "" : " " + left));
    }

    /**
     * The game's own small fortress piece at the named chunk. It stands above any fortress box
     * (whose top is at most y 109), so blocks the mod places never pass for vanilla ones left.
     */
    private static List<int[]> layVanilla(NetherArea area, int cx, int cz) {
        List<int[]> laid = new ArrayList<>();
        int x = cx * 16 + 4, z = cz * 16 + 8, y = 112;
        String[] above = {"minecraft:nether_brick_fence", "minecraft:soul_sand", "minecraft:lava",
            "minecraft:chest[facing=north]", "minecraft:spawner"};
        for (int i = 0; i < above.length; i++) {
            lay(area, laid, x + i, y, z, "minecraft:nether_bricks");
            lay(area, laid, x + i, y + 1, z, above[i]);
        }
        lay(area, laid, x + 1, y + 2, z, "minecraft:nether_wart[age=3]");
        return laid;
    }

    private static void lay(NetherArea area, List<int[]> laid, int x, int y, int z, String state) {
        short id = Palette.id(state);
        area.set(x, y, z, id);
        laid.add(new int[] {x, y, z, id});
    }

    /** Plans each start once and, chunk by chunk, wipes then places every plan that covers the chunk. */
    private static void generate(StructureDef def, NetherArea area, long seed, int vcx, int vcz, int r) {
        Map<Long, Plan> plans = new HashMap<>();
        int k = def.reach() / 16;
        Grid g = def.grid();
        boolean replacesVanilla = "minecraft:fortress".equals(def.replaces());
        for (int cx = vcx - r; cx <= vcx + r; cx++) for (int cz = vcz - r; cz <= vcz + r; cz++) {
            NetherArea chunk = area.chunk(cx, cz);
            List<Start> starts = new ArrayList<>();
            List<Plan> covering = new ArrayList<>();
            for (int sx = cx - k; sx <= cx + k; sx++) for (int sz = cz - k; sz <= cz + k; sz++) {
                // A start is the grid's chunk of its cell, or else the vanilla fortress start it replaces.
                boolean start = g != null ? isGridStart(g, seed, sx, sz) : replacesVanilla && sx == vcx && sz == vcz;
                if (!start) continue;
                Start s = new Start(seed, sx, sz);
                long key = (long) sx << 32 ^ (sz & 0xffffffffL);
                if (!plans.containsKey(key)) {
                    Plan p = def.plan(s, area);
                    plans.put(key, p);
                    if (p != null) System.out.printf("%s starts at chunk (%d, %d): %s, box x %d..%d, y %d..%d, z %d..%d%n",
                        def.id, sx, sz, p.variant.isEmpty() ? "full" : p.variant, p.x, p.maxX(), p.y, p.maxY(), p.z, p.maxZ());
                }
                Plan p = plans.get(key);
                if (p != null && p.x <= chunk.maxX() && p.maxX() >= chunk.minX() && p.z <= chunk.maxZ()
                    && p.maxZ() >= chunk.minZ()) { starts.add(s); covering.add(p); }
            }
            if (def.hidesVanilla() != null)
                for (int i = 0; i < covering.size(); i++) def.wipeVanilla(starts.get(i), covering.get(i), chunk);
            for (Plan p : covering) def.place(p, chunk);
        }
    }

    /** Is chunk (x, z) the grid's start chunk of its cell? */
    private static boolean isGridStart(Grid g, long seed, int x, int z) {
        int cellX = Math.floorDiv(x, g.spacing), cellZ = Math.floorDiv(z, g.spacing);
        Random rng = new Random(cellX * 341873128712L + cellZ * 132897987541L + seed + g.salt);
        return x == cellX * g.spacing + rng.nextInt(g.spacing - g.separation)
            && z == cellZ * g.spacing + rng.nextInt(g.spacing - g.separation);
    }
}
