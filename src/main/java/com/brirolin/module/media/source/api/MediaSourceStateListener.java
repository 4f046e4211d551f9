/*
 * The status is a bare int with no named constants here, so implementations compare against the
 * codes above.
 */
package com.brirolin.module.media.source.api;

/**
 * Status of a MediaSource: 2002 a file arrived, 2003 fetching failed, 2004 no such file, 2005 a
 * file could not be decoded, 2006 nothing left to decode, 2007 a file starts.
 */
public interface MediaSourceStateListener {
    void onStatus(int status);
}
