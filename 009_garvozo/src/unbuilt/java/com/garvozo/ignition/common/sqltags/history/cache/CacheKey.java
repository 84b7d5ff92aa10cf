/*
 * Identifies cache entries by query parameters. The hash is a CRC of the tag paths only, computed
 * once in the constructor, so later changes to params are not seen by hashCode. Equality also
 * requires the same aggregation mode, return format, paths and aliases, and compatible return
 * sizes.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.CRCUtil;

/**
 * A key for entries in the cache, built from the query parameters that must match for cached data to be reused.
 */
public class CacheKey
{
	protected TagHistoryQueryParams params;
	private int hashCode;
	
	public CacheKey(TagHistoryQueryParams params)
	{
		this.params = params;
		hashCode = calculateHash();
	}
	
	private int calculateHash()
	{
		// The long CRC is narrowed to its low 32 bits by intValue.
		return Long.valueOf(CRCUtil.crc(params.getPaths())).intValue();
	}
	
	@Override
	public int hashCode()
	{
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CacheKey))
			return false;

		CacheKey ck = ((CacheKey)obj);
		TagHistoryQueryParams other = ck.params;
		
		// Return sizes match when equal or both above 1, e.g. 100 and 500 match but 1 and 100 do
		// not.
		return (params.getAggregationMode() == other.getAggregationMode() &&
				params.getReturnFormat() == other.getReturnFormat() &&
				(((params.getReturnSize() > 1) && (other.getReturnSize() > 1)) || (params.getReturnSize() == other.getReturnSize())) &&
				params.getPaths().equals(other.getPaths()) &&
				TypeUtilities.equals(params.getAliases(), other.getAliases()));
	}
}
