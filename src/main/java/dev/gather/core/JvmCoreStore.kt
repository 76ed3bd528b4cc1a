/*
 * Keeps the app's local data in one SQLite file. `open` connects, sets the busy timeout and
 * journal mode, and creates any missing tables before the store exists. Every read and write goes
 * through the synchronized `query` and `update`, whose `guard` turns SQL failures into
 * `CoreException.Store`. The key-value, credential, group-state, check-in and outbox helpers build
 * on those two methods. Records are stored as bytes produced by the FFI converter extensions at
 * the end of the file.
 */
package dev.gather.core

import java.nio.ByteBuffer
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException

// NativeStore on SQLite through org.xerial sqlite-jdbc. Stand-in for SQLCipher: no served package
// encrypts SQLite at rest on the JVM, so the key is accepted and the file is plain SQLite.
// WAL and a busy timeout let several handles share one file; each handle serialises its calls.
internal class StoreCore private constructor(private val db: Connection) {
    init {
        // Engines keep the store they were opened with, so the connection closes only once
        // nothing holds this store any more.
        val connection = db
        // The cleanup lambda captures only the local `connection`, never `this`; a reference to
        // the store inside it would keep the store reachable, and the Cleaner would never run. Any
        // failure while closing is swallowed by `runCatching`.
        CLOSER.register(this) { runCatching { connection.close() } }
    }

    companion object {
        private val CLOSER = java.lang.ref.Cleaner.create()

        fun open(path: String, @Suppress("UNUSED_PARAMETER") key: ByteArray): StoreCore = try {
            // The driver is used directly: DriverManager only hands out drivers of the caller's class loader.
            val db = org.sqlite.JDBC().connect("jdbc:sqlite:$path", java.util.Properties())
            db.createStatement().use { st ->
                st.execute("PRAGMA busy_timeout = 5000")
                if (path != ":memory:") st.execute("PRAGMA journal_mode = WAL")
                // Every statement is `IF NOT EXISTS`, so reopening an existing file leaves its
                // tables and rows as they are. A table that already exists with different columns
                // is not altered.
                for (sql in SCHEMA) st.execute(sql)
            }
            StoreCore(db)
        } catch (e: SQLException) {
            throw CoreException.Store("本地数据库无法打开：${e.message}")
        }

        /**
         * The composite primary keys make `INSERT OR REPLACE` overwrite one row per (activity,
         * prover) and per (activity, user) pair rather than adding duplicates.
         */
        private val SCHEMA = listOf(
            "CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY, value BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS credentials (activity_id TEXT, prover BLOB, record BLOB, PRIMARY KEY (activity_id, prover))",
            "CREATE TABLE IF NOT EXISTS group_state (group_id BLOB PRIMARY KEY, state BLOB NOT NULL)",
            "CREATE TABLE IF NOT EXISTS checkins (activity_id TEXT, user_pk BLOB, record BLOB, PRIMARY KEY (activity_id, user_pk))",
            "CREATE TABLE IF NOT EXISTS outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, activity_id TEXT, payload BLOB, attempts INTEGER DEFAULT 0, done INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS connections (owner TEXT, counterpart TEXT, mine INTEGER, peer_pk BLOB, record BLOB, PRIMARY KEY (owner, counterpart, mine))",
            "CREATE TABLE IF NOT EXISTS connection_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, owner TEXT, peer TEXT, ciphertext BLOB, created_at INTEGER, attempts INTEGER DEFAULT 0, sent INTEGER DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS discussion_state (key TEXT PRIMARY KEY, value BLOB NOT NULL)",
        )
    }

    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> = guard {
        // Arguments are bound in order to 1-based placeholders, and the row mapper runs once per
        // result row. A query that matches nothing returns an empty list.
        db.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }
    }

    // Runs one statement; returns the new row id for inserts into AUTOINCREMENT tables, else the change count.
    @Synchronized
    fun update(sql: String, vararg args: Any?): Long = guard {
        db.prepareStatement(sql).use { st ->
            args.forEachIndexed { i, a -> st.setObject(i + 1, a) }
            val changed = st.executeUpdate()
            // The row id is chosen only when the SQL text starts exactly with one of these
            // prefixes. For example, `outboxEnqueue` returns the new id, such as 7, while `kvPut`
            // returns its change count of 1. `last_insert_rowid()` is read on the same connection
            // inside this synchronized call, so no other call on this store can insert in between.
            if (sql.startsWith("INSERT INTO outbox") || sql.startsWith("INSERT INTO connection_outbox")) {
                db.createStatement().use { it.executeQuery("SELECT last_insert_rowid()").use { rs -> rs.next(); rs.getLong(1) } }
            } else {
                changed.toLong()
            }
        }
    }

    /**
     * Only `SQLException` is converted; any other exception, including one thrown by a row mapper,
     * passes through unchanged.
     */
    private inline fun <T> guard(block: () -> T): T = try {
        block()
    } catch (e: SQLException) {
        throw CoreException.Store("本地数据库错误：${e.message}")
    }

    fun kvGet(key: String): ByteArray? = query("SELECT value FROM kv WHERE key = ?", key) { it.getBytes(1) }.firstOrNull()

    fun kvPut(key: String, value: ByteArray) {
        update("INSERT OR REPLACE INTO kv (key, value) VALUES (?, ?)", key, value)
    }

    fun kvDelete(key: String) {
        update("DELETE FROM kv WHERE key = ?", key)
    }

    /**
     * A missing key reads as 0. The value is read as 8 big-endian bytes, matching `kvPutLong`, and
     * a stored value shorter than 8 bytes throws.
     */
    fun kvLong(key: String): Long = kvGet(key)?.let { ByteBuffer.wrap(it).long } ?: 0L

    fun kvPutLong(key: String, value: Long) = kvPut(key, ByteBuffer.allocate(8).putLong(value).array())

    fun saveCredential(activityId: String, c: CredentialRecord) {
        update("INSERT OR REPLACE INTO credentials (activity_id, prover, record) VALUES (?, ?, ?)", activityId, c.proverPublicKey, FfiConverterTypeCredentialRecord.toBytes(c))
    }

    fun loadCredentials(activityId: String): List<CredentialRecord> =
        query("SELECT record FROM credentials WHERE activity_id = ? ORDER BY rowid", activityId) { FfiConverterTypeCredentialRecord.fromBytes(it.getBytes(1)) }

    fun saveGroupState(groupId: ByteArray, state: ByteArray) {
        update("INSERT OR REPLACE INTO group_state (group_id, state) VALUES (?, ?)", groupId, state)
    }

    fun loadGroupState(groupId: ByteArray): ByteArray? =
        query("SELECT state FROM group_state WHERE group_id = ?", groupId) { it.getBytes(1) }.firstOrNull()

    // Returns true if the record was inserted or changed.
    fun saveCheckin(c: CheckInRecord): Boolean {
        val bytes = FfiConverterTypeCheckInRecord.toBytes(c)
        val old = query("SELECT record FROM checkins WHERE activity_id = ? AND user_pk = ?", c.activityId, c.userPublicKey) { it.getBytes(1) }.firstOrNull()
        // Records are compared by their serialized bytes, so saving the same record twice returns
        // true and then false, with no second write.
        if (old != null && old.contentEquals(bytes)) return false
        update("INSERT OR REPLACE INTO checkins (activity_id, user_pk, record) VALUES (?, ?, ?)", c.activityId, c.userPublicKey, bytes)
        return true
    }

    fun loadCheckins(activityId: String): List<CheckInRecord> =
        query("SELECT record FROM checkins WHERE activity_id = ? ORDER BY rowid", activityId) { FfiConverterTypeCheckInRecord.fromBytes(it.getBytes(1)) }

    fun outboxEnqueue(kind: String, activityId: String, payload: ByteArray): Long =
        update("INSERT INTO outbox (kind, activity_id, payload) VALUES (?, ?, ?)", kind, activityId, payload)

    fun outboxList(activityId: String): List<OutboxOpRecord> =
        query("SELECT id, kind, activity_id, payload, attempts FROM outbox WHERE done = 0 AND activity_id = ? ORDER BY id", activityId) {
            OutboxOpRecord(it.getLong(1), it.getString(2), it.getString(3), it.getBytes(4), it.getLong(5))
        }

    fun outboxMarkDone(id: Long) {
        update("UPDATE outbox SET done = 1 WHERE id = ?", id)
    }

    // DiscussionEngine and MLS persistence.
    fun clearDiscussionState() {
        // This empties both discussion state and every stored group state; all other tables are
        // left as they are.
        update("DELETE FROM discussion_state")
        update("DELETE FROM group_state")
    }
}

// Records kept in the store use their FFI serialization.
internal fun <T> FfiConverterRustBuffer<T>.toBytes(value: T): ByteArray {
    val buf = ByteBuffer.allocate(allocationSize(value).toInt())
    write(value, buf)
    // `allocationSize` can exceed what `write` actually uses, so the array is cut at the write
    // position. For example, 64 bytes allocated with 40 written gives a 40-byte result.
    return buf.array().copyOf(buf.position())
}

internal fun <T> FfiConverterRustBuffer<T>.fromBytes(bytes: ByteArray): T = read(ByteBuffer.wrap(bytes))
