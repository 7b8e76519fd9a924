package com.evdatec.signage.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerTest {

    @Test
    fun shellRunGivesOutputErrorsAndExitCode() {
        assertEquals(Shell.Response(3, "out\n", "err\n"), Shell.run("echo out; echo err >&2; exit 3"))
    }

    /** 200 kB on stderr is more than its pipe holds before stdout ends. */
    @Test
    fun shellRunEndsWhenStderrFillsItsPipeFirst() {
        var response: Shell.Response? = null
        thread(isDaemon = true) { response = Shell.run("head -c 200000 /dev/zero | tr '\\0' x >&2; echo done") }.join(20_000)
        assertEquals(Shell.Response(0, "done\n", "x".repeat(200_000) + "\n"), response)
    }

    /** This machine has no dpm, so the set-device-owner command fails. */
    @Test
    fun setDeviceOwnerAnswersFalseWhenItsCommandFails() {
        assertFalse(AdminHelper.setDeviceOwner())
    }
}
