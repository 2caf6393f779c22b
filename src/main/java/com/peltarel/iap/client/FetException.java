package com.peltarel.iap.client;

/**
 * A failed step of a FET payment: the method that failed, its error code and its message.
 */
public class FetException extends Exception {
    private final String method;
    private final String errorCode;

    /**
     * aMethod names the failing step, e.g. "requestPayment"; aErrorCode is a key such as
     * error_network.
     */
    public FetException(String aMethod, String aErrorCode, String aMessage) {
        super(aMessage);
        method = aMethod;
        errorCode = aErrorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
