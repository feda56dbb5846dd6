/*
 * Starts one component named by the start system property, PinActivity when it is missing or
 * blank, and chooses how to launch it from its class. An activity is set up and its window shown.
 * A service is created and started, and a receiver gets a direct onReceive. A widget provider is
 * given the initial layout named in its provider XML. Robolectric runs each of them with a phone's
 * shared storage and the app's uid registered. When a view results, it is laid out if needed,
 * drawn to a bitmap and written as a PNG under target. Services and receivers only print that they
 * started.
 */
package fr.braretia.iris

import android.app.Activity
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/**
 * Starts one component of the app in its host, Robolectric, as Android would, and saves what it
 * shows as target/start-<name>.png. Not part of the test run: `mvn -B test -Dtest=Start`
 * (`-Dstart=HelpActivity`, a service, a receiver or a widget; the launcher, PinActivity, by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "fr-rFR-w411dp-h891dp-xxhdpi")
class Start {
    @Test fun start() {
        val name = System.getProperty("start")?.takeIf { it.isNotBlank() } ?: "PinActivity"
        // The name is resolved inside the app's package, and an unknown name throws
        // ClassNotFoundException.
        val cls = Class.forName("fr.braretia.iris.$name")
        val app = RuntimeEnvironment.getApplication()
        // a phone's shared storage, which the permission checks of some screens read
        ShadowEnvironment.addExternalDir("sdcard")
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        // The order of the checks matters: AppWidgetProvider extends BroadcastReceiver, so widgets
        // must be tested before plain receivers.
        val shown: View? = when {
            Activity::class.java.isAssignableFrom(cls) ->
                Robolectric.buildActivity(cls.asSubclass(Activity::class.java)).setup().get().window.decorView
            Service::class.java.isAssignableFrom(cls) -> {
                // Flags 0 and start id 1, as for a first start. A service gives no view to draw.
                Robolectric.buildService(cls.asSubclass(Service::class.java), Intent(app, cls)).create().startCommand(0, 1)
                null
            }
            AppWidgetProvider::class.java.isAssignableFrom(cls) -> {
                // the widget's first layout, from the provider XML its manifest entry names
                val info = app.packageManager.getReceiverInfo(ComponentName(app, cls), PackageManager.GET_META_DATA)
                val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
                // Skips the parser forward to the root element, whose attributes hold the initial
                // layout.
                while (xml.name != "appwidget-provider") xml.next()
                // Reads initialLayout from the Android namespace, and 0 when the attribute is
                // absent.
                val layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
                val awm = shadowOf(AppWidgetManager.getInstance(app))
                awm.getViewFor(awm.createWidget(cls.asSubclass(AppWidgetProvider::class.java), layout))
            }
            BroadcastReceiver::class.java.isAssignableFrom(cls) -> {
                (cls.getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, Intent(app, cls))
                null
            }
            else -> error("$name is no activity, service, receiver or widget")
        }
        // Drains posted work before drawing, so the view shows what the component set up after it
        // started.
        shadowOf(Looper.getMainLooper()).idle()
        val out = File("target/start-$name.png")
        if (shown == null) { println("$name started"); return }
        // A widget view has no window, so it is still unmeasured. It gets the screen width exactly
        // and at most the screen height: at w411dp-h891dp and xxhdpi (3×), that is 1233 px wide
        // and up to 2673 px tall.
        if (shown.width == 0) {
            val dm = app.resources.displayMetrics
            shown.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST))
            shown.layout(0, 0, shown.measuredWidth, shown.measuredHeight)
        }
        // The bitmap takes the laid-out size of the view, which must not be zero.
        val bmp = Bitmap.createBitmap(shown.width, shown.height, Bitmap.Config.ARGB_8888)
        shown.draw(Canvas(bmp))
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name shown in ${out.absolutePath}")
    }
}
