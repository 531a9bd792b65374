package com.lansavio.ui.screens

/** A build on offer: its version code and where its APK can be downloaded. */
data class PackageOffer(val versionCode: Int, val apkUrl: String)
