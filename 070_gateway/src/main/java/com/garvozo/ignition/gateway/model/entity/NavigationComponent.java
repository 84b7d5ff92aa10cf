package com.garvozo.ignition.gateway.model.entity;

import java.util.List;
import java.util.Set;

public interface NavigationComponent {

    String SECTION_OVERVIEW_TAG = "section-overview";
    String DIAGNOSTICS_OVERVIEW_TAG = "diagnostics-overview";

    /**
     * Name of the "section" containing the entity. This is used by the view layer to show the entity in some mixture of
     * global nav menu and contextual breadcrumb navigation from the view model.
     */
    String getSection();

    /**
     * Flags/tags for the view layer to decide how the {@link NavigationComponent} should be displayed, eg
     * {@link #SECTION_OVERVIEW_TAG} to render an entity on the overview page of its section {@link #getSection()}.
     */
    Set<String> getUiTags();

    List<NavigationAction> getActions();

    /**
     * Pairs an action label with the URL the view navigates to.
     */
    record NavigationAction(String action, String url) {}

}
