/*
 * Wraps the storage permission flow for activities and fragments. It checks the one permission
 * that counts as access, may show a ToastPanel explanation before asking, sends the request under
 * STORAGE_PERMISSION_REQUEST_CODE, and turns the grant results into granted or denied callbacks.
 * From API 33 (TIRAMISU) the permission set is media audio and images; below that it is legacy
 * read and write storage. requestDownloadPermission stores an action in pendingDownloadAction. The
 * action runs at once when access already exists, or later when the host passes its result to
 * handleDownloadPermissionResult, and it is dropped on denial.
 */
package com.jaltaria.rcloud.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.jaltaria.rcloud.container.ToastPanel
import com.jaltaria.rcloud.overlay.TipsOverlayManager

/**
 * 权限工具类 - 处理应用所需的各种权限申请和结果处理
 */
object PermissionUtils {
    
    // 权限请求码
    const val STORAGE_PERMISSION_REQUEST_CODE = 1001
    
    // 存储权限列表 - 根据Android版本返回不同的权限
    val storagePermissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The getter builds a new array on every read, so the list always matches the running
            // API level; every request method and handlePermissionResult read it, which keeps the
            // request order and the result order aligned.
            arrayOf(
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    
    /**
     * 检查是否拥有存储权限
     */
    fun hasStoragePermission(context: Context): Boolean {
        // Only one permission from each set is checked: READ_MEDIA_AUDIO on API 33 and up,
        // WRITE_EXTERNAL_STORAGE below. A grant of READ_MEDIA_IMAGES alone still counts as no
        // access.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_MEDIA_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    /**
     * 检查是否应该显示权限说明
     */
    fun shouldShowRequestPermissionRationale(activity: Activity): Boolean {
        // Checks the same single permission as hasStoragePermission. Android returns true once the
        // user has denied it without blocking further prompts, and in that case the callback flows
        // show the explanation panel first.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }
    }
    
    /**
     * 请求存储权限 - 直接使用ActivityCompat
     */
    fun requestStoragePermission(activity: Activity) {
        // The result is not returned here; Android delivers it to the activity's
        // onRequestPermissionsResult, and the caller must pass it on to onRequestPermissionsResult
        // below.
        ActivityCompat.requestPermissions(
            activity,
            storagePermissions,
            STORAGE_PERMISSION_REQUEST_CODE
        )
    }
    
    /**
     * 请求存储权限 - Fragment版本
     */
    fun requestStoragePermission(fragment: Fragment) {
        fragment.requestPermissions(
            storagePermissions,
            STORAGE_PERMISSION_REQUEST_CODE
        )
    }
    
    // ========== 回调封装 ==========
    
    /**
     * 请求存储权限（Activity版本）
     */
    fun requestStoragePermissionWithCallback(
        activity: Activity,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
        onPermissionDeniedCallback: () -> Unit = {}
    ) {
        // When access already exists, onPermissionGranted runs synchronously and nothing is
        // requested. On the direct request path no callback runs here; the outcome arrives later
        // through the activity's permission result.
        if (hasStoragePermission(activity)) {
            onPermissionGranted.invoke()
            return
        }
        
        val shouldShowRationale = shouldShowRequestPermissionRationale(activity)
        
        if (shouldShowRationale) {
            // The first action (授权) closes the overlay and sends the system request; the second
            // (取消) closes it and reports denial without asking the system.
            ToastPanel.openToast(
                activity,
                "需要存储权限",
                "下载音乐需要 READ_MEDIA_AUDIO/READ_EXTERNAL_STORAGE 权限来保存文件",
                "授权",
                "取消",
                {
                    // 关闭提示并请求权限
                    TipsOverlayManager.dismiss()
                    ActivityCompat.requestPermissions(
                        activity,
                        storagePermissions,
                        STORAGE_PERMISSION_REQUEST_CODE
                    )
                },
                {
                    TipsOverlayManager.dismiss()
                    onPermissionDenied.invoke()
                }
            )
        } else {
            ActivityCompat.requestPermissions(
                activity,
                storagePermissions,
                STORAGE_PERMISSION_REQUEST_CODE
            )
        }
    }
    
    /**
     * 请求存储权限（Fragment版本）
     */
    fun requestStoragePermissionWithCallback(
        fragment: Fragment,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
        onPermissionDeniedCallback: () -> Unit = {}
    ) {
        // requireContext and requireActivity throw when the fragment is not attached, so this must
        // be called while it is attached.
        val context = fragment.requireContext()
        
        if (hasStoragePermission(context)) {
            onPermissionGranted.invoke()
            return
        }
        
        val activity = fragment.requireActivity()
        val shouldShowRationale = shouldShowRequestPermissionRationale(activity)
        
        if (shouldShowRationale) {
            // An exception from showing the panel or from sending the request becomes
            // onPermissionDenied, so on these paths the caller gets a denial instead of a crash.
            try {
                ToastPanel.openToast(
                    context,
                    "需要存储权限",
                    "下载音乐需要\nREAD_MEDIA_AUDIO\nREAD_EXTERNAL_STORAGE\n权限保存文件",
                    "授权",
                    "取消",
                    {
                        // 关闭提示并请求权限
                        TipsOverlayManager.dismiss()
                        fragment.requestPermissions(
                            storagePermissions,
                            STORAGE_PERMISSION_REQUEST_CODE
                        )
                    },
                    {
                        TipsOverlayManager.dismiss()
                        onPermissionDenied.invoke()
                    }
                )
            } catch (e: Exception) {
                onPermissionDenied.invoke()
            }
        } else {
            try {
                fragment.requestPermissions(storagePermissions, STORAGE_PERMISSION_REQUEST_CODE)
            } catch (e: Exception) {
                onPermissionDenied.invoke()
            }
        }
    }

    /**
     * 权限请求结果处理 - 支持多个权限同时请求
     */
    fun handlePermissionResult(
        requestCode: Int,
        grantResults: IntArray,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit,
        onPermissionRequest: () -> Unit = {}
    ) {
        // The results are for a storage permission request, so they line up with storagePermissions.
        onRequestPermissionsResult(requestCode, storagePermissions, grantResults, onPermissionGranted, onPermissionDenied)
    }

    /**
     * 统一权限请求结果处理 - 支持多个权限
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        onPermissionGranted: () -> Unit,
        onPermissionDenied: () -> Unit
    ) {
        // Any other request code is ignored, and neither callback runs.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            // 检查所有权限是否被授予
            val requiredPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }
            val requiredIndex = permissions.indexOf(requiredPermission)
            // Example on API 33: with permissions [READ_MEDIA_AUDIO, READ_MEDIA_IMAGES] and
            // results [0, -1], index 0 is found and its 0 grants access even though images were
            // refused. With a list that lacks READ_MEDIA_AUDIO and results [0, -1], all() fails
            // and the result is a denial.
            val allGranted = if (requiredIndex >= 0) {
                grantResults.getOrNull(requiredIndex) == 0
            } else {
                grantResults.isNotEmpty() && grantResults.all { it == 0 }
            }
            // 0 is PackageManager.PERMISSION_GRANTED. An empty array, which arrives when the
            // request is interrupted, counts as denial. When the permission that
            // hasStoragePermission checks is listed, only its entry decides; otherwise a single
            // denied entry denies all.
            if (allGranted) {
                onPermissionGranted.invoke()
            } else {
                onPermissionDenied.invoke()
            }
        }
    }

    // 权限授予后待执行的下载操作
    private var pendingDownloadAction: (() -> Unit)? = null
    
    /**
     * 请求下载权限
     * 
     * @param fragment Fragment实例
     * @param pendingDownloadAction 权限授予后要执行的操作
     */
    fun requestDownloadPermission(
        fragment: Fragment,
        pendingDownloadAction: () -> Unit
    ) {
        // A later call replaces any action still pending, so only the most recent one can run.
        this.pendingDownloadAction = pendingDownloadAction
        
        // When access already exists, onPermissionGranted below runs before this call returns and
        // runs and clears the action at once; when a request is sent, the action waits for
        // handleDownloadPermissionResult.
        requestStoragePermissionWithCallback(
            fragment = fragment,
            onPermissionGranted = {
                this.pendingDownloadAction?.invoke()
                this.pendingDownloadAction = null
            },
            onPermissionDenied = {
                Toast.makeText(
                    fragment.requireContext(),
                    "需要存储权限才能下载音乐",
                    Toast.LENGTH_LONG
                ).show()
                this.pendingDownloadAction = null
            },
            onPermissionDeniedCallback = {
                Toast.makeText(
                    fragment.requireContext(),
                    "请在设置中允许存储权限后重试",
                    Toast.LENGTH_LONG
                ).show()
                this.pendingDownloadAction = null
            }
        )
    }

    /**
     * 下载权限请求结果处理：授予时执行待处理的下载操作，否则清除
     */
    fun handleDownloadPermissionResult(requestCode: Int, grantResults: IntArray) {
        // The host must pass in the request code and grant results it receives after
        // requestDownloadPermission. The results are matched against storagePermissions, so they
        // must come in that order.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE) {
            handlePermissionResult(
                requestCode,
                grantResults,
                {
                    pendingDownloadAction?.invoke()
                    // The action is cleared after it runs, so a second result for the same request
                    // does not start another download.
                    pendingDownloadAction = null
                },
                {
                    // A denial that arrives here only drops the action; it does not show the
                    // message that the direct denial path shows.
                    pendingDownloadAction = null
                }
            )
        }
    }
    
    /**
     * 权限说明文本
     */
    fun getPermissionRationaleText(): String {
        // Follows the same API split as storagePermissions, so the wording fits the permissions
        // actually requested.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            "需要媒体访问权限来下载和保存音乐文件"
        } else {
            "需要存储权限来下载和保存音乐文件到您的设备"
        }
    }
}
