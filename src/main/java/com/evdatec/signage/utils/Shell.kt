/*
 * Runs one command through a new sh process, or su when asRoot is set, and returns its stdout,
 * stderr and exit code as a Response.
 */
package com.evdatec.signage.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.CompletableFuture

object Shell {
    data class Response(val code: Int, val stdout: String, val stderr: String)

    fun run(command: String, asRoot: Boolean = false): Response {
        return try {
            val shell = if (asRoot) "su" else "sh"
            val process = Runtime.getRuntime().exec(shell)
            // Closing stdin lets the shell exit after the command, so the reads below reach end of
            // stream.
            process.outputStream.use {
                it.write((command + "\n").toByteArray())
                it.flush()
            }
            val stdOut = BufferedReader(InputStreamReader(process.inputStream))
            val stdErr = BufferedReader(InputStreamReader(process.errorStream))
            val out = StringBuilder()
            val err = StringBuilder()
            var line: String?
            // Stderr is drained on another thread while stdout is read, so a full stderr pipe
            // cannot block the command.
            val errRead = CompletableFuture.runAsync { stdErr.use { it.forEachLine { l -> err.append(l).append("\n") } } }
            stdOut.use { while (it.readLine().also { l -> line = l } != null) out.append(line).append("\n") }
            errRead.get()
            val code = process.waitFor()
            Response(code, out.toString(), err.toString())
        } catch (e: Exception) {
            // Any exception yields code -1, with its message as stderr.
            Response(-1, "", e.message ?: "Unknown error")
        }
    }
}
