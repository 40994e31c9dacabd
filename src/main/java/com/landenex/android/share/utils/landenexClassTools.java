/*
 * Detects which optional SDKs are packaged with the app by trying to load one fixed class name for
 * each through Class.forName.
 */
package com.landenex.android.share.utils;

public class landenexClassTools {

    private static final String FB_CLASS_NAME = "com.facebook.FacebookSdk";
    private static final String WALLET_CLASS_NAME = "com.sininm.blockchain.WalletHelper";
    private static final String GOOGLE_LOGIN_CLASS_NAME = "com.google.android.gms.auth.api.signin.GoogleSignInAccount";
    private static final String VK_LOGIN_CLASS_NAME = "com.vk.id.android.gms.auth.api.signin.GoogleSignInAccount";

    /**
     * Class.forName also initializes the class and runs its static initializers; only
     * ClassNotFoundException is caught, so other load errors reach the caller.
     */
    public static boolean classIsExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isSupportFB() {
        return classIsExist(FB_CLASS_NAME);
    }

    public static boolean isSupportGoogleLogin() {
        return classIsExist(GOOGLE_LOGIN_CLASS_NAME);
    }

    public static boolean isSupportVKLogin() {
        return classIsExist(VK_LOGIN_CLASS_NAME);
    }

    public static boolean isSupportWallet() {
        return classIsExist(WALLET_CLASS_NAME);
    }
}
