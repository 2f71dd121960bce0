/*
 * Configures log4j from properties so that every org.apache.axis logger writes only through
 * SoapLogAppender to a temporary file. It then logs five messages and expects the file to hold
 * just two: the SOAPPart message carrying the current XML message and the DeserializerImpl message
 * carrying a multiRef. The Call logger's message has the same text as the kept SOAPPart one and is
 * dropped, so the appender must filter on both logger name and message text.
 */
package com.britedor.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoapLogAppenderTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void onlySoapMessagesAndMultiRefsReachTheFile() throws Exception {
    File log = new File(tmp.getRoot(), "soap.log");
    Properties config = new Properties();
    config.setProperty("log4j.logger.org.apache.axis", "DEBUG, soap");
    // With additivity off, these messages do not also reach the root logger's appenders.
    config.setProperty("log4j.additivity.org.apache.axis", "false");
    config.setProperty("log4j.appender.soap", SoapLogAppender.class.getName());
    config.setProperty("log4j.appender.soap.File", log.getPath());
    config.setProperty("log4j.appender.soap.layout", "org.apache.log4j.PatternLayout");
    // The layout prints the logger name before each message, so the assertion can see which logger
    // wrote each line.
    config.setProperty("log4j.appender.soap.layout.ConversionPattern", "%c: %m%n");
    PropertyConfigurator.configure(config);
    try {
      Logger soapPart = Logger.getLogger("org.apache.axis.SOAPPart");
      Logger deserializer = Logger.getLogger("org.apache.axis.encoding.DeserializerImpl");
      soapPart.debug("currentMessage is now <?xml version=\"1.0\"?><Envelope/>");
      soapPart.debug("some other SOAPPart message");
      deserializer.debug("Got <multiRef id=\"id0\">");
      deserializer.debug("Got <other>");
      Logger.getLogger("org.apache.axis.client.Call").debug("currentMessage is now <?xml from elsewhere");
    }
    finally {
      // PropertyConfigurator changes global log4j state, so the appender and additivity are undone
      // for other tests in the same JVM.
      Logger.getLogger("org.apache.axis").removeAllAppenders();
      LogManager.getLogger("org.apache.axis").setAdditivity(true);
    }
    assertEquals("org.apache.axis.SOAPPart: currentMessage is now <?xml version=\"1.0\"?><Envelope/>\n"
        + "org.apache.axis.encoding.DeserializerImpl: Got <multiRef id=\"id0\">\n",
        new String(Files.readAllBytes(log.toPath())));
  }
}
