/*
 * Numeric result codes, each with a user-facing message, plus fixed messages for missing
 * permissions. Codes 13 to 16 also exist in a large SDK form, and both forms of each pair give the
 * same text.
 */
package com.cyrifen.client.video;

public class ErrorCodes {
    public static final int ERROR_OK = 0;
    public static final int ERROR_FAILED = 1;
    public static final int ERROR_INVALID_CREDENTIALS = 2;
    public static final int ERROR_TOO_MANY_USERS = 3;
    public static final int ERROR_BAD_PERMISSIONS = 4;
    public static final int ERROR_NOT_SUPPORTED = 5;
    public static final int ERROR_BUFFER = 6;
    public static final int ERROR_PARAMETER = 7;
    public static final int ERROR_UNKNOWN = 8;
    public static final int ERROR_NOT_LOGGED_IN = 9;
    public static final int ERROR_OFFLINE = 10;
    public static final int ERROR_ACCESS_DENIED = 11;
    public static final int  ERROR_DATA_PARSE = 12;

    public static final int ERROR_TIME_SEQUENCE = 13;
    public static final int ERROR_CANCEL = 14;
    public static final int ERROR_TIMEOUT = 15;

    public static final int ERROR_HANDLE = 16;
    /**
     * No case in getErrorMessage covers this code, so it maps to "Unhandled error".
     */
    public static final int ERROR_RESERVED_30 = 30;

    /**
     * Large-value forms of codes 13, 14, 15 and 16; getErrorMessage pairs each with its small
     * form.
     */
    public static final int ERROR_TIME_SEQUENCE_SDK = 0x0FD00000;
    public static final int ERROR_CANCEL_SDK = 0x0FE00000;
    public static final int ERROR_TIMEOUT_SDK = 0x0FF00000;
    public static final int ERROR_HANDLE_SDK = 0x0F000000;

    /** Returns error message for the specified error code
     * @param code Error code passed onto message handlers
     * @return Error message for the error
     */
    public static String getErrorMessage(int code) {
        // Paired cases fall through to one message, e.g. both 15 and 0x0FF00000 return "Timeout".
        // Any code without a case, including negative values and 30, returns "Unhandled error".
        switch (code) {
            case ERROR_OK:
                return "OK";
            case ERROR_FAILED:
                return "Failed";
            case ERROR_INVALID_CREDENTIALS:
                return "Invalid credentials";
            case ERROR_TOO_MANY_USERS:
                return "Too many users";
            case ERROR_BAD_PERMISSIONS:
                return "Bad permissions";
            case ERROR_NOT_SUPPORTED:
                return "Feature not supported by camera";
            case ERROR_BUFFER:
                return "Camera buffer error";
            case ERROR_PARAMETER:
                return "Parameter error";
            case ERROR_UNKNOWN:
                return "Unknown error";
            case ERROR_NOT_LOGGED_IN:
                return "Not logged in";
            case ERROR_OFFLINE:
                return "Offline";
            case ERROR_ACCESS_DENIED:
                return "Access Denied";
            case ERROR_DATA_PARSE:
                return "Data parse error";
            case ERROR_TIME_SEQUENCE:
            case ERROR_TIME_SEQUENCE_SDK:
                return "Time sequence error";
            case ERROR_CANCEL:
            case ERROR_CANCEL_SDK:
                return "Cancel";
            case ERROR_TIMEOUT:
            case ERROR_TIMEOUT_SDK:
                return "Timeout";
            case ERROR_HANDLE:
            case ERROR_HANDLE_SDK:
                return "Handle error";
            default:
                return "Unhandled error";
        }
    }

    /**
     * The two literals in each message are joined at compile time into one constant string.
     */
    public static final String MIC_PERMISSION_MESSAGE = "This feature requires permission " +
                "to use the microphone";
    public static final String READ_STORAGE_PERMISSION_MESSAGE = "This feature requires permission " +
            "to read storage";
    public static final String WRITE_STORAGE_PERMISSION_MESSAGE = "This feature requires permission " +
            "to write to storage";
}
