/*
 * Captures CompletionDescriptor.Deprecation as a Guava TypeToken so the type can be read at
 * runtime.
 */
package com.garvozo.ignition.common.script.typing

import com.google.common.reflect.TypeToken

class CompletionDescriptorAttributeSerializerDeserializeLambdaStubForInliningInlinedDeserializeClosure1x1 :
  TypeToken<CompletionDescriptor.Deprecation>()
