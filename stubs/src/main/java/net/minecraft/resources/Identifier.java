// Stand-in for Minecraft's Identifier (namespace:path): only the members this project calls.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        // Takes any namespace and path unchecked; Minecraft throws for characters outside its
        // allowed set.
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }

    /** Reads {@code namespace:path}; a text without a colon is in the default namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        // Characters are not checked here, unlike Minecraft's parse, which throws on an invalid
        // identifier.
        return colon < 0 ? withDefaultNamespace(text)
            : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    /** Like {@link #parse}, but null for a text that is not a valid identifier. */
    public static Identifier tryParse(String text) {
        Identifier id = parse(text);
        return valid(id.namespace, false) && valid(id.path, true) ? id : null;
    }

    private static boolean valid(String s, boolean slash) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || slash && c == '/'))
                return false;
        }
        return true;
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier id && id.namespace.equals(namespace) && id.path.equals(path);
    }

    @Override
    public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override
    public int compareTo(Identifier o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
