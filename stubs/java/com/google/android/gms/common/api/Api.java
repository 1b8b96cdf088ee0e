// Stand-in for Google Play services' Api (not served here): names an API a client is built with.
package com.google.android.gms.common.api;

public class Api {

	private final String name;

	public Api(String inName) {
		name = inName;
	}

	@Override
	public String toString() {
		return name;
	}
}
