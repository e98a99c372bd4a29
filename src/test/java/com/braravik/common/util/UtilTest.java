/*
 * Checks three utilities: DES encryption round-trips through a fresh instance with the same key,
 * Tree keeps children in insertion order and allows one ID under several parents, and html2Text
 * strips tags and decodes entities.
 */
package com.braravik.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class UtilTest {

    @Test
    public void desEncrypterRoundTrips() {
        DesEncrypter encrypter = new DesEncrypter("DES_KEY_PLACEHOLDER");
        String secret = encrypter.encrypt("pässwörd 1");
        assertFalse(secret.contains("pässwörd"));
        // A new instance with the same key decrypts the text, so the key is the only state needed.
        assertEquals("pässwörd 1", new DesEncrypter("DES_KEY_PLACEHOLDER").decrypt(secret));
        assertNotEquals(secret, new DesEncrypter("other key").encrypt("pässwörd 1"));
    }

    /** As GroupTreeBuilder fills it: the root under "", groups under groups, a member twice. */
    @Test
    public void tree() {
        Tree tree = new Tree();
        tree.addNode("root", "", "R");
        tree.addNode("g1", "root", "G1");
        tree.addNode("u", "root", "U");
        // The same ID added under a second parent appears in both child lists.
        tree.addNode("u", "g1", "U");
        tree.select("g1");
        assertEquals(Arrays.asList("root"), tree.getChildren(""));
        // Children come back in insertion order.
        assertEquals(Arrays.asList("g1", "u"), tree.getChildren("root"));
        assertEquals(Arrays.asList("u"), tree.getChildren("g1"));
        assertEquals("G1", tree.getNode(tree.getSelected()));
        assertNull(tree.getNode("none"));
    }

    @Test
    public void html2Text() throws Exception {
        assertEquals("Hello world & co", StringUtils.html2Text("<p>Hello <b>world</b> &amp; co</p>"));
        // Plain text without markup passes through unchanged.
        assertEquals("http://example.com/", StringUtils.html2Text("http://example.com/"));
    }
}
