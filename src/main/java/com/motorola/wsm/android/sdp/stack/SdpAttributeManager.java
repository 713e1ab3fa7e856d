/*
 * Keeps an ordered list of SdpAttribute objects and finds them by SdpAttributes constant. It
 * converts each stored name back to a constant, so "a=ptime" matches PTIME. Every lookup is a
 * linear scan that stops at the first match, so with duplicates only the earliest entry is read,
 * changed or removed. toString joins the attributes with CRLF.
 */
package com.motorola.wsm.android.sdp.stack;

import java.util.ArrayList;

public class SdpAttributeManager {

	private ArrayList<SdpAttribute> attributes;


	public SdpAttributeManager() {
		attributes = new ArrayList<SdpAttribute>();
	}

	/**
	 * Duplicates are allowed, so callers that want a single entry should use setAttributeValue
	 * instead.
	 */
	public void addAttribute(SdpAttribute attribute) {
		attributes.add(attribute);
	}

	public void setAttributeValue(SdpAttributes attributeId, String newValue) {
		for (SdpAttribute attribute : attributes) {
			// A name that matches no constant converts to null and is passed over.
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				attribute.setValue(newValue);
				return;
			}
		}
	}

	public void deleteAttribute(SdpAttributes attributeId) {
		int i = 0;
		for (SdpAttribute attribute : attributes) {
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				// Removing by index and returning at once avoids continuing the for-each iterator
				// after the list has changed.
				attributes.remove(i);
				return;
			}
			i++;
		}
	}

	public SdpAttribute attribute(SdpAttributes attributeId) {
		for (SdpAttribute attribute : attributes) {
			if (SdpAttributes.convert(attribute.name()) == attributeId) {
				return attribute;
			}
		}
		return null;
	}

	public boolean hasAttribute(SdpAttributes attributeId) {
		return attribute(attributeId) != null;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		for (SdpAttribute attribute : attributes) {
			result.append("\r\n" + attribute);
		}
		// Each entry is prefixed with CRLF, so this drops the leading one; two attributes give
		// "a=ptime:20\r\na=fmtp:18 annexb=no". With no attributes the text is empty.
		return result.length() > 0 ? result.substring(2) : "";
	}

}
