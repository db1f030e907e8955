package com.jaltaria.rcloud

import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.jaltaria.rcloud.databinding.ActivityKeystoreTestBinding
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The layouts aapt packaged into the apk inflate through the app's bindings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResourcePipelineTest {
    @Test
    fun bindingInflatesItsLayoutFromTheApk() {
        val context = RuntimeEnvironment.getApplication()
        val binding = ActivityKeystoreTestBinding.inflate(LayoutInflater.from(context))
        assertNotNull(binding)
        assertTrue(binding.btnEncrypt.text.isNotEmpty())
        assertNotNull(binding.etInput)
    }
}
