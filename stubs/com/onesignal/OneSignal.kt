// Stand-in for the OneSignal push service (its servers and Google Play services cannot be had
// here): only the members LorvilioApplication calls. It keeps the app id and the tags it is given.
package com.onesignal

import android.content.Context

object OneSignal {
    var appId: String? = null
        private set
    private val user = User()

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
    }

    fun getUser() = user

    class User {
        val tags = mutableMapOf<String, String>()

        fun addTag(key: String, value: String) {
            tags[key] = value
        }
    }
}
