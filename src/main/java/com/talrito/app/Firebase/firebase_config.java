/*
 * Holds a topic name and a mutable notification id as shared static values.
 */
package com.talrito.app.Firebase;

public class firebase_config {

    public static final String TOPIC_GLOBAL = "global";

    public static int NOTIFICATION_ID = 100;

}
