package com.google.mlkit.common;

/**
 * Stand-in for ML Kit's com.google.mlkit.common.MlKitException, which Maven Central does not serve: the
 * checked error that processing a camera frame may raise.
 */
public class MlKitException extends Exception {
	public MlKitException(String message) {
		super(message);
	}
}
