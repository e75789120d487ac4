package com.veltavia.push.model

/**
 * SDK logging verbosity.
 */
enum class LogLevel {
    /**
     * Declared from most to least verbose, so ordinal and compareTo rank by severity.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    /**
     * Kept last so it ranks above every real level.
     */
    NONE,
}
