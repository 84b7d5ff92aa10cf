// Stand-in for the TMW IEC 61850 client library (com.weldarex.iec61850), which no registry serves.
package com.weldarex.iec61850;

/** MMS authentication of a client association. */
public enum AuthMechanism {
  None,
  MMS_Auth_Weak
}
