/*
 * Null-or-empty test used on channel arguments and token fields.
 */
package download;

public class StringUtils {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
