package com.renrilio.momentopearl.ui.base

/**
 * BaseActivity consults these newest-first on both back and toolbar up presses.
 */
interface BackPressInterceptor {
    /**
     * @return true if this back press is intercepted (will not raise the event to any others);
     * otherwise false
     */
    fun intercept(interceptor: BackPressInterceptor): Boolean
}
