// Stand-in for the maker's persistence framework (com.adventnet.persistence.Row): one table row, by column name.
package com.adventnet.persistence;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(final Map<String, Object> values) {
        this.values = values;
    }

    public Object get(final String columnName) {
        return values.get(columnName.toUpperCase());
    }
}
