/*
 * Sends scan details to a SOAP service through Apache Axis, reading the endpoint, namespace and
 * job ID from the EDFGenericApp resource bundle. Input comes either from command-line arguments
 * (activation code first, then scandetail:value pairs) or from lines read on standard input. Both
 * paths parse text into T_EDFValues and pass the list to submit(List), which wraps it in one
 * T_EDFData and invokes edfSubmit. The activation code is shared state: only the argument parser
 * sets it, and it is read when the call is made.
 */
package com.britedor.server.edf.GenericApp;

import com.britedor.nobj.T_EDFData;
import com.britedor.nobj.T_EDFValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

public class EDFGenericApp {
    protected String endpointURL = null;
    protected String qname = null;
    protected String jobid = null;
    /**
     * Stays null on the standard-input path, so those calls send a null first argument.
     */
    protected String activationCode = null;
    protected ResourceBundle myResources = null;

    public EDFGenericApp() {
        // getString throws MissingResourceException for an absent key, so construction fails
        // unless all three keys exist.
        myResources = ResourceBundle.getBundle("EDFGenericApp", Locale.getDefault());
        this.endpointURL = myResources.getString("endpointURL");
        this.qname = myResources.getString("qname");
        this.jobid = myResources.getString("jobid");
    }

    /**
     * A new Axis Call is built on every submission; the jobid and activationCode fields are read
     * at invoke time.
     */
    public void submit(List valueList) throws Exception {
        Service service = new Service();
        Call call = (Call)service.createCall();

        call.setTargetEndpointAddress(new java.net.URL(endpointURL));
        call.setOperationName(new QName(qname, "edfSubmit"));
        call.addParameter("arg1", org.apache.axis.encoding.XMLType.XSD_STRING, javax.xml.rpc.ParameterMode.IN);
        call.addParameter("arg2", org.apache.axis.encoding.XMLType.SOAP_ARRAY, javax.xml.rpc.ParameterMode.IN);
        call.setReturnType(org.apache.axis.encoding.XMLType.AXIS_VOID);

        T_EDFData data[] = new T_EDFData[1];
        data[0] = new T_EDFData();
        data[0].setDelayToSend(10);
        data[0].setErrorMessage("");

        T_EDFValues values[] = null;

        // An empty list, including one where every piece parsed to null, is rejected before any
        // network call.
        if (valueList == null || valueList.size() == 0) {
            throw new Exception("T_EDFValues is null");
        } else {
            values = new T_EDFValues[valueList.size()];

            valueList.toArray(values);
            data[0].setValues(values);
            data[0].setJobID(this.jobid);
            // The argument order must match arg1 (string) and arg2 (SOAP array) declared above.
            call.invoke(new Object[] { activationCode, data });
        }
    }

    public void submit() {
        while (true) {
            try {
                StringBuffer sb = new StringBuffer();
                int i;
                System.out.print(">Command: ");

                // Each byte becomes one char, and the newline (10) stays in the buffer; the
                // tokenizer in processInput drops it later.
                do {
                    i = System.in.read();
                    if (i == -1) { submit(sb.toString()); return; } // end of input: its last line, then stop
                    sb.append((char) i);
                } while (i != 10);
                System.out.println("the input is " + sb.toString());
                submit(sb.toString());
            } catch (Exception e) {
                if (e instanceof AxisFault) {
                    AxisFault faultEx = (AxisFault) e;
                    System.out.println(faultEx.getFaultString());
                } else {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    protected void submit(String inputString) throws Exception {
        // A blank line is skipped silently rather than reaching the empty-list exception.
        if (inputString != null && !inputString.trim().equals("")) {
            List values = processInput(inputString);
            submit(values);
        }
    }

    protected void submit(String[] args) throws Exception {
        if (args != null && args.length > 0) {
           List values = processInput(args);
           submit(values);
        }
    }

    private List processInput(String line) throws Exception {
        ArrayList retVal = new ArrayList();
        String line2 = line;
        if (line != null && !line.trim().equals("")) {
            // a quoted part up to the second double quote is taken as one pair
            int pos = line.indexOf("\"");
            // Only a quote after index 0 starts a quoted pair. For `name:"a b" x:1`, line1 is
            // `name:"a b"` and the rest is `x:1`.
            if (pos > 0) {
                pos = line.indexOf("\"", pos + 1);
                if (pos > 0) {
                    String line1 = line.substring(0, pos + 1);
                    T_EDFValues value = createT_EDFValues(line1);
                    if (value != null) {
                        retVal.add(value);
                    }
                    // if (there is a space given)
                    if (pos + 2 < line.length()) {
                        // Skips the single character after the closing quote; if nothing follows
                        // it, no tokens remain.
                        line2 = line.substring(pos + 2, line.length());
                    } else {
                        line2 = null;
                    }
                }
            }

            if (line2 != null) {
                // Default delimiters split on spaces, tabs and line breaks, so the trailing
                // newline of a typed line yields no token.
                StringTokenizer st = new StringTokenizer(line2);
                while (st.hasMoreTokens()) {
                    String next = st.nextToken();
                    T_EDFValues value = createT_EDFValues(next);
                    if (value != null) {
                        retVal.add(value);
                    }
                }
                return retVal;
            }
        }
        return retVal;
    }

    private List processInput(String[] args) throws Exception {
        ArrayList retVal = new ArrayList();
        // A single argument returns an empty list and leaves activationCode unset, which
        // submit(List) then rejects.
        if (args != null && args.length > 1) {
            activationCode = args[0];
            for (int i = 1; i < args.length; i++) {
                T_EDFValues value = createT_EDFValues(args[i]);
                if (value != null) {
                    retVal.add(value);
                }
            }
            return retVal;
        }
        return retVal;
    }


    /**
     * Returns null for blank input so callers can skip it; malformed pairs throw instead.
     */
    private T_EDFValues createT_EDFValues(String str) throws Exception {
        T_EDFValues value = null;

        if (str != null && !str.trim().equals("")) {
            int pos = str.indexOf(":");
            // The colon must have text on both sides: `:5` and `temp:` both throw. The split
            // happens at the first colon, so `a:b:c` gives detail `a` and value `b:c`.
            if (pos <= 0 || pos >= str.length() - 1) {
                throw new Exception("invalid scandetails");
            } else {
                value = new T_EDFValues();
                String scandetail = str.substring(0, pos);
                String scandetailvalue = str.substring(pos + 1, str.length());
                //replace double quotes and carets with spaces
                scandetailvalue = scandetailvalue.replace('"', ' ');
                scandetailvalue = scandetailvalue.replace('^', ' ');
                scandetailvalue = scandetailvalue.trim();

                value.setScanDetail(scandetail);
                value.setValue(scandetailvalue);
            }
        }
        return value;
    }

    public static void main(String[] args) {
        try {
            EDFGenericApp edfGenApp = new EDFGenericApp();
            if (args.length != 0) {
                for (int i = 0; i < args.length; i++) {
                    System.out.println("Arg[" + i + "]: " + args[i]);
                }
             // Parse or SOAP errors from here end the program with the exception printed to
             // standard error.
             edfGenApp.submit(args);
            } else {
                   System.out.println("Missing Activation Code, scan details, and values to be passed in");
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
}
