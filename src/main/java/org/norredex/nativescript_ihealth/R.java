package org.norredex.nativescript_ihealth;

public final class R {
	
	private R() { }
}
