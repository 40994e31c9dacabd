/*
 * Collects SDK-wide constants as fields of an annotation type, which makes each one implicitly
 * public static final: result codes with their messages, activity request codes, and nested groups
 * for publish channels, SKU types, activity result kinds and real-name states and types.
 */
package com.landenex.android.share;

public @interface Constants {

    int ERROR_CODE_SUCCESS = 0;
    String ERROR_MSG_SUCCESS = "success";
    int REQUEST_CODE_USER_CENTER = 5651;
    int REQUEST_CODE_QRCODE_SCANNER = 5652;
    int REQUEST_CODE_AGREEMENT = 5650;
    int ERROR_CODE_INIT_EXCEPTION = 33;

    /**
     * Codes that have a message share a name suffix with it, as ERROR_CODE_USER_CANCEL and
     * ERROR_MSG_USER_CANCEL do; some codes, such as ERROR_CODE_REMOTE_SDK_EXCEPTION, have none.
     */
    int ERROR_CODE_USER_CANCEL = 99001;
    String ERROR_MSG_USER_CANCEL = "user cancel.";

    int ERROR_CODE_DATA_FORMAT_EXCEPTION = 9;
    String ERROR_MSG_DATA_FORMAT_EXCEPTION = "data format exception.";

    int ERROR_CODE_NET_EXCEPTION = 2;
    String ERROR_MSG_NET_EXCEPTION = "network exception.";

    int ERROR_CODE_REMOTE_SDK_EXCEPTION = 101;

    int ERROR_BAD_REQUEST = 1;
    String ERROR_MSG_BAD_REQUEST = "bad request";

    int REQUEST_CODE_GOOGLE_SIGN_ID = 5670;
    int REQUEST_CODE_HW_SIGN_IN_INTENT = 5660;
    int REQUEST_CODE_HW_PURCHASE_INTENT = 5661;

    /**
     * Nested groups are read through the outer type, as in Constants.PublishChannel.CHANNEL_CN.
     */
    @interface PublishChannel {
        String CHANNEL_CN = "cn";
        String CHANNEL_SEA = "sea";
    }

    @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @interface LANDENEXActivityResult {
        int OpenUrl = 2;
        int TraceAdEvent = 3;
        int CallbackMessage = 4;
    }

    @interface RealNameInfo {
        int STATE_NO_NEED = 0;
        int STATE_NEED = 1;
        int STATE_FAILED = 2;
        int STATE_PROGRESS = 3;
        int TYPE_GUEST = 30;
        int TYPE_AGE_7 = 31;
        int TYPE_AGE_15 = 32;
        int TYPE_AGE_17 = 33;
        int TYPE_AGE_19 = 34;
    }

}
