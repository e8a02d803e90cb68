// Stand-in for the maker's persistence framework (com.adventnet.persistence.DataAccess): hands the query on
// through JDBC to the database whose URL is the system property db.url (H2).
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    public static DataObject get(final String tableName, final Criteria criteria) throws SQLException {
        final String sql = "SELECT * FROM " + tableName + " WHERE " + criteria.getColumn().getColumnName() + " = ?";
        final List<Row> rows = new ArrayList<>();
        try (Connection conn = DriverManager.getConnection(System.getProperty("db.url"));
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setObject(1, criteria.getValue());
            try (ResultSet rs = stmt.executeQuery()) {
                final ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    final Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); ++i) {
                        values.put(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
        }
        return new DataObject(tableName, rows);
    }
}
