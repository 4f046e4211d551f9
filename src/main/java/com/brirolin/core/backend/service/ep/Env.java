/*
 * Three fixed constants with no fields, each known by its name and ordinal.
 */
package com.brirolin.core.backend.service.ep;

/**
 * The device cloud environment the SDK talks to.
 */
public enum Env {
    PRODUCT,
    PRE_PRODUCT,
    TEST
}
