package com.lansavio.ui.debug

/**
 * Whether [front] reads as "true".
 */
fun keepsScreenInFront(front: Any?): Boolean = front?.toString() == "true"
