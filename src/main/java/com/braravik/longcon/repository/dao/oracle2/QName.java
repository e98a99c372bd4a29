/*
 * encode is a pure static function, so the same type and identifier always give the same name; the
 * value DAOs build their statements on that to find again the table they wrote.
 */
package com.braravik.longcon.repository.dao.oracle2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names the value table of one property when every property has a table of its own.
 * <p>
 * The name is also used as a table alias and, followed by "value", as a column alias, so it is
 * kept within 25 characters (Oracle's limit of 30 less five). A short identifier of lower-case
 * letters, digits and underscores is kept as it is ("V6_visible"); any other identifier is
 * replaced by a hash of it ("V6H" and up to 13 base-36 digits). The two forms cannot meet, and
 * neither can the names of two types.
 */
public class QName {

    /**
     * Names start with V, an optional N, the type's digits and an underscore before the
     * identifier, so twenty identifier characters stay within 25 as long as that prefix has at
     * most five characters; "V6_" for type 6 uses three.
     */
    private static final int MAX_PLAIN_LENGTH = 20;

    public static String encode(int propertyType, String propertyId) {
        StringBuilder name = new StringBuilder("V");
        // Math.abs drops the sign, so the N marks negative types: -3 gives "VN3…" and 3 gives
        // "V3…".
        if (propertyType < 0) {
            name.append('N');
        }
        name.append(Math.abs(propertyType));
        // An empty identifier fails the + and is hashed; a null one throws NullPointerException
        // from length().
        if (propertyId.length() <= MAX_PLAIN_LENGTH && propertyId.matches("[a-z0-9_]+")) {
            return name.append('_').append(propertyId).toString();
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(
                    propertyId.getBytes(StandardCharsets.UTF_8));
            // The first eight digest bytes are packed big-endian into a long.
            long hash = 0;
            for (int i = 0; i < 8; i++) {
                hash = (hash << 8) | (digest[i] & 0xff);
            }
            // Masking off the sign bit keeps Long.toString from writing a minus sign, and a 63-bit
            // value never takes more than 13 base-36 digits; the upper-case H can't follow a plain
            // name, whose next character is always the underscore.
            return name.append('H').append(Long.toString(hash & Long.MAX_VALUE, 36)).toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new IllegalStateException(e);
        }
    }
}
