package com.braravik.taglib.common;

import java.net.URLEncoder;

import javax.servlet.jsp.JspException;

import org.apache.struts.taglib.TagUtils;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.util.ResponseUtils;

public class EncodeTag extends WriteTag {
	private static final long serialVersionUID = -698019803722622005L;	

	/**
	 * 文字编码格式。
	 */
	private String encode;

	private TagUtils tagUtils = TagUtils.getInstance();

	// --------------------------------------------------------- Public Methods

	/**
	 * Render the requested property value as a String. 注意：该方法完全继承自Struts的WriteTag。如有疑问可参阅Struts的WriteTag。
	 * 
	 * @exception JspException
	 *                if the requested bean or property cannot be found
	 */
	public int doStartTag() throws JspException {
		// When ignore is set, a missing bean produces no output instead of reaching the property
		// lookup.
		if (ignore
				&& (tagUtils.lookup(pageContext, name, scope) == null)) {
			return SKIP_BODY;
		}
		// The default is stored in the field, so it stays set if this tag instance is reused.
		if (encode == null) {
			encode = "UTF-8";
		}
		// Look up the requested bean (if necessary)
		Object value = tagUtils
			.lookup(pageContext, name, property, scope);

		if (value == null) {
			return (SKIP_BODY);
		}

		// Convert value to the String form
		String output = formatValue(value);

		// URL-encodes the text, e.g. "a b" becomes "a+b". On failure, such as an unknown charset
		// name, the text is written unencoded.
		try {
			output = URLEncoder.encode(output, encode);
		} catch (Exception e) {
		}
			
		// Print this property value to our output writer
		if (filter) {
			// HTML escaping is applied after URL encoding.
			tagUtils.write(pageContext, ResponseUtils.filter(output));
		} else {
			tagUtils.write(pageContext, output);
		}

		// Continue processing this page
		return SKIP_BODY;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getEncode() {
		return encode;
	}

}
