/*
 * Names the numeric error codes that NetworkService sees and maps some of them to user-facing
 * string resources. -1 is produced locally when a response cannot be parsed, and 100 when there is
 * no network. 106 in a response also makes NetworkService log the user out. Callers read a code
 * from a failure JSON and pass it to getErrorMessageResource to show a message.
 */
package com.evrinix.trandr.network;

import androidx.annotation.StringRes;

import com.evrinix.trandr.R;

public class ErrorCode {
    public static final int ErrorCode_100 = 100;
    public static final int ErrorCode_101 = 101;
    public static final int ErrorCode_102 = 102;
    public static final int ErrorCode_104 = 104;
    public static final int ErrorCode_106 = 106;
    public static final int ErrorCode_n1 = -1;
    public static final int ErrorCode_110 = 110;
    public static final int ErrorCode_111 = 111;
    public static final int ErrorCode_112 = 112;
    public static final int ErrorCode_113 = 113;
    public static final int ErrorCode_114 = 114;
    public static final int ErrorCode_115 = 115;
    public static final int ErrorCode_116 = 116;
    public static final int ErrorCode_117 = 117;
    public static final int ErrorCode_118 = 118;
    public static final int ErrorCode_119 = 119;
    public static final int ErrorCode_120 = 120;
    public static final int ErrorCode_121 = 121;
    public static final int ErrorCode_122 = 122;
    public static final int ErrorCode_123 = 123;
    public static final int ErrorCode_124 = 124;
    public static final int ErrorCode_136 = 136;
    public static final int ErrorCode_201 = 201;
    public static final int ErrorCode_202 = 202;

    /**
     * Codes 100, 101, 102, 104, 106, 111, 201, 202 and -1 have their own messages. Every other
     * value falls to unknown_error, including the other declared constants such as 110 or 136 and
     * HTTP status codes that onFailure stores as error_code. For example, 112 or 500 both return
     * unknown_error.
     */
    @StringRes
    public static int getErrorMessageResource(int errorCode) {
        int msgResId = R.string.unknown_error;
        switch(errorCode) {
            case ErrorCode_n1:
                msgResId = R.string.internal_error;
                break;
            case ErrorCode_100:
                msgResId = R.string.network_error;
                break;
            case ErrorCode_101:
                msgResId = R.string.user_not_exists;
                break;
            case ErrorCode_102:
                msgResId = R.string.account_password_wrong;
                break;
            case ErrorCode_104:
                msgResId = R.string.email_exists;
                break;
            case ErrorCode_106:
                msgResId = R.string.session_expired;
                break;
            case ErrorCode.ErrorCode_111:
                msgResId = R.string.email_empty;
                break;
            case ErrorCode_201:
                msgResId = R.string.send_rose_error;
                break;
            case ErrorCode_202:
                msgResId = R.string.add_fav_error;
                break;
            default:
                msgResId = R.string.unknown_error;
                break;

        }
        return msgResId;
    }
}
