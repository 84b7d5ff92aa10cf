/*
 * Builds the main application view: a stack holding a card grid, a list column and a "no
 * favorites" placeholder, topped by a nav bar and closed by a footer whose three buttons change
 * meaning with edit mode. Subclasses feed it card/box pairs, either singly or grouped in gateway
 * titled panes, and each pair is wired so its selection lives in the shared selectedConfigs list
 * and its visibility follows the favoritesOnly filter. The footer acts on selectedConfigs to open,
 * favorite or delete configs, then rebuilds the view through removeAllApps followed by the
 * subclass's addApplications. The chosen view is kept in a static index shared by every instance
 * and written back to the global config.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseGlobalConfig;
import com.garvozo.ignition.launcher.common.config.base.BaseLauncherConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.ApplicationViewMode;
import com.garvozo.ignition.launcher.common.ui.ApplicationBox;
import com.garvozo.ignition.launcher.common.ui.ApplicationCard;
import com.garvozo.ignition.launcher.common.ui.ConfirmAction;
import com.garvozo.ignition.launcher.common.ui.components.Footer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public abstract class BaseApplicationPane<T extends BaseApplicationConfig, U extends BaseGlobalConfig, V extends BaseLauncherConfig<T, U>> extends BasePane {

    /**
     * Shared by every instance: 0 means the card view is shown, 1 the list view, so a new pane
     * starts on the last view used.
     */
    private static final AtomicReference<Integer> PANE_INDEX = new AtomicReference<>(0);
    private final V launcherConfigBean;
    private final Runnable addApp;
    private final BooleanProperty showNavBar = new SimpleBooleanProperty(true);
    private final BooleanProperty editMode = new SimpleBooleanProperty(false);
    private final BooleanProperty favoritesOnly = new SimpleBooleanProperty(false);
    private final BooleanProperty hasApplications = new SimpleBooleanProperty(false);
    /**
     * Configs currently selected; outside edit mode the selection listeners keep at most one
     * entry, in edit mode any number. The footer buttons act on this list.
     */
    private final ObservableList<T> selectedConfigs = FXCollections.observableArrayList();
    private final StringProperty buttonLeftText = new SimpleStringProperty(BaseLauncher.bundleGet("App.Edit"));
    private final StringProperty buttonCenterText = new SimpleStringProperty(BaseLauncher.bundleGet("App.Add"));
    private final StringProperty buttonRightText = new SimpleStringProperty(BaseLauncher.bundleGet("App.Open"));
    /**
     * Every card and box registered so far; showFavoritesOnly scans it to decide whether the
     * empty-favorites placeholder shows.
     */
    private final ObservableList<ApplicationUiContext<T>> contexts = FXCollections.observableArrayList();
    /**
     * Undo actions for listeners that addApplicationCardAndBox puts on shared properties, so a
     * rebuild does not leave handlers for cards that are gone.
     */
    private final List<Runnable> appListenerCleanups = new ArrayList<>();

    protected final FlowPane cardsPane;
    protected final VBox listsPane;
    protected final StackPane stackPane;
    protected final HBox noFavorites;

    protected final String noConfiguredImageResourcePath = "/images/no_configured.png";

    public BaseApplicationPane(V launcherConfigBean, Runnable addApp) {
        this.launcherConfigBean = launcherConfigBean;
        this.addApp = addApp;

        cardsPane = new FlowPane(16, 16);
        cardsPane.setPadding(new Insets(16));
        // Only a starting value: setNavBar below calls showCardsPane or showListPane, which sets
        // both panes' visibility again from the global config.
        cardsPane.setVisible(PANE_INDEX.get() == 0);

        listsPane = new VBox(16);
        listsPane.setPadding(new Insets(16));
        listsPane.setVisible(PANE_INDEX.get() == 1);

        // Must run after cardsPane and listsPane exist, since the show methods it calls set their
        // visibility.
        setNavBar();

        // The footer buttons bind to these texts, so entering edit mode turns Edit/Add/Open into
        // Exit/Fav/Delete and leaving it turns them back.
        editMode.addListener(
                (observable, oldValue, newValue) -> {
                    buttonLeftText.set(BaseLauncher.bundleGet(newValue ? "App.Edit.Exit" : "App.Edit"));
                    buttonCenterText.set(BaseLauncher.bundleGet(newValue ? "App.Fav" : "App.Add"));
                    buttonRightText.set(BaseLauncher.bundleGet(newValue ? "App.Delete" : "App.Open"));
                }
        );

        var content = new GridPane();

        var image = new ImageView(new Image(BaseApplicationPane.class.getResource(noConfiguredImageResourcePath).toExternalForm()));

        var noFavoritesLabel = new Label(BaseLauncher.bundleGet("App.Favorites.Placeholder"));
        noFavoritesLabel.getStyleClass().addAll("text-normal-16", "text-grey");
        var noFavoritesDetails = new Label(BaseLauncher.bundleGet("App.Favorites.Placeholder.Details"));
        noFavoritesDetails.getStyleClass().addAll("text-grey");

        var favVBox = new VBox(8);
        favVBox.setAlignment(Pos.CENTER);
        favVBox.getChildren().addAll(image, noFavoritesLabel, noFavoritesDetails);
        favVBox.prefHeightProperty().bind(this.heightProperty());

        noFavorites = new HBox(favVBox);
        noFavorites.setAlignment(Pos.BASELINE_CENTER);
        noFavorites.setVisible(false);

        // Later children sit on top, so the placeholder covers both panes when visible;
        // setEmptyAppPane adds its pane above all three.
        stackPane = new StackPane(listsPane, cardsPane, noFavorites);

        stackPane.prefWidthProperty().bind(this.widthProperty());
        stackPane.prefHeightProperty().bind(this.heightProperty());
        stackPane.maxHeightProperty().bind(content.heightProperty());
        stackPane.setAlignment(Pos.CENTER_LEFT);
        stackPane.getStyleClass().add("off-white-background");

        var centerScroll = new ScrollPane(stackPane);
        // No horizontal scrolling; both panes are width-bound to the grid, so cards wrap onto new
        // rows instead.
        centerScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        content.add(centerScroll, 0, 1);
        cardsPane.maxWidthProperty().bind(content.widthProperty());
        cardsPane.prefWidthProperty().bind(content.widthProperty());
        listsPane.maxWidthProperty().bind(content.widthProperty());
        listsPane.prefWidthProperty().bind(content.widthProperty());
        content.prefWidthProperty().bind(this.widthProperty());

        add(content);

        // The footer hides itself while hasApplications is false.
        setFooter(new AppPaneFooter());
    }

    /**
     * Shown only while hasApplications is false; adding it last puts it above the other stack
     * children.
     */
    protected void setEmptyAppPane(EmptyAppPane emptyAppPane) {
        emptyAppPane.visibleProperty().bind(hasApplications.not());
        stackPane.getChildren().add(emptyAppPane);
    }

    /**
     * Registers one gateway's card pane and list pane together; their cards and boxes join
     * contexts so the placeholder check sees them, and each card is linked to its box so a
     * favorite toggle on either updates both.
     */
    protected void addGatewayApplicationTitledPanes(BaseGatewayAppCardPane<T> cardPane, BaseGatewayAppListPane<T> listPane) {
        hasApplications.set(true);
        cardPane.minWidthProperty().bind(cardsPane.widthProperty());
        cardPane.maxWidthProperty().bind(cardsPane.widthProperty());

        contexts.addAll(cardPane.uiContexts());
        contexts.addAll(listPane.uiContexts());

        // When a whole gateway pane is hidden while the filter is on, the placeholder is
        // rechecked, since that may leave nothing visible.
        cardPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && favoritesOnly.get()) {
                showFavoritesOnly(favoritesOnly.get());
            }
        });

        listPane.visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && favoritesOnly.get()) {
                showFavoritesOnly(favoritesOnly.get());
            }
        });

        // The cards and lists don't share uiContexts, but each card needs its list partner.
        // They are paired through the underlying app configs, which point back to the same application.
        var contextMap = new HashMap<ApplicationUiContext<T>, ApplicationUiContext<T>>();

        cardPane.uiContexts().forEach(cardContext -> {
            // Each card must have a box with an equal config in listPane, or get(0) throws
            // IndexOutOfBoundsException.
            var boxContext = listPane.uiContexts()
                    .filtered(box -> Objects.equals(cardContext.getApplicationConfig(), box.getApplicationConfig()))
                    .get(0);

            contextMap.put(cardContext, boxContext);
        });

        contextMap.forEach((card, box) -> {
            // Under the filter, unfavoriting a card hides it and its box together; the placeholder
            // recheck is queued with runLater so it runs after the current event finishes.
            Consumer<Boolean> onFavoriteToggle = newValue -> {
                if (favoritesOnly.get()) {
                    card.setVisible(newValue);
                    box.setVisible(newValue);
                    Platform.runLater(() -> showFavoritesOnly(favoritesOnly.get()));
                } else {
                    card.setVisible(true);
                    box.setVisible(true);
                }
            };
            card.addOnFavoriteToggle(onFavoriteToggle);
            box.addOnFavoriteToggle(onFavoriteToggle);
        });

        cardsPane.getChildren().add(cardPane);
        listsPane.getChildren().add(listPane);

        // Updates the placeholder for the newly added contents.
        showFavoritesOnly(favoritesOnly.get());
    }

    protected void removeGatewayApplicationTitledPanes(BaseGatewayAppCardPane<T> cardPane, BaseGatewayAppListPane<T> listPane) {
        cardsPane.getChildren().remove(cardPane);
        listsPane.getChildren().remove(listPane);

        // Stays true while either container still has children.
        hasApplications.set(!cardsPane.getChildren().isEmpty() || !listsPane.getChildren().isEmpty());
    }

    /**
     * Callers pass selectedConfigs itself, so the flags must all be flipped before removeAllApps
     * clears that list; the rebuild then makes new nodes that reflect the new flags.
     */
    protected void toggleFavorites(List<T> applications) {
        for (var app : applications) {
            app.setFavorite(!app.isFavorite());
        }

        // remove and recreate apps
        removeAllApps();
        addApplications();

        // The rebuilt contexts may all be hidden, so the placeholder is rechecked.
        showFavoritesOnly(favoritesOnly.get());
    }

    protected void showFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly.set(favoritesOnly);
        // The placeholder shows only when the filter is on and no registered card or box is
        // visible; with contexts empty, noneMatch is true, so it also shows.
        this.noFavorites.setVisible(favoritesOnly && contexts.stream().noneMatch(ApplicationUiContext::isVisible));

        if (favoritesOnly) {
            // Drops selections the filter now hides, so hidden items can't stay selected; with the
            // filter off the selection is kept.
            selectedConfigs.removeIf(it -> !it.isFavorite());
        }
    }

    /**
     * As with toggleFavorites, the configs are removed before removeAllApps clears
     * selectedConfigs. The view is rebuilt only when configs remain; otherwise hasApplications
     * stays false and the empty pane shows.
     */
    protected void deleteApps(List<T> applications) {
        for (var app : applications) {
            launcherConfigBean.removeApplicationConfig(app);
        }

        // remove and recreate apps
        removeAllApps();

        if (!launcherConfigBean.getApplicationConfigBeans().isEmpty()) {
            addApplications();
        }
    }

    /**
     * Adds a pair with selection handling only; it joins neither contexts nor the favorites
     * filter, and its listeners are not recorded for cleanup.
     */
    protected void addSelectionOnly(ApplicationCard<T> card, ApplicationBox<T> box) {
        hasApplications.set(true);

        cardsPane.getChildren().add(card);
        listsPane.getChildren().add(box);

        card.editModeProperty().bind(editModeProperty());
        box.editModeProperty().bind(editModeProperty());

        // Outside edit mode a new selection replaces the old one; in edit mode it adds to it.
        // Example: select A, then B: the list is [B] normally, [A, B] in edit mode. The contains
        // check matters because the card and box of one config both fire.
        var selectedListener = (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                if (!editMode.get()) {
                    selectedConfigs.clear();
                }
                if (!selectedConfigs.contains(card.getApplicationConfig())) {
                    selectedConfigs.add(card.getApplicationConfig());
                }
            } else {
                selectedConfigs.remove(card.getApplicationConfig());
            }
        };

        card.selectedProperty().addListener(selectedListener);
        box.selectedProperty().addListener(selectedListener);

        // Pushes every change back to both checkboxes, so checking the card also checks the box
        // and clearing the list unchecks both; the contains check stops this feedback from
        // looping.
        selectedConfigs.addListener((ListChangeListener<Object>) c -> {
            card.selectedProperty().set(selectedConfigs.contains(card.getApplicationConfig()));
            box.selectedProperty().set(selectedConfigs.contains(card.getApplicationConfig()));
        });
    }

    /**
     * Fully wires one pair: contexts, selection, favorites filter, favorite toggle and edit-mode
     * reset. Listeners on shared properties are recorded in appListenerCleanups so removeAllApps
     * can detach them.
     */
    protected void addApplicationCardAndBox(ApplicationCard<T> card, ApplicationBox<T> box) {
        hasApplications.set(true);

        cardsPane.getChildren().add(card);
        listsPane.getChildren().add(box);

        contexts.add(card);
        contexts.add(box);

        var selectedListener = (ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
            if (newValue) {
                if (!editMode.get()) {
                    selectedConfigs.clear();
                }
                if (!selectedConfigs.contains(card.getApplicationConfig())) {
                    selectedConfigs.add(card.getApplicationConfig());
                }
            } else {
                selectedConfigs.remove(card.getApplicationConfig());
            }
        };

        card.selectedProperty().addListener(selectedListener);
        box.selectedProperty().addListener(selectedListener);


        // Unlike addSelectionOnly, the box here checks its own config.
        ListChangeListener<Object> selectionSync = c -> {
            card.selectedProperty().set(selectedConfigs.contains(card.getApplicationConfig()));
            box.selectedProperty().set(selectedConfigs.contains(box.getApplicationConfig()));
        };
        selectedConfigs.addListener(selectionSync);
        appListenerCleanups.add(() -> selectedConfigs.removeListener(selectionSync));

        Consumer<Boolean> favoritesListener = showFavoritesOnly -> {
            if (showFavoritesOnly) {
                card.setVisible(card.getApplicationConfig().isFavorite());
                box.setVisible(box.getApplicationConfig().isFavorite());
            } else {
                card.setVisible(true);
                box.setVisible(true);
            }
        };

        // keep this card's and box's visibility in sync with the favorites filter
        favoritesProperty().unbind();
        // Wrapped as a ChangeListener held in a variable so the exact instance can later be
        // removed by the cleanup.
        ChangeListener<Boolean> favoritesFilter = (observable, oldValue, newValue) -> favoritesListener.accept(newValue);
        favoritesProperty().addListener(favoritesFilter);
        appListenerCleanups.add(() -> favoritesProperty().removeListener(favoritesFilter));
        // Applies the current filter at once, so a non-favorite pair added while the filter is on
        // starts hidden.
        favoritesListener.accept(favoritesOnly.get());


        // when a favorite is toggled this allows for the same behavior as changing the favorites "selector"
        Consumer<Boolean> onFavoriteToggle = newValue -> {
            if (favoritesOnly.get()) {
                card.setVisible(newValue);
                box.setVisible(newValue);
                Platform.runLater(() -> showFavoritesOnly(favoritesOnly.get()));
            } else {
                card.setVisible(true);
                box.setVisible(true);
            }
        };

        card.addOnFavoriteToggle(onFavoriteToggle);
        box.addOnFavoriteToggle(onFavoriteToggle);

        // so that checkboxes get unchecked whenever edit mode changes
        ChangeListener<Boolean> editModeReset = (observable, oldValue, newValue) -> {
            card.selectedProperty().set(false);
            box.selectedProperty().set(false);
        };
        // One listener per pair, so any edit-mode change unchecks every pair; the footer's left
        // button clears selectedConfigs as well.
        editMode.addListener(editModeReset);
        appListenerCleanups.add(() -> editMode.removeListener(editModeReset));

        // The new pair may be visible, so the placeholder is rechecked.
        showFavoritesOnly(favoritesOnly.get());
    }

    /**
     * Only the nodes and the selection entry are removed; contexts and this pair's recorded
     * listeners stay until removeAllApps runs.
     */
    protected void removeApplicationCardAndBox(ApplicationCard<T> card, ApplicationBox<T> box) {
        cardsPane.getChildren().remove(card);
        listsPane.getChildren().remove(box);
        selectedConfigs.remove(card.getApplicationConfig());

        hasApplications.set(!cardsPane.getChildren().isEmpty() || !listsPane.getChildren().isEmpty());
    }

    /**
     * Clears every node, context and selection. Listeners that addApplicationCardAndBox registered
     * on editMode, favoritesOnly and selectedConfigs are removed; those from addSelectionOnly stay.
     */
    protected void removeAllApps() {
        // The cleanups run before the list is cleared, so each runs once and none carries over
        // into the next rebuild.
        appListenerCleanups.forEach(Runnable::run);
        appListenerCleanups.clear();
        cardsPane.getChildren().clear();
        listsPane.getChildren().clear();
        contexts.clear();
        selectedConfigs.clear();
        hasApplications.set(false);
    }

    /**
     * The saved view mode is applied first, so the shared index is current when the nav bar's
     * selected toggle is chosen. Managed follows visible, so a hidden bar takes no layout space.
     */
    protected NavBar setNavBar() {
        var globalConfig = launcherConfigBean.getGlobalLaunchConfigBean();

        if (globalConfig.getApplicationViewMode() == ApplicationViewMode.LIST) {
            showListPane();
        } else {
            showCardsPane();
        }

        var navBar = new NavBar(this::showCardsPane, this::showListPane, this::showFavoritesOnly);
        navBar.getButton().setSelectedButton(PANE_INDEX.get() == 0 ? navBar.getButton().getLeft() : navBar.getButton().getRight());
        navBar.prefWidthProperty().bind(this.widthProperty());
        navBar.managedProperty().bind(navBar.visibleProperty());
        navBar.visibleProperty().bind(showNavBar);
        this.setTop(navBar);

        return navBar;
    }

    /**
     * Same as setNavBar, but the nav bar is built without the favorites-only callback.
     */
    protected NavBar setSimpleNavBar() {
        var globalConfig = launcherConfigBean.getGlobalLaunchConfigBean();

        if (globalConfig.getApplicationViewMode() == ApplicationViewMode.LIST) {
            showListPane();
        } else {
            showCardsPane();
        }

        var navBar = new NavBar(this::showCardsPane, this::showListPane);
        navBar.getButton().setSelectedButton(PANE_INDEX.get() == 0 ? navBar.getButton().getLeft() : navBar.getButton().getRight());
        navBar.prefWidthProperty().bind(this.widthProperty());
        navBar.managedProperty().bind(navBar.visibleProperty());
        navBar.visibleProperty().bind(showNavBar);
        this.setTop(navBar);

        return navBar;
    }

    /**
     * Besides switching panes, records the choice in the shared index and in the global config.
     */
    private void showCardsPane() {
        var globalConfig = launcherConfigBean.getGlobalLaunchConfigBean();
        PANE_INDEX.set(0);
        cardsPane.setVisible(true);
        listsPane.setVisible(false);
        globalConfig.setApplicationViewMode(ApplicationViewMode.CARD);
    }

    private void showListPane() {
        var globalConfig = launcherConfigBean.getGlobalLaunchConfigBean();
        PANE_INDEX.set(1);
        cardsPane.setVisible(false);
        listsPane.setVisible(true);
        globalConfig.setApplicationViewMode(ApplicationViewMode.LIST);
    }

    protected BooleanProperty favoritesProperty() {
        return favoritesOnly;
    }

    protected ObservableList<T> getSelected() {
        return selectedConfigs;
    }

    /**
     * Only direct ApplicationCard children are touched; cards inside gateway card panes are not
     * reached. Outside edit mode select(true) leaves just the last card selected, since each
     * selection clears the list.
     */
    protected void selectAll(boolean select) {
        cardsPane.getChildren().forEach(it -> {
            if (it instanceof ApplicationCard) {
                ((ApplicationCard) it).selectedProperty().set(select);
            }
        });
    }

    protected V getLauncherConfigBean() {
        return launcherConfigBean;
    }

    protected BooleanProperty editModeProperty() {
        return editMode;
    }

    protected abstract void launch(T application);

    public abstract void addApplications();

    /**
     * The footer's buttons and label share this pane's state: edit mode, selection and button
     * texts.
     */
    private class AppPaneFooter extends Footer {

        public AppPaneFooter() {
            var left = new Button();
            left.textProperty().bind(buttonLeftText);
            left.idProperty().bind(buttonLeftText);
            left.setMinWidth(80);
            left.setPrefWidth(80);
            left.getStyleClass().addAll("white-button", "blue-border");
            // Clears the selection before toggling edit mode; each pair's edit-mode listener also
            // unchecks its boxes.
            left.setOnAction(evt -> {
                selectedConfigs.clear();
                editMode.set(!editMode.get());
            });
            // Checked once at construction: under a locked configuration the edit button never
            // shows.
            left.setVisible(!BaseLauncherApplication.isLockedConfiguration());

            var selectedLabel = new Label();
            selectedLabel.getStyleClass().add("text-grey");
            selectedLabel.visibleProperty().bind(editMode);
            // Shows the selected count out of the total config count; it is recomputed only when
            // selectedConfigs changes.
            selectedLabel.textProperty().bind(
                    Bindings.createStringBinding(
                            () -> String.format(BaseLauncher.bundleGet("App.Selected"), selectedConfigs.size(), launcherConfigBean.getApplicationConfigBeans().size()),
                            selectedConfigs
                    )
            );

            var center = new Button();
            center.textProperty().bind(buttonCenterText);
            center.idProperty().bind(buttonCenterText);
            center.getStyleClass().add("blue-button");
            // In edit mode, toggles favorite on the selected configs, then leaves edit mode;
            // otherwise runs the add-application callback.
            center.setOnAction(event -> {
                if (editMode.get()) {
                    toggleFavorites(selectedConfigs);
                    selectedConfigs.clear();
                    editMode.set(false);
                } else {
                    addApp.run();
                }
            });
            // Disabled in edit mode while nothing is selected; always enabled outside edit mode.
            center.disableProperty().bind(
                    Bindings.createBooleanBinding(
                            () -> {
                                if (editMode.get()) {
                                    return selectedConfigs.isEmpty();
                                }
                                return false;
                            },
                            selectedConfigs,
                            editMode
                            )
            );
            center.setVisible(!BaseLauncherApplication.isLockedConfiguration());

            var right = new Button();
            right.textProperty().bind(buttonRightText);
            right.idProperty().bind(buttonRightText);
            right.getStyleClass().add("blue-button");
            // In edit mode, deletes only on YES but always clears the selection and exits edit
            // mode. Otherwise it launches the single selected config; the disable binding below
            // keeps get(0) from running on an empty list.
            right.setOnAction(event -> {
                if (editMode.get()) {
                    var confirmAction = new ConfirmAction(
                            BaseLauncher.bundleGet("App.Configs.Delete.Confirm"),
                            BaseLauncher.bundleGet("App.Configs.Delete.ConfirmMessage")
                    );
                    var result = confirmAction.showAndWait();
                    if (result.isPresent() && result.get() == ButtonType.YES) {
                        deleteApps(selectedConfigs);
                    }

                    selectedConfigs.clear();
                    editMode.set(false);
                } else {
                    launch(selectedConfigs.get(0));
                }
            });
            right.disableProperty().bind(Bindings.createBooleanBinding(selectedConfigs::isEmpty, selectedConfigs));

            var spacerOne = new Region();
            var spacerTwo = new Region();
            HBox.setHgrow(spacerOne, Priority.ALWAYS);
            HBox.setHgrow(spacerTwo, Priority.ALWAYS);

            // Balances the row so the label sits near the middle: with left 80, center 100 and
            // right 100 wide, this spacer prefers 120.
            spacerOne.prefWidthProperty().bind(center.widthProperty().add(right.widthProperty()).subtract(left.widthProperty()));

            getChildren().addAll(
                    left,
                    spacerOne,
                    selectedLabel,
                    spacerTwo,
                    center,
                    right
            );

            // The footer shows only while there are applications.
            visibleProperty().bind(hasApplications);
        }
    }
}
