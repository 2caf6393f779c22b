/*
 * Sends one payment as a URL-encoded form POST to the static serverUrl and copies the JSON reply
 * into a PaymentResponse. Name/value pairs sit side by side in one array, and pairs with a null
 * value are dropped. The reply is read to its end. An empty body or one that is not a JSON object
 * gives null, while any IOException becomes a FetException with the code error_network.
 */
package com.peltarel.iap.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.peltarel.iap.bean.PaymentResponse;
import com.peltarel.iap.client.FetException;

/**
 * Talks to the FET IAP server, whose address the caller gives in its intent (ServerURL).
 */
public final class PaymentHelper {
    /**
     * Set by the PaymentSession constructor, so a session must be built before requestPayment is
     * called.
     */
    public static String serverUrl;

    private PaymentHelper() {
    }

    /**
     * Posts the payment and reads the server's answer: null when it answers nothing,
     * FetException (error_network) when it can't be reached.
     */
    public static PaymentResponse requestPayment(String appId, String userId, String serviceId, String password,
            String itemId, String amount, String paymentMethod, String currency, String extra) throws FetException {
        // Even indexes hold field names and each is followed by its value. The loop below relies
        // on this pairing and on the even length.
        String[] fields = { "appId", appId, "userId", userId, "serviceId", serviceId, "password", password,
                "itemId", itemId, "amount", amount, "paymentMethod", paymentMethod, "currency", currency, "extra", extra };
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                // A null value drops its name too. For example, with extra null the form ends at
                // the currency pair.
                if (fields[i + 1] != null) {
                    // The '&' comes before every written pair except the first. This is decided by
                    // whether the builder is empty, not by i, so a skipped first pair still gives
                    // no leading '&'.
                    form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=')
                            .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // The connect waits up to 15 s and each read up to 30 s. A timeout is an IOException,
            // so it is reported as error_network.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Turning output on makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // getInputStream throws IOException for an HTTP error status, so such replies also
            // become error_network instead of being parsed.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream. With a 4096-byte buffer it does not return
            // 0, so the loop runs until the body is finished.
            for (int n; (n = in.read(buffer)) > 0;) {
                answer.write(buffer, 0, n);
            }
            in.close();
            connection.disconnect();
            if (answer.size() == 0) {
                return null;
            }
            // Text that is not a JSON object, such as an array or HTML, throws JSONException here.
            JSONObject json = new JSONObject(answer.toString("UTF-8"));
            PaymentResponse response = new PaymentResponse();
            // Any missing key leaves its field null rather than "".
            response.code = json.optString("code", null);
            response.message = json.optString("message", null);
            response.otpStatus = json.optString("otpStatus", null);
            response.approvedCode = json.optString("approvedCode", null);
            return response;
        } catch (IOException ex) {
            throw new FetException("requestPayment", "error_network", ex.toString());
        } catch (JSONException ex) {
            // A reply that cannot be parsed is treated like an empty one: null, not an exception.
            return null;
        }
    }
}
