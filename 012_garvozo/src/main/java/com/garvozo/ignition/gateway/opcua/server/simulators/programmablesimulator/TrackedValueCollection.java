/*
 * Tracks the instruction currently in effect for each tag path. setDefault stores a placeholder at
 * step -1 whose value source returns the data type's default value, with one source cached per
 * type. update replaces the tracked entry when a different step arrives for that path, get reads
 * it back, and clear empties both maps.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.ValueSourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TrackedValueCollection {

    private final Map<String, ProgramInstruction> trackedValues = new ConcurrentHashMap<>();

    /**
     * One default source per data type, shared by every path of that type set through setDefault.
     */
    private final Map<OpcUaDataType, SimulatedValueSource> cachedDefault = new HashMap<>();


    public void clear() {

        trackedValues.clear();
        cachedDefault.clear();
    }

    public ProgramInstruction get(String browsePath) {

        return trackedValues.get(browsePath);
    }

    // Default values use the step id -1.
    public void setDefault(ProgramInstruction instruction) {

        OpcUaDataType dataType = instruction.getDataType();

        // Replaces any tracked instruction for the path, whatever its step.
        trackedValues.put(
                instruction.getTagPath(),
                new ProgramInstruction(
                        -1L,
                        instruction.getTagPath(),
                        cachedDefault.computeIfAbsent(dataType, DefaultSimulatedValueSource::create)
                )
        );
    }

    // Store the instruction only if none is tracked for its path or its step differs.
    public void update(ProgramInstruction instruction) {

        ProgramInstruction current = trackedValues.get(instruction.getTagPath());

        // An instruction at step 5 replaces one at step -1 or 4 but not another at step 5, so a
        // second instruction for the same step and path is ignored.
        if (current == null || current.getStep() != instruction.getStep()) {
            trackedValues.put(instruction.getTagPath(), instruction);
        }
    }

    private static class DefaultSimulatedValueSource implements SimulatedValueSource {

        private final OpcUaDataType dataType;

        private DefaultSimulatedValueSource(OpcUaDataType dataType) {
            this.dataType = dataType;
        }

        @Override
        public DataValue getValue() {

            // Builds a new DataValue on each call from ValueSourceUtil's default for the data
            // type.
            return new DataValue(new Variant(ValueSourceUtil.getDefaultValue(dataType)));
        }

        /**
         * Writes are ignored, so the default value cannot be changed through this source.
         */
        @Override
        public void setValue(DataValue value) {

        }

        @Override
        public OpcUaDataType getDataType() {

            return this.dataType;
        }

        @Override
        public void setDataType(OpcUaDataType dataType) {

        }

        static DefaultSimulatedValueSource create(OpcUaDataType dataType) {

            return new DefaultSimulatedValueSource(dataType);
        }
    }
}
