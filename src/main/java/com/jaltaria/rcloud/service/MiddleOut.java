/*
 * Holds the API's relative endpoint paths and builds full request links by putting one base
 * address in front of them. The link builders join query values exactly as passed, without URL
 * encoding, so callers must supply values that are already valid in a query string.
 */
package com.jaltaria.rcloud.service;

public final class MiddleOut {
    public static final MiddleOut INSTANCE = new MiddleOut();

    private static final String BASE_URL = "https://music-api.example/";
    public static final String LOGIN_API = "api/login";
    public static final String CHECKIN = "api/checkin";
    public static final String USER_API = "api/user";
    public static final String MUSIC_SEARCH = "polymeric/music_search";
    public static final String PLAYLIST_API = "api/playlist";
    public static final String KEYWORD_API = "api/keyword";
    public static final String C = "player/c?id=735209889";
    public static final String APP_UPDATE_API = "api/app_update";
    public static final String SHARE_API = "api/share";
    public static final String DURATION = "api/duration";
    public static final String NOTIFY = "api/notify";
    public static final String LISTMASTER = "player/listmaster";
    public static final String R_CLOUD_URL = "music-api.example";
    public static final String SHARE_HOST = "share.example";

    public static final String EMAIL = "part/email";

    private MiddleOut() {
    }

    /**
     * Example: requestLink(USER_API) gives the base address followed by "api/user".
     */
    public static String requestLink(final String link) {
        return BASE_URL + link;
    }

    /**
     * Unlike coverPicLink below, this takes the picture as text and adds no status parameter; it
     * is the only builder called through INSTANCE.
     */
    public String getCoverPicLink(final String muid, final String pic, final String op) {
        return requestLink("polymeric/nmobi?muid=" + muid + "&op=" + op + "&pic=" + pic);
    }

    public static String getLyricLink(final String muid, final String lrc, final String op) {
        return requestLink("polymeric/nmobi?muid=" + muid + "&op=" + op + "&lrc=" + lrc);
    }

    /**
     * Example: playUrlLink("42", "high", "x") ends in
     * "polymeric/nmobi?muid=42&level=high&op=x&status=302".
     */
    public static String playUrlLink(final String muid, final String level, final String op) {
        return requestLink("polymeric/nmobi?muid=" + muid + "&level=" + level + "&op=" + op + "&status=302");
    }

    public static String coverPicLink(final String muid, final int pic, final String op) {
        return requestLink("polymeric/nmobi?muid=" + muid + "&pic=" + pic + "&op=" + op + "&status=302");
    }
}
