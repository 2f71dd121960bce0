/*
 * Holds one EDF submission as a serializable bean and describes it to Axis for XML mapping. The
 * static block gives the type a QName in NAMESPACE and adds one nillable element for each of the
 * four fields through addField, which T_EDFValues also calls with the shared NAMESPACE and
 * XSD_STRING. getTypeDesc and getSerializer hand that description to Axis.
 */
package com.britedor.nobj;

import javax.xml.namespace.QName;

import org.apache.axis.description.ElementDesc;
import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanSerializer;

/**
 * One EDF submission: the scan details and their values, the job they belong to,
 * the delay before sending and an error message.
 */
public class T_EDFData implements java.io.Serializable {
    /**
     * Package-private so T_EDFValues can put its type in the same namespace.
     */
    static final String NAMESPACE = "urn:EDFService";
    static final QName XSD_STRING = new QName("http://www.w3.org/2001/XMLSchema", "string");

    private int delayToSend;
    private String errorMessage;
    /**
     * Written as elements of type T_EDFValues, which carries its own type description.
     */
    private T_EDFValues[] values;
    private String jobID;

    public int getDelayToSend() {
        return delayToSend;
    }

    public void setDelayToSend(int delayToSend) {
        this.delayToSend = delayToSend;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public T_EDFValues[] getValues() {
        return values;
    }

    public void setValues(T_EDFValues[] values) {
        this.values = values;
    }

    public String getJobID() {
        return jobID;
    }

    public void setJobID(String jobID) {
        this.jobID = jobID;
    }

    // Axis bean metadata: the type's QName in the service's namespace and its fields
    private static TypeDesc typeDesc = new TypeDesc(T_EDFData.class, true);

    static {
        typeDesc.setXmlType(new QName(NAMESPACE, "T_EDFData"));
        addField(typeDesc, "delayToSend", new QName("http://www.w3.org/2001/XMLSchema", "int"));
        addField(typeDesc, "errorMessage", XSD_STRING);
        addField(typeDesc, "values", new QName(NAMESPACE, "T_EDFValues"));
        addField(typeDesc, "jobID", XSD_STRING);
    }

    static void addField(TypeDesc desc, String name, QName xmlType) {
        ElementDesc field = new ElementDesc();
        field.setFieldName(name);
        // The empty namespace URI writes each field as an unqualified element named after the
        // field.
        field.setXmlName(new QName("", name));
        field.setXmlType(xmlType);
        field.setNillable(true);
        desc.addFieldDesc(field);
    }

    public static TypeDesc getTypeDesc() {
        return typeDesc;
    }

    /**
     * mechType is ignored; the caller's javaType and xmlType are paired with this class's field
     * description.
     */
    public static Serializer getSerializer(String mechType, Class javaType, QName xmlType) {
        return new BeanSerializer(javaType, xmlType, typeDesc);
    }
}
