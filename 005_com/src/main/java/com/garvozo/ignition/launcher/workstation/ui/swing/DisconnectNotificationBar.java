/*
 * Shows a bar with a header on the left and a status line on the right, whose text comes from a
 * JavaFX binding over a countdown value and the gateway state. While the state is UNKNOWN the line
 * shows the countdown; any other state is shown by name. An external timer pushes countdown values
 * in through this class's ChangeListener method.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import java.awt.Color;
import java.awt.Font;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DisconnectNotificationBar extends JPanel implements ChangeListener<Number> {

    private static final Color BACKGROUND_COLOR = new Color(211, 216, 222);

    /**
     * Holds 30 until a subscribed timer pushes its first value.
     */
    private final IntegerProperty timerProperty = new SimpleIntegerProperty(30);
    private final ObjectProperty<GatewayCommUtil.ContextState> gatewayState = new SimpleObjectProperty<>(GatewayCommUtil.ContextState.UNKNOWN);

    private final JLabel left = new JLabel(BaseLauncher.bundleGet("Disconnect.Header"));
    private final JLabel right = new JLabel(String.format(BaseLauncher.bundleGet("Disconnect.Message.Status"), gatewayState.get()));

    /**
     * Held for the lifetime of the bar so the binding keeps observing its dependencies.
     */
    private final StringBinding statusText;


    public DisconnectNotificationBar() {
        setLayout(new MigLayout("fill, ins 0", "[][fill][]", "[grow]"));
        setBackground(BACKGROUND_COLOR);
        setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));


        left.setFont(new Font(Font.DIALOG, Font.PLAIN, 18));
        left.setForeground(new Color(112, 117, 122));
        right.setFont(new Font(Font.DIALOG, Font.PLAIN, 16));
        right.setForeground(new Color(112, 117, 122));

        // With state UNKNOWN and timer 12, the timeout message is formatted with 12; with any
        // known state the status message shows that state instead.
        statusText = Bindings.createStringBinding(() -> {
            if (gatewayState.get() == GatewayCommUtil.ContextState.UNKNOWN) {
                return String.format(BaseLauncher.bundleGet("Disconnect.Message.Timeout"), timerProperty.get());
            } else {
                return String.format(BaseLauncher.bundleGet("Disconnect.Message.Status"), gatewayState.get());
            }
        }, timerProperty, gatewayState);
        // The label is updated from the thread that changes the timer or state.
        statusText.addListener((observable, oldValue, newValue) -> {
            right.setText(newValue);
        });


        add(left, "cell 0 0");
        add(right, "cell 2 0, right");
    }

    /**
     * Legacy sessions hide the header and shrink the padding from 16 to 4 pixels.
     */
    protected void setLegacy(boolean isLegacySession) {
        if (isLegacySession) {
            left.setVisible(false);
            setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        } else {
            left.setVisible(true);
            setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        }
    }

    protected void setGatewayState(GatewayCommUtil.ContextState state) {
        gatewayState.set(state);
    }

    @Override
    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        // Fractional values are truncated, e.g. 12.7 becomes 12.
        timerProperty.set(newValue.intValue());
    }
}
