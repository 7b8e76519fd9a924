package com.evdatec.signage.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceOwnerTest {

    @Test
    fun shellRunGivesOutputErrorsAndExitCode() {
        assertEquals(Shell.Response(3, "out\n", "err\n"), Shell.run("echo out; echo err >&2; exit 3"))
    }

    /** This machine has no dpm, so the set-device-owner command fails. */
    @Test
    fun setDeviceOwnerAnswersFalseWhenItsCommandFails() {
        assertFalse(AdminHelper.setDeviceOwner())
    }
}
