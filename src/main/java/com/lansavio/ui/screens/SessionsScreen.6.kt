package com.lansavio.ui.screens
