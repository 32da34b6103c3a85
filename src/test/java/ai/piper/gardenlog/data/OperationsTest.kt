/*
 * Drives the repository through the real dao and reads back rows and preference text, so each test
 * records a rule: how wishes in the "wishlist" preference and a plant's propagation rows are
 * replaced, deleted and refused, how milestones and cuttings are derived from a plant, and how
 * categories are renamed, purged, ordered and given covers.
 */
package ai.piper.gardenlog.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OperationsTest : GardenTest() {
    /**
     * Reads the wishlist preference as pairs of id and variety name; the !! fails the test if the
     * preference was never written.
     */
    private fun wishes() = jsonRows(pref("wishlist")!!).map { it.text("id") to it.text("varietyName") }

    @Test fun wishesAreAddedEditedAndDeleted() {
        io { repo.saveWish(obj("""{"id":"w1","varietyName":"朱丽叶"}"""), null) }
        // Passing "w1" as the edited id replaces that row rather than adding one, so a single row
        // remains with the new name.
        io { repo.saveWish(obj("""{"id":"w1","varietyName":"夏洛特"}"""), "w1") }
        assertEquals(listOf("w1" to "夏洛特"), wishes())
        // A null object with an id deletes that wish; the preference then still exists and holds
        // an empty list, since wishes() would otherwise fail on !!.
        io { repo.saveWish(null, "w1") }
        assertEquals(emptyList<Any>(), wishes())
    }

    @Test fun wishRules() {
        // A name of only whitespace counts as blank, a price of -1 is refused, and deleting an
        // unknown id is refused too; none of these writes the preference.
        refuses("请填写品种名称") { repo.saveWish(obj("""{"varietyName":" "}"""), null) }
        refuses("价格不能为负数") { repo.saveWish(obj("""{"varietyName":"朱丽叶","price":"-1"}"""), null) }
        refuses("心愿已删除，请重新打开") { repo.saveWish(null, "gone") }
        assertNull(pref("wishlist"))
    }

    @Test fun buyingAWishPlantsItAndRemovesTheWish() {
        io { repo.saveWish(obj("""{"id":"w1","varietyName":"朱丽叶"}"""), null) }
        io { repo.saveWish(obj("""{"id":"w2","varietyName":"夏洛特"}"""), null) }
        // Buying saves the given plant and removes only the bought wish, leaving w2 in place.
        io { repo.buyWish("w1", Plant(id = "p1", varietyName = "朱丽叶")) }
        assertEquals("朱丽叶", plant("p1").varietyName)
        assertEquals(listOf("w2" to "夏洛特"), wishes())
    }

    @Test fun propagationRowsAreAddedEditedAndDeleted() {
        io { repo.savePlant(Plant(id = "p1", varietyName = "乌托邦")) }
        fun row(count: Int) = obj("""{"id":"r1","date":"2024-05-01T00:00:00Z","blockName":"A","cuttingCount":$count}""")
        io { repo.savePropagation("p1", row(6), null) }
        io { repo.savePropagation("p1", row(8), "r1") }
        // Editing r1 in place leaves one row whose cuttingCount reads back as the text "8".
        assertEquals(listOf("8"), jsonRows(plant("p1").propagationRaw).map { it.text("cuttingCount") })
        // A second row r2 that reuses block name A is refused.
        refuses("繁殖分组名称已存在") { repo.savePropagation("p1", obj("""{"id":"r2","blockName":"A"}"""), null) }
        io { repo.savePropagation("p1", null, "r1") }
        // Deleting the last row leaves the text "[]" rather than null.
        assertEquals("[]", plant("p1").propagationRaw)
    }

    @Test fun milestonesStartWithArrivalThenOnePerPropagationRow() {
        val plant = Plant(id = "p1", varietyName = "乌托邦", plantedAt = 5_000, arrivedAt = 1_000, propagationRaw =
            """[{"id":"r1","date":"2024-05-01T00:00:00Z","cuttingCount":6,"survivedCount":4},{"id":"r2","date":"2024-06-01T00:00:00Z"}]""")
        val milestones = plantMilestones(plant)
        assertEquals(listOf("arrival", "propagation", "propagation"), milestones.map { it.kind })
        // The arrival milestone takes arrivedAt (1000), not plantedAt (5000).
        assertEquals(1_000L, milestones[0].date)
        // Each row gives one milestone whose id is "propagation-" plus its row id, even r2, which
        // has no counts.
        assertEquals(listOf("propagation-r1", "propagation-r2"), milestones.drop(1).map { it.id })
        assertEquals(timestamp("2024-05-01T00:00:00Z"), milestones[1].date)
        // The note is built from cuttingCount 6 and survivedCount 4.
        assertEquals("扦插 6 · 成活 4", milestones[1].note)
    }

    @Test fun cuttingInheritsFromItsMother() {
        val mother = Plant(category = "铁线莲", varietyName = "乌托邦", coverPhoto = "m.jpg", location = "南阳台", container = "5加仑",
            traitsRaw = """{"耐热":4}""", profileTagsRaw = """{"花色":"紫"}""", notes = "母株")
        io { repo.savePlant(mother) }
        val child = io { repo.keepCutting(mother.id, null, null, 7_000, null) }
        // The child copies category, name, cover, traits and profile tags but not location,
        // container or notes; it gets quantity 1, planted time 7000, the mother's id and her name,
        // while id and createdAt come from the saved child because they are generated.
        val expected = Plant(id = child.id, category = "铁线莲", varietyName = "乌托邦", coverPhoto = "m.jpg", quantity = 1, plantedAt = 7_000,
            traitsRaw = """{"耐热":4}""", profileTagsRaw = """{"花色":"紫"}""", parentUUID = mother.id, parentNameSnapshot = "乌托邦",
            createdAt = child.createdAt)
        assertEquals(expected, plant(child.id))
        assertNotEquals(mother.id, child.id)
    }

    @Test fun movingACategoryCarriesItsPlantsCareWishesCoverAndTraits() {
        io {
            repo.savePlant(Plant(id = "p1", category = "月季", varietyName = "朱丽叶"))
            repo.saveEntry(Entry(id = "e1", kind = "care", typeRaw = "打药", scopeRaw = "大类", category = "月季"))
            repo.saveWish(obj("""{"id":"w1","varietyName":"夏洛特","category":"月季"}"""), null)
            repo.setCategoryCover("月季", "c.jpg")
            dao.save(Preference(PlantTraits.registryKey("月季"), """{"勤花":"p"}"""))
            // The new name " 蔷薇 " is trimmed before use, as every assertion below expects.
            repo.moveCategory("月季", " 蔷薇 ")
        }
        assertEquals("蔷薇", plant("p1").category)
        assertEquals("蔷薇", io { dao.entries() }.single().category)
        assertEquals("蔷薇", jsonRows(pref("wishlist")!!).single().text("category"))
        assertEquals(listOf(Category("蔷薇", "c.jpg")), io { dao.categories() })
        assertEquals("""{"勤花":"p"}""", pref(PlantTraits.registryKey("蔷薇")))
        assertNull(pref(PlantTraits.registryKey("月季")))
        refuses("请输入不同的大类名称") { repo.moveCategory("蔷薇", "蔷薇") }
    }

    @Test fun purgingACategoryDeletesItsPlantsTheirRecordsAndCareButKeepsWishes() {
        io {
            repo.savePlant(Plant(id = "p1", category = "月季", varietyName = "朱丽叶"))
            repo.savePlant(Plant(id = "p2", category = "百合", varietyName = "木门"))
            repo.saveEntry(Entry(kind = "care", typeRaw = "打药", scopeRaw = "大类", category = "月季"))
            // Bare entries tied to plants: the one on p1 should go with its plant, the one on p2
            // (id "kept") should stay.
            dao.save(Entry(plantId = "p1")); dao.save(Entry(plantId = "p2", id = "kept"))
            repo.saveWish(obj("""{"id":"w1","varietyName":"夏洛特","category":"月季"}"""), null)
            repo.setCategoryCover("月季", "c.jpg")
            dao.save(Preference(PlantTraits.registryKey("月季"), """{"勤花":"p"}"""))
            repo.purgeCategory("月季")
        }
        assertEquals(listOf("p2"), io { dao.plants() }.map { it.id })
        assertEquals(listOf("kept"), io { dao.entries() }.map { it.id })
        // The wish stays but loses its category field.
        assertEquals("""[{"id":"w1","varietyName":"夏洛特"}]""", pref("wishlist"))
        assertEquals(emptyList<Category>(), io { dao.categories() })
        assertNull(pref(PlantTraits.registryKey("月季")))
    }

    @Test fun categoriesAreOrderedAndGivenCovers() {
        fun categories() = io { dao.categories() }.associate { it.name to (it.sortIndex to it.coverPhoto) }
        io { repo.orderCategories(listOf("多肉", "百合")); repo.setCategoryCover("百合", "b.jpg") }
        io { repo.orderCategories(listOf("月季", "多肉", "月季")) }
        // Worked case: the second order gives 月季 0 and 多肉 1, the later duplicate 月季 not overriding
        // the first; 百合, left out, keeps index 1 from the first call and its cover.
        assertEquals(mapOf("月季" to (0 to null), "多肉" to (1 to null), "百合" to (1 to "b.jpg")), categories())
        // A null order clears every index and a null cover clears the cover, while the category
        // rows themselves remain.
        io { repo.orderCategories(null); repo.setCategoryCover("百合", null) }
        assertEquals(mapOf("月季" to (null to null), "多肉" to (null to null), "百合" to (null to null)), categories())
    }
}
