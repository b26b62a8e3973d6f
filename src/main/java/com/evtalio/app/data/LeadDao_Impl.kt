/*
 * Stores, reads and deletes lead rows in the SQLite table `leads` through Room's connection API,
 * copying each row to and from a LeadEntity with 28 columns. Two statement adapters are built once
 * in init: one inserts or replaces rows, the other updates a row by id. The suspend write methods
 * run these adapters, or plain DELETE statements, inside a transaction. Every read prepares a
 * SELECT, binds its arguments, looks up the 28 column indices by name and turns each row into a
 * LeadEntity, closing the statement in a finally block. The observe methods wrap that read in
 * createFlow on `leads`, so a collector gets a fresh list after writes to the table, while get and
 * bySourceId return one entity or null.
 */
package com.evtalio.app.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements LeadDao over one RoomDatabase. Besides the database and the two adapters it keeps no
 * state, so all data lives in the `leads` table and each method works on the connection Room
 * passes to its block. The suppression covers unchecked casts and the underscore-prefixed local
 * names used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class LeadDao_Impl(
  __db: RoomDatabase,
) : LeadDao {
  /**
   * The database every method goes through. performSuspending and createFlow take it to get a
   * connection and, for the flows, to learn when the `leads` table has changed.
   */
  private val __db: RoomDatabase

  /**
   * Adapter that upsertAll hands the whole list to. It holds the INSERT OR REPLACE text and the
   * code that binds one LeadEntity into its 28 placeholders.
   */
  private val __insertAdapterOfLeadEntity: EntityInsertAdapter<LeadEntity>

  /**
   * Adapter that update uses. It binds all 28 columns for the SET clause plus the id again for the
   * WHERE clause, 29 arguments in all.
   */
  private val __updateAdapterOfLeadEntity: EntityDeleteOrUpdateAdapter<LeadEntity>

  /**
   * The three vals are declared without initializers, so they are assigned here, once per DAO
   * instance. The adapters hold only SQL text and binding code and get a connection only when a
   * write method passes one in.
   */
  init {
    this.__db = __db
    // Writes rows in the order given by the 28-name column list below. bind must put each entity
    // field at the position of its column in that list.
    this.__insertAdapterOfLeadEntity = object : EntityInsertAdapter<LeadEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted with no
      // explicit id and, for an integer primary key, SQLite assigns the next rowid; any other id
      // is written as given. OR REPLACE means a row that clashes on a uniqueness constraint, such
      // as an existing row 5 when the entity has id 5, is deleted and replaced by the new row with
      // all 28 columns taken from the entity.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `leads` (`id`,`sourceId`,`name`,`niche`,`city`,`area`,`address`,`phone`,`email`,`website`,`websiteStatus`,`phoneSource`,`emailSource`,`pitch`,`status`,`createdAt`,`verifiedAt`,`origin`,`sourceUrl`,`foundVia`,`provider`,`alternates`,`otherPhones`,`otherEmails`,`facebook`,`instagram`,`linkedin`,`whatsapp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity into placeholders 1 to 28. Each index must equal the position of its
      // column in createQuery, so adding, removing or reordering a column means renumbering every
      // later bind here and in the update adapter.
      protected override fun bind(statement: SQLiteStatement, entity: LeadEntity) {
        // The id is bound as a plain Long even when it is 0; the nullif in the SQL, not this code,
        // treats 0 as no id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.niche)
        statement.bindText(5, entity.city)
        // Each nullable String field follows this pattern: a null field is bound as SQL NULL with
        // bindNull, and any other value with bindText.
        val _tmpArea: String? = entity.area
        if (_tmpArea == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpArea)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAddress)
        }
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEmail)
        }
        val _tmpWebsite: String? = entity.website
        if (_tmpWebsite == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpWebsite)
        }
        // websiteStatus, like sourceId, name, niche, city, status and origin, is a non-null String
        // in the entity and is bound directly with no null branch.
        statement.bindText(11, entity.websiteStatus)
        val _tmpPhoneSource: String? = entity.phoneSource
        if (_tmpPhoneSource == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPhoneSource)
        }
        val _tmpEmailSource: String? = entity.emailSource
        if (_tmpEmailSource == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEmailSource)
        }
        val _tmpPitch: String? = entity.pitch
        if (_tmpPitch == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPitch)
        }
        // status is bound as text with no null branch. observeFiltered compares this stored value
        // with its status argument by equality.
        statement.bindText(15, entity.status)
        // createdAt is a non-null Long. The readers below sort by it and observeSince filters on
        // it, so its value decides where a lead appears in those lists.
        statement.bindLong(16, entity.createdAt)
        // verifiedAt is the one nullable Long. Null is stored as SQL NULL, and the readers turn
        // NULL back into null rather than 0.
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpVerifiedAt)
        }
        statement.bindText(18, entity.origin)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpSourceUrl)
        }
        val _tmpFoundVia: String? = entity.foundVia
        if (_tmpFoundVia == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpFoundVia)
        }
        val _tmpProvider: String? = entity.provider
        if (_tmpProvider == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpProvider)
        }
        val _tmpAlternates: String? = entity.alternates
        if (_tmpAlternates == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAlternates)
        }
        val _tmpOtherPhones: String? = entity.otherPhones
        if (_tmpOtherPhones == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpOtherPhones)
        }
        val _tmpOtherEmails: String? = entity.otherEmails
        if (_tmpOtherEmails == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpOtherEmails)
        }
        val _tmpFacebook: String? = entity.facebook
        if (_tmpFacebook == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFacebook)
        }
        val _tmpInstagram: String? = entity.instagram
        if (_tmpInstagram == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpInstagram)
        }
        val _tmpLinkedin: String? = entity.linkedin
        if (_tmpLinkedin == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpLinkedin)
        }
        // whatsapp takes the 28th and last placeholder. The SQL has exactly 28 question marks, the
        // first wrapped in nullif, so binds and marks must stay one to one.
        val _tmpWhatsapp: String? = entity.whatsapp
        if (_tmpWhatsapp == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpWhatsapp)
        }
      }
    }
    // Update adapter. handle runs this statement for one entity and reports how many rows changed,
    // which update discards.
    this.__updateAdapterOfLeadEntity = object : EntityDeleteOrUpdateAdapter<LeadEntity>() {
      // Rewrites every column of the row whose id matches the WHERE argument; if no row has that
      // id, nothing changes and no error is raised. OR ABORT makes a constraint violation, such as
      // a unique column clashing with another row, stop this statement and undo its partial
      // change.
      protected override fun createQuery(): String = "UPDATE OR ABORT `leads` SET `id` = ?,`sourceId` = ?,`name` = ?,`niche` = ?,`city` = ?,`area` = ?,`address` = ?,`phone` = ?,`email` = ?,`website` = ?,`websiteStatus` = ?,`phoneSource` = ?,`emailSource` = ?,`pitch` = ?,`status` = ?,`createdAt` = ?,`verifiedAt` = ?,`origin` = ?,`sourceUrl` = ?,`foundVia` = ?,`provider` = ?,`alternates` = ?,`otherPhones` = ?,`otherEmails` = ?,`facebook` = ?,`instagram` = ?,`linkedin` = ?,`whatsapp` = ? WHERE `id` = ?"

      // Placeholders 1 to 28 are bound exactly as in the insert adapter, then 29 takes the id for
      // WHERE. The two bind methods must stay in step with each other and with their SQL.
      protected override fun bind(statement: SQLiteStatement, entity: LeadEntity) {
        // Binding the same id into the SET clause leaves the key unchanged, so an entity with id
        // 12 rewrites row 12 in place. No nullif applies here, so an entity with id 0 only matches
        // a row whose id is 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.sourceId)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.niche)
        statement.bindText(5, entity.city)
        val _tmpArea: String? = entity.area
        if (_tmpArea == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpArea)
        }
        val _tmpAddress: String? = entity.address
        if (_tmpAddress == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAddress)
        }
        val _tmpPhone: String? = entity.phone
        if (_tmpPhone == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPhone)
        }
        val _tmpEmail: String? = entity.email
        if (_tmpEmail == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpEmail)
        }
        val _tmpWebsite: String? = entity.website
        if (_tmpWebsite == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpWebsite)
        }
        statement.bindText(11, entity.websiteStatus)
        val _tmpPhoneSource: String? = entity.phoneSource
        if (_tmpPhoneSource == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPhoneSource)
        }
        val _tmpEmailSource: String? = entity.emailSource
        if (_tmpEmailSource == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpEmailSource)
        }
        val _tmpPitch: String? = entity.pitch
        if (_tmpPitch == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpPitch)
        }
        statement.bindText(15, entity.status)
        statement.bindLong(16, entity.createdAt)
        val _tmpVerifiedAt: Long? = entity.verifiedAt
        if (_tmpVerifiedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpVerifiedAt)
        }
        statement.bindText(18, entity.origin)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpSourceUrl)
        }
        val _tmpFoundVia: String? = entity.foundVia
        if (_tmpFoundVia == null) {
          statement.bindNull(20)
        } else {
          statement.bindText(20, _tmpFoundVia)
        }
        val _tmpProvider: String? = entity.provider
        if (_tmpProvider == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpProvider)
        }
        val _tmpAlternates: String? = entity.alternates
        if (_tmpAlternates == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpAlternates)
        }
        val _tmpOtherPhones: String? = entity.otherPhones
        if (_tmpOtherPhones == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpOtherPhones)
        }
        val _tmpOtherEmails: String? = entity.otherEmails
        if (_tmpOtherEmails == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpOtherEmails)
        }
        val _tmpFacebook: String? = entity.facebook
        if (_tmpFacebook == null) {
          statement.bindNull(25)
        } else {
          statement.bindText(25, _tmpFacebook)
        }
        val _tmpInstagram: String? = entity.instagram
        if (_tmpInstagram == null) {
          statement.bindNull(26)
        } else {
          statement.bindText(26, _tmpInstagram)
        }
        val _tmpLinkedin: String? = entity.linkedin
        if (_tmpLinkedin == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpLinkedin)
        }
        val _tmpWhatsapp: String? = entity.whatsapp
        if (_tmpWhatsapp == null) {
          statement.bindNull(28)
        } else {
          statement.bindText(28, _tmpWhatsapp)
        }
        // The id is bound a second time for the WHERE clause; this is the only argument that
        // selects which row is updated.
        statement.bindLong(29, entity.id)
      }
    }
  }

  /**
   * Writes each lead in the list through the insert adapter on a writable connection (the second
   * argument, false, means not read-only) inside one transaction (the third argument). If any
   * insert throws, the transaction is rolled back, so none of the list stays written. An empty
   * list writes no row.
   */
  public override suspend fun upsertAll(leads: List<LeadEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfLeadEntity.insert(_connection, leads)
  }

  /**
   * Overwrites the stored row that has this lead's id, in one write transaction. A lead whose id
   * is not in the table changes nothing, so a new lead has to go through upsertAll.
   */
  public override suspend fun update(lead: LeadEntity): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfLeadEntity.handle(_connection, lead)
  }

  /**
   * Returns a Flow that runs this query when collected and again each time Room reports a write to
   * `leads`, emitting the full list every time rather than only the changes.
   */
  public override fun observeAll(): Flow<List<LeadEntity>> {
    // Newest first by createdAt. No second sort key is given, so rows with equal createdAt have no
    // fixed order among themselves.
    val _sql: String = "SELECT * FROM leads ORDER BY createdAt DESC"
    // The false argument means no transaction around the read, and arrayOf("leads") is the set of
    // tables whose changes make the flow re-run this block.
    return createFlow(__db, false, arrayOf("leads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by column name, so the order in which SELECT * returns columns
        // does not matter. getColumnIndexOrThrow throws if a name is absent, which fails the read
        // instead of reading the wrong column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNiche: Int = getColumnIndexOrThrow(_stmt, "niche")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfWebsite: Int = getColumnIndexOrThrow(_stmt, "website")
        val _columnIndexOfWebsiteStatus: Int = getColumnIndexOrThrow(_stmt, "websiteStatus")
        val _columnIndexOfPhoneSource: Int = getColumnIndexOrThrow(_stmt, "phoneSource")
        val _columnIndexOfEmailSource: Int = getColumnIndexOrThrow(_stmt, "emailSource")
        val _columnIndexOfPitch: Int = getColumnIndexOrThrow(_stmt, "pitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFoundVia: Int = getColumnIndexOrThrow(_stmt, "foundVia")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAlternates: Int = getColumnIndexOrThrow(_stmt, "alternates")
        val _columnIndexOfOtherPhones: Int = getColumnIndexOrThrow(_stmt, "otherPhones")
        val _columnIndexOfOtherEmails: Int = getColumnIndexOrThrow(_stmt, "otherEmails")
        val _columnIndexOfFacebook: Int = getColumnIndexOrThrow(_stmt, "facebook")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfLinkedin: Int = getColumnIndexOrThrow(_stmt, "linkedin")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        // The list starts empty, so a table with no rows yields an empty list, never null.
        val _result: MutableList<LeadEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, so the loop maps each
        // row exactly once.
        while (_stmt.step()) {
          val _item: LeadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String
          // Fields that are non-null in the entity are read with getText or getLong directly, with
          // no isNull check.
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNiche: String
          _tmpNiche = _stmt.getText(_columnIndexOfNiche)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null before
          // any getText call.
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpWebsite: String?
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _tmpWebsite = null
          } else {
            _tmpWebsite = _stmt.getText(_columnIndexOfWebsite)
          }
          val _tmpWebsiteStatus: String
          _tmpWebsiteStatus = _stmt.getText(_columnIndexOfWebsiteStatus)
          val _tmpPhoneSource: String?
          if (_stmt.isNull(_columnIndexOfPhoneSource)) {
            _tmpPhoneSource = null
          } else {
            _tmpPhoneSource = _stmt.getText(_columnIndexOfPhoneSource)
          }
          val _tmpEmailSource: String?
          if (_stmt.isNull(_columnIndexOfEmailSource)) {
            _tmpEmailSource = null
          } else {
            _tmpEmailSource = _stmt.getText(_columnIndexOfEmailSource)
          }
          val _tmpPitch: String?
          if (_stmt.isNull(_columnIndexOfPitch)) {
            _tmpPitch = null
          } else {
            _tmpPitch = _stmt.getText(_columnIndexOfPitch)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // verifiedAt is checked for NULL before getLong, so a missing value stays null instead
          // of reading as 0.
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpFoundVia: String?
          if (_stmt.isNull(_columnIndexOfFoundVia)) {
            _tmpFoundVia = null
          } else {
            _tmpFoundVia = _stmt.getText(_columnIndexOfFoundVia)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAlternates: String?
          if (_stmt.isNull(_columnIndexOfAlternates)) {
            _tmpAlternates = null
          } else {
            _tmpAlternates = _stmt.getText(_columnIndexOfAlternates)
          }
          val _tmpOtherPhones: String?
          if (_stmt.isNull(_columnIndexOfOtherPhones)) {
            _tmpOtherPhones = null
          } else {
            _tmpOtherPhones = _stmt.getText(_columnIndexOfOtherPhones)
          }
          val _tmpOtherEmails: String?
          if (_stmt.isNull(_columnIndexOfOtherEmails)) {
            _tmpOtherEmails = null
          } else {
            _tmpOtherEmails = _stmt.getText(_columnIndexOfOtherEmails)
          }
          val _tmpFacebook: String?
          if (_stmt.isNull(_columnIndexOfFacebook)) {
            _tmpFacebook = null
          } else {
            _tmpFacebook = _stmt.getText(_columnIndexOfFacebook)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpLinkedin: String?
          if (_stmt.isNull(_columnIndexOfLinkedin)) {
            _tmpLinkedin = null
          } else {
            _tmpLinkedin = _stmt.getText(_columnIndexOfLinkedin)
          }
          val _tmpWhatsapp: String?
          if (_stmt.isNull(_columnIndexOfWhatsapp)) {
            _tmpWhatsapp = null
          } else {
            _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          }
          // Arguments are passed by position, in column order from id to whatsapp. A change to
          // LeadEntity's parameter order has to be mirrored here and in the other three readers.
          _item =
              LeadEntity(_tmpId,_tmpSourceId,_tmpName,_tmpNiche,_tmpCity,_tmpArea,_tmpAddress,_tmpPhone,_tmpEmail,_tmpWebsite,_tmpWebsiteStatus,_tmpPhoneSource,_tmpEmailSource,_tmpPitch,_tmpStatus,_tmpCreatedAt,_tmpVerifiedAt,_tmpOrigin,_tmpSourceUrl,_tmpFoundVia,_tmpProvider,_tmpAlternates,_tmpOtherPhones,_tmpOtherEmails,_tmpFacebook,_tmpInstagram,_tmpLinkedin,_tmpWhatsapp)
          _result.add(_item)
        }
        // The filled list is the block's result, and createFlow emits it as one List<LeadEntity>.
        _result
      } finally {
        // Closing in finally releases the prepared statement on every run, including when a column
        // lookup or mapping throws. createFlow runs this block again on each change and prepares a
        // new statement each time.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one lead by id on a read-only connection without a transaction (performSuspending's
   * true, false arguments). It returns null when no row has that id.
   */
  public override suspend fun get(id: Long): LeadEntity? {
    val _sql: String = "SELECT * FROM leads WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        // Binds the id into the only placeholder; the index is 1 because SQLite placeholders count
        // from 1.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNiche: Int = getColumnIndexOrThrow(_stmt, "niche")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfWebsite: Int = getColumnIndexOrThrow(_stmt, "website")
        val _columnIndexOfWebsiteStatus: Int = getColumnIndexOrThrow(_stmt, "websiteStatus")
        val _columnIndexOfPhoneSource: Int = getColumnIndexOrThrow(_stmt, "phoneSource")
        val _columnIndexOfEmailSource: Int = getColumnIndexOrThrow(_stmt, "emailSource")
        val _columnIndexOfPitch: Int = getColumnIndexOrThrow(_stmt, "pitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFoundVia: Int = getColumnIndexOrThrow(_stmt, "foundVia")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAlternates: Int = getColumnIndexOrThrow(_stmt, "alternates")
        val _columnIndexOfOtherPhones: Int = getColumnIndexOrThrow(_stmt, "otherPhones")
        val _columnIndexOfOtherEmails: Int = getColumnIndexOrThrow(_stmt, "otherEmails")
        val _columnIndexOfFacebook: Int = getColumnIndexOrThrow(_stmt, "facebook")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfLinkedin: Int = getColumnIndexOrThrow(_stmt, "linkedin")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        // LIMIT 1 means at most one row comes back, so a single step decides: true means there is
        // a row to map, false means the result is null.
        val _result: LeadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNiche: String
          _tmpNiche = _stmt.getText(_columnIndexOfNiche)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpWebsite: String?
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _tmpWebsite = null
          } else {
            _tmpWebsite = _stmt.getText(_columnIndexOfWebsite)
          }
          val _tmpWebsiteStatus: String
          _tmpWebsiteStatus = _stmt.getText(_columnIndexOfWebsiteStatus)
          val _tmpPhoneSource: String?
          if (_stmt.isNull(_columnIndexOfPhoneSource)) {
            _tmpPhoneSource = null
          } else {
            _tmpPhoneSource = _stmt.getText(_columnIndexOfPhoneSource)
          }
          val _tmpEmailSource: String?
          if (_stmt.isNull(_columnIndexOfEmailSource)) {
            _tmpEmailSource = null
          } else {
            _tmpEmailSource = _stmt.getText(_columnIndexOfEmailSource)
          }
          val _tmpPitch: String?
          if (_stmt.isNull(_columnIndexOfPitch)) {
            _tmpPitch = null
          } else {
            _tmpPitch = _stmt.getText(_columnIndexOfPitch)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpFoundVia: String?
          if (_stmt.isNull(_columnIndexOfFoundVia)) {
            _tmpFoundVia = null
          } else {
            _tmpFoundVia = _stmt.getText(_columnIndexOfFoundVia)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAlternates: String?
          if (_stmt.isNull(_columnIndexOfAlternates)) {
            _tmpAlternates = null
          } else {
            _tmpAlternates = _stmt.getText(_columnIndexOfAlternates)
          }
          val _tmpOtherPhones: String?
          if (_stmt.isNull(_columnIndexOfOtherPhones)) {
            _tmpOtherPhones = null
          } else {
            _tmpOtherPhones = _stmt.getText(_columnIndexOfOtherPhones)
          }
          val _tmpOtherEmails: String?
          if (_stmt.isNull(_columnIndexOfOtherEmails)) {
            _tmpOtherEmails = null
          } else {
            _tmpOtherEmails = _stmt.getText(_columnIndexOfOtherEmails)
          }
          val _tmpFacebook: String?
          if (_stmt.isNull(_columnIndexOfFacebook)) {
            _tmpFacebook = null
          } else {
            _tmpFacebook = _stmt.getText(_columnIndexOfFacebook)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpLinkedin: String?
          if (_stmt.isNull(_columnIndexOfLinkedin)) {
            _tmpLinkedin = null
          } else {
            _tmpLinkedin = _stmt.getText(_columnIndexOfLinkedin)
          }
          val _tmpWhatsapp: String?
          if (_stmt.isNull(_columnIndexOfWhatsapp)) {
            _tmpWhatsapp = null
          } else {
            _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          }
          _result =
              LeadEntity(_tmpId,_tmpSourceId,_tmpName,_tmpNiche,_tmpCity,_tmpArea,_tmpAddress,_tmpPhone,_tmpEmail,_tmpWebsite,_tmpWebsiteStatus,_tmpPhoneSource,_tmpEmailSource,_tmpPitch,_tmpStatus,_tmpCreatedAt,_tmpVerifiedAt,_tmpOrigin,_tmpSourceUrl,_tmpFoundVia,_tmpProvider,_tmpAlternates,_tmpOtherPhones,_tmpOtherEmails,_tmpFacebook,_tmpInstagram,_tmpLinkedin,_tmpWhatsapp)
        } else {
          // No row has this id, so get returns null instead of throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of leads filtered by a free-text query and an exact status, newest first,
   * re-run on every change to `leads`. A null q or null status switches that filter off.
   */
  public override fun observeFiltered(q: String?, status: String?): Flow<List<LeadEntity>> {
    // trimMargin strips the | margins before the text is prepared. q fills placeholders 1 to 5 and
    // status fills 6 and 7. With q = "ann", '%' || q || '%' builds %ann%, so a row passes if name,
    // city, phone or email contains "ann" anywhere. SQLite's LIKE ignores ASCII case by default,
    // so "Anna" matches too. Any % or _ inside q acts as a wildcard. A NULL phone or email fails
    // only its own LIKE test, not the whole row.
    val _sql: String =
        """
        |
        |        SELECT * FROM leads
        |        WHERE (? IS NULL OR name LIKE '%' || ? || '%' OR city LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR email LIKE '%' || ? || '%')
        |        AND (? IS NULL OR status = ?)
        |        ORDER BY createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("leads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same q is bound five times because each ? is its own parameter. Placeholder 1 is
        // only the IS NULL test that switches the whole text filter off, and 2 to 5 feed the four
        // LIKE patterns in the order they appear in the SQL.
        var _argIndex: Int = 1
        if (q == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, q)
        }
        _argIndex = 2
        if (q == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, q)
        }
        _argIndex = 3
        if (q == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, q)
        }
        _argIndex = 4
        if (q == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, q)
        }
        _argIndex = 5
        if (q == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, q)
        }
        // Placeholders 6 and 7 both carry status: 6 for the IS NULL switch, 7 for the equality.
        // With status null every row passes this part; with status "new" only rows whose status
        // equals "new" pass.
        _argIndex = 6
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        _argIndex = 7
        if (status == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, status)
        }
        // Same name-based column lookup as observeAll. The filtering happens in SQL, so only
        // matching rows reach the mapping loop.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNiche: Int = getColumnIndexOrThrow(_stmt, "niche")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfWebsite: Int = getColumnIndexOrThrow(_stmt, "website")
        val _columnIndexOfWebsiteStatus: Int = getColumnIndexOrThrow(_stmt, "websiteStatus")
        val _columnIndexOfPhoneSource: Int = getColumnIndexOrThrow(_stmt, "phoneSource")
        val _columnIndexOfEmailSource: Int = getColumnIndexOrThrow(_stmt, "emailSource")
        val _columnIndexOfPitch: Int = getColumnIndexOrThrow(_stmt, "pitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFoundVia: Int = getColumnIndexOrThrow(_stmt, "foundVia")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAlternates: Int = getColumnIndexOrThrow(_stmt, "alternates")
        val _columnIndexOfOtherPhones: Int = getColumnIndexOrThrow(_stmt, "otherPhones")
        val _columnIndexOfOtherEmails: Int = getColumnIndexOrThrow(_stmt, "otherEmails")
        val _columnIndexOfFacebook: Int = getColumnIndexOrThrow(_stmt, "facebook")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfLinkedin: Int = getColumnIndexOrThrow(_stmt, "linkedin")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        val _result: MutableList<LeadEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LeadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNiche: String
          _tmpNiche = _stmt.getText(_columnIndexOfNiche)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpWebsite: String?
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _tmpWebsite = null
          } else {
            _tmpWebsite = _stmt.getText(_columnIndexOfWebsite)
          }
          val _tmpWebsiteStatus: String
          _tmpWebsiteStatus = _stmt.getText(_columnIndexOfWebsiteStatus)
          val _tmpPhoneSource: String?
          if (_stmt.isNull(_columnIndexOfPhoneSource)) {
            _tmpPhoneSource = null
          } else {
            _tmpPhoneSource = _stmt.getText(_columnIndexOfPhoneSource)
          }
          val _tmpEmailSource: String?
          if (_stmt.isNull(_columnIndexOfEmailSource)) {
            _tmpEmailSource = null
          } else {
            _tmpEmailSource = _stmt.getText(_columnIndexOfEmailSource)
          }
          val _tmpPitch: String?
          if (_stmt.isNull(_columnIndexOfPitch)) {
            _tmpPitch = null
          } else {
            _tmpPitch = _stmt.getText(_columnIndexOfPitch)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpFoundVia: String?
          if (_stmt.isNull(_columnIndexOfFoundVia)) {
            _tmpFoundVia = null
          } else {
            _tmpFoundVia = _stmt.getText(_columnIndexOfFoundVia)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAlternates: String?
          if (_stmt.isNull(_columnIndexOfAlternates)) {
            _tmpAlternates = null
          } else {
            _tmpAlternates = _stmt.getText(_columnIndexOfAlternates)
          }
          val _tmpOtherPhones: String?
          if (_stmt.isNull(_columnIndexOfOtherPhones)) {
            _tmpOtherPhones = null
          } else {
            _tmpOtherPhones = _stmt.getText(_columnIndexOfOtherPhones)
          }
          val _tmpOtherEmails: String?
          if (_stmt.isNull(_columnIndexOfOtherEmails)) {
            _tmpOtherEmails = null
          } else {
            _tmpOtherEmails = _stmt.getText(_columnIndexOfOtherEmails)
          }
          val _tmpFacebook: String?
          if (_stmt.isNull(_columnIndexOfFacebook)) {
            _tmpFacebook = null
          } else {
            _tmpFacebook = _stmt.getText(_columnIndexOfFacebook)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpLinkedin: String?
          if (_stmt.isNull(_columnIndexOfLinkedin)) {
            _tmpLinkedin = null
          } else {
            _tmpLinkedin = _stmt.getText(_columnIndexOfLinkedin)
          }
          val _tmpWhatsapp: String?
          if (_stmt.isNull(_columnIndexOfWhatsapp)) {
            _tmpWhatsapp = null
          } else {
            _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          }
          _item =
              LeadEntity(_tmpId,_tmpSourceId,_tmpName,_tmpNiche,_tmpCity,_tmpArea,_tmpAddress,_tmpPhone,_tmpEmail,_tmpWebsite,_tmpWebsiteStatus,_tmpPhoneSource,_tmpEmailSource,_tmpPitch,_tmpStatus,_tmpCreatedAt,_tmpVerifiedAt,_tmpOrigin,_tmpSourceUrl,_tmpFoundVia,_tmpProvider,_tmpAlternates,_tmpOtherPhones,_tmpOtherEmails,_tmpFacebook,_tmpInstagram,_tmpLinkedin,_tmpWhatsapp)
          _result.add(_item)
        }
        // The list is empty, not null, when nothing matches.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow of leads created at or after since, oldest first, re-run after each change to
   * `leads`.
   */
  public override fun observeSince(since: Long): Flow<List<LeadEntity>> {
    // The bound is inclusive: with since = 1000, rows with createdAt 1000 and 1500 are returned
    // and a row with 999 is not. Ties on createdAt are broken by id, so two leads created at 1500
    // with ids 4 and 9 always come out as 4 then 9.
    val _sql: String = "SELECT * FROM leads WHERE createdAt >= ? ORDER BY createdAt ASC, id ASC"
    return createFlow(__db, false, arrayOf("leads")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since is bound as a Long into the only placeholder with no unit conversion, so it must
        // use the same unit as the stored createdAt values.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNiche: Int = getColumnIndexOrThrow(_stmt, "niche")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfWebsite: Int = getColumnIndexOrThrow(_stmt, "website")
        val _columnIndexOfWebsiteStatus: Int = getColumnIndexOrThrow(_stmt, "websiteStatus")
        val _columnIndexOfPhoneSource: Int = getColumnIndexOrThrow(_stmt, "phoneSource")
        val _columnIndexOfEmailSource: Int = getColumnIndexOrThrow(_stmt, "emailSource")
        val _columnIndexOfPitch: Int = getColumnIndexOrThrow(_stmt, "pitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFoundVia: Int = getColumnIndexOrThrow(_stmt, "foundVia")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAlternates: Int = getColumnIndexOrThrow(_stmt, "alternates")
        val _columnIndexOfOtherPhones: Int = getColumnIndexOrThrow(_stmt, "otherPhones")
        val _columnIndexOfOtherEmails: Int = getColumnIndexOrThrow(_stmt, "otherEmails")
        val _columnIndexOfFacebook: Int = getColumnIndexOrThrow(_stmt, "facebook")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfLinkedin: Int = getColumnIndexOrThrow(_stmt, "linkedin")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        val _result: MutableList<LeadEntity> = mutableListOf()
        // Rows are mapped in the ascending order the SQL fixes, so the emitted list keeps that
        // order.
        while (_stmt.step()) {
          val _item: LeadEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNiche: String
          _tmpNiche = _stmt.getText(_columnIndexOfNiche)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpWebsite: String?
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _tmpWebsite = null
          } else {
            _tmpWebsite = _stmt.getText(_columnIndexOfWebsite)
          }
          val _tmpWebsiteStatus: String
          _tmpWebsiteStatus = _stmt.getText(_columnIndexOfWebsiteStatus)
          val _tmpPhoneSource: String?
          if (_stmt.isNull(_columnIndexOfPhoneSource)) {
            _tmpPhoneSource = null
          } else {
            _tmpPhoneSource = _stmt.getText(_columnIndexOfPhoneSource)
          }
          val _tmpEmailSource: String?
          if (_stmt.isNull(_columnIndexOfEmailSource)) {
            _tmpEmailSource = null
          } else {
            _tmpEmailSource = _stmt.getText(_columnIndexOfEmailSource)
          }
          val _tmpPitch: String?
          if (_stmt.isNull(_columnIndexOfPitch)) {
            _tmpPitch = null
          } else {
            _tmpPitch = _stmt.getText(_columnIndexOfPitch)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpFoundVia: String?
          if (_stmt.isNull(_columnIndexOfFoundVia)) {
            _tmpFoundVia = null
          } else {
            _tmpFoundVia = _stmt.getText(_columnIndexOfFoundVia)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAlternates: String?
          if (_stmt.isNull(_columnIndexOfAlternates)) {
            _tmpAlternates = null
          } else {
            _tmpAlternates = _stmt.getText(_columnIndexOfAlternates)
          }
          val _tmpOtherPhones: String?
          if (_stmt.isNull(_columnIndexOfOtherPhones)) {
            _tmpOtherPhones = null
          } else {
            _tmpOtherPhones = _stmt.getText(_columnIndexOfOtherPhones)
          }
          val _tmpOtherEmails: String?
          if (_stmt.isNull(_columnIndexOfOtherEmails)) {
            _tmpOtherEmails = null
          } else {
            _tmpOtherEmails = _stmt.getText(_columnIndexOfOtherEmails)
          }
          val _tmpFacebook: String?
          if (_stmt.isNull(_columnIndexOfFacebook)) {
            _tmpFacebook = null
          } else {
            _tmpFacebook = _stmt.getText(_columnIndexOfFacebook)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpLinkedin: String?
          if (_stmt.isNull(_columnIndexOfLinkedin)) {
            _tmpLinkedin = null
          } else {
            _tmpLinkedin = _stmt.getText(_columnIndexOfLinkedin)
          }
          val _tmpWhatsapp: String?
          if (_stmt.isNull(_columnIndexOfWhatsapp)) {
            _tmpWhatsapp = null
          } else {
            _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          }
          _item =
              LeadEntity(_tmpId,_tmpSourceId,_tmpName,_tmpNiche,_tmpCity,_tmpArea,_tmpAddress,_tmpPhone,_tmpEmail,_tmpWebsite,_tmpWebsiteStatus,_tmpPhoneSource,_tmpEmailSource,_tmpPitch,_tmpStatus,_tmpCreatedAt,_tmpVerifiedAt,_tmpOrigin,_tmpSourceUrl,_tmpFoundVia,_tmpProvider,_tmpAlternates,_tmpOtherPhones,_tmpOtherEmails,_tmpFacebook,_tmpInstagram,_tmpLinkedin,_tmpWhatsapp)
          _result.add(_item)
        }
        // Oldest first; the list is empty when no lead has createdAt at or after since.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a lead by sourceId on a read-only connection without a transaction, or returns null when
   * no row has that sourceId.
   */
  public override suspend fun bySourceId(sourceId: String): LeadEntity? {
    // LIMIT 1 with no ORDER BY means that when several rows share a sourceId, the query does not
    // fix which one is returned. deleteDuplicateSources is the method that reduces such groups to
    // one row.
    val _sql: String = "SELECT * FROM leads WHERE sourceId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _argIndex: Int = 1
      try {
        // sourceId is bound as text, so the match is an equality on the stored string, not a
        // pattern.
        _stmt.bindText(_argIndex, sourceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfNiche: Int = getColumnIndexOrThrow(_stmt, "niche")
        val _columnIndexOfCity: Int = getColumnIndexOrThrow(_stmt, "city")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfWebsite: Int = getColumnIndexOrThrow(_stmt, "website")
        val _columnIndexOfWebsiteStatus: Int = getColumnIndexOrThrow(_stmt, "websiteStatus")
        val _columnIndexOfPhoneSource: Int = getColumnIndexOrThrow(_stmt, "phoneSource")
        val _columnIndexOfEmailSource: Int = getColumnIndexOrThrow(_stmt, "emailSource")
        val _columnIndexOfPitch: Int = getColumnIndexOrThrow(_stmt, "pitch")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfVerifiedAt: Int = getColumnIndexOrThrow(_stmt, "verifiedAt")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfFoundVia: Int = getColumnIndexOrThrow(_stmt, "foundVia")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfAlternates: Int = getColumnIndexOrThrow(_stmt, "alternates")
        val _columnIndexOfOtherPhones: Int = getColumnIndexOrThrow(_stmt, "otherPhones")
        val _columnIndexOfOtherEmails: Int = getColumnIndexOrThrow(_stmt, "otherEmails")
        val _columnIndexOfFacebook: Int = getColumnIndexOrThrow(_stmt, "facebook")
        val _columnIndexOfInstagram: Int = getColumnIndexOrThrow(_stmt, "instagram")
        val _columnIndexOfLinkedin: Int = getColumnIndexOrThrow(_stmt, "linkedin")
        val _columnIndexOfWhatsapp: Int = getColumnIndexOrThrow(_stmt, "whatsapp")
        // One step as in get: a row is mapped to a LeadEntity, and no row leaves the result null.
        val _result: LeadEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpNiche: String
          _tmpNiche = _stmt.getText(_columnIndexOfNiche)
          val _tmpCity: String
          _tmpCity = _stmt.getText(_columnIndexOfCity)
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          val _tmpAddress: String?
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _tmpAddress = null
          } else {
            _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          }
          val _tmpPhone: String?
          if (_stmt.isNull(_columnIndexOfPhone)) {
            _tmpPhone = null
          } else {
            _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          }
          val _tmpEmail: String?
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          }
          val _tmpWebsite: String?
          if (_stmt.isNull(_columnIndexOfWebsite)) {
            _tmpWebsite = null
          } else {
            _tmpWebsite = _stmt.getText(_columnIndexOfWebsite)
          }
          val _tmpWebsiteStatus: String
          _tmpWebsiteStatus = _stmt.getText(_columnIndexOfWebsiteStatus)
          val _tmpPhoneSource: String?
          if (_stmt.isNull(_columnIndexOfPhoneSource)) {
            _tmpPhoneSource = null
          } else {
            _tmpPhoneSource = _stmt.getText(_columnIndexOfPhoneSource)
          }
          val _tmpEmailSource: String?
          if (_stmt.isNull(_columnIndexOfEmailSource)) {
            _tmpEmailSource = null
          } else {
            _tmpEmailSource = _stmt.getText(_columnIndexOfEmailSource)
          }
          val _tmpPitch: String?
          if (_stmt.isNull(_columnIndexOfPitch)) {
            _tmpPitch = null
          } else {
            _tmpPitch = _stmt.getText(_columnIndexOfPitch)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpVerifiedAt: Long?
          if (_stmt.isNull(_columnIndexOfVerifiedAt)) {
            _tmpVerifiedAt = null
          } else {
            _tmpVerifiedAt = _stmt.getLong(_columnIndexOfVerifiedAt)
          }
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpFoundVia: String?
          if (_stmt.isNull(_columnIndexOfFoundVia)) {
            _tmpFoundVia = null
          } else {
            _tmpFoundVia = _stmt.getText(_columnIndexOfFoundVia)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpAlternates: String?
          if (_stmt.isNull(_columnIndexOfAlternates)) {
            _tmpAlternates = null
          } else {
            _tmpAlternates = _stmt.getText(_columnIndexOfAlternates)
          }
          val _tmpOtherPhones: String?
          if (_stmt.isNull(_columnIndexOfOtherPhones)) {
            _tmpOtherPhones = null
          } else {
            _tmpOtherPhones = _stmt.getText(_columnIndexOfOtherPhones)
          }
          val _tmpOtherEmails: String?
          if (_stmt.isNull(_columnIndexOfOtherEmails)) {
            _tmpOtherEmails = null
          } else {
            _tmpOtherEmails = _stmt.getText(_columnIndexOfOtherEmails)
          }
          val _tmpFacebook: String?
          if (_stmt.isNull(_columnIndexOfFacebook)) {
            _tmpFacebook = null
          } else {
            _tmpFacebook = _stmt.getText(_columnIndexOfFacebook)
          }
          val _tmpInstagram: String?
          if (_stmt.isNull(_columnIndexOfInstagram)) {
            _tmpInstagram = null
          } else {
            _tmpInstagram = _stmt.getText(_columnIndexOfInstagram)
          }
          val _tmpLinkedin: String?
          if (_stmt.isNull(_columnIndexOfLinkedin)) {
            _tmpLinkedin = null
          } else {
            _tmpLinkedin = _stmt.getText(_columnIndexOfLinkedin)
          }
          val _tmpWhatsapp: String?
          if (_stmt.isNull(_columnIndexOfWhatsapp)) {
            _tmpWhatsapp = null
          } else {
            _tmpWhatsapp = _stmt.getText(_columnIndexOfWhatsapp)
          }
          _result =
              LeadEntity(_tmpId,_tmpSourceId,_tmpName,_tmpNiche,_tmpCity,_tmpArea,_tmpAddress,_tmpPhone,_tmpEmail,_tmpWebsite,_tmpWebsiteStatus,_tmpPhoneSource,_tmpEmailSource,_tmpPitch,_tmpStatus,_tmpCreatedAt,_tmpVerifiedAt,_tmpOrigin,_tmpSourceUrl,_tmpFoundVia,_tmpProvider,_tmpAlternates,_tmpOtherPhones,_tmpOtherEmails,_tmpFacebook,_tmpInstagram,_tmpLinkedin,_tmpWhatsapp)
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
   * Deletes the row with this id in a write transaction. An id that matches no row deletes nothing
   * and raises no error.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM leads WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // One step runs the DELETE to completion; the statement returns no rows, so the step's
      // result is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Keeps one row per sourceId, the one with the smallest id, and deletes the rest, in one write
   * transaction. The subquery picks MIN(id) for each sourceId group. With rows 3, 7 and 9 sharing
   * sourceId "s1" and row 5 alone with "s2", the subquery gives 3 and 5, so rows 7 and 9 are
   * deleted. On a table with no duplicates it deletes nothing.
   */
  public override suspend fun deleteDuplicateSources(): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM leads WHERE id NOT IN (SELECT MIN(id) FROM leads GROUP BY sourceId)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // This single step evaluates the subquery and removes every row whose id is outside its
      // result.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row with this sourceId, not only the first, in one write transaction. When no
   * row matches, nothing changes.
   */
  public override suspend fun deleteBySourceId(sourceId: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM leads WHERE sourceId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sourceId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converter classes this DAO needs. The list is empty because every column is a
   * String or Long handled directly by bindText, bindLong, getText and getLong.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
