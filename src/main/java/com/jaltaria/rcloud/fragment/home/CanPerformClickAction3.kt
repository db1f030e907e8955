/*
 * Wraps HomeFragment.canPerformClick as a no-argument Boolean function object.
 */
package com.jaltaria.rcloud.fragment.home

internal class CanPerformClickAction3(
    private val receiver: HomeFragment,
) : () -> Boolean {
    override fun invoke(): Boolean = receiver.canPerformClick()
}
