package game;

import net.valreren.tonistructures.api.BlockSet;
import net.valreren.tonistructures.api.Palette;
import net.valreren.tonistructures.api.Terrain;
import net.valreren.tonistructures.api.World;

/**
 * Stand-in for Minecraft's nether: whole chunks, y 0 to 127, of palette ids; netherrack up to
 * y 24, lava up to y 31, air above, and one biome for the whole area. chunk() hands out a World
 * limited to one chunk over the same blocks, as the game places chunk by chunk.
 */
public final class NetherArea implements World, Terrain {
    public static final int HEIGHT = 128;
    private static final BlockSet NOT_SOLID = BlockSet.of("minecraft:air", "minecraft:lava", "minecraft:water");
    private final short[] blocks;
    private final int x0, z0, sizeZ; // the whole area's lowest corner and its size along z
    private final int minX, maxX, minZ, maxZ; // the bounds of this view
    private final String biome;

    /** The chunks cx0..cx1, cz0..cz1 in one biome. */
    public NetherArea(int cx0, int cz0, int cx1, int cz1, String biome) {
        this(new short[(cx1 - cx0 + 1) * (cz1 - cz0 + 1) * 256 * HEIGHT], cx0 * 16, cz0 * 16,
            (cz1 - cz0 + 1) * 16, cx0 * 16, cx1 * 16 + 15, cz0 * 16, cz1 * 16 + 15, biome);
        short rack = Palette.id("minecraft:netherrack"), lava = Palette.id("minecraft:lava");
        for (int i = 0; i < blocks.length; i++) {
            int y = i % HEIGHT;
            blocks[i] = y <= 24 ? rack : y <= 31 ? lava : Palette.AIR;
        }
    }

    private NetherArea(short[] blocks, int x0, int z0, int sizeZ, int minX, int maxX, int minZ, int maxZ,
            String biome) {
        this.blocks = blocks; this.x0 = x0; this.z0 = z0; this.sizeZ = sizeZ;
        this.minX = minX; this.maxX = maxX; this.minZ = minZ; this.maxZ = maxZ; this.biome = biome;
    }

    /** A World over chunk (cx, cz) of this area alone. */
    public NetherArea chunk(int cx, int cz) {
        return new NetherArea(blocks, x0, z0, sizeZ, cx * 16, cx * 16 + 15, cz * 16, cz * 16 + 15, biome);
    }

    public short get(int x, int y, int z) { return blocks[index(x, y, z)]; }

    @Override public void set(int x, int y, int z, short id) { blocks[index(x, y, z)] = id; }

    @Override public boolean is(int x, int y, int z, BlockSet set) { return set.contains(get(x, y, z)); }

    @Override public int minX() { return minX; }
    @Override public int maxX() { return maxX; }
    @Override public int minY() { return 0; }
    @Override public int maxY() { return HEIGHT - 1; }
    @Override public int minZ() { return minZ; }
    @Override public int maxZ() { return maxZ; }

    @Override public String biome(int x, int y, int z) { return biome; }

    @Override public boolean biomeIs(int x, int y, int z, String b) { return biome.equals(b); }

    @Override public int surface(int x, int z) {
        if (x < minX || x > maxX || z < minZ || z > maxZ) return Integer.MIN_VALUE;
        for (int y = HEIGHT - 1; y >= 0; y--) if (!is(x, y, z, NOT_SOLID)) return y;
        return Integer.MIN_VALUE;
    }

    private int index(int x, int y, int z) {
        if (x < minX || x > maxX || y < 0 || y >= HEIGHT || z < minZ || z > maxZ)
            throw new IndexOutOfBoundsException("outside this world: " + x + "," + y + "," + z);
        return ((x - x0) * sizeZ + z - z0) * HEIGHT + y;
    }
}
