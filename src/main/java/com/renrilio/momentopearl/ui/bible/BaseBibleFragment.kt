/*
 * Base for the bible screens. It inflates the layout named by mContentViewId and keeps the host
 * activity as its typed owner from onAttach until onDetach. Once the activity is created, it sets
 * the activity title if a title resource is given.
 */
package com.renrilio.momentopearl.ui.bible

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment

abstract class BaseBibleFragment<Owner: BibleFragmentOwner>: Fragment() {
    protected var mOwner: Owner? = null
        private set
    protected open val mTitleResId: Int = 0
    protected abstract val mContentViewId: Int

    override fun onAttach(context: Context) {
        super.onAttach(context)

        mOwner = activity as Owner
    }

    override fun onDetach() {
        super.onDetach()

        mOwner = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(mContentViewId, container, false)

    @CallSuper
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Zero, the default, leaves the activity title unchanged.
        if (mTitleResId != 0) {
            activity?.setTitle(mTitleResId)
        }
    }

    fun bibleActivity(): BibleActivity? = activity as? BibleActivity
}
