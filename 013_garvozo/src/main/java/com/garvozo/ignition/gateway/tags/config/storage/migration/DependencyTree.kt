package com.garvozo.ignition.gateway.tags.config.storage.migration

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap

/**
 * A graph of values keyed by [keyOf], where a value may depend on other values. Values without
 * dependencies are the [roots]; the dependants of a value are the values that depend on it.
 *
 * A value added under a key that is already present resolves to the value held first, so a
 * placeholder added for a key keeps its place when the real value for that key arrives. The tree
 * is built on one thread and may then be read from many threads.
 */
class DependencyTree<K : Any, V : Any>(private val keyOf: (V) -> K) {

    /**
     * Guards the whole tree. Insertion order here sets the order of roots. Links are written only
     * while this lock is held.
     */
    private val values = LinkedHashMap<K, V>()
    /**
     * Maps a dependant's key to the keys it depends on, and the next map is the reverse. Lookups
     * here run without the lock.
     */
    private val dependencies = ConcurrentHashMap<K, MutableSet<K>>()
    private val dependants = ConcurrentHashMap<K, MutableSet<K>>()

    /**
     * The values that depend on nothing, in the order they were added.
     */
    val roots: List<V>
        get() = synchronized(values) {
            // A value added as a dependency stays a root. A value stops being one as soon as it
            // gets its first dependency.
            values.filterKeys { dependencies[it].isNullOrEmpty() }.values.toList()
        }

    fun getValue(key: K): V? = synchronized(values) { values[key] }

    /**
     * Adds the value, or finds the value already held under its key, and returns it.
     */
    fun addRoot(value: V): V = synchronized(values) {
        // When the key is already held, the argument is dropped and the held value is returned.
        values.getOrPut(keyOf(value)) { value }
    }

    /**
     * Makes [dependant] depend on [dependency], adding either when not yet held, and returns the
     * value held for the dependency.
     */
    fun addDependency(dependant: V, dependency: V): V = synchronized(values) {
        val dependantKey = keyOf(addRoot(dependant))
        val dependencyValue = addRoot(dependency)
        link(dependantKey, keyOf(dependencyValue))
        dependencyValue
    }

    /**
     * Makes [dependant] depend on the value held under [dependencyKey]; [createDependency] makes
     * that value when none is held yet.
     */
    fun addDependency(dependant: V, dependencyKey: K, createDependency: () -> V): V = synchronized(values) {
        // The created value is held under dependencyKey as given, whatever keyOf returns for it.
        val dependencyValue = values[dependencyKey] ?: createDependency().also { values[dependencyKey] = it }
        val dependantKey = keyOf(addRoot(dependant))
        link(dependantKey, dependencyKey)
        dependencyValue
    }

    /**
     * The values that [value] depends on.
     */
    fun getDependencies(value: V): List<V> = resolve(dependencies[keyOf(value)])

    /**
     * The values that depend on [value].
     */
    fun getDependants(value: V): List<V> = resolve(dependants[keyOf(value)])

    /**
     * Visits the roots and then, level by level, the dependants of every value for which [visitor]
     * returns true. The visitor receives each value with its number of dependencies; a value with
     * several dependencies is visited once for each of them that was visited with true.
     */
    fun traverseBreadthFirst(visitor: (value: V, dependencyCount: Int) -> Boolean) {
        val queue = ArrayDeque<V>(roots)
        while (queue.isNotEmpty()) {
            val value = queue.removeFirst()
            // A value with no entry in dependencies counts 0, just as a root does.
            if (visitor(value, dependencies[keyOf(value)]?.size ?: 0)) {
                // A dependant is queued once for each visited dependency. A value with 3
                // dependencies can therefore be offered up to 3 times.
                queue.addAll(getDependants(value))
            }
        }
    }

    private fun link(dependantKey: K, dependencyKey: K) {
        // A value is never linked to itself. Such a link would drop it from the roots, and no
        // traversal could reach it.
        if (dependantKey == dependencyKey) return
        dependencies.computeIfAbsent(dependantKey) { linkedSetOf() }.add(dependencyKey)
        dependants.computeIfAbsent(dependencyKey) { linkedSetOf() }.add(dependantKey)
    }

    private fun resolve(keys: Set<K>?): List<V> {
        // Keys without a held value are left out of the result.
        if (keys.isNullOrEmpty()) return emptyList()
        return synchronized(values) { keys.mapNotNull { values[it] } }
    }
}
