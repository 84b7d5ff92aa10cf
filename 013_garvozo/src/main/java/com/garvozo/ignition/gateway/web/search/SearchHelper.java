/*
 * Runs one text query over the gateway's navigation tree and the resource search cache, and yields
 * both kinds of match as SearchResult values. The constructor splits the query into lowercase
 * words and builds the QueryContext that scores strings against them. It also resolves, once per
 * request, which permission types the request holds. search walks sections, categories, pages and
 * tabs, testing each labelled node's path and each search delegate's items, and skips nodes the
 * request may not see. It then appends resource matches whose type has an accessible navigation
 * location.
 */
package com.garvozo.ignition.gateway.web.search;

import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.Category;
import com.garvozo.ignition.gateway.web.nav.Mount;
import com.garvozo.ignition.gateway.web.nav.NavigationModelImpl;
import com.garvozo.ignition.gateway.web.nav.Page;
import com.garvozo.ignition.gateway.web.nav.Section;
import com.garvozo.ignition.gateway.web.nav.Tab;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class SearchHelper {
    private final NavigationModelImpl navigationModel;
    private final ResourceSearchCache resourceSearchCache;
    private final QueryContext query;
    private final Map<PermissionType, Boolean> access;

    public SearchHelper(GatewayContext gatewayContext, ResourceSearchCache resourceSearchCache, RequestContext request, String queryString) {
        this.navigationModel = (NavigationModelImpl) gatewayContext.getWebResourceManager().getNavigationModel();
        this.resourceSearchCache = resourceSearchCache;

        // Collecting to a set drops repeated words, so "pump pump" counts as a single word when
        // computing strength.
        Set<String> queryParts = Arrays.stream(queryString.split("\\s+"))
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
        this.query = new QueryContext() {
            public RequestContext getRequestContext() { return request; }

            @Override
            public Optional<Integer> matches(@Nullable String term) {
                if (term == null) return Optional.empty();
                String termLower = term.toLowerCase();
                long matching = queryParts.stream().filter(termLower::contains).count();
                long total = queryParts.size();
                int matchStrength = (int)Math.round((double)matching / (double)total * 100);
                if (matchStrength <= 0) {
                    return Optional.empty();
                }
                return Optional.of(matchStrength);
            }
        };

        // Maps every PermissionType to true when at least one of its strategies grants this
        // request, so later checks are simple lookups.
        this.access = Stream.of(PermissionType.values())
            .collect(Collectors.toMap(
                type -> type,
                type -> PermissionType.getStrategies(type)
                    .stream()
                    .anyMatch(strategy -> strategy.canAccess(request) == RouteAccess.GRANTED)
            ));
    }

    /**
     * Navigation results come first, then resource results, with no sorting. The resource cache is
     * queried when this method is called, while the navigation tree is walked only as the returned
     * stream is consumed.
     */
    public Stream<SearchResult> search() {
        var navModelResults = navigationModel.getSections()
            .stream()
            .flatMap(this::searchNavSection);

        var resourceResults = searchResources();
        return Stream.concat(navModelResults, resourceResults);
    }

    /**
     * A null permission means the node is open to all. A type missing from the map counts as
     * denied, just as false does.
     */
    private boolean checkAccess(@Nullable PermissionType requiredPermission) {
        return requiredPermission == null || Boolean.TRUE.equals(access.get(requiredPermission));
    }

    private Stream<SearchResult> searchNavSection(Section section) {
        var sectionPath = StringPath.of(section.getLabel());
        return section.getCategories()
            .stream()
            .flatMap(category -> searchNavCategory(sectionPath, category));
    }

    /**
     * A resource result is kept only when its type maps to a navigation location the request may
     * access. It is named after the resource path and navigates to that location's path and mount.
     */
    private Stream<SearchResult> searchResources() {
        if (!checkAccess(PermissionType.READ)) {
            // resources are only searched when READ permission is granted
            return Stream.empty();
        }
        var searchResults = resourceSearchCache.search(query);
        return searchResults
            .stream()
            .map(resource -> {
                var resourceType = resource.path().getResourceType();
                var navLocation = navigationModel.findNavLocationForResourceType(resourceType);

                return navLocation.filter(location -> checkAccess(location.requiredPermission()))
                    .map(location -> new SearchResult(
                        SearchResult.Type.ITEM,
                        resource.path().getName(),
                        location.path(),
                        location.mount(),
                        resource.strength(),
                        resource.matchedField().getLeft(),
                        resource.matchedField().getRight()
                    ));
            })
            .flatMap(Optional::stream);
    }

    /**
     * Scores the whole path string rather than the label alone, so a query word that matches a
     * parent's label also matches every node below it.
     */
    private @Nullable SearchResult evaluatePage(String pageName, StringPath navPath, @Nullable Mount mount) {
        if (mount == null) {
            // skip pages without mounted endpoints, can't navigate to them
            return null;
        }

        return query.matches(navPath.toString())
            .map(strength ->
                new SearchResult(SearchResult.Type.PAGE, pageName, navPath, mount, strength, "path", navPath.toString())
            ).orElse(null);
    }

    /**
     * A denied category returns nothing at all, which hides its delegate items and every page
     * under it, whatever the pages' own permissions are. Results follow the order category match,
     * delegate items, then pages.
     */
    private Stream<SearchResult> searchNavCategory(StringPath path, Category category) {
        if (!checkAccess(category.requiredPermission())) return Stream.empty();
        var categoryPath = path.getChildPath(category.label());

        var categoryMatch = evaluatePage(category.label(), categoryPath, category.mount());

        var categoryItems = Optional.ofNullable(category.searchDelegate())
            .map(delegate -> {
                var results = delegate.search(query);
                return results.map(item ->
                    new SearchResult(
                        SearchResult.Type.ITEM,
                        item.name(),
                        categoryPath,
                        category.mount(),
                        item.matchStrength(),
                        "name",
                        item.name()
                    )
                );
            })
            .orElse(Stream.empty());

        var pages = category.pages()
            .stream()
            .flatMap(page -> searchNavPage(categoryPath, page));
        return Stream.of(Stream.ofNullable(categoryMatch), categoryItems, pages).flatMap(s -> s);
    }

    /**
     * Tabs are not checked for permission themselves, so they are reachable exactly when their
     * page passes this check.
     */
    private Stream<SearchResult> searchNavPage(StringPath path, Page page) {
        if (!checkAccess(page.requiredPermission())) return Stream.empty();
        var pagePath = path.getChildPath(page.label());
        var pageMatch = evaluatePage(page.label(), pagePath, page.mount());

        var pageItems = Optional.ofNullable(page.searchDelegate())
            .map(delegate -> {
                var results = delegate.search(query);
                return results.map(item ->
                    new SearchResult(
                        SearchResult.Type.ITEM,
                        item.name(),
                        pagePath,
                        page.mount(),
                        item.matchStrength(),
                        "name",
                        item.name()
                    )
                );
            })
            .orElse(Stream.empty());

        var tabResults = page.tabs().stream()
            .flatMap(tab -> searchNavTab(pagePath, tab));
        return Stream.of(Stream.ofNullable(pageMatch), pageItems, tabResults).flatMap(s -> s);
    }

    /**
     * Produces the tab's own path match, if any, followed by its delegate's items, each located at
     * the tab's path and mount.
     */
    private Stream<SearchResult> searchNavTab(StringPath path, Tab tab) {
        var tabPath = path.getChildPath(tab.label());
        var tabMatch = evaluatePage(tab.label(), tabPath, tab.mount());

        var tabItems = Optional.ofNullable(tab.searchDelegate())
            .map(delegate -> {
                var results = delegate.search(query);
                return results.map(item ->
                    new SearchResult(
                        SearchResult.Type.ITEM,
                        item.name(),
                        tabPath,
                        tab.mount(),
                        item.matchStrength(),
                        "name",
                        item.name()
                    )
                );
            })
            .orElse(Stream.empty());

        return Stream.concat(Stream.ofNullable(tabMatch), tabItems);
    }
}
