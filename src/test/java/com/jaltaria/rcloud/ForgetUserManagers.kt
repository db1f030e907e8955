package com.jaltaria.rcloud

import com.jaltaria.rcloud.profile.cloud.NetworkUserManager
import com.jaltaria.rcloud.profile.local.LocalUserManager
import com.jaltaria.rcloud.profile.local.UserManager

/**
 * Robolectric makes a new Application for every test but keeps static fields for the whole JVM, so
 * the user managers (singletons holding the Application they were first asked with) would go on
 * reading the user_info prefs of an earlier test's Application. On a device a process has one
 * Application; call this first in a test that logs a user in to get the same here.
 */
fun forgetUserManagers() {
    for (manager in listOf(LocalUserManager::class.java, UserManager::class.java, NetworkUserManager::class.java)) {
        manager.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
