// Stand-in for the host framework: one row of a table, its columns by name.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String table) {
        this.table = table;
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(), value);
    }

    public Object get(String column) {
        return values.get(column.toUpperCase());
    }

    public String getString(String column) {
        return (String) get(column);
    }

    public Long getLong(String column) {
        return (Long) get(column);
    }

    public Boolean getBoolean(String column) {
        return (Boolean) get(column);
    }
}
