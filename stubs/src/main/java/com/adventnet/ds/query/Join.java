// Stand-in for the host framework: a join of a referenced table to a query's base table.
package com.adventnet.ds.query;

import java.util.List;

public class Join {

    private final String referenced;
    private final Criteria criteria;

    /** The join type 2 (inner) is the only one this stand-in serves. */
    public Join(String base, String referenced, Criteria criteria, int type) {
        if (type != 2) {
            throw new IllegalArgumentException("Unsupported join type " + type);
        }
        this.referenced = referenced;
        this.criteria = criteria;
    }

    String toSQL(List<Object> params) {
        return " INNER JOIN " + referenced + " ON " + criteria.toSQL(params);
    }
}
