/*
 * Robolectric tests that get SignageViewModel from a real DefaultCompositionPlayerActivity and
 * point it at a SignageStubServer on loopback. Each test starts its own server through
 * viewModelServing, which sets signage.baseUrl before the activity is built, and stopServer shuts
 * the server down after the test. Results are read by polling LiveData with settled until it
 * leaves Loading.
 */
package com.evdatec.signage.viewmodel

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.evdatec.signage.activities.DefaultCompositionPlayerActivity
import com.evdatec.signage.stub.SignageStubServer
import com.evdatec.signage.utils.NetworkResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SignageViewModelTest {

    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * This is nullable so that stopServer does nothing when a test started no server.
     */
    private var server: SignageStubServer? = null

    @After
    fun stopServer() {
        server?.stop()
    }

    /** Through the app's Hilt wiring, against the stand-in server. */
    private fun viewModelServing(data: File): SignageViewModel {
        // The server must be started before baseUrl is read, because baseUrl takes the port the
        // server bound. No media folder is given.
        server = SignageStubServer(data, null).also { it.start() }
        // The property has to be set before the activity is built below. It stays set for the rest
        // of the JVM run, so each test overwrites it.
        System.setProperty("signage.baseUrl", server!!.baseUrl)
        val activity = Robolectric.buildActivity(DefaultCompositionPlayerActivity::class.java).setup().get()
        return ViewModelProvider(activity)[SignageViewModel::class.java]
    }

    /**
     * Alternates idling the main looper with short real sleeps until the value is neither null nor
     * Loading, or until 15 s pass. After a timeout it returns null or Loading, and the caller's
     * cast then fails.
     */
    private fun <T> LiveData<NetworkResult<T>>.settled(): NetworkResult<T>? {
        val end = System.currentTimeMillis() + 15_000
        while ((value == null || value is NetworkResult.Loading) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return value
    }

    @Test
    fun compositionsAndDemoEndInSuccessFromTheServer() {
        // The relative path resolves against the working directory of the test run.
        val viewModel = viewModelServing(File("stubs/server/data/screens.json"))
        viewModel.getCompositionList()
        viewModel.getMediaListItem()

        val compositions = viewModel.getCompositionLiveData().settled() as NetworkResult.Success
        assertEquals("Example", compositions.data!!.data.single().composition.name)
        val demo = viewModel.getMediaListLiveData().settled() as NetworkResult.Success
        assertEquals("Demo composition", demo.data!!.message)
    }

    @Test
    fun serverErrorEndsInErrorWithItsMessage() {
        // With "{}" the server knows no screens, no compositions and no demo, so compositions/demo
        // replies 404 with "No demo composition".
        val viewModel = viewModelServing(tmp.newFile("empty.json").also { it.writeText("{}") })
        viewModel.getMediaListItem()

        val result = viewModel.getMediaListLiveData().settled() as NetworkResult.Error
        // Passes the message as the assertion message too, so a failure shows what the error said.
        assertTrue(result.message, result.message!!.contains("No demo composition"))
    }
}
