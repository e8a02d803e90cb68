// Stand-in for the maker's persistence framework (com.adventnet.persistence.DataObject): the rows read from one table.
package com.adventnet.persistence;

import java.util.List;

public class DataObject {

    private final String tableName;
    private final List<Row> rows;

    DataObject(final String tableName, final List<Row> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public Row getRow(final String tableName) {
        return (this.tableName.equalsIgnoreCase(tableName) && !rows.isEmpty()) ? rows.get(0) : null;
    }
}
