/*
 * Builds the text of simulator programs as CSV, one row per simulated item, each row holding an
 * item path, a value-source expression and a data type name. Each public static method starts an
 * empty StringBuilder, appends rows through the shared addInstruction helper in a fixed order, and
 * returns the finished string. Rows appear in the output in exactly the order the calls run, so
 * moving a call or changing a loop's nesting reorders the rows. No state lives outside a single
 * call, and the methods can be called in any order.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.csv;

/**
 * Has no fields, so every result depends only on the literals and loops below; repeated calls
 * return equal strings on the same platform, since only the line separator varies by platform.
 */
public class LegacySimulatorProgram {

    /**
     * Private and empty, so the class cannot be instantiated and is used only through its static
     * methods.
     */
    private LegacySimulatorProgram() {
    }

    /**
     * Produces 98 rows: 40 under the Overview prefix followed by 58 under Refrigeration. The first
     * path segment groups rows, and later segments such as "AU 1" or "Compressor1" nest them
     * further, with spaces kept inside the quoted path.
     */
    public static String getDairyDemo() {
        // A new builder on each call keeps outputs from separate calls apart.
        StringBuilder csvString = new StringBuilder();

        // OVERVIEW
        addInstruction(csvString,"Overview/CaseCount","ramp()","Double");
        // In the Overview group, only CaseCount (ramp() with no arguments) and the Amps, Humidity
        // and Temperature rows (realistic()) get generated values; every other Overview row, this
        // one included, is the constant "0".
        addInstruction(csvString,"Overview/CurrentOrder","0","Int16");
        addInstruction(csvString,"Overview/CurrentRun","0","Int16");
        addInstruction(csvString,"Overview/RunControl","0","Int16");
        addInstruction(csvString,"Overview/AU 1/Fan 1 HOA","0","Int16");
        addInstruction(csvString,"Overview/AU 1/Fan 2 HOA","0","Int16");
        addInstruction(csvString,"Overview/AU 2/Fan 1 HOA","0","Int16");
        addInstruction(csvString,"Overview/AU 2/Fan 2 HOA","0","Int16");
        addInstruction(csvString,"Overview/AU 3/Fan 1 HOA","0","Int16");
        addInstruction(csvString,"Overview/AU 3/Fan 2 HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 1/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 2/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 3/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 4/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 5/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 6/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 7/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 8/Amps","realistic()","Double");
        addInstruction(csvString,"Overview/Motor 1/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 2/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 3/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 4/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 5/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 6/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 7/HOA","0","Int16");
        addInstruction(csvString,"Overview/Motor 8/HOA","0","Int16");
        addInstruction(csvString,"Overview/Pallet Wrapper/HOA","0","Int16");
        // Zero-valued rows do not share one type: the motor and fan HOA rows use Int16, this
        // Pattern row uses Int64, and the six palletizer rows below use Int32. Each type string is
        // written exactly as given.
        addInstruction(csvString,"Overview/Pallet Wrapper/Pattern","0","Int64");
        addInstruction(csvString,"Overview/Palletizer 1/HOA","0","Int32");
        addInstruction(csvString,"Overview/Palletizer 1/Pattern","0","Int32");
        addInstruction(csvString,"Overview/Palletizer 1/Type","0","Int32");
        addInstruction(csvString,"Overview/Palletizer 2/HOA","0","Int32");
        addInstruction(csvString,"Overview/Palletizer 2/Pattern","0","Int32");
        addInstruction(csvString,"Overview/Palletizer 2/Type","0","Int32");
        addInstruction(csvString,"Overview/Sensor 1/Humidity","realistic()","Double");
        addInstruction(csvString,"Overview/Sensor 1/Temperature","realistic()","Double");
        addInstruction(csvString,"Overview/Sensor 2/Humidity","realistic()","Double");
        addInstruction(csvString,"Overview/Sensor 2/Temperature","realistic()","Double");
        addInstruction(csvString,"Overview/Sensor 3/Humidity","realistic()","Double");
        addInstruction(csvString,"Overview/Sensor 3/Temperature","realistic()","Double");

        // REFRIGERATION	
        addInstruction(csvString,"Refrigeration/accumulatorLevel","realistic()","Double");
        // Every Refrigeration row has type Double, and all of them use realistic() except the two
        // presSuctionSP rows, which are the constant "0".
        addInstruction(csvString,"Refrigeration/ambientHum","realistic()","Double");
        addInstruction(csvString,"Refrigeration/ambientTemp","realistic()","Double");
        addInstruction(csvString,"Refrigeration/dischargePressure","realistic()","Double");
        addInstruction(csvString,"Refrigeration/dischargeTemp","realistic()","Double");
        addInstruction(csvString,"Refrigeration/receiverLevel","realistic()","Double");
        addInstruction(csvString,"Refrigeration/valveDischarge","realistic()","Double");
        addInstruction(csvString,"Refrigeration/valveKing","realistic()","Double");
        // The Compressor1 and Compressor2 blocks each have 17 rows with the same leaf names in the
        // same order, so a change to one block has to be made in the other for the two to stay
        // alike.
        addInstruction(csvString,"Refrigeration/Compressor1/hoa","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/lineVoltage","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/motorAmps","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/percentLoaded","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/powerAvgUsage","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/powerDemand","realistic()","Double");
        // One of only two constant rows in the Refrigeration group; Compressor2 repeats it below
        // with the same "0" and Double.
        addInstruction(csvString,"Refrigeration/Compressor1/presSuctionSP","0","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/pressureDischarge","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/pressureInletOil","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/pressureInletOilFilter","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/pressureSuction","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tempDischarge","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tempInletOil","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tempOilSep","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tempSuction","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tonnageCurrent","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor1/tonnageIdeal","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/hoa","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/lineVoltage","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/motorAmps","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/percentLoaded","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/powerAvgUsage","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/powerDemand","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/presSuctionSP","0","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/pressureDischarge","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/pressureInletOil","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/pressureInletOilFilter","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/pressureSuction","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tempDischarge","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tempInletOil","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tempOilSep","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tempSuction","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tonnageCurrent","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Compressor2/tonnageIdeal","realistic()","Double");
        // The Tower1 and Tower2 blocks each have 8 rows, with the three pump rows one level deeper
        // under Pumps.
        addInstruction(csvString,"Refrigeration/Tower1/fanSpeed","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/makeup","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/mmOH","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/pH","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/temp","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/Pumps/bromineHOA","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/Pumps/chemHOA","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower1/Pumps/circHOA","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/fanSpeed","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/makeup","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/mmOH","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/pH","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/temp","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/Pumps/bromineHOA","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/Pumps/chemHOA","realistic()","Double");
        addInstruction(csvString,"Refrigeration/Tower2/Pumps/circHOA","realistic()","Double");	

        // Turns the builder into the finished CSV text; every row, including the last one, ends
        // with a line separator.
        return csvString.toString();
    }

    /**
     * Produces 286 rows: 16 from the first loop (8 passes of 2 rows), 260 from the second (10
     * passes of 26 rows), then 10 fixed F8 rows. Every row before the F8 block has the constant
     * value "0".
     */
    public static String getSlcSimProgram() {
        StringBuilder csvString = new StringBuilder();

        // Discrete Outputs and Inputs, interleaved per element
        for (int i = 0; i < 8; i++) {
            // For i = 3 this row becomes "O0/O0:3" and the next becomes "I1/I1:3". The rows
            // alternate O0 and I1 by index rather than listing all outputs first.
            addInstruction(csvString, String.format("O0/O0:%s", i), "0", "Int16");
            addInstruction(csvString, String.format("I1/I1:%s", i), "0", "Int16");
        }
        // S, B, T, C, R and N files, interleaved per element
        for (int i = 0; i < 10; i++) {
            // S
            addInstruction(csvString, String.format("S2/S2:%s", i), "0", "Int16");
            // B
            addInstruction(csvString, String.format("B3/B3:%s", i), "0", "Int16");
            // T
            addInstruction(csvString, String.format("T4/T4:%s/T4:%s.PRE", i, i), "0", "Int16");
            // Both %s markers receive the same i, so the element folder and the member name always
            // match; for i = 2 this yields "T4/T4:2/T4:2.ACC". Each timer element gets 5 rows: PRE
            // and ACC as Int16, and three Boolean bits.
            addInstruction(csvString, String.format("T4/T4:%s/T4:%s.ACC", i, i), "0", "Int16");
            // Boolean rows also use "0" as their value text; only the type column separates them
            // from the Int16 rows.
            addInstruction(csvString, String.format("T4/T4:%s/T4:%s.DN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("T4/T4:%s/T4:%s.EN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("T4/T4:%s/T4:%s.TT", i, i), "0", "Boolean");
            // C
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.PRE", i, i), "0", "Int16");
            // Each counter element gets 8 rows: PRE and ACC as Int16, and six Boolean bits in the
            // fixed order CU, CD, DN, OV, UN, UA.
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.ACC", i, i), "0", "Int16");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.CU", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.CD", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.DN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.OV", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.UN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("C5/C5:%s/C5:%s.UA", i, i), "0", "Boolean");
            // R
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.LEN", i, i), "0", "Int16");
            // Each R6 element gets 10 rows: LEN and POS as Int16, and eight Boolean bits. Together
            // with S, B, T, C and N this gives 26 rows per pass of the loop.
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.POS", i, i), "0", "Int16");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.EN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.EU", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.DN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.EM", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.ER", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.UL", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.IN", i, i), "0", "Boolean");
            addInstruction(csvString, String.format("R6/R6:%s/R6:%s.FD", i, i), "0", "Boolean");
            // N
            addInstruction(csvString, String.format("N7/N7:%s", i), "0", "Int16");
        }
        // F
        addInstruction(csvString, "F8/F8:0", "sine(0,100,1000,true)", "Double");
        // The F8 rows come after both loops, so they are always the last ten rows. The five sine
        // rows differ only in their third argument; the commas inside the expression stay within
        // one field because addInstruction wraps each field in quotes.
        addInstruction(csvString, "F8/F8:1", "sine(0,100,5000,true)", "Double");
        addInstruction(csvString, "F8/F8:2", "sine(0,100,10000,true)", "Double");
        addInstruction(csvString, "F8/F8:3", "sine(0,100,30000,true)", "Double");
        addInstruction(csvString, "F8/F8:4", "sine(0,100,60000,true)", "Double");
        // The ramp rows reuse the same five argument lists as the sine rows above, in the same
        // order.
        addInstruction(csvString, "F8/F8:5", "ramp(0,100,1000,true)", "Double");
        addInstruction(csvString, "F8/F8:6", "ramp(0,100,5000,true)", "Double");
        addInstruction(csvString, "F8/F8:7", "ramp(0,100,10000,true)", "Double");
        addInstruction(csvString, "F8/F8:8", "ramp(0,100,30000,true)", "Double");
        addInstruction(csvString, "F8/F8:9", "ramp(0,100,60000,true)", "Double");


        // Returns the text of all 286 rows.
        return csvString.toString();
    }

    /**
     * Produces 74 rows in six groups, in this order: ReadOnly (17), Writeable (17), Random (10),
     * Ramp (10), Sine (10) and Realistic (10). All value sources are written verbatim, so their
     * argument spelling reaches the output unchanged.
     */
    public static String getGenericSimProgram() {
        StringBuilder csvString = new StringBuilder();

        // READONLY
        addInstruction(csvString, "ReadOnly/ReadOnlyBoolean1", "readonly(0)", "Boolean");
        // Each ReadOnly value source wraps its literal in readonly(...). The Integer and Long rows
        // use different literals (1 to 5, and 1 to 2), while the Boolean and Short rows all use 0.
        addInstruction(csvString, "ReadOnly/ReadOnlyBoolean2", "readonly(0)", "Boolean");
        addInstruction(csvString, "ReadOnly/ReadOnlyShort1", "readonly(0)", "Int16");
        addInstruction(csvString, "ReadOnly/ReadOnlyShort2", "readonly(0)", "Int16");
        addInstruction(csvString, "ReadOnly/ReadOnlyInteger1", "readonly(1)", "Int32");
        addInstruction(csvString, "ReadOnly/ReadOnlyInteger2", "readonly(2)", "Int32");
        addInstruction(csvString, "ReadOnly/ReadOnlyInteger3", "readonly(3)", "Int32");
        addInstruction(csvString, "ReadOnly/ReadOnlyInteger4", "readonly(4)", "Int32");
        addInstruction(csvString, "ReadOnly/ReadOnlyInteger5", "readonly(5)", "Int32");
        addInstruction(csvString, "ReadOnly/ReadOnlyLong1", "readonly(1)", "Int64");
        addInstruction(csvString, "ReadOnly/ReadOnlyLong2", "readonly(2)", "Int64");
        addInstruction(csvString, "ReadOnly/ReadOnlyFloat1", "readonly(1.1)", "Float");
        addInstruction(csvString, "ReadOnly/ReadOnlyFloat2", "readonly(1.2)", "Float");
        addInstruction(csvString, "ReadOnly/ReadOnlyDouble1", "readonly(1.1)", "Double");
        addInstruction(csvString, "ReadOnly/ReadOnlyDouble2", "readonly(1.2)", "Double");
        // The string literals appear inside the parentheses without their own quotes, so the only
        // quotes in the row are the field delimiters added by addInstruction.
        addInstruction(csvString, "ReadOnly/ReadOnlyString1", "readonly(ABCDEFG)", "String");
        addInstruction(csvString, "ReadOnly/ReadOnlyString2", "readonly(ZYXWVUT)", "String");

        // WRITEABLE
        addInstruction(csvString, "Writeable/WriteableBoolean1", "0", "Boolean");
        // Writeable rows carry plain literals with no wrapper: "0" for Boolean and integer types,
        // and "0.0" for Float and Double.
        addInstruction(csvString, "Writeable/WriteableBoolean2", "0", "Boolean");
        addInstruction(csvString, "Writeable/WriteableShort1", "0", "Int16");
        addInstruction(csvString, "Writeable/WriteableShort2", "0", "Int16");
        addInstruction(csvString, "Writeable/WriteableInteger1", "0", "Int32");
        addInstruction(csvString, "Writeable/WriteableInteger2", "0", "Int32");
        addInstruction(csvString, "Writeable/WriteableInteger3", "0", "Int32");
        addInstruction(csvString, "Writeable/WriteableInteger4", "0", "Int32");
        addInstruction(csvString, "Writeable/WriteableInteger5", "0", "Int32");
        addInstruction(csvString, "Writeable/WriteableLong1", "0", "Int64");
        addInstruction(csvString, "Writeable/WriteableLong2", "0", "Int64");
        addInstruction(csvString, "Writeable/WriteableFloat1", "0.0", "Float");
        addInstruction(csvString, "Writeable/WriteableFloat2", "0.0", "Float");
        addInstruction(csvString, "Writeable/WriteableDouble1", "0.0", "Double");
        addInstruction(csvString, "Writeable/WriteableDouble2", "0.0", "Double");
        // The value source is a single space character, written into the field as given.
        addInstruction(csvString, "Writeable/WriteableString1", " ", "String");
        addInstruction(csvString, "Writeable/WriteableString2", " ", "String");

        // RANDOM
        addInstruction(csvString, "Random/RandomBoolean1", "random(0, 1, true)", "Boolean");
        // This row spells its arguments "0,1" while the row above uses "0, 1"; addInstruction
        // neither trims nor normalizes fields, so the two rows reach the output with different
        // spacing.
        addInstruction(csvString, "Random/RandomBoolean2", "random(0,1, true)", "Boolean");
        // The Short, Integer, Long and Double random rows all call random() with no arguments;
        // only the Boolean rows pass arguments.
        addInstruction(csvString, "Random/RandomShort1", "random()", "Int16");
        addInstruction(csvString, "Random/RandomShort2", "random()", "Int16");
        addInstruction(csvString, "Random/RandomInteger1", "random()", "Int32");
        addInstruction(csvString, "Random/RandomInteger2", "random()", "Int32");
        addInstruction(csvString, "Random/RandomLong1", "random()", "Int64");
        addInstruction(csvString, "Random/RandomLong2", "random()", "Int64");
        addInstruction(csvString, "Random/RandomDouble1", "random()", "Double");
        addInstruction(csvString, "Random/RandomDouble2", "random()", "Double");

        // RAMP
        addInstruction(csvString, "Ramp/Ramp0", "ramp(0,10,100,true)", "Double");
        // Each ramp row passes four arguments ending in true. Ramp3 is the only ramp whose first
        // argument is negative.
        addInstruction(csvString, "Ramp/Ramp1", "ramp(5,123,230,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp2", "ramp(1,2,50,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp3", "ramp(-10,10,300,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp4", "ramp(0,500,1500,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp5", "ramp(0,700,2000,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp6", "ramp(0,800,2500,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp7", "ramp(0,900,3000,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp8", "ramp(0,110,3500,true)", "Double");
        addInstruction(csvString, "Ramp/Ramp9", "ramp(0,5000,4000,true)", "Double");

        // SINE
        addInstruction(csvString, "Sine/Sine0", "sine(-50,50,300,true)", "Float");
        // Like RandomBoolean2, this row keeps the space before 430 in its output. The sine group
        // mixes Float, Double, Int32 and Int64 types, and each type is passed through unchanged.
        addInstruction(csvString, "Sine/Sine1", "sine(10,321, 430,true)", "Float");
        addInstruction(csvString, "Sine/Sine2", "sine(-100,100,500,true)", "Double");
        addInstruction(csvString, "Sine/Sine3", "sine(-347,882,1500,true)", "Double");
        addInstruction(csvString, "Sine/Sine4", "sine(-20,20,100,true)", "Int32");
        addInstruction(csvString, "Sine/Sine5", "sine(-20,20,200,true)", "Int32");
        addInstruction(csvString, "Sine/Sine6", "sine(-25,25,225,true)", "Int64");
        addInstruction(csvString, "Sine/Sine7", "sine(-27,32,99,true)", "Int64");
        // The only row in the class with non-integer numbers inside a sine(...) call.
        addInstruction(csvString, "Sine/Sine8", "sine(66.3,88.8,200,true)", "Double");
        addInstruction(csvString, "Sine/Sine9", "sine(-1,4,148,true)", "Double");

        // REALISTIC
        addInstruction(csvString, "Realistic/Realistic0", "realistic()", "Double");
        // All ten Realistic rows use the same argument-free realistic() and type Double; only
        // their paths differ.
        addInstruction(csvString, "Realistic/Realistic1", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic2", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic3", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic4", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic5", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic6", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic7", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic8", "realistic()", "Double");
        addInstruction(csvString, "Realistic/Realistic9", "realistic()", "Double");

        // Returns the text of all 74 rows in group order.
        return csvString.toString();
    }

    /**
     * Every row in the class comes from this method, so changing it changes the layout of all
     * three programs at once. It appends to the builder it is given and returns nothing.
     */
    private static void addInstruction(StringBuilder csvString, String itemPath, String valueSource, String dataType) {
        // Produces three comma-separated fields, each wrapped in double quotes, followed by %n,
        // the platform line separator. For example, ("F8/F8:0", "sine(0,100,1000,true)", "Double")
        // appends "F8/F8:0","sine(0,100,1000,true)","Double" and then the separator. Fields are
        // copied verbatim, and none of the values in this class contains a double quote.
        csvString.append(String.format("\"%s\",\"%s\",\"%s\"%n", itemPath, valueSource, dataType));
    }
}
