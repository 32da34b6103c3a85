package ai.piper.gardenlog

import ai.piper.gardenlog.data.GardenPresentation
import ai.piper.gardenlog.data.GardenStatistics
import ai.piper.gardenlog.data.MediaStore
import ai.piper.gardenlog.data.Vocabulary
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.RemoteViews
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

class SprigWidget : AppWidgetProvider() {
    /**
     * Ignores the ids passed in and refreshes every widget of this provider, because update looks
     * the ids up again itself.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) = update(context)

    companion object {
        /**
         * Shows the garden name, a summary line and a cover photo on every placed widget. The
         * database is read with runBlocking, which blocks the calling thread until Room answers.
         */
        fun update(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, SprigWidget::class.java))
            // With no widget placed, returns before touching the database.
            if (ids.isEmpty()) return
            val dao = (context.applicationContext as SprigApplication).repository.dao
            val (plants, entries, prefs) = runBlocking { Triple(dao.plants(), dao.entries(), dao.preferences()) }
            val growing = plants.count { it.statusRaw !in Vocabulary.folded }
            val today = LocalDate.now()
            // An entry counts only when the day GardenStatistics.day gives for its time equals
            // today's local date.
            val logged = entries.count { GardenStatistics.day(it.date) == today }
            val views = RemoteViews(context.packageName, R.layout.sprig_widget)
            views.setTextViewText(R.id.widget_name, prefs.firstOrNull { it.key == "gardenName" }?.value ?: "我的花园")
            views.setTextViewText(R.id.widget_info, "$growing 株在养 · 今日 $logged 条记录")
            val cover = GardenPresentation.cover(plants, entries, null)?.let { decode(MediaStore(context).file(it).path) }
            if (cover != null) views.setImageViewBitmap(R.id.widget_photo, cover)
            else views.setImageViewResource(R.id.widget_photo, R.drawable.sprig_icon)
            views.setOnClickPendingIntent(R.id.widget_root, open(context, 0, "sprig://garden"))
            views.setOnClickPendingIntent(R.id.widget_add, open(context, 1, "sprig://add"))
            manager.updateAppWidget(ids, views)
        }

        // Halves the size until the longer side is at most 256 px, keeping the bitmap small enough
        // for RemoteViews. A missing or undecodable file gives null.
        private fun decode(path: String): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            // For a 3000×2000 photo the loop checks 3000/1, 3000/2, 3000/4 and 3000/8=375, all
            // above 256, so sample ends at 16 and 3000/16 gives 187. When the bounds pass fails,
            // outWidth and outHeight are -1, so the loop never runs.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 256) sample *= 2
            return BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
        }

        // Distinct request codes (0 and 1) keep the two links from sharing one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing match instead of keeping its old intent.
        private fun open(context: Context, code: Int, link: String): PendingIntent = PendingIntent.getActivity(
            context, code, Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
