/*
 * Plain container bundling plants, entries, categories, garden name, type, wishlist and a
 * trait-group map.
 */
package ai.piper.gardenlog.data

data class DecodedBackup(
    val plants: List<Plant>,
    val entries: List<Entry>,
    val categories: List<Category>,
    val gardenName: String,
    val gardenType: String,
    val wishlist: String,
    val traitGroups: Map<String, String> = emptyMap(),
)
