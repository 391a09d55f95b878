/*
 * Base for controllers that serve one view at a time and run suspend operations in the view's
 * activity scope. attach first detaches any different current view. detach calls onDetach before
 * clearing the view, and by default onDetach hides progress.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.showFailure
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class BaseController<V: BaseController.IView>
{
    interface IView
    {
        val activity : BaseActivity
    }

    internal var mView : V? = null
        private set

    protected open fun onAttach(view: V)
    {}

    protected open fun onDetach(view: V, isDestroying: Boolean)
    {
        hideProgress()
    }

    open fun showProgress()
    {}

    open fun hideProgress()
    {}

    open fun showFailure(text: String? = null)
    {
        val activity = mView?.activity.get()

        if(activity != null)
            activity.showFailure(text)
    }

    protected fun asyncOperation(operation : suspend CoroutineScope.() -> ResponseEnvelope<*>?)
    {
        showProgress()

        mView?.activity?.launch {
            val result = operation()

            hideProgress()

            // A null result and one whose isSuccess is false both show a failure, with the
            // envelope's status message if there is one.
            if(!(result?.isSuccess ?: false))
                showFailure(result?.statusMessage)
        }
    }

    // ** Attach

    private val isAttached : Boolean
        get() = mView != null

    fun attach(view: V)
    {
        // Re-attaching the same view skips the detach, so onAttach runs again without an onDetach
        // in between.
        if(isAttached && mView != view)
            detach(false)

        mView = view
        onAttach(view)
    }

    fun detach(isDestroying : Boolean = true)
    {
        val view = mView

        if(view != null)
        {
            onDetach(view, isDestroying)
            mView = null
        }
    }
}
