/*
 * Constants for the content provider authority and a messaging sender id.
 */
package com.ralnoria;

public class Flavours {
    public static final String AUTHORITY_URL = "vnd.ralnoria.onlylads.android.provider";
    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
