/*
 * When the font provider returns a typeface, it is stored as brinodex's primary typeface and
 * marked ready, the widget updating flag is set, and brinodex refreshes with the constructor's
 * context.
 */
package com.brinodex

import android.content.Context
import android.graphics.Typeface

import androidx.core.provider.FontsContractCompat

class TypefaceLoadCallback(private val context: Context) : FontsContractCompat.FontRequestCallback() {
    override fun onTypefaceRetrieved(typeface: Typeface) {
        // 处理加载到的 Typeface
        brinodex.setPrimaryTypeface(typeface)
        brinodex.setPrimaryTypefaceReady(true)
        ClockWidgetProvider.setUpdating(true)
        brinodex.refresh(context) // refresh
    }

    override fun onTypefaceRequestFailed(reason: Int) {
    }
}
