package com.renlevo.timelapsevideo.utils;

/**
 * Addresses of the video server. BASE_URL points at this machine, where the server stand-in
 * (stubs/server/VideoServer.java) listens by default.
 */
public class MobyiUtils {
    public static final String BASE_URL = "http://localhost:8086/";
    public static final String MY_LIST = BASE_URL + "myList";
    public static final String UPLOAD_VIDEO = BASE_URL + "uploadVideo";
}
