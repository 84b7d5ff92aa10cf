/*
 * Holds what one result column of a tag history query needs, namely the tag path, the aggregate,
 * the fill mode, the column name and a data type that is set later. Executors read the path and
 * aggregate to build the query and use the column name to label the result node.
 */
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.FillMode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * This class represents the information needed to perform a query against the tag history
 * database for a single column of information.
 */
public class ColumnQueryDefinition {

    QualifiedPath path;
    Aggregate aggregation;
    FillMode fillMode;

    String columnName;

    /**
     * Starts as null and is filled only through setDataType().
     */
    DataType dataType;

    /**
     * Leaves columnName null, and that null is passed on as the node name by executors that use
     * getColumnName().
     */
    public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregation, FillMode fillMode) {
        this.path = path;
        this.aggregation = aggregation;
        this.fillMode = fillMode;
    }

    public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregation, FillMode fillMode, String columnName) {
        this(path, aggregation, fillMode);
        this.columnName = columnName;
    }

    /**
     * Leaves aggregation and fillMode null, so getAggregate() and getFillMode() return null for
     * columns built this way.
     */
    public ColumnQueryDefinition(QualifiedPath path, String columnName) {
        this.path = path;
        this.columnName = columnName;
    }

    public FillMode getFillMode() {
        return fillMode;
    }

    public QualifiedPath getPath() {
        return path;
    }

    public void setPath(QualifiedPath path) {
        this.path = path;
    }

    public Aggregate getAggregate() {
        return aggregation;
    }

    public String getColumnName() {
        return columnName;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        return "ColumnQueryDefinition{" +
            "path=" + path +
            ", aggregation=" + aggregation +
            ", fillMode=" + fillMode +
            ", dataType=" + dataType +
            ", columnName='" + columnName + '\'' +
            '}';
    }
}
