/*
 * Migrates stored JDBC driver records into driver resources and attaches each driver's jar file
 * bytes to the resource being built. encodeResource first lets the parent strategy encode the
 * record fields, then resolves the record's jar list against the canonical user-lib directory's
 * "jdbc" folder. Jars that exist are copied in by copyJar. For the five driver names in
 * JAR_MATCHERS, a missing jar triggers findJarFile, which searches that folder for a file whose
 * name fits the driver's pattern and that contains the record's driver class. Each jar copied in
 * is renamed with a ".migrated" suffix.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.config.JdbcDriverResource;
import com.garvozo.ignition.gateway.datasource.records.JDBCDriverRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class JdbcDriverMigrator extends NamedRecordMigrationStrategy {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build(JdbcDriverMigrator.class);

    /**
     * File-name patterns keyed by exact driver name; only records whose name equals a key get the
     * fallback search. Matching uses matches(), so the whole name must fit:
     * "mysql-connector-j-8.0.33.jar" fits the MySQL pattern, but a renamed "x.jar.migrated" fits
     * none, because each pattern must end in "jar".
     */
    static final Map<String, Pattern> JAR_MATCHERS = Map.of(
        "MariaDB", Pattern.compile("mariadb-java-client[\\w.-]*.jar"),
        "MySQL", Pattern.compile("mysql-connector(-java)?[\\w.-]*.jar"),
        "Oracle Database", Pattern.compile("ojdbc[\\w.-]*.jar"),
        "PostgreSQL", Pattern.compile("postgresql[\\w.-]*.jar"),
        "Microsoft SQLServer", Pattern.compile("(mssql-jdbc|sqljdbc)[\\w.-]*.jar")
    );

    /**
     * The JarFile column is ignored here because encodeResource attaches the jar contents
     * themselves as resource data.
     */
    JdbcDriverMigrator() {
        super(
            JDBCDriverRecord.META,
            JdbcDriverResource.RESOURCE_TYPE,
            DefaultRecordEncodingDelegate.newBuilder()
                .withCustomFieldName(JDBCDriverRecord.DBType, "type")
                .withCustomFieldName(JDBCDriverRecord.URLFormat, "urlFormat")
                .withCustomFieldName(JDBCDriverRecord.URLInstructions, "urlInstructions")
                .ignoreField(JDBCDriverRecord.JarFile)
                .build());
    }

    @Override
    protected void encodeResource(RecordEncodingContext context, ResourceBuilder builder) {
        // The parent encodes the record's fields first; the steps below only add data entries to
        // the same builder.
        super.encodeResource(context, builder);

        Path userLibJdbc;
        try {
            userLibJdbc = context.getMigrationContext().getSystemManager()
                .getUserLibDir()
                .getCanonicalFile()
                .toPath()
                .resolve("jdbc");
        } catch (IOException ex) {
            context.getMigrationContext()
                .getLog()
                .strategyError("Cannot migrate JDBC drivers, 'user-lib/jdbc' not accessible", ex);
            // Returning here leaves the resource with its encoded fields but no jar data.
            return;
        }


        PersistentRecord persistentRecord = context.getPersistentRecord();
        var driverName = persistentRecord.getString(JDBCDriverRecord.Name);
        var className = persistentRecord.getString(JDBCDriverRecord.Classname);
        // jar files are generally separated by semicolons, though a single jar or empty string can technically be here
        var jarFiles = persistentRecord.getString(JDBCDriverRecord.JarFile);
        // Each non-blank, semicolon-separated entry is resolved against user-lib/jdbc, so
        // "a.jar;b.jar" gives two paths. A missing entry falls back to a search, which can run
        // once per missing entry.
        if (StringUtils.isNotBlank(jarFiles)) {
            Arrays.stream(jarFiles.split(";"))
                .filter(StringUtils::isNotBlank)
                .map(userLibJdbc::resolve)
                .forEach(file -> {
                    if (Files.exists(file)) {
                        copyJar(driverName, file, builder);
                    } else if (JAR_MATCHERS.containsKey(driverName)) {
                        findJarFile(driverName, className, userLibJdbc, builder);
                    }
                });
        } else if (JAR_MATCHERS.containsKey(driverName)) {
            findJarFile(driverName, className, userLibJdbc, builder);
        }
    }

    /**
     * The search needs an existing directory and a known driver name. It walks all subfolders and
     * copies only the first regular file that matches both the name pattern and the class check.
     */
    private void findJarFile(String driverName, String className, Path userLibJdbc, ResourceBuilder builder) {
        LOGGER.debugf("A JDBC jar was not found for the %s driver. Attempting to locate jar file..", driverName);
        if (Files.isDirectory(userLibJdbc)) {
            try (Stream<Path> files = Files.walk(userLibJdbc)) {
                files.filter(Files::isRegularFile)
                    .filter(path -> JAR_MATCHERS.get(driverName).matcher(path.getFileName().toString()).matches())
                    .filter(jarFile -> jarContains(className, jarFile))
                    .findFirst()
                    .ifPresent(jarFile -> copyJar(driverName, jarFile, builder));
            } catch (IOException e) {
                LOGGER.errorf("Error attempting to find matching JDBC jar for driver '%s'", driverName, e);
            }
        }
    }

    /**
     * The jar is stored under its bare file name, then renamed in place so the file is not picked
     * up again. If reading fails, the file is neither attached nor renamed.
     */
    private static void copyJar(String driverName, Path jarFile, ResourceBuilder builder) {
        try {
            LOGGER.debugf("Migrating JDBC jar '%s' for driver '%s''", jarFile.getFileName(), driverName);
            builder.putData(jarFile.getFileName().toString(), ImmutableBytes.fromFile(jarFile));
            Files.move(jarFile, jarFile.resolveSibling(jarFile.getFileName() + ".migrated"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.errorf("Error reading JDBC jar file '%s'", jarFile.getFileName(), ex);
        }
    }

    private static boolean jarContains(
        @Nullable String className,
        Path jarFile
    ) {
        // With no class name to check, no jar is accepted, so the fallback search never copies
        // anything for such records.
        if (className == null || className.isBlank()) {
            return false;
        }

        // use the className field on the JDBCDriverRecord to confirm the matched jar actually provides the driver class
        try (var theJar = new JarFile(jarFile.toFile(), false)) {
            LOGGER.tracef("Checking jar file '%s' for class '%s'", jarFile, className);
            // A class name such as "org.postgresql.Driver" becomes the entry
            // "org/postgresql/Driver.class". The jar is opened without signature verification, and
            // any read error counts as not found.
            boolean found = theJar.getJarEntry(className.replace(".", "/") + ".class") != null;
            LOGGER.tracef("Class '%s' was %s found in jar file '%s'. It will not be used", className, (found ? "" : " not"), jarFile);
            return found;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public @NonNull String getStrategyName() {
        return "JDBC Driver Migrator";
    }

}
