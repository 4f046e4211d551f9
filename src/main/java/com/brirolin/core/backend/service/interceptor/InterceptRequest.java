/*
 * One cached request record, filled by HttpLoggingInterceptor when caching is on.
 */
package com.brirolin.core.backend.service.interceptor;

public class InterceptRequest {
    public String time;
    public String url;
    public String params;
    public int responseCode;
    public String responseContent;
}
