/*
 * Inserts DncEntity rows and reads the dnc table back in two shapes: a Flow of full rows that Room
 * re-runs whenever dnc changes, and a one-shot list holding only the value column. Writes run
 * inside a transaction on a writable connection. Reads use a read-only connection without a
 * transaction.
 */
package com.evtalio.app.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps DncEntity to the dnc table and back, in the same style as LeadDao_Impl.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class DncDao_Impl(
  __db: RoomDatabase,
) : DncDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call, so its SQL column list and the bind
   * positions 1 to 4 must stay in step.
   */
  private val __insertAdapterOfDncEntity: EntityInsertAdapter<DncEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDncEntity = object : EntityInsertAdapter<DncEntity>() {
      // nullif turns an id of 0 into NULL, so a new entity never stores a literal 0 key. A row
      // that breaks a key or uniqueness constraint is skipped without error, and insert still
      // returns normally.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `dnc` (`id`,`value`,`reason`,`addedAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DncEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.value)
        val _tmpReason: String? = entity.reason
        // reason is the only nullable column here, so it alone needs an explicit bindNull.
        if (_tmpReason == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpReason)
        }
        statement.bindLong(4, entity.addedAt)
      }
    }
  }

  public override suspend fun insert(row: DncEntity): Unit = performSuspending(__db, false, true) {
      _connection ->
    __insertAdapterOfDncEntity.insert(_connection, row)
  }

  public override fun observeAll(): Flow<List<DncEntity>> {
    val _sql: String = "SELECT * FROM dnc ORDER BY addedAt DESC"
    // The table array tells Room which table's changes re-run this query. Rows come newest first
    // by addedAt.
    return createFlow(__db, false, arrayOf("dnc")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<DncEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DncEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          val _tmpReason: String?
          if (_stmt.isNull(_columnIndexOfReason)) {
            _tmpReason = null
          } else {
            _tmpReason = _stmt.getText(_columnIndexOfReason)
          }
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = DncEntity(_tmpId,_tmpValue,_tmpReason,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun allValues(): List<String> {
    val _sql: String = "SELECT value FROM dnc"
    // The single selected column is read at index 0. The result is an empty list when the table
    // has no rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters are needed because every field maps directly to an SQLite integer or text
     * value.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
