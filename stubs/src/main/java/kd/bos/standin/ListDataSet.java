// Stand-in platform: a DataSet over rows held in memory.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    /** The query cursors not closed yet: the platform holds a database cursor for each until close. */
    private static final Set<ListDataSet> OPEN = ConcurrentHashMap.newKeySet();

    private final List<Map<String, Object>> rows;
    /** The set a distinct set was made from: closing the one closes the other. */
    private ListDataSet source;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** A data set over a query's rows, counted as an open cursor until it is closed. */
    public static ListDataSet cursor(List<Map<String, Object>> rows) {
        ListDataSet dataSet = new ListDataSet(rows);
        OPEN.add(dataSet);
        return dataSet;
    }

    public static int openCursors() {
        return OPEN.size();
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts again from the first row and leaves the rows in place, unlike the
        // platform's DataSet, which is a one-pass cursor that iterating uses up.
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MapRow(it.next());
            }
        };
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> seen = new HashSet<>();
        rows.forEach(r -> seen.add(r.get(field)));
        return seen.size();
    }

    @Override
    public DataSet distinct() {
        ListDataSet distinct = new ListDataSet(new ArrayList<>(new LinkedHashSet<>(rows)));
        distinct.source = this;
        return distinct;
    }

    @Override
    public GroupbyDataSet groupBy(String[] groupFields) {
        List<String> sums = new ArrayList<>();
        return new GroupbyDataSet() {
            @Override
            public GroupbyDataSet sum(String field) {
                sums.add(field);
                return this;
            }

            /** Sums skip empty values; a group whose values are all empty sums to null. */
            @Override
            public DataSet finish() {
                Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Map<String, Object> values : rows) {
                    MapRow row = new MapRow(values);
                    List<Object> key = new ArrayList<>();
                    for (String field : groupFields) {
                        key.add(row.get(field));
                    }
                    Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                        Map<String, Object> g = new LinkedHashMap<>();
                        for (int i = 0; i < groupFields.length; i++) {
                            g.put(groupFields[i], k.get(i));
                        }
                        sums.forEach(f -> g.put(f, null));
                        return g;
                    });
                    for (String field : sums) {
                        BigDecimal value = row.getBigDecimal(field);
                        BigDecimal sum = (BigDecimal) group.get(field);
                        group.put(field, value == null ? sum : sum == null ? value : sum.add(value));
                    }
                }
                return new ListDataSet(new ArrayList<>(groups.values()));
            }
        };
    }

    @Override
    public void close() {
        OPEN.remove(this);
        if (source != null) {
            source.close();
        }
    }

    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (!values.containsKey(field)) {
                throw new IllegalArgumentException("no field " + field + " in row " + values.keySet());
            }
            return values.get(field);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }
    }
}
