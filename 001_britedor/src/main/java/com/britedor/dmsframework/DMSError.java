package com.britedor.dmsframework;

import com.britedor.util.Trace;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.axis.AxisFault;
import org.w3c.dom.Element;

/**
 * <P><B>Retrieve the error messages from the resource bundle and populate the Fault object we pass back to webservice's client.</B>.</p>
 */

public class DMSError
{
  static ResourceBundle dmsErrors;
  static String initError;
  static String initDetails;
  
  private static final String resourceBundleClass = "com.britedor.errorbundle.ErrorBundle";
  
  static {
    try {
      Trace.debug(null,"The current system local is: "+Locale.getDefault());
      dmsErrors = ResourceBundle.getBundle(resourceBundleClass);
      Trace.debug(null,"Resource bundle successfully loaded for system locale");      
    }
    catch(Exception e) {
      Trace.error(null,"Could not load "+resourceBundleClass+" resource bundle.  Might be a locale issue."+e.getMessage());
      // If we get here, the system locale isn't making it happen.  Fall back to US locale and see what happens
      try {
        Trace.debug(null,"About to load the resource bundle in fallback locale: "+Locale.US);        
        dmsErrors = ResourceBundle.getBundle(resourceBundleClass,Locale.US);
        Trace.debug(null,"Resource bundle successfully loaded for fallback locale");
      }
      catch(Exception e2) {
        initError="5500 Special exception: Couldn't initialize error messages.";
        initDetails = "Could not load resource bundle in system locale or fallback locale: "+e2.getMessage();
        Trace.error(null,initDetails,e2);
      }
    }
  }
  
  public static String getString(int error) {
    // Needed because dmsErrors is null whenever initError is set.
    if (initError!=null) return initError;
    // Numeric codes are looked up by their decimal string, e.g. 5500 becomes "5500".
    return getString(new Integer(error).toString());
  }
  
  public static String getString(String code) {
    if (initError!=null) return initError;
    // ResourceBundle throws MissingResourceException for a code the bundle lacks.
    return dmsErrors.getString(code);
  }

  public static AxisFault getFault(String code) {
    return getFault(code,null,null);
  }
  
  public static AxisFault getFault(String code, String info) {
    return getFault(code,info,null);
  }
  
  public static AxisFault getFault(String code, String info, Exception e) {
    AxisFault myFault = new AxisFault();
    myFault.setFaultActor("ServerDMS");
    // A failed bundle load overrides the requested code; the fault then always carries 5500 and
    // the load error as its reason.
    if (initError!=null) {
      myFault.setFaultCodeAsString("5500");
      myFault.setFaultString(initError);
      myFault.setFaultReason(initDetails);
    }
    else {
      myFault.setFaultCodeAsString(code);
      String faultReason = getString(code);
      myFault.setFaultReason(faultReason);
      Trace.error(null, code+" - "+faultReason+(info!=null?(" - "+info):""));
      // Details are added in this order: info (only if non-empty), then "Stack trace:", then one
      // detail per frame.
      if ( (info!=null) && (info.length()!=0) ) myFault.addFaultDetailString(info);
      // update the client with the stack trace
      if (e!=null) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if ((stackTrace!=null)&&(stackTrace.length>0)) {
          myFault.setStackTrace(stackTrace);
          myFault.addFaultDetailString("Stack trace:");
          for (int i=0; i<stackTrace.length; i++) {
            String strackTraceRow = e.getStackTrace()[i].toString();
            Trace.error(null, strackTraceRow);
            myFault.addFaultDetailString(strackTraceRow);
          }
        }
      }
    }
    return myFault;
  }
  
  /**This method gets the fault details that might be present in an exception thrown on client side of webservices calls.
   * @param ex The exception generated from a webservices call
   * @return The fault details, or the exception's string form if there are none
   */
  public static String extractFaultDetailsFromAxisFault(Exception ex){
    // Skips the first fault detail and joins the text of the rest, each followed by a newline;
    // e.g. details [x, a, b] give "a\nb\n". With fewer than two details, or for a non-AxisFault,
    // this falls back to ex.toString().
    String errorMsg = "";
    if( ex instanceof AxisFault ){
      AxisFault af = (AxisFault)ex;
      Element[] faultDetails =  af.getFaultDetails();
      if ( faultDetails != null && faultDetails.length >= 2){
        // start at index 1, leaving out the first detail
        for ( int i =1; i< faultDetails.length; i++ ){
          errorMsg +=  ((faultDetails[i]).getFirstChild()).getNodeValue();
          errorMsg = errorMsg+"\n"; 
        }
      }
    }
    if ("".equals(errorMsg)){
      errorMsg = ex.toString();
    }
    return errorMsg;
  }
  
}
