// Stand-in for the maker's query framework (com.adventnet.ds.query.Criteria): column equals value,
// comparator 0 (EQUAL) being the only one the project uses.
package com.adventnet.ds.query;

public class Criteria {

    public static final int EQUAL = 0;

    private final Column column;
    private final Object value;

    public Criteria(final Column column, final Object value, final int comparator) {
        if (comparator != EQUAL) {
            throw new IllegalArgumentException("Only EQUAL (0) is supported: " + comparator);
        }
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
