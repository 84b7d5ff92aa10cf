/*
 * Maps 67 units to their integer codes and back. The codes rise from 1 with gaps at 12 to 20, 40
 * and 55 to 60, so swigToEnum cannot use positions and finds each unit by scanning.
 */
package com.weldarex.iec61850.enums;

public enum SIUNIT {

  noUnit(1),
  meter(2),
  kilogram(3),
  second(4),
  ampere(5),
  kelvin(6),
  mole(7),
  candela(8),
  degree(9),
  radian(10),
  steradian(11),
  gray(21),
  becquerel(22),
  degrees_celsius(23),
  seivert(24),
  farad(25),
  coulomb(26),
  siemens(27),
  henry(28),
  volt(29),
  ohm(30),
  joule(31),
  newton(32),
  hertz(33),
  lux(34),
  lumen(35),
  weber(36),
  tesla(37),
  watt(38),
  pascal_(39),
  square_meter(41),
  cubic_meter(42),
  meters_per_second(43),
  meters_per_second_squared(44),
  cubic_meters_per_second(45),
  meters_per_cubic_meter(46),
  kilogram_meter(47),
  kilogram_per_cubic_meter(48),
  meter_square_per_second(49),
  watt_per_meter_kelvin(50),
  joule_per_kelvin(51),
  parts_per_million(52),
  rotations_per_second(53),
  radian_per_second(54),
  volt_ampere(61),
  watts(62),
  volt_ampere_reactive(63),
  phi(64),
  cos_phi(65),
  volt_seconds(66),
  volt_square(67),
  amp_second(68),
  amp_square(69),
  amp_square_second(70),
  amp_square_hour(71),
  watt_hours(72),
  volt_ampere_reactive_hours(73),
  volts_per_hertz(74),
  hertz_per_second(75),
  char_(76),
  char_per_second(77),
  kgm_squared(78),
  dB(79),
  joules_per_watt_hour(80),
  watts_per_second(81),
  l_per_second(82),
  dBm(83);

  public final int swigValue() {
    return swigValue;
  }

  public static SIUNIT swigToEnum(int swigValue) {
    SIUNIT[] swigValues = SIUNIT.class.getEnumConstants();
    // The first unit has code 1 and codes only grow, so index i always holds a code above i and
    // this check never passes. For example, 29 finds pascal_ (39) at index 29, and the loop then
    // returns volt.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SIUNIT swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Codes in the gaps, such as 15 or 40, and any code above 83 end here.
    throw new IllegalArgumentException("No enum " + SIUNIT.class + " with value " + swigValue);
  }

  private SIUNIT() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * All 67 units use this constructor, so the counter ends at 84 after dBm(83).
   */
  private SIUNIT(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SIUNIT(SIUNIT swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
