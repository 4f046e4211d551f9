/*
 * Text helpers for URL encoding, network addresses and ICE candidate lines, plus random strings.
 * The candidate checks lower-case the line and look for fixed tokens. The IPv6 check runs one
 * precompiled pattern, and every random string draws from one shared SecureRandom.
 */
package com.brirolin.base.toolkit;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern IPV6 = Pattern.compile("(^|\\s)[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}(\\s|$)");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * URL-encodes text as UTF-8; null gives "".
     */
    public static String toURLEncoded(String text) {
        if (text == null) {
            return "";
        }
        try {
            // Uses form encoding: a space becomes "+", and non-ASCII characters become %XX escapes
            // of their UTF-8 bytes.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * Turns an address as DhcpInfo holds it (first octet in the lowest byte) into dotted text.
     */
    public static String intToIp(int ip) {
        // Example: 0x0101A8C0 gives 192.168.1.1. The unsigned shift and the mask keep the top byte
        // free of sign extension.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }

    /**
     * Whether the text (an address, or an ICE candidate line) holds an IPv6 address.
     */
    public static boolean isIPV6Format(String text) {
        return text != null && IPV6.matcher(text).find();
    }

    /**
     * Whether an ICE candidate line is a TCP candidate.
     */
    public static boolean isTCP(String candidate) {
        // The surrounding spaces stop longer tokens that contain "tcp", such as "tcptype", from
        // matching by themselves.
        return candidate != null && candidate.toLowerCase(Locale.ROOT).contains(" tcp ");
    }

    /**
     * Whether an ICE candidate line is a relay (TURN) candidate.
     */
    public static boolean isRelay(String candidate) {
        return candidate != null && candidate.toLowerCase(Locale.ROOT).contains("typ relay");
    }

    /**
     * @return length random letters and digits
     */
    public static String getRandomStr(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Null-safe: two nulls are equal, a null and a text are not.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
