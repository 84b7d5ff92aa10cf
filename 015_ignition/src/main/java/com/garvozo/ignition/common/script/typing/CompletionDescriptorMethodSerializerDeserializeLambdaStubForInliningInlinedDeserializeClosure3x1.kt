/*
 * Captures MutableList<out String> as a Guava TypeToken, keeping the element type readable at
 * runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorMethodSerializerDeserializeLambdaStubForInliningInlinedDeserializeClosure3x1 :
  TypeToken<MutableList<out String>>()
