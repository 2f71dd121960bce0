package com.britedor.nobj;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * One scan detail and its value, as sent to the EDF server.
 */
public class T_EDFValues implements java.io.Serializable {
    private String scanDetail;
    private String value;

    public String getScanDetail() {
        return scanDetail;
    }

    public void setScanDetail(String scanDetail) {
        this.scanDetail = scanDetail;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    // Axis bean metadata: the type's QName in the service's namespace and its fields
    private static TypeDesc typeDesc = new TypeDesc(T_EDFValues.class, true);

    static {
        typeDesc.setXmlType(new QName(T_EDFData.NAMESPACE, "T_EDFValues"));
        T_EDFData.addField(typeDesc, "scanDetail", T_EDFData.XSD_STRING);
        T_EDFData.addField(typeDesc, "value", T_EDFData.XSD_STRING);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    public static Serializer getSerializer(String mechType, Class javaType, QName xmlType) {
        return new BeanSerializer(javaType, xmlType, typeDesc);
    }
}
