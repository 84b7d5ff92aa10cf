// Stand-in for ACCON-AGLink 4 (de.deltalogic.accon.aglink4), the Siemens S7 communication library: no PLC is ever reached.
package de.deltalogic.accon.aglink4;

/** The parts of an S7 DATE_AND_TIME value; weekday 1 is Sunday. */
public class AglDateAndTime {
    public final int year;
    public final int month;
    public final int day;
    public final int hour;
    public final int minute;
    public final int second;
    public final int millisecond;
    public final int weekday;

    public AglDateAndTime(int year, int month, int day, int hour, int minute, int second, int millisecond, int weekday) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.millisecond = millisecond;
        this.weekday = weekday;
    }
}
