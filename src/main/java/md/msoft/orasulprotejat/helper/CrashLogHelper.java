/*
 * Prints a throwable's stack trace to standard error and nothing else.
 */
package md.msoft.orasulprotejat.helper;

public class CrashLogHelper {
    public static void logException(Throwable e) {

        e.printStackTrace();
    }
}
