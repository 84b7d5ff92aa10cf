/*
 * Subclasses Guava's TypeToken so CompletionDescriptor.Kind is the captured type, readable at
 * runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorMethodSerializerClosure : TypeToken<CompletionDescriptor.Kind>()
