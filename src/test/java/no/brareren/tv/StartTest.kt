/*
 * Checks a plain launch: with no readable versions file, the splash lasts at least 2 s, the
 * pre-page replaces it on the back stack, and START_APP is logged.
 */
package no.brareren.tv

import no.brareren.tv.utils.AppAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun splashThenPrePageWhenTheVersionsFileCannotBeRead() {
        launch()
        waitForScreen("prePageFragment")
        assertEquals(listOf("splashFragment", "prePageFragment"), visited.map { it.first })
        assertTrue(visited[1].second >= 2000)
        assertEquals(listOf("prePageFragment"), backStack())
        waitForEvent(AppAnalytics.Event.START_APP)
    }
}
