/*
 * Writes aggregated tag history as one row per tag path per time block. Each row has a timestamp
 * column, a tagpath column and one column per requested aggregate, rather than one column per
 * source. The base writer drives it: initColumns sizes the row buffers and resolves display names,
 * initializeWriter derives each aggregate column's type, and commitRows is called for each block
 * to emit the rows. Source columns are read in a flat order: the timestamp first, then tag 0's
 * aggregates, then tag 1's aggregates, and so on.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CalculationHistoryWriter extends HistoryWriter {
   
   /**
    * Display name for each query path, in path order; filled by initColumns and written as the
    * tagpath value of each row.
    */
   String[] tagPathNames;
   /**
    * Number of aggregates per tag path, which is also the stride between tags in the flat columns
    * list.
    */
   int calcs;

   public CalculationHistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
      super(queryId, writer, params);
   }
   
   @Override
   protected void initColumns() throws Exception {
      List<Aggregate> aggList = getQueryParameters().getColumnAggregationModes();
      tagPathNames = new String[getQueryParameters().getPaths().size()];
      // With no per-column aggregation modes there is still one result column, which
      // initializeWriter names from the single aggregation mode.
      calcs = (aggList == null || aggList.size() == 0) ? 1 : getQueryParameters().getColumnAggregationModes().size();
      rowData = new Object[calcs + 2];  // timestamp column + tagpath column + aggs
      // Every quality starts Good; commitRows only replaces the aggregate slots, so timestamp and
      // tagpath keep Good.
      rowQuality = new QualityCode[rowData.length];
      for (int i=0; i < rowQuality.length; i++)
         rowQuality[i] = QualityCode.Good;
      
      List<String> aliases = getQueryParameters().getAliases();
      int aliasOffset = 0;
      // Example: 2 paths with 3 aliases means aliases[0] belongs to the timestamp and is skipped,
      // so path 0 takes aliases[1].
      if (aliases != null && aliases.size() > getQueryParameters().getPaths().size())
         aliasOffset = 1;    // First alias is t_stamp alias
      
      for (int i=0; i < getQueryParameters().getPaths().size(); i++) {
         // A missing, too short or blank alias falls back to the path's last component.
         if (aliases == null || aliases.size() <= i + aliasOffset || StringUtils.isBlank(aliases.get(i + aliasOffset)) )
            tagPathNames[i] = getQueryParameters().getPaths().get(i).getLastPathComponent();
         else
            tagPathNames[i] = aliases.get(i + aliasOffset);
      }
   }
   
   protected DataTypeClass calculateDataType(int calcId) {
      DataTypeClass type = null;
      for (int t=0; t < tagPathNames.length; t++) {
         // Column 0 is the timestamp, so with calcs = 2 the second aggregate (calcId 1) of tag 1
         // sits at 1*2+1+1 = 4.
         int col = t * calcs + calcId + 1;
         DataTypeClass value = columns.get(col).getDataType();
         // Types merge across tags: Float wins over anything, then Integer; any other pair, even
         // two equal non-numeric types, gives String.
         if (type == null)
            type = value;
         else if (type == DataTypeClass.Float || value == DataTypeClass.Float)
            type = DataTypeClass.Float;
         else if (type == DataTypeClass.Integer || value == DataTypeClass.Integer)
            type = DataTypeClass.Integer;
         else
            type = DataTypeClass.String;
      }
      
      // With no tag paths, type stays null and defaults to Float.
      return type == null ? DataTypeClass.Float : type;
   }
   
   @Override
   protected void initializeWriter() {
      
      String[] names = new String[rowData.length];
      Class<?>[] types = new Class[rowData.length];
      List<Aggregate> aggs = getQueryParameters().getColumnAggregationModes();
      
      // Fall back to the single aggregation mode if no per-column modes are given
      if (aggs == null || aggs.size() == 0)
         aggs = Collections.singletonList(getQueryParameters().getAggregationMode());
      
      // Create the column labels and datatypes
      names[0] = "t_stamp";
      types[0] = Date.class;
      names[1] = "tagpath";
      types[1] = String.class;
      for (int i=0; i < calcs; i++) {
         Aggregate el = aggs.get(i);
         // A null aggregate yields an empty column name.
         names[i+2] = el != null ? el.getName() : "";
         types[i+2] = calculateDataType(i).getJavaType();
      }
      
      if (getLogger().isDebugEnabled()) {
         getLogger().debug(String.format("(id=%s) Result dataset initialized with the following columns/data types: [%s]/[%s]", 
               getQueryId(), Arrays.toString(names), Arrays.toString(types)));
      }
      
      writer.initialize(names, types, true, -1);
   }
   
   @Override 
   protected void commitRows() throws IOException 
   {
      boolean anyHasMore = true;
      int level = -1;
      // Each pass is one level of the current block, and it repeats while any aggregate column
      // reports more values for the block; the timestamp is read once per level and shared by all
      // tag rows.
      while( anyHasMore ) {
         anyHasMore = false;
         level++;
         Date ts = (Date) columns.get(0).getValue( blockId, level );
         
         for (int tp=0; tp < tagPathNames.length; tp++) {
            rowData[0] = ts;
            rowData[1] = tagPathNames[tp];
            for (int i=0; i < calcs; i++) {
               // Example: 2 tags with 3 aggregates write 2 rows per level, and tag 1's third
               // aggregate comes from column 1*3+2+1 = 6.
               int col = tp * calcs + i + 1;
               int resCol = i+2;
               rowData[resCol] = columns.get(col).getValue( blockId, level );
               rowQuality[resCol] = columns.get(col).getQuality();
               anyHasMore = anyHasMore || columns.get(col).hasMore();
            }
            
            if (getLogger().isTraceEnabled()) {
               getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]", 
                     getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
            }
            
            writer.write( rowData, rowQuality );
            // Throws IllegalStateException once the base writer's maximum row limit is passed,
            // which execute turns into an error on the result.
            incrementRowCount();
         }
      }
   }
  
}
