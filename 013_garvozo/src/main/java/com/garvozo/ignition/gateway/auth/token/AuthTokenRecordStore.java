/*
 * Keeps records of one AuthTokenRecord subtype as JSON files in a single directory, one file per
 * record. Every by-ID operation goes through getAuthTokenRecordFileName, so read, write, touch and
 * delete all agree on which file belongs to an ID. Reads report each file as a ReadResult that
 * tells three cases apart: a success, a file that could not be parsed, and parsed JSON that could
 * not be deserialized. Writes, touches and deletes report nothing to the caller; they log any
 * exception at debug level and return.
 */
package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * An {@link AuthTokenRecord} storage API for reading, writing, touching, and deleting JSON-formatted
 * {@code AuthTokenRecord}s from the filesystem.
 *
 * <p/>
 *
 * <h2>Instances</h2>
 *
 * New instances of {@code AuthTokenRecordStore}s are created by
 * {@link #builder(Class) AuthTokenRecordStore.builder(...)}.
 *
 * {@code AuthTokenRecordStore}s should be set up with a call to the {@link #setup()} method, which creates the
 * directory at {@link #getPathToAuthTokenRecords()}, before any other operations are performed.
 *
 * <p/>
 *
 * <h2>API</h2>
 *
 * Each record is stored in a file whose name is the first eight characters of the encoded
 * {@link AuthTokenRecord.Id} followed by {@code .json}. Failures are logged and never thrown.
 *
 * <dl>
 *     <dt>{@link #write(AuthTokenRecord)}</dt>
 *     <dd>The record is serialized with {@link #getGson()} as a {@link #getRecordType() RecordT} and written to
 *         the file that corresponds to its ID.</dd>
 *
 *     <dt>{@link #touch(AuthTokenRecord.Id, Instant)}</dt>
 *     <dd>The JSON object in the file that corresponds to the ID is read, its {@code touched} property is set to
 *         the timestamp in epoch milliseconds, and it is written back.</dd>
 *
 *     <dt>{@link #read()}</dt>
 *     <dd>Every regular file in the directory is parsed into a JsonElement and deserialized with
 *         {@link #getGson()}; each file yields either a success holding the record or an error holding the
 *         exception (and the JsonElement, if parsing succeeded).</dd>
 *
 *     <dt>{@link #read(AuthTokenRecord.Id)}</dt>
 *     <dd>The file that corresponds to the ID is read per the above {@link #read() read} operation docs.</dd>
 *
 *     <dt>{@link #delete(AuthTokenRecord.Id)}</dt>
 *     <dd>{@link Files#delete(Path)} is called on the file that corresponds to the ID.</dd>
 * </dl>
 *
 * @param <RecordT>
 *     The {@link AuthTokenRecord} sub-type that this store will handle.
 *
 * @see #write(AuthTokenRecord)
 * @see #touch(AuthTokenRecord.Id, Instant)
 * @see #read(AuthTokenRecord.Id)
 */
public class AuthTokenRecordStore<RecordT extends AuthTokenRecord> {

    /**
     * Every field is set once by the constructor after a null check, so the methods never test
     * them for null.
     */
    private final LoggerEx log;
    private final Gson gson;

    private final Path pathToAuthTokenRecords;

    /**
     * Passed to Gson on both read and write, so serialization uses the RecordT type rather than
     * the runtime class of the record.
     */
    private final Class<RecordT> recordType;

    private AuthTokenRecordStore(LoggerEx log, Gson gson, Path pathToAuthTokenRecords, Class<RecordT> recordType) {
        this.log = Objects.requireNonNull(log, "log cannot be null");
        this.gson = Objects.requireNonNull(gson, "gson cannot be null");

        this.pathToAuthTokenRecords = Objects.requireNonNull(pathToAuthTokenRecords, "pathToAuthTokenRecords cannot be null");

        this.recordType = Objects.requireNonNull(recordType, "recordType cannot be null");
    }


    LoggerEx getLog() {
        return this.log;
    }

    Gson getGson() {
        return this.gson;
    }

    Path getPathToAuthTokenRecords() {
        return this.pathToAuthTokenRecords;
    }

    public Class<RecordT> getRecordType() {
        return this.recordType;
    }

    /**
     * Creates any missing parent directories as well, and completes normally if the directory
     * already exists. Until it runs, reads and writes log failures because the directory is
     * absent.
     */
    void setup() throws IOException {
        Files.createDirectories(this.pathToAuthTokenRecords);
    }

    /**
     * For example, an encoded ID of twelve characters gives its first eight plus ".json", while an
     * ID of eight or fewer characters is kept whole.
     */
    static String getAuthTokenRecordFileName(AuthTokenRecord.Id authTokenRecordId) {
        String encodedAuthTokenRecordId = authTokenRecordId.encode();
        String prefix = StringUtils.truncate(encodedAuthTokenRecordId, 8);
        return String.format("%s.json", prefix);
    }


    /**
     * The boolean checks let callers branch without instanceof. By default both checks return
     * false and both getAs methods throw UnsupportedOperationException naming the concrete class;
     * each subclass overrides only its own pair.
     */
    abstract static class ReadResult<RecordT extends AuthTokenRecord> {

        private final Path pathToFile;

        private ReadResult(Path pathToFile) {
            this.pathToFile = Objects.requireNonNull(pathToFile, "pathToFile cannot be null");
        }

        Path getPathToFile() {
            return this.pathToFile;
        }

        boolean isSuccess() {
            return false;
        }

        Success<RecordT> getAsSuccess() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }

        boolean isError() {
            return false;
        }

        Error<RecordT> getAsError() {
            throw new UnsupportedOperationException(getClass().getSimpleName());
        }


        static class Success<RecordT extends AuthTokenRecord> extends ReadResult<RecordT> {

            private final RecordT authTokenRecord;

            private Success(Path pathToFile, RecordT authTokenRecord) {
                super(pathToFile);
                this.authTokenRecord = Objects.requireNonNull(authTokenRecord, "authTokenRecord cannot be null");
            }

            RecordT getAuthTokenRecord() {
                return this.authTokenRecord;
            }

            @Override
            boolean isSuccess() {
                return true;
            }

            @Override
            ReadResult.Success<RecordT> getAsSuccess() {
                return this;
            }
        }


        /**
         * Holds the exception from whichever stage failed. The plain form means the file could not
         * be opened or parsed.
         */
        static class Error<RecordT extends AuthTokenRecord> extends ReadResult<RecordT> {

            private final Exception exception;

            private Error(Path pathToFile, Exception exception) {
                super(pathToFile);
                this.exception = Objects.requireNonNull(exception, "exception cannot be null");
            }

            Exception getException() {
                return this.exception;
            }

            @Override
            boolean isError() {
                return true;
            }

            @Override
            ReadResult.Error<RecordT> getAsError() {
                return this;
            }

            /**
             * Empty here because parsing failed before any element existed; only the Json subclass
             * has one to return.
             */
            Optional<JsonElement> getJsonElement() {
                return Optional.empty();
            }


            /**
             * Used when parsing succeeded but deserialization did not, so callers can still
             * inspect or repair the raw JSON.
             */
            static class Json<RecordT extends AuthTokenRecord> extends ReadResult.Error<RecordT> {

                private final JsonElement jsonElement;

                private Json(Path pathToFile, Exception exception, JsonElement jsonElement) {
                    super(pathToFile, exception);

                    Objects.requireNonNull(jsonElement, "jsonElement cannot be null");
                    // The copy taken here, and the further copy on every get, keep this instance's
                    // element unchanged when the caller's element, or a returned one, is modified.
                    this.jsonElement = jsonElement.deepCopy();
                }

                @Override
                @SuppressWarnings("unused")
                public Optional<JsonElement> getJsonElement() {
                    return Optional.of(this.jsonElement)
                            .map(JsonElement::deepCopy);
                }
            }
        }
    }

    /**
     * Works in two stages, so that a parse failure and a deserialization failure produce different
     * Error types. Nothing is thrown out of this method.
     */
    private ReadResult<RecordT> read(Path pathToAuthTokenRecord) {
        this.log.tracef("Reading AuthTokenRecord at '%s'", pathToAuthTokenRecord);

        JsonElement jsonElement;
        try (
                BufferedReader bufferedReader = Files.newBufferedReader(pathToAuthTokenRecord, StandardCharsets.UTF_8)
        ) {
            // Reading the whole element inside the try means the reader is closed before
            // deserialization starts.
            jsonElement = Objects.requireNonNull(
                    JsonParser.parseReader(bufferedReader),
                    "Parsed JsonElement cannot be null"
            );
        } catch (Exception e) {
            this.log.debugf("Unable to read AuthTokenRecord JsonElement at '%s'", pathToAuthTokenRecord, e);
            return new ReadResult.Error<>(pathToAuthTokenRecord, e);
        }

        RecordT authTokenRecord;
        try {
            // A null from fromJson is turned into an exception here. That input becomes an
            // Error.Json carrying the element rather than a Success holding null.
            authTokenRecord = Objects.requireNonNull(
                    this.gson.fromJson(jsonElement, this.recordType),
                    "GSON-deserialized AuthTokenRecord cannot be null"
            );
        } catch (Exception e) {
            this.log.debugf("Unable to GSON-deserialize AuthTokenRecord from JsonElement '%s'", jsonElement, e);
            return new ReadResult.Error.Json<>(pathToAuthTokenRecord, e, jsonElement);
        }

        return new ReadResult.Success<>(pathToAuthTokenRecord, authTokenRecord);
    }

    /**
     * Skips anything that is not a regular file, such as subdirectories. Results follow directory
     * iteration order, with no sorting.
     */
    List<ReadResult<RecordT>> read() {
        this.log.tracef("Reading AuthTokenRecords at '%s'", this.pathToAuthTokenRecords);

        List<ReadResult<RecordT>> readResults = new LinkedList<>();

        try (
                DirectoryStream<Path> ds = Files.newDirectoryStream(this.pathToAuthTokenRecords, Files::isRegularFile)
        ) {
            // Each file is handled by read(Path), which catches its own failures, so one bad file
            // does not stop the loop.
            for (Path pathToAuthTokenRecord : ds) {
                final var readResult = this.read(pathToAuthTokenRecord);
                readResults.add(readResult);
            }
        } catch (Exception e) {
            // Reached if the directory cannot be opened, for example when setup was not called, or
            // if iteration fails. The results gathered so far are still returned, which may be an
            // empty list.
            this.log.debugf("Unable to read AuthTokenRecords at '%s'", this.pathToAuthTokenRecords, e);
        }

        return Collections.unmodifiableList(readResults);
    }

    ReadResult<RecordT> read(AuthTokenRecord.Id authTokenRecordId) {
        String authTokenRecordFileName = AuthTokenRecordStore.getAuthTokenRecordFileName(authTokenRecordId);
        Path pathToAuthTokenRecord = this.pathToAuthTokenRecords.resolve(authTokenRecordFileName);
        return this.read(pathToAuthTokenRecord);
    }

    /**
     * Opening the writer with default options creates the file or truncates an existing one, so
     * writing a record replaces the whole file for its ID.
     */
    void write(RecordT authTokenRecord) {
        AuthTokenRecord.Id authTokenRecordId = authTokenRecord.getId();
        String authTokenRecordFileName = AuthTokenRecordStore.getAuthTokenRecordFileName(authTokenRecordId);
        Path pathToAuthTokenRecord = this.pathToAuthTokenRecords.resolve(authTokenRecordFileName);

        this.log.tracef("Writing AuthTokenRecord '%s' at '%s'", authTokenRecord, pathToAuthTokenRecord);

        try (
                BufferedWriter bufferedWriter = Files.newBufferedWriter(pathToAuthTokenRecord, StandardCharsets.UTF_8)
        ) {
            this.gson.toJson(authTokenRecord, this.recordType, bufferedWriter);
            bufferedWriter.flush();
        } catch (Exception e) {
            this.log.debugf("Unable to write AuthTokenRecord '%s' at '%s'", authTokenRecord, pathToAuthTokenRecord, e);
        }
    }


    /**
     * Edits the raw JSON object instead of deserializing into RecordT. Any property already in the
     * file is written back, and only "touched" changes. For example, a timestamp 1.5 seconds after
     * the epoch stores 1500.
     */
    void touch(AuthTokenRecord.Id authTokenRecordId, Instant timestamp) {
        String authTokenRecordFileName = AuthTokenRecordStore.getAuthTokenRecordFileName(authTokenRecordId);
        Path pathToAuthTokenRecord = this.pathToAuthTokenRecords.resolve(authTokenRecordFileName);

        this.log.tracef("Touching AuthTokenRecord with ID '%s' and timestamp '%s' at '%s'",
                authTokenRecordId, timestamp, pathToAuthTokenRecord
        );

        JsonObject jsonObject;
        // The read has to finish and its reader close before the writer below opens, because
        // opening the writer truncates the file.
        try (
                BufferedReader reader = Files.newBufferedReader(pathToAuthTokenRecord, StandardCharsets.UTF_8)
        ) {
            jsonObject = Objects.requireNonNull(this.gson.fromJson(reader, JsonObject.class));
        } catch (Exception e) {
            this.log.debugf("Unable to read AuthTokenRecord at '%s'", pathToAuthTokenRecord, e);
            // A missing file, unparsable content or a non-object top level ends the touch here,
            // without creating or changing any file.
            return;
        }

        long touched = timestamp.toEpochMilli();
        jsonObject.addProperty("touched", touched);

        try (
                BufferedWriter writer = Files.newBufferedWriter(pathToAuthTokenRecord, StandardCharsets.UTF_8)
        ) {
            this.gson.toJson(jsonObject, writer);
            writer.flush();
        } catch (Exception e) {
            this.log.debugf("Unable to write AuthTokenRecord at '%s'", pathToAuthTokenRecord, e);
        }
    }


    /**
     * Files.delete throws if the file does not exist; that case is only logged at debug level,
     * like any other failure.
     */
    void delete(Path pathToAuthTokenRecord) {
        this.log.tracef("Deleting AuthTokenRecord at '%s'", pathToAuthTokenRecord);
        try {
            Files.delete(pathToAuthTokenRecord);
        } catch (Exception e) {
            this.log.debugf("Unable to delete AuthTokenRecord at '%s'", pathToAuthTokenRecord, e);
        }
    }

    void delete(AuthTokenRecord.Id authTokenRecordId) {
        String authTokenRecordFileName = AuthTokenRecordStore.getAuthTokenRecordFileName(authTokenRecordId);
        Path pathToAuthTokenRecord = this.pathToAuthTokenRecords.resolve(authTokenRecordFileName);
        this.delete(pathToAuthTokenRecord);
    }


    /**
     * Setters accept null without checks. Any of log, gson or path left unset makes build() throw
     * NullPointerException from the store constructor.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static class Builder<RecordT extends AuthTokenRecord> {

        private final Class<RecordT> recordType;

        private LoggerEx log;
        private Gson gson;

        private Path pathToAuthTokenRecords;

        /**
         * The record type is the only value required up front, so it is fixed here rather than by
         * a setter.
         */
        private Builder(Class<RecordT> recordType) {
            this.recordType = Objects.requireNonNull(recordType, "recordType cannot be null");
        }

        public Builder<RecordT> setLog(LoggerEx log) {
            this.log = log;
            return this;
        }

        public Builder<RecordT> setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder<RecordT> setPathToAuthTokenRecords(Path pathToAuthTokenRecords) {
            this.pathToAuthTokenRecords = pathToAuthTokenRecords;
            return this;
        }

        /**
         * Each call builds a new store from the builder's current values, so one builder can
         * produce several stores.
         */
        public AuthTokenRecordStore<RecordT> build() {
            return new AuthTokenRecordStore<>(this.log, this.gson, this.pathToAuthTokenRecords, this.recordType);
        }
    }

    public static <RecordT extends AuthTokenRecord> Builder<RecordT> builder(Class<RecordT> recordType) {
        return new Builder<>(recordType);
    }
}
