// Stand-in for the host framework: the result of a select query, read row by row.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.Iterator;

public class DataSet {

    private final Iterator<Row> rows;

    public DataSet(Iterator<Row> rows) {
        this.rows = rows;
    }

    public boolean next() {
        if (!rows.hasNext()) {
            return false;
        }
        rows.next();
        return true;
    }
}
