/*
 * Lists template formats, each with an int code: constants given a number use it, aliases such as
 * Sagem_CFV copy their target's code, and SwigNext tracks the previous code plus one for a
 * constant given neither. swigToEnum turns a code back into a constant, returns the first declared
 * constant for an alias code, and throws for an unknown one.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

public enum FingerTemplateType {
  Morpho_CFV(0),
  Sagem_CFV(Morpho_CFV),
  Morpho_PkMat(1),
  Sagem_PKMAT(Morpho_PkMat),
  Morpho_PkCompV2(2),
  Sagem_PKCOMPV2(Morpho_PkCompV2),
  Morpho_PkLite(3),
  ANSI_378(10),
  ANSI_378_2009(11),
  ISO_19794_2(20),
  ISO_19794_2_CF_NS(21),
  ISO_19794_2_CF_CS(22),
  ISO_19794_2_2011(23),
  CLIPON_UNKNOWN(24),
  NONE(255);

  public final int swigValue() {
    return swigValue;
  }

  public static FingerTemplateType swigToEnum(int swigValue) {
    FingerTemplateType[] swigValues = FingerTemplateType.class.getEnumConstants();
    // The direct index lookup hits only when position equals code, which here holds only for code
    // 0; other codes, such as 22, fall to the linear scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FingerTemplateType swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FingerTemplateType.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FingerTemplateType() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FingerTemplateType(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FingerTemplateType(FingerTemplateType swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
