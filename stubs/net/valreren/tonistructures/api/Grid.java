package net.valreren.tonistructures.api;

/** Stand-in for the structure library: start placement on a grid of cells, in chunks. */
public final class Grid {
    public final int spacing, separation, salt;

    public Grid(int spacing, int separation, int salt) {
        this.spacing = spacing; this.separation = separation; this.salt = salt;
    }
}
