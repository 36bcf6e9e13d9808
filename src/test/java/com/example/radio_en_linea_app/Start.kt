package com.example.radio_en_linea_app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start, not a test: Android's part done by Robolectric. It launches the activity that the
 * manifest names as the launcher and prints what its screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // !! fails if the manifest names no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Built with its launch intent, as the home screen would start it.
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        println("${activity.javaClass.simpleName}: ${activity.title}")
        show(activity.findViewById(android.R.id.content), "  ")
    }

    private fun show(view: View, indent: String) {
        // NO_ID is -1, so only positive ids are looked up by name.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val text = when (view) {
            is EditText -> "\"${view.text}\" (${view.hint})"
            is TextView -> "\"${view.text}\""
            else -> view.contentDescription ?: ""
        }
        println("$indent${view.javaClass.simpleName} $id $text")
        // Children print depth-first in child order, two spaces deeper per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }
}
