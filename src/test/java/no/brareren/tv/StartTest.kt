package no.brareren.tv

import no.brareren.tv.utils.AppAnalytics
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun splashThenPrePageWhenTheVersionsFileCannotBeRead() {
        launch()
        assertEquals("splashFragment", destination())
        waitForScreen("prePageFragment")
        assertEquals(listOf("prePageFragment"), backStack())
        waitForEvent(AppAnalytics.Event.START_APP)
    }
}
