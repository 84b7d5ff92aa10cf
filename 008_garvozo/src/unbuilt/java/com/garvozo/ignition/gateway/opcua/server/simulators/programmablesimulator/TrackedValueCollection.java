/*
 * Keeps, for each tag path, the instruction whose value is currently exposed for that tag.
 * setDefault seeds a path with a placeholder instruction at step -1 whose value source returns the
 * default value for its data type. update later replaces that entry with a real instruction
 * whenever the steps differ. Default sources are cached per data type, so paths of the same type
 * share one source object.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.SimulatedValueSource;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.valuesource.ValueSourceUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;

public class TrackedValueCollection {

    private final Map<String, ProgramInstruction> trackedValues = new ConcurrentHashMap<>();

    /**
     * Filled lazily through computeIfAbsent in setDefault and emptied together with trackedValues
     * in clear.
     */
    private final Map<BuiltinDataType, SimulatedValueSource> cachedDefault = new HashMap<>();

    public void clear(){
        trackedValues.clear();
        cachedDefault.clear();
    }

    public ProgramInstruction get(String browsePath){
        return trackedValues.get(browsePath);
    }

    public void setDefault(ProgramInstruction instruction){
        BuiltinDataType dataType = instruction.getDataType();
        // Step -1 differs from any step of 0 or more, so the next update for this path replaces
        // the placeholder.
        trackedValues.put(instruction.getTagPath(),
            new ProgramInstruction(-1L, instruction.getTagPath(), cachedDefault.computeIfAbsent(dataType, DefaultSimulatedValueSource::create))
        );
    }

    public void update(ProgramInstruction instruction){
        ProgramInstruction current = trackedValues.get(instruction.getTagPath());
        // An instruction carried over from an earlier step keeps its original step, so a path
        // stored at step 2 and updated again with that same step-2 instruction is not put again.
        if(current == null || current.getStep() != instruction.getStep()) {
            trackedValues.put(instruction.getTagPath(), instruction);
        }
    }

    private static class DefaultSimulatedValueSource implements SimulatedValueSource {

        private final BuiltinDataType dataType;

        private DefaultSimulatedValueSource(BuiltinDataType dataType) {
            this.dataType = dataType;
        }

        @Override
        public DataValue getValue() {
            return new DataValue(new Variant(ValueSourceUtil.getDefaultValue(dataType)));
        }

        @Override
        public void setValue(DataValue value) {
        }

        @Override
        public BuiltinDataType getDataType() {
            return dataType;
        }

        @Override
        public void setDataType(BuiltinDataType dataType) {
        }

        static DefaultSimulatedValueSource create(BuiltinDataType dataType){
            return new DefaultSimulatedValueSource(dataType);
        }
    }
}
