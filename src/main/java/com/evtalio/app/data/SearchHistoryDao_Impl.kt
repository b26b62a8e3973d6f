/*
 * Keeps one summary row per search key in search_history and a set of fingerprint strings per key
 * in lead_fingerprints. Both tables are written through insert adapters and read back by key with
 * one-shot queries. The two writes are separate transactions, so a caller that needs both tables
 * updated must call saveHistory and addFingerprints separately. If the second call fails, the
 * first stays committed.
 */
package com.evtalio.app.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Maps SearchHistoryEntity to search_history and FingerprintEntity to lead_fingerprints, in the
 * same style as LeadDao_Impl.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SearchHistoryDao_Impl(
  __db: RoomDatabase,
) : SearchHistoryDao {
  private val __db: RoomDatabase

  /**
   * Binds searchKey directly with no nullif, since the caller always supplies the key text.
   */
  private val __insertAdapterOfSearchHistoryEntity: EntityInsertAdapter<SearchHistoryEntity>

  private val __insertAdapterOfFingerprintEntity: EntityInsertAdapter<FingerprintEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfSearchHistoryEntity = object : EntityInsertAdapter<SearchHistoryEntity>() {
      // OR REPLACE swaps in the whole row on a key conflict, so the caller must pass final values.
      // To go from runs 3 to runs 4, it reads history(key) and then saves runs 4, because nothing
      // is incremented here.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `search_history` (`searchKey`,`runs`,`lastRunAt`,`lastNewCount`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SearchHistoryEntity) {
        statement.bindText(1, entity.searchKey)
        statement.bindLong(2, entity.runs.toLong())
        statement.bindLong(3, entity.lastRunAt)
        statement.bindLong(4, entity.lastNewCount.toLong())
      }
    }
    this.__insertAdapterOfFingerprintEntity = object : EntityInsertAdapter<FingerprintEntity>() {
      // OR IGNORE skips any fingerprint row that collides with a key or uniqueness constraint,
      // leaving the stored row untouched and raising no error. An id of 0 becomes NULL through
      // nullif.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `lead_fingerprints` (`id`,`searchKey`,`fingerprint`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FingerprintEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.searchKey)
        statement.bindText(3, entity.fingerprint)
        statement.bindLong(4, entity.createdAt)
      }
    }
  }

  public override suspend fun saveHistory(row: SearchHistoryEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfSearchHistoryEntity.insert(_connection, row)
  }

  /**
   * The whole list is inserted in one transaction, so an exception partway writes none of it. An
   * empty list writes nothing.
   */
  public override suspend fun addFingerprints(rows: List<FingerprintEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFingerprintEntity.insert(_connection, rows)
  }

  /**
   * Returns null when this key has never been saved.
   */
  public override suspend fun history(key: String): SearchHistoryEntity? {
    val _sql: String = "SELECT * FROM search_history WHERE searchKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfSearchKey: Int = getColumnIndexOrThrow(_stmt, "searchKey")
        val _columnIndexOfRuns: Int = getColumnIndexOrThrow(_stmt, "runs")
        val _columnIndexOfLastRunAt: Int = getColumnIndexOrThrow(_stmt, "lastRunAt")
        val _columnIndexOfLastNewCount: Int = getColumnIndexOrThrow(_stmt, "lastNewCount")
        val _result: SearchHistoryEntity?
        if (_stmt.step()) {
          val _tmpSearchKey: String
          _tmpSearchKey = _stmt.getText(_columnIndexOfSearchKey)
          val _tmpRuns: Int
          _tmpRuns = _stmt.getLong(_columnIndexOfRuns).toInt()
          val _tmpLastRunAt: Long
          _tmpLastRunAt = _stmt.getLong(_columnIndexOfLastRunAt)
          val _tmpLastNewCount: Int
          _tmpLastNewCount = _stmt.getLong(_columnIndexOfLastNewCount).toInt()
          _result = SearchHistoryEntity(_tmpSearchKey,_tmpRuns,_tmpLastRunAt,_tmpLastNewCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fingerprints(key: String): List<String> {
    // Returns every fingerprint stored for the key, in no guaranteed order. The result is an empty
    // list when none exist.
    val _sql: String = "SELECT fingerprint FROM lead_fingerprints WHERE searchKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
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
     * No converters are needed because every field is plain integer or text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
