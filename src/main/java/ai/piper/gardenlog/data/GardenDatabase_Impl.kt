package ai.piper.gardenlog.`data`

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.String
import kotlin.collections.List
import kotlin.collections.Map
import kotlin.collections.MutableList
import kotlin.collections.MutableMap
import kotlin.collections.MutableSet
import kotlin.collections.Set
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class GardenDatabase_Impl : GardenDatabase() {
  private val _gardenDao: Lazy<GardenDao> = lazy {
    GardenDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "f36e8f96d236c6f66d36ede37cfffc0e", "f36e8f96d236c6f66d36ede37cfffc0e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `plants` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `varietyName` TEXT NOT NULL, `coverPhoto` TEXT, `location` TEXT, `container` TEXT, `quantity` INTEGER, `plantedAt` INTEGER NOT NULL, `arrivedAt` INTEGER, `purchasePrice` REAL, `purchaseChannel` TEXT, `purchaseCondition` TEXT, `health` TEXT, `statusRaw` TEXT NOT NULL, `awaitingFirstBloom` INTEGER NOT NULL, `cullCandidate` INTEGER NOT NULL, `traitsRaw` TEXT NOT NULL, `profileTagsRaw` TEXT NOT NULL, `notes` TEXT, `parentUUID` TEXT, `parentNameSnapshot` TEXT, `propagationRaw` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `entries` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `plantId` TEXT, `date` INTEGER NOT NULL, `note` TEXT, `photosRaw` TEXT NOT NULL, `tagsRaw` TEXT NOT NULL, `videoFileName` TEXT, `stars` INTEGER, `typeRaw` TEXT, `scopeRaw` TEXT NOT NULL, `category` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `preferences` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`name` TEXT NOT NULL, `coverPhoto` TEXT, `sortIndex` INTEGER, PRIMARY KEY(`name`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)").use { _stmt ->
          _stmt.bindText(1, identityHash)
          _stmt.step()
        }
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `plants`")
        connection.execSQL("DROP TABLE IF EXISTS `entries`")
        connection.execSQL("DROP TABLE IF EXISTS `preferences`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPlants: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlants.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("varietyName", TableInfo.Column("varietyName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("coverPhoto", TableInfo.Column("coverPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("location", TableInfo.Column("location", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("container", TableInfo.Column("container", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("quantity", TableInfo.Column("quantity", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("plantedAt", TableInfo.Column("plantedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("arrivedAt", TableInfo.Column("arrivedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("purchasePrice", TableInfo.Column("purchasePrice", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("purchaseChannel", TableInfo.Column("purchaseChannel", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("purchaseCondition", TableInfo.Column("purchaseCondition", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("health", TableInfo.Column("health", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("statusRaw", TableInfo.Column("statusRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("awaitingFirstBloom", TableInfo.Column("awaitingFirstBloom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("cullCandidate", TableInfo.Column("cullCandidate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("traitsRaw", TableInfo.Column("traitsRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("profileTagsRaw", TableInfo.Column("profileTagsRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("parentUUID", TableInfo.Column("parentUUID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("parentNameSnapshot", TableInfo.Column("parentNameSnapshot", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("propagationRaw", TableInfo.Column("propagationRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlants.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlants: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlants: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlants: TableInfo = TableInfo("plants", _columnsPlants, _foreignKeysPlants, _indicesPlants)
        val _existingPlants: TableInfo = read(connection, "plants")
        if (!_infoPlants.equals(_existingPlants)) {
          return RoomOpenDelegate.ValidationResult(false, """plants(ai.piper.gardenlog.data.Plant).
              | Expected:
              |""".trimMargin() + _infoPlants + """
              |
              | Found:
              |""".trimMargin() + _existingPlants)
        }
        val _columnsEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEntries.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("plantId", TableInfo.Column("plantId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("photosRaw", TableInfo.Column("photosRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("tagsRaw", TableInfo.Column("tagsRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("videoFileName", TableInfo.Column("videoFileName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("stars", TableInfo.Column("stars", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("typeRaw", TableInfo.Column("typeRaw", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("scopeRaw", TableInfo.Column("scopeRaw", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEntries.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoEntries: TableInfo = TableInfo("entries", _columnsEntries, _foreignKeysEntries, _indicesEntries)
        val _existingEntries: TableInfo = read(connection, "entries")
        if (!_infoEntries.equals(_existingEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """entries(ai.piper.gardenlog.data.Entry).
              | Expected:
              |""".trimMargin() + _infoEntries + """
              |
              | Found:
              |""".trimMargin() + _existingEntries)
        }
        val _columnsPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPreferences.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPreferences.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPreferences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPreferences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPreferences: TableInfo = TableInfo("preferences", _columnsPreferences, _foreignKeysPreferences, _indicesPreferences)
        val _existingPreferences: TableInfo = read(connection, "preferences")
        if (!_infoPreferences.equals(_existingPreferences)) {
          return RoomOpenDelegate.ValidationResult(false, """preferences(ai.piper.gardenlog.data.Preference).
              | Expected:
              |""".trimMargin() + _infoPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingPreferences)
        }
        val _columnsCategories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("coverPhoto", TableInfo.Column("coverPhoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("sortIndex", TableInfo.Column("sortIndex", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCategories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """categories(ai.piper.gardenlog.data.Category).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "plants", "entries", "preferences", "categories")
  }

  public override fun clearAllTables() {
    super.performClear(false, "plants", "entries", "preferences", "categories")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GardenDao::class, GardenDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun dao(): GardenDao = _gardenDao.value
}
