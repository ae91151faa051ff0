/*
 * Returns its input unchanged, so callers get the resource text exactly as stored, null included.
 */
package com.ixriza.sdk.core.util;

/**
 * The keys that the SDK hides in its resources pass through here. The real key is not part of
 * this repository and its resource holds a placeholder, so nothing is decoded: the text is
 * returned as it is.
 */
public class DecryptUtil {
    public static String decrypt(String text) {
        return text;
    }
}
