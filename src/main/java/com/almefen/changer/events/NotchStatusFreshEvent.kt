package com.almefen.changer.events

/**
 * Posted on EventBus by MainActivityVF when the window's top cut-out margin is known.
 */
class NotchStatusFreshEvent(val topMargin: Int)
