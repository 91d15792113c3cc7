package io.ralbetia.padamvx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import io.ralbetia.core.Ralbetia
import io.ralbetia.stubs.backend.BackendStub
import io.ralbetia.testing.TestBackend.await
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI

/**
 * The README's start command (`mvn test -Dtest=StartApp`, not in the test run): the backend stand-in on
 * the backend_url port, then the manifest's Application and launcher activity; writes target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        private var backend: BackendStub? = null

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Runs before the Application exists, so the setting is read from its resource file.
            val values = File("src/main/res/values/app.xml").readText()
            val url = Regex("name=\"backend_url\"[^>]*>([^<]+)<").find(values)!!.groupValues[1]
            backend = BackendStub(URI(url).port).start()
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            backend?.stop()
        }
    }

    @Test
    fun startTheApp() {
        // As Android does: the Application, then at once its launcher activity, before the App's answers are in.
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        await { Ralbetia.user != null && Ralbetia.bookingSearchService.search.requestedPersonalEquipment.isNotEmpty() }

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/first-screen.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("First screen (${launcher.simpleName}) written to ${file.absolutePath}")
    }
}
