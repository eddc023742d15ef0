// Stand-in for the host framework: JDBC connections to an H2 database, and the select queries run on them.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    private boolean tablesCreated;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to the JDBC URL in the system property host.db.url, an in-memory H2 database by
     * default. The first connection creates the host's tables and the library's own.
     */
    public synchronized Connection getConnection() throws SQLException {
        Connection c = DriverManager.getConnection(System.getProperty("host.db.url", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1"));
        if (!tablesCreated) {
            try (Statement s = c.createStatement()) {
                s.execute("RUNSCRIPT FROM 'classpath:/host-tables.sql'");
                s.execute("RUNSCRIPT FROM 'classpath:/oauth-tables.sql'");
            }
            tablesCreated = true;
        }
        return c;
    }

    public DataSet executeQuery(SelectQuery query, Connection c) throws QueryConstructionException, SQLException {
        return new DataSet(getRows(query, c).iterator());
    }

    /** Every row that the query selects, each labelled with the query's base table. */
    public List<Row> getRows(SelectQuery query, Connection c) throws SQLException {
        SelectQueryImpl select = (SelectQueryImpl) query;
        List<Object> params = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(c, select.toSQL(params), params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Row r = new Row(select.getTableName());
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    r.set(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(r);
            }
        }
        return rows;
    }

    public static PreparedStatement prepare(Connection c, String sql, Collection<?> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        int i = 0;
        for (Object param : params) {
            ps.setObject(++i, param);
        }
        return ps;
    }
}
