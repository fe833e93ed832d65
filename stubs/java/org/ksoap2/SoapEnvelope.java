// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (ksoap2 is not served here):
// only what cn.lanroren.base.net.soap.SFAccessClient uses.
package org.ksoap2;

/**
 * A SOAP envelope: the outgoing body object and, after a call, the parsed incoming body.
 */
public class SoapEnvelope {
    /** SOAP 1.1 */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public int version;
    /** The body to send (a SoapObject). */
    public Object bodyOut;
    /** The value found in the reply's body, set by the transport. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
