/*
 * Lists the five kinds a MapNode can have.
 */
package com.lansavio.presentation.mindmap

enum class MapNodeKind { YOU, THEME, TOPIC, RECORDING, POINT }
