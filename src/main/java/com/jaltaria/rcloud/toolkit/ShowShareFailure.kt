/*
 * Shows a long toast saying sharing failed, followed by the error's message from a failed result.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.widget.Toast

fun showShareFailure(context: Context, error: Throwable) {
    Toast.makeText(context, "分享失败: ${error.message}", Toast.LENGTH_LONG).show()
}
