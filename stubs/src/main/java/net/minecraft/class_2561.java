// Stand-in for Minecraft's text component (host); a translatable key or a literal string.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_2561 {
    private static final Gson GSON = new Gson();
    // Namespace -> key/value table of assets/<ns>/lang/en_us.json (empty when the file is absent).
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private final String key;      // translation key, or null for a literal
    private final String literal;  // literal text, or null for a translatable

    private class_2561(String key, String literal) {
        this.key = key;
        this.literal = literal;
    }

    /** Translatable text, resolved when read. */
    public static class_2561 method_43471(String key) {
        return new class_2561(key, null);
    }

    /** Literal text. */
    public static class_2561 method_43470(String literal) {
        return new class_2561(null, literal);
    }

    /** Empty text. */
    public static class_2561 method_43473() {
        return new class_2561(null, "");
    }

    /**
     * Only en_us files are read here, from assets/<prefix>/lang on the classpath, then minecraft's
     * file as a fallback. For example, "gui.done" looks in "gui" first, then "minecraft". The game
     * looks the key up in its loaded language, whatever namespace it is in.
     */
    public String getString() {
        if (this.key == null) {
            return this.literal;
        }
        int dot = this.key.indexOf('.');
        String namespace = dot > 0 ? this.key.substring(0, dot) : this.key;
        String value = lang(namespace).get(this.key);
        if (value == null) {
            value = lang("minecraft").get(this.key);
        }
        return value != null ? value : this.key;
    }

    @Override
    public String toString() {
        return getString();
    }

    private static Map<String, String> lang(String namespace) {
        return LANG.computeIfAbsent(namespace, class_2561::load);
    }

    private static Map<String, String> load(String namespace) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = class_2561.class.getClassLoader();
        }
        URL url = loader.getResource("assets/" + namespace + "/lang/en_us.json");
        if (url == null) {
            return Map.of();
        }
        try (InputStream in = url.openStream();
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Map<String, String> table = GSON.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
            return table != null ? Map.copyOf(table) : Map.of();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }
}
