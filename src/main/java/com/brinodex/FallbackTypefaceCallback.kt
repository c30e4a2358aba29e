/*
 * Stores a font-provider typeface as brinodex's secondary typeface and marks it ready; a failed
 * request changes neither.
 */
package com.brinodex

import android.graphics.Typeface

import androidx.core.provider.FontsContractCompat

class FallbackTypefaceCallback : FontsContractCompat.FontRequestCallback() {
    override fun onTypefaceRetrieved(typeface: Typeface) {
        brinodex.setSecondaryTypeface(typeface)
        brinodex.setSecondaryTypefaceReady(true)
    }

    override fun onTypefaceRequestFailed(reason: Int) {
    }
}
