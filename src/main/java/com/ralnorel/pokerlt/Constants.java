/*
 * Compile-time switches and shared string keys for the package: testing and logging flags,
 * build-variant flags, push-messaging project identifiers, the log tag, and the key names used for
 * preferences and intent extras.
 */
package com.ralnorel.pokerlt;

public class Constants {

    static final boolean TESTING = false;
    static final boolean LOGGING = true;

    public static final boolean COINPOKER = false;
    public static final boolean RALNOREL_POKER_LT = true;

    static final String PUSH_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
    static final String PUSH_PROJECT_NUMBER = "YOUR_FIREBASE_PROJECT_NUMBER";
    static final String LOG_TAG = "BetBetsafePoker";
    static final String PREFERENCES = "PREFERENCES";
    static final String PUSH_REG_ID_PROPERTY = "FIRE_BASE_PUSH_REG_ID_PROPERTY";
    static final String PUSH_APP_VERSION_PROPERTY = "FIRE_BASE_PUSH_APP_VERSION_PROPERTY";
    static final String PUSH_REG_ID_SENT_PROPERTY = "FIRE_BASE_PUSH_REG_ID_SENT_PROPERTY";
    static final String PUSH_REG_LANG_SENT_PROPERTY = "FIRE_BASE_PUSH_REG_LANG_SENT_PROPERTY";
    /**
     * Key for the intent extra that carries a push message's JSON data to OFCActivity, as set by
     * the messaging service.
     */
    static final String EXTRA_LINK_PROPERTY = "EXTRA_LINK_PROPERTY";

}
