package com.teamdev.jxbrowser.extensions.callback;

import com.teamdev.jxbrowser.annotation.Immutable;
import com.teamdev.jxbrowser.callback.AsyncCallbackAction;
import com.teamdev.jxbrowser.deps.com.google.common.collect.ImmutableList;
import com.teamdev.jxbrowser.extensions.ExtensionPermission;
import com.teamdev.jxbrowser.extensions.internal.rpc.InstallExtension;
import com.teamdev.jxbrowser.internal.rpc.Protobuf;

import java.util.List;
import java.util.function.Consumer;

/**
 * Gives a user ability to decide whether to install an extension or not.
 *
 * <p>A user decides whether to install an extension by invoking {@link Action#install()}
 * or {@link Action#cancel()} method.
 */
public interface InstallExtensionCallback
        extends ExtensionsAsyncCallback<InstallExtensionCallback.Params, InstallExtensionCallback.Action> {

    /**
     * Contains information about an extension.
     */
    interface Params {

        /** Extension ID. */
        default String extensionId() {
            // Each accessor casts this to the request message, so Params is only usable on objects
            // that are InstallExtension.Request instances; any other implementation fails the
            // cast.
            return InstallExtension.Request.cast(this).getExtensionId().getValue();
        }

        /** Extension Name. */
        default String extensionName() {
            return InstallExtension.Request.cast(this).getExtensionName();
        }

        /** Extension version. */
        default String extensionVersion() {
            return InstallExtension.Request.cast(this).getExtensionVersion();
        }

        /** Extension .crx file location on the user's file system. */
        default String extensionCrxFile() {
            return InstallExtension.Request.cast(this).getExtensionCrxFile();
        }

        /** Hosts which extension has access to. */
        @Immutable
        default List<String> hosts() {
            // The host list is copied into an ImmutableList, so callers get a snapshot they cannot
            // modify.
            return ImmutableList.copyOf(InstallExtension.Request.cast(this).getHostList());
        }

        /** Permissions which an extension requests. */
        @Immutable
        default List<ExtensionPermission> permissions() {
            // Permissions are converted from the wire enum to the public enum one by one, then
            // wrapped immutably; an empty request list yields an empty list.
            return ImmutableList.copyOf(InstallExtension.Request.cast(this)
                                  .getPermissionsList()
                                  .stream()
                                  .map(com.teamdev.jxbrowser.extensions.internal.rpc.ExtensionPermission::toPublic)
                                  .toList());
        }
    }

    /**
     * Indicates whether to install an extension or not.
     */
    final class Action extends AsyncCallbackAction<InstallExtension.Response> {

        /**
         * The consumer receives exactly the response built by install or cancel.
         */
        public Action(Consumer<InstallExtension.Response> consumer) {
            super(consumer);
        }

        /**
         * Accepts installation of the extension.
         */
        public void install() {
            // The response carries one choice field; setting install with an empty message is what
            // marks acceptance.
            send(InstallExtension.Response.newBuilder().setInstall(Protobuf.empty()).build());
        }

        /**
         * Refuses installation of the extension.
         */
        public void cancel() {
            // Cancel is signalled the same way, through the cancel field.
            send(InstallExtension.Response.newBuilder().setCancel(Protobuf.empty()).build());
        }
    }
}
