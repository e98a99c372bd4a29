/*
 * Writes the tag body as plain text. doEndTag converts the buffered HTML body to text, falls back
 * to the raw body if parsing fails, and cuts the result to length characters when length is set.
 * It then writes the text and clears length.
 */
package com.braravik.taglib.common;

import com.braravik.common.util.StringUtils;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.taglib.TagUtils;
import org.htmlparser.util.ParserException;

/**
 * 过滤HTML字段，并输出纯文本
 */
public class FilterHtmlTag extends BodyTagSupport {
	
    private static Log log = LogFactory.getLog(FilterHtmlTag.class);
    
    private String length;

	private static final long serialVersionUID = 4084689729104734309L;

	/**
     * Convert the body content to plain text, truncate it to length if set, and write it out.
     */
    public int doEndTag() throws JspException {
        String source = getBodyContent().getString();
        if (source == null)
        	source = "";
        
        String result = "";
    	try {
    		result = StringUtils.html2Text(source);    	
    	} catch(ParserException ex) {
    		log.error("Unable to convert sourc to text:"+source);
    		result = source;
    	}
    	    	
    	// For example, length "10" and a 25-character result keep the first 10 characters; a
    	// length that is not numeric throws NumberFormatException.
    	if (length != null && length.length() >0) {
    		if (result.length() > Integer.parseInt(length))
    			result = result.substring(0, Integer.parseInt(length));
    	}
    	    	
        TagUtils.getInstance().write(pageContext, result);
        
        // Reset so a later use of this handler without a length attribute writes the full text.
        length = null;
        return EVAL_PAGE;
    }


	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}
}
