/*
 * Subclasses Guava's TypeToken so the full generic type, a set of CompletionDescriptor.Method,
 * stays available at runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class MethodSetTypeToken :
    TypeToken<Set<CompletionDescriptor.Method>>()
