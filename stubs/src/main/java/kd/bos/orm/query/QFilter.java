// Stand-in for the platform's QFilter, written from its callers.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * A condition on a field path; {@code and}/{@code or} join further conditions to this one (left to right).
 * The stand-in evaluates it on stored objects through {@link #test(Function)}.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in: every field path this filter and the joined ones name. */
    public List<String> paths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        for (Object[] j : joined) {
            paths.addAll(((QFilter) j[1]).paths());
        }
        return paths;
    }

    /** Stand-in: evaluates the filter, reading field paths through the resolver. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testOwn(resolver.apply(property));
        for (Object[] j : joined) {
            boolean next = ((QFilter) j[1]).test(resolver);
            result = "and".equals(j[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            // A null or empty field is unequal to any value that is neither null nor empty, so it
            // passes != here. In the SQL the platform builds, a comparison with a null column is
            // never true.
            case "!=":
                return !same(actual, value);
            case "in":
                return values().stream().anyMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual);
            // With a null value, every non-null field passes > and >=, and a null field passes >=
            // null, because compare puts null first. In SQL, a comparison with null is never true.
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            // Only the operators listed above are evaluated here. Any other operator throws,
            // unlike the platform, which also accepts operators such as like and not in.
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    /** Equality that takes numbers by value, and booleans against 1/0 and true/false text. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    /** Orders numbers by value, dates by time and anything else by text; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] j : joined) {
            sb.append(' ').append(j[0]).append(" (").append(j[1]).append(')');
        }
        return sb.toString();
    }
}
