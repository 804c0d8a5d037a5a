/*
 * Runs HttpClient against a local HttpServer that is started before each test on a free loopback
 * port and stopped after it. The /echo context writes back the request method, the raw query and
 * the form body as JSON in the Reply shape. That lets the tests check where params go: into the
 * query for get, and into a form body for post. The /broken context answers 500 with no body,
 * which post is expected to turn into null. The last test checks that two built clients hold the
 * same cache object.
 */
package com.velberia.shiyou.omnisdk.basic.network

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpClientTest {

    data class Reply(val code: Int, val reason: String, val result: Map<String, String>?)

    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; client() reads it back through
        // server.address.port.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Echoes what arrived: method, query string and form body.
        server.createContext("/echo") { ex ->
            val form = ex.requestBody.readBytes().decodeToString()
            // rawQuery is null when the URL has no query, as on the POST, so orEmpty gives the
            // empty query the post assertion expects.
            val query = ex.requestURI.rawQuery.orEmpty()
            val body = """{"code":0,"reason":"ok","result":{"method":"${ex.requestMethod}","query":"$query","form":"$form"}}"""
                .toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // A length of -1 sends the headers with no body.
        server.createContext("/broken") { ex -> ex.sendResponseHeaders(500, -1); ex.close() }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun client(path: String, params: Map<String, Any>) = HttpClient().newBuilder()
        .context(RuntimeEnvironment.getApplication())
        .url("http://127.0.0.1:${server.address.port}$path")
        .params(params)
        .build()

    @Test
    fun getAndPostReachTheServerAndParseItsJson() = runBlocking {
        val get = client("/echo", mapOf("uid" to 7)).get<Reply>()!!
        assertEquals(0, get.code)
        assertEquals(mapOf("method" to "GET", "query" to "uid=7", "form" to ""), get.result)

        val post = client("/echo", mapOf("name" to "omni", "level" to 3)).post<Reply>()!!
        assertEquals(mapOf("method" to "POST", "query" to "", "form" to "name=omni&level=3"), post.result)
    }

    @Test
    fun clientsShareOneDiskCache() {
        // assertSame compares identity, so the two clients, built for different paths, must hold
        // the very same cache instance.
        assertSame(client("/echo", mapOf()).buildClient(listOf()).cache, client("/broken", mapOf()).buildClient(listOf()).cache)
    }

    @Test
    fun serverErrorGivesNull() = runBlocking {
        assertNull(client("/broken", mapOf("name" to "omni")).post<Reply>())
    }
}
