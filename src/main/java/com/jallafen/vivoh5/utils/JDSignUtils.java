/*
 * Turns a parameter map and a secret key into a 32-character lowercase hex MD5 signature.
 */
package com.jallafen.vivoh5.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class JDSignUtils {

    /**
     * vivo 签名：去掉空值及 sign、signMethod，按 key 排序拼成 key=value&...，
     * 再拼上 "&" + md5(key)，整体取 md5（小写十六进制）。
     */
    public static String getVivoSign(Map<String, ?> params, String key) {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy sorts keys in case-sensitive String order ("Z" before "a") and leaves
        // the caller's map untouched; a null key throws.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            // Values are compared as text, so the Integer 600 and the string "600" sign alike.
            if (value == null || value.toString().isEmpty() || "sign".equals(name) || "signMethod".equals(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(name).append('=').append(value);
        }
        // If every field was skipped, this hashes "&" plus md5(key); otherwise, for example,
        // md5("amount=600&order=A1&" + md5(key)).
        sb.append('&').append(md5(key));
        return md5(sb.toString());
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0 to 255 keeps each byte at exactly two hex digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
