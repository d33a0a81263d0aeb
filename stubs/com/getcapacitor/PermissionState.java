/* Stand-in for the Capacitor Android bridge (not served as a jar here): a small working bridge. */
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED, PROMPT }
