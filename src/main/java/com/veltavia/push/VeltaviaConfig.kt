/*
 * Holds the four required string settings and a debug flag, rejecting any blank string when an
 * instance is constructed. The nested Builder gathers the same values and hands them to the
 * constructor in build().
 */
package com.veltavia.push

/**
 * Configuration for the Veltavia push SDK.
 *
 * All string values must be non-blank; [Builder] offers a fluent way to
 * construct instances.
 */
class VeltaviaConfig @JvmOverloads constructor(
    val baseUrl: String,
    val appId: String,
    val sdkKey: String,
    val username: String,
    val debug: Boolean = false,
) {
    /**
     * Each require throws IllegalArgumentException, and the checks run in this order, so only the
     * first blank value is reported.
     */
    init {
        require(baseUrl.isNotBlank()) { "baseUrl must not be blank" }
        require(appId.isNotBlank())   { "appId must not be blank" }
        require(sdkKey.isNotBlank())  { "sdkKey must not be blank" }
        require(username.isNotBlank()) { "username must not be blank" }
    }

    class Builder {
        /**
         * Because these defaults are blank, build() throws unless all four string setters have
         * been given non-blank values.
         */
        private var baseUrl: String = ""
        private var appId: String = ""
        private var sdkKey: String = ""
        private var username: String = ""
        private var debug: Boolean = false

        fun baseUrl(value: String) = apply { this.baseUrl = value }
        fun appId(value: String) = apply { this.appId = value }
        fun sdkKey(value: String) = apply { this.sdkKey = value }
        fun username(value: String) = apply { this.username = value }
        fun debug(value: Boolean) = apply { this.debug = value }
        fun build(): VeltaviaConfig =
            VeltaviaConfig(baseUrl, appId, sdkKey, username, debug)
    }
}
