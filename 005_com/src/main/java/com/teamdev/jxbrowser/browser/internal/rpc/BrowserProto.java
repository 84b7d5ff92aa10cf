/*
 * Loads the Protocol Buffers schema for browser-level RPC messages and exposes it at runtime as a
 * file descriptor. Loading the class first checks the protobuf runtime version. It then builds the
 * descriptor from an embedded serialized form and links it to nineteen dependency descriptors from
 * other schema classes. Next it looks up 24 top-level message types by index and two nested types,
 * pairing each descriptor with a field accessor table for reflective field access. Last, it
 * reparses options with a registry holding two OptionsProto extensions. All state is static and
 * set once during class initialization.
 */
package com.teamdev.jxbrowser.browser.internal.rpc;

import com.teamdev.jxbrowser.capture.internal.rpc.CapturesProto;
import com.teamdev.jxbrowser.card.internal.rpc.CreditCardsProto;
import com.teamdev.jxbrowser.cast.internal.rpc.CastSessionsProto;
import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;
import com.teamdev.jxbrowser.deps.com.google.protobuf.EmptyProto;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistry;
import com.teamdev.jxbrowser.deps.com.google.protobuf.ExtensionRegistryLite;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedFile;
import com.teamdev.jxbrowser.deps.com.google.protobuf.GeneratedMessage;
import com.teamdev.jxbrowser.deps.com.google.protobuf.RuntimeVersion;
import com.teamdev.jxbrowser.deps.com.google.protobuf.WrappersProto;
import com.teamdev.jxbrowser.download.internal.rpc.DownloadsProto;
import com.teamdev.jxbrowser.event.internal.rpc.EventSubscriptionProto;
import com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionActionProto;
import com.teamdev.jxbrowser.internal.rpc.IdentifiersProto;
import com.teamdev.jxbrowser.internal.rpc.OptionsProto;
import com.teamdev.jxbrowser.js.internal.rpc.JsConsoleProto;
import com.teamdev.jxbrowser.os.internal.rpc.DisplayProto;
import com.teamdev.jxbrowser.plugin.internal.rpc.PdfViewer;
import com.teamdev.jxbrowser.ui.event.internal.rpc.UiCallbacksProto;
import com.teamdev.jxbrowser.ui.internal.rpc.BitmapProto;
import com.teamdev.jxbrowser.ui.internal.rpc.GeometryProto;
import com.teamdev.jxbrowser.user.internal.rpc.UserDataProto;

/**
 * Static-only holder for the file descriptor and the descriptor and accessor-table pairs of each
 * message type; extending GeneratedFile ties it into the protobuf runtime's file-level support.
 * The real work happens in two static initializer blocks that run in textual order, so the version
 * check finishes before any descriptor is built. An exception in either block leaves the class
 * unusable for the rest of the JVM's life, and later accesses raise NoClassDefFoundError.
 */
public final class BrowserProto extends GeneratedFile {
  /**
   * Private so the class cannot be instantiated; every other member is static and reached through
   * the class itself.
   */
  private BrowserProto() {}
  static {
    // Compares the protobuf runtime on the classpath with the major, minor and patch numbers below
    // and throws if they are incompatible, which aborts class initialization. The last argument
    // names this class so the error shows where the mismatch came from. Because this block comes
    // before the descriptor block, no schema parsing is attempted against an unsupported runtime.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 33,
      /* patch= */ 2,
      /* suffix= */ "",
      "BrowserProto");
  }
  /**
   * Adds this schema's own extensions to a registry, but the body is empty, so a call leaves the
   * registry unchanged. The two OptionsProto extensions used at the end of the static block go
   * into a private registry there and are not added here. Repeated calls have no effect, and a
   * null argument is never dereferenced.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full ExtensionRegistry. The cast picks the lite overload at compile time;
   * without it the call would resolve to this same method and recurse until the stack overflowed.
   * ExtensionRegistry extends ExtensionRegistryLite, so the cast cannot fail, and null passes
   * through unchanged.
   */
  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor of the top-level message type at index 0, set once in the static block. Like every
   * field of this kind it is package-private and final, so code in the same package reads the
   * value fixed during class initialization.
   */
  static final Descriptors.Descriptor
    internal_static_rpc_SetSizeRequest_descriptor;
  /**
   * Accessor table for the same type, built from its descriptor and the camel-case field names
   * listed in the static block. The runtime later matches those names against the message class's
   * accessor methods, for example BrowserId against getBrowserId. Each pair below follows this
   * descriptor-then-table pattern.
   */
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_SetSizeRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_UserAgent_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_UserAgent_fieldAccessorTable;
  /**
   * Pairs for two user-agent requests: index 2, whose table lists metadata but no user agent
   * string, and index 3, whose table lists both.
   */
  static final Descriptors.Descriptor
    internal_static_rpc_SetUserAgentMetadataRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_SetUserAgentMetadataRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_SetUserAgentWithMetadataRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_SetUserAgentWithMetadataRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_ReplaceMisspelledWordRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_ReplaceMisspelledWordRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_TargetFrame_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_TargetFrame_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_DownloadUrlRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_DownloadUrlRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_PresentationRequestResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_PresentationRequestResponse_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_CloseOptions_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_CloseOptions_fieldAccessorTable;
  /**
   * Pair for index 9, the first type whose table has more names than the type has fields; see the
   * static block.
   */
  static final Descriptors.Descriptor
    internal_static_rpc_GetBitmapResult_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_GetBitmapResult_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_BrowserClosed_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_BrowserClosed_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_BrowserBecameResponsive_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_BrowserBecameResponsive_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_BrowserBecameUnresponsive_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_BrowserBecameUnresponsive_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_TitleChanged_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_TitleChanged_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_FaviconChanged_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_FaviconChanged_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_MediaStreamCaptureStarted_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_MediaStreamCaptureStarted_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_MediaStreamCaptureStopped_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_MediaStreamCaptureStopped_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_StatusChanged_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_StatusChanged_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_FocusGained_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_FocusGained_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_FocusLost_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_FocusLost_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_FocusRequested_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_FocusRequested_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_ConsoleMessageReceived_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_ConsoleMessageReceived_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_UpdateBoundsRequested_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_UpdateBoundsRequested_fieldAccessorTable;
  /**
   * Pair for index 23, the only type here with nested messages. Its Request and Response children
   * get their own pairs below, and their descriptors are looked up through this one rather than
   * through the file.
   */
  static final Descriptors.Descriptor
    internal_static_rpc_ShowTextReplacementMenu_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_ShowTextReplacementMenu_fieldAccessorTable;
  /**
   * Nested type 0 of the type above. Its index counts within the parent, so it does not shift any
   * file-level index.
   */
  static final Descriptors.Descriptor
    internal_static_rpc_ShowTextReplacementMenu_Request_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_ShowTextReplacementMenu_Request_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_rpc_ShowTextReplacementMenu_Response_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_rpc_ShowTextReplacementMenu_Response_fieldAccessorTable;

  /**
   * Returns the file descriptor assigned in the static block. A call from outside triggers class
   * initialization first, so the caller never sees the unset value. Inside the static block it is
   * only called after that assignment, which is why the lookups there can rely on it.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned once, in the static block. The block reads it directly; everything else goes through
   * getDescriptor.
   */
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of this schema, split into short string literals that the compiler joins
    // into one constant, so the array holds a single element. The protobuf runtime turns each char
    // back into one byte, which is why non-printable bytes appear as octal escapes. The order of
    // message types inside it fixes the indexes passed to getMessageType below, so the two must
    // change together.
    String[] descriptorData = {
      "\n\031rpc/browser/browser.proto\022\003rpc\032\033google/p" +
      "rotobuf/empty.proto\032\036google/protobuf/wra" +
      "ppers.proto\032#rpc/browser/media_stream_ty" +
      "pe.proto\032!rpc/capture/content_capture.pr" +
      "oto\032!rpc/user/user_data_profiles.proto\032\033" +
      "rpc/card/credit_cards.proto\032\034rpc/downloa" +
      "d/downloads.proto\032\034rpc/event_subscriptio" +
      "n.proto\032\025rpc/identifiers.proto\032\034rpc/js/c" +
      "onsole_message.proto\032\021rpc/options.proto\032" +
      "\024rpc/os/display.proto\032\033rpc/plugin/pdf_vie" +
      "wer.proto\032\023rpc/ui/bitmap.proto\032\030rpc/ui/u" +
      "i_callback.proto\032\025rpc/ui/geometry.proto\032" +
      "$rpc/extension/extension_action.proto\032\034r" +
      "pc/cast/cast_sessions.proto\032%rpc/browser" +
      "/user_agent_metadata.proto\"I\n\016SetSizeReq" +
      "uest\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId\022\027\n\004" +
      "size\030\002 \001(\0132\t.rpc.Size\"?\n\tUserAgent\022\036\n\nbro" +
      "wser_id\030\001 \001(\0132\n.BrowserId\022\022\n\nuser_agent\030" +
      "\002 \001(\t\"r\n\033SetUserAgentMetadataRequest\022\036\n\nb" +
      "rowser_id\030\001 \001(\0132\n.BrowserId\0223\n\023user_agen" +
      "t_metadata\030\002 \001(\0132\026.rpc.UserAgentMetadata" +
      "\"\212\001\n\037SetUserAgentWithMetadataRequest\022\036\n\nb" +
      "rowser_id\030\001 \001(\0132\n.BrowserId\022\022\n\nuser_agen" +
      "t\030\002 \001(\t\0223\n\023user_agent_metadata\030\003 \001(\0132\026.r" +
      "pc.UserAgentMetadata\"X\n\034ReplaceMisspelled" +
      "WordRequest\022\036\n\nbrowser_id\030\001 \001(\0132\n.Browse" +
      "rId\022\030\n\020replacement_word\030\002 \001(\t\"P\n\013TargetF" +
      "rame\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId\022!\n\017" +
      "target_frame_id\030\002 \001(\0132\010.FrameId\"A\n\022Downl" +
      "oadUrlRequest\022\036\n\nbrowser_id\030\001 \001(\0132\n.Brow" +
      "serId\022\013\n\003url\030\002 \001(\t\"u\n\033PresentationReques" +
      "tResponse\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserI" +
      "d\0226\n\024presentation_request\030\002 \001(\0132\030.rpc.Pre" +
      "sentationRequest\"y\n\014CloseOptions\022\036\n\nbrows" +
      "er_id\030\001 \001(\0132\n.BrowserId\022\031\n\021fire_beforeun" +
      "load\030\002 \001(\010:.\362\342\032*com.teamdev.jxbrowser.bro" +
      "wser.CloseOptions\"_\n\017GetBitmapResult\022$\n\005" +
      "error\030\001 \001(\0162\023.rpc.GetBitmapErrorH\000\022\035\n\006bi" +
      "tmap\030\002 \001(\0132\013.rpc.BitmapH\000B\007\n\005value\"f\n\rBr" +
      "owserClosed\022\036\n\nbrowser_id\030\001 \001(\0132\n.Browse" +
      "rId:5\362\342\0321com.teamdev.jxbrowser.browser.eve" +
      "nt.BrowserClosed\"z\n\027BrowserBecameRespons" +
      "ive\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId:?\362\342\032" +
      ";com.teamdev.jxbrowser.browser.event.Brow" +
      "serBecameResponsive\"~\n\031BrowserBecameUnres" +
      "ponsive\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId:" +
      "A\362\342\032=com.teamdev.jxbrowser.browser.event." +
      "BrowserBecameUnresponsive\"w\n\014TitleChanged" +
      "\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId\022\021\n\tnew_" +
      "title\030\002 \001(\t:4\362\342\0320com.teamdev.jxbrowser.br" +
      "owser.event.TitleChanged\"\212\001\n\016FaviconChang" +
      "ed\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId\022 \n\013ne" +
      "w_favicon\030\002 \001(\0132\013.rpc.Bitmap:6\362\342\0322com.te" +
      "amdev.jxbrowser.browser.event.FaviconChan" +
      "ged\"\257\001\n\031MediaStreamCaptureStarted\022\036\n\nbrow" +
      "ser_id\030\001 \001(\0132\n.BrowserId\022/\n\021media_stream" +
      "_type\030\002 \001(\0162\024.rpc.MediaStreamType:A\362\342\032=co" +
      "m.teamdev.jxbrowser.browser.event.MediaSt" +
      "reamCaptureStarted\"\257\001\n\031MediaStreamCaptur" +
      "eStopped\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId" +
      "\022/\n\021media_stream_type\030\002 \001(\0162\024.rpc.MediaS" +
      "treamType:A\362\342\032=com.teamdev.jxbrowser.brow" +
      "ser.event.MediaStreamCaptureStopped\"{\n\rSt" +
      "atusChanged\022\036\n\nbrowser_id\030\001 \001(\0132\n.Browse" +
      "rId\022\023\n\013status_text\030\002 \001(\t:5\362\342\0321com.teamde" +
      "v.jxbrowser.browser.event.StatusChanged\"b" +
      "\n\013FocusGained\022\036\n\nbrowser_id\030\001 \001(\0132\n.Brow" +
      "serId:3\362\342\032/com.teamdev.jxbrowser.browser." +
      "event.FocusGained\"^\n\tFocusLost\022\036\n\nbrowse" +
      "r_id\030\001 \001(\0132\n.BrowserId:1\362\342\032-com.teamdev.j" +
      "xbrowser.browser.event.FocusLost\"h\n\016Focus" +
      "Requested\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserI" +
      "d:6\362\342\0322com.teamdev.jxbrowser.browser.even" +
      "t.FocusRequested\"\246\001\n\026ConsoleMessageRecei" +
      "ved\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId\022,\n\017c" +
      "onsole_message\030\002 \001(\0132\023.rpc.ConsoleMessag" +
      "e:>\362\342\032:com.teamdev.jxbrowser.browser.even" +
      "t.ConsoleMessageReceived\"\253\001\n\025UpdateBounds" +
      "Requested\022\036\n\nbrowser_id\030\001 \001(\0132\n.BrowserId" +
      "\022\035\n\nnew_bounds\030\002 \001(\0132\t.rpc.Rect\022\024\n\fscale_" +
      "factor\030\003 \001(\001:=\362\342\0329com.teamdev.jxbrowser.b" +
      "rowser.event.UpdateBoundsRequested\"\273\004\n\027Sh" +
      "owTextReplacementMenu\022\032\n\006target\030\001 \001(\0132\n." +
      "BrowserId\022\023\n\tsubscribe\030\002 \001(\010H\000\0227\n\007request" +
      "\030\003 \001(\0132$.rpc.ShowTextReplacementMenu.Req" +
      "uestH\000\0229\n\010response\030\004 \001(\0132%.rpc.ShowTextR" +
      "eplacementMenu.ResponseH\000\032\274\001\n\007Request\022 \n" +
      "\roccluded_rect\030\001 \001(\0132\t.rpc.Rect\022\026\n\016primar" +
      "y_string\030\002 \001(\t\022\033\n\023alternative_strings\030\003 \003" +
      "(\t:Z\362\342\032Vcom.teamdev.jxbrowser.browser.ca" +
      "llback.internal.ShowTextReplacementMenuCa" +
      "llback.Params\032\262\001\n\010Response\022\016\n\004text\030\001 \001(\tH" +
      "\000\022\'\n\005empty\030\002 \001(\0132\026.google.protobuf.EmptyH" +
      "\000:\\\362\342\032Xcom.teamdev.jxbrowser.browser.call" +
      "back.internal.ShowTextReplacementMenuCall" +
      "back.ResponseB\017\n\rselected_textB\007\n\005stage*?" +
      "\n\016GetBitmapError\022 \n\034GET_BITMAP_ERROR_UNS" +
      "PECIFIED\020\000\022\013\n\007TIMEOUT\020\0012\303\035\n\007Browser\0226\n\007S" +
      "etSize\022\023.rpc.SetSizeRequest\032\026.google.prot" +
      "obuf.Empty\022 \n\007GetSize\022\n.BrowserId\032\t.rpc.S" +
      "ize\022)\n\nGetDisplay\022\n.BrowserId\032\017.rpc.os.Di" +
      "splay\0226\n\014SetUserAgent\022\016.rpc.UserAgent\032\026.g" +
      "oogle.protobuf.Empty\0228\n\014GetUserAgent\022\n.B" +
      "rowserId\032\034.google.protobuf.StringValue\022X\n" +
      "\030SetUserAgentWithMetadata\022$.rpc.SetUserAg" +
      "entWithMetadataRequest\032\026.google.protobuf" +
      ".Empty\022P\n\024SetUserAgentMetadata\022 .rpc.Set" +
      "UserAgentMetadataRequest\032\026.google.protobu" +
      "f.Empty\022:\n\024GetUserAgentMetadata\022\n.Browse" +
      "rId\032\026.rpc.UserAgentMetadata\022$\n\014GetMainFr" +
      "ame\022\n.BrowserId\032\010.FrameId\022,\n\016GetParentFr" +
      "ame\022\020.rpc.TargetFrame\032\010.FrameId\0220\n\016GetCh" +
      "ildFrames\022\020.rpc.TargetFrame\032\014.FrameIdLis" +
      "t\022\'\n\017GetFocusedFrame\022\n.BrowserId\032\010.Frame" +
      "Id\022(\n\014GetAllFrames\022\n.BrowserId\032\014.FrameId" +
      "List\022A\n\025GetRemoteDebuggingUrl\022\n.BrowserI" +
      "d\032\034.google.protobuf.StringValue\022R\n\025Repla" +
      "ceMisspelledWord\022!.rpc.ReplaceMisspelledW" +
      "ordRequest\032\026.google.protobuf.Empty\0226\n\005Clo" +
      "se\022\021.rpc.CloseOptions\032\032.google.protobuf.B" +
      "oolValue\022-\n\tGetBitmap\022\n.BrowserId\032\024.rpc.G" +
      "etBitmapResult\022%\n\nGetFavicon\022\n.BrowserId\032" +
      "\013.rpc.Bitmap\022M\n\035GetDefaultPresentationRe" +
      "quest\022\n.BrowserId\032 .rpc.PresentationRequ" +
      "estResponse\0228\n\022OpenDevToolsWindow\022\n.Brows" +
      "erId\032\026.google.protobuf.Empty\0229\n\023CloseDevT" +
      "oolsWindow\022\n.BrowserId\032\026.google.protobuf." +
      "Empty\022;\n\017ViewFrameSource\022\020.rpc.TargetFram" +
      "e\032\026.google.protobuf.Empty\022>\n\013DownloadUrl\022" +
      "\027.rpc.DownloadUrlRequest\032\026.google.protobu" +
      "f.Empty\022C\n\021WhenBrowserClosed\022\026.rpc.Event" +
      "Subscription\032\022.rpc.BrowserClosed(\0010\001\022W\n\033W" +
      "henBrowserBecameResponsive\022\026.rpc.EventSub" +
      "scription\032\034.rpc.BrowserBecameResponsive(" +
      "\0010\001\022[\n\035WhenBrowserBecameUnresponsive\022\026.rp" +
      "c.EventSubscription\032\036.rpc.BrowserBecameU" +
      "nresponsive(\0010\001\022A\n\020WhenTitleChanged\022\026.rpc" +
      ".EventSubscription\032\021.rpc.TitleChanged(\0010\001" +
      "\022E\n\022WhenFaviconChanged\022\026.rpc.EventSubscri" +
      "ption\032\023.rpc.FaviconChanged(\0010\001\022[\n\035WhenMed" +
      "iaStreamCaptureStarted\022\026.rpc.EventSubscri" +
      "ption\032\036.rpc.MediaStreamCaptureStarted(\0010\001" +
      "\022[\n\035WhenMediaStreamCaptureStopped\022\026.rpc.E" +
      "ventSubscription\032\036.rpc.MediaStreamCapture" +
      "Stopped(\0010\001\022C\n\021WhenStatusChanged\022\026.rpc.Ev" +
      "entSubscription\032\022.rpc.StatusChanged(\0010\001\022?" +
      "\n\017WhenFocusGained\022\026.rpc.EventSubscription" +
      "\032\020.rpc.FocusGained(\0010\001\022;\n\rWhenFocusLost\022\026" +
      ".rpc.EventSubscription\032\016.rpc.FocusLost(\0010" +
      "\001\022E\n\022WhenFocusRequested\022\026.rpc.EventSubscr" +
      "iption\032\023.rpc.FocusRequested(\0010\001\022U\n\032WhenCo" +
      "nsoleMessageReceived\022\026.rpc.EventSubscrip" +
      "tion\032\033.rpc.ConsoleMessageReceived(\0010\001\022S\n\031" +
      "WhenUpdateBoundsRequested\022\026.rpc.EventSub" +
      "scription\032\032.rpc.UpdateBoundsRequested(\0010\001" +
      "\022S\n\031WhenCaptureSessionStarted\022\026.rpc.Event" +
      "Subscription\032\032.rpc.CaptureSessionStarted(" +
      "\0010\001\022.\n\nOnPressKey\022\r.rpc.PressKey\032\r.rpc.Pr" +
      "essKey(\0010\001\0224\n\014OnReleaseKey\022\017.rpc.Release" +
      "Key\032\017.rpc.ReleaseKey(\0010\001\022+\n\tOnTypeKey\022\014.r" +
      "pc.TypeKey\032\014.rpc.TypeKey(\0010\001\0224\n\014OnEnterMo" +
      "use\022\017.rpc.EnterMouse\032\017.rpc.EnterMouse(\0010\001" +
      "\0221\n\013OnExitMouse\022\016.rpc.ExitMouse\032\016.rpc.Ex" +
      "itMouse(\0010\001\0221\n\013OnMoveMouse\022\016.rpc.MoveMou" +
      "se\032\016.rpc.MoveMouse(\0010\001\0224\n\014OnPressMouse\022\017.r" +
      "pc.PressMouse\032\017.rpc.PressMouse(\0010\001\022:\n\016OnR" +
      "eleaseMouse\022\021.rpc.ReleaseMouse\032\021.rpc.Rel" +
      "easeMouse(\0010\001\022@\n\020OnMoveMouseWheel\022\023.rpc.M" +
      "oveMouseWheel\032\023.rpc.MoveMouseWheel(\0010\001\022=\n" +
      "\017OnStartDownload\022\022.rpc.StartDownload\032\022.rp" +
      "c.StartDownload(\0010\001\0224\n\014OnStartTouch\022\017.rpc" +
      ".StartTouch\032\017.rpc.StartTouch(\0010\001\0221\n\013OnMov" +
      "eTouch\022\016.rpc.MoveTouch\032\016.rpc.MoveTouch(\0010" +
      "\001\022.\n\nOnEndTouch\022\r.rpc.EndTouch\032\r.rpc.EndT" +
      "ouch(\0010\001\0227\n\rOnCancelTouch\022\020.rpc.CancelTou" +
      "ch\032\020.rpc.CancelTouch(\0010\001\022O\n\025OnStartCaptur" +
      "eSession\022\030.rpc.StartCaptureSession\032\030.rpc." +
      "StartCaptureSession(\0010\001\022d\n\034OnRequestPdfDo" +
      "cumentPassword\022\037.rpc.RequestPdfDocumentP" +
      "assword\032\037.rpc.RequestPdfDocumentPassword(" +
      "\0010\001\022O\n\025OnSaveUserDataProfile\022\030.rpc.SaveU" +
      "serDataProfile\032\030.rpc.SaveUserDataProfile(" +
      "\0010\001\022U\n\027OnUpdateUserDataProfile\022\032.rpc.Upd" +
      "ateUserDataProfile\032\032.rpc.UpdateUserDataP" +
      "rofile(\0010\001\022^\n\032OnOpenExtensionActionPopup" +
      "\022\035.rpc.OpenExtensionActionPopup\032\035.rpc.Op" +
      "enExtensionActionPopup(\0010\001\022@\n\020OnSaveCredi" +
      "tCard\022\023.rpc.SaveCreditCard\032\023.rpc.SaveCre" +
      "ditCard(\0010\001\022[\n\031OnShowTextReplacementMenu\022" +
      "\034.rpc.ShowTextReplacementMenu\032\034.rpc.Show" +
      "TextReplacementMenu(\0010\001Bq\n*com.teamdev.j" +
      "xbrowser.browser.internal.rpcB\014BrowserPro" +
      "toP\001\252\002\"DotNetBrowser.Browser.Internal.Rpc" +
      "\222\344\032\014BrowserProtob\006proto3"
    };
    // Parses the data and links it to the descriptors of the schemas it depends on. Each
    // getDescriptor call in the array initializes that dependency's class first, so its descriptor
    // exists before linking. A dependency that fails to load, or data that does not parse, throws
    // here and aborts initialization of this class.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
          com.teamdev.jxbrowser.deps.com.google.protobuf.EmptyProto.getDescriptor(),
          com.teamdev.jxbrowser.deps.com.google.protobuf.WrappersProto.getDescriptor(),
          com.teamdev.jxbrowser.browser.internal.rpc.MediaStreamTypeProto.getDescriptor(),
          com.teamdev.jxbrowser.capture.internal.rpc.CapturesProto.getDescriptor(),
          com.teamdev.jxbrowser.user.internal.rpc.UserDataProto.getDescriptor(),
          com.teamdev.jxbrowser.card.internal.rpc.CreditCardsProto.getDescriptor(),
          com.teamdev.jxbrowser.download.internal.rpc.DownloadsProto.getDescriptor(),
          com.teamdev.jxbrowser.event.internal.rpc.EventSubscriptionProto.getDescriptor(),
          com.teamdev.jxbrowser.internal.rpc.IdentifiersProto.getDescriptor(),
          com.teamdev.jxbrowser.js.internal.rpc.JsConsoleProto.getDescriptor(),
          com.teamdev.jxbrowser.internal.rpc.OptionsProto.getDescriptor(),
          com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.getDescriptor(),
          com.teamdev.jxbrowser.plugin.internal.rpc.PdfViewer.getDescriptor(),
          com.teamdev.jxbrowser.ui.internal.rpc.BitmapProto.getDescriptor(),
          com.teamdev.jxbrowser.ui.event.internal.rpc.UiCallbacksProto.getDescriptor(),
          com.teamdev.jxbrowser.ui.internal.rpc.GeometryProto.getDescriptor(),
          com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionActionProto.getDescriptor(),
          com.teamdev.jxbrowser.cast.internal.rpc.CastSessionsProto.getDescriptor(),
          com.teamdev.jxbrowser.browser.internal.rpc.UserAgentMetadataProto.getDescriptor(),
        });
    // getMessageType takes a top-level message's position in declaration order, starting at 0, so
    // SetSizeRequest must be the first message in the data. A wrong index would bind this field to
    // a different type, and the names in its table would then not match that type's fields.
    internal_static_rpc_SetSizeRequest_descriptor =
      getDescriptor().getMessageType(0);
    // Two names for two fields. The table pairs the nth name with the nth field of the descriptor,
    // so names must appear in field order as camel-case forms: BrowserId first, then Size.
    internal_static_rpc_SetSizeRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_SetSizeRequest_descriptor,
        new String[] { "BrowserId", "Size", });
    // Index 1. Here the type and its second field share the name UserAgent; the table entry refers
    // to the field, matched to getUserAgent on the message class.
    internal_static_rpc_UserAgent_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_rpc_UserAgent_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_UserAgent_descriptor,
        new String[] { "BrowserId", "UserAgent", });
    // Index 2, whose table lists BrowserId and UserAgentMetadata but no UserAgent.
    internal_static_rpc_SetUserAgentMetadataRequest_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_rpc_SetUserAgentMetadataRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_SetUserAgentMetadataRequest_descriptor,
        new String[] { "BrowserId", "UserAgentMetadata", });
    internal_static_rpc_SetUserAgentWithMetadataRequest_descriptor =
      getDescriptor().getMessageType(3);
    // Three names because this request carries BrowserId, UserAgent and UserAgentMetadata. The
    // table for index 2 above has no UserAgent, so the two request types are not interchangeable.
    internal_static_rpc_SetUserAgentWithMetadataRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_SetUserAgentWithMetadataRequest_descriptor,
        new String[] { "BrowserId", "UserAgent", "UserAgentMetadata", });
    // Index 4. Its table lists only BrowserId and ReplacementWord.
    internal_static_rpc_ReplaceMisspelledWordRequest_descriptor =
      getDescriptor().getMessageType(4);
    internal_static_rpc_ReplaceMisspelledWordRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_ReplaceMisspelledWordRequest_descriptor,
        new String[] { "BrowserId", "ReplacementWord", });
    internal_static_rpc_TargetFrame_descriptor =
      getDescriptor().getMessageType(5);
    internal_static_rpc_TargetFrame_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_TargetFrame_descriptor,
        new String[] { "BrowserId", "TargetFrameId", });
    internal_static_rpc_DownloadUrlRequest_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_rpc_DownloadUrlRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_DownloadUrlRequest_descriptor,
        new String[] { "BrowserId", "Url", });
    internal_static_rpc_PresentationRequestResponse_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_rpc_PresentationRequestResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_PresentationRequestResponse_descriptor,
        new String[] { "BrowserId", "PresentationRequest", });
    internal_static_rpc_CloseOptions_descriptor =
      getDescriptor().getMessageType(8);
    internal_static_rpc_CloseOptions_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_CloseOptions_descriptor,
        new String[] { "BrowserId", "FireBeforeunload", });
    // Three names for a type with two fields. The runtime reads names past the last field as oneof
    // names, so Value names the group that Error and Bitmap belong to, and its accessors report
    // which of the two is set.
    internal_static_rpc_GetBitmapResult_descriptor =
      getDescriptor().getMessageType(9);
    internal_static_rpc_GetBitmapResult_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_GetBitmapResult_descriptor,
        new String[] { "Error", "Bitmap", "Value", });
    // A single name. Indexes 10 to 12 and 18 to 20 carry only a BrowserId, so each of their tables
    // lists just that name.
    internal_static_rpc_BrowserClosed_descriptor =
      getDescriptor().getMessageType(10);
    internal_static_rpc_BrowserClosed_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_BrowserClosed_descriptor,
        new String[] { "BrowserId", });
    // Indexes 11 and 12 have tables of the same shape, but each table is bound to its own
    // descriptor, so a message of one type is not read as the other.
    internal_static_rpc_BrowserBecameResponsive_descriptor =
      getDescriptor().getMessageType(11);
    internal_static_rpc_BrowserBecameResponsive_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_BrowserBecameResponsive_descriptor,
        new String[] { "BrowserId", });
    internal_static_rpc_BrowserBecameUnresponsive_descriptor =
      getDescriptor().getMessageType(12);
    internal_static_rpc_BrowserBecameUnresponsive_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_BrowserBecameUnresponsive_descriptor,
        new String[] { "BrowserId", });
    // Index 13. Indexes 13 to 17 and 21 pair BrowserId with one payload field, here NewTitle.
    internal_static_rpc_TitleChanged_descriptor =
      getDescriptor().getMessageType(13);
    internal_static_rpc_TitleChanged_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_TitleChanged_descriptor,
        new String[] { "BrowserId", "NewTitle", });
    internal_static_rpc_FaviconChanged_descriptor =
      getDescriptor().getMessageType(14);
    internal_static_rpc_FaviconChanged_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_FaviconChanged_descriptor,
        new String[] { "BrowserId", "NewFavicon", });
    // Indexes 15 and 16 list the same names, BrowserId and MediaStreamType, but are separate types
    // with separate descriptors.
    internal_static_rpc_MediaStreamCaptureStarted_descriptor =
      getDescriptor().getMessageType(15);
    internal_static_rpc_MediaStreamCaptureStarted_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_MediaStreamCaptureStarted_descriptor,
        new String[] { "BrowserId", "MediaStreamType", });
    internal_static_rpc_MediaStreamCaptureStopped_descriptor =
      getDescriptor().getMessageType(16);
    internal_static_rpc_MediaStreamCaptureStopped_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_MediaStreamCaptureStopped_descriptor,
        new String[] { "BrowserId", "MediaStreamType", });
    internal_static_rpc_StatusChanged_descriptor =
      getDescriptor().getMessageType(17);
    internal_static_rpc_StatusChanged_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_StatusChanged_descriptor,
        new String[] { "BrowserId", "StatusText", });
    internal_static_rpc_FocusGained_descriptor =
      getDescriptor().getMessageType(18);
    internal_static_rpc_FocusGained_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_FocusGained_descriptor,
        new String[] { "BrowserId", });
    internal_static_rpc_FocusLost_descriptor =
      getDescriptor().getMessageType(19);
    internal_static_rpc_FocusLost_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_FocusLost_descriptor,
        new String[] { "BrowserId", });
    internal_static_rpc_FocusRequested_descriptor =
      getDescriptor().getMessageType(20);
    internal_static_rpc_FocusRequested_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_FocusRequested_descriptor,
        new String[] { "BrowserId", });
    internal_static_rpc_ConsoleMessageReceived_descriptor =
      getDescriptor().getMessageType(21);
    internal_static_rpc_ConsoleMessageReceived_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_ConsoleMessageReceived_descriptor,
        new String[] { "BrowserId", "ConsoleMessage", });
    // Index 22, with three names in field order. ScaleFactor follows NewBounds, and swapping them
    // would pair each name with the other field.
    internal_static_rpc_UpdateBoundsRequested_descriptor =
      getDescriptor().getMessageType(22);
    internal_static_rpc_UpdateBoundsRequested_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_UpdateBoundsRequested_descriptor,
        new String[] { "BrowserId", "NewBounds", "ScaleFactor", });
    // Index 23, the last top-level lookup; any new top-level message would continue at 24 and must
    // sit at that position in the data.
    internal_static_rpc_ShowTextReplacementMenu_descriptor =
      getDescriptor().getMessageType(23);
    // Five names for four fields: Target, Subscribe, Request and Response, then Stage, which the
    // runtime reads as a oneof name. The table refers to the nested Request and Response types
    // only through field names, so their own descriptors are looked up next.
    internal_static_rpc_ShowTextReplacementMenu_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_ShowTextReplacementMenu_descriptor,
        new String[] { "Target", "Subscribe", "Request", "Response", "Stage", });
    // getNestedType indexes within ShowTextReplacementMenu, starting at 0, independent of the
    // file-level indexes, so the data must list Request first among its nested types.
    internal_static_rpc_ShowTextReplacementMenu_Request_descriptor =
      internal_static_rpc_ShowTextReplacementMenu_descriptor.getNestedType(0);
    // AlternativeStrings is the third field. The table does not record whether a field is
    // repeated; it takes that from the descriptor and builds list accessors accordingly.
    internal_static_rpc_ShowTextReplacementMenu_Request_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_ShowTextReplacementMenu_Request_descriptor,
        new String[] { "OccludedRect", "PrimaryString", "AlternativeStrings", });
    // Second nested type, at index 1 within the parent.
    internal_static_rpc_ShowTextReplacementMenu_Response_descriptor =
      internal_static_rpc_ShowTextReplacementMenu_descriptor.getNestedType(1);
    // Two fields, Text and Empty, then SelectedText, which the runtime reads as a oneof name, as
    // with Stage and Value above.
    internal_static_rpc_ShowTextReplacementMenu_Response_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_rpc_ShowTextReplacementMenu_Response_descriptor,
        new String[] { "Text", "Empty", "SelectedText", });
    // Resolves the feature settings of every element in this file once, after all descriptor and
    // table fields are set, and fixes them so later reads do not recompute them.
    descriptor.resolveAllFeaturesImmutable();
    // Each call makes sure the named dependency class has finished static initialization, in
    // particular OptionsProto, whose extension fields the registry reads next.
    com.teamdev.jxbrowser.deps.com.google.protobuf.EmptyProto.getDescriptor();
    com.teamdev.jxbrowser.deps.com.google.protobuf.WrappersProto.getDescriptor();
    com.teamdev.jxbrowser.browser.internal.rpc.MediaStreamTypeProto.getDescriptor();
    com.teamdev.jxbrowser.capture.internal.rpc.CapturesProto.getDescriptor();
    com.teamdev.jxbrowser.user.internal.rpc.UserDataProto.getDescriptor();
    com.teamdev.jxbrowser.card.internal.rpc.CreditCardsProto.getDescriptor();
    com.teamdev.jxbrowser.download.internal.rpc.DownloadsProto.getDescriptor();
    com.teamdev.jxbrowser.event.internal.rpc.EventSubscriptionProto.getDescriptor();
    com.teamdev.jxbrowser.internal.rpc.IdentifiersProto.getDescriptor();
    com.teamdev.jxbrowser.js.internal.rpc.JsConsoleProto.getDescriptor();
    com.teamdev.jxbrowser.internal.rpc.OptionsProto.getDescriptor();
    com.teamdev.jxbrowser.os.internal.rpc.DisplayProto.getDescriptor();
    com.teamdev.jxbrowser.plugin.internal.rpc.PdfViewer.getDescriptor();
    com.teamdev.jxbrowser.ui.internal.rpc.BitmapProto.getDescriptor();
    com.teamdev.jxbrowser.ui.event.internal.rpc.UiCallbacksProto.getDescriptor();
    com.teamdev.jxbrowser.ui.internal.rpc.GeometryProto.getDescriptor();
    com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionActionProto.getDescriptor();
    com.teamdev.jxbrowser.cast.internal.rpc.CastSessionsProto.getDescriptor();
    com.teamdev.jxbrowser.browser.internal.rpc.UserAgentMetadataProto.getDescriptor();
    // Private registry holding two extensions from OptionsProto. It is local to this block and is
    // not exposed through registerAllExtensions.
    ExtensionRegistry registry = ExtensionRegistry.newInstance();
    registry.add(com.teamdev.jxbrowser.internal.rpc.OptionsProto.csharpOuterClassname);
    registry.add(com.teamdev.jxbrowser.internal.rpc.OptionsProto.javaType);
    // Reparses the options already stored in the descriptor with the registry, so values of the
    // two registered extensions become readable as typed extension values instead of unknown
    // fields. It runs last because it needs both the finished descriptor and the filled registry.
    Descriptors.FileDescriptor
        .internalUpdateFileDescriptor(descriptor, registry);
  }

  // @@protoc_insertion_point(outer_class_scope)
}
