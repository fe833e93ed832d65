// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 is not
// served here): only what cn.lanroren.base.net.soap.SFAccessClient uses.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Writes the outgoing SOAP 1.1 envelope as text and holds the reply's single result value.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: properties are written in the operation's namespace, without prefixes. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /**
     * The text of the single result element of the reply (e.g. WebCallResult), or null when the
     * reply has none or it is empty.
     */
    public Object getResponse() {
        // Gives a String or null, where ksoap2 returns the result as a SoapPrimitive or
        // SoapObject.
        return bodyIn;
    }

    /** The request as a SOAP 1.1 envelope (UTF-8 text). */
    public String toXml() {
        SoapObject op = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV)
                .append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
                .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Body>");
        String opTag = dotNet ? op.name : "n0:" + op.name;
        sb.append("<").append(opTag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(op.namespace).append("\"");
        sb.append(">");
        for (String[] p : op.properties) {
            String tag = dotNet ? p[0] : "n0:" + p[0];
            if (p[1] == null) {
                sb.append("<").append(tag).append(" i:nil=\"true\" />");
            } else {
                sb.append("<").append(tag).append(" i:type=\"d:string\">").append(escape(p[1]))
                        .append("</").append(tag).append(">");
            }
        }
        sb.append("</").append(opTag).append(">");
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    // CR is written as a character reference, so "\r\n" between batched requests survives XML
    // line-end normalisation.
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
