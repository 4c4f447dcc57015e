/*
 * Stand-in for Google Play services (not shipped here): the result a failed connection reports.
 * The stand-in's connection never fails, so it carries nothing.
 */
package com.google.android.gms.common;

/**
 * Empty here, while Play services' ConnectionResult carries an error code and a resolution.
 */
public class ConnectionResult {
}
