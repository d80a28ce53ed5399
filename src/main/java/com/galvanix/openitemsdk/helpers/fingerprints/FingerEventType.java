/*
 * Event kinds a fingerprint scanner reports, each with an int code equal to its position, from
 * FINGER_VALIDATED at 0 to NO_FINGER at 5.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

/**
 * Native numeric values, numbered in declaration order from 0.
 */
public enum FingerEventType {
  FINGER_VALIDATED,
  INVALID_FINGER,
  FINGER_ENROLLED,
  FINGER_ENROLLING,
  FINGER_SCANNED,
  NO_FINGER;

  public final int swigValue() {
    return swigValue;
  }

  public static FingerEventType swigToEnum(int swigValue) {
    FingerEventType[] swigValues = FingerEventType.class.getEnumConstants();
    // Takes the fast path when the code equals the index, otherwise scans every constant, and
    // throws for an unknown code.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FingerEventType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FingerEventType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FingerEventType() {
    // The counter lives in a nested class because an enum constructor may not read its own enum's
    // static fields.
    this.swigValue = SwigNext.next++;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
