package com.garvozo.ignition.gateway.tags.evaluation;

/**
 * Classifications are used to logically define actors with similar responsibilities into at least loosely defined groups.
 * Classes with a higher position number have more 'forceful' responsibilities. They are responsible for, for instance,
 * security, alarm delivery, or changing the value pipeline.
 */
public class ActorClassification implements Comparable<ActorClassification> {
    /**
     * Threshold above which positions are considered observers, and are therefore not (necessarily) time-critical.
     */
    public static final int OBSERVER_POSITION_THRESHOLD = 1000;

    /**
     * "Normal" value evaluator tag Actor implementations. These actors will be processed first after the producer and before alarming, historian, etc.
     */
    public static final ActorClassification VALUE = new ActorClassification("value", 0);

    /**
     * Value scaling transformations. These have no intelligence, but they need to happen very quickly after a value is produced.
     */
    public static final ActorClassification SCALE = new ActorClassification("scale", 50);

    /**
     * Core engineering limit alarms. These are shared globally by all observers, and if they are implemented as available diagnostics they *need* to be created right after a value evaluator is created.
     */
    public static final ActorClassification ENGINEERING_LIMIT = new ActorClassification("engLimit", 100);

    /**
     * These aren't critical, but deadbanding must happen after value calculation. This is performed without consideration of outgoing value consideration.
     */
    public static final ActorClassification DEADBAND = new ActorClassification("deadband", 150);

    /**
     * Security has to be one of the highest priorityes in the system as policies can change at any time and any user at any time.
     */
    public static final ActorClassification SECURITY = new ActorClassification("security", 200);

    /**
     * "Observer" tag Actor implementations... these will be processed in the order that they were added. This is usually how alarming would be done.
     */
    public static final ActorClassification ALARMING = new ActorClassification("alarming", 1100);

    /**
     * There could be multiple of these actors... each subscribing to a "value available" event.
     */
    public static final ActorClassification HISTORY = new ActorClassification("history", 1200);

    /**
     * These are mostly useless; but we still want to guarantee that a script event can happen-after the other actors.
     */
    public static final ActorClassification SCRIPTING = new ActorClassification("script", Integer.MAX_VALUE);

    /**
     * An ID for the classification - arbitrarily chosen
     */
    private String id;

    /**
     * The position in the processing pipeline of this classification
     */
    private int pos;

    /**
     * Equality is identity-based because equals and hashCode are not overridden, so two instances
     * with the same id and position are different map keys.
     */
    public ActorClassification(String id, int pos) {
        this.id = id;
        this.pos = pos;
    }

    /**
     * Get the id for the classification
     **/
    public String getId() {
        return id;
    }

    /**
     * Get an integer representing where this classification lies in the processing pipeline
     *
     * @return an integer representing the pipeline position
     */
    public int getPosition() {
        return pos;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Compare ordering with another actor classification. If both have the same position; they are equivalent
     *
     * @param o the other classification
     * @return the difference in the positions of the two classifications
     */
    @Override
    public int compareTo(ActorClassification o) {
        // Subtraction ordering is exact for the built-in positions, but SCRIPTING uses
        // Integer.MAX_VALUE, so comparing it with a negative position would overflow and flip the
        // sign.
        return pos - o.pos;
    }

    /**
     *
     * @return true if this classification lies after {@link #OBSERVER_POSITION_THRESHOLD}
     */
    public boolean isObserver() {
        // Strictly greater: a classification at exactly 1000 is not an observer. ALARMING (1100),
        // HISTORY (1200) and SCRIPTING are observers; VALUE through SECURITY are not.
        return pos > OBSERVER_POSITION_THRESHOLD;
    }
}
