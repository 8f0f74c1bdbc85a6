/*
 * Stand-in for Google Cloud Messaging (play-services-gcm), which is not served at any version
 * (README): only the members the app calls.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    /** The scope of a token for GCM's push messages. */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
