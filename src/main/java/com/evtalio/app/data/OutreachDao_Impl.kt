/*
 * Stores OutreachEntity rows and moves them between text statuses. Rows are inserted as a batch,
 * read by id, by lead key or as the 'scheduled' queue, and then changed by setSlot, markSent,
 * markAttempt, setCopy or cancelScheduled. In this class the statuses 'scheduled', 'sent' and
 * 'failed' exist only as SQL literals, so renaming one means editing every query that filters on
 * it. activeKeys counts every row that is not 'failed', and cancelScheduled moves rows to
 * 'failed', so cancelled leads leave the active set. observeAll is a live view; every other method
 * is a one-shot read or write.
 */
package com.evtalio.app.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Maps OutreachEntity to the outreach table and back, in the same style as LeadDao_Impl. aiTailor
 * is stored as INTEGER 0/1.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OutreachDao_Impl(
  __db: RoomDatabase,
) : OutreachDao {
  private val __db: RoomDatabase

  /**
   * Single adapter shared by every insertAll call. The 13 columns in its SQL and the bind
   * positions 1 to 13 must stay in the same order.
   */
  private val __insertAdapterOfOutreachEntity: EntityInsertAdapter<OutreachEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfOutreachEntity = object : EntityInsertAdapter<OutreachEntity>() {
      // OR REPLACE: a lead's earlier failed or cancelled row gives way to its new row on the
      // unique leadSourceId index; active rows never reach here (see OutreachRepository.eligible).
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outreach` (`id`,`leadSourceId`,`leadName`,`toEmail`,`status`,`scheduledAt`,`sentAt`,`attempts`,`lastError`,`createdAt`,`subject`,`body`,`aiTailor`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutreachEntity) {
        // An id of 0 becomes NULL through nullif in the query, so new rows do not insert a literal
        // 0 key. Any nonzero id is inserted as given and may replace an existing row.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.leadSourceId)
        statement.bindText(3, entity.leadName)
        statement.bindText(4, entity.toEmail)
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.scheduledAt)
        // sentAt and lastError are the nullable columns. Each gets bindNull when absent, so a row
        // not yet sent stores NULL rather than 0.
        val _tmpSentAt: Long? = entity.sentAt
        if (_tmpSentAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSentAt)
        }
        // attempts is widened from Int to Long for binding. Every reader narrows it back with
        // toInt.
        statement.bindLong(8, entity.attempts.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
        statement.bindLong(10, entity.createdAt)
        statement.bindText(11, entity.subject)
        statement.bindText(12, entity.body)
        // true is stored as 1 and false as 0. The readers below treat any nonzero value as true.
        val _tmp: Int = if (entity.aiTailor) 1 else 0
        statement.bindLong(13, _tmp.toLong())
      }
    }
  }

  /**
   * The whole list is written inside one transaction, so an exception partway leaves none of it.
   * An empty list writes nothing.
   */
  public override suspend fun insertAll(rows: List<OutreachEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfOutreachEntity.insert(_connection, rows)
  }

  public override fun observeAll(): Flow<List<OutreachEntity>> {
    val _sql: String = "SELECT * FROM outreach ORDER BY scheduledAt ASC"
    // Re-run whenever the outreach table changes. It orders by scheduledAt only, so rows sharing a
    // slot have no fixed relative order, unlike scheduled().
    return createFlow(__db, false, arrayOf("outreach")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadSourceId: Int = getColumnIndexOrThrow(_stmt, "leadSourceId")
        val _columnIndexOfLeadName: Int = getColumnIndexOrThrow(_stmt, "leadName")
        val _columnIndexOfToEmail: Int = getColumnIndexOrThrow(_stmt, "toEmail")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfAiTailor: Int = getColumnIndexOrThrow(_stmt, "aiTailor")
        val _result: MutableList<OutreachEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutreachEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLeadSourceId: String
          _tmpLeadSourceId = _stmt.getText(_columnIndexOfLeadSourceId)
          val _tmpLeadName: String
          _tmpLeadName = _stmt.getText(_columnIndexOfLeadName)
          val _tmpToEmail: String
          _tmpToEmail = _stmt.getText(_columnIndexOfToEmail)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpAiTailor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAiTailor).toInt()
          // Any nonzero stored value reads as true, so both 1 and 2 become true.
          _tmpAiTailor = _tmp != 0
          _item = OutreachEntity(_tmpId,_tmpLeadSourceId,_tmpLeadName,_tmpToEmail,_tmpStatus,_tmpScheduledAt,_tmpSentAt,_tmpAttempts,_tmpLastError,_tmpCreatedAt,_tmpSubject,_tmpBody,_tmpAiTailor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun scheduled(): List<OutreachEntity> {
    // Only 'scheduled' rows are returned. id breaks ties, so two rows both at scheduledAt 5000
    // with ids 9 and 4 come back as 4, then 9, on every call.
    val _sql: String = "SELECT * FROM outreach WHERE status = 'scheduled' ORDER BY scheduledAt ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query. The lookup throws if the table
        // lacks any of the 13 columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadSourceId: Int = getColumnIndexOrThrow(_stmt, "leadSourceId")
        val _columnIndexOfLeadName: Int = getColumnIndexOrThrow(_stmt, "leadName")
        val _columnIndexOfToEmail: Int = getColumnIndexOrThrow(_stmt, "toEmail")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfAiTailor: Int = getColumnIndexOrThrow(_stmt, "aiTailor")
        val _result: MutableList<OutreachEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutreachEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLeadSourceId: String
          _tmpLeadSourceId = _stmt.getText(_columnIndexOfLeadSourceId)
          val _tmpLeadName: String
          _tmpLeadName = _stmt.getText(_columnIndexOfLeadName)
          val _tmpToEmail: String
          _tmpToEmail = _stmt.getText(_columnIndexOfToEmail)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpAiTailor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAiTailor).toInt()
          _tmpAiTailor = _tmp != 0
          _item = OutreachEntity(_tmpId,_tmpLeadSourceId,_tmpLeadName,_tmpToEmail,_tmpStatus,_tmpScheduledAt,_tmpSentAt,_tmpAttempts,_tmpLastError,_tmpCreatedAt,_tmpSubject,_tmpBody,_tmpAiTailor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeKeys(): List<String> {
    // Any status other than 'failed' counts, so both 'scheduled' and 'sent' rows are included.
    // Rows with an empty leadSourceId are left out. For example, lead A scheduled, lead B failed
    // and a row keyed '' give ["A"].
    val _sql: String = "SELECT leadSourceId FROM outreach WHERE status != 'failed' AND leadSourceId != ''"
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

  /**
   * Returns null when no row has this id.
   */
  public override suspend fun get(id: Long): OutreachEntity? {
    val _sql: String = "SELECT * FROM outreach WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadSourceId: Int = getColumnIndexOrThrow(_stmt, "leadSourceId")
        val _columnIndexOfLeadName: Int = getColumnIndexOrThrow(_stmt, "leadName")
        val _columnIndexOfToEmail: Int = getColumnIndexOrThrow(_stmt, "toEmail")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfAiTailor: Int = getColumnIndexOrThrow(_stmt, "aiTailor")
        val _result: OutreachEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLeadSourceId: String
          _tmpLeadSourceId = _stmt.getText(_columnIndexOfLeadSourceId)
          val _tmpLeadName: String
          _tmpLeadName = _stmt.getText(_columnIndexOfLeadName)
          val _tmpToEmail: String
          _tmpToEmail = _stmt.getText(_columnIndexOfToEmail)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpAiTailor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAiTailor).toInt()
          _tmpAiTailor = _tmp != 0
          _result = OutreachEntity(_tmpId,_tmpLeadSourceId,_tmpLeadName,_tmpToEmail,_tmpStatus,_tmpScheduledAt,_tmpSentAt,_tmpAttempts,_tmpLastError,_tmpCreatedAt,_tmpSubject,_tmpBody,_tmpAiTailor)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sentSince(since: Long): List<Long> {
    // The bound is inclusive: with since = 1000, a row sent at exactly 1000 is returned. Only the
    // timestamps come back, in no guaranteed order, and a 'sent' row with a NULL sentAt is left
    // out.
    val _sql: String = "SELECT sentAt FROM outreach WHERE status = 'sent' AND sentAt IS NOT NULL AND sentAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun byLead(key: String): OutreachEntity? {
    // When several rows share the key, the one with the highest id is returned. The result is null
    // when none match.
    val _sql: String = "SELECT * FROM outreach WHERE leadSourceId = ? ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The key is bound as text, so an empty key matches rows stored with ''.
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLeadSourceId: Int = getColumnIndexOrThrow(_stmt, "leadSourceId")
        val _columnIndexOfLeadName: Int = getColumnIndexOrThrow(_stmt, "leadName")
        val _columnIndexOfToEmail: Int = getColumnIndexOrThrow(_stmt, "toEmail")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfAiTailor: Int = getColumnIndexOrThrow(_stmt, "aiTailor")
        val _result: OutreachEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpLeadSourceId: String
          _tmpLeadSourceId = _stmt.getText(_columnIndexOfLeadSourceId)
          val _tmpLeadName: String
          _tmpLeadName = _stmt.getText(_columnIndexOfLeadName)
          val _tmpToEmail: String
          _tmpToEmail = _stmt.getText(_columnIndexOfToEmail)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpAiTailor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAiTailor).toInt()
          _tmpAiTailor = _tmp != 0
          _result = OutreachEntity(_tmpId,_tmpLeadSourceId,_tmpLeadName,_tmpToEmail,_tmpStatus,_tmpScheduledAt,_tmpSentAt,_tmpAttempts,_tmpLastError,_tmpCreatedAt,_tmpSubject,_tmpBody,_tmpAiTailor)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only scheduledAt and does not check status, so it also moves a sent or failed row. An
   * unknown id changes nothing, and nothing reports it.
   */
  public override suspend fun setSlot(id: Long, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE outreach SET scheduledAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markSent(id: Long, at: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE outreach SET status = 'sent', sentAt = ?, lastError = NULL WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, at)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun markAttempt(id: Long, attempts: Int, error: String?, status: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE outreach SET status = ?, attempts = ?, lastError = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, attempts.toLong())
      _argIndex = 3
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun cancelScheduled(): Int {
    // Cancels every scheduled row at once. Afterwards those rows are missing from both scheduled()
    // and activeKeys().
    val _sql: String = "UPDATE outreach SET status = 'failed', lastError = 'cancelled by user' WHERE status = 'scheduled'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Reads the change count of the last statement on this connection, so it must follow
        // step() within the same block. The result is 0 when nothing was scheduled.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setCopy(id: Long, subject: String, body: String): Int {
    // Edits only rows still 'scheduled' and resets aiTailor to 0. The method returns 1 when the
    // copy was applied, and 0 when the id is unknown or the row has already left 'scheduled'.
    val _sql: String = "UPDATE outreach SET subject = ?, body = ?, aiTailor = 0 WHERE id = ? AND status = 'scheduled'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, body)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converters are needed because aiTailor's Boolean is mapped to an integer inline in bind
     * and in every reader.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
