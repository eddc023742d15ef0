// Stand-in for the host framework: the rows that a read gave or that a write will add.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataObject {

    final List<Row> rows = new ArrayList<>();

    public Iterator<Row> getRows(String table) {
        return rows.stream().filter(r -> r.table.equalsIgnoreCase(table)).iterator();
    }

    public Row getRow(String table) {
        Iterator<Row> i = getRows(table);
        return i.hasNext() ? i.next() : null;
    }
}
