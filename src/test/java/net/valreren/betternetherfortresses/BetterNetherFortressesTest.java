package net.valreren.betternetherfortresses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import game.NetherArea;
import net.valreren.betternetherfortresses.fabric.FabricMod;
import net.valreren.betternetherfortresses.forge.ForgeMod;
import net.valreren.tonistructures.api.Model;
import net.valreren.tonistructures.api.Palette;
import net.valreren.tonistructures.api.Plan;
import net.valreren.tonistructures.api.Start;
import net.valreren.tonistructures.api.StructureDef;
import net.valreren.tonistructures.api.TONIStructures;

/** The mod as the game joins it: entry point, registered def, and the stand-in nether area. */
class BetterNetherFortressesTest {
    /**
     * Every start and plan here uses this world seed, and the chunks named in the tests are starts
     * only for it.
     */
    static final long SEED = 42;
    static final String NETHER = "minecraft:nether_wastes", DELTAS = "minecraft:basalt_deltas";
    /**
     * The six face neighbours of a cell, used to tell whether an unset cell touches model air.
     */
    static final int[][] N6 = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};

    /** Starts the game at a version and loads the mod through Fabric; returns the def it registered. */
    static StructureDef load(String version) {
        // The version is one static value, so setting it here changes what isAtLeast answers for
        // every def registered so far.
        TONIStructures.setVersion(version);
        new FabricMod().onInitialize();
        List<StructureDef> defs = TONIStructures.defs();
        // The registry keeps every def from earlier loads and tests, so the one just registered is
        // the last.
        return defs.get(defs.size() - 1);
    }

    static Plan plan(StructureDef def, int cx, int cz, String biome) {
        // The terrain plan() sees is only the start's own chunk, all in the one biome passed.
        return def.plan(new Start(SEED, cx, cz), new NetherArea(cx, cz, cx, cz, biome));
    }

    static void assertLayout(Plan p, boolean full) {
        // Sizes count both end blocks: a full box from x spans x..x + 166 and a compact one x..x +
        // 104.
        int span = full ? 167 : 105;
        assertEquals(full ? "" : "compact", p.variant);
        assertEquals(span, p.maxX() - p.x + 1);
        assertEquals(span, p.maxZ() - p.z + 1);
        assertEquals(62, p.maxY() - p.y + 1);
        assertTrue(p.y >= 42 && p.y <= 48, "base y " + p.y);
    }

    /**
     * Palette ids are issued on first use and stay fixed for the run, so ids made here compare
     * directly with those in models and the area.
     */
    static short id(String state) { return Palette.id(state); }

    // -- loading --

    @Test
    void eachLoaderRegistersOneFortress() {
        // Other tests in the same run may already have registered defs, so only the two added here
        // are checked.
        int n = TONIStructures.defs().size();
        new FabricMod().onInitialize();
        // Nothing is called on ForgeMod, so constructing it must be what registers its def.
        new ForgeMod();
        List<StructureDef> defs = TONIStructures.defs();
        assertEquals(n + 2, defs.size());
        assertEquals("betternetherfortresses:fortress", defs.get(n).id);
        assertEquals("betternetherfortresses:fortress", defs.get(n + 1).id);
    }

    // -- placement by version; starts pinned from one scan with seed 42 --

    @Test
    void before113AndFrom119ItReplacesVanillaAndPlansAnyStart() {
        // At these versions the def takes over vanilla fortress starts instead of having a grid,
        // and it plans even in a plains biome.
        for (String v : List.of("1.12.2", "1.20.1")) {
            StructureDef def = load(v);
            assertEquals("minecraft:fortress", def.replaces());
            assertNull(def.grid());
            assertNotNull(plan(def, 7, -3, "minecraft:plains"));
        }
        // Which chunk gets which layout depends on the version: at 1.12.2 chunk (-1, 0) is full
        // and (0, 0) compact, while at 1.20.1 (0, 0) is full and (1, 0) compact.
        assertLayout(plan(load("1.12.2"), -1, 0, NETHER), true);
        assertLayout(plan(load("1.12.2"), 0, 0, NETHER), false);
        assertLayout(plan(load("1.20.1"), 0, 0, NETHER), true);
        assertLayout(plan(load("1.20.1"), 1, 0, NETHER), false);
    }

    @Test
    void from113To118ItPlansOnlyAtVanillaStartsInNetherBiomes() {
        // Each row is a version and a chunk that is a start on that version's grid for seed 42.
        Object[][] starts = {{"1.14.4", -8, -11}, {"1.16.5", -5, 12}, {"1.18.1", 0, 0}};
        for (Object[] s : starts) {
            StructureDef def = load((String) s[0]);
            int cx = (Integer) s[1], cz = (Integer) s[2];
            assertNull(def.replaces());
            assertNotNull(def.grid());
            assertLayout(plan(def, cx, cz, NETHER), true);
            // The next chunk east, in the same biome, is not a start, so no plan comes back.
            assertNull(plan(def, cx + 1, cz, NETHER), "beside the start in " + s[0]);
            assertNull(plan(def, cx, cz, "minecraft:plains"), "outside the nether in " + s[0]);
        }
        assertLayout(plan(load("1.14.4"), 9, -5, NETHER), false);
    }

    @Test
    void from1182ABasaltDeltasStartCountsWhereThe118RollFails() {
        // Chunk (-25, -43) plans only from 1.18.2 and only in basalt deltas: deltas give null at
        // 1.18.1, and nether wastes give null at 1.18.2.
        assertNull(plan(load("1.18.1"), -25, -43, DELTAS));
        assertNull(plan(load("1.18.2"), -25, -43, NETHER));
        assertLayout(plan(load("1.18.2"), -25, -43, DELTAS), true);
    }

    // -- building --

    @Test
    void theSameSeedBuildsTheSameModelWithChestsAndSpawners() {
        StructureDef def = load("1.20.1");
        for (int cx = 0; cx <= 1; cx++) { // chunk (0, 0) gets the full layout, (1, 0) the compact one
            Plan p = plan(def, cx, 0, NETHER);
            // Two builds of one plan must match cell by cell.
            Model a = def.build(p), b = def.build(p);
            int size = p.variant.isEmpty() ? 167 : 105, chests = 0, spawners = 0, fences = 0;
            // The model is exactly size by 62 by size: its far corner is inside, and one step past
            // a face is not.
            assertTrue(a.inside(size - 1, 61, size - 1));
            assertFalse(a.inside(size, 0, 0) || a.inside(0, 62, 0) || a.inside(0, 0, size));
            for (int x = 0; x < size; x++) for (int y = 0; y < 62; y++) for (int z = 0; z < size; z++) {
                assertEquals(a.get(x, y, z), b.get(x, y, z));
                String state = Palette.state(a.get(x, y, z));
                if (state.startsWith("minecraft:chest")) chests++;
                if (state.startsWith("minecraft:spawner")) spawners++;
                // The citadel's floor, upper floor and roof cover the whole ring between its walls.
                int ring = Math.max(Math.abs(x - size / 2), Math.abs(z - size / 2));
                if ((y == 14 || y == 21 || y == 28) && ring >= 13 && ring <= 23)
                    assertTrue(a.get(x, y, z) > Palette.AIR, "hole at " + x + ", " + y + ", " + z);
                // A fence joined east to a fence has that fence joined west to it.
                if (state.startsWith("minecraft:nether_brick_fence[") && x + 1 < size
                    && Palette.state(a.get(x + 1, y, z)).startsWith("minecraft:nether_brick_fence[")) {
                    // Pairs are counted so that the last assertion proves at least one pair was
                    // compared.
                    fences++;
                    assertEquals(state.contains("east=true"), Palette.state(a.get(x + 1, y, z)).contains("west=true"));
                }
            }
            assertTrue(chests > 0 && spawners > 0 && fences > 0, chests + " chests, " + spawners + " spawners");
        }
    }

    @Test
    void everyChestsLootTableAndTheFabricEntryPointShipWithTheMod() throws IOException {
        StructureDef def = load("1.20.1");
        Set<String> tables = new TreeSet<>();
        // This captures the namespace and path from a chest's LootTable data; "ns:path" maps to
        // the resource /data/ns/loot_tables/path.json.
        Pattern loot = Pattern.compile("LootTable:\"([^:\"]+):([^\"]+)\"");
        for (int cx = 0; cx <= 1; cx++) {
            Plan p = plan(def, cx, 0, NETHER);
            Model m = def.build(p);
            int size = p.maxX() - p.x + 1;
            for (int x = 0; x < size; x++) for (int y = 0; y < 62; y++) for (int z = 0; z < size; z++) {
                Matcher t = loot.matcher(Palette.state(m.get(x, y, z)));
                if (t.find()) tables.add("/data/" + t.group(1) + "/loot_tables/" + t.group(2) + ".json");
            }
        }
        // The TreeSet drops repeats, so this counts distinct tables over the full and compact
        // layouts together, sorted for the failure message.
        assertEquals(7, tables.size(), tables.toString());
        for (String t : tables) assertNotNull(getClass().getResource(t), t);
        try (InputStream in = getClass().getResourceAsStream("/fabric.mod.json")) {
            // Only the first string of the "main" entrypoint array in fabric.mod.json is read and
            // checked.
            Matcher main = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"")
                .matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertTrue(main.find());
            assertEquals(FabricMod.class.getName(), main.group(1));
        }
    }

    // -- placing --

    @Test
    void placedChunkByChunkTheFortressStandsWhereItsPlanPutsIt() {
        StructureDef def = load("1.20.1");
        // Chunk (1, 0) at 1.20.1 gets the 105-block compact layout, whose box spans at least seven
        // chunks on each axis.
        Plan p = plan(def, 1, 0, NETHER);
        Model m = def.build(p);
        // floorDiv puts negative block coordinates in the right chunk: x -1 is in chunk -1, where
        // x / 16 would give 0.
        int cx0 = Math.floorDiv(p.x, 16), cz0 = Math.floorDiv(p.z, 16);
        int cx1 = Math.floorDiv(p.maxX(), 16), cz1 = Math.floorDiv(p.maxZ(), 16);
        NetherArea area = new NetherArea(cx0, cz0, cx1, cz1, NETHER);
        short lava = id("minecraft:lava");
        // Lava in one unset cell beside the model's air and in one with no air around it.
        int[] besideAir = null, apart = null;
        // The scan stays one cell inside the model, so every N6 neighbour is in bounds.
        for (int x = 1; x < 104 && (besideAir == null || apart == null); x++)
            for (int y = 1; y < 61; y++) for (int z = 1; z < 104; z++) {
                if (m.get(x, y, z) != 0) continue;
                boolean air = false;
                for (int[] d : N6) air |= m.get(x + d[0], y + d[1], z + d[2]) == Palette.AIR;
                if (air && besideAir == null) besideAir = new int[] {p.x + x, p.y + y, p.z + z};
                if (!air && apart == null) apart = new int[] {p.x + x, p.y + y, p.z + z};
            }
        // If either kind of cell was not found, these lines throw.
        area.set(besideAir[0], besideAir[1], besideAir[2], lava);
        area.set(apart[0], apart[1], apart[2], lava);

        // Placing only the first chunk between two snapshots shows that place() writes nowhere
        // outside the chunk it is given.
        short[] before = snapshot(area);
        def.place(p, area.chunk(cx0, cz0));
        short[] after = snapshot(area);
        int i = 0;
        // This walks in snapshot()'s order, x then z then y, so i indexes the same block in both
        // arrays; x >> 4 matches floorDiv(x, 16) for negatives too.
        for (int x = area.minX(); x <= area.maxX(); x++) for (int z = area.minZ(); z <= area.maxZ(); z++)
            for (int y = 0; y < NetherArea.HEIGHT; y++, i++)
                if (before[i] != after[i]) assertTrue(x >> 4 == cx0 && z >> 4 == cz0, "changed outside: " + x + "," + z);
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++)
            if (cx != cx0 || cz != cz0) def.place(p, area.chunk(cx, cz));

        // Unset cells (0) are skipped, since the model leaves those blocks to the world.
        for (int x = 0; x < 105; x++) for (int y = 0; y < 62; y++) for (int z = 0; z < 105; z++)
            if (m.get(x, y, z) != 0) assertEquals(m.get(x, y, z), area.get(p.x + x, p.y + y, p.z + z));
        // The lava cell next to model air must become netherrack, while the one with no air around
        // must keep its lava.
        assertEquals(id("minecraft:netherrack"), area.get(besideAir[0], besideAir[1], besideAir[2]));
        assertEquals(lava, area.get(apart[0], apart[1], apart[2]));
        // The plinth at the centre rests on a foundation down through the air and the lava sea.
        int cx = p.x + 52, cz = p.z + 52;
        // The centre of the 105-wide box is at offset 52. The area holds netherrack up to y 24 and
        // lava from 25 to 31, so the bricks must fill y 25 to p.y - 1 and stop at the netherrack.
        for (int y = 25; y < p.y; y++) assertEquals(id("minecraft:nether_bricks"), area.get(cx, y, cz), "y " + y);
        assertEquals(id("minecraft:netherrack"), area.get(cx, 24, cz));
    }

    static short[] snapshot(NetherArea area) {
        // One entry per block: HEIGHT entries per column, over every column of the area.
        short[] s = new short[(area.maxX() - area.minX() + 1) * (area.maxZ() - area.minZ() + 1) * NetherArea.HEIGHT];
        int i = 0;
        for (int x = area.minX(); x <= area.maxX(); x++) for (int z = area.minZ(); z <= area.maxZ(); z++)
            for (int y = 0; y < NetherArea.HEIGHT; y++) s[i++] = area.get(x, y, z);
        return s;
    }

    // -- wiping --

    @Test
    void wipingClearsVanillaFortressBlocksButNotTheSameOnNetherrack() {
        StructureDef def = load("1.20.1");
        Start s = new Start(SEED, 0, 0);
        // This is a one-chunk area at (0, 0); at 1.20.1 this start gets the full layout.
        NetherArea area = new NetherArea(0, 0, 0, 0, NETHER);
        Plan p = def.plan(s, area);
        // Each row is one column's stack, from y 41 upward, above its base.
        String[][] onBricks = {{"minecraft:nether_brick_fence", "minecraft:nether_brick_stairs[facing=north]",
            "minecraft:chest", "minecraft:spawner"}, {"minecraft:soul_sand", "minecraft:nether_wart[age=3]"},
            {"minecraft:soul_sand"}, {"minecraft:lava"}};
        // Vanilla blocks (column 0) go wherever they stand, so only the rest is also tried on netherrack.
        for (int x = 0; x < onBricks.length; x++) {
            // Columns on bricks stand at z 0 and their netherrack copies at z 2, with the row
            // index as x, so all lie inside chunk (0, 0).
            stack(area, x, 0, "minecraft:nether_bricks", onBricks[x]);
            if (x > 0) stack(area, x, 2, "minecraft:netherrack", onBricks[x]);
        }
        def.wipeVanilla(s, p, area.chunk(0, 0));
        for (int x = 0; x < onBricks.length; x++)
            for (int y = 40; y <= 40 + onBricks[x].length; y++) {
                // On bricks, the whole column must become air, including its base at y 40.
                assertEquals(Palette.AIR, area.get(x, y, 0), "on bricks at " + x + "," + y);
                // On netherrack, the base and every block above it must stay as stacked.
                short kept = id(y == 40 ? "minecraft:netherrack" : onBricks[x][y - 41]);
                if (x > 0) assertEquals(kept, area.get(x, y, 2), "on netherrack at " + x + "," + y);
            }
    }

    /**
     * The base goes at y 40 and the listed states at y 41 upward, one block each.
     */
    static void stack(NetherArea area, int x, int z, String base, String... above) {
        area.set(x, 40, z, id(base));
        for (int i = 0; i < above.length; i++) area.set(x, 41 + i, z, id(above[i]));
    }
}
