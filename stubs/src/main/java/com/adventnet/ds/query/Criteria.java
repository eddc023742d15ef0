// Stand-in for the host framework: a condition of a query, a column equal to a value or to another column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Criteria {

    private final String sql;
    private final List<Object> values;

    /** The comparator 0 (equal) is the only one this stand-in serves. */
    public Criteria(Column column, Object value, int comparator) {
        if (comparator != 0) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.sql = column + (value instanceof Column ? " = " + value : " = ?");
        this.values = value instanceof Column ? Collections.emptyList() : Collections.singletonList(value);
    }

    private Criteria(String sql, List<Object> values) {
        this.sql = sql;
        this.values = values;
    }

    public Criteria and(Criteria other) {
        List<Object> both = new ArrayList<>(values);
        both.addAll(other.values);
        return new Criteria("(" + sql + " AND " + other.sql + ")", both);
    }

    String toSQL(List<Object> params) {
        params.addAll(values);
        return sql;
    }
}
