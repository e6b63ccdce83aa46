package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Scope: names a permission that a client asks for. */
public final class Scope {
}
