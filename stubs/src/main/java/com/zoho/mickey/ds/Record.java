// Stand-in for the host framework: one row of a query's result, its values by column label.
package com.zoho.mickey.ds;

import com.adventnet.persistence.Row;

public class Record {

    public enum Type { IN_MEMORY }

    private final Row row;

    Record(Row row) {
        this.row = row;
    }

    public Object getObject(String column) {
        return row.get(column);
    }
}
