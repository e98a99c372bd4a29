/*
 * Holds one helper that strips the markup from HTML using the htmlparser library.
 */
package com.braravik.common.util;

import org.htmlparser.Parser;
import org.htmlparser.util.ParserException;
import org.htmlparser.visitors.TextExtractingVisitor;

/**
 * String helpers.
 */
public class StringUtils {

    /** The text of an HTML fragment, without its tags, with entities decoded. */
    public static String html2Text(String html) throws ParserException {
        Parser parser = Parser.createParser(html, "UTF-8");
        TextExtractingVisitor visitor = new TextExtractingVisitor();
        // visitAllNodesWith walks every node while the visitor gathers the text nodes into one
        // string; a parse failure propagates as ParserException.
        parser.visitAllNodesWith(visitor);
        return visitor.getExtractedText();
    }
}
