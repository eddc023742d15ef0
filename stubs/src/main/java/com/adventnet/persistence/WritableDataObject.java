// Stand-in for the host framework: rows gathered for Persistence.add.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class WritableDataObject extends DataObject {

    /**
     * Gives the row's generated key, when unset, its value from the key sequence at once, so that
     * a row added later can carry it.
     */
    public void addRow(Row r) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            String key = Persistence.generatedKey(c, r.table);
            if (key != null && r.get(key) == null) {
                try (ResultSet rs = c.createStatement().executeQuery("SELECT NEXT VALUE FOR ROW_KEYS")) {
                    rs.next();
                    r.set(key, rs.getLong(1));
                }
            }
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        }
        rows.add(r);
    }
}
