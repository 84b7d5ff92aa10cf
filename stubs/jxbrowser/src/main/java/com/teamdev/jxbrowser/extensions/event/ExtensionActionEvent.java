// Stand-in for the engine's events of an extension action.
package com.teamdev.jxbrowser.extensions.event;

public interface ExtensionActionEvent {
}
