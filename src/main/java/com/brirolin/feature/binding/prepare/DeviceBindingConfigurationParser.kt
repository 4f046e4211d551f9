/*
 * Reads fields back out of a binding configuration made of exactly four newline-separated parts:
 * the token, Wi-Fi name, Wi-Fi password and user id, at indexes 0 to 3. Any other part count makes
 * every accessor return an empty string.
 */
package com.brirolin.feature.binding.prepare

object DeviceBindingConfigurationParser {

    fun bindToken(bindingConfiguration: String): String {
        // A trailing newline adds a fifth, empty part, so "t\nn\np\nu\n" yields "" from every
        // accessor.
        val splits = bindingConfiguration.split("\n")
        if (splits.size == 4) {
            return splits[0]
        }
        return ""
    }

    fun bindWiFiName(bindingConfiguration: String): String {
        val splits = bindingConfiguration.split("\n")
        if (splits.size == 4) {
            return splits[1]
        }
        return ""
    }

    fun bindWiFiPassword(bindingConfiguration: String): String {
        val splits = bindingConfiguration.split("\n")
        if (splits.size == 4) {
            return splits[2]
        }
        return ""
    }

    fun bindUserId(bindingConfiguration: String): String {
        val splits = bindingConfiguration.split("\n")
        if (splits.size == 4) {
            return splits[3]
        }
        return ""
    }
}
