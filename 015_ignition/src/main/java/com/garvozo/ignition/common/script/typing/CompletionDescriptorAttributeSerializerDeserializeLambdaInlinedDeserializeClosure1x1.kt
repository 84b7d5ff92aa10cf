/*
 * Captures CompletionDescriptor.Kind as a Guava TypeToken so the type can be read at runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorAttributeSerializerDeserializeLambdaInlinedDeserializeClosure1x1 :
  TypeToken<CompletionDescriptor.Kind>()
