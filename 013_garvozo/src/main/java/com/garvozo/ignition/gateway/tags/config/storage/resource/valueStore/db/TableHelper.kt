/*
 * Manages one table in a database run by a DBManager: it starts and stops the database, checks
 * whether the table exists in sqlite_master, creates the table from SQL that a subclass supplies,
 * and runs work inside transactions. Every query goes through useConnection. That method either
 * reuses one cached connection under a lock on that connection, or opens a fresh connection and
 * closes it afterwards. commitLogic sets auto-commit for each call, commits after manual-commit
 * work, and rolls back and rethrows on failure.
 */
package com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.db

import com.garvozo.ignition.common.util.LogUtil
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.gateway.localdb.DBManager
import org.apache.log4j.Level
import java.sql.Connection
import java.sql.Statement
import java.util.concurrent.atomic.AtomicReference

abstract class TableHelper(
    val tableName: String,
    val dbManager: DBManager,
    val logger: LoggerEx,
    private val cacheConnection: Boolean
) {
    /**
     * Used only when cacheConnection is true. stopDb closes and clears it, so the next use opens a
     * new connection.
     */
    private val cachedConnection: AtomicReference<Connection?> = AtomicReference()

    fun startDb(): Result<Unit> = if (dbManager.isRunning) {
        Result.success(Unit)
    } else {
        // start
        runCatching {
            dbManager.startup()
            if (dbManager.isRunning) {
                // good work
            } else {
                error("DB started but not running")
            }
        }
    }

    fun stopDb(): Result<Unit> = if (!dbManager.isRunning) {
        Result.success(Unit)
    } else {
        runCatching {
            dbManager.shutdown(false)
            cachedConnection.getAndSet(null)?.close()

            if (!dbManager.isRunning) {
                // good work
            } else {
                error("DB stopped but still running")
            }
        }
    }

    fun tableExists(): Result<Boolean> = runCatching {
        useStatement { stmt ->
            stmt.executeQuery(Companion.tableExists(tableName)).use { res ->
                if (res == null) {
                    false
                } else {
                    res.next()
                    // count(*) returns a single row, so a value of 1 means the table is present.
                    res.getInt(1) == 1
                }
            }
        }
    }

    fun createTables(): Result<Boolean> = runCatching {
        useStatement { stmt ->
            stmt.execute(getCreateTables())
            true
        }
    }

    //region Transactions
    fun withTransaction(tx: (TransactionContext) -> Unit): Result<Boolean> = runCatching {
        // With auto-commit off, all work done in tx commits once at the end, or rolls back as a
        // whole if tx throws.
        useConnection(false) { conn ->
            // every transaction handed out here runs on the same connection
            tx(object : TransactionContext {
                override fun <T> get(): Transaction<T> = Transaction { action -> action(conn) }
            })
            true
        }
    }

    fun interface Transaction<T> {
        fun useConnection(action: (Connection) -> T): T
    }

    interface TransactionContext {
        fun <T> get(): Transaction<T>
    }
    //endregion

    //region Helpers
    protected fun <T> singleTransaction(): Transaction<T> = Transaction { action -> useConnection(false, action) }

    /**
     * Statements run with auto-commit on, so each one commits by itself.
     */
    protected fun <T> useStatement(action: (Statement) -> T): T = useConnection(true) { connection ->
        connection.createStatement().use { stmt -> action(stmt) }
    }

    protected fun <T> useConnection(autoCommit: Boolean, action: (Connection) -> T): T = if (cacheConnection) {
        // The lock on the shared connection stops two threads from mixing their auto-commit
        // settings and transactions.
        connection.let { conn -> synchronized(conn) { conn.commitLogic(autoCommit, action) } }
    } else {
        // A connection that is not cached is closed after each call.
        connection.use { conn -> conn.commitLogic(autoCommit, action) }
    }

    abstract fun getCreateTables(): String
    //endregion

    //region Private
    @get:Synchronized
    private val connection: Connection
        get() {
            val conn = if (cacheConnection) {
                // The getter is synchronized, so two threads cannot both see null and each create
                // a connection.
                if (cachedConnection.get() == null) {
                    cachedConnection.set(dbManager.dataSource.connection)
                }
                cachedConnection.get()
            } else {
                dbManager.dataSource.connection
            }
            return conn ?: error("${this::class.simpleName} not ready.")
        }

    private fun <T> Connection.commitLogic(autoCommit: Boolean, action: (Connection) -> T): T {
        setAutoCommit(autoCommit)

        return try {
            action(this).also { if (!autoCommit) commit() }
        } catch (ex: Exception) {
            LogUtil.logOncePerMinute(logger, Level.ERROR, "Database error.", ex)
            if (!autoCommit) rollback()
            // Rethrowing lets the runCatching wrappers return the error as Result.failure.
            throw ex
        }
    }
    //endregion

    companion object {
        /**
         * Single quotes are doubled, so the name o'k becomes 'o''k' inside the SQL literal.
         */
        fun tableExists(tableName: String) =
            "select count(*) from sqlite_master where type='table' and name='${tableName.replace("'", "''")}'"
    }
}
