package com.lansavio.data.service

/**
 * Intent actions for the download service, matched by exact string.
 */
private const val ACTION_START_DOWNLOAD = "com.lansavio.action.START_DOWNLOAD"

private const val ACTION_STOP_DOWNLOAD = "com.lansavio.action.STOP_DOWNLOAD"

/** The download service, named by its class name rather than imported. */
private const val MODEL_DOWNLOAD_SERVICE_CLASS = "com.lansavio.service.ModelDownloadService"
