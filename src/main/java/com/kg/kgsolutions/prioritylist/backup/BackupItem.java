package com.kg.kgsolutions.prioritylist.backup;

/**
 * A backup file as listed: its name and the time (millis) taken from the file name.
 */
public class BackupItem {

    private String name;
    private long dateTime;

    public BackupItem(String name, long dateTime) {
        this.name = name;
        this.dateTime = dateTime;
    }

    public String getName() {
        return name;
    }

    public long getDateTime() {
        return dateTime;
    }
}
