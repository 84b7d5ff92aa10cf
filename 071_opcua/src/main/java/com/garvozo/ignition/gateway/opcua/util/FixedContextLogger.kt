/*
 * Wraps an slf4j Logger so that each log message is written while a set of key/value pairs sits in
 * slf4j's MDC, which is per-thread, so the pairs apply only to the calling thread. Context pairs
 * are stored as suppliers, taken from the constructor as fixed pairs, a supplier list or a map,
 * and each call may append extra suppliers. The lambda overloads invoke the suppliers once, put
 * the pairs into the MDC, evaluate the message, log it through the wrapped logger, and then remove
 * the same keys. The trace, debug, info, warn and error overrides turn plain string and format
 * calls into those lambda overloads, so they get the same MDC handling; Logger members not
 * overridden, such as the level checks, go straight to the wrapped logger through Kotlin
 * delegation. The overloads without an x suffix never check the level themselves, while tracex and
 * debugx check it before any supplier or message runs.
 */
package com.garvozo.ignition.gateway.opcua.util

import org.slf4j.Logger
import org.slf4j.MDC
import org.slf4j.Marker
import org.slf4j.helpers.MessageFormatter

/**
 * Helper class that puts fixed key-value pairs in the MDC before calling the underlying [Logger].
 *
 * @param logger the logger to delegate all log calls to.
 * @param mdc optional fixed key-value pairs to put in the MDC before calling the logger.
 */
class FixedContextLogger(
    val logger: Logger,
    vararg mdc: Pair<String, String>
) : Logger by logger {

    /**
     * Holds one supplier per context pair, and every log call that runs invokes these suppliers
     * again, so a supplier that returns a different pair each time changes the logged context from
     * call to call. Each vararg pair is wrapped in FixedPairSupplier; with no varargs the list is
     * empty, and calls then put only their per-call pairs.
     */
    private var pairs: List<() -> Pair<String, String>> = mdc.map { FixedPairSupplier(it) }

    /**
     * Delegates to the primary constructor with no varargs, which leaves the field as an empty
     * list, then replaces the field with the given suppliers; this second assignment is why the
     * field is a var. The suppliers are stored as given and are not invoked until a log call.
     */
    constructor(logger: Logger, pairs: List<() -> Pair<String, String>>) : this(logger) {
        this.pairs = pairs
    }

    /**
     * Each map entry becomes a supplier that builds its pair from the entry when a log call runs;
     * a null value becomes an empty string because the stored pairs are typed as non-null strings.
     * For example, a map holding "node" to null puts node="" into the MDC.
     */
    constructor(logger: Logger, context: Map<String, String?>) : this(logger) {
        this.pairs = context.map { kv -> { kv.key to (kv.value ?: "") } }
    }

    /**
     * Invokes the fixed suppliers once, puts each pair into the MDC, evaluates msg, logs the text
     * at trace level, and then removes the keys. Nothing here checks the level, so the suppliers
     * and msg run even when trace is off; the tracex variants avoid that cost.
     */
    fun trace(msg: () -> Any?) {
        val mdc = pairs.map { it() }

        // The pairs go in before the logger call so the wrapped logger sees them as MDC entries
        // for this message. If two pairs share a key, the later put overwrites the earlier value.
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        // A null result from msg is logged as the text "null", because Kotlin's toString on a
        // nullable value returns that text.
        logger.trace(msg().toString())
        // Removal walks the list that was already resolved, so the suppliers are not invoked a
        // second time, and the removed keys are exactly the keys that were put.
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Follows the same put, log and remove sequence, and passes ex to the wrapped logger as the
     * throwable; a null ex is passed through unchanged.
     */
    fun trace(ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * The per-call suppliers are appended after the fixed ones, so the per-call value wins on a
     * duplicate key. For example, a fixed ("conn","a") plus a per-call ("conn","b") logs conn=b,
     * and conn is removed afterwards.
     */
    fun trace(mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString())
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * List form of the previous overload. The concatenation order, and therefore which value wins
     * on a duplicate key, is the same.
     */
    fun trace(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString())
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Combines the throwable with the per-call pairs; the pairs are resolved once before the put,
     * log and remove steps.
     */
    fun trace(ex: Throwable?, mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(msg().toString(), ex)
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * The marker is passed to the wrapped logger unchanged, including when it is null; the MDC
     * handling is the same as in the unmarked overloads.
     */
    fun trace(marker: Marker?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }

        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Marked variant with per-call pairs appended after the fixed ones, so on a duplicate key the
     * per-call value again wins.
     */
    fun trace(marker: Marker?, mdc: Array<out () -> Pair<String, String>>, msg: () -> Any?) {
        val actualMdc = (pairs + mdc.toList()).map { it() }

        actualMdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        actualMdc.forEach { (k, _) -> MDC.remove(k) }
    }

    // Logger whose trace and tracex overloads put context pairs into the MDC around a logged message
    // and remove them afterwards.
    fun trace(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        // The local pairs shadows the field, which is why the field is reached as this.pairs; the
        // local holds resolved pairs, not suppliers. The msg lambda here must return a non-null
        // value.
        val pairs = this.pairs.plus(mdc).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString())
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * The array's suppliers are appended through toList, which gives the same ordering as the List
     * overload that follows.
     */
    fun trace(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        val pairs = this.pairs.plus(mdc.toList()).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun trace(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        val pairs = this.pairs.plus(mdc).map { it() }
        pairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.trace(marker, msg().toString(), ex)
        pairs.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Checks isTraceEnabled first, so when trace is off neither the suppliers nor msg are invoked
     * and the MDC is not touched.
     */
    fun tracex(msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Guarded variant that carries a throwable. The level check comes before resolution, so a
     * disabled level costs only that check.
     */
    fun tracex(ex: Throwable?, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Per-call array suppliers are concatenated and invoked only after the level check has passed.
     */
    fun tracex(mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc.toList()).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc.toList()).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.plus(mdc).map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Only the fixed pairs are used here; the marker goes through to the wrapped logger unchanged.
     */
    fun tracex(marker: Marker?, msg: () -> Any) {
        if (logger.isTraceEnabled) {
            val pairs = this.pairs.map { it() }
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    // Wraps a Logger and puts a fixed set of MDC pairs around each log call.
    fun tracex(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        // Unlike the other tracex overloads above, this one accepts a message lambda that may
        // return null, and a null result logs "null".
        if (logger.isTraceEnabled) {
            val mdcPairs = pairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // The supplier list is concatenated before the level check, but the suppliers themselves
        // run only inside the check.
        val allPairs = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString())
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc.toList()
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun tracex(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        if (logger.isTraceEnabled) {
            val mdcPairs = allPairs.map { it() }
            mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.trace(marker, msg().toString(), ex)
            mdcPairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Overrides the delegated slf4j method so that plain string calls also go through the MDC
     * handling. The string is wrapped in TraceMessage and passed to a single-argument trace
     * overload.
     */
    override fun trace(msg: String?) {
        trace(TraceMessage(msg))
    }

    override fun trace(format: String?, arg: Any?) {
        trace(TraceMessageWithArgument(format, arg))
    }

    override fun trace(format: String?, arg1: Any?, arg2: Any?) {
        trace(TraceMessageWithTwoArguments(format, arg1, arg2))
    }

    /**
     * arguments arrives as a vararg array and is handed on to TraceMessageWithArguments as one
     * array.
     */
    override fun trace(format: String?, vararg arguments: Any?) {
        trace(TraceMessageWithArguments(format, arguments))
    }

    /**
     * The throwable is passed first, so the call resolves to an overload whose first parameter is
     * the throwable, not to the string-first slf4j form.
     */
    override fun trace(msg: String?, t: Throwable?) {
        trace(t, TraceMessageWithThrowable(msg))
    }

    /**
     * Marker overrides forward to the marker-first lambda overloads, so marked string calls get
     * the fixed MDC pairs as well.
     */
    override fun trace(marker: Marker?, msg: String?) {
        trace(marker, MarkedTraceMessage(msg))
    }

    override fun trace(marker: Marker?, format: String?, arg: Any?) {
        trace(marker, MarkedTraceMessageWithArgument(format, arg))
    }

    override fun trace(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        trace(marker, MarkedTraceMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun trace(marker: Marker?, format: String?, vararg arguments: Any?) {
        trace(marker, MarkedTraceMessageWithArguments(format, arguments))
    }

    /**
     * The marker, the throwable and the wrapped message are passed in that order, which selects
     * the three-argument marker overload.
     */
    override fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        trace(marker, t, MarkedTraceMessageWithThrowable(msg))
    }

    /**
     * Debug counterpart of trace(msg): it resolves the fixed pairs, puts them, logs and removes
     * them, and it never checks whether debug is enabled.
     */
    fun debug(msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun debug(ex: Throwable?, msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString(), ex)
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Array suppliers are converted with toList and appended after the fixed ones before
     * resolution.
     */
    fun debug(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc.toList()
        val mdcPairs = allPairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun debug(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allPairs = pairs + mdc
        val mdcPairs = allPairs.map { it() }
        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.debug(msg().toString())
        mdcPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    // Logger that places its fixed context pairs (plus any extra ones given per call) into the MDC
    // around each log call and removes them afterwards.
    fun debug(
        ex: Throwable?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // On the right-hand side, pairs still means the field, because the local is declared only
        // by this line; List plus Array appends the array's suppliers. The also block then shadows
        // the name once more, this time with the resolved pairs.
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // Same shadowing pattern with a List of suppliers: first the combined suppliers, then the
        // resolved pairs inside also.
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        msg: () -> Any?,
    ) {
        // With no per-call pairs, the fixed suppliers are resolved directly, and the also block
        // puts, logs and removes them.
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        msg: () -> Any?,
    ) {
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // The per-call array is appended to the fixed suppliers, so on a shared key the per-call
        // value is the one logged.
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString())
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        mdc: Array<out () -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    fun debug(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val pairs = pairs + mdc
        pairs.map { it() }.also { pairs ->
            pairs.forEach { (k, v) -> MDC.put(k, v) }
            logger.debug(marker, msg().toString(), ex)
            pairs.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * Checks isDebugEnabled first, so the suppliers and msg run only when debug output would be
     * produced; msg must return a non-null value.
     */
    fun debugx(msg: () -> Any) {
        if (logger.isDebugEnabled) {
            pairs.map { it() }.also { pairs ->
                pairs.forEach { (k, v) -> MDC.put(k, v) }
                logger.debug(msg().toString())
                pairs.forEach { (k, _) -> MDC.remove(k) }
            }
        }
    }

    fun debugx(
        ex: Throwable?,
        msg: () -> Any,
    ) {
        if (logger.isDebugEnabled) {
            pairs.map { it() }.also { pairs ->
                pairs.forEach { (k, v) -> MDC.put(k, v) }
                logger.debug(msg().toString(), ex)
                pairs.forEach { (k, _) -> MDC.remove(k) }
            }
        }
    }

    // Logger that puts its fixed MDC pairs, plus any per-call ones, into the MDC around each
    // message and removes them again afterwards.
    fun debugx(
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        // Parameters after a vararg can be passed only by name or as a trailing lambda, so callers
        // write debugx(s1, s2) { text }. The level test is passed as a lambda, so withMdc runs it
        // before anything is resolved.
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) { logger.debug(msg().toString()) }
    }

    fun debugx(
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        // List form that hands the combined suppliers to withMdc; the order of the fixed and
        // per-call suppliers matches the vararg form.
        withMdc(pairs + mdc, { logger.isDebugEnabled }) { logger.debug(msg().toString()) }
    }

    fun debugx(
        ex: Throwable?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        // With ex placed before the vararg, the call debugx(ex, s1) { text } selects this
        // overload.
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) { logger.debug(msg().toString(), ex) }
    }

    fun debugx(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) { logger.debug(msg().toString(), ex) }
    }

    fun debugx(
        marker: Marker?,
        msg: () -> Any?
    ) {
        // Passes the field itself when there are no per-call pairs, so only the fixed context is
        // put.
        withMdc(pairs, { logger.isDebugEnabled }) { logger.debug(marker, msg().toString()) }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        msg: () -> Any?
    ) {
        withMdc(pairs, { logger.isDebugEnabled }) { logger.debug(marker, msg().toString(), ex) }
    }

    fun debugx(
        marker: Marker?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        // The marker and the per-call suppliers travel separately: the suppliers go to withMdc,
        // and the marker goes to the wrapped logger inside the log lambda.
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString())
        }
    }

    fun debugx(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc, { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString())
        }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        vararg mdc: () -> Pair<String, String>,
        msg: () -> Any?
    ) {
        withMdc(pairs + mdc.toList(), { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString(), ex)
        }
    }

    fun debugx(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?
    ) {
        // The fullest debugx form, with marker, throwable and a list of per-call pairs, all routed
        // through the single withMdc sequence.
        withMdc(pairs + mdc, { logger.isDebugEnabled }) {
            logger.debug(marker, msg().toString(), ex)
        }
    }

    // When the level is enabled, resolves the pairs, puts them into the MDC, logs, then removes them.
    private inline fun withMdc(
        mdc: List<() -> Pair<String, String>>,
        enabled: () -> Boolean,
        log: () -> Unit
    ) {
        // Because the function is inline, the enabled and log lambdas are inlined at each debugx
        // call site. When enabled() returns false, the function returns without invoking any
        // supplier or the message.
        if (enabled()) {
            // The pairs are resolved once, so the put and the remove act on the same keys even
            // when a supplier would return something different on a second call.
            val resolved = mdc.map { it() }
            resolved.forEach { (k, v) -> MDC.put(k, v) }
            log()
            resolved.forEach { (k, _) -> MDC.remove(k) }
        }
    }

    /**
     * A Logger wrapper that puts a fixed set of MDC pairs in place around each log call.
     */
    override fun debug(msg: String?) {
        // Plain string debug is wrapped in DebugMessage and passed to a one-argument debug
        // overload, so the level check is left to the wrapped logger.
        debug(DebugMessage(msg))
    }

    override fun debug(format: String?, arg: Any?) {
        debug(DebugMessageWithArgument(format, arg))
    }

    override fun debug(format: String?, arg1: Any?, arg2: Any?) {
        debug(DebugMessageWithTwoArguments(format, arg1, arg2))
    }

    /**
     * The vararg array is handed to DebugMessageWithArguments as one array object.
     */
    override fun debug(format: String?, vararg arguments: Any?) {
        debug(DebugMessageWithArguments(format, arguments))
    }

    /**
     * The throwable is passed first, which selects an overload that takes ex before the message.
     */
    override fun debug(msg: String?, t: Throwable?) {
        debug(t, DebugMessageWithThrowable(msg))
    }

    override fun debug(marker: Marker?, msg: String?) {
        debug(marker, MarkedDebugMessage(msg))
    }

    override fun debug(marker: Marker?, format: String?, arg: Any?) {
        debug(marker, MarkedDebugMessageWithArgument(format, arg))
    }

    override fun debug(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        debug(marker, MarkedDebugMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun debug(marker: Marker?, format: String?, vararg arguments: Any?) {
        debug(marker, MarkedDebugMessageWithArguments(format, arguments))
    }

    /**
     * Forwards the marker, the throwable and the wrapped message to the three-argument marker
     * debug overload.
     */
    override fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        debug(marker, t, MarkedDebugMessageWithThrowable(msg))
    }

    /**
     * Info level always resolves the pairs and evaluates msg; there is no guarded infox variant.
     */
    fun info(msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }

        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        // The string template turns a null message into "null", the same result that toString
        // gives in the other levels.
        logger.info("${msg()}")

        // The keys are taken from the resolved pairs through first, so exactly the keys that were
        // put are removed.
        mdcPairs.forEach { MDC.remove(it.first); }
    }

    fun info(ex: Throwable?, msg: () -> Any?) {
        val mdcPairs = pairs.map { it() }

        mdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}", ex)

        mdcPairs.forEach { MDC.remove(it.first) }
    }

    /**
     * The array form converts to a list and reuses the list overload, so both forms share one MDC
     * sequence.
     */
    fun info(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) = info(mdc.toList(), msg)

    fun info(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        // The fixed suppliers come first and the per-call ones second, so on a shared key the
        // per-call value is what the message sees.
        val allMdcPairs = (pairs + mdc).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    /**
     * Same array-to-list forwarding as the version without a throwable.
     */
    fun info(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) =
        info(ex, mdc.toList(), msg)

    fun info(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdcPairs = (pairs + mdc).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info("${msg()}", ex)

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    /**
     * Marker variant with only the fixed pairs; a null marker is passed through as it is.
     */
    fun info(marker: Marker?, msg: () -> Any?) {
        val allMdcPairs = pairs.map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    fun info(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val allMdcPairs = pairs.map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}", ex)

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    /**
     * Here the array form is inlined rather than forwarded, but the concatenation order and the
     * put, log and remove steps match the list form.
     */
    fun info(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val allMdcPairs = (pairs + mdc.toList()).map { it() }

        allMdcPairs.forEach { (k, v) -> MDC.put(k, v) }

        logger.info(marker, "${msg()}")

        allMdcPairs.forEach { MDC.remove(it.first) }
    }

    // Logger that puts the fixed MDC pairs, plus any per-call pairs, into the MDC
    // around each message and removes them again afterwards.
    fun info(
        marker: Marker?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // The resolved pairs are held in p so that the removal step reuses them instead of
        // invoking the suppliers again.
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString())
        p.forEach { MDC.remove(it.first) }
    }
    fun info(
        marker: Marker?,
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // The array is converted with toList before concatenation, which gives the same ordering
        // as the List overload.
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun info(
        marker: Marker?,
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.info(marker, msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    /**
     * The expression-bodied overrides wrap the raw string in a lambda and reuse the lambda
     * overloads, so the slf4j string API gets the MDC handling too. A null msg logs as "null".
     */
    override fun info(msg: String?) = info { msg }
    /**
     * The format is applied with slf4j's MessageFormatter, so "a {}" with 1 logs "a 1".
     */
    override fun info(format: String?, arg: Any?) = info { MessageFormatter.format(format, arg).message }
    /**
     * Two-argument formatting: for example, "{} of {}" with 3 and 5 gives "3 of 5". The formatting
     * runs inside the lambda, after the MDC pairs are already in place.
     */
    override fun info(format: String?, arg1: Any?, arg2: Any?) = info { MessageFormatter.format(format, arg1, arg2).message }
    /**
     * The vararg elements are substituted into the format in order.
     */
    override fun info(format: String?, vararg arguments: Any?) = info { MessageFormatter.arrayFormat(format, arguments).message }
    /**
     * Putting the throwable first selects info(ex, msg), so t is logged as the exception and not
     * as a format argument.
     */
    override fun info(msg: String?, t: Throwable?) = info(t) { msg }
    /**
     * The trailing lambda after the marker selects info(marker, msg).
     */
    override fun info(marker: Marker?, msg: String?) = info(marker) { msg }
    /**
     * Single-argument formatting, performed lazily inside the lambda that info(marker) evaluates.
     */
    override fun info(
        marker: Marker?,
        format: String?,
        arg: Any?,
    ) = info(marker) { MessageFormatter.format(format, arg).message }
    override fun info(
        marker: Marker?,
        format: String?,
        arg1: Any?,
        arg2: Any?,
    ) = info(marker) { MessageFormatter.format(format, arg1, arg2).message }
    /**
     * Formats the vararg array with arrayFormat: for example, "{}:{}:{}" with 1, 2 and 3 gives
     * "1:2:3".
     */
    override fun info(
        marker: Marker?,
        format: String?,
        vararg arguments: Any?,
    ) = info(marker) { MessageFormatter.arrayFormat(format, arguments).message }
    /**
     * The marker and t are passed positionally, which selects info(marker, ex, msg).
     */
    override fun info(
        marker: Marker?,
        msg: String?,
        t: Throwable?,
    ) = info(marker, t) { msg }

    /**
     * Warn counterpart: it resolves the fixed pairs, puts them, logs, and removes them, with no
     * level check of its own.
     */
    fun warn(msg: () -> Any?) {
        val p = pairs.map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        msg: () -> Any?,
    ) {
        val p = pairs.map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        // Per-call array suppliers follow the fixed ones, so the per-call value wins on a
        // duplicate key.
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString())
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        mdc: Array<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc.toList()).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    fun warn(
        ex: Throwable?,
        mdc: List<() -> Pair<String, String>>,
        msg: () -> Any?,
    ) {
        val p = (pairs + mdc).map { it() }
        p.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(msg().toString(), ex)
        p.forEach { MDC.remove(it.first) }
    }

    // Logger that pushes its fixed context pairs (plus any per-call pairs) into MDC around each call
    // and removes them again afterwards.
    fun warn(marker: Marker?, msg: () -> Any?) {
        // Marker-only warn uses just the fixed pairs and forwards the marker to the wrapped logger
        // unchanged.
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString())
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, msg: () -> Any?)  {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // Combines the fixed and per-call suppliers and resolves them once, then uses the
        // resulting list for both the put and the remove.
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    fun warn(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.warn(marker, msg().toString(), ex)
        all.forEach { (k, _) ->  MDC.remove(k) }
    }

    /**
     * The plain warn string is wrapped in WarnMessage and passed to a one-argument warn overload;
     * the level check is left to the wrapped logger.
     */
    override fun warn(msg: String?) =
        warn(WarnMessage(msg))

    override fun warn(format: String?, arg: Any?) =
        warn(WarnMessageWithArgument(format, arg))

    override fun warn(format: String?, arg1: Any?, arg2: Any?) =
        warn(WarnMessageWithTwoArguments(format, arg1, arg2))

    /**
     * The vararg arguments are handed on as a single array to WarnMessageWithArguments.
     */
    override fun warn(format: String?, vararg arguments: Any?) =
        warn(WarnMessageWithArguments(format, arguments))

    /**
     * The throwable is passed first, selecting an overload that takes ex before the message.
     */
    override fun warn(msg: String?, t: Throwable?) =
        warn(t, WarnMessageWithThrowable(msg))

    override fun warn(marker: Marker?, msg: String?) {
        warn(marker, MarkedWarnMessage(msg))
    }

    override fun warn(marker: Marker?, format: String?, arg: Any?) {
        warn(marker, MarkedWarnMessageWithArgument(format, arg))
    }

    override fun warn(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) {
        warn(marker, MarkedWarnMessageWithTwoArguments(format, arg1, arg2))
    }

    override fun warn(marker: Marker?, format: String?, vararg arguments: Any?) {
        warn(marker, MarkedWarnMessageWithArguments(format, arguments))
    }

    /**
     * Forwards the marker, the throwable and the wrapped message to the three-argument marker warn
     * overload.
     */
    override fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        warn(marker, t, MarkedWarnMessageWithThrowable(msg))
    }


    /**
     * Error counterpart of the unguarded pattern: the suppliers and msg always run, and the
     * wrapped logger decides whether anything is written.
     */
    fun error(msg: () -> Any?) {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString())
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, msg: () -> Any?) {
        val mdc = pairs.map { it() }
        mdc.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        mdc.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Array suppliers are appended with toList after the fixed ones.
     */
    fun error(mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val all = (pairs + mdc.toList()).map { it() }
        all.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString())
        all.forEach { (k, _) -> MDC.remove(k) }
    }

    // Error-level overloads that put the logger's stored context pairs, plus any extra pairs, into the MDC
    // around a single log call and remove those keys afterwards, and the slf4j overloads that forward to those.
    fun error(mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        // List plus Array appends the array's suppliers directly, without a toList call, with the
        // same order as the other forms.
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    /**
     * Marker-only error uses just the fixed pairs; the marker is passed through unchanged.
     */
    fun error(marker: Marker?, msg: () -> Any?) {
        val contextPairs = pairs.map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, ex: Throwable?, msg: () -> Any?) {
        val contextPairs = pairs.map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }

    fun error(marker: Marker?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    fun error(marker: Marker?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString())
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    /**
     * The fullest error form, taking marker, throwable and per-call array together, and following
     * the same resolve-once sequence.
     */
    fun error(marker: Marker?, ex: Throwable?, mdc: Array<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    fun error(marker: Marker?, ex: Throwable?, mdc: List<() -> Pair<String, String>>, msg: () -> Any?) {
        val contextPairs = (pairs + mdc).map { it() }
        contextPairs.forEach { (k, v) -> MDC.put(k, v) }
        logger.error(marker, msg().toString(), ex)
        contextPairs.forEach { (k, _) -> MDC.remove(k) }
    }
    /**
     * Each slf4j error override wraps its arguments in an ErrorMessage type and forwards it to the
     * matching lambda overload, so string-based error calls also get the MDC pairs.
     */
    override fun error(msg: String?) { error(ErrorMessage(msg)) }
    override fun error(format: String?, arg: Any?) { error(ErrorMessageWithArgument(format, arg)) }
    override fun error(format: String?, arg1: Any?, arg2: Any?) { error(ErrorMessageWithTwoArguments(format, arg1, arg2)) }
    override fun error(format: String?, vararg arguments: Any?) { error(ErrorMessageWithArguments(format, arguments)) }
    /**
     * The throwable goes first, which selects error(ex, msg).
     */
    override fun error(msg: String?, t: Throwable?) { error(t, ErrorMessageWithThrowable(msg)) }
    override fun error(marker: Marker?, msg: String?) { error(marker, MarkedErrorMessage(msg)) }
    override fun error(marker: Marker?, format: String?, arg: Any?) { error(marker, MarkedErrorMessageWithArgument(format, arg)) }
    override fun error(marker: Marker?, format: String?, arg1: Any?, arg2: Any?) { error(marker, MarkedErrorMessageWithTwoArguments(format, arg1, arg2)) }
    override fun error(marker: Marker?, format: String?, vararg arguments: Any?) { error(marker, MarkedErrorMessageWithArguments(format, arguments)) }
    /**
     * The marker, the throwable and the wrapped message are forwarded in that order to the
     * three-argument marker error overload.
     */
    override fun error(marker: Marker?, msg: String?, t: Throwable?) { error(marker, t, MarkedErrorMessageWithThrowable(msg)) }
}
