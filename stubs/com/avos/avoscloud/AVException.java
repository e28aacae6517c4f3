// Stand-in for the cloud SDK: the error type of the in-process store, not the real service.
package com.avos.avoscloud;

public class AVException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The object named by class and objectId is not in the store. */
    public static final int OBJECT_NOT_FOUND = 101;
    /** Another user already has this mobilePhoneNumber. */
    public static final int MOBILE_PHONE_NUMBER_TAKEN = 214;
    /** Other failures of the stand-in (bad arguments, file copy errors). */
    public static final int OTHER_CAUSE = -1;

    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
