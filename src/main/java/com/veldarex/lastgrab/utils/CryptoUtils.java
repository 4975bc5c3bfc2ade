/*
 * Encrypts and decrypts strings with AES-CBC, using a fixed key and IV from Constants, and
 * computes Base64 HMACs. createSignatureString builds a request authorization value for a Volley
 * request. It joins the app id, HTTP method, encoded URL, timestamp in seconds, a random nonce and
 * an optional body MD5, then signs that text with getHMAC256 keyed by the Base64-decoded apiKey.
 * Most failures are caught, leaving an empty string or null as the result instead of an exception.
 */
package com.veldarex.lastgrab.utils;

import android.util.Base64;
import android.util.Log;

import com.android.volley.Request;
import com.veldarex.lastgrab.Constants;
import com.veldarex.lastgrab.services.WebService;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static String encrypt256s (String strOriginalString) {
        String strResult = "";
        try {
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec aesKey = new SecretKeySpec(Constants.aesKey256.getBytes("UTF-8"), "AES");
            aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(Constants.aesIV256.getBytes("UTF-8")));
            // The plaintext is encoded as UTF-16LE, two bytes per basic character, so "ab" becomes
            // 4 bytes and PKCS7 pads it to one 16-byte block.
            byte[] byteEncrypted = aesCipher.doFinal(strOriginalString.getBytes("UTF_16LE"));
            strResult = android.util.Base64.encodeToString(byteEncrypted, Base64.NO_WRAP);
        } catch (Exception ex) {
        }

        // Any failure leaves the empty string from the start.
        return strResult;
    }

    public static String decrypt256s (String strEncryptedString) {
        // Stays null when the text cannot be decrypted, so a failure is not read as an empty text.
        String strResult = null;
        try {
            // Input must be Base64 with no line breaks; bad Base64, a wrong key or bad padding
            // throws inside the try and yields null.
            byte[] encrypted = Base64.decode(strEncryptedString, Base64.NO_WRAP);
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec aesKey = new SecretKeySpec(Constants.aesKey256.getBytes("UTF-8"), "AES");
            aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Constants.aesIV256.getBytes("UTF-8")));
            byte[] original = aesCipher.doFinal(encrypted);
            strResult = new String(original, "UTF-8");
        } catch (Exception ex) {
        }

        return strResult;
    }

    /**
     * Computes an HMAC-SHA1 of message keyed by clientSecret, as unwrapped Base64, or "" if the
     * Mac cannot be set up.
     */
    public static String encodeSha256(byte[] clientSecret, byte[] message) {
        String result = "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(clientSecret, "HmacSHA1");
            mac.init(secretKey);
            byte[] hash = mac.doFinal(message);
            result = Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception ex) {

        }

        return result;
    }

    public static String getHMAC256(byte[] clientSecret, byte[] requestData) {
        String hmacSHA256 = null;
        // Built outside the try, so a null or empty key throws IllegalArgumentException to the
        // caller rather than returning null.
        SecretKeySpec secretKey = new SecretKeySpec(clientSecret, "HmacSHA256");

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            mac.update(requestData);

            byte[] hmacArray = mac.doFinal();
            // The 32-byte SHA-256 digest becomes 44 Base64 characters.
            hmacSHA256 = new String(Base64.encode(hmacArray, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return hmacSHA256;
    }

    public static String createSignatureString(WebService.VolleyStringRequest request, boolean enableMd5) {
        String requestContentBase64String = "";
        String requestUri = "";
        try {
            // Lowercasing after encoding also lowercases percent escapes, for example %3A becomes
            // %3a.
            requestUri = URLEncoder.encode(request.getUrl().toLowerCase(), "UTF-8").toLowerCase();
        } catch (Exception ex) {
        }

        String requestHttpMethod;
        // Any method other than POST is signed as GET.
        if (request.getMethod() == Request.Method.POST) {
            requestHttpMethod = "POST";
        } else {
            requestHttpMethod = "GET";
        }

        Date currentDate = new Date();
        // Milliseconds are cut to whole seconds, so 12345678 ms becomes 12345.
        long requestTimeStamp = currentDate.getTime() / 1000;

        String unixTimeStamp = requestTimeStamp + "";
        // Removing the dashes leaves 32 hex characters.
        String nonce = UUID.randomUUID().toString().replaceAll("-", "");

        Log.e("nonce", "nonce = " + nonce);

        try {
            // The body hash is added only when enableMd5 is set and the body is non-empty;
            // otherwise that part stays "" and adds nothing to the signed text.
            if (request.getBody() != null && enableMd5) {
                byte[] content = request.getBody();
                if (content.length != 0) {
                    byte[] requestContentHash = Utils.md5(request.getBody());
                    requestContentBase64String = android.util.Base64.encodeToString(requestContentHash, Base64.NO_WRAP);
                }
            }
        } catch (Exception ex) {
        }

        // Signed data: appId + method + lowercased encoded URI + timestamp + nonce + body MD5
        String signatureRawData = String.format("%s%s%s%s%s%s", Constants.appId, requestHttpMethod, requestUri, unixTimeStamp, nonce, requestContentBase64String);
        byte[] secretKeyByteArray = android.util.Base64.decode(Constants.apiKey, Base64.NO_WRAP);

        String requestSignatureBase64String = "";

        try {
            byte[] signature = signatureRawData.getBytes("UTF-8");
            requestSignatureBase64String = getHMAC256(secretKeyByteArray, signature);
        } catch (Exception ex) {
        }

        // Returns the same nonce and timestamp that went into the signed text, separated by
        // colons.
        return String.format("%s:%s:%s:%s", Constants.appId, requestSignatureBase64String, nonce, unixTimeStamp);

    }
}
