package com.britedor.dmsframework;

import com.britedor.util.Trace;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.axis.AxisFault;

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
    if (initError!=null) return initError;
    return getString(new Integer(error).toString());
  }
  
  public static String getString(String code) {
    if (initError!=null) return initError;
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
    if (initError!=null) {
      myFault.setFaultCodeAsString("5500");
      myFault.setFaultString(initError);
      myFault.setFaultReason(initDetails);
    }
    else {
      myFault.setFaultCodeAsString(code);
      myFault.setFaultReason(getString(code));
      if ( (info!=null) && (info.length()!=0) ) myFault.addFaultDetailString(info);
      if (e!=null) {
        StackTraceElement[] stackTrace = e.getStackTrace();
        if ((stackTrace!=null)&&(stackTrace.length>0)) {
          myFault.setStackTrace(stackTrace);
          myFault.addFaultDetailString("Stack trace:");
          for (int i=0; i<stackTrace.length; i++) {
            myFault.addFaultDetailString(e.getStackTrace()[i].toString());
          }
        }
      }
    }
    return myFault;
  }
  
  
}
