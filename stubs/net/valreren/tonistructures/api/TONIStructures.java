package net.valreren.tonistructures.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the structure library's entry: registered defs and the running game version. */
public final class TONIStructures {
    private static final List<StructureDef> DEFS = new ArrayList<>();
    private static String[] version;

    private TONIStructures() {}

    public static synchronized void register(StructureDef def) { DEFS.add(def); }

    /** The registered defs, in order, for the game to read. */
    public static synchronized List<StructureDef> defs() { return List.copyOf(DEFS); }

    /** Set once by the game when it starts, such as "1.18.2". */
    public static void setVersion(String v) { version = v.split("\\."); }

    /** Is the running version v or later, compared dot by dot as numbers? */
    public static boolean isAtLeast(String v) {
        String[] w = v.split("\\.");
        for (int i = 0; i < Math.max(w.length, version.length); i++) {
            int a = i < version.length ? Integer.parseInt(version[i]) : 0;
            int b = i < w.length ? Integer.parseInt(w[i]) : 0;
            if (a != b) return a > b;
        }
        return true;
    }
}
