package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' com.google.android.gms.tasks.OnFailureListener, which Maven Central does
 * not serve: receives the error of a failed task.
 */
public interface OnFailureListener {
	void onFailure(Exception e);
}
