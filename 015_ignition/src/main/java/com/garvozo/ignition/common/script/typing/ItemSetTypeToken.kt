/*
 * Subclasses Guava's TypeToken so the full generic type, a set of CompletionDescriptor.Item, stays
 * available at runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class ItemSetTypeToken : TypeToken<Set<CompletionDescriptor.Item>>()
