package com.peltarel.iap.bean;

/**
 * The FET IAP server's answer to a payment request.
 */
public class PaymentResponse {
    /**
     * Each field is null when the server's JSON lacks that key.
     */
    public String code;
    public String message;
    public String otpStatus;
    public String approvedCode;
}
