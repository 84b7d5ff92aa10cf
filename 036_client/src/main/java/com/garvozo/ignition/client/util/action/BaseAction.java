/*
 * Swing action base that fills its name, descriptions, mnemonic, accelerator and icon from
 * resource bundle entries derived from one key, and keeps its enabled state in step with an
 * overridable predicate. The constructor checks by reflection whether the runtime class overrides
 * evaluateEnabled and, if so, queues one updateEnabled call on the event thread. listenTo hooks
 * list selections or button item changes to the same updateEnabled call. create wraps a Runnable
 * as an action, and createButton builds a plain JButton from the same bundle entries without any
 * action behind it.
 */
package com.garvozo.ignition.client.util.action;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

public abstract class BaseAction extends AbstractAction {
    /**
     * True when a class below BaseAction declares evaluateEnabled; only then does the constructor
     * schedule the first enabled-state update.
     */
    private boolean evaluateEnabledOverridden;

    /**
     * The anonymous subclass does not override evaluateEnabled, so actions made here stay enabled
     * unless setEnabled is called on them.
     */
    public static BaseAction create(String bundleKey, Icon icon, Runnable action) {
        return new BaseAction(bundleKey, icon) {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        };
    }

    public BaseAction(String bundleKey) {
        this(bundleKey, null);
    }

    public BaseAction(String bundleKey, Icon icon) {
        setBundleKey(bundleKey);
        setIcon(icon);

        try {
            @SuppressWarnings("unchecked") Class<? extends BaseAction> clazz = (Class<? extends BaseAction>) getClass();
            // The lookup walks from the runtime class up through its superclasses, so an
            // override in an intermediate superclass is also seen.
            evaluateEnabledOverridden = findEvaluateEnabled(clazz)
                .getDeclaringClass() != BaseAction.class;
        } catch (NoSuchMethodException e) {
        }

        // Deferred to the event thread so the first evaluateEnabled call runs after the subclass
        // constructor has finished; called here directly, it would see subclass fields not yet
        // initialized.
        EventQueue.invokeLater(() -> {
            if (evaluateEnabledOverridden) {
                updateEnabled();
            }
        });
    }

    public void setBundleKey(String bundleKey) {

        // The display name comes from key.Name, falling back to key.Title; with a null key NAME
        // becomes null and every value set below keeps its previous content.
        String name = bundleKey == null ? null : BundleUtil.get().getStringLenient(bundleKey + ".Name");
        putValue(NAME, name == null && bundleKey != null ? BundleUtil.get().getStringLenient(bundleKey + ".Title") : name);

        if (bundleKey != null) {

            putValue(ACTION_COMMAND_KEY, bundleKey);

            // key.Desc, else key.ActionTitle, feeds both the tooltip and the long description;
            // when neither exists both are cleared so text from an earlier key does not linger.
            String desc = BundleUtil.get().getString(bundleKey + ".Desc");
            if (desc == null) {
                desc = BundleUtil.get().getString(bundleKey + ".ActionTitle");
            }

            if (desc != null) {
                putValue(LONG_DESCRIPTION, desc);
                putValue(SHORT_DESCRIPTION, desc);
            } else {
                putValue(LONG_DESCRIPTION, null);
                putValue(SHORT_DESCRIPTION, null);
            }

            String mnemonic = BundleUtil.get().getString(bundleKey + ".Mnemonic");
            if (mnemonic != null && mnemonic.length() > 0) {
                // Only the first character is used, stored as its int code, so a value "File"
                // gives the code of 'F'.
                putValue(MNEMONIC_KEY, (int) mnemonic.charAt(0));
            } else {
                putValue(MNEMONIC_KEY, null);
            }

            String accelerator = BundleUtil.get().getString(bundleKey + ".Accel");
            if (accelerator != null) {

                String platformSpecificAccelerator;
                int keyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
                // "ctrl" in bundle accelerators is replaced by the platform's menu shortcut modifier
                switch (keyMask) {
                    case InputEvent.ALT_MASK:
                        platformSpecificAccelerator = "alt";
                        break;
                    case InputEvent.CTRL_MASK:
                        platformSpecificAccelerator = "ctrl";
                        break;
                    case InputEvent.META_MASK:
                        platformSpecificAccelerator = "meta";
                        break;
                    case InputEvent.SHIFT_MASK:
                        platformSpecificAccelerator = "shift";
                        break;
                    default:
                        // multiple hotkey values, assuming defaults
                        platformSpecificAccelerator = "ctrl";
                        break;
                }

                // A bundle value "ctrl S" becomes "meta S" when the menu shortcut mask is
                // META_MASK, and every occurrence of "ctrl" is replaced before getKeyStroke parses
                // the result.
                accelerator = accelerator.replaceAll("ctrl", platformSpecificAccelerator);
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
            } else {
                putValue(ACCELERATOR_KEY, null);
            }
        }
    }

    public void setIcon(Icon icon) {
        putValue(SMALL_ICON, icon);
    }

    public static JButton createButton(String bundleKey) {
        return createButton(bundleKey, null);
    }

    public static JButton createButton(String bundleKey, Icon icon) {
        // Unlike setBundleKey there is no .Title fallback and no accelerator; a missing desc or
        // mnemonic entry leaves the button's default.
        String text = BundleUtil.get().getStringLenient(bundleKey + ".Name");

        JButton button = new JButton(text, icon);

        String desc = BundleUtil.get().getString(bundleKey + ".Desc");
        if (desc != null) {
            button.setToolTipText(desc);
        }

        String mnemonic = BundleUtil.get().getString(bundleKey + ".Mnemonic");
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }

        return button;
    }

    /**
     * Each selection change re-runs evaluateEnabled, so the action can follow whether rows are
     * selected.
     */
    public void listenTo(ListSelectionModel model) {
        model.addListSelectionListener(e -> updateEnabled());
    }

    public void listenTo(AbstractButton button) {
        button.addItemListener(e -> updateEnabled());
    }

    public void updateEnabled() {
        setEnabled(evaluateEnabled());
    }

    protected boolean evaluateEnabled() {
        return true;
    }

    private static Method findEvaluateEnabled(Class<?> c) throws NoSuchMethodException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod sees only methods declared in c itself, hence the climb; the
                // walk reaches BaseAction at the latest, which declares the method.
                return c.getDeclaredMethod("evaluateEnabled");
            } catch (NoSuchMethodException e) {
            }
        }
        throw new NoSuchMethodException("evaluateEnabled");
    }

}
