/*
 * Shared string keys for intent extras and arguments, plus regex patterns for checking user input.
 */
package com.fendenia.eblagh.app;

public abstract class Constants {

    public static final String ARG_NOTICE = "notice";

    /**
     * Anchored: the whole string must be exactly ten digits.
     */
    public static final String PATTERN_NATIONALITY_CODE = "^[0-9]{10}$";
    /**
     * An optional leading plus, then 10 to 13 digits; "+1234567890" has 10 digits and matches.
     */
    public static final String PATTERN_PHONE = "^[+]?[0-9]{10,13}$";
    /**
     * Unanchored: String.matches still needs all digits, but Matcher.find accepts any digit run
     * inside text.
     */
    public static final String PATTERN_NUMBER = "[0-9]+";
    public static final String ARG_REQUEST_SYNC = "request_sync";
    public static final String ARG_CACHE_TYPE = "cache_type";
    public static final String ARG_TITLE = "title";
    public static final String ARG_SUBTITLE = "subtitle";
    public static final String ARG_FILE = "file";
    public static final String ARG_ATTACHMENTS = "attachments";
    public static final String ARG_ATTACHMENT_INDEX = "attachment_index";
    public static final String ARG_DOC_NO = "doc_no";
    public static final String ARG_PACKET_UID = "packet_uid";
    public static final String ARG_USER_ORIGINATED = "user_originated";
    public static final String ARG_ASSET_FILE = "asset_file";
    public static final String ARG_ASSET_HTML = "asset_html";
    public static final String ARG_UPDATE_INFO = "update_info";
    public static final String UPDATE_BROADCAST = "com.fendenia.eblagh.updateBroadcast";
    public static final String ARG_MOVIE_NAME = "movie_name";
}
