/*
 * Writes tag history in a tall layout: one row per tag value, holding the source name, value,
 * numeric quality code and timestamp, rather than one column per source. The base writer drives it
 * through initColumns, initializeWriter and repeated commitRows calls. Raw queries walk the base
 * writer's linked list of data nodes and emit each value ready at the current time. Aggregate
 * queries emit one row per data column for every level of the current block.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class TallHistoryWriter extends HistoryWriter {
   
   /**
    * Type of the shared value column; it stays String unless initializeWriter finds data columns.
    */
   private DataTypeClass valueType = DataTypeClass.String; 

   public TallHistoryWriter(String queryId, StreamingDatasetWriter writer, TagHistoryQueryParams params) {
      super(queryId, writer, params);
   }
   
   @Override
   protected void initColumns() {
      this.rowData = new Object[4];    // path, value, quality, timestamp
      // Only slot 1 is replaced per row, with the value's quality; the other slots keep Good.
      this.rowQuality = new QualityCode[] {QualityCode.Good, QualityCode.Good, QualityCode.Good, QualityCode.Good};
   }
  
   @Override
   protected void initializeWriter() {
      
      String[] names = {"path", "value", "quality", "timestamp"};
      Class<?>[] types = null;         // set later
      
      // Calculate dominant value data type for the "value" column
      if (this.columns.size() > 1) {
         this.valueType = this.columns.get(1).getDataType();
         for(int i=2; i < this.columns.size(); i++) {
            DataTypeClass colType = this.columns.get(i).getDataType();
            if (this.valueType != colType) {
               // Any mismatch widens to Float unless either type ranks above Float by getIntValue;
               // in that case String is final and the scan stops. For example, two differing types
               // both at or below Float give Float.
               if (valueType.getIntValue() > DataTypeClass.Float.getIntValue() || colType.getIntValue() > DataTypeClass.Float.getIntValue()) {
                  this.valueType = DataTypeClass.String;
                  break;
               } else {
                  this.valueType = DataTypeClass.Float;
               }
            }
         }
      }
      
      // The quality column holds the numeric code, hence Integer.
      types = new Class[] {String.class, this.valueType.getJavaType(), Integer.class, Date.class};

      if (getLogger().isDebugEnabled()) {
         getLogger().debug(String.format("(id=%s) Result dataset initialized with the following columns/data types: [%s]/[%s]", 
               getQueryId(), Arrays.toString(names), Arrays.toString(types)));
     }
      this.writer.initialize(names, types, true, -1);
   }
   
   @Override 
   protected void commitRows() throws IOException 
   {
      boolean anyHasMore = true;
      int level = -1;
      if (isRawQuery()) {
         // We can write directly from the source data. Read each of the columns 1-by-1
         ++level;
         Date ts = (Date) this.columns.get(0).getValue( blockId, level );
         HistoryNode dataNode = colList.getNext();  // first data node in the sorted list
         // Walks data nodes in list order and stops at the first node whose max available time is
         // past blockId, writing one row per node already ready at blockId.
         while(dataNode != null && dataNode.maxAvailableTime() <= blockId) {
            // ALL data points will be returned regardless of quality or how many aggregates are being returned
            this.rowData[0] = dataNode.getName();
            this.rowData[1] = dataNode.getValue( blockId, level );
            QualityCode qual = dataNode.getQuality();
            // The row carries the integer code, while the QualityCode itself becomes the value
            // slot's quality.
            this.rowData[2] = qual.getCode();
            this.rowData[3] = ts;
            this.rowQuality[1] = qual;
            
            if (getLogger().isTraceEnabled()) {
               getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]", 
                     getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
           }
            
            this.writer.write(this.rowData, this.rowQuality);
            dataNode = dataNode.getNext();
            incrementRowCount();
         }
         
      } else {
         
         // Each level writes one row per data column, all sharing that level's timestamp. For
         // example, 3 data columns where any one has a second value at this block give 6 rows.
         while( anyHasMore ) {
            anyHasMore = false;
            ++level;
            
            Date ts = (Date) this.columns.get(0).getValue( this.blockId, level );  // timestamp column
            
            for(int i=1; i < this.columns.size(); i++) {
               Object val = this.columns.get(i).getValue(this.blockId, level);
               QualityCode qual = this.columns.get(i).getQuality();
               
               this.rowData[0] = this.columns.get(i).getName();
               this.rowData[1] = val;
               this.rowData[2] = qual.getCode();
               this.rowData[3] = ts;
               this.rowQuality[1] = qual;
               
               if (getLogger().isTraceEnabled()) {
                  getLogger().trace(String.format("(id=%s) Writing result row: [%s]/[%s]", 
                        getQueryId(), Arrays.toString(rowData), Arrays.toString(rowQuality)));
              }
               
               this.writer.write(this.rowData, this.rowQuality);
               // This is checked after each write, so one column with more values causes another
               // full pass over every column.
               anyHasMore = anyHasMore || this.columns.get(i).hasMore();
               incrementRowCount();
            }
         }
      }
   }
   
}
