// Stand-in for the host framework: a query's result as a stream of records. This stand-in reads
// the whole result into memory, whatever the type asked for.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Function;
import java.util.stream.Stream;

public class Records {

    private final SelectQuery query;
    private Connection connection;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    public Records connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public Records type(Record.Type type) {
        return this;
    }

    public <R> R forAllMap(Function<Stream<Record>, R> function) throws SQLException {
        try (Stream<Record> records = stream()) {
            return function.apply(records);
        }
    }

    /** The records, read on the given connection, or on a connection of its own when none is given. */
    public Stream<Record> stream() throws SQLException {
        if (connection != null) {
            return RelationalAPI.getInstance().getRows(query, connection).stream().map(Record::new);
        }
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getRows(query, c).stream().map(Record::new);
        }
    }
}
