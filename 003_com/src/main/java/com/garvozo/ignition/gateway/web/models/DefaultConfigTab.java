/*
 * Config tab that stores its category and tab name as a menu location, together with a title model
 * and a panel class, and creates the panel by reflection when a config page asks for it. Tabs come
 * either from the constructors or from the fluent Builder, which checks that all four required
 * values are set. Search terms start as an empty list and change only when set.
 */
package com.garvozo.ignition.gateway.web.models;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.model.IModel;

public class DefaultConfigTab implements IConfigTab
{
    private final Pair<String, String> menuLocation;
    private final IModel<String> title;
    private final Class<? extends ConfigPanel> panelClass;
    private List<String> terms = Collections.emptyList();


    public DefaultConfigTab(ConfigCategory category, String name,
                            String titleKey, Class<? extends ConfigPanel> panelClass) {
        // Both parts are lowercased here, but the Builder passes category and name through
        // unchanged, so its locations keep whatever case they were given.
        this(Pair.of(category.getName().toLowerCase(), name.toLowerCase()), titleKey, panelClass);
    }

    public DefaultConfigTab(Pair<String, String> menuLocation, String titleKey, Class<? extends ConfigPanel> panelClass) {
        this.menuLocation = menuLocation;
        // The title key is wrapped once, so getTitle returns the same model on every call.
        this.title = new LenientResourceModel(titleKey);
        this.panelClass = panelClass;
    }

    public static DefaultConfigTab.Builder builder() {
      return new DefaultConfigTab.Builder();
    }

    @Override
    public Iterable<String> getSearchTerms() { return terms; }

    public void setSearchTerms(List<String> terms) { this.terms = terms;}

    @Override
    public String getTabName() {
        return menuLocation.getRight();
    }

    @Override
    public String getCategoryName() {
        return menuLocation.getLeft();
    }

    @Override
    public Pair<String,String> getMenuLocation() {
        return menuLocation;
    }


    @Override
    public IModel<String> getTitle() {
        return title;
    }

    @Override
    public ConfigPanel getPanel(IConfigPage configPage) {
        // The preferred constructor takes just the config page.
        Constructor<?>[] constructors = panelClass.getConstructors();
        Constructor<?> emptyCtor = null;
        Constructor<?> configPageCtor = null;

        // All public constructors are scanned. A one-argument constructor whose parameter type is
        // exactly IConfigPage takes precedence over a no-argument one; a constructor taking a
        // subtype or supertype of IConfigPage does not match.
        for (Constructor<?> ctor : constructors) {
            if (ctor.getParameterCount() == 0) {
                emptyCtor = ctor;
            }
            if (ctor.getParameterCount() == 1 && ctor.getParameterTypes()[0] == IConfigPage.class) {
                configPageCtor = ctor;
            }
        }

        try {
            if (configPageCtor != null) {
                return (ConfigPanel) configPageCtor.newInstance(configPage);
            } else if (emptyCtor != null) {
                return (ConfigPanel) emptyCtor.newInstance();
            }

            // This is thrown inside the try, so it gets the same wrapping as reflection failures:
            // a RuntimeException naming category.tab, such as system.logging.
            throw new Exception("No matching constructor found on " + panelClass.getName());
        } catch (Exception e) {
            throw new RuntimeException(String.format("Unable to create config panel %s.%s", getCategoryName(), getTabName()), e);
        }
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    /**
     * Setters can be called in any order, and later calls overwrite earlier ones; each call to
     * build makes a new tab.
     */
    public static class Builder {

      private String category;
      private String name;
      private String i18nKey;
      private Class<? extends ConfigPanel> panelClass;
      private List<String> terms;

      public Builder category(ConfigCategory category) {
        this.category = category.getName();
        return this;
      }

      public Builder name(String name) {
        this.name = name;
        return this;
      }

      public Builder i18n(String titleKey) {
        this.i18nKey = titleKey;
        return this;
      }

      public Builder page(Class<? extends ConfigPanel> panelClass) {
        this.panelClass = panelClass;
        return this;
      }

      /**
       * The list is backed by the varargs array; calling terms() with no arguments gives an empty
       * list rather than null.
       */
      public Builder terms(String ... terms) {
          this.terms = Arrays.asList(terms);
          return this;
      }

      public IConfigTab build() {
          Preconditions.checkNotNull(category, "Missing category");
          Preconditions.checkNotNull(name, "Missing name");
          Preconditions.checkNotNull(i18nKey, "Missing i18n title key");
          Preconditions.checkNotNull(panelClass, "Missing panel class");
          DefaultConfigTab tab = new DefaultConfigTab(Pair.of(category, name), i18nKey, panelClass);
          // A tab built without terms() keeps its empty default list, so getSearchTerms does not
          // return null for it.
          if (terms != null) {
             tab.setSearchTerms(terms);
          }
          return tab;
      }
    }

}
