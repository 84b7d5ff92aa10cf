/*
 * Captures MutableList<out CompletionDescriptor.Parameter> as a Guava TypeToken, keeping the
 * element type readable at runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorMethodSerializerDeserializeLambdaInlinedDeserializeClosure3x2 :
  TypeToken<MutableList<out CompletionDescriptor.Parameter>>()
