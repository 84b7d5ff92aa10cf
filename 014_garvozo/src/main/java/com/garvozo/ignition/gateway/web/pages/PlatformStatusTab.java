/*
 * Describes a status-section tab whose panel is a React bundle chosen by library name, together
 * with the search terms it offers. Instances are made through the nested Builder. The Builder
 * checks the four required strings before construction and applies terms only if some were given,
 * so a tab built without terms reports an empty list.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.wicket.markup.html.WebMarkupContainer;

class PlatformStatusTab extends AbstractNamedTab {
    private final String libraryName;
    /**
     * Starts as an immutable empty list, so getSearchTerms never yields null for a tab whose terms
     * were never set.
     */
    private List<String> terms = Collections.emptyList();

    public PlatformStatusTab(String name, String category, String titleKey, String libraryName) {
        super(name, category, titleKey);
        this.libraryName = libraryName;
    }

    @Override
    public WebMarkupContainer getPanel(String panelId) {
        // The script path comes from the library name, so library "threads" loads
        // "/res/sys/js/status/threads.js"; the same name is also passed as the panel's third
        // argument.
        return new BasicReactPanel(
                panelId, String.format("/res/sys/js/status/%s.js", libraryName), libraryName);
    }

    public void setSearchTerms(@Nonnull List<String> terms) {
        this.terms = terms;
    }

    @Override
    @Nonnull
    public Iterable<String> getSearchTerms() {
        return terms;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String category;
        private String name;
        private String titleKey;
        private String libraryName;
        private List<String> terms;
        private NavLocation navLocation;

        public Builder category(@Nonnull String category) {
            this.category = category;
            return this;
        }

        public Builder name(@Nonnull String name) {
            this.name = name;
            return this;
        }

        public Builder i18n(@Nonnull String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder library(@Nonnull String libraryName) {
            this.libraryName = libraryName;
            return this;
        }

        public Builder terms(String... terms) {
            // Arrays.asList gives a fixed-size list backed by the varargs array; calling with no
            // arguments yields an empty list.
            this.terms = Arrays.asList(terms);
            return this;
        }

        public Builder navLocation(NavLocation navLocation) {
            this.navLocation = navLocation;
            return this;
        }

        public PlatformStatusTab build() {
            // Each missing required field throws NullPointerException with its own message; terms
            // are optional.
            Preconditions.checkNotNull(category, "Missing category");
            Preconditions.checkNotNull(name, "Missing name");
            Preconditions.checkNotNull(titleKey, "Missing i18n title key");
            Preconditions.checkNotNull(libraryName, "Missing library name");

            PlatformStatusTab tab = new PlatformStatusTab(name, category, titleKey, libraryName);

            if (terms != null) {
                tab.setSearchTerms(terms);
            }

            return tab;
        }
    }
}
