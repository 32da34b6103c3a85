package ai.piper.gardenlog

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class StartJobTest : AppTest() {
    @Test fun newInstallShowsTheEmptyGardenAndAPlantCanBeAdded() {
        waitFor("花园还是空的，先添加第一盆植物吧。")
        click("添加植物")
        waitFor("植物 / 品种名称 *")
        rule.onNode(hasText("植物 / 品种名称 *") and hasSetTextAction()).performTextInput("朱丽叶")
        click("保存")
        until { io { dao.plants() }.any { it.varietyName == "朱丽叶" } }
        waitFor("朱丽叶")
    }
}
