package co.selrania.android.ui.util

import android.view.View

/** Callers pass findViewById's result as it is, so the receiver may be null (then nothing is set). */
fun View?.onClick(action: (View) -> Unit) {
    this?.setOnClickListener { action(it) }
}
