// Stand-in for the platform's DynamicProperty, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field of an entity; {@code kind} is the metadata type (text, integer, long, decimal, boolean, date, ...). */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String kind;
    private final Object defaultValue;

    public DynamicProperty(String name, String displayName, String kind, Object defaultValue) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.kind = kind;
        this.defaultValue = defaultValue == null ? null : convert(defaultValue);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getKind() {
        return kind;
    }

    /** The value an unset field reads as. */
    public Object getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "integer": return 0;
            case "long": return 0L;
            default: return null;
        }
    }

    /** Converts a value to this field's type. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return String.valueOf(value);
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(String.valueOf(value));
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                String s = String.valueOf(value);
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value));
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
            case "date":
                return toDate(value);
            default:
                return value;
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = String.valueOf(value);
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
