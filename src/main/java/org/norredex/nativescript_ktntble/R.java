package org.norredex.nativescript_ktntble;

public final class R {
	
	private R() { }
}
