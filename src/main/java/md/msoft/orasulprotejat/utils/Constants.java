/*
 * Holds one shared string key constant used elsewhere in the app.
 */
package md.msoft.orasulprotejat.utils;

public class Constants {
    public static final String KEY_TOKEN = "token";
}
