package net.valreren.tonistructures.api;

import java.util.Map;
import java.util.WeakHashMap;

/** Stand-in for the structure library: what a mod tells the game about one structure. */
public abstract class StructureDef {
    public final String id;
    private final Map<Plan, Model> models = new WeakHashMap<>();

    protected StructureDef(String id) { this.id = id; }

    /** The vanilla structure whose starts this one takes over, or null. */
    public abstract String replaces();

    /** The grid of this structure's own starts, or null. */
    public abstract Grid grid();

    /** The vanilla structure whose blocks are wiped where this one is placed, or null. */
    public abstract String hidesVanilla();

    /** Runs after the game's own structures are laid. */
    public abstract boolean late();

    /** How far from its start, in blocks, a structure may reach. */
    public abstract int reach();

    /** The plan for a start, or null where the structure doesn't start there. */
    public abstract Plan plan(Start s, Terrain t);

    public abstract Model build(Plan p);

    /** Places the part of a plan that lies in w. */
    public abstract void place(Plan p, World w);

    /** Clears the vanilla structure's blocks in w before any placing there. */
    public abstract void wipeVanilla(Start s, Plan p, World w);

    /** A plan's model, built on the first call and the same for every later one. */
    protected final synchronized Model model(Plan p) {
        return models.computeIfAbsent(p, this::build);
    }
}
