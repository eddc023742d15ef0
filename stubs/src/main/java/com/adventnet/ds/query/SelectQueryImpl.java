// Stand-in for the host framework: a select query on a base table, written out as SQL with its values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    public String getTableName() {
        return table.getTableName();
    }

    /** The query's SQL; the values it compares with are added to params in their order. */
    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ")
                .append(columns.stream().map(Column::toString).collect(Collectors.joining(", ")))
                .append(" FROM ").append(table.getTableName());
        joins.forEach(join -> sql.append(join.toSQL(params)));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }
}
