package com.renlevo.timelapsevideo.database;

/**
 * One upload record: the bare file name of a video and the status that its last upload left.
 */
public class Data {
    private String filename;
    private String status;

    public Data(String filename, String status) {
        this.filename = filename;
        this.status = status;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getStatus() {
        return this.status;
    }
}
