/*
 * Holds a key, label and timestamp for one record, plus a type code that stays 0 when the
 * three-argument constructor is used; only the label and timestamp have getters.
 */
package com.welsazo.android.api;

public final class RecordEntry {
    private String key;
    private String label;
    private Long timestamp;
    private int type = 0;

    public RecordEntry(String key, String label, Long timestamp){
        this.key = key;
        this.label = label;
        this.timestamp = timestamp;
    }

    public RecordEntry(int type, String key, String label, Long timestamp){
        this.type = type;
        this.key = key;
        this.label = label;
        this.timestamp = timestamp;
    }

    public String getLabel() {
        return label;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
