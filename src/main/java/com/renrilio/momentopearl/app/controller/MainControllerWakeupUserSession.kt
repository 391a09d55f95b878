package com.renrilio.momentopearl.app.controller

// Finishes waking up the session of the given user.
@Suppress("NOTHING_TO_INLINE")
internal inline fun finishWakeupUserSessionCallback(controller: MainController, userId: String): () -> Unit =
    { controller.finishWakeupUserSession(userId) }
