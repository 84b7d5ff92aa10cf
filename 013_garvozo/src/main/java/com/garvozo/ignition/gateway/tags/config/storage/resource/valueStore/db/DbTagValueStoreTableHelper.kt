/*
 * Persists tag values in one SQLite table that holds one row per tag, keyed by provider and path.
 * Writes bind the nine parameters of an upsert through addValueToBatch, setValueUpdate and
 * setValue. Reads map each row back through rowToStoredValue and getQualifiedValue. Numbers,
 * booleans and dates go in the numeric column, strings in the text column, and documents, datasets
 * and arrays as protobuf bytes in the text column, while a separate flag marks null values. Public
 * methods wrap their work in runCatching and hand it to task objects through TableHelper or a
 * Transaction, so failures come back as a failed Result instead of being thrown.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.common.Dataset
import com.garvozo.ignition.common.TypeUtilities
import com.garvozo.ignition.common.document.DocumentElement
import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.protocolbuffers.DatasetProto.DatasetPB
import com.garvozo.ignition.common.protocolbuffers.DocumentElementProto.DocumentElementPB
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.model.TagPath
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.gan.protoserializers.DatasetSerializer
import com.garvozo.ignition.gateway.gan.protoserializers.DocumentSerializer
import com.garvozo.ignition.gateway.localdb.DBManager
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.StoredValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.TagValue
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db.TableHelper.Transaction
import com.garvozo.ignition.gateway.tags.protobuf.DataTypeValue
import org.intellij.lang.annotations.Language
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.util.Date

/**
 * Binds TableHelper to the TAG_VALUE_STORE table and its schema. dbManager, logger and
 * cacheConnection go straight to the base class. deleteWindowSize defaults to DELETE_WINDOW_SIZE
 * (30,000) and stays an internal property, so it can differ per instance.
 */
class DbTagValueStoreTableHelper(
    dbManager: DBManager,
    logger: LoggerEx,
    cacheConnection: Boolean,
    internal val deleteWindowSize: Int = DELETE_WINDOW_SIZE,
) : TableHelper(TABLE_NAME, dbManager, logger, cacheConnection) {

    /**
     * Create the tables/indexes.
     */
    override fun getCreateTables(): String = CREATE_TABLES

    /**
     * Used by both the DataSet branch of setValue and the DataSet branch of getQualifiedValue, so
     * writing and reading share one protobuf form of a Dataset.
     */
    private val datasetSerializer = DatasetSerializer()
    /**
     * Used by both the Document branch of setValue and the Document branch of getQualifiedValue,
     * so writing and reading share one protobuf form of a DocumentElement.
     */
    private val documentSerializer = DocumentSerializer()


    // ================ Public Functions =====================

    /**
     * Adds or updates tag quality and value for the given tags.
     * Always resets the update time when updating. Will always update
     * both quality and qualified value (happens together)
     * @param valueUpdates the updated tag values
     */
    fun insertTagValues(valueUpdates: List<TagValue>): Result<List<StoredValue>> {
        // One Date is taken for the whole call, so every row written by one insertTagValues call
        // carries the same updatedAt, however long binding takes.
        val updatedAt = Date()

        // Each TagValue becomes a StoredValue stamped with that shared time. An empty input gives
        // an empty list, which is still passed on.
        val storedValues = valueUpdates.map { tagValue ->
            StoredValue.fromTagValue(tagValue, updatedAt)
        }

        // Always uses the default single transaction. A caller that needs the insert inside
        // another Transaction calls insertStoredValues directly with its own tx.
        return insertStoredValues(storedValues)
    }

    /**
     * Writes values that are already stamped and keeps their updatedAt unchanged. It runs in the
     * given transaction, or in a new singleTransaction by default. Any exception thrown by
     * InsertStoredValuesTask is caught by runCatching and returned as a failed Result.
     */
    fun insertStoredValues(
        storedValues: List<StoredValue>,
        tx: Transaction<List<StoredValue>> = singleTransaction(),
    ): Result<List<StoredValue>> = runCatching {
        // The task receives this helper along with the values to write.
        tx.useConnection(InsertStoredValuesTask(storedValues, this))
    }

    /**
     * Fetch tag values by their parent provider
     * @param provider The tag provider/device
     * @return List of results matching value store provider, or a failure result
     */
    fun queryProvider(provider: String): Result<List<StoredValue>> = runCatching {
        // The task receives the provider name and this helper. Any exception it throws becomes a
        // failed Result rather than propagating.
        useStatement(QueryProviderValuesTask(provider, this))
    }

    /**
     * Fetch a single tag value by provider and partial path
     * @param path the partial path of the tag
     * @return The StoredValue matching the supplied provider and partial path, or a failure result
     */
    fun queryOne(path: TagPath): Result<StoredValue?> = runCatching {
        // Unlike the list queries, the success value is nullable, so the caller must handle both a
        // null success and a failure.
        useStatement(QueryOneValueTask(path, this))
    }

    /**
     * Fetch a list of all stored tag values.
     * @return a list of the current stored values
     */
    fun queryAll(): Result<List<StoredValue>> = runCatching {
        // Uses a plain statement because ALL_QUERY takes no parameters. The use block closes the
        // result set even when mapping a row throws.
        useStatement { statement ->
            statement.executeQuery(ALL_QUERY).use { results ->
                val storedValues = mutableListOf<StoredValue>()
                // Each row is converted by column position, so ALL_QUERY must list its columns in
                // the order of Indices. An empty table yields an empty list.
                while (results.next()) {
                    // rowToStoredValue throws when a row's dataType code maps to no DataType. That
                    // ends the loop, and runCatching turns it into a failed Result, discarding the
                    // rows already read.
                    storedValues.add(results.rowToStoredValue())
                }
                storedValues
            }
        }
    }

    /**
     * Deletes all tag values for the provided provider
     * @param provider the provider name
     */
    fun deleteProviderValues(
        provider: String,
        tx: Transaction<Boolean> = singleTransaction()
    ): Result<Boolean> = runCatching {
        // Runs inside tx, which defaults to its own single transaction. Passing another
        // Transaction runs the delete through that one instead.
        tx.useConnection(DeleteProviderValuesTask(provider))
    }

    /**
     * Deletes value storage for the rows with the provided provider and paths
     * @param provider the provider name
     * @param paths the tag paths
     */
    fun deletePaths(
        provider: String,
        paths: List<String>,
        tx: Transaction<Boolean> = singleTransaction()
    ): Result<Boolean> = runCatching {
        // Every path in the list belongs to the one provider given. The task receives the paths,
        // this helper and the provider name.
        tx.useConnection(DeletePathsTask(paths, this, provider))
    }

    /**
     * Delete all stored tag values with provider names that are not found in the supplied
     * set of valid providers.
     * @param validProviders a list of valid provider names
     */
    fun deleteMissingProviders(
        validProviders: Set<String>
    ): Result<Boolean> = runCatching {
        // Unlike the other deletes, this takes no Transaction and calls the base class's
        // useConnection directly with false as its flag. A row is kept only if its provider is in
        // validProviders.
        useConnection(false, DeleteMissingProvidersTask(validProviders))
    }

    /**
     * Deletes all value storage
     */
    fun deleteAllValues(
        transaction: Transaction<Boolean> = singleTransaction()
    ): Result<Boolean> = runCatching {
        // DeleteAllValuesTask is passed as a single object rather than built per call, since it
        // takes no arguments.
        transaction.useConnection(DeleteAllValuesTask)
    }

    /**
     * Renames a tag provider.
     * @param oldName old name
     * @param newName new name
     */
    fun renameProvider(oldName: String, newName: String): Result<Boolean> {
        return runCatching {
            // Passes true as the useConnection flag, where deleteMissingProviders passes false.
            useConnection(true, RenameProviderTask(oldName, newName))
        }
    }

    /**
     * Gets the count of all stored values.
     */
    fun getStoredCount(): Result<Int> = runCatching {
        (useStatement(GetStoredCountTask) as Number).toInt()
    }


    // ================ Helper Functions =====================

    /**
     * Binds the stored value to the statement and adds it to the batch.
     * @return false if the value could not be coerced or bound
     */
    internal fun addValueToBatch(stmt: PreparedStatement, storeValue: StoredValue): Boolean {
        // A null value skips coercion and stays null, so setValue later writes the null form. Any
        // other value is converted to the Java type declared by the stored DataType.
        val castValue = storeValue.qv.value?.let { value ->
            try {
                TypeUtilities.coerce(value, storeValue.dataType.javaType)
            } catch (ignored: Exception) {
                logger.debugf(
                    "Failed to coerce value %s to %s at [%s]%s",
                    value,
                    storeValue.dataType,
                    storeValue.provider,
                    storeValue.pathPartial
                )
                // This returns from addValueToBatch itself, not from the lambda, and it happens
                // before any parameter is bound. The value is left out of the batch and only
                // logged at debug level.
                return false
            }
        }

        // Errors from binding, such as a cast in setValue that does not match the coerced value,
        // are logged as errors and reported by returning false.
        return try {
            setValueUpdate(stmt, castValue, storeValue)
            // Reached only when all nine parameters bound without an exception, so this call never
            // adds a row whose binding failed.
            stmt.addBatch()
            true
        } catch (e: Exception) {
            logger.errorf("Failed to add value to batch: %s", storeValue, e)
            false
        }
    }

    /**
     * Fills all nine insert parameters in Indices order: the key columns, the data type code, the
     * three value columns through setValue, then quality, source timestamp and update time.
     */
    private fun setValueUpdate(stmt: PreparedStatement, castValue: Any?, storeValue: StoredValue) {
        val qv = storeValue.qv
        with(stmt) {
            setString(Indices.PROVIDER, storeValue.provider)
            setString(Indices.PATH, storeValue.pathPartial)
            // The DataType is stored as its integer code, which rowToStoredValue turns back into a
            // DataType with DataType.fromIntValue.
            setInt(Indices.DATA_TYPE, storeValue.dataType.intValue)
            // setValue binds parameters 4, 5 and 6 (text value, numeric value and the null flag)
            // and no others.
            setValue(storeValue.dataType, castValue)

            // QV info
            qv?.quality?.also { quality ->
                setInt(Indices.QUALITY, quality.code)
            } ?: setNull(Indices.QUALITY, Types.INTEGER)

            // The source timestamp is written as epoch milliseconds. When there is no qualified
            // value, or it has no timestamp, the parameter is bound as NULL, the same as quality
            // above.
            qv?.timestamp?.also { timestamp ->
                setLong(Indices.TIMESTAMP, timestamp.time)
            } ?: setNull(Indices.TIMESTAMP, Types.INTEGER)

            // Metadata about the update
            setLong(Indices.UPDATED_AT, storeValue.updatedAt.time)
        }
    }

    /**
     * Encodes one value into the three value columns. For example, an Int4 value of 42 gives
     * numericValue 42, textValue NULL and nullValue 0, while a null value leaves both value
     * columns NULL and sets nullValue to 1.
     */
    private fun PreparedStatement.setValue(dataType: DataType, value: Any?) {
        // setNull to make sure we don't re-use bind parameters if one statement is
        // run multiple times with different values
        setNull(Indices.TEXT_VALUE, Types.VARCHAR)
        // Both value columns are cleared first, so each row has data in at most one of them:
        // exactly one for a non-null value, and neither for null.
        setNull(Indices.NUMERIC_VALUE, Types.NUMERIC)

        // A null value is marked by the nullValue flag, not by SQL NULL in the value columns.
        // getQualifiedValue checks this flag before it reads any value column.
        if (value == null) {
            // Update as NULL
            setInt(Indices.NULL_VALUE, 1)
        } else {
            // Update value and null_value
            setInt(Indices.NULL_VALUE, 0)

            // Store TEXT/BLOB otherwise
            when (dataType) {
                // All three small integer types share the numeric column as an int.
                // getQualifiedValue narrows Int1 and Int2 back with toByte and toShort.
                DataType.Int1,
                DataType.Int2,
                DataType.Int4 -> {
                    val intValue = (value as Number).toInt()
                    setInt(Indices.NUMERIC_VALUE, intValue)
                }
                // Int8 values are bound as long, so the full 64-bit range reaches the numeric
                // column.
                DataType.Int8 -> {
                    val longValue = (value as Number).toLong()
                    setLong(Indices.NUMERIC_VALUE, longValue)
                }
                // Float4 values are bound as float, and reading takes them back with getFloat.
                DataType.Float4 -> {
                    val floatValue = (value as Number).toFloat()
                    setFloat(Indices.NUMERIC_VALUE, floatValue)
                }
                DataType.Float8 -> {
                    val doubleValue = (value as Number).toDouble()
                    setDouble(Indices.NUMERIC_VALUE, doubleValue)
                }
                // Booleans are stored as 1 or 0, and on reading only 1 counts as true.
                DataType.Boolean -> {
                    val boolValue = (value as Boolean)
                    setInt(Indices.NUMERIC_VALUE, if (boolValue) 1 else 0)
                }
                // Both string types go in the text column as plain strings. They are the only
                // types that store readable text there.
                DataType.String,
                DataType.Text -> {
                    val strValue = value as String
                    setString(Indices.TEXT_VALUE, strValue)
                }
                DataType.DateTime -> {
                    val dateValue = value as Date

                    // Dates are stored as epoch milliseconds in the numeric column. A Date whose
                    // time is 1000 is stored as 1000 and read back as Date(1000).
                    setLong(Indices.NUMERIC_VALUE, dateValue.time)
                }
                // Documents are stored as protobuf bytes bound with setBytes, so the text column
                // holds binary data for this type.
                DataType.Document -> {
                    val document = value as DocumentElement
                    val valueBytes = documentSerializer.toProtobufMessage(document).toByteArray()
                    setBytes(Indices.TEXT_VALUE, valueBytes)
                }
                // Datasets use the same scheme as documents: protobuf bytes from
                // datasetSerializer, stored in the text column.
                DataType.DataSet -> {
                    val dataset = value as Dataset
                    val valueBytes = datasetSerializer.toProtobufMessage(dataset).toByteArray()
                    setBytes(Indices.TEXT_VALUE, valueBytes)
                }
                // Int1Array and ByteArray share one encoding. Each byte is widened to an int in an
                // Int32Array, and a null element becomes a wrapper with no value. For example, [1,
                // null, -2] is written as three wrappers, the second one empty.
                DataType.Int1Array,
                DataType.ByteArray -> {
                    // Accept both primitive byte arrays and arrays of boxed bytes
                    val array = if (value is ByteArray) value.asList() else (value as Array<*>).map { it as Byte? }

                    // One wrapper per element keeps every position, so null elements keep their
                    // place when the array is read back.
                    val messageArray = array.map { byteValue ->
                        DataTypeValue.Int32Wrapper.newBuilder().apply {
                            byteValue?.also { nonNullByteValue ->
                                setValue(nonNullByteValue.toInt())
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int32Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    // Stored in the text column like the other binary forms. Reading parses the
                    // same Int32Array message type.
                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Short elements are widened to int in the same Int32Array message, and reading
                // narrows them back with toShort.
                DataType.Int2Array -> {
                    val shortArray = (value as Array<Short?>)

                    val messageArray = shortArray.map { shortValue ->
                        DataTypeValue.Int32Wrapper.newBuilder().apply {
                            if (shortValue != null) {
                                setValue(shortValue.toInt())
                            } else {
                                // clearValue leaves the wrapper with no value, so hasValue is
                                // false on reading and the element comes back as null.
                                clearValue()
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int32Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Int elements go into the Int32Array message unchanged. A null element leaves its
                // wrapper empty.
                DataType.Int4Array -> {
                    val intArray = (value as Array<Int?>)

                    val messageArray = intArray.map { intValue ->
                        DataTypeValue.Int32Wrapper.newBuilder().apply {
                            if (intValue != null) {
                                setValue(intValue)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int32Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Long elements use the 64-bit Int64Array message, so values outside the int range
                // keep their full value.
                DataType.Int8Array -> {
                    val longArray = (value as Array<Long?>)

                    val messageArray = longArray.map { longValue ->
                        DataTypeValue.Int64Wrapper.newBuilder().apply {
                            if (longValue != null) {
                                setValue(longValue)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int64Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Float elements use the FloatArray message, and each null element keeps an empty
                // wrapper in its position.
                DataType.Float4Array -> {
                    val floatArray = (value as Array<Float?>)

                    val messageArray = floatArray.map { floatValue ->
                        DataTypeValue.FloatWrapper.newBuilder().apply {
                            if (floatValue != null) {
                                setValue(floatValue)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.FloatArray.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Double elements use the DoubleArray message, and each null element keeps an
                // empty wrapper in its position.
                DataType.Float8Array -> {
                    val doubleArray = (value as Array<Double?>)

                    val messageArray = doubleArray.map { doubleValue ->
                        DataTypeValue.DoubleWrapper.newBuilder().apply {
                            if (doubleValue != null) {
                                setValue(doubleValue)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.DoubleArray.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Booleans become 1 or 0 in an Int32Array, so [true, null, false] is written as 1,
                // an empty wrapper, then 0.
                DataType.BooleanArray -> {
                    val boolArray = (value as Array<Boolean?>)

                    val messageArray = boolArray.map { boolValue ->
                        DataTypeValue.Int32Wrapper.newBuilder().apply {
                            if (boolValue != null) {
                                setValue(if (boolValue) 1 else 0)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int32Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // String elements are wrapped one by one in a StringArray message. A null element
                // keeps an empty wrapper, so it stays distinct from an empty string.
                DataType.StringArray -> {
                    val stringArray = (value as Array<String?>)

                    val messageArray = stringArray.map { stringValue ->
                        DataTypeValue.StringWrapper.newBuilder().apply {
                            if (stringValue != null) {
                                setValue(stringValue)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.StringArray.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
                // Dates become epoch milliseconds in an Int64Array, the same numbers the scalar
                // DateTime branch stores.
                DataType.DateTimeArray -> {
                    val dateArray = (value as Array<Date?>)

                    val messageArray = dateArray.map { dateValue ->
                        DataTypeValue.Int64Wrapper.newBuilder().apply {
                            if (dateValue != null) {
                                setValue(dateValue.time)
                            }
                        }.build()
                    }

                    val arrayBytes = DataTypeValue.Int64Array.newBuilder()
                        .addAllValues(messageArray)
                        .build().toByteArray()

                    setBytes(Indices.TEXT_VALUE, arrayBytes)
                }
            }
        }
    }

    /**
     * Maps the current row to a StoredValue. The caller must already have moved the ResultSet to a
     * row, and the query must select its columns in Indices order. The !! throws a
     * NullPointerException when the stored code is not known to DataType.fromIntValue.
     */
    internal fun ResultSet.rowToStoredValue(): StoredValue {
        val provider: String = getString(Indices.PROVIDER)   // 1 provider
        val pathPartial: String = getString(Indices.PATH)  // 2 path
        val dataType = DataType.fromIntValue(getInt(Indices.DATA_TYPE))!!  // 3 datatype

        // Lookup the value
        val value = getQualifiedValue(dataType, this)

        // Pull the update timestamp for this record
        val updatedAt = Date(getLong(Indices.UPDATED_AT))   // 9 updated_at time

        // qv is never null here, because getQualifiedValue returns a BasicQualifiedValue even when
        // the value is null or could not be read.
        return StoredValue(
            provider = provider,
            pathPartial = pathPartial,
            dataType = dataType,
            qv = value,
            updatedAt = updatedAt
        )
    }

    /**
     * Rebuilds a qualified value from columns 4 to 8. Each DataType is decoded the way setValue
     * encoded it.
     */
    private fun getQualifiedValue(
        dataType: DataType,
        result: ResultSet
    ): QualifiedValue {
        // The flag is read first, so a null value never touches the value columns, even where
        // their bytes would not parse.
        val isNull: Boolean = result.getInt(Indices.NULL_VALUE) == 1
        val rowValue = if (isNull) {
            null
        } else {
            // Any read, cast or protobuf parse error inside this block gives a null value, and
            // quality and timestamp are still read afterwards.
            try {
                when (dataType) {
                    // Int1 and Int2 were widened to int on write, so they are narrowed back here.
                    // Per JDBC, getInt returns 0 for SQL NULL, which is why the nullValue flag is
                    // checked first.
                    DataType.Int1 -> result.getInt(Indices.NUMERIC_VALUE).toByte()
                    DataType.Int2 -> result.getInt(Indices.NUMERIC_VALUE).toShort()
                    DataType.Int4 -> result.getInt(Indices.NUMERIC_VALUE)
                    DataType.Int8 -> result.getLong(Indices.NUMERIC_VALUE)
                    DataType.Float4 -> result.getFloat(Indices.NUMERIC_VALUE)
                    DataType.Float8 -> result.getDouble(Indices.NUMERIC_VALUE)
                    DataType.Boolean -> {
                        // Only a stored 1 reads back as true. Any other number reads as false.
                        result.getInt(Indices.NUMERIC_VALUE) == 1
                    }
                    DataType.String,
                    DataType.Text ->
                        result.getString(Indices.TEXT_VALUE)
                    // The stored epoch milliseconds become a Date again, which mirrors the
                    // DateTime branch of setValue.
                    DataType.DateTime -> Date(result.getLong(Indices.NUMERIC_VALUE))
                    // Elements with no value come back as null. The result is therefore an
                    // Array<Byte?>, even when the value was written from a primitive ByteArray.
                    DataType.ByteArray,
                    DataType.Int1Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int32Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value.toByte() else null
                        }.toTypedArray()
                    }
                    // Int2Array shares the Int32Array message, and each present value is narrowed
                    // back to Short.
                    DataType.Int2Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int32Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value.toShort() else null
                        }.toTypedArray()
                    }
                    // Present values are returned as they are. An element whose wrapper has no
                    // value becomes null.
                    DataType.Int4Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int32Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value else null
                        }.toTypedArray()
                    }
                    // Int8Array is read from the 64-bit Int64Array message, keeping values outside
                    // the int range intact.
                    DataType.Int8Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int64Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value else null
                        }.toTypedArray()
                    }
                    // Float4Array is read from the FloatArray message, with empty wrappers turning
                    // into null elements.
                    DataType.Float4Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.FloatArray.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value else null
                        }.toTypedArray()
                    }
                    // Float8Array is read from the DoubleArray message, with empty wrappers
                    // turning into null elements.
                    DataType.Float8Array -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.DoubleArray.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value else null
                        }.toTypedArray()
                    }
                    // A present value of 1 is true, any other present value is false, and an
                    // element with no value is null.
                    DataType.BooleanArray -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int32Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value == 1 else null
                        }.toTypedArray()
                    }
                    // Each string wrapper with a value gives its string, and an empty wrapper
                    // gives a null element.
                    DataType.StringArray -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.StringArray.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) message.value else null
                        }.toTypedArray()
                    }
                    // Each present value is epoch milliseconds turned back into a Date, as the
                    // DateTimeArray branch of setValue wrote them.
                    DataType.DateTimeArray -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val arrayMessage = DataTypeValue.Int64Array.parseFrom(byteArray)

                        arrayMessage.valuesList.map { message ->
                            if (message.hasValue()) Date(message.value) else null
                        }.toTypedArray()
                    }
                    // The bytes are parsed as a DocumentElementPB and then converted by the same
                    // documentSerializer used on write.
                    DataType.Document -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val document = DocumentElementPB.parseFrom(byteArray)
                        documentSerializer.fromProtobufMessage(document)
                    }
                    // The bytes are parsed as a DatasetPB and then converted by the same
                    // datasetSerializer used on write.
                    DataType.DataSet -> {
                        val byteArray = result.getBytes(Indices.TEXT_VALUE)
                        val dataset = DatasetPB.parseFrom(byteArray)
                        datasetSerializer.fromProtobufMessage(dataset)
                    }
                }
            } catch (ignored: Exception) {
                // Values that can't be read or converted are treated as null
                null
            }
        }

        // Extract the quality. This exists for both NULL and non-NULL values.
        val quality = QualityCode.getQualityFor(result.getInt(Indices.QUALITY))

        // Either it's NULL or we successfully worked out the value
        val timestamp = Date(result.getLong(Indices.TIMESTAMP))
        // Quality and timestamp are read for every row, whether the value is null or unreadable.
        // Quality is looked up by its stored code through QualityCode.getQualityFor.
        return BasicQualifiedValue(rowValue, quality, timestamp)
    }

    /**
     * Holds the table and column names, the column positions and the SQL text shared by every
     * method above.
     */
    companion object {
        // Query/statement delete size
        const val DELETE_WINDOW_SIZE: Int = 30_000

        /**
         * Also serves as the TableHelper table name and forms part of the provider index name in
         * CREATE_TABLES.
         */
        private const val TABLE_NAME: String = "TAG_VALUE_STORE"
        private const val COL_PROVIDER: String = "provider"
        private const val COL_PATH: String = "path"
        private const val COL_DATA_TYPE: String = "dataType"
        private const val COL_TEXT_VALUE: String = "textValue"
        private const val COL_NULL_VALUE: String = "nullValue"
        private const val COL_NUMERIC_VALUE: String = "numericValue"
        private const val COL_QUALITY: String = "quality"
        private const val COL_TIMESTAMP: String = "t_stamp"
        private const val COL_UPDATED_AT: String = "updatedAt"

        /**
         * These are 1-based JDBC positions. They apply both to the nine insert placeholders and to
         * the nine columns of every select, so a change in column order must be made in all of
         * them together.
         */
        private interface Indices {
            companion object {
                const val PROVIDER: Int = 1
                const val PATH: Int = 2
                const val DATA_TYPE: Int = 3
                const val TEXT_VALUE: Int = 4
                const val NUMERIC_VALUE: Int = 5
                const val NULL_VALUE: Int = 6
                const val QUALITY: Int = 7
                const val TIMESTAMP: Int = 8
                const val UPDATED_AT: Int = 9
            }
        }

        /**
         * Creates the value store table and its provider index.
         */
        @Language("SQLITE")
        private val CREATE_TABLES = """
        create table if not exists $TABLE_NAME
        (
            $COL_PROVIDER        STRING not null,
            $COL_PATH            STRING not null,
            $COL_DATA_TYPE       INTEGER not null,
            $COL_TEXT_VALUE      TEXT,
            $COL_NUMERIC_VALUE   NUMERIC,
            $COL_NULL_VALUE      INTEGER not null,
            $COL_QUALITY         INTEGER not null,
            $COL_TIMESTAMP       INTEGER not null,
            $COL_UPDATED_AT      INTEGER not null,
            
            primary key($COL_PROVIDER, $COL_PATH)
        );${'\n'}
        create index if not exists idx_${TABLE_NAME}_$COL_PROVIDER on $TABLE_NAME($COL_PROVIDER);
        """.trimIndent()

        /**
         * An upsert keyed on (provider, path). A new tag inserts a row, while an existing tag has
         * every other column replaced through excluded, so the table keeps only the latest value
         * per tag.
         */
        @Language("SQLITE")
        internal val INSERT_TAG_VALUE = """
            insert into $TABLE_NAME
            (
                $COL_PROVIDER,
                $COL_PATH,
                $COL_DATA_TYPE,
                $COL_TEXT_VALUE,
                $COL_NUMERIC_VALUE,
                $COL_NULL_VALUE,
                $COL_QUALITY,
                $COL_TIMESTAMP,
                $COL_UPDATED_AT
            )
            values (?, ?, ?, ?, ?, ?, ?, ?, ?)
            on conflict($COL_PROVIDER, $COL_PATH) do update set
                $COL_DATA_TYPE = excluded.$COL_DATA_TYPE,
                $COL_TEXT_VALUE = excluded.$COL_TEXT_VALUE,
                $COL_NUMERIC_VALUE = excluded.$COL_NUMERIC_VALUE,
                $COL_NULL_VALUE = excluded.$COL_NULL_VALUE,
                $COL_QUALITY = excluded.$COL_QUALITY,
                $COL_TIMESTAMP = excluded.$COL_TIMESTAMP,
                $COL_UPDATED_AT = excluded.$COL_UPDATED_AT;
        """.trimIndent()

        /**
         * Embeds the provider in the SQL text with each single quote doubled, so a'b becomes
         * 'a''b'. The column is matched with like, not with =.
         */
        @Language("SQL")
        internal fun providerValuesQuery(provider: String) = """
            select
                $COL_PROVIDER,
                $COL_PATH,
                $COL_DATA_TYPE,
                $COL_TEXT_VALUE,
                $COL_NUMERIC_VALUE,
                $COL_NULL_VALUE,
                $COL_QUALITY,
                $COL_TIMESTAMP,
                $COL_UPDATED_AT
            from $TABLE_NAME
            where $COL_PROVIDER like '${provider.replace("'", "''")}';
        """.trimIndent()

        /**
         * Embeds both provider and path with their single quotes doubled, and matches each column
         * with like.
         */
        @Language("SQL")
        internal fun singleQuery(provider: String, path: String) = """
            select
                $COL_PROVIDER,
                $COL_PATH,
                $COL_DATA_TYPE,
                $COL_TEXT_VALUE,
                $COL_NUMERIC_VALUE,
                $COL_NULL_VALUE,
                $COL_QUALITY,
                $COL_TIMESTAMP,
                $COL_UPDATED_AT
            from $TABLE_NAME
            where $COL_PROVIDER like '${provider.replace("'", "''")}' and $COL_PATH like '${path.replace("'", "''")}';
        """.trimIndent()

        /**
         * Has no where clause and returns every row. Its columns are in Indices order, which
         * rowToStoredValue depends on.
         */
        @Language("SQL")
        private val ALL_QUERY =
            """
            select
                $COL_PROVIDER,
                $COL_PATH,
                $COL_DATA_TYPE,
                $COL_TEXT_VALUE,
                $COL_NUMERIC_VALUE,
                $COL_NULL_VALUE,
                $COL_QUALITY,
                $COL_TIMESTAMP,
                $COL_UPDATED_AT
            from $TABLE_NAME;
            """.trimIndent()

        /**
         * Each valid provider is mapped through ProviderParameterPlaceholder and joined with
         * commas into the not in list, so three providers produce three comma-separated entries.
         */
        @Language("SQL")
        internal fun deleteMissingProvidersQuery(validProviders: Set<String>): String {
            val notInProviders: String = validProviders.joinToString(
                ",",
                transform = ProviderParameterPlaceholder
            )

            return """
                delete from $TABLE_NAME
                where $COL_PROVIDER not in ($notInProviders);            
            """.trimIndent()
        }

        /**
         * Single quotes in the name are doubled, as in the select queries above.
         */
        @Language("SQL")
        internal fun deleteProviderValuesQuery(provider: String): String {
            // This delete uses exact equality, so only values of the provider named exactly
            // provider are deleted.
            return "delete from $TABLE_NAME where $COL_PROVIDER = '${provider.replace("'", "''")}';"
        }

        /**
         * Builds only the SQL shape. For size 3 it gives in (?,?,?), where parameter 1 is the
         * provider and parameters 2 to 4 are the paths. A size of 0 gives an empty in list.
         */
        @Language("SQL")
        internal fun deletePathsQuery(size: Int): String {
            // Build out the number of placeholders "?," * size, lop off the trailing comma, and use as needed
            val args = "?,".repeat(size).dropLast(1)
            return "delete from $TABLE_NAME where $COL_PROVIDER = ? and $COL_PATH in ($args);"
        }

        /**
         * Rewrites the provider column of every row whose provider equals oldProvider exactly.
         * Both names are embedded with their single quotes doubled.
         */
        @Language("SQL")
        internal fun renameProviderQuery(oldProvider: String, newProvider: String) = """
                update $TABLE_NAME
                set $COL_PROVIDER = '${newProvider.replace("'", "''")}'
                where $COL_PROVIDER = '${oldProvider.replace("'", "''")}';
            """.trimIndent()
    }
}
