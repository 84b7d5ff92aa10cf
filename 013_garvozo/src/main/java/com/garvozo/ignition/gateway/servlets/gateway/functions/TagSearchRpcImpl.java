/*
 * Gateway-side tag search and replace RPC built on one TagSearchProvider. find gathers searchable
 * objects from every filter in the parameters and keeps those whose text matches the search
 * predicate. replace applies each replacement operation in turn and returns one quality code per
 * operation, in input order.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.TagReplacementOp;
import com.garvozo.ignition.common.search.TagSearchParameters;
import com.garvozo.ignition.common.tags.rpc.TagSearchRpc;
import com.garvozo.ignition.common.tags.search.TagSearchResult;
import com.garvozo.ignition.common.util.SimplePatternSearcher;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.search.TagSearchProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TagSearchRpcImpl implements TagSearchRpc {

    private final TagSearchProvider tagSearch;

    public TagSearchRpcImpl(GatewayContext context) {
        this.tagSearch = new TagSearchProvider(context);
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<TagSearchResult> find(TagSearchParameters params) {
        // One searcher is built from the predicate and reused for every candidate's text.
        SimplePatternSearcher searcher = new SimplePatternSearcher(params.getSearchPredicate());

        // Results from all filters are concatenated without removing duplicates. Entries that are
        // null, have null text, or get no match from the searcher are dropped. The raw cast lets
        // the collected objects be returned as the declared TagSearchResult list.
        return (List) params.getSearchFilters()
                .values().stream()
                .flatMap(filter -> tagSearch.retrieveSearchableObjects(
                        filter,
                        params.searchImmutableItems(),
                        TaskProgressListener.NO_OP
                ).stream())
                .filter(input -> {
                    if (input == null)
                        return false;

                    String text = input.getText();
                    if (text == null)
                        return false;

                    Object[] res = searcher.find(text);
                    return res != null && res.length > 0;
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }


    @Override
    public List<QualityCode> replace(List<TagReplacementOp> replacements) {
        // An empty list of operations gives an empty result.
        return
            replacements.stream()
                .map(tagSearch::processReplacement)
                .collect(Collectors.toCollection(ArrayList::new));
    }

}
