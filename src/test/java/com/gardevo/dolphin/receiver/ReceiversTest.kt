/*
 * Checks the toasts that the app's broadcast receivers show. toastFor sends an action to the
 * application, runs the main looper so the receivers handle it, and returns the text of the latest
 * toast, or null. A provider change echoes its action, and both power-off actions show APAGANDO.
 */
package com.gardevo.dolphin.receiver

import android.content.Intent
import android.os.Looper.getMainLooper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private fun toastFor(action: String): String? {
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(action))
        shadowOf(getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun providersChangedShowsToast() {
        assertEquals("in android.location.PROVIDERS_CHANGED", toastFor("android.location.PROVIDERS_CHANGED"))
    }

    @Test
    fun shutdownAndQuickbootPowerOffShowApagando() {
        assertEquals("APAGANDO", toastFor(Intent.ACTION_SHUTDOWN))
        // Without a reset, the second check could pass on the toast left by the first.
        ShadowToast.reset()
        assertEquals("APAGANDO", toastFor("android.intent.action.QUICKBOOT_POWEROFF"))
    }
}
