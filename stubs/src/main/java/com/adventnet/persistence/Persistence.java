// Stand-in for the host framework: adds, updates, deletes and reads rows over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Persistence {

    /** Inserts every row of the data object, in the order they were added, in one transaction. */
    public void add(DataObject dataObject) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            for (Row r : dataObject.rows) {
                String marks = String.join(", ", Collections.nCopies(r.values.size(), "?"));
                execute(c, "INSERT INTO " + r.table + " (" + String.join(", ", r.values.keySet()) + ") VALUES (" + marks + ")", r.values.values());
            }
            c.commit();
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        }
    }

    /** Sets the columns of each row on the stored row with the same generated key, which must exist. */
    public void update(DataObject dataObject) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.setAutoCommit(false);
            for (Row r : dataObject.rows) {
                String key = generatedKey(c, r.table);
                List<String> columns = new ArrayList<>(r.values.keySet());
                columns.remove(key);
                List<Object> params = new ArrayList<>();
                columns.forEach(column -> params.add(r.get(column)));
                params.add(r.get(key));
                if (execute(c, "UPDATE " + r.table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + key + " = ?", params) == 0) {
                    throw new DataAccessException("No row in " + r.table + " with " + key + " " + r.get(key));
                }
            }
            c.commit();
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        }
    }

    /** Deletes the rows that match every column set on the given row. */
    public void delete(Row r) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            execute(c, "DELETE FROM " + r.table + " WHERE " + String.join(" = ? AND ", r.values.keySet()) + " = ?", r.values.values());
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        }
    }

    /** The rows of the table that match the criteria; all its rows when the criteria is null. */
    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(new Column(table, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DataObject dataObject = new DataObject();
            dataObject.rows.addAll(RelationalAPI.getInstance().getRows(query, c));
            return dataObject;
        }
        catch (SQLException e) {
            throw new DataAccessException(e.getMessage());
        }
    }

    /** The table's generated key column, null when it has none. */
    static String generatedKey(Connection c, String table) throws SQLException {
        try (ResultSet rs = c.getMetaData().getColumns(null, null, table.toUpperCase(), null)) {
            while (rs.next()) {
                if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                    return rs.getString("COLUMN_NAME");
                }
            }
        }
        return null;
    }

    private static int execute(Connection c, String sql, Collection<Object> params) throws SQLException {
        try (PreparedStatement ps = RelationalAPI.prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }
}
