/*
 * A Kotlin extension that installs a lambda as the view's click listener, passing it the clicked
 * view.
 */
package co.selrania.android.ui.util

import android.view.View

fun View.onClick(action: (View) -> Unit) {
    setOnClickListener { action(it) }
}
