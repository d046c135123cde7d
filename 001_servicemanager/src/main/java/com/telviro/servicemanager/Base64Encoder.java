package com.telviro.servicemanager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the "user:password" pair for the HTTP Basic Authorization header.
 */
public class Base64Encoder {

	public static String encode ( String text ) {
		return Base64.getEncoder().encodeToString( text.getBytes( StandardCharsets.UTF_8 ) );
	}

}
