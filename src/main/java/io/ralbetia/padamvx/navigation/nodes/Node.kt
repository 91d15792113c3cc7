package io.ralbetia.padamvx.navigation.nodes

import android.app.Activity

/** A place the app navigates to: the activity that shows it. */
class Node(val activityClass: Class<out Activity>)
