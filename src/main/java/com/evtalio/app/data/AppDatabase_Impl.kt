/*
 * Implements AppDatabase on SQLite at schema version 6. On a fresh database it creates the five
 * tables and their two unique indexes; after creation or migration it checks that each table's
 * columns, defaults and indexes match the entity definitions. It also hands out one lazily built
 * DAO per interface. Room drives the open delegate, calling createAllTables for a new file, or
 * onPreMigrate and the explicit migrations for an older one, and onOpen once the connection is
 * ready. The CREATE statements and the validation maps describe the same schema and must change
 * together.
 */
package com.evtalio.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Each DAO getter below returns the same instance for the life of this database object. Each DAO
 * is held in a Kotlin lazy, whose default mode is synchronized, so two threads asking at once
 * still get one object.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first call to leads(), with this database passed in so the DAO runs its queries
   * through it.
   */
  private val _leadDao: Lazy<LeadDao> = lazy {
    LeadDao_Impl(this)
  }

  private val _dncDao: Lazy<DncDao> = lazy {
    DncDao_Impl(this)
  }

  private val _searchHistoryDao: Lazy<SearchHistoryDao> = lazy {
    SearchHistoryDao_Impl(this)
  }

  private val _outreachDao: Lazy<OutreachDao> = lazy {
    OutreachDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "0b9d5af242ef0313f74927f9fe9631b9", "fce9b12262b3e8521d65f618bbb1a404") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each NOT NULL here corresponds to notNull true for the same column in onValidateSchema.
        // Only id is a key, so leads has no uniqueness on sourceId or any other column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `leads` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceId` TEXT NOT NULL, `name` TEXT NOT NULL, `niche` TEXT NOT NULL, `city` TEXT NOT NULL, `area` TEXT, `address` TEXT, `phone` TEXT, `email` TEXT, `website` TEXT, `websiteStatus` TEXT NOT NULL, `phoneSource` TEXT, `emailSource` TEXT, `pitch` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `verifiedAt` INTEGER, `origin` TEXT NOT NULL, `sourceUrl` TEXT, `foundVia` TEXT, `provider` TEXT, `alternates` TEXT, `otherPhones` TEXT, `otherEmails` TEXT, `facebook` TEXT, `instagram` TEXT, `linkedin` TEXT, `whatsapp` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dnc` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `value` TEXT NOT NULL, `reason` TEXT, `addedAt` INTEGER NOT NULL)")
        // search_history uses searchKey itself as the primary key, so there is exactly one row per
        // key, and a second insert with the same key conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (`searchKey` TEXT NOT NULL, `runs` INTEGER NOT NULL, `lastRunAt` INTEGER NOT NULL, `lastNewCount` INTEGER NOT NULL, PRIMARY KEY(`searchKey`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `lead_fingerprints` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `searchKey` TEXT NOT NULL, `fingerprint` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Pairs of searchKey and fingerprint are unique. The same fingerprint may appear under two
        // different keys, but inserting it twice for one key is a constraint conflict that fails
        // unless the insert uses a conflict strategy.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_lead_fingerprints_searchKey_fingerprint` ON `lead_fingerprints` (`searchKey`, `fingerprint`)")
        // An ALTER TABLE adding subject, body or aiTailor needs these same DEFAULT clauses.
        // Validation expects exactly the literals '' and 0 as column defaults, so a table without
        // them fails the check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outreach` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `leadSourceId` TEXT NOT NULL, `leadName` TEXT NOT NULL, `toEmail` TEXT NOT NULL, `status` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `sentAt` INTEGER, `attempts` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `subject` TEXT NOT NULL DEFAULT '', `body` TEXT NOT NULL DEFAULT '', `aiTailor` INTEGER NOT NULL DEFAULT 0)")
        // At most one outreach row per leadSourceId, so a second row for the same lead conflicts
        // on this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outreach_leadSourceId` ON `outreach` (`leadSourceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The string written here is the delegate's first argument. Because the id is constant,
        // INSERT OR REPLACE keeps a single row instead of adding another.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0b9d5af242ef0313f74927f9fe9631b9')")
      }

      // Drops only the five entity tables. room_master_table is not listed, and the two indexes go
      // away because SQLite removes an index together with its table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `leads`")
        connection.execSQL("DROP TABLE IF EXISTS `dnc`")
        connection.execSQL("DROP TABLE IF EXISTS `search_history`")
        connection.execSQL("DROP TABLE IF EXISTS `lead_fingerprints`")
        connection.execSQL("DROP TABLE IF EXISTS `outreach`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts change tracking on this connection. Without it, writes would not reach observers of
      // Flow queries such as DncDao.observeAll.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before the explicit migrations registered in AppDatabase.get. It clears triggers kept
      // for FTS tables, of which this schema declares none.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the expected shape of each table with what TableInfo.read finds on the
      // connection, in the order leads, dnc, search_history, lead_fingerprints, outreach. It
      // returns at the first mismatch, so a report names only one table even if several differ;
      // the message shows the expected TableInfo followed by the found one.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLeads: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Column arguments are name, SQL type, notNull, primary key position and default value.
        // Position 1 marks id as the first and only key column, while 0 on every other leads
        // column means it is not part of the key.
        _columnsLeads.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("niche", TableInfo.Column("niche", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("city", TableInfo.Column("city", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Here and below, false matches a column left nullable in the CREATE statement, so
        // flipping either side alone breaks validation.
        _columnsLeads.put("area", TableInfo.Column("area", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("address", TableInfo.Column("address", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("email", TableInfo.Column("email", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("website", TableInfo.Column("website", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("websiteStatus", TableInfo.Column("websiteStatus", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("phoneSource", TableInfo.Column("phoneSource", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("emailSource", TableInfo.Column("emailSource", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("pitch", TableInfo.Column("pitch", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("verifiedAt", TableInfo.Column("verifiedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("sourceUrl", TableInfo.Column("sourceUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("foundVia", TableInfo.Column("foundVia", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("alternates", TableInfo.Column("alternates", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("otherPhones", TableInfo.Column("otherPhones", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("otherEmails", TableInfo.Column("otherEmails", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("facebook", TableInfo.Column("facebook", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("instagram", TableInfo.Column("instagram", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("linkedin", TableInfo.Column("linkedin", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeads.put("whatsapp", TableInfo.Column("whatsapp", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLeads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLeads: MutableSet<TableInfo.Index> = mutableSetOf()
        // Leads expects no foreign keys and no indexes, so an index added to leads only by a
        // migration would make this table fail validation.
        val _infoLeads: TableInfo = TableInfo("leads", _columnsLeads, _foreignKeysLeads,
            _indicesLeads)
        val _existingLeads: TableInfo = TableInfo.read(connection, "leads")
        // Equality covers the table name, columns, foreign keys and indexes. A mismatch ends
        // validation, with Expected followed by Found in the message.
        if (!_infoLeads.equals(_existingLeads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |leads(com.evtalio.app.data.LeadEntity).
              | Expected:
              |""".trimMargin() + _infoLeads + """
              |
              | Found:
              |""".trimMargin() + _existingLeads)
        }
        // dnc has only the id key and no index on value, so identical values can be stored in
        // separate rows.
        val _columnsDnc: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDnc.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDnc.put("value", TableInfo.Column("value", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDnc.put("reason", TableInfo.Column("reason", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDnc.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDnc: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDnc: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDnc: TableInfo = TableInfo("dnc", _columnsDnc, _foreignKeysDnc, _indicesDnc)
        val _existingDnc: TableInfo = TableInfo.read(connection, "dnc")
        if (!_infoDnc.equals(_existingDnc)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |dnc(com.evtalio.app.data.DncEntity).
              | Expected:
              |""".trimMargin() + _infoDnc + """
              |
              | Found:
              |""".trimMargin() + _existingDnc)
        }
        val _columnsSearchHistory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Primary key position 1 on searchKey, with no id column, matches PRIMARY KEY(`searchKey`)
        // in the CREATE statement.
        _columnsSearchHistory.put("searchKey", TableInfo.Column("searchKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("runs", TableInfo.Column("runs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("lastRunAt", TableInfo.Column("lastRunAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSearchHistory.put("lastNewCount", TableInfo.Column("lastNewCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSearchHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSearchHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSearchHistory: TableInfo = TableInfo("search_history", _columnsSearchHistory,
            _foreignKeysSearchHistory, _indicesSearchHistory)
        val _existingSearchHistory: TableInfo = TableInfo.read(connection, "search_history")
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |search_history(com.evtalio.app.data.SearchHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoSearchHistory + """
              |
              | Found:
              |""".trimMargin() + _existingSearchHistory)
        }
        val _columnsLeadFingerprints: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLeadFingerprints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadFingerprints.put("searchKey", TableInfo.Column("searchKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadFingerprints.put("fingerprint", TableInfo.Column("fingerprint", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLeadFingerprints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLeadFingerprints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLeadFingerprints: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is unique, covers searchKey then fingerprint, both ascending, and
        // carries this exact name. A migration that creates it with another name or column order
        // fails the check.
        _indicesLeadFingerprints.add(TableInfo.Index("index_lead_fingerprints_searchKey_fingerprint", true, listOf("searchKey", "fingerprint"), listOf("ASC", "ASC")))
        val _infoLeadFingerprints: TableInfo = TableInfo("lead_fingerprints",
            _columnsLeadFingerprints, _foreignKeysLeadFingerprints, _indicesLeadFingerprints)
        val _existingLeadFingerprints: TableInfo = TableInfo.read(connection, "lead_fingerprints")
        if (!_infoLeadFingerprints.equals(_existingLeadFingerprints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lead_fingerprints(com.evtalio.app.data.FingerprintEntity).
              | Expected:
              |""".trimMargin() + _infoLeadFingerprints + """
              |
              | Found:
              |""".trimMargin() + _existingLeadFingerprints)
        }
        val _columnsOutreach: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOutreach.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("leadSourceId", TableInfo.Column("leadSourceId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("leadName", TableInfo.Column("leadName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("toEmail", TableInfo.Column("toEmail", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Defaults are compared as SQL text: "''" is the empty-string literal and "0" the integer
        // zero used in the CREATE statement.
        _columnsOutreach.put("subject", TableInfo.Column("subject", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("body", TableInfo.Column("body", "TEXT", true, 0, "''",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutreach.put("aiTailor", TableInfo.Column("aiTailor", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutreach: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutreach: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique single-column index on leadSourceId, matching index_outreach_leadSourceId in
        // createAllTables.
        _indicesOutreach.add(TableInfo.Index("index_outreach_leadSourceId", true,
            listOf("leadSourceId"), listOf("ASC")))
        val _infoOutreach: TableInfo = TableInfo("outreach", _columnsOutreach, _foreignKeysOutreach,
            _indicesOutreach)
        val _existingOutreach: TableInfo = TableInfo.read(connection, "outreach")
        if (!_infoOutreach.equals(_existingOutreach)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outreach(com.evtalio.app.data.OutreachEntity).
              | Expected:
              |""".trimMargin() + _infoOutreach + """
              |
              | Found:
              |""".trimMargin() + _existingOutreach)
        }
        // Reached only when all five tables match.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Observers are told about writes to these five tables only. Both maps are empty because the
   * schema declares no FTS shadow tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "leads", "dnc",
        "search_history", "lead_fingerprints", "outreach")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all five tables. The false flag agrees with the empty foreign-key sets
    // declared during validation.
    super.performClear(false, "leads", "dnc", "search_history", "lead_fingerprints", "outreach")
  }

  /**
   * Each DAO reports the type converter classes it needs, keyed by its interface, so Room can
   * check at build time that they are supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(LeadDao::class, LeadDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DncDao::class, DncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SearchHistoryDao::class, SearchHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutreachDao::class, OutreachDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both auto-migration hooks return empty collections, so every schema step comes from the five
   * explicit migrations added in AppDatabase.get.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value builds the DAO on the first call and returns the cached one afterwards.
   */
  public override fun leads(): LeadDao = _leadDao.value

  public override fun dnc(): DncDao = _dncDao.value

  public override fun searchHistory(): SearchHistoryDao = _searchHistoryDao.value

  public override fun outreach(): OutreachDao = _outreachDao.value
}
