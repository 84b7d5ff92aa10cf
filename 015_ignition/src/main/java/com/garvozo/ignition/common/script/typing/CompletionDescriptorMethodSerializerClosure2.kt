/*
 * Subclasses Guava's TypeToken so the element type of a CompletionDescriptor.Parameter list
 * survives erasure at runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorMethodSerializerClosure2 :
    TypeToken<List<CompletionDescriptor.Parameter>>()
