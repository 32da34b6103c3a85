/*
 * Formats user-facing text and amounts from a preferences map supplied through a composition
 * local. localized swaps a string for its translation, and Text wraps the Material3 Text so that
 * every string it shows goes through localized first. money and phrase read the same map for
 * currency and language. Without a provider, the empty default map makes everything fall back to
 * "zh" and "usd".
 */
package ai.piper.gardenlog.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import com.google.gson.JsonParser

/**
 * Maps each language to source-string-to-translation pairs; it stays null until the first lookup
 * outside "zh".
 */
private var translations: Map<String, Map<String, String>>? = null

val LocalGardenPreferences: ProvidableCompositionLocal<Map<String, String>> = staticCompositionLocalOf<Map<String, String>> { emptyMap() }

@Composable
fun localized(value: String): String {
    val language = LocalGardenPreferences.current["language"] ?: "zh"
    // Source strings are Chinese, so for "zh" the input is returned and the catalog is never
    // loaded.
    if (language == "zh") return value
    val context = LocalContext.current
    // The whole catalog is loaded once from assets and cached process-wide.
    val catalog = remember { translations ?: run {
        val json = context.assets.open("translations.json").bufferedReader().use { reader ->
            JsonParser.parseReader(reader).asJsonObject
        }
        // Each top-level key is a language whose value must be an object of strings, or
        // asJsonObject/asString throws.
        json.entrySet().associate { (lang, values) ->
            lang to values.asJsonObject.entrySet().associate { it.key to it.value.asString }
        }.also { translations = it }
    } }
    val map = catalog[language]
    // A missing language or a missing entry both return the input unchanged.
    return map?.get(value) ?: value
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    // The arguments are positional, so their order must match Material3 Text's parameters.
    androidx.compose.material3.Text(
        localized(text), modifier, color, fontSize, fontStyle, fontWeight, fontFamily,
        letterSpacing, textDecoration, textAlign, lineHeight, overflow, softWrap,
        maxLines, minLines, onTextLayout, style,
    )
}

@Composable
fun money(value: Double): String {
    val code = LocalGardenPreferences.current["currencyCode"] ?: "usd"
    val symbol = mapOf(
        "usd" to "$", "eur" to "€", "gbp" to "£", "aud" to "A$", "cad" to "C$",
        "nzd" to "NZ$", "chf" to "CHF ", "sgd" to "S$", "jpy" to "¥", "cny" to "¥",
    )[code] ?: "$"
    // For example, 3.5 with "eur" gives "€3.50"; the decimal separator follows the default locale.
    return "$symbol${"%.2f".format(value)}"
}

@Composable
fun phrase(zh: String, en: String, ja: String, vararg values: Any?): String {
    val language = LocalGardenPreferences.current["language"] ?: "zh"
    // Any other or missing language uses the zh template.
    val source = when (language) { "en" -> en; "ja" -> ja; else -> zh }
    // The values fill the template's format specifiers, and a mismatch throws.
    return source.format(*values)
}
