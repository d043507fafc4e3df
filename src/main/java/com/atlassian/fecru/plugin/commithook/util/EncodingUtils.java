/*
 * Turns stored passwords into base64 of their UTF-8 bytes and back. It also gives templates one
 * shared instance whose html and json methods escape text for those two contexts.
 */
package com.atlassian.fecru.plugin.commithook.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringEscapeUtils;

/** Base64 for stored passwords, and the escapes that templates call on "encoder". */
public class EncodingUtils {
    private static final EncodingUtils INSTANCE = new EncodingUtils();

    public static EncodingUtils instance() { return INSTANCE; }

    public static String base64Encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException when value is not valid base64, and NullPointerException
     * when it is null.
     */
    public static String base64Decode(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    public String html(String value) { return StringEscapeUtils.escapeHtml(value); }

    /** For a JSON string. */
    public String json(String value) { return StringEscapeUtils.escapeJava(value); }
}
