/*
 * Holds a named keyboard layout as an id, a name and unmodifiable rows of keys, stores it as JSON
 * in a gateway resource, and builds four fixed layouts. fromResource parses the stored JSON with
 * GSON and then runs the constructor again, so its null checks and copying apply to loaded layouts
 * too. toResource writes the same data key that fromResource reads. The built-in layouts are put
 * together by keys, which turns text triples into standard keys, and builtin, which surrounds them
 * with function keys and gives each layout an id derived from its name.
 */
package com.garvozo.ignition.common.i18n.keyboard;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.i18n.LocalizationRpc;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * A named on-screen keyboard layout: rows of keys, top to bottom. Layouts are stored as gateway resources, the
 * layout itself as JSON in the resource's {@value #CONFIG_KEY} data and its id as the resource's "uuid" attribute.
 */
public final class KeyboardLayout {

    /**
     * Identifies resources of this kind, and fromResource expects such a resource to carry
     * CONFIG_KEY data.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "keyboard-layout");

    /**
     * The data key holding the layout JSON.
     */
    public static final String CONFIG_KEY = "config.json";

    /**
     * Reads and writes layouts and their keys.
     */
    public static final Gson GSON = LocalizationRpc.customizeGson(new GsonBuilder()).create();

    /**
     * JSON schema of the layout JSON.
     */
    public static final String SCHEMA_JSON = """
        {
          "type": "object",
          "properties": {
            "id": {"type": "string", "format": "uuid"},
            "name": {"type": "string", "minLength": 1},
            "rows": {
              "type": "array",
              "items": {
                "type": "array",
                "items": {
                  "type": "object",
                  "properties": {
                    "function": {
                      "type": "string",
                      "enum": ["BACKSPACE", "TAB", "ENTER", "SHIFT", "CAPS_LOCK", "ALT_GR", "SPACE", "LEFT", "RIGHT"]
                    },
                    "variants": {
                      "type": "array",
                      "items": {
                        "type": "object",
                        "properties": {
                          "modifier": {"type": "string", "enum": ["NONE", "SHIFT", "ALT_GR"]},
                          "text": {"type": "string"}
                        },
                        "required": ["modifier", "text"]
                      }
                    },
                    "width": {"type": "number", "exclusiveMinimum": 0}
                  }
                }
              }
            }
          },
          "required": ["name", "rows"]
        }
        """;

    private final UUID id;
    private final String name;
    /**
     * Rows top to bottom, each an unmodifiable copy inside an unmodifiable outer list.
     */
    private final List<List<Key>> rows;

    public KeyboardLayout(UUID id, String name, List<List<Key>> rows) {
        this.id = Objects.requireNonNull(id);
        this.name = Objects.requireNonNull(name);
        // Copying each row with List.copyOf and collecting with toList leaves no list that callers
        // can change, which is why rows() returns the field directly. A null rows list, row or key
        // throws NullPointerException here.
        this.rows = rows.stream().map(List::copyOf).toList();
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public List<List<Key>> rows() {
        return rows;
    }

    /**
     * @return writes the layout JSON into a resource builder
     */
    public Consumer<ResourceBuilder> toResource() {
        // Returns a deferred write rather than a resource, so the caller decides which builder
        // receives it. The JSON goes under CONFIG_KEY, the key fromResource reads.
        return builder -> builder.putData(CONFIG_KEY, ImmutableBytes.ofString(GSON.toJson(this)));
    }

    /**
     * Reads a layout from its resource. The id is the resource's "uuid" attribute, if it has one.
     *
     * @throws IllegalArgumentException if the resource holds no layout
     */
    public static KeyboardLayout fromResource(Resource resource) {
        // Data is decoded as UTF-8, and a resource without CONFIG_KEY fails here with
        // IllegalArgumentException before any parsing.
        String json = resource.getData(CONFIG_KEY)
            .map(bytes -> new String(bytes.getBytes(), StandardCharsets.UTF_8))
            .orElseThrow(() -> new IllegalArgumentException("Resource has no " + CONFIG_KEY + ": " + resource));
        // The parsed object only carries the name and rows, and its id may be absent because the
        // JSON schema requires just name and rows.
        KeyboardLayout layout = GSON.fromJson(json, KeyboardLayout.class);
        // The id comes from the resource's uuid attribute first, then from the id in the JSON,
        // then from a name-based UUID of the JSON bytes. The same JSON text therefore always
        // yields the same id, and a one-character change yields another.
        UUID id = ResourceUtil.getUuid(resource).orElseGet(() -> layout.id != null ? layout.id
            : UUID.nameUUIDFromBytes(json.getBytes(StandardCharsets.UTF_8)));
        // Rebuilding through the constructor applies its null checks and copies the rows, so JSON
        // without a name fails here with NullPointerException.
        return new KeyboardLayout(id, layout.name, layout.rows);
    }

    @Override
    public boolean equals(Object o) {
        // Two layouts are equal only if the id, the name and every key, widths included, match in
        // the same order.
        return this == o || (o instanceof KeyboardLayout that
            && id.equals(that.id) && name.equals(that.name) && rows.equals(that.rows));
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, rows);
    }

    @Override
    public String toString() {
        return "KeyboardLayout[" + name + ", " + id + "]";
    }

    // Built-in layouts. Each key is given as {unmodified, shifted, AltGr} texts; missing texts are left out.

    public static KeyboardLayout getFrenchAzerty() {
        // Each built-in passes 13 number-row keys, 12 top-row keys, 12 home-row keys and 11
        // bottom-row keys, and builtin adds the function keys around them.
        return builtin("French AZERTY",
            keys(new String[][]{{"²"}, {"&", "1"}, {"é", "2", "~"}, {"\"", "3", "#"}, {"'", "4", "{"},
                {"(", "5", "["}, {"-", "6", "|"}, {"è", "7", "`"}, {"_", "8", "\\"}, {"ç", "9", "^"},
                {"à", "0", "@"}, {")", "°", "]"}, {"=", "+", "}"}}),
            keys(new String[][]{{"a", "A"}, {"z", "Z"}, {"e", "E", "€"}, {"r", "R"}, {"t", "T"}, {"y", "Y"},
                {"u", "U"}, {"i", "I"}, {"o", "O"}, {"p", "P"}, {"^", "¨"}, {"$", "£", "¤"}}),
            keys(new String[][]{{"q", "Q"}, {"s", "S"}, {"d", "D"}, {"f", "F"}, {"g", "G"}, {"h", "H"},
                {"j", "J"}, {"k", "K"}, {"l", "L"}, {"m", "M"}, {"ù", "%"}, {"*", "µ"}}),
            keys(new String[][]{{"<", ">"}, {"w", "W"}, {"x", "X"}, {"c", "C"}, {"v", "V"}, {"b", "B"},
                {"n", "N"}, {",", "?"}, {";", "."}, {":", "/"}, {"!", "§"}}));
    }

    public static KeyboardLayout getSpanishQwerty() {
        // These rows have the same lengths as the other built-ins, so every built-in ends up with
        // the same row widths.
        return builtin("Spanish QWERTY",
            keys(new String[][]{{"º", "ª", "\\"}, {"1", "!", "|"}, {"2", "\"", "@"}, {"3", "·", "#"},
                {"4", "$", "~"}, {"5", "%"}, {"6", "&", "¬"}, {"7", "/"}, {"8", "("}, {"9", ")"}, {"0", "="},
                {"'", "?"}, {"¡", "¿"}}),
            keys(new String[][]{{"q", "Q"}, {"w", "W"}, {"e", "E", "€"}, {"r", "R"}, {"t", "T"}, {"y", "Y"},
                {"u", "U"}, {"i", "I"}, {"o", "O"}, {"p", "P"}, {"`", "^", "["}, {"+", "*", "]"}}),
            keys(new String[][]{{"a", "A"}, {"s", "S"}, {"d", "D"}, {"f", "F"}, {"g", "G"}, {"h", "H"},
                {"j", "J"}, {"k", "K"}, {"l", "L"}, {"ñ", "Ñ"}, {"´", "¨", "{"}, {"ç", "Ç", "}"}}),
            keys(new String[][]{{"<", ">"}, {"z", "Z"}, {"x", "X"}, {"c", "C"}, {"v", "V"}, {"b", "B"},
                {"n", "N"}, {"m", "M"}, {",", ";"}, {".", ":"}, {"-", "_"}}));
    }

    public static KeyboardLayout getItalianQwerty() {
        return builtin("Italian QWERTY",
            keys(new String[][]{{"\\", "|"}, {"1", "!"}, {"2", "\""}, {"3", "£"}, {"4", "$"}, {"5", "%", "€"},
                {"6", "&"}, {"7", "/"}, {"8", "("}, {"9", ")"}, {"0", "="}, {"'", "?"}, {"ì", "^"}}),
            keys(new String[][]{{"q", "Q"}, {"w", "W"}, {"e", "E", "€"}, {"r", "R"}, {"t", "T"}, {"y", "Y"},
                {"u", "U"}, {"i", "I"}, {"o", "O"}, {"p", "P"}, {"è", "é", "["}, {"+", "*", "]"}}),
            keys(new String[][]{{"a", "A"}, {"s", "S"}, {"d", "D"}, {"f", "F"}, {"g", "G"}, {"h", "H"},
                {"j", "J"}, {"k", "K"}, {"l", "L"}, {"ò", "ç", "@"}, {"à", "°", "#"}, {"ù", "§"}}),
            keys(new String[][]{{"<", ">"}, {"z", "Z"}, {"x", "X"}, {"c", "C"}, {"v", "V"}, {"b", "B"},
                {"n", "N"}, {"m", "M"}, {",", ";"}, {".", ":"}, {"-", "_"}}));
    }

    public static KeyboardLayout getGermanQwertz() {
        // The name also feeds the id in builtin, so renaming a built-in here changes its id.
        return builtin("German QWERTZ",
            keys(new String[][]{{"^", "°"}, {"1", "!"}, {"2", "\"", "²"}, {"3", "§", "³"}, {"4", "$"},
                {"5", "%"}, {"6", "&"}, {"7", "/", "{"}, {"8", "(", "["}, {"9", ")", "]"}, {"0", "=", "}"},
                {"ß", "?", "\\"}, {"´", "`"}}),
            keys(new String[][]{{"q", "Q", "@"}, {"w", "W"}, {"e", "E", "€"}, {"r", "R"}, {"t", "T"},
                {"z", "Z"}, {"u", "U"}, {"i", "I"}, {"o", "O"}, {"p", "P"}, {"ü", "Ü"}, {"+", "*", "~"}}),
            keys(new String[][]{{"a", "A"}, {"s", "S"}, {"d", "D"}, {"f", "F"}, {"g", "G"}, {"h", "H"},
                {"j", "J"}, {"k", "K"}, {"l", "L"}, {"ö", "Ö"}, {"ä", "Ä"}, {"#", "'"}}),
            keys(new String[][]{{"<", ">", "|"}, {"y", "Y"}, {"x", "X"}, {"c", "C"}, {"v", "V"}, {"b", "B"},
                {"n", "N"}, {"m", "M", "µ"}, {",", ";"}, {".", ":"}, {"-", "_"}}));
    }

    /**
     * Turns {text, shift, AltGr} arrays into standard keys of width 1.0, and shorter arrays pass
     * null for the missing texts. For example, {"²"} gives one unmodified variant and {"é", "2",
     * "~"} gives three. An empty array would fail at spec[0].
     */
    private static List<Key> keys(String[][] specs) {
        List<Key> keys = new ArrayList<>(specs.length);
        for (String[] spec : specs) {
            keys.add(StandardKey.of(spec[0], spec.length > 1 ? spec[1] : null, spec.length > 2 ? spec[2] : null));
        }
        return keys;
    }

    /**
     * Puts the four character rows of an ISO keyboard together with the function keys around them: backspace,
     * tab, enter, caps lock, the shift keys and a bottom row with space, AltGr and the cursor keys. The id is
     * derived from the name, so a built-in layout always has the same id.
     */
    private static KeyboardLayout builtin(String name, List<Key> numberRow, List<Key> topRow, List<Key> homeRow,
                                          List<Key> bottomRow) {
        // Number row: 13 character keys plus a 2.0 backspace make 15.0 units.
        List<Key> row0 = new ArrayList<>(numberRow);
        row0.add(Key.function(Key.Function.BACKSPACE, 2.0));

        List<Key> row1 = new ArrayList<>();
        // Top row: a 1.5 tab, 12 keys and a 1.5 enter make 15.0 units.
        row1.add(Key.function(Key.Function.TAB, 1.5));
        row1.addAll(topRow);
        row1.add(Key.function(Key.Function.ENTER, 1.5));

        List<Key> row2 = new ArrayList<>();
        // Home row: a 1.75 caps lock and 12 keys make 13.75 units, with nothing after them.
        row2.add(Key.function(Key.Function.CAPS_LOCK, 1.75));
        row2.addAll(homeRow);

        List<Key> row3 = new ArrayList<>();
        // Bottom row: 1.25 + 11 + 2.75 make 15.0 units. FunctionKey.equals compares widths, so
        // these two shift keys are unequal.
        row3.add(Key.function(Key.Function.SHIFT, 1.25));
        row3.addAll(bottomRow);
        row3.add(Key.function(Key.Function.SHIFT, 2.75));

        // Last row: 7.0 + 1.5 + 1.0 + 1.0 make 10.5 units.
        List<Key> row4 = List.of(
            Key.function(Key.Function.SPACE, 7.0),
            Key.function(Key.Function.ALT_GR, 1.5),
            Key.function(Key.Function.LEFT, 1.0),
            Key.function(Key.Function.RIGHT, 1.0));

        // nameUUIDFromBytes on the prefixed name gives the same id on every call and in every run.
        UUID id = UUID.nameUUIDFromBytes(("keyboard-layout:" + name).getBytes(StandardCharsets.UTF_8));
        return new KeyboardLayout(id, name, List.of(row0, row1, row2, row3, row4));
    }
}
