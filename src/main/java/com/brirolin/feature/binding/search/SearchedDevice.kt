package com.brirolin.feature.binding.search

/**
 * A Bluetooth device found by a search.
 */
data class SearchedDevice(val name: String?, val address: String?)
