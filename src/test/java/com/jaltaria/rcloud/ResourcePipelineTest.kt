/*
 * Inflates every app layout through its generated view binding, using a plain Application and the
 * app theme. It collects each failure instead of stopping at the first, then checks that there
 * were none and that 84 bindings inflated.
 */
package com.jaltaria.rcloud

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Each of the app's 84 layouts that aapt packaged into the apk inflates through its binding. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcePipelineTest {
    @Test
    fun everyBindingInflatesItsLayout() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_RCloud))
        val failed = mutableListOf<String>()
        var inflated = 0
        for (field in R.layout::class.java.fields) {
            // Binding class name from the layout name; for example item_song_list becomes
            // ItemSongListBinding.
            val name = field.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Binding"
            val binding = try {
                Class.forName("com.jaltaria.rcloud.databinding.$name")
            } catch (e: ClassNotFoundException) {
                continue // a library's layout
            }
            val result = try {
                binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater) as ViewBinding?
            } catch (e: Exception) {
                // Reflection wraps the inflation error in InvocationTargetException, so its cause
                // is what gets reported.
                failed += "$name: ${e.cause ?: e}"
                continue
            }
            if (result == null) failed += "$name: a required view is missing" else inflated++
        }
        // Checked before the count, so a failure names the layouts that broke.
        assertEquals(emptyList<String>(), failed)
        assertEquals(84, inflated)
    }
}
