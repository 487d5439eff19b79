/*
 * Builds a nether fortress from a seed into a block Model. It has a walled citadel with a central
 * keep, a courtyard and a basement, and four bridges out to guard towers; the full size adds four
 * corner towers joined by side bridges. build() draws the shuffled room lists and the entrance
 * side from one Random, then calls the part builders in a fixed order. Each part writes through a
 * rotated Frame, so one side's layout is repeated on all four sides. Spawner positions and lights
 * are collected in lists while building; lights are placed only after all geometry exists, and
 * fence and bar connections are computed last from the finished grid. All parts share one Random
 * stream, so a seed gives the same fortress only while the order of calls and draws stays
 * unchanged.
 */
package net.valreren.betternetherfortresses.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.valreren.tonistructures.api.Model;
import net.valreren.tonistructures.api.Palette;

/** One procedural fortress; the full size adds corner towers and side bridges. */
public final class Fortress {
    /**
     * FULL is 167 and COMPACT 105 blocks square; both are odd, so the centre c (83 or 52) falls on
     * a single column.
     */
    public static final int H = 62, FULL = 83*2 + 1, COMPACT = 52*2 + 1;
    // D: the deck and courtyard level; CH, KH: the half-widths of the citadel and the keep.
    static final int D = 14, CH = 24, KH = 6;
    /**
     * Prefix for the loot table ids passed to chests below.
     */
    static final String NS = "betternetherfortresses:chests/";
    static final String COMMON = NS + "common", BARRACKS = NS + "barracks", LIBRARY = NS + "library",
            FORGE = NS + "forge", GARDEN = NS + "garden", KEEP = NS + "keep", VAULT = NS + "vault";

    static final int AIR = Palette.AIR;
    static final int NB = Palette.id("minecraft:nether_bricks");
    static final int RNB = Palette.id("minecraft:red_nether_bricks|minecraft:nether_bricks");
    static final int CRACK = Palette.id("minecraft:cracked_nether_bricks|minecraft:nether_bricks");
    static final int CHIS = Palette.id("minecraft:chiseled_nether_bricks|minecraft:nether_bricks");
    static final int BLACK = Palette.id("minecraft:polished_blackstone_bricks|minecraft:nether_bricks");
    static final int GILD = Palette.id("minecraft:gilded_blackstone|minecraft:chiseled_nether_bricks|minecraft:nether_bricks");
    static final int FENCE = Palette.id("minecraft:nether_brick_fence"), BARS = Palette.id("minecraft:iron_bars");
    static final int GLOW = Palette.id("minecraft:glowstone");
    static final int LANTERN_H = Palette.id("minecraft:soul_lantern[hanging=true]|minecraft:lantern[hanging=true]|minecraft:glowstone");
    static final int LANTERN = Palette.id("minecraft:soul_lantern[hanging=false]|minecraft:lantern[hanging=false]|minecraft:glowstone");
    static final int CHAIN = Palette.id("minecraft:iron_chain[axis=y]|minecraft:chain[axis=y]|minecraft:nether_brick_fence");
    static final int SOUL = Palette.id("minecraft:soul_sand"), WART = Palette.id("minecraft:nether_wart[age=3]");
    static final int MAGMA = Palette.id("minecraft:magma_block|minecraft:netherrack");
    static final int RACK = Palette.id("minecraft:netherrack"), FIRE = Palette.id("minecraft:fire"), LAVA = Palette.id("minecraft:lava");
    static final int CRYING = Palette.id("minecraft:crying_obsidian|minecraft:obsidian");
    static final int ANCHOR = Palette.id("minecraft:respawn_anchor[charges=0]|minecraft:crying_obsidian|minecraft:obsidian");
    static final int GOLD = Palette.id("minecraft:gold_block"), BOOKS = Palette.id("minecraft:bookshelf");
    static final int ENCHANT = Palette.id("minecraft:enchanting_table"), CAULDRON = Palette.id("minecraft:cauldron");
    static final int BREWING = Palette.id("minecraft:brewing_stand"), COBWEB = Palette.id("minecraft:cobweb");
    static final int CRAFT = Palette.id("minecraft:smithing_table|minecraft:crafting_table");
    static final int SLAB_TOP = Palette.id("minecraft:nether_brick_slab[type=top]");
    static final int SLAB = Palette.id("minecraft:nether_brick_slab[type=bottom]");
    /**
     * Blocks that a fence or bar may connect to in joinFences; a fence or bar neighbour counts
     * only when it is of the same kind.
     */
    private static final Set<Integer> SOLID = new HashSet<>(Arrays.asList(NB, RNB, CRACK, CHIS, BLACK, GILD, CRYING,
            GOLD, BOOKS, SOUL, MAGMA, RACK, GLOW, FENCE, BARS));
    /**
     * Clockwise order that matches the dirs table in joinFences (north is -z, east is +x);
     * Frame.face rotates a name by stepping rot places along this array.
     */
    private static final String[] FACING = {"north", "east", "south", "west"};

    final Model m;
    final Random r;
    /**
     * c is the centre index in both x and z, and every Frame rotates about it.
     */
    final int size, c;
    final boolean full;
    final int ring; // distance from the centre to the outer towers
    /**
     * spawners holds the global x, y, z of each spawner; lights holds deferred x, y, z and block.
     * Both are filled by spawner() and light() and read at the end of build().
     */
    private final List<int[]> spawners = new ArrayList<>(), lights = new ArrayList<>();

    public Fortress(long seed, boolean full) {
        this.full = full;
        this.size = full ? FULL : COMPACT;
        this.c = size / 2;
        // The outermost towers fit the model: a full corner tower at (72, 72) with radius 8 plus
        // its skirt reaches 81, within c = 83, and a compact guard tower reaches 44 + 7 = 51,
        // within 52.
        this.ring = full ? 72 : 44;
        this.m = new Model(size, H, size);
        this.r = new Random(seed);
    }

    public Model build() {
        // inner has exactly 12 entries, three ground rooms for each of the four wings; halls and
        // corners have one entry per side.
        ArrayList<String> inner = new ArrayList<>(List.of("forge", "garden", "garden", "library", "barracks",
                "armory", "storage", "shrine", "empty", "empty", "barracks", "storage"));
        Collections.shuffle(inner, r);
        ArrayList<String> halls = new ArrayList<>(List.of("hall", "library", "barracks", "hall"));
        Collections.shuffle(halls, r);
        ArrayList<String> corners = new ArrayList<>(List.of("storage", "library", "armory", "shrine"));
        Collections.shuffle(corners, r);
        // back is the side opposite ent, e.g. ent 1 gives back 3. The basement stairway opens on
        // the ent side and the vault door faces the back side.
        int ent = r.nextInt(4), back = (ent + 2) % 4;
        // arm bridges
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(s);
            // Arm bridge along local v, from 25 just outside the gate towers to ring-7 against the
            // guard tower wall at ring-6. The last argument picks the side of the mid-span
            // platform, and is 0 (no platform) in the compact size.
            bridge(f, true, 0, 25, ring - 7, full ? (r.nextBoolean() ? 1 : -1) : 0);
            if (full) {
                // Side bridges run along u at v = ring, from the guard tower toward this frame's
                // corner tower at (ring, ring) and toward (-ring, ring), which is the next frame's
                // corner tower.
                bridge(f, false, ring, 7, ring - 9, 0);
                bridge(f, false, ring, -(ring - 9), -7, 0);
            }
        }
        // outer towers
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(s);
            // Floor 1 of the guard tower gets a wither skeleton spawner on even sides and a magma
            // cube spawner on odd sides; floor 2 gets a random room.
            String[] sp = {s % 2 == 0 ? "spawner:minecraft:wither_skeleton" : "spawner:minecraft:magma_cube",
                    pick("storage", "garden", "armory", "empty")};
            // door 7 opens the -u, +u and -v walls for the arm bridge and both side bridges;
            // compact towers use 4, which opens only -v toward the arm bridge.
            tower(f, 0, ring, 6, 3, full ? 7 : 4, "guard", sp, full ? "brazier" : "blaze");
            if (full) {
                // door 5 opens the -u and -v walls, the two faces where side bridges end at this
                // corner.
                tower(f, ring, ring, 8, 3, 5, pick("barracks", "forge", "garden", "library"),
                        new String[]{pick("storage", "shrine", "armory", "empty"), pick("hall", "library", "storage")},
                        "spire");
            }
        }
        // citadel + keep + basement
        citadel(inner, halls, corners, ent);
        keep();
        basement(ent, back);
        for (int s = 0; s < 4; s++) turret(new Frame(s));
        // lights go only into empty spots with a support block and away from spawners
        for (int[] l : lights) {
            // A light is placed only into AIR or 0 and only if it has support.
            int there = m.get(l[0], l[1], l[2]);
            // A hanging lantern needs a block above it and anything else needs one below; e.g. a
            // LANTERN_H at y 20 is placed only if y 21 is neither AIR nor 0.
            int supportAt = l[3] == LANTERN_H ? m.get(l[0], l[1] + 1, l[2]) : m.get(l[0], l[1] - 1, l[2]);
            if ((there == AIR || there == 0) && supportAt != AIR && supportAt != 0 && !nearSpawner(l[0], l[1], l[2]))
                m.set(l[0], l[1], l[2], l[3]);
        }
        joinFences();
        m.foundation(NB, 64, true, true);
        return m;
    }

    /**
     * Each call consumes one draw from the shared Random and so shifts every later draw.
     */
    private String pick(String... options) { return options[r.nextInt(options.length)]; }

    /**
     * Draws one straight bridge from from to to along the a axis, centred on line p, with a 7 wide
     * deck (d -3..3) at D. Every 12 blocks a 3 wide column is filled down to y 0, and the blocks
     * between columns are hung down into arches.
     */
    private void bridge(Frame f, boolean axisX, int p, int from, int to, int side) {
        int len = to - from;
        for (int a = from; a <= to; a++) {
            // t counts from the start; sec is the position in the 12-block bay, and grounded
            // columns sit at sec 0..2, the first at t 6, 7 and 8.
            int t = a - from, sec = Math.floorMod(t - 6, 12);
            // Cells within two blocks of either end are never grounded; their hanging depth comes
            // from the distance to the end.
            boolean span = sec < 3 && t > 2 && t < len - 2;
            // depth is the distance to the nearest column or bridge end, capped at 12, and pier
            // hangs max(0, 5-depth) blocks under the D-1 layer. On a long bridge, t=9 (sec 3)
            // gives depth 1, so 4 blocks hang from y 9 to 12; t=13 (sec 7) gives depth 5, so
            // nothing hangs at the top of the arch.
            int depth = span ? 0 : Math.min(Math.min(sec - 2 < 1 ? 12 : sec - 2, 12 - sec), Math.min(t + 1, len - t + 1));
            int pier = Math.max(0, 5 - depth);
            for (int d = -3; d <= 3; d++) {
                int ad = Math.abs(d);
                at(f, axisX, p, a, d, D, d == 0 ? RNB : (ad == 3 ? CHIS : (r.nextInt(10) == 0 ? CRACK : NB)));
                at(f, axisX, p, a, d, D - 1, NB);
                for (int y = span ? 0 : D - 1 - pier; y < D - 1; y++) at(f, axisX, p, a, d, y, NB);
                // Clears headroom up to y 18 (H-44); at the edges the clearing starts one block
                // higher, leaving D+1 for the parapet written below.
                for (int y = D + (ad == 3 ? 2 : 1); y <= H - 44; y++) at(f, axisX, p, a, d, y, AIR);
            }
            // Grounded columns get 4-high side buttresses one block outside the deck.
            if (span) for (int y = 0; y <= 3; y++) { at(f, axisX, p, a, -4, y, NB); at(f, axisX, p, a, 4, y, NB); }
            // At t 3, 9, 15 and so on (away from the ends) the parapet on both sides becomes a
            // post with a chiselled cap and a lantern instead of a fence.
            boolean manhole = Math.floorMod(t - 3, 6) == 0 && t > 1 && t < len - 1;
            for (int d = -3; d <= 3; d += 6) {
                if (manhole) { at(f, axisX, p, a, d, D + 1, NB); at(f, axisX, p, a, d, D + 2, CHIS);
                    light(f, axisX, p, a, d, D + 3, LANTERN);
                } else at(f, axisX, p, a, d, D + 1, FENCE);
            }
            // A chain and lantern hang under the crown of each arch, where depth is exactly 5.
            if (!span && depth == 5 && t > 3 && t < len - 3) { at(f, axisX, p, a, 0, D - 2, CHAIN);
                light(f, axisX, p, a, 0, D - 3, LANTERN_H); }
        }
        if (side != 0) { // side platform at mid-span
            // The 9 by 9 platform spans a from mid-4 to mid+4 and d from 4 to 12 on the chosen
            // side, starting just past the deck edge at 3.
            int mid = from + len / 2;
            for (int a = mid - 4; a <= mid + 4; a++) for (int d = 4; d <= 12; d++) {
                // side is +1 or -1 and only flips the platform to one side; 0 disables it, which
                // compact fortresses always use.
                int half = side * d;
                boolean edge = Math.abs(a - mid) == 4 || d == 12;
                at(f, axisX, p, a, half, D, d == 8 && Math.abs(a - mid) <= 1 ? CHIS : RNB);
                at(f, axisX, p, a, half, D - 1, NB);
                at(f, axisX, p, a, half, D + 1, edge ? FENCE : AIR);
                for (int y = D + 2; y <= D + 4; y++) at(f, axisX, p, a, half, y, AIR);
                if (Math.abs(a - mid) <= 1 && d >= 7 && d <= 9) for (int y = 0; y < D - 1; y++)
                    at(f, axisX, p, a, half, y, NB); // support pier
                else if (Math.abs(a - mid) <= 3 && d <= 11) at(f, axisX, p, a, half, D - 2, NB);
            }
            // Opens the parapet at d=3*side so the platform is reachable from the deck.
            for (int a = mid - 2; a <= mid + 2; a++) for (int y = D + 1; y <= D + 3; y++)
                at(f, axisX, p, a, 3 * side, y, AIR);
            // The spawner sits at the platform centre (d=8, a=mid), with the coordinates mapped
            // the same way at() maps a and d.
            spawner(f, axisX ? p + 8 * side : mid, D + 1, axisX ? mid : p + 8 * side, "minecraft:blaze");
        }
    }

    /**
     * With axisX the cross offset d adds to u and a runs along v; otherwise a is u and d adds to
     * v.
     */
    private void at(Frame f, boolean axisX, int p, int a, int d, int y, int b) {
        if (axisX) f.set(p + d, y, a, b); else f.set(a, y, p + d, b);
    }

    /**
     * Light counterpart of at(), with the same mapping; the block is only queued.
     */
    private void light(Frame f, boolean axisX, int p, int a, int d, int y, int b) {
        if (axisX) light(f, p + d, y, a, b); else light(f, a, y, p + d, b);
    }

    /** Square tower with a ladder shaft and a furnished room on each floor. */
    private void tower(Frame f, int cu, int cv, int rad, int floors, int door, String ground, String[] upper, String top) {
        // Each floor is 7 blocks: slab at D+7n and rooms of 6, then the roof slab. With 3 floors,
        // roof = D+21.
        int roof = D + 7 * floors;
        // Covers the wall ring (d == rad), the interior, and a skirt one block outside (d ==
        // rad+1) that is only 4 high from y 0.
        for (int u = -rad - 1; u <= rad + 1; u++) for (int v = -rad - 1; v <= rad + 1; v++) {
            int d = Math.max(Math.abs(u), Math.abs(v));
            if (d == rad + 1) { for (int y = 0; y <= 3; y++) f.set(cu + u, y, cv + v, y == 3 ? CHIS : NB); continue; }
            boolean diag = Math.abs(u) == rad && Math.abs(v) == rad;
            // Below D the whole footprint is solid. Above it, walls rise to the roof with
            // chiselled corners and chiselled rows at D and roof. Inside, every 7th level from D
            // is a floor, checkered on the ground floor, and everything else is cleared.
            for (int i = 0; i <= roof; i++) f.set(cu + u, i, cv + v, i < D ? NB
                    : d == rad ? (diag || i == D || i == roof ? CHIS : (r.nextInt(14) == 0 ? CRACK : NB))
                    : ((i - D) % 7 == 0 ? (i == D ? (Math.floorMod(u + v, 2) == 0 ? RNB : NB) : NB) : AIR));
            // Crenellation: a full course at roof+1, then merlons where u+v is even and at each
            // corner, with corner posts and lanterns; inner cells are cleared 4 high above the
            // roof.
            if (d == rad) { f.set(cu + u, roof + 1, cv + v, NB); f.set(cu + u, roof + 2, cv + v, diag || Math.floorMod(u + v, 2) == 0 ? NB : AIR);
                if (diag) { f.set(cu + u, roof + 3, cv + v, CHIS); light(f, cu + u, roof + 4, cv + v, LANTERN); }
            } else for (int y = roof + 1; y <= roof + 4; y++) f.set(cu + u, y, cv + v, AIR);
        }
        // doorways on the ground floor where the door mask is set, barred windows elsewhere.
        for (int n = 0; n < floors; n++) {
            int fy = D + 7 * n;
            for (int side = 0; side < 4; side++) {
                // Bit side of door, tested only on the ground floor, opens a 5 wide, 4 high
                // doorway; sides 0 to 3 are the -u, +u, -v and +v walls. Other walls get a 3 wide
                // window of bars from fy+2 to fy+4.
                boolean g = n == 0 && (door & (1 << side)) != 0;
                for (int o = -2; o <= 2; o++) {
                    int u = side == 0 ? cu - rad : side == 1 ? cu + rad : cu + o;
                    int v = side == 2 ? cv - rad : side == 3 ? cv + rad : cv + o;
                    for (int y = fy + 1; y <= fy + 4; y++) {
                        if (g) f.set(u, y, v, AIR);
                        else if (Math.abs(o) <= 1 && y >= fy + 2) f.set(u, y, v, BARS);
                    }
                }
            }
        }
        // ladder shaft + rooms per floor.
        String lf = f.face("east");
        // One ladder column in the -u, -v inner corner runs from the ground floor to the roof.
        for (int y = D + 1; y <= roof; y++) f.set(cu - rad + 1, y, cv - rad + 1, ladder(lf));
        Set<Long> keep = new HashSet<>();
        // keep reserves the ladder column and its two neighbours along the walls, so furnish never
        // puts a block or chest on or beside the ladder.
        keep.add(key(cu - rad + 1, cv - rad + 1)); keep.add(key(cu - rad + 2, cv - rad + 1)); keep.add(key(cu - rad + 1, cv - rad + 2));
        for (int n = 0; n < floors; n++) {
            int fy = D + 7 * n;
            light(f, cu, fy + 6, cv, LANTERN_H);
            // Floor 0 uses ground and floor n uses upper[n-1], clamped to the last entry; with 3
            // floors and 2 entries, each upper name is used once.
            furnish(f, cu - rad + 1, cv - rad + 1, cu + rad - 1, cv + rad - 1, fy, n == 0 ? ground : upper[Math.min(n - 1, upper.length - 1)], keep);
        }
        // blaze and brazier tops get no roof chest; spire and any other top name get a COMMON
        // chest in the roof's +u, +v corner.
        if (top.equals("blaze")) spawner(f, cu + 2, roof + 1, cv + 2, "minecraft:blaze");
        else if (top.equals("brazier")) { f.set(cu + 1, roof + 1, cv + 1, NB); f.set(cu + 1, roof + 2, cv + 1, RACK);
            light(f, cu + 1, roof + 3, cv + 1, FIRE);
        } else if (top.equals("spire")) {
            for (int y = roof + 1; y <= roof + 9; y++) {
                // Tier radius drops every three levels: roof+1..3 have radius 3, roof+4..6 radius
                // 2, roof+7..9 radius 1; the rim of each tier's top level is chiselled.
                int rr = 3 - (y - roof - 1) / 3;
                for (int u = -rr; u <= rr; u++) for (int v = -rr; v <= rr; v++)
                    f.set(cu + u, y, cv + v, Math.max(Math.abs(u), Math.abs(v)) == rr && (y - roof) % 3 == 0 ? CHIS : RNB);
            }
            light(f, cu, roof + 10, cv, GLOW);
            f.chest(cu + rad - 1, roof + 1, cv + rad - 1, "north", COMMON);
        } else f.chest(cu + rad - 1, roof + 1, cv + rad - 1, "north", COMMON);
    }

    /**
     * Fills one room, floor at fy and columns u1..u2, v1..v2 in frame coordinates, with the
     * fittings named by t. Furniture goes at fy+1 and cobwebs near the ceiling at fy+6. Block
     * writes go through Room so cells in keep stay untouched, but spawners and lights bypass it.
     */
    private void furnish(Frame f, int u1, int v1, int u2, int v2, int fy, String t, Set<Long> keep) {
        int mu = (u1 + u2) / 2, mv = (v1 + v2) / 2;
        Room rm = new Room(f, fy, keep);
        // A t of the form spawner:<id> makes a spawner room for that entity id, e.g.
        // spawner:minecraft:blaze spawns minecraft:blaze.
        if (t.startsWith("spawner:")) { spawner(f, mu, fy + 1, mv, t.substring("spawner:".length()));
            rm.chest(u2, v2, "west", BARRACKS); rm.set(u1, fy + 6, v2, COBWEB); rm.set(u2, fy + 6, v1, COBWEB); return; }
        switch (t) {
            case "guard" -> { rm.chest(u2, v2, "west", COMMON); rm.set(u2, fy + 1, v1, CRAFT);
                rm.set(u1, fy + 1, v2, BARS); rm.set(u1, fy + 2, v2, BARS); }
            case "forge" -> {
                // In a 5 by 2 patch at the back wall, the three centre cells of row v2 are lava
                // with air above; the rest is chiselled floor with bars above.
                for (int u = mu - 2; u <= mu + 2; u++) for (int v = v2 - 1; v <= v2; v++) {
                    boolean hot = Math.abs(u - mu) <= 1 && v == v2;
                    rm.set(u, fy, v, hot ? LAVA : CHIS); rm.set(u, fy + 1, v, hot ? AIR : BARS); }
                rm.set(u1, fy + 1, v2, anvil(f.face("east"))); rm.set(u2, fy + 1, v2, Palette.id("minecraft:blast_furnace[facing=" + f.face("north") + "]|minecraft:furnace[facing=" + f.face("north") + "]"));
                rm.set(u2, fy + 1, v2 - 1, CAULDRON); rm.chest(u1, v2 - 1, "east", FORGE);
                // Only rooms at least 8 deep along v get a blaze spawner by the front wall; every
                // room passed in this class is 10 or more deep.
                if (v2 - v1 >= 8) spawner(f, mu, fy + 1, v1 + 1, "minecraft:blaze");
                rm.set(u1, fy + 1, v1, MAGMA); rm.set(u2, fy + 1, v1, MAGMA);
            }
            case "garden" -> {
                // Planting rows on every other v; the centre column is left as a path unless the
                // room is under 6 wide.
                for (int v = v1 + 1; v <= v2 - 1; v += 2) for (int u = u1 + 1; u <= u2 - 1; u++)
                    if (u != mu || u2 - u1 < 6) { rm.set(u, fy, v, SOUL); rm.set(u, fy + 1, v, WART); }
                rm.chest(u1, v2, "east", GARDEN); rm.set(u2, fy + 1, v2, BREWING); rm.set(u2, fy + 1, v2 - 1, CAULDRON);
                light(f, mu, fy + 7, mv, GLOW);
            }
            case "library" -> {
                // Back wall shelves skip the three centre columns, where the chest goes.
                for (int u = u1; u <= u2; u++) if (Math.abs(u - mu) > 1) { rm.set(u, fy + 1, v2, BOOKS); rm.set(u, fy + 2, v2, BOOKS); }
                for (int v = v2 - 3; v < v2; v++) { rm.set(u1, fy + 1, v, BOOKS); rm.set(u1, fy + 2, v, BOOKS);
                    rm.set(u2, fy + 1, v, BOOKS); rm.set(u2, fy + 2, v, BOOKS); }
                rm.set(mu, fy + 1, mv, ENCHANT); rm.chest(mu, v2, "north", LIBRARY); light(f, mu, fy + 6, mv - 2, LANTERN_H);
            }
            case "barracks" -> {
                spawner(f, mu, fy + 1, mv, pick("minecraft:wither_skeleton", "minecraft:skeleton", "minecraft:magma_cube"));
                // Bottom slabs on every other column along the back wall, starting at u1.
                for (int u = u1; u < u2; u += 2) rm.set(u, fy + 1, v2, SLAB);
                rm.chest(u2, v2, "west", BARRACKS); rm.set(u1, fy + 6, v2, COBWEB); rm.set(u2, fy + 6, v1, COBWEB);
                rm.set(u1, fy + 6, v1, COBWEB);
            }
            case "armory" -> {
                rm.set(u1, fy + 1, v2, anvil(f.face("east"))); rm.set(u2, fy + 1, v2, CRAFT);
                rm.chest(mu, v2, "north", BARRACKS);
                // Fence and bar racks on alternate columns, again skipping the three centre
                // columns.
                for (int u = u1 + 1; u <= u2 - 1; u += 2) if (Math.abs(u - mu) > 1) { rm.set(u, fy + 1, v2, FENCE); rm.set(u, fy + 2, v2, BARS); }
            }
            case "storage" -> { rm.chest(u2, v2, "west", COMMON); rm.set(u1, fy + 1, v2, SOUL);
                rm.set(u1 + 1, fy + 1, v2, MAGMA); rm.set(u1, fy + 2, v2, MAGMA); rm.set(u1, fy + 1, v2 - 1, RACK);
                rm.set(u2, fy + 1, v1, SOUL); }
            case "shrine" -> { // respawn anchor altar
                // Only the first set is inside the loop; the anchor is placed once, on the middle
                // crying obsidian.
                for (int u = mu - 1; u <= mu + 1; u++) rm.set(u, fy + 1, v2, CRYING); rm.set(mu, fy + 2, v2, ANCHOR);
                light(f, mu - 1, fy + 2, v2, LANTERN); light(f, mu + 1, fy + 2, v2, LANTERN);
                rm.set(mu, fy, v2 - 1, GILD); rm.chest(u1, v2, "east", LIBRARY);
            }
            case "hall" -> {
                // A top-slab table runs along the middle row, with stair seats on both sides at
                // every other column from u1+2.
                for (int u = u1 + 2; u <= u2 - 2; u++) { rm.set(u, fy + 1, mv, SLAB_TOP);
                    if (Math.floorMod(u - u1, 2) == 0) { rm.set(u, fy + 1, mv - 1, stairs(f.face("north"), "bottom"));
                        rm.set(u, fy + 1, mv + 1, stairs(f.face("south"), "bottom")); }
                }
                // Lanterns hang every 5 blocks from u1+3.
                for (int u = u1 + 3; u <= u2 - 3; u += 5) light(f, u, fy + 6, mv, LANTERN_H);
                rm.chest(u2, v2, "west", COMMON);
            }
            default -> { // empty / wreck
                // Six random floor cells become cracked, and positions may repeat. These draws use
                // the shared Random and so change all later draws.
                for (int n = 0; n < 6; n++) rm.set(u1 + r.nextInt(u2 - u1 + 1), fy, v1 + r.nextInt(v2 - v1 + 1), CRACK);
                rm.set(u1, fy + 6, v1, COBWEB); rm.set(u2, fy + 6, v2, COBWEB); rm.set(u2, fy + 5, v2, COBWEB); rm.set(u2, fy + 1, v1, SOUL);
            }
        }
    }

    /**
     * Writes furniture for one floor: set and chest skip any (u, v) column in keep at every
     * height, and chest always sits at fy+1.
     */
    private final class Room {
        final Frame f; final int fy; final Set<Long> keep;
        Room(Frame f, int fy, Set<Long> keep) { this.f = f; this.fy = fy; this.keep = keep; }
        void set(int u, int y, int v, int b) { if (!keep.contains(key(u, v))) f.set(u, y, v, b); }
        void chest(int u, int v, String face, String loot) { if (!keep.contains(key(u, v))) f.chest(u, fy + 1, v, face, loot); }
    }

    /** Central citadel: solid plinth, a two-storey wing on each side with gate towers, and an open courtyard. */
    private void citadel(List<String> cellarRooms, List<String> hallRooms, List<String> cornerRooms, int ent) {
        // The solid plinth covers 49 by 49 from y 0 to D-1.
        for (int x = -CH; x <= CH; x++) for (int z = -CH; z <= CH; z++)   // solid plinth
            for (int y = 0; y < D; y++) set(c + x, y, c + z, NB);
        // Each frame builds the +v side of the citadel; rotation repeats it on all four sides.
        for (int s = 0; s < 4; s++) {
            Frame f = new Frame(s);
            for (int x = -CH; x <= CH; x++) {
                for (int y = D; y <= D + 14; y++)                         // outer wall with chiselled bands and pilasters
                    f.set(x, y, CH, y == D || y == D + 7 || y == D + 14 || Math.floorMod(x, 8) == 0
                            ? CHIS : (r.nextInt(16) == 0 ? CRACK : NB));
                // The parapet is a full course at D+15 with merlons on even x at D+16.
                f.set(x, D + 15, CH, NB);
                f.set(x, D + 16, CH, Math.floorMod(x, 2) == 0 ? NB : AIR);
            }
            for (int x = -12; x <= 12; x++) {                           // inner wall facing the courtyard
                for (int y = D; y <= D + 14; y++) f.set(x, y, 12, y == D + 14 || Math.abs(x) == 12 ? CHIS : NB);
                f.set(x, D + 15, 12, FENCE);
            }
            // Wings span x -12..23, from the next frame's corner room to their own.
            for (int x = -12; x <= 23; x++) for (int z = 13; z <= 23; z++) { // floors and cleared rooms
                f.set(x, D, z, Math.floorMod(x + z, 2) == 0 ? NB : RNB);
                f.set(x, D + 7, z, NB); f.set(x, D + 14, z, RNB);
                for (int y = D + 1; y <= D + 6; y++) f.set(x, y, z, AIR);
                for (int y = D + 8; y <= D + 13; y++) f.set(x, y, z, AIR);
                for (int y = D + 15; y <= D + 18; y++) f.set(x, y, z, AIR);
            }
            for (int z = 12; z <= CH; z++) for (int y = D; y <= D + 14; y++) { // side wall
                f.set(12, y, z, y == D + 7 || y == D + 14 ? CHIS : NB);
                if (y <= D + 7) { f.set(-3, y, z, NB); f.set(3, y, z, NB); } // passage walls, one storey
            }
            for (int x = -2; x <= 2; x++) {                             // gateway openings and passage floor
                // The gateway is 5 wide and 4 high, 5 high in the middle three columns. It is cut
                // through both the outer wall and the inner wall so the passage reaches the
                // courtyard.
                for (int y = D + 1; y <= D + 4 + (Math.abs(x) <= 1 ? 1 : 0); y++) { f.set(x, y, CH, AIR); f.set(x, y, 12, AIR); }
                for (int z = 13; z < CH; z++) f.set(x, D, z, x == 0 ? RNB : CHIS);
            }
            // Gate towers are 3 by 3 at |x| 4..6 and z 25..27, just outside the wall at CH,
            // standing from y 0 to D+18.
            for (int s2 = -1; s2 <= 1; s2 += 2) for (int rr = 4; rr <= 6; rr++) for (int z = 25; z <= 27; z++) { // gate towers
                for (int y = 0; y <= D + 18; y++) f.set(s2 * rr, y, z, y == D + 18 || y == D + 7 ? CHIS : NB);
                f.set(s2 * rr, D + 19, z, (rr + z) % 2 == 0 ? NB : AIR);
            }
            light(f, -5, D + 19, 26, LANTERN); light(f, 5, D + 19, 26, LANTERN); // gate tower lights
            f.set(-3, D + 5, CH, CHIS); f.set(3, D + 5, CH, CHIS);      // chiselled blocks beside the gateway
            // Buttresses at u ±10 and ±18: one column up to D+10 against the wall, a second up to
            // D+5 one block further out.
            for (int u : new int[]{-18, -10, 10, 18}) for (int y = 0; y <= D + 10; y++) { f.set(u, y, 25, NB); if (y <= D + 5) f.set(u, y, 26, y == D + 5 ? CHIS : NB); } // buttresses
            for (int y = D + 1; y <= D + 3; y++) for (int z = 18; z <= 19; z++) { f.set(-3, y, z, AIR); f.set(3, y, z, AIR); // doorways through the inner walls
                // Only the side wall at 12 is opened on both storeys; the passage walls at ±3 are
                // one storey high.
                f.set(12, y, z, AIR); f.set(12, y + 7, z, AIR); }
            for (int u : new int[]{-8, 8, 18}) for (int y = D + 2; y <= D + 4; y++) { f.set(u, y, CH, BARS); f.set(u, y + 7, CH, BARS); } // outer windows
            for (int u : new int[]{-7, 7}) for (int y = D + 2; y <= D + 4; y++) { f.set(u, y, 12, BARS); f.set(u, y + 7, 12, BARS); } // inner windows
            for (int x = -1; x <= 1; x++) for (int y = D + 9; y <= D + 11; y++) f.set(x, y, CH, BARS); // window above the gateway
            // ladder in the corner room, kept clear of furniture.
            String sf = f.face("west");
            // The corner room ladder runs at (23, 14) from the ground floor up to the roof at
            // D+14.
            for (int y = D + 1; y <= D + 14; y++) { f.set(23, y, 14, ladder(sf)); }
            // rope reserves the ladder column and its three neighbours, so both corner rooms leave
            // the ladder clear.
            Set<Long> rope = new HashSet<>(); rope.add(key(23, 14)); rope.add(key(22, 14)); rope.add(key(23, 13)); rope.add(key(23, 15));
            HashSet<Long> none = new HashSet<>();
            // Ground rooms lie west of the passage, east of it and in the corner; indices s*3 to
            // s*3+2 use each of inner's 12 entries once across the four sides.
            furnish(f, -11, 13, -4, 23, D, cellarRooms.get(s * 3), none);
            furnish(f, 4, 13, 11, 23, D, cellarRooms.get(s * 3 + 1), none);
            furnish(f, 13, 13, 23, 23, D, cellarRooms.get(s * 3 + 2), rope);
            furnish(f, -11, 13, 11, 23, D + 7, hallRooms.get(s), none);       // upper floor: the long hall
            furnish(f, 13, 13, 23, 23, D + 7, cornerRooms.get(s), rope);
            for (int u : new int[]{-7, 0, 7}) light(f, u, D + 6, 18, LANTERN_H);
            light(f, 18, D + 6, 20, LANTERN_H);                          // corner room lights
            light(f, 18, D + 13, 20, LANTERN_H);
        }
        // The courtyard is drawn after all four wings, so its floor and clearing override them;
        // the range stops at 11 so the inner walls at 12 stay.
        for (int u = -11; u <= 11; u++) for (int v = -11; v <= 11; v++) { // central courtyard
            set(c + u, D, c + v, Math.floorMod(u, 4) == 0 || Math.floorMod(v, 4) == 0 ? RNB : CHIS);
            for (int y = D + 1; y <= D + 14; y++) set(c + u, y, c + v, AIR);
        }
        for (int sx = -1; sx <= 1; sx += 2) for (int sz = -1; sz <= 1; sz += 2) { // fire braziers
            int px = c + 9 * sx, pz = c + 9 * sz;
            // Skips the brazier over the basement stairway, which Frame(ent) carves through local
            // x 3..10, z 8..10 and so through (9, 9).
            if (new Frame(ent).x(9, 9) == px && new Frame(ent).z(9, 9) == pz) continue; // basement stairway opens here
            set(px, D + 1, pz, CHIS); set(px, D + 2, pz, RACK); lights.add(new int[]{px, D + 3, pz, FIRE});
        }
    }

    /**
     * Builds the corner turret of this frame at the citadel wall corner (CH, CH): a 9 by 9 room
     * from the wall top at D+14 up to D+22, crenellated, with doors toward the wall walks (-u and
     * -v) and barred windows outward.
     */
    private void turret(Frame f) {
        int cu = CH, cv = CH, rr = 4, top = D + 22;
        for (int u = -rr; u <= rr; u++) for (int v = -rr; v <= rr; v++) {
            int d = Math.max(Math.abs(u), Math.abs(v));
            boolean diag = Math.abs(u) == rr && Math.abs(v) == rr;
            f.set(cu + u, D + 14, cv + v, CHIS);                        // turret floor
            // Only the parts of the turret hanging past the wall at CH need a corbel underneath.
            if (cu + u > CH || cv + v > CH) {                           // support outside the citadel wall
                // The corbel is a chiselled rim at D+13 plus one more block under the rim at D+12.
                f.set(cu + u, D + 13, cv + v, d == rr ? CHIS : NB);
                if (d == rr) f.set(cu + u, D + 12, cv + v, NB);
            }
            for (int y = D + 15; y <= top; y++) f.set(cu + u, y, cv + v, d == rr
                    ? (diag || y == top ? CHIS : NB) : (y == top ? NB : AIR));
            if (d == rr) { f.set(cu + u, top + 1, cv + v, NB); f.set(cu + u, top + 2, cv + v, diag || Math.floorMod(u + v, 2) == 0 ? NB : AIR); }
            else for (int y = top + 1; y <= top + 4; y++) f.set(cu + u, y, cv + v, AIR);
        }
        for (int o = -1; o <= 1; o++) {                                  // doorways + barred windows
            for (int y = D + 15; y <= D + 17; y++) {
                f.set(cu - rr, y, cv + o, AIR);
                f.set(cu + o, y, cv - rr, AIR);
            }
            for (int y = D + 17; y <= D + 19; y++) {
                f.set(cu + rr, y, cv + o, BARS);
                f.set(cu + o, y, cv + rr, BARS);
            }
        }
        String lf = f.face("west");
        // The ladder runs up the +u, +v inner corner from the turret floor to its roof.
        for (int y = D + 15; y <= top; y++) f.set(cu + rr - 1, y, cv + rr - 1, ladder(lf));
        light(f, cu, top - 1, cv, LANTERN_H);
        // Half the turrets, on average, get a chest; the draw happens once per call, in frame
        // order.
        if (r.nextBoolean()) f.chest(cu + rr - 1, D + 15, cv - rr + 1, "west", COMMON);
    }

    /**
     * Builds the central keep in frame 0: a 13 by 13 tower with four 7-high floors from D to D+28,
     * topped by a stepped spire, holding a throne room, a library, an armory and a chest room.
     */
    private void keep() {
        Frame f = new Frame(0);
        int top = D + 4 * 7, rr = KH;
        for (int x = -rr; x <= rr; x++) for (int z = -rr; z <= rr; z++) {
            int d = Math.max(Math.abs(x), Math.abs(z));
            boolean diag = Math.abs(x) == rr && Math.abs(z) == rr;
            // Walls are chiselled at the corners and on every floor level, with a red band 4
            // blocks above each floor. Floors occur every 7 levels; the ground floor centre 5 by 5
            // is red and the rest chiselled.
            for (int y = D; y <= top; y++) f.set(x, y, z, d == rr
                    ? (diag || (y - D) % 7 == 0 ? CHIS : ((y - D) % 7 == 4 ? RNB : NB))
                    : (((y - D) % 7 == 0) ? (y == D ? (d <= 2 ? RNB : CHIS) : NB) : AIR));
            if (d == rr) { f.set(x, top + 1, z, NB); f.set(x, top + 2, z, diag || Math.floorMod(x + z, 2) == 0 ? NB : AIR); }
            else for (int y = top + 1; y <= top + 4; y++) f.set(x, y, z, AIR);
        }
        // The spire is 5 by 5 up to top+5, then 3 by 3 with a chiselled core up to top+8, with
        // glowstone queued at top+9.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {   // roof spire
            int d = Math.max(Math.abs(x), Math.abs(z));
            for (int y = top + 1; y <= top + 5; y++) f.set(x, y, z, d == 2 ? (y == top + 5 ? CHIS : RNB) : RNB);
            if (d <= 1) for (int y = top + 6; y <= top + 8; y++) f.set(x, y, z, d == 0 ? CHIS : NB);
        }
        light(f, 0, top + 9, 0, GLOW);
        for (int s = 0; s < 4; s++) {                                   // doorway and barred windows on every face
            Frame g = new Frame(s);
            for (int x = -1; x <= 1; x++) { for (int y = D + 1; y <= D + 3; y++) g.set(x, y, rr, AIR);
                // Windows are cut on floors 1 to 3 only, above each ground doorway.
                for (int n = 1; n <= 3; n++) for (int y = D + 7 * n + 2; y <= D + 7 * n + 4; y++) g.set(x, y, rr, BARS); }
        }
        String lf = f.face("east");
        // The ladder shaft is in the -x, +z inner corner; hall reserves it and its two neighbours
        // from all furnishing below.
        for (int y = D + 1; y <= top; y++) f.set(-rr + 1, y, rr - 1, ladder(lf)); // ladder shaft
        Set<Long> hall = new HashSet<>();
        hall.add(key(-rr + 1, rr - 1)); hall.add(key(-rr + 2, rr - 1)); hall.add(key(-rr + 1, rr - 2));
        Room rm = new Room(f, D, hall);
        // The throne is a stair with gilded blocks on each side against the -z wall.
        f.set(0, D + 1, -rr + 1, stairs(f.face("north"), "bottom")); // throne with gilded sides
        f.set(-1, D + 1, -rr + 1, GILD); f.set(1, D + 1, -rr + 1, GILD);
        f.set(0, D + 2, -rr + 1, CHIS); light(f, -1, D + 2, -rr + 1, LANTERN); light(f, 1, D + 2, -rr + 1, LANTERN);
        // Two KEEP chests go in the back corners of the ground floor.
        rm.chest(rr - 1, -rr + 1, "west", KEEP); rm.chest(-rr + 1, -rr + 1, "east", KEEP);
        furnish(f, -rr + 1, -rr + 1, rr - 1, rr - 1, D + 7, "library", hall);
        furnish(f, -rr + 1, -rr + 1, rr - 1, rr - 1, D + 14, "armory", hall);
        // The top floor at D+21 holds only a chest in the +x, +z corner.
        new Room(f, D + 21, hall).chest(rr - 1, rr - 1, "west", KEEP);
        for (int s = 0; s < 4; s++) light(f, 2, D + 7 * s + 6, 2, LANTERN_H);
        // The roof blaze spawner sits at (4, -4), outside the spire's 5 by 5 footprint.
        spawner(f, rr - 2, top + 1, -rr + 2, "minecraft:blaze");
    }

    /** Basement under the courtyard: vault with chests and gold dais, prison cells, and a stairway down. */
    private void basement(int ent, int back) {
        int lv = 5; // basement floor level
        // The floor covers the 23 by 23 area under the courtyard. The central 13 by 13 (|x|, |v|
        // <= 6) is the vault: blackstone floor, a one-block wall ring with gilded corners from
        // lv+1 to lv+5, and a ceiling at lv+6. Everything else up to lv+5 is cleared as a
        // corridor.
        for (int x = -11; x <= 11; x++) for (int v = -11; v <= 11; v++) {
            boolean main = Math.abs(x) <= 6 && Math.abs(v) <= 6, deep = Math.abs(x) <= 5 && Math.abs(v) <= 5;
            set(c + x, lv, c + v, main ? BLACK : (r.nextInt(6) == 0 ? CRACK : NB));
            for (int y = lv + 1; y <= lv + 5; y++) set(c + x, y, c + v, main && !deep ? (Math.abs(x) == 6 && Math.abs(v) == 6 ? GILD : BLACK) : AIR);
            if (main) set(c + x, lv + 6, c + v, BLACK);
        }
        Frame f = new Frame(back);
        // The vault door is 3 wide and 3 high, in the wall on the back side.
        for (int u = -1; u <= 1; u++) for (int y = lv + 1; y <= lv + 3; y++) f.set(u, y, 6, AIR);
        f.chest(-4, lv + 1, -4, "south", VAULT); f.chest(4, lv + 1, -4, "south", VAULT);
        f.chest(-4, lv + 1, 0, "east", VAULT); f.chest(4, lv + 1, 0, "west", VAULT);
        f.set(0, lv + 1, -5, CHIS); f.set(0, lv + 2, -5, GOLD); f.set(-1, lv + 1, -5, GOLD); f.set(1, lv + 1, -5, GOLD); // gold dais
        light(f, -2, lv + 5, -2, LANTERN_H); light(f, 2, lv + 5, -2, LANTERN_H);
        // Two spawners go in the corridor behind the vault, on the back side.
        spawner(f, -3, lv + 1, 9, "minecraft:wither_skeleton"); spawner(f, 3, lv + 1, 9, "minecraft:wither_skeleton");
        Frame w = new Frame(ent); // stairway down from the courtyard
        // Eight steps: step i is at x = i+2 and y = D-i, so the stair runs from x 3 at y 13 down
        // to x 10 at y 6 (lv+1). Each step is filled below from lv+1 and cleared above up to D,
        // which opens the courtyard floor.
        for (int i = 1; i <= 8; i++) { int x = i + 2; for (int z = 8; z <= 10; z++) {
            for (int y = lv + 1; y < D - i; y++) w.set(x, y, z, NB);
            w.set(x, D - i, z, stairs(w.face("west"), "bottom"));
            for (int y = D - i + 1; y <= D; y++) w.set(x, y, z, AIR);
        } w.set(x, D + 1, 7, FENCE); w.set(x, D + 1, 11, FENCE); }
        // A fence closes the low end of the stairway opening at x 11.
        for (int z = 8; z <= 10; z++) w.set(11, D + 1, z, FENCE);
        boolean chest = false, spawned = false;
        // ent and back are opposite, so exactly two sides remain for cells.
        for (int s = 0; s < 4; s++) {                                   // prison cells on the two remaining sides
            if (s == ent || s == back) continue;
            Frame g = new Frame(s);
            // Cells sit just outside the 23 by 23 area (v 13..15), cut into the plinth behind a
            // wall of bars at v 12.
            for (int o : new int[]{-7, 0, 7}) {
                for (int u = -1; u <= 1; u++) { for (int y = lv + 1; y <= lv + 3; y++) {
                    g.set(o + u, y, 12, BARS);
                    for (int v = 13; v <= 15; v++) g.set(o + u, y, v, AIR);
                } for (int v = 13; v <= 15; v++) g.set(o + u, lv, v, SOUL); }
                g.set(o, lv + 3, 15, CHAIN);
                // spawned and chest persist across both sides, so only one cell in total gets the
                // spawner (the centre cell of the first side) and one gets the chest (o=7 on the
                // first side); all other cells get cobwebs.
                if (o == 0 && !spawned) { spawner(g, o, lv + 1, 14, "minecraft:wither_skeleton"); spawned = true; }
                else if (o == 7 && !chest) { g.chest(o + 1, lv + 1, 15, "north", BARRACKS); chest = true; }
                else { g.set(o - 1, lv + 3, 13, COBWEB); g.set(o + 1, lv + 3, 15, COBWEB); }
            }
        }
        for (int s = 0; s < 4; s++) {                                   // ceiling lanterns
            Frame g = new Frame(s);
            light(g, 9, lv + 5, 9, LANTERN_H);
            light(g, -4, lv + 5, 9, LANTERN_H);
        }
    }

    /**
     * Records the global position so build() can keep lights away from it.
     */
    private void spawner(Frame f, int u, int y, int v, String id) {
        int x = f.x(u, v), z = f.z(u, v);
        m.spawner(x, y, z, id); spawners.add(new int[]{x, y, z});
    }

    /**
     * Queues a light in global coordinates; build() later decides whether it is placed.
     */
    private void light(Frame f, int u, int y, int v, int b) { lights.add(new int[]{f.x(u, v), y, f.z(u, v), b}); }

    /**
     * True if any spawner is strictly within 8 blocks (squared distance under 64); e.g. offsets
     * (4, 0, 6) give 52, so a light there is dropped.
     */
    private boolean nearSpawner(int x, int y, int z) {
        for (int[] s : spawners) {
            int dx = s[0] - x, dy = s[1] - y, dz = s[2] - z;
            if (dx * dx + dy * dy + dz * dz < 64) return true;
        }
        return false;
    }

    /**
     * Writes in global coordinates, bypassing Frame rotation.
     */
    void set(int x, int y, int z, int b) { m.set(x, y, z, b); }

    /**
     * Replaces each fence or bar with a state whose four sides say whether it connects. A side
     * connects to any SOLID block that is not a fence or bar, or to a fence or bar of the same
     * kind; e.g. a fence with nether bricks north and bars east gets north=true, east=false.
     */
    private void joinFences() {
        int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
        List<int[]> joined = new ArrayList<>();
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) for (int y = 0; y < H; y++) {
            int b = m.get(x, y, z);
            if (b != FENCE && b != BARS) continue;
            StringBuilder s = new StringBuilder(b == FENCE ? "minecraft:nether_brick_fence[" : "minecraft:iron_bars[");
            for (int d = 0; d < 4; d++) {
                // Neighbours outside the model read as 0.
                int n = m.inside(x + dirs[d][0], y, z + dirs[d][1]) ? m.get(x + dirs[d][0], y, z + dirs[d][1]) : 0;
                boolean join = SOLID.contains(n) && (!(n == FENCE || n == BARS) || n == b);
                s.append(d == 0 ? "" : ",").append(FACING[d]).append('=').append(join);
            }
            joined.add(new int[]{x, y, z, Palette.id(s.append(']').toString())});
        }
        // Set after the scan, so that neighbours already joined still read as fences or bars.
        for (int[] j : joined) m.set(j[0], j[1], j[2], j[3]);
    }

    /**
     * Packs x into the high 32 bits and z into the low 32, masked so a negative z does not spill
     * into x; key(1, -1) is 0x1FFFFFFFF.
     */
    static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    /**
     * Block ids built from a state string; the facing passed in should already come from
     * Frame.face so it matches the frame's rotation.
     */
    static int ladder(String f) { return Palette.id("minecraft:ladder[facing=" + f + "]"); }

    static int stairs(String f, String half) {
        return Palette.id("minecraft:nether_brick_stairs[facing=" + f + ",half=" + half + "]");
    }

    static int anvil(String f) { return Palette.id("minecraft:anvil[facing=" + f + "]"); }

    /** Local build frame: (u,v) rotate by `rot` so face-specific authoring just uses local coords. */
    final class Frame {
        /**
         * rot is 0 to 3 in every use; x and z treat any other value like 3.
         */
        final int rot;
        Frame(int rot) { this.rot = rot; }
        /**
         * Rotates by rot quarter turns about c: rot 1 sends local (u, v) to (c-v, c+u), so local
         * +u points to global +z and local +v to -x.
         */
        int x(int u, int v) { return switch (rot) {
            case 0 -> c + u; case 1 -> c - v; case 2 -> c - u; default -> c + v; }; }
        int z(int u, int v) { return switch (rot) {
            case 0 -> c + v; case 1 -> c + u; case 2 -> c - v; default -> c - u; }; }
        void set(int u, int y, int v, int b) { m.set(x(u, v), y, z(u, v), b); }
        void chest(int u, int y, int v, String face, String loot) { m.chest(x(u, v), y, z(u, v), face(face), loot); }
        /**
         * f must be one of the four FACING names; e.g. rot 1 turns east into south, which matches
         * where x and z send local +u.
         */
        String face(String f) { int i = Arrays.asList(FACING).indexOf(f); return FACING[(i + rot) % 4]; }
    }
}
