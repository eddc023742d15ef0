// Stand-in for the host framework: a table named in a query.
package com.adventnet.ds.query;

public class Table {

    private final String name;

    private Table(String name) {
        this.name = name;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return name;
    }
}
