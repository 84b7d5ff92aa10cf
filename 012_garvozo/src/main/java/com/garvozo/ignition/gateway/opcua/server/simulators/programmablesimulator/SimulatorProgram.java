/*
 * Holds a simulator program as instructions indexed two ways: by step then tag path, and by tag
 * path then step. addInstruction fills both and also records the set of tag paths and the highest
 * step seen. Readers can get a copied step map, a flat list for the web layer or all instructions.
 * Equality and hashing use the flattened form, and isValid rejects a program that gives one tag
 * path two data types.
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

import org.eclipse.milo.opcua.stack.core.OpcUaDataType;

public class SimulatorProgram {

    /**
     * Step number to instructions by tag path; a later instruction for the same step and path
     * replaces the earlier one in both maps.
     */
    private Map<Long, Map<String, ProgramInstruction>> program = new ConcurrentHashMap<>();

    private Map<String, Map<Long, ProgramInstruction>> pathToInstructions = new ConcurrentHashMap<>();

    /**
     * Every tag path ever added; nothing removes entries.
     */
    private Set<String> paths = new HashSet<>();

    /**
     * Starts at 0, so a program with only negative steps still reports 0.
     */
    private long lastStep = 0;

    public Map<String, ProgramInstruction> getForStep(long step) {

        // Copies the inner map, so changes to the returned map do not reach the program; a step
        // with no instructions yields an empty map.
        return new HashMap<>(program.getOrDefault(step, new HashMap<>()));
    }

    public void addInstruction(ProgramInstruction instruction) {

        Map<String, ProgramInstruction> currentInstruction = program.computeIfAbsent(
                instruction.getStep(),
                k -> new HashMap<>()
        );
        currentInstruction.put(instruction.getTagPath(), instruction);

        Map<Long, ProgramInstruction> pathToInstruction = pathToInstructions.computeIfAbsent(
                instruction.getTagPath(),
                k -> new HashMap<>()
        );
        pathToInstruction.put(instruction.getStep(), instruction);

        paths.add(instruction.getTagPath());

        // For example, adding steps 3, 0 and 7 in that order leaves lastStep at 7.
        lastStep = Math.max(lastStep, instruction.getStep());
    }

    public boolean onlyDefinedAtStart(ProgramInstruction instruction) {
        Map<Long, ProgramInstruction> forPath = pathToInstructions.get(instruction.getTagPath());

        // True only when the path has exactly one instruction and it is at step 0; a path never
        // added leaves forPath null.
        return forPath.size() == 1 && forPath.get(0L) != null;
    }

    /**
     * Returns the program as a flat list.
     */
    public List<FlatProgramObject> getFlattenedProgram() {
        ArrayList<FlatProgramObject> ret = new ArrayList<>();
        // The order follows iteration of the step map and each inner HashMap, so it is not
        // guaranteed to be sorted by step.
        getProgram().forEach(
                (step, instructionList) -> {
                    instructionList.values()
                            .forEach(
                                    inst -> ret.add(new FlatProgramObject(
                                            step,
                                            inst.getTagPath(),
                                            inst.getValueSource().toString(),
                                            inst.getDataType()
                                    ))
                            );
                }
        );

        return ret;
    }

    public List<ProgramInstruction> getAllInstructions() {
        ArrayList<ProgramInstruction> allInstructions = new ArrayList<>();
        getProgram().values()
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

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SimulatorProgram that = (SimulatorProgram) o;

        // Compares the toString of both flattened lists, which depends on map iteration order as
        // well as content.
        String h1 = getFlattenedProgram().toString();
        String h2 = that.getFlattenedProgram().toString();

        return h1.equals(h2);
    }

    @Override
    public int hashCode() {

        // Hashes the flattened list rather than the maps, in line with the flattened comparison in
        // equals.
        return Objects.hashCode(getFlattenedProgram());
    }

    /**
     * Makes sure a program is not trying to change the data type of any of the tag paths.
     */
    public boolean isValid() {
        // First data type seen for each tag path, in the order getAllInstructions yields them.
        Map<String, OpcUaDataType> typeMap = new HashMap<>();

        for (ProgramInstruction i : getAllInstructions()) {
            if (typeMap.get(i.getTagPath()) != null) {
                // Types are compared by node id, so a path first seen as Int32 and later as Double
                // logs an error and fails the whole program.
                if (!typeMap.get(i.getTagPath()).getNodeId().equals(i.getDataType().getNodeId())) {

                    LoggerEx.newBuilder()
                            .build(SimulatorProgram.class)
                            .errorf(
                                    "Invalid Program. " +
                                            "Attempted to change %s from DataType %s to DataType %s!",
                                    i.getTagPath(),
                                    typeMap.get(i.getTagPath()),
                                    i.getDataType()
                            );

                    return false;
                }
            }
            else {
                typeMap.put(i.getTagPath(), i.getDataType());
            }
        }

        return true;
    }
}
