/*
 * Runs search and replace across the gateway's search providers for a client. searchAsync asks
 * each provider named in the search filters for its candidate items, then keeps only those whose
 * text matches the search pattern. replaceAsync hands each replacement to its provider and
 * collects the resulting quality codes. Both use the client progress listener bound to the current
 * thread: providers receive it during search, and replacement checks it for cancellation.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.base.Predicate;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.SearchParameters;
import com.garvozo.ignition.common.search.SearchReplacement;
import com.garvozo.ignition.common.search.SearchResult;
import com.garvozo.ignition.common.util.PatternSearcher;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.AsyncFunction;
import com.garvozo.ignition.gateway.clientcomm.progress.GatewayProgressManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.search.GatewaySearchProvider;
import com.garvozo.ignition.gateway.search.SearchProviderManager;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchReplaceRpc extends AbstractGatewayFunction {

    private final Logger logger = LoggerFactory.getLogger("tags.search");

    @GatewayFunction
    @AsyncFunction
    public List<SearchResult> searchAsync(GatewayContext context, HttpSession session, String projectName, SearchParameters params) {
        long start = System.currentTimeMillis();
        // The casts require the context to be an IgnitionGateway and the progress manager to be
        // GatewayProgressManagerImpl; any other type throws ClassCastException.
        SearchProviderManager searchManager = ((IgnitionGateway) context).getSearchManager();
        GatewayProgressManagerImpl progressManager = (GatewayProgressManagerImpl) context.getProgressManager();

        List<SearchResult> results = new ArrayList<>();

        GatewayProgressManagerImpl.ClientProgressListenerProxy progress =
                (GatewayProgressManagerImpl.ClientProgressListenerProxy) progressManager.getProgressListenerForThread();

        boolean searchImmutableItems = params.searchImmutableItems();

        // Providers are queried in the map's iteration order; an unknown provider name is logged
        // and skipped rather than failing the search.
        params.getSearchFilters().forEach((providerName, filter) -> {
            GatewaySearchProvider provider = searchManager.getSearchProvider(providerName);
            if (provider == null) {
                logger.error(String.format("Search provider '%s' was not found", providerName));
                return;
            }

            List<SearchResult> partialResults = provider.retrieveSearchableObjects(filter, searchImmutableItems, progress);
            results.addAll(partialResults);
        });

        PatternSearchPredicate predicate = new PatternSearchPredicate(new SimplePatternSearcher(params.getSearchPredicate()));

        // The logged duration is taken before the pattern filter below runs, so it covers only
        // gathering candidates.
        logger.info("Search processed in {}", FormatUtil.formatDurationSince(start));

        return results.stream().filter(predicate).collect(Collectors.toList());
    }

    @GatewayFunction
    @AsyncFunction
    public List<QualityCode> replaceAsync(GatewayContext context, HttpSession session, String projectName, List<SearchReplacement> replacements) {
        SearchProviderManager searchManager = ((IgnitionGateway) context).getSearchManager();
        GatewayProgressManagerImpl progressManager = (GatewayProgressManagerImpl) context.getProgressManager();

        List<QualityCode> ret = new ArrayList<>(replacements.size());

        GatewayProgressManagerImpl.ClientProgressListenerProxy progress = (GatewayProgressManagerImpl.ClientProgressListenerProxy)
                progressManager.getProgressListenerForThread();

        // Cancellation is checked before each replacement, so items already processed stay applied
        // and their codes are still returned.
        for (SearchReplacement repl : replacements) {
            if (progress.isCanceled()) {
                logger.warn("Cancelling replacement operation, but {} items have already been processed", ret.size());
                break;
            }

            String providerName = repl.getSearchProvider();
            GatewaySearchProvider provider = searchManager.getSearchProvider(providerName);
            if (provider == null) {
                logger.error(String.format("Search provider '%s' was not found", providerName));
                // Skipped replacements add no code, so the result can be shorter than the input.
                // For three replacements whose second names an unknown provider, two codes come
                // back, and the second code belongs to the third replacement.
                continue;
            }

            ret.add(provider.processReplacement(repl));
        }

        return ret;
    }

    /**
     * Keeps a search result only when its text is non-null and the searcher returns a non-empty
     * match array for it; null results and null text are dropped.
     */
    protected class PatternSearchPredicate implements Predicate<SearchResult> {
        PatternSearcher searcher;

        public PatternSearchPredicate(PatternSearcher searcher) {
            this.searcher = searcher;
        }

        @Override
        public boolean apply(SearchResult input) {
            if (input == null)
                return false;
            String text = input.getText();
            if (text == null)
                return false;
            Object[] res = searcher.find(text);
            return res != null && res.length > 0;
        }
    }
}
