/*
 * Shared log tag; interface fields are implicitly public, static and final.
 */
package com.galrinex.android.pcsclite.service;

public interface LogTag {
	static final String TAG = "galriNex";
}
