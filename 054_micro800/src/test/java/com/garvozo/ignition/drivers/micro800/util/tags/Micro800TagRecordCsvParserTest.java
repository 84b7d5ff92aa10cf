package com.garvozo.ignition.drivers.micro800.util.tags;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Micro800TagRecordCsvParserTest {

    // commons-csv 1.10+ looks columns up by Enum.name() ("DataType"), not by the header text the
    // parser's Headers give in toString() ("Data Type"), so with 1.14.1 every row is dropped.
    @Test
    void importKeepsOnlyTagsTheDeviceBrowseDoesNotFind() throws Exception {
        // The header row uses display names with spaces, and quoted fields may hold commas.
        String csv = """
            Name,Data Type,Dimension,String Size,Read Write
            Pump.Speed,dint,,,r
            Flags,BOOL,[0..31],,
            Offsets,INT,"[1..3,0..4]",,w
            Counter,DINT,,,
            Levels,REAL,[0..9],,
            Broken,FLOAT,[1..2],,
            Short,DINT
            """;

        List<Micro800TagRecord> records = Micro800TagRecordCsvParser.parse(
            new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));

        // Kept rows stay in file order. The data type matches regardless of case, as "dint" shows.
        assertEquals(List.of("Pump.Speed", "Flags", "Offsets"), records.stream().map(Micro800TagRecord::address).toList());
        // [1..3,0..4] gives 3 x 5 = 15 elements.
        assertEquals(15, records.get(2).dimension().getElementCount());
    }
}
