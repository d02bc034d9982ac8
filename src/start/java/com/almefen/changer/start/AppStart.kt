package com.almefen.changer.start

import org.junit.runner.JUnitCore
import standin.StandIns
import kotlin.system.exitProcess

/**
 * The app's start on this machine: brings up the server stand-ins on loopback, points the
 * settings at them and runs the app under Robolectric (AppTour), which leaves a picture of each
 * screen it reaches under target/screens.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        StandIns.start()
        val result = JUnitCore.runClasses(AppTour::class.java)
        result.failures.forEach { println(it.trace) }
        println(if (result.wasSuccessful()) "The app ran; screens are in target/screens." else "The app stopped with an error.")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
