// Stand-in for the platform's Row, written from its callers.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);

    BigDecimal getBigDecimal(String field);
}
