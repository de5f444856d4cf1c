/*
 * Part of a small file-backed stand-in for Couchbase Lite 1.x (see Manager): a map view. The
 * stand-in keeps no index: every query runs the Mapper over all current documents and sorts the
 * emitted rows by key (null, then false/true, numbers, strings, lists, maps; strings by
 * String.compareTo; equal keys by document id).
 */
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Each computeRows call collects what the Mapper emits under the Database lock, then sorts a list
 * of row positions with compareKeys and builds one QueryRow per emitted key.
 */
public class View {
    private final Database mDatabase;
    private final String mName;
    private Mapper mMapper;

    View(Database database, String name) {
        mDatabase = database;
        mName = name;
    }

    /**
     * Set the map function. Views are recomputed on every query, so the version never matters;
     * reduce functions are not supported.
     */
    public void setMapReduce(Mapper mapper, Reducer reducer, String version) {
        if (mapper == null) {
            throw new IllegalArgumentException("A view needs a map function");
        }
        if (reducer != null) {
            throw new UnsupportedOperationException("Reduce is not supported by the Couchbase Lite stand-in");
        }
        synchronized (mDatabase) {
            mMapper = mapper;
        }
    }

    public Query createQuery() {
        return new Query(this);
    }

    List<QueryRow> computeRows() throws CouchbaseLiteException {
        final List<Object> keys = new ArrayList<>();
        final List<String> docIds = new ArrayList<>();
        synchronized (mDatabase) {
            if (mMapper == null) {
                throw new CouchbaseLiteException("View " + mName + " has no map function", 404);
            }
            for (final Map<String, Object> document : mDatabase.allDocuments()) {
                mMapper.map(document, new Emitter() {
                    @Override
                    public void emit(Object key, Object value) {
                        keys.add(key);
                        docIds.add((String) document.get("_id"));
                    }
                });
            }
        }

        List<Integer> order = new ArrayList<>(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int result = compareKeys(keys.get(a), keys.get(b));
                return result != 0 ? result : docIds.get(a).compareTo(docIds.get(b));
            }
        });

        List<QueryRow> rows = new ArrayList<>(keys.size());
        for (Integer i : order) {
            // Each row gets only its key; the document id serves only to order equal keys, while
            // Couchbase Lite rows also report the emitting document's id.
            rows.add(new QueryRow(keys.get(i)));
        }
        return rows;
    }

    private static int compareKeys(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return rankA < rankB ? -1 : 1;
        }
        switch (rankA) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            case 4: {
                List<?> listA = (List<?>) a;
                List<?> listB = (List<?>) b;
                for (int i = 0; i < listA.size() && i < listB.size(); i++) {
                    int result = compareKeys(listA.get(i), listB.get(i));
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(listA.size(), listB.size());
            }
            default:
                return 0;
        }
    }

    private static int rank(Object key) {
        if (key == null) {
            return 0;
        } else if (key instanceof Boolean) {
            return 1;
        } else if (key instanceof Number) {
            return 2;
        } else if (key instanceof String) {
            return 3;
        } else if (key instanceof List) {
            return 4;
        }
        return 5;
    }
}
