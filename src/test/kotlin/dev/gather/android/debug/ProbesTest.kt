package dev.gather.android.debug

import dev.gather.android.Probes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 27, the probe screen's smoke tests: MLS, media chunks, the secure-store callback and the native store all pass. */
class ProbesTest {
    @Test
    fun everyProbePasses() {
        val results = Probes.runAll()
        assertEquals(4, results.size)
        results.forEach { assertTrue("${it.name}: ${it.detail}", it.passed) }
    }
}
