/*
 * Holds a simulator program with its instructions indexed two ways: by step and then tag path, and
 * by tag path and then step. It also keeps the set of all paths and the highest step seen.
 * addInstruction updates all four together, so a later instruction for the same step and path
 * replaces the earlier one in both indexes. Readers get per-step copies, flattened lists used for
 * equality and hashing, a test for paths defined only at step zero, and a check that each path
 * keeps one data type across steps.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.web.FlatProgramObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.stack.core.BuiltinDataType;

public class SimulatorProgram {

    // Map<Step, Map<Path, TagValue>>
    private Map<Long, Map<String, ProgramInstruction>> program = new ConcurrentHashMap<>();

    // Map<TagPath, Map<Step, TagValue>> (to more easily determine if a TagValue is
    // only defined once)
    private Map<String, Map<Long, ProgramInstruction>> pathToInstructions = new ConcurrentHashMap<>();

    // Distinct set of all paths
    private Set<String> paths = new HashSet<>();

    /**
     * Starts at 0, so an empty program, or one with only step-zero instructions, reports 0 as its
     * last step.
     */
    private long lastStep = 0;

    public Map<String, ProgramInstruction> getForStep(long step) {
        // Returns a new map so a caller can add or remove entries without altering the stored
        // step; a step with no instructions yields an empty map.
        return new HashMap<>(program.getOrDefault(step, new HashMap<>()));
    }

    public void addInstruction(ProgramInstruction value) {
        // Insert into Program
        Map<String, ProgramInstruction> currentInstruction = program.computeIfAbsent(
            value.getStep(),
            k -> new HashMap<>());
        // A second instruction for the same step and path overwrites the first, both here and in
        // pathToInstructions below.
        currentInstruction.put(value.getTagPath(), value);

        // insert into pathToInstructions
        Map<Long, ProgramInstruction> pathToInstruction = pathToInstructions.computeIfAbsent(
            value.getTagPath(),
            k -> new HashMap<>());
        pathToInstruction.put(value.getStep(), value);

        // add to paths
        paths.add(value.getTagPath());

        // update lastStep if we need to
        lastStep = Math.max(lastStep, value.getStep());
    }

    /**
     * Checks if the instruction is defined only at step 0
     */
    public boolean onlyDefinedAtStart(ProgramInstruction instruction) {
        // The instruction's path must already have been added through addInstruction, because the
        // lookup result is used without a null check.
        Map<Long, ProgramInstruction> forPath = pathToInstructions.get(instruction.getTagPath());
        // True only when the path has exactly one entry and that entry is at step 0; a path
        // defined at steps 0 and 5 has size 2 and returns false.
        return forPath.size() == 1 && forPath.get(0L) != null;
    }

    /**
     * For each program value put it into a FlatProgramObject
     */
    public List<FlatProgramObject> getFlattenedProgram() {

        // The order of the list comes from hash-map iteration, so it is not sorted by step.
        ArrayList<FlatProgramObject> ret = new ArrayList<>();

        this.getProgram().forEach((step, instructionList) -> {
            instructionList.values().forEach(inst ->
                ret.add(new FlatProgramObject(
                        step,
                        inst.getTagPath(),
                        inst.getValueSource().toString(),
                        inst.getDataType()
                    )
                )
            );
        });

        return ret;
    }

    public List<ProgramInstruction> getAllInstructions() {
        ArrayList<ProgramInstruction> allInstructions = new ArrayList<>();

        // Collects the stored instruction objects from every step into a new list; the list is
        // new, but its elements are shared with the program.
        this.getProgram()
            .values()
            .stream()
            .flatMap(map -> map.values().stream())
            .forEach(allInstructions::add);

        return allInstructions;
    }

    public Map<Long, Map<String, ProgramInstruction>> getProgram() {
        return program;
    }

    public long lastStep() {
        return lastStep;
    }

    public Set<String> getTagPaths() {
        return paths;
    }

    @Override
    public String toString() {
        return program.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SimulatorProgram that = (SimulatorProgram) o;

        // compares the string forms of the flattened programs
        String h1 = this.getFlattenedProgram().toString();
        // Equality compares the toString text of the two flattened lists rather than the maps
        // themselves.
        String h2 = that.getFlattenedProgram().toString();
        return h1.equals(h2);
    }

    @Override
    public int hashCode() {
        // Hashes the same flattened list that equals compares.
        return Objects.hashCode(this.getFlattenedProgram());
    }

    /**
     * Ensures that all data types are still the same for a given path.
     */
    public boolean isValid() {

        Map<String, BuiltinDataType> typeMap = new HashMap<>();

        for (ProgramInstruction i : getAllInstructions()) {
            // if we've seen it before
            if (typeMap.get(i.getTagPath()) != null) {
                // Types are compared by node id. For example, a path declared as Int32 at one step
                // and as String at another logs an error and returns false at the first mismatch
                // the iteration reaches.
                if (!typeMap.get(i.getTagPath()).getNodeId().equals(i.getDataType().getNodeId())) {
                    LoggerEx.newBuilder().build(SimulatorProgram.class).errorf(
                            "Invalid Program. Attempted to change %s from DataType %s to DataType %s!",
                            i.getTagPath(), typeMap.get(i.getTagPath()), i.getDataType());
                    return false;
                }
            } else {
                typeMap.put(i.getTagPath(), i.getDataType());
            }
        }

        // Reached when every path keeps a single type, which includes an empty program.
        return true;
    }
}
