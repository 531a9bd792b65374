package com.lansavio.feature.stt.datasource

import android.media.AudioDeviceInfo

/** A label that says what kind of device this is, built from its type. */
fun deviceName(device: AudioDeviceInfo): String {
    // Unlisted types fall back to "type" plus the raw number, so every device still gets a label.
    val mechanism = when (device.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bt_sco"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble_headset"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "builtin_mic"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_headset"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "usb_device"
        AudioDeviceInfo.TYPE_TELEPHONY -> "telephony"
        AudioDeviceInfo.TYPE_FM_TUNER -> "fm_tuner"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "remote_submix"
        else -> "type${device.type}"
    }
    // Several built-in microphones share one type; the address tells them apart.
    val suffix = if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC && device.address.isNotEmpty()) {
        "/${device.address}"
    } else {
        ""
    }
    // A built-in mic with address "bottom" gives "builtin_mic/bottom"; other types never get a
    // suffix.
    return "$mechanism$suffix"
}
