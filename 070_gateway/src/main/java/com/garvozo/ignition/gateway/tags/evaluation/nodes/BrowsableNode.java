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

import org.jspecify.annotations.Nullable;

/**
 * A node that can list its children and properties for tag browsing.
 */
public interface BrowsableNode extends Node {
	boolean hasChildren();

	/**
	 * Get the child node with the given name.
	 *
	 * @param name the name of the path node
	 * @return a {@link Node} corresponding to the given name
	 */
	Node getChildNode(String name);

	/**
	 * Get a {@link Node} for the given {@link Property}.
	 *
	 * @param prop the property the user wants to watch
	 * @return a {@link Node} corresponding to the given {@link Property}
	 */
	Node getPropertyNode(@Nullable Property<?> prop);

	/**
	 * Produce the browse information for this object. If this is null this node may not appear in the tree.
	 *
	 * @return a {@link NodeDescription} if there is a visual representation for this node.
	 */
	NodeDescription getBrowseInfo();

	/**
	 * Add the browse information of this node to the given list, if there is any.
	 *
	 * @param results the list to add to
	 * @param filter  the browse filter
	 */
	default void addBrowseInfo(List<NodeDescription> results, BrowseFilter filter) {
		// A node without browse info adds nothing, so it stays out of the browse tree.
		NodeDescription d = getBrowseInfo();
		if (d != null) {
			results.add(d);
		}
	}

	/**
	 * Browse all children of this native node.
	 *
	 * @param filter filter used to build the results
	 * @return a {@link Results<NodeDescription>} that contains the result set as well as quality and continuation
	 * point if relevant.
	 */
	default Results<NodeDescription> browse(BrowseFilter filter) {
		return browse(filter, SecurityContext.emptyContext());
	}

	/**
	 * Never throws; any failure is logged at debug level and returned as an Error_Exception
	 * result.
	 */
	default Results<NodeDescription> browse(BrowseFilter filter, SecurityContext securityContext) {
		// A null filter is treated as no filter, so the offset and paging logic below never sees
		// null.
		filter = filter == null ? BrowseFilter.NONE : filter;
		List<NodeDescription> ret = new ArrayList<>();
		Results<NodeDescription> results = new Results(ret);
		try {
			AtomicInteger lastPos = new AtomicInteger(0);
			int offset = 0;

			// An explicit non-negative offset wins over a continuation point; with neither,
			// browsing starts at 0.
			if (filter.getOffset() >= 0) {
				offset = filter.getOffset();
			} else if( filter.getContinuationPoint() != null) {
				// The continuation point written below is the decimal form of the last position,
				// so it parses back to the next starting offset.
				offset = TypeUtilities.toInteger(filter.getContinuationPoint());
			}

			QualityCode q  = browse(ret,filter, offset, lastPos, securityContext);
			if( !q.isGood() ) {
				// A bad quality replaces the result set with a quality-only result, dropping any
				// entries already gathered.
				results = new Results<>(q);
			}

			// A continuation point is emitted only for paged requests, and only while the last
			// position is non-negative.
			if( filter.getMaxResults() > 0 && lastPos.get() >= 0) {
				results.setContinuationPoint(TypeUtilities.toString(lastPos));
			}
		}catch (Exception e){
			LogUtil.getLogger("tags.browsing").debug("Error browsing node", e);
			results = new Results<>(QualityCode.Error_Exception.derive(e.getMessage()));
		}
		return results;
	}

	/**
	 * Add all children of this browsable node to the given list.
	 *
	 * @param results    the list to add to.
	 * @param filter     the original request obj.
	 * @param endPos     the offset to start browsing at.
	 * @param currentPos the current position of the containing method
	 * @return the quality of the browse.
	 */
	default QualityCode browse(final List<NodeDescription> results,
							   BrowseFilter filter,
							   int endPos,
							   AtomicInteger currentPos) {
		return browse(results, filter, endPos, currentPos, SecurityContext.emptyContext());
	}

	/**
	 * Add all children of this browsable node to the given list.
	 *
	 * @param results         the list to add to.
	 * @param filter          the original request obj.
	 * @param endPos          the offset to start browsing at.
	 * @param currentPos      the current position of the containing method
	 * @param securityContext the security context of the browse
	 * @return the quality of the browse.
	 */
	QualityCode browse(final List<NodeDescription> results,
							   BrowseFilter filter,
							   int endPos,
							   AtomicInteger currentPos,
							   SecurityContext securityContext);
}
