/*
 * Each check first compares SDK_INT with the level that introduced the permission: TIRAMISU for
 * POST_NOTIFICATIONS and S for both Bluetooth ones. Only on that level or newer does it ask
 * ContextCompat whether the permission is granted.
 */
package com.evlavex.deviceagent.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Runtime permission checks. A permission that does not exist on the running API level counts as
 * granted.
 */
object PermissionUtils {
    fun hasNotifications(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(ctx, Manifest.permission.POST_NOTIFICATIONS)

    fun hasBluetoothConnect(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(ctx, Manifest.permission.BLUETOOTH_CONNECT)

    fun hasBluetoothScan(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(ctx, Manifest.permission.BLUETOOTH_SCAN)

    private fun granted(ctx: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED
}
