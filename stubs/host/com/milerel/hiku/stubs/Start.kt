// The README's start command (host code, not the app's): `mvn -B -Dkotlin.compiler.daemon=false test -Dtest=Start`
// launches the app in its host, Robolectric, with the backend and light stand-ins running and the light advertising.
// HikuApp and MainActivity come from the manifest; an account with one light is stored as logged in earlier on this
// phone. When the splash has finished it writes target/start.png and prints the texts on the screen.
package com.milerel.hiku.stubs

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import com.milerel.hiku.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Start {
    @Test fun start() {
        val host = AppHost().start()
        try {
            val light = host.addLight(host.storeLogin())
            val activity = host.launch(MainActivity::class.java).get()
            host.waitFor("Hiku Light", 15_000)
            val shot = activity.window.decorView.drawToBitmap()
            File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Hiku started (backend ${host.server.baseUrl}, light ${light.serial}); account demo@example.com / hiku1234")
            println("== screenshot: target/start.png; texts on the screen:")
            host.texts().distinct().forEach { println("  $it") }
        } finally {
            host.stop()
        }
    }
}
