// Stand-in for the maker's query framework (com.adventnet.ds.query.Column): a table and a column name.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;

    public Column(final String tableName, final String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
