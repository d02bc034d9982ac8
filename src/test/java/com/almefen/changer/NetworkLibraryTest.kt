/*
 * Tests the HTTPClient request queue against a JDK HttpServer started fresh for each test on a
 * free local port. The server echoes method and body on /echo, serves a fixed 10000-byte file on
 * /file that honours an open-ended Range header, streams a long body on /slow that only hurries
 * once the release latch opens, and answers 404 with no body on /missing. Each request reports to
 * a Recorder listener. waitUntil idles the main looper between polls so callbacks delivered there
 * can run, and fails after ten seconds.
 */
package com.almefen.changer

import android.os.Looper
import com.renmera.network.FileDownloadRequest
import com.renmera.network.HTTPClient
import com.renmera.network.RequestListener
import com.renmera.network.StringRequest
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class NetworkLibraryTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: HttpServer
    /**
     * Byte i holds i mod 251, so bytes differ by position and a copy at the wrong offset does not
     * match; for example byte 300 is 49.
     */
    private val content = ByteArray(10000) { (it % 251).toByte() }
    /**
     * Stays closed for the whole test so /slow keeps pausing; stopServer opens it so a handler
     * thread still inside the loop can finish.
     */
    private val release = CountDownLatch(1)

    /**
     * Listener that keeps the outcome of one request: done turns true once a result, a failure
     * code or a cancel has arrived, and start and progress events are ignored.
     */
    class Recorder<T> : RequestListener<T> {
        var result: T? = null
        var failure: Int? = null
        var cancelled = false
        val done get() = result != null || failure != null || cancelled
        override fun onStart() {}
        override fun onSuccess(obj: T) { result = obj }
        override fun onFailure(code: Int, message: String?, ex: Throwable?) { failure = code }
        override fun onProgress(current: Long, total: Long) {}
        override fun onCancel() { cancelled = true }
    }

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which url reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readBytes()
            val answer = (exchange.requestMethod + ":" + String(body)).toByteArray()
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.createContext("/file") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            // Only the form bytes=N- is parsed. For bytes=4000- the reply is 206 with the last
            // 6000 bytes; without the header it is 200 with all 10000.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            exchange.sendResponseHeaders(if (range == null) 200 else 206, (content.size - from).toLong())
            exchange.responseBody.use { it.write(content, from, content.size - from) }
        }
        server.createContext("/slow") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { out ->
                repeat(200) {
                    out.write(ByteArray(4096)); out.flush()
                    // Each of the 200 writes of 4096 bytes then waits up to 20 ms while release is
                    // closed, so the body takes about 4 seconds, long enough to cancel mid-stream.
                    release.await(java.util.concurrent.TimeUnit.MILLISECONDS.toMillis(20), java.util.concurrent.TimeUnit.MILLISECONDS)
                }
            }
        }
        server.createContext("/missing") { exchange ->
            exchange.sendResponseHeaders(404, -1); exchange.close()
        }
        server.start()
    }

    @After
    fun stopServer() {
        // The latch is opened first so a /slow handler still looping finishes quickly; stop(0)
        // then does not wait for open exchanges.
        release.countDown()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun waitUntil(condition: () -> Boolean) {
        // Polls every 5 ms for at most 10 seconds, then checks once more so a timeout fails with
        // the message.
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue("timed out", condition())
    }

    @Test
    fun getAndPostReturnTheBodyAndErrorsReportTheCode() {
        val client = HTTPClient(2)
        val get = Recorder<String>()
        client.addRequest(StringRequest("get", url("/echo"), get))
        val post = Recorder<String>()
        val postRequest = StringRequest("post", url("/echo"), post)
        postRequest.setMethod("POST")
        postRequest.setData("{\"a\":1}")
        client.addRequest(postRequest)
        val missing = Recorder<String>()
        client.addRequest(StringRequest("missing", url("/missing"), missing))
        // All three recorders must be done first; a GET sends no body, so its echo is just GET:.
        waitUntil { get.done && post.done && missing.done }
        assertEquals("GET:", get.result)
        assertEquals("POST:{\"a\":1}", post.result)
        // A 404 comes back through onFailure with the HTTP status as its code.
        assertEquals(404, missing.failure)
    }

    @Test
    fun downloadStartsFreshAndResumesFromTheFileLength() {
        val client = HTTPClient(1)
        val target = File(folder.root, "out.bin")
        // The target starts with 3000 bytes of 7; a download with resume off must replace them
        // rather than append for the file to equal content.
        target.writeBytes(ByteArray(3000) { 7 })
        val fresh = Recorder<File>()
        client.addRequest(FileDownloadRequest("fresh", url("/file"), target.path, false, fresh))
        waitUntil { fresh.done }
        assertTrue(content.contentEquals(target.readBytes()))

        // Seeds the first 4000 correct bytes. With resume on, the request asks from the file
        // length, so the server's 206 reply carries the remaining 6000 bytes and the file ends up
        // whole.
        target.writeBytes(content.copyOf(4000))
        val resumed = Recorder<File>()
        client.addRequest(FileDownloadRequest("resume", url("/file"), target.path, true, resumed))
        waitUntil { resumed.done }
        assertTrue(content.contentEquals(target.readBytes()))
    }

    @Test
    fun cancelByTagStopsTheRequest() {
        val client = HTTPClient(1)
        val slow = Recorder<String>()
        client.addRequest(StringRequest("slow", url("/slow"), slow))
        // Waits until the tag is marked running, then 100 ms more so the body is mid-stream when
        // cancel arrives.
        waitUntil { client.isRequestRunning("slow") }
        Thread.sleep(100)
        client.cancel("slow")
        waitUntil { slow.done }
        // Cancelling by tag must reach onCancel and leave the tag no longer running.
        assertTrue(slow.cancelled)
        assertTrue(!client.isRequestRunning("slow"))
    }
}
