// Stand-in for the host framework: reads one value of a row found by one column.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class AuthDBUtil {

    /** The column's value in the first row whose whereColumn equals value; DataAccessException when none does. */
    public static Object getObject(String table, String column, String whereColumn, Object value) throws DataAccessException {
        Row r = DataAccess.get(table, new Criteria(new Column(table, whereColumn), value, 0)).getRow(table);
        if (r == null) {
            throw new DataAccessException("No row in " + table + " with " + whereColumn + " " + value);
        }
        return r.get(column);
    }
}
