/*
 * Maps 49 curve characteristics to the codes 0 to 48 and back. The codes run without gaps from 0
 * in declaration order, so swigToEnum resolves each valid code by direct index.
 */
package com.weldarex.iec61850.enums;

public enum SETCHARACT {
  None(0),
  ANSIExtremlyInverse(1),
  ANSIVeryInverse(2),
  ANSINormalInverse(3),
  ANSIModerateInverse(4),
  ANSIDefiniteTime(5),
  LongTimeExtremelyInverse(6),
  LongTimeVeryInverse(7),
  LongTimeInverse(8),
  IECNormalInverse(9),
  IECVeryInverse(10),
  IECInverse(11),
  IECExtremelyInverse(12),
  IECShortTimeInverse(13),
  IECLongTimeInverse(14),
  IECDefiniteTime(15),
  Reserved(16),
  Polynom1(17),
  Polynom2(18),
  Polynom3(19),
  Polynom4(20),
  Polynom5(21),
  Polynom6(22),
  Polynom7(23),
  Polynom8(24),
  Polynom9(25),
  Polynom10(26),
  Polynom11(27),
  Polynom12(28),
  Polynom13(29),
  Polynom14(30),
  Polynom15(31),
  Polynom16(32),
  Multiline1(33),
  Multiline2(34),
  Multiline3(35),
  Multiline4(36),
  Multiline5(37),
  Multiline6(38),
  Multiline7(39),
  Multiline8(40),
  Multiline9(41),
  Multiline10(42),
  Multiline11(43),
  Multiline12(44),
  Multiline13(45),
  Multiline14(46),
  Multiline15(47),
  Multiline16(48);

  public final int swigValue() {
    return swigValue;
  }

  public static SETCHARACT swigToEnum(int swigValue) {
    SETCHARACT[] swigValues = SETCHARACT.class.getEnumConstants();
    // For example, 17 returns Polynom1 from index 17 at once. Code 49 fails the bound of 49 and -1
    // fails the sign check, so both fall to the loop, match nothing, and throw.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SETCHARACT swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SETCHARACT.class + " with value " + swigValue);
  }

  private SETCHARACT() {
    this.swigValue = SwigNext.next++;
  }

  private SETCHARACT(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  /**
   * Copies another constant's code and sets the counter past it. If two constants had one code,
   * the scan would return the one declared first.
   */
  private SETCHARACT(SETCHARACT swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
