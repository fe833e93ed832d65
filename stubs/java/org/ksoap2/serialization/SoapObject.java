// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (ksoap2 is not served here):
// only what cn.lanroren.base.net.soap.SFAccessClient uses.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An operation element with its namespace, name and ordered properties.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<String[]>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // Values are kept as strings; ksoap2 keeps the object itself.
        properties.add(new String[]{name, value == null ? null : value.toString()});
        return this;
    }
}
