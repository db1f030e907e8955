package com.jaltaria.rcloud

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * Runs the stand-in server (stubs/server/StandInServer.java: the app's backend and the outside
 * services it calls, answered on this machine) in its own JVM, and ends it again. Use it as a
 * JUnit rule (`@get:Rule val standIn = StandIn()`) or call start() and stop().
 *
 * It must not run inside the Robolectric JVM (Robolectric's Conscrypt breaks the JDK's TLS server
 * side). The JVM hosting the app reaches it by the host names the code uses, through the settings
 * build/app/pom.xml gives surefire: -Djdk.net.hosts.file (stubs/server/hosts) and a trust store
 * with the stand-in's self-signed certificate (target/stand-in.p12). Ports 80 and 443 are shared by
 * every copy of the project on this machine, so start() waits while another stand-in holds them.
 *
 * No System.currentTimeMillis/nanoTime here: Robolectric replaces them with its paused clock.
 */
class StandIn(
    /** Where the stand-in writes the e-mails part/email would send (the login codes). */
    val outbox: File = File(System.getProperty("standin.outbox", "target/outbox.txt")),
    /** The app versions api/app_update knows (versions.tsv's form); null: the stand-in's own list. */
    val versions: File? = null,
) : ExternalResource() {
    private var process: Process? = null

    /** The requests answered so far, one log line each (`stand-in: POST host/path action=… -> 200`). */
    val answered: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    public override fun before() = start()

    public override fun after() = stop()

    fun start() {
        check(process == null) { "the stand-in is already running" }
        val dir = File(property("standin.dir"))
        val command = listOf(
            File(System.getProperty("java.home"), "bin/java").path,
            File(dir, "StandInServer.java").path,
            "--data", dir.path,
            "--keystore", property("standin.keystore"),
            "--storepass", property("standin.storepass"),
            "--outbox", outbox.path,
            "--watch-stdin",
        ) + (versions?.let { listOf("--versions", it.path) } ?: emptyList())
        repeat(PORT_TRIES) {
            val started = ProcessBuilder(command).redirectErrorStream(true).start()
            val ready = CountDownLatch(1)
            var listening = false
            Thread({
                started.inputStream.bufferedReader().forEachLine { line ->
                    println(line)
                    answered += line
                    if (line == READY) {
                        listening = true
                        ready.countDown()
                    }
                }
                ready.countDown()
            }, "stand-in output").apply { isDaemon = true }.start()
            ready.await(STARTUP_SECONDS, TimeUnit.SECONDS)
            if (listening && started.isAlive) {
                process = started
                return
            }
            if (!started.waitFor(1, TimeUnit.SECONDS)) {
                started.destroyForcibly()
                error("the stand-in did not start within $STARTUP_SECONDS s")
            }
            if (started.exitValue() != PORTS_TAKEN) error("the stand-in ended with code ${started.exitValue()}")
            Thread.sleep(PORT_WAIT_MILLIS)
        }
        error("ports 80 and 443 stayed taken")
    }

    fun stop() {
        val running = process ?: return
        process = null
        running.outputStream.close() // --watch-stdin: the stand-in stops when this pipe closes
        if (!running.waitFor(10, TimeUnit.SECONDS)) {
            running.destroy()
            if (!running.waitFor(10, TimeUnit.SECONDS)) running.destroyForcibly()
        }
    }

    /** The last login code part/email "sent" to [email], read from the outbox, or null. */
    fun lastCode(email: String): String? {
        if (!outbox.exists()) return null
        var to: String? = null
        var code: String? = null
        outbox.forEachLine { line ->
            if (line.startsWith("To: ")) to = line.removePrefix("To: ")
            if (line.startsWith("Code: ") && to.equals(email, ignoreCase = true)) code = line.removePrefix("Code: ")
        }
        return code
    }

    private fun property(name: String): String =
        System.getProperty(name) ?: error("$name is not set: build/app/pom.xml sets it for the tests")

    private companion object {
        const val READY = "stand-in ready"
        const val PORTS_TAKEN = 3
        const val PORT_TRIES = 150
        const val PORT_WAIT_MILLIS = 2000L
        const val STARTUP_SECONDS = 60L
    }
}
