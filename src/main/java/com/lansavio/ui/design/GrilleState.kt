package com.lansavio.ui.design

/**
 * 主控件状态：待机、准备中、拍摄中、保存中、不可用。
 */
enum class GrilleState { Idle, Preparing, Recording, Saving, Disabled }
