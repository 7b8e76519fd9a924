/*
 * Shows a modal spinner tinted maroon, built on the first show and reused by later calls.
 */
package com.evdatec.signage.utils

import android.content.Context
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evdatec.signage.R

class LoaderDialog(private val context: Context) {

    private var dialog: AlertDialog? = null

    fun show() {
        if (dialog == null) {
            val progressBar = ProgressBar(context)
            progressBar.indeterminateDrawable.setTint(
                ContextCompat.getColor(context, R.color.maroon)
            )

            val builder = AlertDialog.Builder(context)
            builder.setView(progressBar)
            // Not cancelable, so a back press or an outside tap leaves it up until dismiss is
            // called.
            builder.setCancelable(false)
            dialog = builder.create()
        }
        dialog?.show()
    }

    fun dismiss() {
        // Does nothing if show has never been called.
        dialog?.dismiss()
    }
}
