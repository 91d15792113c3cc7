package io.ralbetia.padamvx.navigation.nodes

import androidx.fragment.app.Fragment

/** The base of the main page's tabs: a fragment built with no arguments. */
open class NewInstanceFragment : Fragment()
