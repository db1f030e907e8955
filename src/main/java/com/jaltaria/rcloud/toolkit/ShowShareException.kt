/*
 * Shows a long toast saying sharing failed, followed by the exception's message.
 */
package com.jaltaria.rcloud.toolkit

import android.content.Context
import android.widget.Toast

fun showShareException(context: Context, e: Exception) {
    Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_LONG).show()
}
