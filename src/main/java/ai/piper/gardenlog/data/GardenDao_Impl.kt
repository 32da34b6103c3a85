package ai.piper.gardenlog.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GardenDao_Impl(
  private val __db: RoomDatabase,
) : GardenDao {
  private val __insertAdapterOfCategory: EntityInsertAdapter<Category> = object :
      EntityInsertAdapter<Category>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `categories` (`name`,`coverPhoto`,`sortIndex`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Category) {
      statement.bindText(1, entity.name)
      val _tmpCoverPhoto: String? = entity.coverPhoto
      if (_tmpCoverPhoto == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpCoverPhoto)
      }
      val _tmpSortIndex: Int? = entity.sortIndex
      if (_tmpSortIndex == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpSortIndex.toLong())
      }
    }
  }

  private val __deleteAdapterOfPlant: EntityDeleteOrUpdateAdapter<Plant> = object :
      EntityDeleteOrUpdateAdapter<Plant>() {
    protected override fun createQuery(): String = "DELETE FROM `plants` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Plant) {
      statement.bindText(1, entity.id)
    }
  }

  private val __deleteAdapterOfEntry: EntityDeleteOrUpdateAdapter<Entry> = object :
      EntityDeleteOrUpdateAdapter<Entry>() {
    protected override fun createQuery(): String = "DELETE FROM `entries` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Entry) {
      statement.bindText(1, entity.id)
    }
  }

  private val __upsertAdapterOfPlant: EntityUpsertAdapter<Plant> = EntityUpsertAdapter<Plant>(object
      : EntityInsertAdapter<Plant>() {
    protected override fun createQuery(): String = "INSERT INTO `plants` (`id`,`category`,`varietyName`,`coverPhoto`,`location`,`container`,`quantity`,`plantedAt`,`arrivedAt`,`purchasePrice`,`purchaseChannel`,`purchaseCondition`,`health`,`statusRaw`,`awaitingFirstBloom`,`cullCandidate`,`traitsRaw`,`profileTagsRaw`,`notes`,`parentUUID`,`parentNameSnapshot`,`propagationRaw`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Plant) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.category)
      statement.bindText(3, entity.varietyName)
      val _tmpCoverPhoto: String? = entity.coverPhoto
      if (_tmpCoverPhoto == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpCoverPhoto)
      }
      val _tmpLocation: String? = entity.location
      if (_tmpLocation == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpLocation)
      }
      val _tmpContainer: String? = entity.container
      if (_tmpContainer == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpContainer)
      }
      val _tmpQuantity: Int? = entity.quantity
      if (_tmpQuantity == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpQuantity.toLong())
      }
      statement.bindLong(8, entity.plantedAt)
      val _tmpArrivedAt: Long? = entity.arrivedAt
      if (_tmpArrivedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpArrivedAt)
      }
      val _tmpPurchasePrice: Double? = entity.purchasePrice
      if (_tmpPurchasePrice == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpPurchasePrice)
      }
      val _tmpPurchaseChannel: String? = entity.purchaseChannel
      if (_tmpPurchaseChannel == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpPurchaseChannel)
      }
      val _tmpPurchaseCondition: String? = entity.purchaseCondition
      if (_tmpPurchaseCondition == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpPurchaseCondition)
      }
      val _tmpHealth: String? = entity.health
      if (_tmpHealth == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpHealth)
      }
      statement.bindText(14, entity.statusRaw)
      val _tmp: Int = if (entity.awaitingFirstBloom) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      val _tmp_1: Int = if (entity.cullCandidate) 1 else 0
      statement.bindLong(16, _tmp_1.toLong())
      statement.bindText(17, entity.traitsRaw)
      statement.bindText(18, entity.profileTagsRaw)
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNotes)
      }
      val _tmpParentUUID: String? = entity.parentUUID
      if (_tmpParentUUID == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpParentUUID)
      }
      val _tmpParentNameSnapshot: String? = entity.parentNameSnapshot
      if (_tmpParentNameSnapshot == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpParentNameSnapshot)
      }
      statement.bindText(22, entity.propagationRaw)
      statement.bindLong(23, entity.createdAt)
    }
  }, object : EntityDeleteOrUpdateAdapter<Plant>() {
    protected override fun createQuery(): String = "UPDATE `plants` SET `id` = ?,`category` = ?,`varietyName` = ?,`coverPhoto` = ?,`location` = ?,`container` = ?,`quantity` = ?,`plantedAt` = ?,`arrivedAt` = ?,`purchasePrice` = ?,`purchaseChannel` = ?,`purchaseCondition` = ?,`health` = ?,`statusRaw` = ?,`awaitingFirstBloom` = ?,`cullCandidate` = ?,`traitsRaw` = ?,`profileTagsRaw` = ?,`notes` = ?,`parentUUID` = ?,`parentNameSnapshot` = ?,`propagationRaw` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Plant) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.category)
      statement.bindText(3, entity.varietyName)
      val _tmpCoverPhoto: String? = entity.coverPhoto
      if (_tmpCoverPhoto == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpCoverPhoto)
      }
      val _tmpLocation: String? = entity.location
      if (_tmpLocation == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpLocation)
      }
      val _tmpContainer: String? = entity.container
      if (_tmpContainer == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpContainer)
      }
      val _tmpQuantity: Int? = entity.quantity
      if (_tmpQuantity == null) {
        statement.bindNull(7)
      } else {
        statement.bindLong(7, _tmpQuantity.toLong())
      }
      statement.bindLong(8, entity.plantedAt)
      val _tmpArrivedAt: Long? = entity.arrivedAt
      if (_tmpArrivedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpArrivedAt)
      }
      val _tmpPurchasePrice: Double? = entity.purchasePrice
      if (_tmpPurchasePrice == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpPurchasePrice)
      }
      val _tmpPurchaseChannel: String? = entity.purchaseChannel
      if (_tmpPurchaseChannel == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpPurchaseChannel)
      }
      val _tmpPurchaseCondition: String? = entity.purchaseCondition
      if (_tmpPurchaseCondition == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpPurchaseCondition)
      }
      val _tmpHealth: String? = entity.health
      if (_tmpHealth == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpHealth)
      }
      statement.bindText(14, entity.statusRaw)
      val _tmp: Int = if (entity.awaitingFirstBloom) 1 else 0
      statement.bindLong(15, _tmp.toLong())
      val _tmp_1: Int = if (entity.cullCandidate) 1 else 0
      statement.bindLong(16, _tmp_1.toLong())
      statement.bindText(17, entity.traitsRaw)
      statement.bindText(18, entity.profileTagsRaw)
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNotes)
      }
      val _tmpParentUUID: String? = entity.parentUUID
      if (_tmpParentUUID == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpParentUUID)
      }
      val _tmpParentNameSnapshot: String? = entity.parentNameSnapshot
      if (_tmpParentNameSnapshot == null) {
        statement.bindNull(21)
      } else {
        statement.bindText(21, _tmpParentNameSnapshot)
      }
      statement.bindText(22, entity.propagationRaw)
      statement.bindLong(23, entity.createdAt)
      statement.bindText(24, entity.id)
    }
  })

  private val __upsertAdapterOfEntry: EntityUpsertAdapter<Entry> = EntityUpsertAdapter<Entry>(object
      : EntityInsertAdapter<Entry>() {
    protected override fun createQuery(): String = "INSERT INTO `entries` (`id`,`kind`,`plantId`,`date`,`note`,`photosRaw`,`tagsRaw`,`videoFileName`,`stars`,`typeRaw`,`scopeRaw`,`category`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Entry) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.kind)
      val _tmpPlantId: String? = entity.plantId
      if (_tmpPlantId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpPlantId)
      }
      statement.bindLong(4, entity.date)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpNote)
      }
      statement.bindText(6, entity.photosRaw)
      statement.bindText(7, entity.tagsRaw)
      val _tmpVideoFileName: String? = entity.videoFileName
      if (_tmpVideoFileName == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpVideoFileName)
      }
      val _tmpStars: Int? = entity.stars
      if (_tmpStars == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpStars.toLong())
      }
      val _tmpTypeRaw: String? = entity.typeRaw
      if (_tmpTypeRaw == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpTypeRaw)
      }
      statement.bindText(11, entity.scopeRaw)
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCategory)
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<Entry>() {
    protected override fun createQuery(): String = "UPDATE `entries` SET `id` = ?,`kind` = ?,`plantId` = ?,`date` = ?,`note` = ?,`photosRaw` = ?,`tagsRaw` = ?,`videoFileName` = ?,`stars` = ?,`typeRaw` = ?,`scopeRaw` = ?,`category` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Entry) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.kind)
      val _tmpPlantId: String? = entity.plantId
      if (_tmpPlantId == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpPlantId)
      }
      statement.bindLong(4, entity.date)
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpNote)
      }
      statement.bindText(6, entity.photosRaw)
      statement.bindText(7, entity.tagsRaw)
      val _tmpVideoFileName: String? = entity.videoFileName
      if (_tmpVideoFileName == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpVideoFileName)
      }
      val _tmpStars: Int? = entity.stars
      if (_tmpStars == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpStars.toLong())
      }
      val _tmpTypeRaw: String? = entity.typeRaw
      if (_tmpTypeRaw == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpTypeRaw)
      }
      statement.bindText(11, entity.scopeRaw)
      val _tmpCategory: String? = entity.category
      if (_tmpCategory == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpCategory)
      }
      statement.bindText(13, entity.id)
    }
  })

  private val __upsertAdapterOfPreference: EntityUpsertAdapter<Preference> =
      EntityUpsertAdapter<Preference>(object : EntityInsertAdapter<Preference>() {
    protected override fun createQuery(): String = "INSERT INTO `preferences` (`key`,`value`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Preference) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
    }
  }, object : EntityDeleteOrUpdateAdapter<Preference>() {
    protected override fun createQuery(): String = "UPDATE `preferences` SET `key` = ?,`value` = ? WHERE `key` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Preference) {
      statement.bindText(1, entity.key)
      statement.bindText(2, entity.value)
      statement.bindText(3, entity.key)
    }
  })

  private val __upsertAdapterOfCategory: EntityUpsertAdapter<Category> =
      EntityUpsertAdapter<Category>(object : EntityInsertAdapter<Category>() {
    protected override fun createQuery(): String = "INSERT INTO `categories` (`name`,`coverPhoto`,`sortIndex`) VALUES (?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Category) {
      statement.bindText(1, entity.name)
      val _tmpCoverPhoto: String? = entity.coverPhoto
      if (_tmpCoverPhoto == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpCoverPhoto)
      }
      val _tmpSortIndex: Int? = entity.sortIndex
      if (_tmpSortIndex == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpSortIndex.toLong())
      }
    }
  }, object : EntityDeleteOrUpdateAdapter<Category>() {
    protected override fun createQuery(): String = "UPDATE `categories` SET `name` = ?,`coverPhoto` = ?,`sortIndex` = ? WHERE `name` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Category) {
      statement.bindText(1, entity.name)
      val _tmpCoverPhoto: String? = entity.coverPhoto
      if (_tmpCoverPhoto == null) {
        statement.bindNull(2)
      } else {
        statement.bindText(2, _tmpCoverPhoto)
      }
      val _tmpSortIndex: Int? = entity.sortIndex
      if (_tmpSortIndex == null) {
        statement.bindNull(3)
      } else {
        statement.bindLong(3, _tmpSortIndex.toLong())
      }
      statement.bindText(4, entity.name)
    }
  })

  public override suspend fun insert(category: Category): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfCategory.insert(_connection, category)
  }

  public override suspend fun delete(plant: Plant): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfPlant.handle(_connection, plant)
  }

  public override suspend fun delete(entry: Entry): Unit = performSuspending(__db, false, true) {
      _connection ->
    __deleteAdapterOfEntry.handle(_connection, entry)
  }

  public override suspend fun save(plant: Plant): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfPlant.upsert(_connection, plant)
  }

  public override suspend fun save(entry: Entry): Unit = performSuspending(__db, false, true) {
      _connection ->
    __upsertAdapterOfEntry.upsert(_connection, entry)
  }

  public override suspend fun save(preference: Preference): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfPreference.upsert(_connection, preference)
  }

  public override suspend fun save(category: Category): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfCategory.upsert(_connection, category)
  }

  public override fun observePlants(): Flow<List<Plant>> {
    val _sql: String = "SELECT * FROM plants ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("plants")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfVarietyName: Int = getColumnIndexOrThrow(_stmt, "varietyName")
        val _columnIndexOfCoverPhoto: Int = getColumnIndexOrThrow(_stmt, "coverPhoto")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfPlantedAt: Int = getColumnIndexOrThrow(_stmt, "plantedAt")
        val _columnIndexOfArrivedAt: Int = getColumnIndexOrThrow(_stmt, "arrivedAt")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseChannel: Int = getColumnIndexOrThrow(_stmt, "purchaseChannel")
        val _columnIndexOfPurchaseCondition: Int = getColumnIndexOrThrow(_stmt, "purchaseCondition")
        val _columnIndexOfHealth: Int = getColumnIndexOrThrow(_stmt, "health")
        val _columnIndexOfStatusRaw: Int = getColumnIndexOrThrow(_stmt, "statusRaw")
        val _columnIndexOfAwaitingFirstBloom: Int = getColumnIndexOrThrow(_stmt, "awaitingFirstBloom")
        val _columnIndexOfCullCandidate: Int = getColumnIndexOrThrow(_stmt, "cullCandidate")
        val _columnIndexOfTraitsRaw: Int = getColumnIndexOrThrow(_stmt, "traitsRaw")
        val _columnIndexOfProfileTagsRaw: Int = getColumnIndexOrThrow(_stmt, "profileTagsRaw")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfParentUUID: Int = getColumnIndexOrThrow(_stmt, "parentUUID")
        val _columnIndexOfParentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "parentNameSnapshot")
        val _columnIndexOfPropagationRaw: Int = getColumnIndexOrThrow(_stmt, "propagationRaw")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Plant> = mutableListOf()
        while (_stmt.step()) {
          val _item: Plant
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpVarietyName: String
          _tmpVarietyName = _stmt.getText(_columnIndexOfVarietyName)
          val _tmpCoverPhoto: String?
          if (_stmt.isNull(_columnIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null
          } else {
            _tmpCoverPhoto = _stmt.getText(_columnIndexOfCoverPhoto)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpContainer: String?
          if (_stmt.isNull(_columnIndexOfContainer)) {
            _tmpContainer = null
          } else {
            _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          }
          val _tmpQuantity: Int?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          }
          val _tmpPlantedAt: Long
          _tmpPlantedAt = _stmt.getLong(_columnIndexOfPlantedAt)
          val _tmpArrivedAt: Long?
          if (_stmt.isNull(_columnIndexOfArrivedAt)) {
            _tmpArrivedAt = null
          } else {
            _tmpArrivedAt = _stmt.getLong(_columnIndexOfArrivedAt)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseChannel: String?
          if (_stmt.isNull(_columnIndexOfPurchaseChannel)) {
            _tmpPurchaseChannel = null
          } else {
            _tmpPurchaseChannel = _stmt.getText(_columnIndexOfPurchaseChannel)
          }
          val _tmpPurchaseCondition: String?
          if (_stmt.isNull(_columnIndexOfPurchaseCondition)) {
            _tmpPurchaseCondition = null
          } else {
            _tmpPurchaseCondition = _stmt.getText(_columnIndexOfPurchaseCondition)
          }
          val _tmpHealth: String?
          if (_stmt.isNull(_columnIndexOfHealth)) {
            _tmpHealth = null
          } else {
            _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          }
          val _tmpStatusRaw: String
          _tmpStatusRaw = _stmt.getText(_columnIndexOfStatusRaw)
          val _tmpAwaitingFirstBloom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAwaitingFirstBloom).toInt()
          _tmpAwaitingFirstBloom = _tmp != 0
          val _tmpCullCandidate: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCullCandidate).toInt()
          _tmpCullCandidate = _tmp_1 != 0
          val _tmpTraitsRaw: String
          _tmpTraitsRaw = _stmt.getText(_columnIndexOfTraitsRaw)
          val _tmpProfileTagsRaw: String
          _tmpProfileTagsRaw = _stmt.getText(_columnIndexOfProfileTagsRaw)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpParentUUID: String?
          if (_stmt.isNull(_columnIndexOfParentUUID)) {
            _tmpParentUUID = null
          } else {
            _tmpParentUUID = _stmt.getText(_columnIndexOfParentUUID)
          }
          val _tmpParentNameSnapshot: String?
          if (_stmt.isNull(_columnIndexOfParentNameSnapshot)) {
            _tmpParentNameSnapshot = null
          } else {
            _tmpParentNameSnapshot = _stmt.getText(_columnIndexOfParentNameSnapshot)
          }
          val _tmpPropagationRaw: String
          _tmpPropagationRaw = _stmt.getText(_columnIndexOfPropagationRaw)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              Plant(_tmpId,_tmpCategory,_tmpVarietyName,_tmpCoverPhoto,_tmpLocation,_tmpContainer,_tmpQuantity,_tmpPlantedAt,_tmpArrivedAt,_tmpPurchasePrice,_tmpPurchaseChannel,_tmpPurchaseCondition,_tmpHealth,_tmpStatusRaw,_tmpAwaitingFirstBloom,_tmpCullCandidate,_tmpTraitsRaw,_tmpProfileTagsRaw,_tmpNotes,_tmpParentUUID,_tmpParentNameSnapshot,_tmpPropagationRaw,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeEntries(): Flow<List<Entry>> {
    val _sql: String = "SELECT * FROM entries ORDER BY date DESC, id"
    return createFlow(__db, false, arrayOf("entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotosRaw: Int = getColumnIndexOrThrow(_stmt, "photosRaw")
        val _columnIndexOfTagsRaw: Int = getColumnIndexOrThrow(_stmt, "tagsRaw")
        val _columnIndexOfVideoFileName: Int = getColumnIndexOrThrow(_stmt, "videoFileName")
        val _columnIndexOfStars: Int = getColumnIndexOrThrow(_stmt, "stars")
        val _columnIndexOfTypeRaw: Int = getColumnIndexOrThrow(_stmt, "typeRaw")
        val _columnIndexOfScopeRaw: Int = getColumnIndexOrThrow(_stmt, "scopeRaw")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: MutableList<Entry> = mutableListOf()
        while (_stmt.step()) {
          val _item: Entry
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPlantId: String?
          if (_stmt.isNull(_columnIndexOfPlantId)) {
            _tmpPlantId = null
          } else {
            _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          }
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPhotosRaw: String
          _tmpPhotosRaw = _stmt.getText(_columnIndexOfPhotosRaw)
          val _tmpTagsRaw: String
          _tmpTagsRaw = _stmt.getText(_columnIndexOfTagsRaw)
          val _tmpVideoFileName: String?
          if (_stmt.isNull(_columnIndexOfVideoFileName)) {
            _tmpVideoFileName = null
          } else {
            _tmpVideoFileName = _stmt.getText(_columnIndexOfVideoFileName)
          }
          val _tmpStars: Int?
          if (_stmt.isNull(_columnIndexOfStars)) {
            _tmpStars = null
          } else {
            _tmpStars = _stmt.getLong(_columnIndexOfStars).toInt()
          }
          val _tmpTypeRaw: String?
          if (_stmt.isNull(_columnIndexOfTypeRaw)) {
            _tmpTypeRaw = null
          } else {
            _tmpTypeRaw = _stmt.getText(_columnIndexOfTypeRaw)
          }
          val _tmpScopeRaw: String
          _tmpScopeRaw = _stmt.getText(_columnIndexOfScopeRaw)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          _item =
              Entry(_tmpId,_tmpKind,_tmpPlantId,_tmpDate,_tmpNote,_tmpPhotosRaw,_tmpTagsRaw,_tmpVideoFileName,_tmpStars,_tmpTypeRaw,_tmpScopeRaw,_tmpCategory)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observePreferences(): Flow<List<Preference>> {
    val _sql: String = "SELECT * FROM preferences"
    return createFlow(__db, false, arrayOf("preferences")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<Preference> = mutableListOf()
        while (_stmt.step()) {
          val _item: Preference
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = Preference(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCategories(): Flow<List<Category>> {
    val _sql: String = "SELECT * FROM categories"
    return createFlow(__db, false, arrayOf("categories")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoverPhoto: Int = getColumnIndexOrThrow(_stmt, "coverPhoto")
        val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sortIndex")
        val _result: MutableList<Category> = mutableListOf()
        while (_stmt.step()) {
          val _item: Category
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoverPhoto: String?
          if (_stmt.isNull(_columnIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null
          } else {
            _tmpCoverPhoto = _stmt.getText(_columnIndexOfCoverPhoto)
          }
          val _tmpSortIndex: Int?
          if (_stmt.isNull(_columnIndexOfSortIndex)) {
            _tmpSortIndex = null
          } else {
            _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex).toInt()
          }
          _item = Category(_tmpName,_tmpCoverPhoto,_tmpSortIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun plants(): List<Plant> {
    val _sql: String = "SELECT * FROM plants"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfVarietyName: Int = getColumnIndexOrThrow(_stmt, "varietyName")
        val _columnIndexOfCoverPhoto: Int = getColumnIndexOrThrow(_stmt, "coverPhoto")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfPlantedAt: Int = getColumnIndexOrThrow(_stmt, "plantedAt")
        val _columnIndexOfArrivedAt: Int = getColumnIndexOrThrow(_stmt, "arrivedAt")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseChannel: Int = getColumnIndexOrThrow(_stmt, "purchaseChannel")
        val _columnIndexOfPurchaseCondition: Int = getColumnIndexOrThrow(_stmt, "purchaseCondition")
        val _columnIndexOfHealth: Int = getColumnIndexOrThrow(_stmt, "health")
        val _columnIndexOfStatusRaw: Int = getColumnIndexOrThrow(_stmt, "statusRaw")
        val _columnIndexOfAwaitingFirstBloom: Int = getColumnIndexOrThrow(_stmt, "awaitingFirstBloom")
        val _columnIndexOfCullCandidate: Int = getColumnIndexOrThrow(_stmt, "cullCandidate")
        val _columnIndexOfTraitsRaw: Int = getColumnIndexOrThrow(_stmt, "traitsRaw")
        val _columnIndexOfProfileTagsRaw: Int = getColumnIndexOrThrow(_stmt, "profileTagsRaw")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfParentUUID: Int = getColumnIndexOrThrow(_stmt, "parentUUID")
        val _columnIndexOfParentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "parentNameSnapshot")
        val _columnIndexOfPropagationRaw: Int = getColumnIndexOrThrow(_stmt, "propagationRaw")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Plant> = mutableListOf()
        while (_stmt.step()) {
          val _item: Plant
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpVarietyName: String
          _tmpVarietyName = _stmt.getText(_columnIndexOfVarietyName)
          val _tmpCoverPhoto: String?
          if (_stmt.isNull(_columnIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null
          } else {
            _tmpCoverPhoto = _stmt.getText(_columnIndexOfCoverPhoto)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpContainer: String?
          if (_stmt.isNull(_columnIndexOfContainer)) {
            _tmpContainer = null
          } else {
            _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          }
          val _tmpQuantity: Int?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          }
          val _tmpPlantedAt: Long
          _tmpPlantedAt = _stmt.getLong(_columnIndexOfPlantedAt)
          val _tmpArrivedAt: Long?
          if (_stmt.isNull(_columnIndexOfArrivedAt)) {
            _tmpArrivedAt = null
          } else {
            _tmpArrivedAt = _stmt.getLong(_columnIndexOfArrivedAt)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseChannel: String?
          if (_stmt.isNull(_columnIndexOfPurchaseChannel)) {
            _tmpPurchaseChannel = null
          } else {
            _tmpPurchaseChannel = _stmt.getText(_columnIndexOfPurchaseChannel)
          }
          val _tmpPurchaseCondition: String?
          if (_stmt.isNull(_columnIndexOfPurchaseCondition)) {
            _tmpPurchaseCondition = null
          } else {
            _tmpPurchaseCondition = _stmt.getText(_columnIndexOfPurchaseCondition)
          }
          val _tmpHealth: String?
          if (_stmt.isNull(_columnIndexOfHealth)) {
            _tmpHealth = null
          } else {
            _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          }
          val _tmpStatusRaw: String
          _tmpStatusRaw = _stmt.getText(_columnIndexOfStatusRaw)
          val _tmpAwaitingFirstBloom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAwaitingFirstBloom).toInt()
          _tmpAwaitingFirstBloom = _tmp != 0
          val _tmpCullCandidate: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCullCandidate).toInt()
          _tmpCullCandidate = _tmp_1 != 0
          val _tmpTraitsRaw: String
          _tmpTraitsRaw = _stmt.getText(_columnIndexOfTraitsRaw)
          val _tmpProfileTagsRaw: String
          _tmpProfileTagsRaw = _stmt.getText(_columnIndexOfProfileTagsRaw)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpParentUUID: String?
          if (_stmt.isNull(_columnIndexOfParentUUID)) {
            _tmpParentUUID = null
          } else {
            _tmpParentUUID = _stmt.getText(_columnIndexOfParentUUID)
          }
          val _tmpParentNameSnapshot: String?
          if (_stmt.isNull(_columnIndexOfParentNameSnapshot)) {
            _tmpParentNameSnapshot = null
          } else {
            _tmpParentNameSnapshot = _stmt.getText(_columnIndexOfParentNameSnapshot)
          }
          val _tmpPropagationRaw: String
          _tmpPropagationRaw = _stmt.getText(_columnIndexOfPropagationRaw)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              Plant(_tmpId,_tmpCategory,_tmpVarietyName,_tmpCoverPhoto,_tmpLocation,_tmpContainer,_tmpQuantity,_tmpPlantedAt,_tmpArrivedAt,_tmpPurchasePrice,_tmpPurchaseChannel,_tmpPurchaseCondition,_tmpHealth,_tmpStatusRaw,_tmpAwaitingFirstBloom,_tmpCullCandidate,_tmpTraitsRaw,_tmpProfileTagsRaw,_tmpNotes,_tmpParentUUID,_tmpParentNameSnapshot,_tmpPropagationRaw,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun entries(): List<Entry> {
    val _sql: String = "SELECT * FROM entries"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfPlantId: Int = getColumnIndexOrThrow(_stmt, "plantId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfPhotosRaw: Int = getColumnIndexOrThrow(_stmt, "photosRaw")
        val _columnIndexOfTagsRaw: Int = getColumnIndexOrThrow(_stmt, "tagsRaw")
        val _columnIndexOfVideoFileName: Int = getColumnIndexOrThrow(_stmt, "videoFileName")
        val _columnIndexOfStars: Int = getColumnIndexOrThrow(_stmt, "stars")
        val _columnIndexOfTypeRaw: Int = getColumnIndexOrThrow(_stmt, "typeRaw")
        val _columnIndexOfScopeRaw: Int = getColumnIndexOrThrow(_stmt, "scopeRaw")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: MutableList<Entry> = mutableListOf()
        while (_stmt.step()) {
          val _item: Entry
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpPlantId: String?
          if (_stmt.isNull(_columnIndexOfPlantId)) {
            _tmpPlantId = null
          } else {
            _tmpPlantId = _stmt.getText(_columnIndexOfPlantId)
          }
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpPhotosRaw: String
          _tmpPhotosRaw = _stmt.getText(_columnIndexOfPhotosRaw)
          val _tmpTagsRaw: String
          _tmpTagsRaw = _stmt.getText(_columnIndexOfTagsRaw)
          val _tmpVideoFileName: String?
          if (_stmt.isNull(_columnIndexOfVideoFileName)) {
            _tmpVideoFileName = null
          } else {
            _tmpVideoFileName = _stmt.getText(_columnIndexOfVideoFileName)
          }
          val _tmpStars: Int?
          if (_stmt.isNull(_columnIndexOfStars)) {
            _tmpStars = null
          } else {
            _tmpStars = _stmt.getLong(_columnIndexOfStars).toInt()
          }
          val _tmpTypeRaw: String?
          if (_stmt.isNull(_columnIndexOfTypeRaw)) {
            _tmpTypeRaw = null
          } else {
            _tmpTypeRaw = _stmt.getText(_columnIndexOfTypeRaw)
          }
          val _tmpScopeRaw: String
          _tmpScopeRaw = _stmt.getText(_columnIndexOfScopeRaw)
          val _tmpCategory: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmpCategory = null
          } else {
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          }
          _item =
              Entry(_tmpId,_tmpKind,_tmpPlantId,_tmpDate,_tmpNote,_tmpPhotosRaw,_tmpTagsRaw,_tmpVideoFileName,_tmpStars,_tmpTypeRaw,_tmpScopeRaw,_tmpCategory)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun categories(): List<Category> {
    val _sql: String = "SELECT * FROM categories"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCoverPhoto: Int = getColumnIndexOrThrow(_stmt, "coverPhoto")
        val _columnIndexOfSortIndex: Int = getColumnIndexOrThrow(_stmt, "sortIndex")
        val _result: MutableList<Category> = mutableListOf()
        while (_stmt.step()) {
          val _item: Category
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCoverPhoto: String?
          if (_stmt.isNull(_columnIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null
          } else {
            _tmpCoverPhoto = _stmt.getText(_columnIndexOfCoverPhoto)
          }
          val _tmpSortIndex: Int?
          if (_stmt.isNull(_columnIndexOfSortIndex)) {
            _tmpSortIndex = null
          } else {
            _tmpSortIndex = _stmt.getLong(_columnIndexOfSortIndex).toInt()
          }
          _item = Category(_tmpName,_tmpCoverPhoto,_tmpSortIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun preferences(): List<Preference> {
    val _sql: String = "SELECT * FROM preferences"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
        val _result: MutableList<Preference> = mutableListOf()
        while (_stmt.step()) {
          val _item: Preference
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpValue: String
          _tmpValue = _stmt.getText(_columnIndexOfValue)
          _item = Preference(_tmpKey,_tmpValue)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun plant(id: String): Plant? {
    val _sql: String = "SELECT * FROM plants WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfVarietyName: Int = getColumnIndexOrThrow(_stmt, "varietyName")
        val _columnIndexOfCoverPhoto: Int = getColumnIndexOrThrow(_stmt, "coverPhoto")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfContainer: Int = getColumnIndexOrThrow(_stmt, "container")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfPlantedAt: Int = getColumnIndexOrThrow(_stmt, "plantedAt")
        val _columnIndexOfArrivedAt: Int = getColumnIndexOrThrow(_stmt, "arrivedAt")
        val _columnIndexOfPurchasePrice: Int = getColumnIndexOrThrow(_stmt, "purchasePrice")
        val _columnIndexOfPurchaseChannel: Int = getColumnIndexOrThrow(_stmt, "purchaseChannel")
        val _columnIndexOfPurchaseCondition: Int = getColumnIndexOrThrow(_stmt, "purchaseCondition")
        val _columnIndexOfHealth: Int = getColumnIndexOrThrow(_stmt, "health")
        val _columnIndexOfStatusRaw: Int = getColumnIndexOrThrow(_stmt, "statusRaw")
        val _columnIndexOfAwaitingFirstBloom: Int = getColumnIndexOrThrow(_stmt, "awaitingFirstBloom")
        val _columnIndexOfCullCandidate: Int = getColumnIndexOrThrow(_stmt, "cullCandidate")
        val _columnIndexOfTraitsRaw: Int = getColumnIndexOrThrow(_stmt, "traitsRaw")
        val _columnIndexOfProfileTagsRaw: Int = getColumnIndexOrThrow(_stmt, "profileTagsRaw")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfParentUUID: Int = getColumnIndexOrThrow(_stmt, "parentUUID")
        val _columnIndexOfParentNameSnapshot: Int = getColumnIndexOrThrow(_stmt, "parentNameSnapshot")
        val _columnIndexOfPropagationRaw: Int = getColumnIndexOrThrow(_stmt, "propagationRaw")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: Plant?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpVarietyName: String
          _tmpVarietyName = _stmt.getText(_columnIndexOfVarietyName)
          val _tmpCoverPhoto: String?
          if (_stmt.isNull(_columnIndexOfCoverPhoto)) {
            _tmpCoverPhoto = null
          } else {
            _tmpCoverPhoto = _stmt.getText(_columnIndexOfCoverPhoto)
          }
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpContainer: String?
          if (_stmt.isNull(_columnIndexOfContainer)) {
            _tmpContainer = null
          } else {
            _tmpContainer = _stmt.getText(_columnIndexOfContainer)
          }
          val _tmpQuantity: Int?
          if (_stmt.isNull(_columnIndexOfQuantity)) {
            _tmpQuantity = null
          } else {
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
          }
          val _tmpPlantedAt: Long
          _tmpPlantedAt = _stmt.getLong(_columnIndexOfPlantedAt)
          val _tmpArrivedAt: Long?
          if (_stmt.isNull(_columnIndexOfArrivedAt)) {
            _tmpArrivedAt = null
          } else {
            _tmpArrivedAt = _stmt.getLong(_columnIndexOfArrivedAt)
          }
          val _tmpPurchasePrice: Double?
          if (_stmt.isNull(_columnIndexOfPurchasePrice)) {
            _tmpPurchasePrice = null
          } else {
            _tmpPurchasePrice = _stmt.getDouble(_columnIndexOfPurchasePrice)
          }
          val _tmpPurchaseChannel: String?
          if (_stmt.isNull(_columnIndexOfPurchaseChannel)) {
            _tmpPurchaseChannel = null
          } else {
            _tmpPurchaseChannel = _stmt.getText(_columnIndexOfPurchaseChannel)
          }
          val _tmpPurchaseCondition: String?
          if (_stmt.isNull(_columnIndexOfPurchaseCondition)) {
            _tmpPurchaseCondition = null
          } else {
            _tmpPurchaseCondition = _stmt.getText(_columnIndexOfPurchaseCondition)
          }
          val _tmpHealth: String?
          if (_stmt.isNull(_columnIndexOfHealth)) {
            _tmpHealth = null
          } else {
            _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          }
          val _tmpStatusRaw: String
          _tmpStatusRaw = _stmt.getText(_columnIndexOfStatusRaw)
          val _tmpAwaitingFirstBloom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAwaitingFirstBloom).toInt()
          _tmpAwaitingFirstBloom = _tmp != 0
          val _tmpCullCandidate: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCullCandidate).toInt()
          _tmpCullCandidate = _tmp_1 != 0
          val _tmpTraitsRaw: String
          _tmpTraitsRaw = _stmt.getText(_columnIndexOfTraitsRaw)
          val _tmpProfileTagsRaw: String
          _tmpProfileTagsRaw = _stmt.getText(_columnIndexOfProfileTagsRaw)
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpParentUUID: String?
          if (_stmt.isNull(_columnIndexOfParentUUID)) {
            _tmpParentUUID = null
          } else {
            _tmpParentUUID = _stmt.getText(_columnIndexOfParentUUID)
          }
          val _tmpParentNameSnapshot: String?
          if (_stmt.isNull(_columnIndexOfParentNameSnapshot)) {
            _tmpParentNameSnapshot = null
          } else {
            _tmpParentNameSnapshot = _stmt.getText(_columnIndexOfParentNameSnapshot)
          }
          val _tmpPropagationRaw: String
          _tmpPropagationRaw = _stmt.getText(_columnIndexOfPropagationRaw)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              Plant(_tmpId,_tmpCategory,_tmpVarietyName,_tmpCoverPhoto,_tmpLocation,_tmpContainer,_tmpQuantity,_tmpPlantedAt,_tmpArrivedAt,_tmpPurchasePrice,_tmpPurchaseChannel,_tmpPurchaseCondition,_tmpHealth,_tmpStatusRaw,_tmpAwaitingFirstBloom,_tmpCullCandidate,_tmpTraitsRaw,_tmpProfileTagsRaw,_tmpNotes,_tmpParentUUID,_tmpParentNameSnapshot,_tmpPropagationRaw,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteCategory(name: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM categories WHERE name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, name)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deletePreference(key: String): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM preferences WHERE `key` = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, key)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
