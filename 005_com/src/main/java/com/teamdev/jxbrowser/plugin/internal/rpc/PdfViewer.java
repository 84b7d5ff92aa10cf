/*
 * Builds, once per class load, the protobuf file descriptor holding a message named
 * RequestPdfDocumentPassword with nested Request and Response types. It also exposes the
 * descriptor and the per-message accessor tables. The static block parses the serialized
 * descriptor against its dependencies' descriptors, then takes the message descriptors by position
 * and pairs each with its field names. Finally it re-reads custom options through a registry of
 * three option extensions. The class cannot be instantiated.
 */
package com.teamdev.jxbrowser.plugin.internal.rpc;

public final class PdfViewer extends com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedFile {
  private PdfViewer() {}
  static {
    // Fails class initialization if the protobuf runtime is incompatible with the version numbers
    // given.
    com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "PdfViewer");
  }
  /**
   * Leaves the registry unchanged; the full-registry overload below ends up here too.
   */
  public static void registerAllExtensions(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistry registry) {
    // The cast selects the lite overload, so this call does not recurse into itself.
    registerAllExtensions(
        (com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite) registry);
  }
  static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
    internal_static_rpc_RequestPdfDocumentPassword_descriptor;
  static final 
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rpc_RequestPdfDocumentPassword_fieldAccessorTable;
  static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
    internal_static_rpc_RequestPdfDocumentPassword_Request_descriptor;
  static final 
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rpc_RequestPdfDocumentPassword_Request_fieldAccessorTable;
  static final com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.Descriptor
    internal_static_rpc_RequestPdfDocumentPassword_Response_descriptor;
  static final 
    com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_rpc_RequestPdfDocumentPassword_Response_fieldAccessorTable;

  public static com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final because it is assigned inside the static block; getDescriptor returns it, and it is
   * non-null once class initialization has finished.
   */
  private static  com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized descriptor bytes held as concatenated string literals; the builder below parses
    // them.
    java.lang.String[] descriptorData = {
      "\n\033rpc/plugin/pdf_viewer.proto\022\003rpc\032\033googl" +
      "e/protobuf/empty.proto\032\025rpc/identifiers" +
      ".proto\032\021rpc/options.proto\"\356\003\n\032RequestPdf" +
      "DocumentPassword\022\032\n\006target\030\001 \001(\0132\n.Brows" +
      "erId\022\023\n\tsubscribe\030\002 \001(\010H\000\022:\n\007request\030\003 \001" +
      "(\0132\'.rpc.RequestPdfDocumentPassword.Requ" +
      "estH\000\022<\n\010response\030\004 \001(\0132(.rpc.RequestPdf" +
      "DocumentPassword.ResponseH\000\032\210\001\n\007Request\022" +
      "\032\n\010frame_id\030\001 \001(\0132\010.FrameId\022\013\n\003url\030\002 \001(\t" +
      ":T\362\342\032Pcom.teamdev.jxbrowser.browser.callbac" +
      "k.RequestPdfDocumentPasswordCallback.Par" +
      "ams\032\220\001\n\010Response\022\030\n\010password\030\001 \001(\tB\004\200\341\032\001" +
      "H\000\0226\n\024show_password_dialog\030\002 \001(\0132\026.google" +
      ".protobuf.EmptyH\000\022(\n\006cancel\030\003 \001(\0132\026.googl" +
      "e.protobuf.EmptyH\000B\010\n\006actionB\007\n\005stageBn\n" +
      ")com.teamdev.jxbrowser.plugin.internal.r" +
      "pcB\tPdfViewerP\001\252\002!DotNetBrowser.Plugin.In" +
      "ternal.Rpc\222\344\032\016PdfViewerProtob\006proto3"
    };
    // Parses the data and links it to the already built descriptors of the three files it depends
    // on; calling their getDescriptor here also initializes those classes first.
    descriptor = com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.FileDescriptor[] {
          com.teamdev.jxbrowser.deps.com.google.protobuf.EmptyProto.getDescriptor(),
          com.teamdev.jxbrowser.internal.rpc.IdentifiersProto.getDescriptor(),
          com.teamdev.jxbrowser.internal.rpc.OptionsProto.getDescriptor(),
        });
    // The first message type in the file; Request and Response are taken as its nested types 0 and
    // 1, so these indexes follow the declaration order in the descriptor.
    internal_static_rpc_RequestPdfDocumentPassword_descriptor =
      getDescriptor().getMessageType(0);
    // Camel-case names, in the order the accessor table expects, used to find the message class
    // accessors by reflection.
    internal_static_rpc_RequestPdfDocumentPassword_fieldAccessorTable = new 
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_RequestPdfDocumentPassword_descriptor,
        new java.lang.String[] { "Target", "Subscribe", "Request", "Response", "Stage", });
    internal_static_rpc_RequestPdfDocumentPassword_Request_descriptor =
      internal_static_rpc_RequestPdfDocumentPassword_descriptor.getNestedType(0);
    internal_static_rpc_RequestPdfDocumentPassword_Request_fieldAccessorTable = new 
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_RequestPdfDocumentPassword_Request_descriptor,
        new java.lang.String[] { "FrameId", "Url", });
    internal_static_rpc_RequestPdfDocumentPassword_Response_descriptor =
      internal_static_rpc_RequestPdfDocumentPassword_descriptor.getNestedType(1);
    internal_static_rpc_RequestPdfDocumentPassword_Response_fieldAccessorTable = new 
      com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_RequestPdfDocumentPassword_Response_descriptor,
        new java.lang.String[] { "Password", "ShowPasswordDialog", "Cancel", "Action", });
    // Resolves feature settings for the whole file once and freezes them before the descriptor is
    // used.
    descriptor.resolveAllFeaturesImmutable();
    // Touches each dependency so its class is initialized before the options are re-read.
    com.teamdev.jxbrowser.deps.com.google.protobuf.EmptyProto.getDescriptor();
    com.teamdev.jxbrowser.internal.rpc.IdentifiersProto.getDescriptor();
    com.teamdev.jxbrowser.internal.rpc.OptionsProto.getDescriptor();
    // Collects the three custom option extensions so the options stored in the descriptor are
    // parsed as known fields rather than left unknown.
    com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistry registry =
        com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistry.newInstance();
    registry.add(com.teamdev.jxbrowser.internal.rpc.OptionsProto.csharpOuterClassname);
    registry.add(com.teamdev.jxbrowser.internal.rpc.OptionsProto.javaType);
    registry.add(com.teamdev.jxbrowser.internal.rpc.OptionsProto.sensitive);
    // Re-parses the descriptor's options with that registry; it runs last so every dependency and
    // feature is already in place.
    com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
