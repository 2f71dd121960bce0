/*
 * Checks that DMSError.getFault builds an AxisFault whose code, reason and actor come from the
 * error bundle, with the given detail and the cause's stack trace in its details. Also checks
 * getString, and that plain Exceptions extract as their toString.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.axis.AxisFault;
import org.junit.Test;

/**
 * Faults with their messages from the error bundle.
 */
public class DMSErrorTest {

  @Test
  public void aFaultCarriesTheBundleMessageAndItsDetails() throws Exception {
    Exception cause = new IllegalStateException("the cause");
    AxisFault fault = DMSError.getFault("6000", "bad column", cause);
    assertEquals("6000", fault.getFaultCode().getLocalPart());
    assertEquals("Invalid property for the table.", fault.getFaultReason());
    assertEquals("ServerDMS", fault.getFaultActor());
    String details = DMSError.extractFaultDetailsFromAxisFault(fault);
    // The details put the given detail text first, then the cause's first stack frame.
    assertTrue(details, details.contains("\nbad column\nStack trace:\n" + cause.getStackTrace()[0] + "\n"));

    assertEquals("The data management system cache could not be initialized or updated.", DMSError.getString(9000));
    assertEquals("java.lang.Exception: plain", DMSError.extractFaultDetailsFromAxisFault(new Exception("plain")));
  }
}
