/*
 * Supplies the diagnostics console tab, whose content is one static OutputConsole shared by every
 * ConsoleTab instance. initDiagConsole must run before getMainPanel, because the console stays
 * null until then. The console gets a window parent whose methods all do nothing. A
 * client-shutdown listener clears the reference again, so after shutdown getMainPanel sees null
 * until initDiagConsole runs once more.
 */
package com.garvozo.ignition.client.util.gui.diagnostics;

import com.garvozo.ignition.client.util.ClientLifecycle;
import com.garvozo.ignition.client.util.ClientLifecycleListener;
import com.garvozo.ignition.client.util.gui.OutputConsole;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class ConsoleTab extends AbstractTabOption {

    private static final String NAME = BundleUtil.get().getString("Diagnostics.Console.Title");
    private static final String DESC = BundleUtil.get().getString("Diagnostics.Console.Subtitle");
    public static final ImageIcon SMALL_ICON = new ImageIcon(ConsoleTab.class.getResource("images/console_16.png"));
    public static final ImageIcon LARGE_ICON = new ImageIcon(ConsoleTab.class.getResource("images/console_24.png"));
    /**
     * Shared by all instances; null before initDiagConsole and again after client shutdown.
     */
    private static com.garvozo.ignition.client.util.gui.OutputConsole console = null;

    /**
     * Each call builds a new console that replaces the previous one, and registers one more
     * shutdown listener.
     */
    public static void initDiagConsole(){
        // Title, toolbar, open, close and the other window calls have no effect; getComponent
        // gives null and isShowing gives false.
        console = new OutputConsole(new PopupWindowParent(){
            public void setTitle(String title) {}
            public void setToolBar(AbstractButton[] buttons) {}
            public void setContents(PopupWindowContents contents) {}
            public void center() {}
            public void close() {}
            public void open() {}
            public Component getComponent() { return null; }
            public boolean isShowing() { return false; }
            public void setDefaultButton(JButton defaultButton) {}
            public void pack() {}
        });
        ClientLifecycle.addListener(new ClientLifecycleListener(){
            public void clientShutdown() {
                if (console != null){
                    console = null;
                }
            }
        });
    }

    public ConsoleTab(){
        super(NAME, DESC, SMALL_ICON, LARGE_ICON);
    }

	public JPanel getMainPanel() {
        // The assertion is checked only when assertions are enabled (-ea); without them a null
        // console is returned as the panel.
        assert(console != null) : "You forgot to initialize the diagnostic console!";
		return console; 
	}

	public void notifyClosed(){
        // do nothing
    }

    public void notifyOpened(){
        // do nothing
    }

    public String getTip() {
        return null;
    }
}
