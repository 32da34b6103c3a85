/*
 * Blank names throw IllegalArgumentException; other names are stored trimmed under gardenName.
 */
package ai.piper.gardenlog

import ai.piper.gardenlog.data.Preference

internal suspend fun GardenViewModel.renameGardenBlock(name: String) {
    require(name.isNotBlank()) { "请填写花园名称" }
    repository.dao.save(Preference("gardenName", name.trim()))
}
