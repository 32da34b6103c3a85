/*
 * The lazy url both starts the server and publishes its address, so the first read of url must
 * happen before anything reads the weather settings.
 */
package ai.piper.gardenlog

import java.net.ServerSocket
import java.net.Socket

/**
 * Starts stubs/weather/WeatherStub.java once per test JVM on a free loopback port and points
 * WeatherClient at it through its two settings.
 */
object WeatherStandIn {
    val url: String by lazy {
        // Port 0 makes the OS pick a free port, which is released on close so the child process
        // can bind it.
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("java", "stubs/weather/WeatherStub.java", port.toString()).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 100 ms until a TCP connect succeeds, failing if the process dies or 30
        // seconds pass.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "weather stand-in did not start" }
            Thread.sleep(100)
        }
        "http://127.0.0.1:$port".also {
            System.setProperty("gardenlog.weather.geocoding", it)
            System.setProperty("gardenlog.weather.forecast", it)
        }
    }
}
