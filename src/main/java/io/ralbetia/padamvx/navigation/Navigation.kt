/*
 * Extension functions that open screens from activities and fragments. All of them build on
 * Node.intent, which pairs a node's activity class with optional data stored under EXTRA_HASHMAP.
 * They differ only in what happens to the back stack: a plain push, a return to MainActivity
 * first, a replacement of the current screen, or a restart of the task.
 */
package io.ralbetia.padamvx.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import io.ralbetia.padamvx.MainActivity
import io.ralbetia.padamvx.navigation.nodes.Node

/** The intent extra under which a node receives its data, as a serializable HashMap. */
const val EXTRA_HASHMAP = "extra-hashmap"

internal fun Node.intent(context: Context, data: Map<String, Any?>?): Intent {
    val intent = Intent(context, activityClass)
    // The map is copied into a HashMap so it can travel as a Serializable extra, and its values
    // must be serializable too. Null data adds no extra, so ActivityNode.data reads null.
    data?.let { intent.putExtra(EXTRA_HASHMAP, HashMap(it)) }
    return intent
}

fun Activity.navigateTo(node: Node, data: Map<String, Any?>? = null) {
    startActivity(node.intent(this, data))
}

fun Fragment.navigateTo(node: Node, data: Map<String, Any?>? = null) {
    startActivity(node.intent(requireContext(), data))
}

/** Goes back to the main page, closing every screen above it, then opens the node on top of it. */
fun Activity.navigateFromMainPage(data: Map<String, Any?>?, node: Node) {
    // CLEAR_TOP with SINGLE_TOP reuses the MainActivity already in the stack instead of creating a
    // new one.
    val mainPage = Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    startActivity(mainPage)
    // Started second, so the node lands on top of the main page.
    startActivity(node.intent(this, data))
}

/** The next step of a workflow replaces the current screen: leaving it goes back to where the workflow began. */
fun Activity.navigateWorkflowTo(node: Node, data: Map<String, Any?>? = null) {
    startActivity(node.intent(this, data))
    // Finishing after the start removes this screen from the back stack.
    finish()
}

/** Starts the app again from its launcher page, in a fresh task. */
fun Activity.startOver() {
    // NEW_TASK with CLEAR_TASK discards every activity in the current task before MainActivity
    // starts.
    startActivity(
        Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
    finish()
}
