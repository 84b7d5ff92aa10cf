package com.garvozo.ignition.drivers.siemens.address;

/**
 * The data block area of the given DB number, e.g. "DB10".
 */
public final class DataBlocksArea implements Area {

    private final int index;

    public DataBlocksArea(int index) {
        this.index = index;
    }

    /**
     * @return the DB number.
     */
    public int getIndex() {
        return index;
    }

    @Override
    public SiemensArea getSiemensArea() {
        return SiemensArea.DATA_BLOCKS;
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by DB number alone, so separately built areas for "DB10" match, for example
        // as map keys.
        return this == o || (o instanceof DataBlocksArea that && index == that.index);
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(index);
    }
}
