/*
 * Base class for news fragments that routes system back presses to an overridable onBackPressed.
 * It does this through an OnBackPressedCallback registered with the host activity's dispatcher.
 * The callback is created and registered in onCreate, added again on each later attach and removed
 * on every detach.
 */
package com.galvivo.ui.promotion.news

import android.content.Context
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.prilerex.hivecore.Logger

abstract class NewsV2Fragment : Fragment() {
    lateinit var backPressedCallback: OnBackPressedCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A retained instance is attached to each new activity without onCreate running again.
        if (::backPressedCallback.isInitialized) {
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        }
    }

    override fun onDetach() {
        super.onDetach()
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        retainInstance = true
        // Created disabled, so handleOnBackPressed runs only after something sets isEnabled to
        // true.
        backPressedCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() = this@NewsV2Fragment.onBackPressed()
        }

        // Using the activity as the lifecycle owner also removes the callback once that activity
        // is destroyed.
        try {
            requireActivity().onBackPressedDispatcher.addCallback(requireActivity(), backPressedCallback)
        }catch (e: Exception){
            Logger.w("NewsV2Fragment requireActivity is null \ne: ${e.message}")
        }
    }

    open fun onBackPressed() {  }
}
