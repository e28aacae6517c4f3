// Stand-in for the cloud SDK: the in-process "server" that keeps every row in memory, not the real service.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Rows are kept per class name, in creation order, as maps from field to stored value. A stored
 * value is a String, Number, Boolean, Date, Map, or a {@link Pointer} for an AVObject. Each row
 * also holds "objectId", "createdAt" and "updatedAt", so queries can use them like other fields.
 * Every access synchronizes on {@link #LOCK}.
 */
final class CloudStore {
    static final String USER_CLASS = "_User";
    static final Object LOCK = new Object();

    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static long lastTime;

    private CloudStore() {
    }

    /** A stored reference to another row. */
    static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pointer && ((Pointer) o).className.equals(className)
                    && objectId != null && objectId.equals(((Pointer) o).objectId);
        }

        @Override
        public int hashCode() {
            return className.hashCode() * 31 + (objectId == null ? 0 : objectId.hashCode());
        }
    }

    static void clear() {
        synchronized (LOCK) {
            TABLES.clear();
        }
    }

    /** Runs r on the main looper, whatever thread calls this. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static AVObject newInstance(String className) {
        return USER_CLASS.equals(className) ? new AVUser() : new AVObject(className);
    }

    /** A copy of every row of the class, in creation order. */
    static List<Map<String, Object>> rows(String className) {
        synchronized (LOCK) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : table(className).values()) {
                out.add(new LinkedHashMap<>(row));
            }
            return out;
        }
    }

    static Map<String, Object> row(String className, String objectId) {
        synchronized (LOCK) {
            Map<String, Object> row = objectId == null ? null : table(className).get(objectId);
            return row == null ? null : new LinkedHashMap<>(row);
        }
    }

    private static Map<String, Map<String, Object>> table(String className) {
        Map<String, Map<String, Object>> table = TABLES.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(className, table);
        }
        return table;
    }

    /** Strictly increasing, so createdAt orders rows the way they were saved. */
    private static Date now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return new Date(lastTime);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /**
     * Creates the row (no objectId yet) or merges the fields put since the last save and the
     * pending increments into the stored row. Unsaved objects that are put as values are saved
     * first. Afterwards the object holds the stored values of incremented keys, and all stored
     * values if fetchWhenSave is set.
     */
    static void save(AVObject o) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> changes = new LinkedHashMap<>();
            for (String key : o.dirty) {
                changes.put(key, toStored(o.data.get(key), true));
            }
            Map<String, Map<String, Object>> table = table(o.className);
            Map<String, Object> row;
            if (o.objectId == null) {
                row = new LinkedHashMap<>();
            } else {
                Map<String, Object> old = table.get(o.objectId);
                if (old == null) {
                    throw new AVException(AVException.OBJECT_NOT_FOUND,
                            "Object not found: " + o.className + " " + o.objectId);
                }
                row = new LinkedHashMap<>(old);
            }
            row.putAll(changes);
            for (Map.Entry<String, Number> inc : o.increments.entrySet()) {
                row.put(inc.getKey(), add(row.get(inc.getKey()), inc.getValue()));
            }
            if (USER_CLASS.equals(o.className)) {
                checkPhoneUnique(row, o.objectId);
            }
            Date now = now();
            if (o.objectId == null) {
                o.objectId = newId();
                row.put("objectId", o.objectId);
                row.put("createdAt", now);
            }
            row.put("updatedAt", now);
            table.put(o.objectId, row);
            o.createdAt = (Date) row.get("createdAt");
            for (String key : o.increments.keySet()) {
                o.data.put(key, row.get(key));
            }
            o.dirty.clear();
            o.increments.clear();
            if (o.fetchWhenSave) {
                refresh(o, row);
            }
        }
    }

    static void saveAll(List<? extends AVObject> objects) throws AVException {
        synchronized (LOCK) {
            for (AVObject o : objects) {
                save(o);
            }
        }
    }

    /** Deleting a row that is already gone is not an error. */
    static void delete(AVObject o) throws AVException {
        if (o.objectId == null) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Cannot delete an unsaved object");
        }
        synchronized (LOCK) {
            table(o.className).remove(o.objectId);
        }
    }

    /** Replaces the object's fields with the stored row, dropping unsaved changes. */
    static void fetch(AVObject o) throws AVException {
        synchronized (LOCK) {
            Map<String, Object> row = row(o.className, o.objectId);
            if (row == null) {
                throw new AVException(AVException.OBJECT_NOT_FOUND,
                        "Object not found: " + o.className + " " + o.objectId);
            }
            o.data.clear();
            o.dirty.clear();
            o.increments.clear();
            refresh(o, row);
        }
    }

    /** Copies the row into the object. A local pointer to the same row keeps its filled fields. */
    private static void refresh(AVObject o, Map<String, Object> row) {
        o.createdAt = (Date) row.get("createdAt");
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (isMeta(e.getKey())) continue;
            Object local = o.data.get(e.getKey());
            if (local instanceof AVObject && e.getValue() instanceof Pointer
                    && e.getValue().equals(toStored(local, false))) continue;
            o.data.put(e.getKey(), fromStored(e.getValue(), null));
        }
    }

    private static void checkPhoneUnique(Map<String, Object> row, String ownId) throws AVException {
        Object phone = row.get("mobilePhoneNumber");
        if (!(phone instanceof String) || ((String) phone).isEmpty()) return;
        for (Map<String, Object> other : table(USER_CLASS).values()) {
            if (!other.get("objectId").equals(ownId) && phone.equals(other.get("mobilePhoneNumber"))) {
                throw new AVException(AVException.MOBILE_PHONE_NUMBER_TAKEN,
                        "Mobile phone number has already been taken.");
            }
        }
    }

    /** old + amount; integers stay integers (Integer while they fit), others become Double. */
    static Number add(Object old, Number amount) {
        Number base = old instanceof Number ? (Number) old : 0;
        if (isIntegral(base) && isIntegral(amount)) {
            long sum = base.longValue() + amount.longValue();
            boolean keepInt = !(base instanceof Long) && sum == (int) sum;
            return keepInt ? (Number) (int) sum : (Number) sum;
        }
        return base.doubleValue() + amount.doubleValue();
    }

    static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    static boolean isMeta(String key) {
        return key.equals("objectId") || key.equals("createdAt") || key.equals("updatedAt");
    }

    /** Local value to stored value; with saveNew an unsaved AVObject is saved first. */
    static Object toStored(Object value, boolean saveNew) {
        if (value instanceof AVObject) {
            AVObject target = (AVObject) value;
            if (target.objectId == null && saveNew) {
                try {
                    save(target);
                } catch (AVException ignored) {
                    // Only a new user with a taken phone number fails; it then stays unsaved.
                }
            }
            return new Pointer(target.className, target.objectId);
        }
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), toStored(e.getValue(), saveNew));
            }
            return copy;
        }
        return value;
    }

    /**
     * Stored value to local value. A pointer becomes an object with only its objectId, or with
     * all its fields when includes is non-null (the pointer's key was included); includes then
     * holds the paths to include below it.
     */
    static Object fromStored(Object value, Set<String> includes) {
        if (value instanceof Pointer) {
            Pointer p = (Pointer) value;
            Map<String, Object> row = includes == null ? null : row(p.className, p.objectId);
            if (row != null) return materialize(p.className, row, includes);
            AVObject shell = newInstance(p.className);
            shell.objectId = p.objectId;
            return shell;
        }
        if (value instanceof Date) return new Date(((Date) value).getTime());
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                copy.put(String.valueOf(e.getKey()), fromStored(e.getValue(), null));
            }
            return copy;
        }
        return value;
    }

    /** Builds an object from a stored row, filling the pointers named by the include paths. */
    static AVObject materialize(String className, Map<String, Object> row, Set<String> includes) {
        AVObject o = newInstance(className);
        o.objectId = (String) row.get("objectId");
        o.createdAt = (Date) row.get("createdAt");
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (isMeta(e.getKey())) continue;
            o.data.put(e.getKey(), fromStored(e.getValue(), subIncludes(includes, e.getKey())));
        }
        return o;
    }

    /** The paths below key, or null when key itself is not included. */
    private static Set<String> subIncludes(Set<String> includes, String key) {
        Set<String> below = null;
        for (String path : includes) {
            if (path.equals(key) || path.startsWith(key + ".")) {
                if (below == null) below = new HashSet<>();
                if (path.length() > key.length()) below.add(path.substring(key.length() + 1));
            }
        }
        return below;
    }
}
