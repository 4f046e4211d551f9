/*
 * One method that maps any Throwable to text, so it can be given as a lambda.
 */
package com.brirolin.core.backend.service.http;

/**
 * Turns a request failure into the text shown for it; empty text keeps the default.
 */
public interface HttpErrorLabelTransform {
    String transform(Throwable throwable);
}
