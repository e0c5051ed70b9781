@file:JvmName("GenCertKt")

package com.albeto.aareceiver.tools

import kotlin.system.exitProcess

/**
 * CLI entry point: `gen-cert <output-folder> [--cn NAME] [--org NAME]
 * [--days N] [--x509v3] [--force]`. Exits with the generator's code when it
 * is not zero.
 */
public fun main(args: Array<String>) {
    val code = GenCert.run(args, System.out, System.err)
    // On success main returns normally instead of calling exitProcess.
    if (code != 0) exitProcess(code)
}
