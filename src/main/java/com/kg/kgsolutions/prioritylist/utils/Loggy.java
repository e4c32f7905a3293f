package com.kg.kgsolutions.prioritylist.utils;

// logging is disabled; these methods do nothing
public class Loggy {

	public static void debugLog(String message) {
	}

	public static void warningLog(String message) {
	}

	public static void IABLog(String message) {
	}

}
