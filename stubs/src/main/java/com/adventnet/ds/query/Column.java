// Stand-in for the host framework: a table's column in a query; "*" stands for all its columns.
package com.adventnet.ds.query;

public class Column {

    private final String table;
    private final String column;

    public Column(String table, String column) {
        this.table = table;
        this.column = column;
    }

    public static Column getColumn(String table, String column) {
        return new Column(table, column);
    }

    @Override
    public String toString() {
        return table + "." + column;
    }
}
