/*
 * Second navigation screen, a fragment that only inflates its layout.
 */
package com.solmevex.senddirect.fragments

import androidx.fragment.app.Fragment
import com.solmevex.senddirect.R

class SecondFragment : Fragment(R.layout.fragment_second)
