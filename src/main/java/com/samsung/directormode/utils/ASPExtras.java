/*
 * Constants shared by the app: notification ids, frame spacing, an intent action, preference keys,
 * and the project archive extension and import folder.
 */
package com.samsung.directormode.utils;

public class ASPExtras {
    public static final int NOTIFICATION_ENCODER = 0;
    /**
     * Export notifications take ids from this value up to just below NOTIFICATION_EXPORT_MAX, then
     * wrap back here.
     */
    public static final int NOTIFICATION_EXPORT = 1000;
    public static final int NOTIFICATION_EXPORT_MAX = 1200;

    /**
     * Not final, so other code can change it at run time.
     */
    public static long MINIMUM_FRAME_SPACING = 500;
    public static final String ACTION_REQUEST_VIDEOS = "ssl.aspcamera.asp.action.REQUEST_VIDEOS";

    public static final String HELP_DM_WALKTHROUGH_DO_NOT_SHOW = "HELP_DM_WALKTHROUGH_DO_NOT_SHOW";
    public static final String HELP_SCREEN_SETTINGS = "help_screen_settings";

    public static final String ARCHIVE_EXTENSION = ".dpx";
    public static final String IMPORTS_DIRECTORY = "/Group Video Projects/imports/";
}
