// Stand-in for the cloud SDK: a query evaluated against the in-process store, not the real service.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All where-clauses must hold. A value that is an AVObject compares as a reference (class and
 * objectId); numbers compare by value whatever their boxed type; null equals a missing field.
 * "objectId", "createdAt" and "updatedAt" can be used like any field. Without limit(), at most
 * 100 rows are returned; count() ignores skip and limit. Ties in the order keep creation order.
 */
public class AVQuery<T extends AVObject> {
    private static final int DEFAULT_LIMIT = 100;

    private enum Op { EQ, NE, GT, LT, LTE, MATCHES_QUERY }

    private static final class Condition {
        final String key;
        final Op op;
        final Object value;

        Condition(String key, Op op, Object value) {
            this.key = key;
            this.op = op;
            this.value = value;
        }
    }

    private final String className;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<String> orderKeys = new ArrayList<>();
    private final List<Boolean> orderAscending = new ArrayList<>();
    private final Set<String> includes = new LinkedHashSet<>();
    private int skip;
    private int limit = DEFAULT_LIMIT;

    public AVQuery(String className) {
        this.className = className;
    }

    /** Replaces any other clause on the key. */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        for (Iterator<Condition> it = conditions.iterator(); it.hasNext(); ) {
            if (it.next().key.equals(key)) it.remove();
        }
        return where(key, Op.EQ, value);
    }

    public AVQuery<T> whereNotEqualTo(String key, Object value) {
        return where(key, Op.NE, value);
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return where(key, Op.GT, value);
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        return where(key, Op.LT, value);
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        return where(key, Op.LTE, value);
    }

    /** The key holds a reference to a row that the other query finds. */
    public AVQuery<T> whereMatchesQuery(String key, AVQuery<?> query) {
        conditions.add(new Condition(key, Op.MATCHES_QUERY, query));
        return this;
    }

    private AVQuery<T> where(String key, Op op, Object value) {
        conditions.add(new Condition(key, op, CloudStore.toStored(value, false)));
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        return orderBy(key, true);
    }

    public AVQuery<T> orderByDescending(String key) {
        return orderBy(key, false);
    }

    private AVQuery<T> orderBy(String key, boolean ascending) {
        orderKeys.clear();
        orderAscending.clear();
        orderKeys.add(key);
        orderAscending.add(ascending);
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    /** Fills the referenced object at this key; "a.b" also fills b inside a. */
    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        synchronized (CloudStore.LOCK) {
            List<Map<String, Object>> rows = matchingRows();
            sort(rows);
            List<T> result = new ArrayList<>();
            int end = Math.min(rows.size(), skip + Math.max(limit, 0));
            for (int i = Math.max(skip, 0); i < end; i++) {
                result.add((T) CloudStore.materialize(className, rows.get(i), includes));
            }
            return result;
        }
    }

    public int count() throws AVException {
        return matchingRows().size();
    }

    /**
     * Unlike the real SDK, which runs the query on a background thread and returns at once, this
     * stub runs it on the calling thread before returning and only posts the callback.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> found = null;
        AVException error = null;
        try {
            found = find();
        } catch (AVException e) {
            error = e;
        }
        if (callback == null) return;
        final List<T> result = found;
        final AVException failure = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, failure);
            }
        });
    }

    /**
     * As in findInBackground, the count is taken on the calling thread here; only the callback is
     * posted.
     */
    public void countInBackground(final CountCallback callback) {
        int found = 0;
        AVException error = null;
        try {
            found = count();
        } catch (AVException e) {
            error = e;
        }
        if (callback == null) return;
        final int result = found;
        final AVException failure = error;
        CloudStore.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result, failure);
            }
        });
    }

    private List<Map<String, Object>> matchingRows() {
        synchronized (CloudStore.LOCK) {
            List<Set<String>> subIds = new ArrayList<>();
            for (Condition c : conditions) {
                subIds.add(c.op == Op.MATCHES_QUERY ? ((AVQuery<?>) c.value).matchingIds() : null);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : CloudStore.rows(className)) {
                if (matches(row, subIds)) out.add(row);
            }
            return out;
        }
    }

    private Set<String> matchingIds() {
        Set<String> ids = new HashSet<>();
        for (Map<String, Object> row : matchingRows()) {
            ids.add((String) row.get("objectId"));
        }
        return ids;
    }

    private boolean matches(Map<String, Object> row, List<Set<String>> subIds) {
        for (int i = 0; i < conditions.size(); i++) {
            Condition c = conditions.get(i);
            Object v = row.get(c.key);
            Integer cmp = compare(v, c.value);
            boolean ok;
            switch (c.op) {
                case EQ: ok = same(v, c.value); break;
                case NE: ok = !same(v, c.value); break;
                case GT: ok = cmp != null && cmp > 0; break;
                case LT: ok = cmp != null && cmp < 0; break;
                case LTE: ok = cmp != null && cmp <= 0; break;
                default:
                    AVQuery<?> sub = (AVQuery<?>) c.value;
                    ok = v instanceof CloudStore.Pointer
                            && ((CloudStore.Pointer) v).className.equals(sub.className)
                            && subIds.get(i).contains(((CloudStore.Pointer) v).objectId);
            }
            if (!ok) return false;
        }
        return true;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a.equals(b);
    }

    /** Null when the two values are not of one comparable kind. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            return CloudStore.isIntegral(x) && CloudStore.isIntegral(y)
                    ? Long.compare(x.longValue(), y.longValue())
                    : Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Date && b instanceof Date) return ((Date) a).compareTo((Date) b);
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        return null;
    }

    /** A missing value sorts before any other. */
    private void sort(List<Map<String, Object>> rows) {
        Collections.sort(rows, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> r1, Map<String, Object> r2) {
                for (int i = 0; i < orderKeys.size(); i++) {
                    Object a = r1.get(orderKeys.get(i)), b = r2.get(orderKeys.get(i));
                    Integer cmp = a == null || b == null ? Boolean.compare(a != null, b != null) : AVQuery.compare(a, b);
                    if (cmp != null && cmp != 0) return orderAscending.get(i) ? cmp : -cmp;
                }
                return 0;
            }
        });
    }
}
