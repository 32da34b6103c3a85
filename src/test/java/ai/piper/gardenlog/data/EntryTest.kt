/*
 * Tests the repository's rules for saving and deleting plants, entries, care and traits directly,
 * without any UI. Each test writes through repo and reads the plant or the stored rows back.
 * refuses is given the message the broken rule is expected to report.
 */
package ai.piper.gardenlog.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EntryTest : GardenTest() {
    private val rose = Plant(id = "p1", varietyName = "龙沙宝石")

    /**
     * A log's first photo becomes the cover. Saving the same log with a new photo list moves the
     * cover to its new first photo, b.jpg.
     */
    @Test fun logPhotosSetAndMoveTheCover() {
        io { repo.savePlant(rose) }
        val log = Entry(plantId = rose.id, photosRaw = """["a.jpg","b.jpg"]""")
        io { repo.saveEntry(log) }
        assertEquals("a.jpg", plant(rose.id).coverPhoto)
        io { repo.saveEntry(log.copy(photosRaw = """["b.jpg","c.jpg"]""")) }
        assertEquals("b.jpg", plant(rose.id).coverPhoto)
    }

    @Test fun bloomTagEndsTheWaitForFirstBloom() {
        io { repo.savePlant(rose.copy(awaitingFirstBloom = true)) }
        // A log tagged 盛放 with no photo or note is enough to end the wait.
        io { repo.saveEntry(Entry(plantId = rose.id, tagsRaw = """["盛放"]""")) }
        assertFalse(plant(rose.id).awaitingFirstBloom)
    }

    @Test fun rulesRefuseIncompleteRecords() {
        // A whitespace-only name counts as empty. None of the refused calls may store a plant,
        // which is checked at the end.
        refuses("请填写植物名称") { repo.savePlant(Plant(varietyName = " ")) }
        refuses("数量需要大于 0") { repo.savePlant(rose.copy(quantity = 0)) }
        refuses("价格需要是非负数字") { repo.savePlant(rose.copy(purchasePrice = Double.POSITIVE_INFINITY)) }
        refuses("请选择植物") { repo.saveEntry(Entry(note = "无主")) }
        // A log with no photo, note or tags.
        refuses("添加照片、文字或标签后再保存") { repo.saveEntry(Entry(plantId = rose.id)) }
        refuses("请选择 1–5 星") { repo.saveEntry(Entry(kind = "rating", plantId = rose.id, stars = 6)) }
        // A 大类 care record without a category.
        refuses("请选择分类") { repo.saveEntry(Entry(kind = "care", typeRaw = "浇水", scopeRaw = "大类")) }
        assertEquals(emptyList<Plant>(), io { dao.plants() })
    }

    @Test fun careFansOutToOneSinglePlantCopyEach() {
        val care = Entry(kind = "care", typeRaw = "施肥", scopeRaw = "全园")
        // p1 is listed twice but saved once. Each copy is scoped 单盆 and gets a fresh id, so the
        // original id is never stored.
        io { repo.saveCare(care, null, listOf("p1", "p2", "p1")) }
        val saved = io { dao.entries() }
        assertEquals(setOf("p1", "p2"), saved.map { it.plantId }.toSet())
        assertEquals(listOf("单盆", "单盆"), saved.map { it.scopeRaw })
        assertEquals(2, saved.map { it.id }.toSet().size)
        assertFalse(saved.any { it.id == care.id })
    }

    @Test fun repottingChangesTheContainerAndNotesTheOldOne() {
        io { repo.savePlant(rose) }
        val care = Entry(kind = "care", plantId = rose.id, typeRaw = "换盆", note = "加了缓释肥")
        io { repo.saveCare(care, "3加仑", emptyList()) }
        assertEquals("3加仑", plant(rose.id).container)
        // rose has no container set, so the note names the old one 原盆, followed by ； and the
        // user's note.
        assertEquals("原盆 → 3加仑；加了缓释肥", io { dao.entries() }.single().note)
    }

    @Test fun existingCareKeepsItsScopeAndRepotType() {
        io { repo.savePlant(rose) }
        val care = Entry(kind = "care", plantId = rose.id, typeRaw = "换盆")
        io { repo.saveCare(care, null) }
        // Once saved, the scope cannot change, whether by clearing plantId or by passing a plant
        // list, and a repot's type is fixed.
        refuses("已有养护记录不能改变作用范围") { repo.saveCare(care.copy(plantId = null, scopeRaw = "全园"), null) }
        refuses("已有养护记录不能改变作用范围") { repo.saveCare(care, null, listOf(rose.id)) }
        refuses("换盆记录不能修改类型") { repo.saveCare(care.copy(typeRaw = "浇水"), null) }
    }

    @Test fun deletingTheCoverLogPicksTheNewestRemainingPhoto() {
        io {
            repo.savePlant(rose.copy(coverPhoto = "c.jpg"))
            repo.saveEntry(Entry(plantId = rose.id, date = 1_000, photosRaw = """["old.jpg"]"""))
            repo.saveEntry(Entry(plantId = rose.id, date = 3_000, photosRaw = """["new.jpg"]"""))
        }
        // The cover log is dated between the other two. After it is deleted the cover goes to the
        // newest remaining photo, new.jpg at 3 000, not old.jpg at 1 000.
        val cover = Entry(plantId = rose.id, date = 2_000, photosRaw = """["c.jpg"]""")
        io { repo.saveEntry(cover); repo.deleteEntry(cover) }
        assertEquals("new.jpg", plant(rose.id).coverPhoto)
    }

    @Test fun traitsLandOnThePlantAndGroupsInTheRegistry() {
        io { repo.savePlant(rose) }
        // Text values are trimmed and the blank 香味 is dropped. The group map lands in the
        // preferences under the category's registry key.
        io { repo.saveTraits(rose.id, "月季", mapOf("耐热" to 2), mapOf("花色" to " 粉 ", "香味" to " "), mapOf("勤花" to "p")) }
        val saved = plant(rose.id)
        assertEquals(mapOf("耐热" to 2), PlantTraits.scores(saved.traitsRaw))
        assertEquals(mapOf("花色" to "粉"), PlantTraits.textMap(saved.profileTagsRaw))
        assertEquals(mapOf("勤花" to "p"), PlantTraits.textMap(pref(PlantTraits.registryKey("月季"))!!))
        // A score of 0 lies outside 1 to 5.
        refuses("特性评分需为 1–5 的整数") { repo.saveTraits(rose.id, "月季", mapOf("耐热" to 0), emptyMap(), emptyMap()) }
        // A category other than 月季, which the call above accepted, is refused.
        refuses("植物分类已更改，请重新打开特性编辑") { repo.saveTraits(rose.id, "百合", emptyMap(), emptyMap(), emptyMap()) }
    }
}
