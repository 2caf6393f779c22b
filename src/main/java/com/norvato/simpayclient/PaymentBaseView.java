/*
 * Builds a scroll view that holds one linear content panel and reads the screen size to set
 * contentHeight. It also holds static helpers for the payment client: asset image and text
 * loading, triple-DES encryption returned as uppercase hex, and a device check. The constructor
 * must run before the instance methods, because it sets density and the content layout that
 * addPanel, setVertical, dpToPx and getScale read. Callers add child views with addPanel and then
 * place the view from getScrollView in their own layout. The asset and device helpers catch their
 * own failures and return null, an empty string or false, while encryptDesEde lets its exceptions
 * through.
 */
package com.norvato.simpayclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * View Utility for SimPay UI
 *
 */
public class PaymentBaseView {
    /**
     * Display density factor read in the constructor; dpToPx multiplies by it, so at 1.5 a value
     * of 20 dp becomes 30 px.
     */
    private float density;
    private LinearLayout contentLayout;
    private ScrollView scrollView;
    /**
     * The longer screen side minus the status bar height, in pixels. It stays 0 if the status bar
     * lookup throws, because the assignment sits inside the same try.
     */
    public int contentHeight;

    public PaymentBaseView(Context context) {

        // The context must be an Activity; any other Context fails this cast with
        // ClassCastException.
        Activity mActivity = (Activity) context;
        DisplayMetrics dm = new DisplayMetrics();

        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // 取得狀態列高度
        int statusBar = 0;
        // Gets the status bar height through a reflective lookup of the platform's internal dimen
        // resource id. Any failure here is swallowed and leaves contentHeight at 0.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBar = mActivity.getResources().getDimensionPixelSize(x);
            // Uses the larger of the two sides, so on a 1920x1080 display with a 63 px bar
            // contentHeight is 1857 in either orientation.
            if (screenWidth > screenHeight) {
                this.contentHeight = screenWidth - statusBar;
            } else {
                this.contentHeight = screenHeight - statusBar;
            }
        } catch (Exception e) {
        }

        density = context.getResources().getDisplayMetrics().density;

        LinearLayout.LayoutParams fillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                             ViewGroup.LayoutParams.MATCH_PARENT);

        contentLayout = new LinearLayout(context);
        contentLayout.setBackgroundColor(Color.parseColor("#EEECE7"));
        scrollView = new ScrollView(context);
        // Fill viewport stretches the content layout to the scroll view's height when its children
        // are shorter, so the background colour covers the whole area.
        scrollView.setFillViewport(true);
        scrollView.addView(contentLayout, fillParams);
    }

    /**
     * Maps one hex character, in either case, to 0 through 15. Any other character matches no case
     * and yields 0, with no error.
     */
    private static byte hexDigitValue(char hexDigit) {
        byte digit = 0;

        switch (Character.toUpperCase(hexDigit)) {
            case '0':
                digit = 0;
                break;
            case '1':
                digit = 1;
                break;
            case '2':
                digit = 2;
                break;
            case '3':
                digit = 3;
                break;
            case '4':
                digit = 4;
                break;
            case '5':
                digit = 5;
                break;
            case '6':
                digit = 6;
                break;
            case '7':
                digit = 7;
                break;
            case '8':
                digit = 8;
                break;
            case '9':
                digit = 9;
                break;
            case 'A':
                digit = 10;
                break;
            case 'B':
                digit = 11;
                break;
            case 'C':
                digit = 12;
                break;
            case 'D':
                digit = 13;
                break;
            case 'E':
                digit = 14;
                break;
            case 'F':
                digit = 15;
                break;
        }

        return digit;
    }

    /**
     * Decodes an asset into a bitmap and scales it by ratio on both axes with filtering, so a
     * ratio of 0.5 turns a 200x100 image into 100x50. Returns null if the asset is missing or
     * cannot be decoded, or if the context is not an Activity, since every exception is caught.
     */
    public static BitmapDrawable loadImage(Context context, String fileName, float ratio) {
        BitmapDrawable ret = null;

        try {
            Activity mActivity = (Activity) context;
            DisplayMetrics dm = new DisplayMetrics();

            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            InputStream input = context.getAssets().open(fileName);
            Bitmap map = BitmapFactory.decodeStream(input);
            Matrix matrix = new Matrix();

            matrix.postScale(ratio, ratio);
            map = Bitmap.createBitmap(map, 0, 0, map.getWidth(), map.getHeight(), matrix, true);
            ret = new BitmapDrawable(map);
            input.close();
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset. Returns an empty string when the asset cannot be opened or read.
     */
    public static String readAssetText(Context context, String fileName) {
        String fileText = "";

        try {
            InputStream mInputStream = context.getAssets().open(fileName);
            int size = mInputStream.available();

            byte[] buffer = new byte[size];
            mInputStream.read(buffer);
            mInputStream.close();
            fileText = new String(buffer);
        } catch (IOException e) {
        }

        return fileText;
    }

    /**
     * Turns each pair of hex digits into one char with that code, so "4142" gives "AB". An odd
     * length throws StringIndexOutOfBoundsException, and a non-hex pair throws
     * NumberFormatException.
     */
    private static String hexToString(String hexString) {
        StringBuilder b = new StringBuilder();

        for (int i = 0; i < hexString.length(); i += 2) {
            b.append((char) Integer.parseInt(hexString.substring(i, i + 2), 16));
        }

        return b.toString();
    }

    /**
     * Encrypts the ASCII bytes of plainText with triple DES in CBC mode through the Bouncy Castle
     * provider "BC" and returns the cipher text as uppercase hex. The key is keyHex decoded to
     * bytes, and the initialization vector is the ASCII bytes of IV. IV must give 8 bytes and the
     * key a length DESede accepts, or init throws.
     */
    public static String encryptDesEde(String plainText, String IV, String keyHex)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] sSrc = plainText.getBytes("ASCII");
        byte[] sKey = new byte[keyHex.length() / 2];

        // Builds each key byte from two hex characters, high nibble first, so "1F" gives 0x1F. A
        // keyHex of odd length loses its last character.
        for (int i = 0; i < sKey.length; i++) {
            sKey[i] = (byte)((hexDigitValue(keyHex.charAt(2 * i)) << 4) + hexDigitValue(keyHex.charAt(2 * i +
                                                                                                       1)));
        }

        byte[] sIV = IV.getBytes("ASCII");
        byte[] pSrc;
        // Zero-fills the plaintext up to a multiple of 8 bytes before the cipher adds its own
        // PKCS7 padding. For example, 13 bytes become 16, and a 16-byte input then gets a full
        // padding block, giving 24 bytes of cipher text.
        int reserved = sSrc.length % 8;

        if (reserved != 0) {
            pSrc = new byte[sSrc.length + 8 - reserved];
            System.arraycopy(sSrc, 0, pSrc, 0, sSrc.length);
        } else {
            pSrc = sSrc;
        }

        SecretKeySpec sSpec = new SecretKeySpec(sKey, "DESede");
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS7Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, sSpec, new IvParameterSpec(sIV));
        byte[] encrypted = cipher.doFinal(pSrc);

        return bytesToHex(encrypted);
    }

    /**
     * Writes each byte as two uppercase hex digits. The 0x0f masks keep negative bytes correct, so
     * -1 gives "FF"; null or empty input gives "".
     */
    private static String bytesToHex(byte[] byteArray) {
        if (byteArray == null || byteArray.length == 0) {
            return "";
        }

        final String hexString = "0123456789ABCDEF";
        final StringBuffer res = new StringBuffer("");

        for (int i = 0; i < byteArray.length; i++) {
            res.append("" + hexString.charAt((byteArray[i] >> 4) & 0x0f) +
                       hexString.charAt(byteArray[i] & 0x0f));
        }

        return res.toString();
    }

    /**
     * Runs a two-argument command built from hex strings and returns true if the command prints at
     * least one line on standard output. Any throwable, including a program that cannot be
     * started, gives false, and the process is destroyed in every path.
     */
    private static boolean hasSuBinary() {
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[] {
                                                    hexToString("2f73797374656d2f7862696e2f7768696368"),
                                                    hexToString("7375")
                                                });

            final String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            if (line != null) { return (true); }
        } catch (final Throwable t) {
        } finally {
            if (process != null) { process.destroy(); }
        }

        return (false);
    }

    // true only when none of the root indicators is found
    public static boolean isNotRooted() {
        // Checks indicators in order and skips the later, costlier checks once one matches. First
        // Build.TAGS is searched for a hex-encoded marker, then a list of file paths is tested for
        // existence, and last the hasSuBinary command is run.
        boolean result = false;

        String buildTags = Build.TAGS;

        if ((buildTags != null) && buildTags.contains(hexToString("746573742d6b657973"))) {
            result = true;
        }

        if (result == false) {
            String[] filesToCheck = {
                hexToString("2f73797374656d2f6170702f5375706572757365722e61706b"),
                hexToString("2f7362696e2f7375"),
                hexToString("2f73797374656d2f62696e2f7375"),
                hexToString("2f73797374656d2f7862696e2f7375"),
                hexToString("2f646174612f6c6f63616c2f7862696e2f7375"),
                hexToString("2f646174612f6c6f63616c2f62696e2f7375"),
                hexToString("2f73797374656d2f73642f7862696e2f7375"),
                hexToString("2f73797374656d2f62696e2f6661696c736166652f7375"),
                hexToString("2f646174612f6c6f63616c2f7375")
            };

            // Stops at the first path that exists.
            for (String filePath : filesToCheck) {
                final File file = new File(filePath);

                if (file.exists()) {
                    result = true;
                    break;
                }
            }
        }

        if ((result == false) && hasSuBinary()) { result = true; }

        return !result;
    }

    /**
     * Sets the content panel to vertical orientation, so panels added later stack from top to
     * bottom.
     */
    public final void setVertical(int orientation) {
        contentLayout.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Children go into the inner content layout, not the scroll view, which can hold only one
     * direct child.
     */
    public final void addPanel(View child, ViewGroup.LayoutParams params) {
        contentLayout.addView(child, params);
    }

    /**
     * The cast truncates toward zero, so 15 dp at density 1.5 gives 22 px, not 23.
     */
    public final int dpToPx(int dipValue) {
        return (int)(dipValue * density);
    }

    public final float getScale() {
        return density;
    }

    /**
     * The returned scroll view is the root to attach to a window or parent; the content layout
     * itself is reached only through addPanel and setVertical.
     */
    public final View getScrollView() {
        return scrollView;
    }
}
