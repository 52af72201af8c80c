/*
 * Wraps a map from column name to text; getValue returns null for a missing column or a NULL
 * value.
 */
package com.TelbeVel.SecurityActivity.data.db;

import java.util.Map;

/**
 * One row read from the database, by column name.
 */
public class Record {
    private Map<String, String> values;

    Record(Map<String, String> values) {
        this.values = values;
    }

    public String getValue(String column) {
        return values.get(column);
    }
}
