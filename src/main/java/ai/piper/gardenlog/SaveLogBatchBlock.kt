package ai.piper.gardenlog

import ai.piper.gardenlog.data.Entry
import ai.piper.gardenlog.data.gson
import ai.piper.gardenlog.data.newId

import java.util.SortedMap

/**
 * SortedMap iterates in ascending day order, so index 0 is the earliest day. An empty map saves
 * nothing.
 */
internal suspend fun GardenViewModel.saveLogBatchBlock(groups: SortedMap<Long, List<String>>, entry: Entry) {
    // The first day keeps the original entry id and its video; later days get new entries
    groups.entries.forEachIndexed { index, group ->
        repository.saveEntry(
            entry.copy(
                id = if (index == 0) entry.id else newId(),
                date = group.key,
                photosRaw = gson.toJson(group.value),
                videoFileName = if (index == 0) entry.videoFileName else null
            )
        )
    }
}
