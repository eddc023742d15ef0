// Stand-in for the host framework: a select query built column by column.
package com.adventnet.ds.query;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
