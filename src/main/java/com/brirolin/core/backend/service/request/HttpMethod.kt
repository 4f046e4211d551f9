/*
 * Verbs that sendRequest uses to put params in the body, the query string or nowhere.
 */
package com.brirolin.core.backend.service.request

internal enum class HttpMethod {
    GET, POST, DELETE, PATCH
}
