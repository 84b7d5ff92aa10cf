// Stand-in for com.serotonin.bacnet4j.type.primitive.Enumerated of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.primitive;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;

/**
 * A BACnet Enumerated value. Each subclass names its known values as public static final
 * constants; {@link Names} finds them, so that values resolve by id and by name (in any case) and
 * print by name. An id that no constant names is still a valid value and prints as Unknown(id).
 */
public class Enumerated extends UnsignedInteger {
    private static final Map<Class<?>, Names<?>> NAMES = new ConcurrentHashMap<>();

    public Enumerated(int value) {
        super(value);
    }

    @Override
    public String toString() {
        Names<?> names = NAMES.get(getClass());
        String name = names == null ? null : names.nameForId(intValue());
        return name != null ? name : "Unknown(" + intValue() + ")";
    }

    /** The constants of one Enumerated subclass, by id and by lower-case name. */
    protected static final class Names<T extends Enumerated> {
        private final Map<Integer, T> byId = new HashMap<>();
        private final Map<Integer, String> nameById = new HashMap<>();
        private final Map<String, T> byName = new HashMap<>();

        /** Call from the class's static initializer, after its constants. */
        public Names(Class<T> type) {
            for (Field f : type.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && Modifier.isPublic(m) && f.getType() == type) {
                    try {
                        T e = type.cast(f.get(null));
                        byId.putIfAbsent(e.intValue(), e);
                        nameById.putIfAbsent(e.intValue(), f.getName());
                        byName.put(f.getName().toLowerCase(Locale.ROOT), e);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
            NAMES.put(type, this);
        }

        public T forId(int id, IntFunction<T> create) {
            T e = byId.get(id);
            return e != null ? e : create.apply(id);
        }

        public T forName(String name) {
            return byName.get(name.toLowerCase(Locale.ROOT));
        }

        public String nameForId(int id) {
            return nameById.get(id);
        }
    }
}
