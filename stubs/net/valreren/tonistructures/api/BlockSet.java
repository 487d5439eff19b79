package net.valreren.tonistructures.api;

import java.util.Set;
import java.util.regex.Pattern;

/** Stand-in for the structure library: a set of block names that palette ids are matched by. */
public final class BlockSet {
    private static final Pattern NAME_END = Pattern.compile("[|\\[{]");
    private final Set<String> names;

    private BlockSet(Set<String> names) { this.names = names; }

    public static BlockSet of(String... names) { return new BlockSet(Set.of(names)); }

    /** Does the id's block name belong to this set? */
    public boolean contains(short id) { return names.contains(name(id)); }

    /** Block name of an id: its state's first alternative without properties or data. */
    public static String name(short id) { return NAME_END.split(Palette.state(id), 2)[0]; }
}
