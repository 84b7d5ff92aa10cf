package com.garvozo.ignition.gateway.tags.evaluation.nodes;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * A node that can list child and property nodes for tag browsing.
 */
public interface BrowsableNode extends Node {
    boolean hasChildren();

    Node getChildNode(String name);

    Node getPropertyNode(@Nullable Property<?> prop);

    /**
     * @return NodeDescription describing this Node. Rely on the browsing API for
     *         subsequent detail.
     */
    NodeDescription getBrowseInfo();

    /**
     * Browse this object.  Assumes no security context.
     *
     * @param filter filter to apply to the browse results.  If null, the {@link BrowseFilter#NONE} filter is used.
     * @return a Results object describing the results of the browse.  If successful, the payload
     *         should be a List with type parameter {@link NodeDescription}, otherwise a QualityCode
     *         indicating the error.
     * @see Results
     * @see NodeDescription
     */
    default Results<NodeDescription> browse(BrowseFilter filter) {
        return browse(filter, SecurityContext.emptyContext());
    }

    /**
     * Browse this object.
     *
     * @param filter          filter to apply to the browse results.  If null, the {@link BrowseFilter#NONE} filter is used.
     * @param securityContext
     * @return a Results object describing the results of the browse.  If successful, the payload
     *         should be a List with type parameter {@link NodeDescription}, otherwise a QualityCode
     *         indicating the error.
     * @see Results
     * @see NodeDescription
     */
    default Results<NodeDescription> browse(BrowseFilter filter,
                                            SecurityContext securityContext) {
        // A null filter is treated as BrowseFilter.NONE, so the lines below may dereference it
        // freely.
        filter = filter == null ? BrowseFilter.NONE : filter;

        List<NodeDescription> ret = new ArrayList<>();
        Results<NodeDescription> results = new Results<>(ret);
        try {
            // Passed to the inner browse, which sets it to the position where listing stopped; a
            // negative value means there is nothing more to page through.
            AtomicInteger lastPos = new AtomicInteger(0);

            int offset = 0;
            // An explicit non-negative offset takes precedence over a continuation point. For
            // example, offset 20 with a continuation point of "40" starts at 20.
            if (filter.getOffset() >= 0) {
                offset = filter.getOffset();
            } else if (filter.getContinuationPoint() != null) {
                // The continuation point is the string form of a previous lastPos, converted back
                // to an integer.
                offset = TypeUtilities.toInteger(filter.getContinuationPoint());
            }

            QualityCode q = browse(ret, filter, offset, lastPos, securityContext);

            // A non-good quality replaces the result list with an error result, so partial results
            // already added to ret are dropped.
            if (!q.isGood()) {
                results = new Results<>(q);
            }

            // A continuation point is only set when paging is requested (maxResults > 0) and the
            // inner browse left a non-negative position.
            if (filter.getMaxResults() > 0 && lastPos.get() >= 0) {
                results.setContinuationPoint(TypeUtilities.toString(lastPos));
            }
        } catch (Exception e) {
            LogUtil.getLogger("tags.browsing").debug("Error browsing node", e);
            results = new Results<>(QualityCode.Error_Exception.derive(e.getMessage()));
        }
        return results;
    }

    /**
     * Browse this object.  Inserts no security context.
     *
     * @param results
     * @param filter
     * @param startingOffset
     * @param currentOffset
     * @return QualityCode indicating success
     */
    default QualityCode browse(List<NodeDescription> results, BrowseFilter filter,
                               int startingOffset, AtomicInteger currentOffset) {
        return browse(results, filter, startingOffset, currentOffset, SecurityContext.emptyContext());
    }

    /**
     * Browse this object.
     *
     * @param results
     * @param filter
     * @param startingOffset
     * @param currentOffset
     * @param securityContext security context of the browse
     * @return QualityCode indicating success
     */
    QualityCode browse(List<NodeDescription> results, BrowseFilter filter,
                               int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext);
}
