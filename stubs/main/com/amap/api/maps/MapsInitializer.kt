// Stand-in for AMap's 3D map SDK (com.amap.api.maps.MapsInitializer; the served 3dmap lacks calls
// the app makes and draws natively): the privacy flags the app sets, kept as plain state.
package com.amap.api.maps

import android.content.Context

object MapsInitializer {
    var privacyShown = false
        private set
    var privacyAgreed = false
        private set

    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) { privacyShown = isContains && isShow }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) { privacyAgreed = isAgree }
}
