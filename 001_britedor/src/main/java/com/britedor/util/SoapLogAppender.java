package com.britedor.util;

import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Rolling file appender that only keeps SOAP messages.
 */

public class SoapLogAppender extends RollingFileAppender {

  //Description: org.apache.axis.SOAPPart - only contains SOAP Messages
  //predicate: currentMessage is now <?xml (SoapMesssage)
  //Description: Includes DeserializerImpl calls
  //predicate: Got <multiRef id=.*>
    
  public void append(LoggingEvent event) {

    // Only two kinds of event reach the file: SOAPPart lines holding a full XML message and
    // DeserializerImpl multiRef lines. Every other event is dropped, whatever its level.
    if (event != null && event.getMessage() != null) {
      String text = String.valueOf(event.getMessage());

        if ("org.apache.axis.SOAPPart".equals(event.getLoggerName()) &&
        ( text.indexOf("currentMessage is now <?xml") != -1)) {

        super.append(event);
      }
      else if ( "org.apache.axis.encoding.DeserializerImpl".equals(event.getLoggerName()) &&
        (text.indexOf("Got <multiRef id=") != -1) ) {
          super.append(event);
      }
    }
  }

}
