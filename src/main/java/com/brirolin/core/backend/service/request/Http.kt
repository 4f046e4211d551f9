/*
 * Starts request builders: build() presets the TG_OPEN_API_HOST host, while create() keeps the
 * Builder's default host.
 */
package com.brirolin.core.backend.service.request

import com.brirolin.core.backend.service.api.CoreApiUrl

object Http {
    fun build(): HttpRequest.Builder {
        return HttpRequest.Builder().host(CoreApiUrl.TG_OPEN_API_HOST)
    }

    fun create(): HttpRequest.Builder {
        return HttpRequest.Builder()
    }
}
