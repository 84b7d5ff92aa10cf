/*
 * Checks that deleting the stored values of provider line_1 keeps those of provider line21 in a
 * SQLite value store file under a temporary directory. The test creates the tables and inserts one
 * Int4 value of 5 for each provider's Speed tag. It then deletes the first provider and queries
 * every row back.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.common.model.values.BasicQualifiedValue
import com.garvozo.ignition.common.sqltags.model.types.DataType
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.DBManager
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagValueStore.TagValue
import java.lang.reflect.Proxy
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.sqlite.SQLiteDataSource

class DbTagValueStoreTableHelperTest {

    @Test
    fun deletingAProviderKeepsTheStoredValuesOfAnotherProvider(@TempDir dir: Path) {
        val dataSource = SQLiteDataSource().apply { url = "jdbc:sqlite:${dir.resolve("valueStore.idb")}" }
        // A dynamic DBManager that returns the SQLite data source for getDataSource and true for
        // any other call.
        val dbManager = Proxy.newProxyInstance(DBManager::class.java.classLoader, arrayOf(DBManager::class.java)) { _, method, _ ->
            if (method.name == "getDataSource") dataSource else true
        } as DBManager
        val helper = DbTagValueStoreTableHelper(dbManager, LoggerEx.newBuilder().build("test"), false)
        // getOrThrow unwraps each step, so a failing step fails the test at that point.
        helper.createTables().getOrThrow()
        // The names differ only where line_1 has an underscore, which in a SQL LIKE pattern
        // matches any one character; line21 shows whether the delete removes only the exact
        // provider.
        helper.insertTagValues(listOf("line_1", "line21").map {
            TagValue(TagPathParser.parse("[$it]Speed"), DataType.Int4, BasicQualifiedValue(5))
        }).getOrThrow()

        helper.deleteProviderValues("line_1").getOrThrow()

        assertEquals(listOf("line21"), helper.queryAll().getOrThrow().map { it.provider })
    }
}
