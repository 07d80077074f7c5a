/*
 * Holds a null-safe blank check.
 */
package cis.common.digsig.support;

public abstract class StringUtils {

    public static boolean hasText(String s) {
        // Null, empty and whitespace-only strings give false.
        return null != s && !s.trim().isEmpty();
    }

}
