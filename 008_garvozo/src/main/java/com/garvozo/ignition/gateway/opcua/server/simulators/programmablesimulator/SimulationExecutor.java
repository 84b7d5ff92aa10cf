package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Drives a SimulatorProgram from a ProgramClock, applying each step's instructions to the tracked
 * values read by browse path.
 */
public class SimulationExecutor extends AbstractLifecycle {

    private final TrackedValueCollection trackedValues = new TrackedValueCollection();

    private final ProgramClock clock;

    /**
     * Volatile because initialize can swap the program from the clock's tick while other threads
     * read it.
     */
    private volatile SimulatorProgram program;

    private Supplier<SimulatorProgram> programSupplier;

    /**
     * Takes instructions from the last step that should repeat with every
     * future step regardless of
     * {@link SimulatorProgram#onlyDefinedAtStart(ProgramInstruction)}. If
     * an instruction is explicitly defined at a future step, it is
     * prioritized.
     */
    private Map<String, ProgramInstruction> repeatingInstructions = new HashMap<>();

    private SimulationExecutor.SimStatus status = SimulationExecutor.SimStatus.Unknown;

    private long timeIntervalRateMillis;

    private boolean repeat;

    enum SimStatus {
        Running, Paused, Stopped, Disabled, Faulted, Unknown
    }

    enum Initialization {
        NO,
        WITH_DEFAULTS,
        WITHOUT_DEFAULTS
    }

    /**
     * The program is loaded before the clock callback is registered, because the callback's
     * lastStep reads it; initialize then loads it again with defaults.
     */
    SimulationExecutor(ProgramClock clock, Supplier<SimulatorProgram> programSupplier) {
        this.clock = clock;
        this.program = programSupplier.get();
        this.programSupplier = programSupplier;

        clock.setClockDriven(new ClockDriven() {
            @Override
            public void executeStep(ClockState clockState){
                onClockTick(clockState);
            }
            @Override
            public long lastStep(){
                return program.lastStep();
            }
            @Override
            public boolean repeat(){
                return repeat;
            }

            @Override
            public long intervalDelayMs(){
                return timeIntervalRateMillis;
            }
        });

        initialize(Initialization.WITH_DEFAULTS);
    }

    /**
     * Initializes the tracked values. This needs to be run in three cases:
     * <ul>
     * <li>Upon start of this {@code SimulationExecutor}.</li>
     * <li>When the simulator is first run. The {@code TrackedValues} are
     * initialized with defaults so that a source tag that was an int can then be
     * changed to a string</li>
     * <li>When the simulator is paused, stopped, and then run again. Since there are
     * no defaults now, all tracked values must be allowed to be updated.</li>
     * </ul>
     *
     * @param initialization whether to reload the program and set defaults, allow all
     *                       instructions to update, or do nothing
     */
    public void initialize(Initialization initialization){
        // WITH_DEFAULTS fetches a fresh program from the supplier, so edits to the instructions
        // take effect here.
        if(initialization == Initialization.WITH_DEFAULTS){
            // Reload the program and set defaults for all its tags
            program = programSupplier.get();
            program.getAllInstructions().forEach(trackedValues::setDefault);
        }else if(initialization == Initialization.WITHOUT_DEFAULTS){
            // Allow all instructions to be updated again
            program.getAllInstructions().forEach(ProgramInstruction::allowUpdate);
        }
    }

    @Override
    protected void onStartup(){
        status = SimStatus.Running;
        clock.start();
    }

    @Override
    protected void onShutdown(){
        // Holds the clock's monitor so that clearing values and stopping happen together, and
        // stop's own lock is taken after it.
        synchronized(clock){
            trackedValues.clear();
            stop();
        }
    }

    @Override
    public boolean isRunning(){
        return SimStatus.Running.equals(status);
    }

    private void onClockTick(ClockState clockState) {
        // An empty program does nothing on a tick, including the requested initialization.
        if(!program.getProgram().isEmpty()) {
            initialize(clockState.initialize);
            // Get this step's instructions and add repeating ones not redefined at this step
            final Map<String, ProgramInstruction> instructions = program.getForStep(clockState.programStep);
            // Instructions defined at this step win over carried-over repeating ones, since
            // putIfAbsent keeps the existing entry.
            repeatingInstructions.forEach(instructions::putIfAbsent);
            // Repeating instructions last only one tick; each must be put back below to carry on
            // to the next step.
            repeatingInstructions.clear();
            if(!instructions.isEmpty()){
                for(final ProgramInstruction instruction : instructions.values()) {
                    // Update the value for the elapsed time and rate
                    instruction.updateValue(clockState.timeElapsed, timeIntervalRateMillis);
                    // a writeable value defined at this step (and not only at the start) drops any user-written value
                    if(instruction.isWriteable()
                        && instruction.getStep() == clockState.programStep
                        && !program.onlyDefinedAtStart(instruction)){
                        instruction.removeUserValue();
                    }
                    trackedValues.update(instruction);
                    // Put instruction into repeating instructions
                    if(instruction.isRepeating()){
                        repeatingInstructions.put(instruction.getTagPath(), instruction);
                    }
                }
            }
        }
    }

    SimulationExecutor.SimStatus getStatus() {
        return status;
    }

    public void setStatus(SimulationExecutor.SimStatus status) {
        this.status = status;
    }

    protected synchronized void pause() {
        status = SimStatus.Paused;
        clock.pause();

    }

    protected synchronized void resume() {
        status = SimStatus.Running;
        clock.resume();
    }

    protected synchronized void stop() {
        status = SimStatus.Stopped;
        clock.stop();
    }

    protected void reset() {
        clock.resetSimulator();
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public ProgramInstruction getTrackedValue(String browsePath) {
        return trackedValues.get(browsePath);
    }

    public SimulatorProgram getProgram() {
        return program;
    }

    /**
     * Update the clock rate (how often we step through time).
     *
     * @param timeIntervalRateMillis
     *            the new clock rate.
     */
    public void setTimeIntervalRateMillis(long timeIntervalRateMillis) {
        long lastIntervalTime = this.timeIntervalRateMillis;
        this.timeIntervalRateMillis = timeIntervalRateMillis;

        // The clock is paused and resumed only when running and the rate really changed, so the
        // new delay is picked up.
        if (isRunning() && lastIntervalTime != timeIntervalRateMillis) {
            clock.pause();
            clock.resume();
        }
    }

    public long getTimeIntervalRateMillis() {
        return timeIntervalRateMillis;
    }
}
