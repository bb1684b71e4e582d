// Stand-in for Google Play services' Api (Play services do not run here; the served basement and tasks do).
package com.google.android.gms.common.api;

public final class Api {
}
