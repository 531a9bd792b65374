/*
 * Lists three levels of location access: none, approximate or precise.
 */
package com.lansavio.ui.screens

enum class LocationAccess { NONE, APPROXIMATE, PRECISE }
