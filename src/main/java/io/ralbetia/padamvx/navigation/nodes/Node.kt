package io.ralbetia.padamvx.navigation.nodes

/** A place the app navigates to: the activity, named by its class, that shows it. */
class Node(val name: String, val activityClassName: String)
