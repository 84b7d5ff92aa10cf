package com.digitalpetri.enip.logix.structs;

/**
 * One instance of the controller's symbol object (class 0x6B): the tag's name, its program (null
 * for controller scope), its instance id, its symbol type word and the sizes of up to three array
 * dimensions (0 where the tag has fewer).
 */
public class SymbolInstance {

    private final String program;
    private final String name;
    private final int instanceId;
    private final int type;
    private final int d1Size;
    private final int d2Size;
    private final int d3Size;

    public SymbolInstance(String program, String name, int instanceId, int type, int d1Size, int d2Size, int d3Size) {
        this.program = program;
        this.name = name;
        this.instanceId = instanceId;
        this.type = type;
        this.d1Size = d1Size;
        this.d2Size = d2Size;
        this.d3Size = d3Size;
    }

    public String getProgram() {
        return program;
    }

    public String getName() {
        return name;
    }

    public int getInstanceId() {
        return instanceId;
    }

    public int getType() {
        return type;
    }

    public int getD1Size() {
        return d1Size;
    }

    public int getD2Size() {
        return d2Size;
    }

    public int getD3Size() {
        return d3Size;
    }

    @Override
    public String toString() {
        return "SymbolInstance{program=" + program + ", name=" + name + ", instanceId=" + instanceId
            + ", type=0x" + Integer.toHexString(type) + ", dims=[" + d1Size + "," + d2Size + "," + d3Size + "]}";
    }
}
