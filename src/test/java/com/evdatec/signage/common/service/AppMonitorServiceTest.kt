/*
 * Tests AppMonitorService's watchdog. When the process leaves the foreground, the service
 * relaunches KioskUSBActivity after 90 s, unless a stick folder exists under /storage. The
 * foreground state is faked through the process list that ActivityManager reports. The service's
 * coroutine scope is swapped by reflection before create(), so its waiting runs on the main
 * looper, whose clock the tests move forward with idleFor.
 */
package com.evdatec.signage.common.service

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import com.evdatec.signage.usb.activities.KioskUSBActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val storage = File("/storage")
    /**
     * Recorded at construction. If this test created /storage, teardown removes all of it;
     * otherwise it removes only this test's stick folder.
     */
    private val madeStorage = !storage.exists()
    /**
     * nanoTime gives the folder a name that no earlier run has used.
     */
    private val stick = File(storage, "monitortest-${System.nanoTime()}")

    @After
    fun removeStick() {
        (if (madeStorage) storage else stick).deleteRecursively()
    }

    private fun setImportance(importance: Int) {
        // Only this process is reported, with the given importance.
        val process = RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), null).also { it.importance = importance }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    /** Loop on the main looper instead of Dispatchers.Default, so Robolectric's clock plays the 90 s; the stick is /storage/<name>/Digital Standee Video. */
    private fun startMonitor() {
        val controller = Robolectric.buildService(AppMonitorService::class.java)
        // The private field is replaced before create(), so the work started there runs in the
        // main-looper scope.
        AppMonitorService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }
            .set(controller.get(), CoroutineScope(SupervisorJob() + Dispatchers.Main))
        controller.create()
        looper.idle()
    }

    @Test
    fun relaunchesKioskUsbActivity90SecondsAfterTheAppLeftTheForeground() {
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        startMonitor()
        assertNull(shadowOf(app).nextStartedActivity)

        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        // At 89 s after leaving the foreground nothing has started yet; one more second reaches 90
        // s.
        looper.idleFor(Duration.ofSeconds(89))
        assertNull(shadowOf(app).nextStartedActivity)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(KioskUSBActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun leavesTheAppAloneWhileAStickIsPresent() {
        // The stick folder exists before the service starts, so its first check already finds the
        // stick.
        File(stick, "Digital Standee Video").mkdirs()
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
        startMonitor()
        looper.idleFor(Duration.ofSeconds(90))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
