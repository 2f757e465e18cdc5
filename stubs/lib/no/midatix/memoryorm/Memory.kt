/*
 * Stand-in for the maker's own object store, which no registry serves: a small ORM over Android's
 * SQLite.
 */
package no.midatix.memoryorm

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.lang.reflect.Modifier

/**
 * Each class has a table named after its simple name, with one row per stored object:
 * an `id` column (the object's `id` field, when it has one) and a `json` column holding the whole
 * object as Gson writes it. Rows come back in the order they were stored.
 */
class Memory(context: Context?) {

    private val context: Context = context!!.applicationContext

    /**
     * Creates the database file if it does not exist yet. Tables are made when first used.
     */
    fun createDatabase() {
        open { }
    }

    fun deleteDatabase() {
        synchronized(LOCK) { context.deleteDatabase(NAME) }
    }

    fun save(item: Any) {
        open { db -> insert(db, item) }
    }

    fun save(items: List<*>) {
        open { db -> items.filterNotNull().forEach { insert(db, it) } }
    }

    /**
     * Replaces the rows whose id is the object's id, or stores it as a new row when there is none
     * (or the object has no id).
     */
    fun saveOrUpdate(item: Any) {
        open { db ->
            val id = idOf(item)
            val table = table(db, item.javaClass.simpleName)
            if (id == null || db.update(table, values(item, id), "id = ?", arrayOf(id)) == 0) {
                insert(db, item)
            }
        }
    }

    /**
     * Deletes the rows of the table that match where, an SQL condition used as given (null
     * deletes every row).
     */
    fun emptyTable(tableName: String, where: String?) {
        open { db -> db.delete(table(db, tableName), where, null) }
    }

    /**
     * The first stored object of the class, or null when none is stored (the result is typed as
     * the caller's class, as a platform type would be).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> fetchFirst(type: Class<T>): T = fetch(type, "1").firstOrNull() as T

    /**
     * Every stored object of the class, or null when none is stored.
     */
    fun <T> fetchAll(type: Class<T>): List<T>? = fetch(type, null).ifEmpty { null }

    private fun <T> fetch(type: Class<T>, limit: String?): List<T> = open { db ->
        db.query(table(db, type.simpleName), arrayOf("json"), null, null, null, null, "rowid", limit).use { cursor ->
            val result = ArrayList<T>()
            while (cursor.moveToNext()) {
                result.add(GSON.fromJson(cursor.getString(0), type))
            }
            result
        }
    }

    private fun insert(db: SQLiteDatabase, item: Any) {
        db.insertOrThrow(table(db, item.javaClass.simpleName), null, values(item, idOf(item)))
    }

    private fun values(item: Any, id: String?) = ContentValues().apply {
        put("id", id)
        put("json", GSON.toJson(item))
    }

    /**
     * The value of the object's instance field named id, from its class or a superclass.
     */
    private fun idOf(item: Any): String? {
        var type: Class<*>? = item.javaClass
        while (type != null) {
            val field = type.declaredFields.firstOrNull { it.name == "id" && !Modifier.isStatic(it.modifiers) }
            if (field != null) {
                field.isAccessible = true
                return field.get(item)?.toString()
            }
            type = type.superclass
        }
        return null
    }

    /**
     * Makes the table if needed and returns its name quoted for SQL.
     */
    private fun table(db: SQLiteDatabase, name: String): String {
        val quoted = "\"" + name.replace("\"", "\"\"") + "\""
        db.execSQL("CREATE TABLE IF NOT EXISTS $quoted (id TEXT, json TEXT NOT NULL)")
        return quoted
    }

    /**
     * Opens the database for one operation, one operation at a time, as one transaction.
     */
    private fun <R> open(block: (SQLiteDatabase) -> R): R = synchronized(LOCK) {
        context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null).use { db ->
            db.beginTransaction()
            try {
                block(db).also { db.setTransactionSuccessful() }
            } finally {
                db.endTransaction()
            }
        }
    }

    private companion object {
        const val NAME = "memory.db"
        val LOCK = Any()
        val GSON: Gson = GsonBuilder().serializeNulls().create()
    }
}
