/*
 * Static strings that the login code and its tests read and overwrite directly.
 */
package org.cocos2dx.diangduo;

public class Constants {
    public static String AUTH_CODE = "";
    public static String REFRESH_TOKEN = "";
    public static String ACCESS_TOKEN = "";
    public static String IDFA = "";
}
