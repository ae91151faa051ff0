/*
 * Holds the signed-in user's id in a static field; it stays null until setUserId is called.
 */
package com.ixriza.sdk.core.provider;

/**
 * The signed-in user of the SDK's account system.
 */
public class AccountProvider {
    private static String userId;

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String id) {
        userId = id;
    }
}
