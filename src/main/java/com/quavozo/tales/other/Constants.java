/*
 * Shared string values: connection-type labels, learn and play mode names, language codes,
 * navigation labels, two tale ids with matching item ids, and a public key string.
 */
package com.quavozo.tales.other;

/**
 * The fields are static but not final, so any code can reassign them and every later reader sees
 * the new value.
 */
public class Constants {

    public static String WIFI = "Wifi";
    public static String MOBILE = "Mobile data";
    public static String NO_INTERNET = "No Internet";

    public static String TYPE_LEARN = "learn";
    public static String TYPE_PLAY = "play";
    public static String LANG_ENGLISH = "eng";
    public static String LANG_GUJARATI = "guj";
    public static String LANG_HINDI = "hin";
    public static String NAVIGATION_SETTING = "Settings";
    public static String NAVIGATION_LIBRARY = "My Library";
    /**
     * Tale ids use the same tale-number form that other code compares against these names.
     */
    public static String ANT_GRASSHOPPER = "tale003";
    public static String MONKEY_CROCODILE = "tale004";
    public static String ITEM_ANT_GRASSHOPPER = "com.quavozo.tales.antgrasshopper";
    public static String ITEM_MONKEY_CROCODILE = "com.quavozo.tales.monkeycrocodile";
    public static String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
}
