/*
 * Adds SIP-typed access to a generic header field. Header and parameter constants are turned into
 * their message spelling and passed to the inherited string-based methods. Reading the name back
 * normalises it to the canonical SIP spelling.
 */
package zalvidor.sip.parser;

import zalvidor.generic.HeaderField;
import zalvidor.generic.exceptions.SyntaxParseException;
import zalvidor.interfaces.NameValuePairInterface;
import zalvidor.sip.enumerators.SipHeaders;
import zalvidor.sip.enumerators.SipParameters;

public class SipHeader extends HeaderField {

    public SipHeader(SipHeaders headerId, String headerValue) {
        // The constant becomes its canonical spelling, such as "Call-ID", before it is stored.
        this(headerId.toString(), headerValue);
    }

    public SipHeader(String headerName, String headerValue) {
        super(headerName, headerValue);
    }

    public SipHeader(String headerString) throws SyntaxParseException {
        super(headerString);
    }

    /**
     * An unknown name gives null, and a compact letter such as "v" gives the full constant.
     */
    public SipHeaders headerId() {
        return SipHeaders.toEnumerator(headerName());
    }

    // Returns true if this header has the given parameter, false otherwise
    public boolean hasParameter(SipParameters paramaterId) {
        // Parameter constants become lowercase dashed names, so TO_TAG is looked up as "to-tag"; a
        // null constant gives false, null or no change without touching the field.
        return (paramaterId != null) ? hasParameterInHeaderField(SipParameters.toString(paramaterId)) : false;
    }

    public NameValuePairInterface parameter(SipParameters paramaterId) {
        return (paramaterId != null) ? parameterInHeaderField(SipParameters.toString(paramaterId)) : null;
    }

    public String parameterValue(SipParameters paramaterId) {
        return (paramaterId != null) ? parameterValueInHeaderField(SipParameters.toString(paramaterId)) : null;
    }

    public void setParameter(SipParameters paramaterId) {
        if (paramaterId != null) {
            // Passes null as the value to the string-based setter.
            setParameter(SipParameters.toString(paramaterId), null);
        }
    }

    public void setParameter(SipParameters paramaterId, String parameterValue) {
        if (paramaterId != null) {
            setParameter(SipParameters.toString(paramaterId), parameterValue);
        }
    }

    public void deleteParameter(SipParameters paramaterId) {
        if (paramaterId != null) {
            deleteParameterInHeaderField(SipParameters.toString(paramaterId));
        }
    }
    
    @Override
    public String name() {
        // A known name, full or compact, comes back in canonical spelling, so "i" is returned as
        // "Call-ID"; an unknown name is returned unchanged.
        return SipHeaders.toString(super.name());
    }
}
