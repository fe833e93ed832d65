// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (ksoap2 is not served here):
// only what cn.lanroren.base.net.soap.SFAccessClient uses.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a SOAP 1.1 envelope over HttpURLConnection and reads the reply's result value.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends the envelope (text/xml, SOAPAction header) and sets envelope.bodyIn to the text of
     * the single result element inside the body's response element. A SOAP Fault, or an HTTP
     * error without an envelope, throws IOException.
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            OutputStream out = conn.getOutputStream();
            out.write(request);
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            try {
                envelope.bodyIn = parse(in, code);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    private static Object parse(InputStream in, int code) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        try {
            parser.setInput(in, null);
            // Envelope > Body > first element (the response or a Fault)
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, SoapEnvelope.ENV, "Envelope");
            do {
                parser.nextTag();
            } while (!(parser.getEventType() == XmlPullParser.START_TAG && "Body".equals(parser.getName())));
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                return null;
            }
        } catch (XmlPullParserException e) {
            if (code >= 400) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            throw e;
        }
        if ("Fault".equals(parser.getName())) {
            String fault = "SOAP fault";
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "faultstring".equals(parser.getName())) {
                    fault = parser.nextText();
                    break;
                }
            }
            // A fault is thrown here as an IOException carrying its faultstring, where ksoap2
            // stores a SoapFault in bodyIn and getResponse throws it.
            throw new IOException(fault);
        }
        // The response element's first child holds the result text.
        if (parser.nextTag() != XmlPullParser.START_TAG) {
            return null;
        }
        String text = parser.nextText();
        return text.length() == 0 ? null : text;
    }
}
