/*
 * Shows every DesignerApplicationBean in the launcher config as both a card and a box, and
 * rebuilds the whole list each time addApplications runs. A static identity map holds one
 * display-property listener per bean, so a bean's card and box refresh together on the JavaFX
 * thread. removeAllApps detaches every listener before clearing the views. Deleting through either
 * view removes the bean from the launcher config, from appList and from the map.
 */
package com.garvozo.ignition.launcher.designer.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.ApplicationUiContext;
import com.garvozo.ignition.launcher.common.ui.base.EmptyAppPane;
import com.garvozo.ignition.launcher.common.ui.java.ApplicationPane;
import com.garvozo.ignition.launcher.designer.config.DesignerApplicationBean;
import com.garvozo.ignition.launcher.designer.config.DesignerLauncherBean;
import com.garvozo.ignition.launcher.designer.utils.DesignerLaunchUtil;

import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DesignerApplicationPane extends ApplicationPane<DesignerApplicationBean, DesignerLauncherBean> {

    /**Contains the connection between a PropertyListener and its corresponding BaseApplicationConfig
     * It prevents (a) memory leaks, and (b) repeatedly adding listeners and doing the update N-times*/
    private static final Map<DesignerApplicationBean, PropertyChangeListener> LISTENER_MAP =
            Collections.synchronizedMap(new IdentityHashMap<>());


    private final ObservableList<DesignerApplicationBean> appList = FXCollections.observableArrayList();

    public DesignerApplicationPane(DesignerLauncherBean launcherConfigBean, Runnable handleEmptyApp) {
        super(launcherConfigBean, handleEmptyApp);
        listsPane.setSpacing(0.0D);

        setEmptyAppPane(new EmptyAppPane(BaseLauncher.bundleGet("Empty.Designer.Configuration"),
                BaseLauncher.bundleGet("Empty.Designer.Configuration.Details"),
                "/images/no_configured.png",
                BaseLauncher.bundleGet("App.Add"),
                handleEmptyApp,
                getLauncherConfigBean().getGlobalLaunchConfigBean().isLockConfiguration()));

        // The pane fills itself immediately, so it shows the current config as soon as it is
        // built.
        addApplications();
    }

    @Override
    protected void removeAllApps() {
        // Listeners are detached before the map is cleared; otherwise beans would keep calling
        // update() on discarded cards and boxes.
        LISTENER_MAP.forEach(DesignerApplicationBean::removeDisplayPropsChangeListener);
        LISTENER_MAP.clear();
        super.removeAllApps();
    }

    @Override
    public void addApplications() {
        //Clear out old versions if there is an edit/delete operation
        appList.clear();
        // This also empties LISTENER_MAP, so each bean gets a new listener bound to its new card
        // and box. If the same bean instance appears twice in the list, only its first card and
        // box get the listener.
        removeAllApps();

        getLauncherConfigBean().getApplicationConfigBeans().forEach(app -> {
            // This local holder gives the lambdas a mutable place for card and box, since they are
            // created after the lambdas that refer to them and captured locals must be effectively
            // final.
            class _1 {
                DesignerApplicationCard card = null;
                DesignerApplicationBox box = null;
            }
            var contexts = new _1();

            Consumer<ApplicationUiContext<DesignerApplicationBean>> deleteItem = itemToDelete -> {
                // remove() both drops the map entry and supplies the listener to detach from the
                // bean.
                app.removeDisplayPropsChangeListener(LISTENER_MAP.remove(app));
                removeApplicationCardAndBox(contexts.card, contexts.box);
                getLauncherConfigBean().getApplicationConfigBeans().remove(app);
                appList.remove(app);
            };

            // Cards are always launchable; editing follows the global lock flag at build time.
            contexts.card = new DesignerApplicationCard(app, true,
                    !getLauncherConfigBean().getGlobalLaunchConfigBean().isLockConfiguration(),
                    delete -> deleteItem.accept(contexts.card));
            contexts.box = new DesignerApplicationBox(app, delete -> deleteItem.accept(contexts.box));

            contexts.card.setConfigManageAction(() -> new DesignerAppConfigWindow(contexts.card).show());
            contexts.box.setConfigManageAction(() -> new DesignerAppConfigWindow(contexts.box).show());

            // Both views follow the pane's edit mode through a binding rather than a copied value.
            contexts.card.editModeProperty().bind(editModeProperty());
            contexts.box.editModeProperty().bind(editModeProperty());

            if (LISTENER_MAP.get(app) == null) {
                // update() runs through Platform.runLater because JavaFX nodes must be changed on
                // the FX application thread, and the bean's change events may fire elsewhere.
                LISTENER_MAP.putIfAbsent(app, evt -> Platform.runLater(() -> {
                    contexts.card.update();
                    contexts.box.update();
                }));
                app.addDisplayPropsChangeListener(LISTENER_MAP.get(app));
            }

            addApplicationCardAndBox(contexts.card, contexts.box);
            appList.add(app);
        });
    }

    @Override
    protected void launch(DesignerApplicationBean application) {
        // Launches from the pane with the same call the card and box use.
        DesignerLaunchUtil.launchApplication(application, false);
    }
}
