package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' com.google.android.gms.tasks.Task, which Maven Central does not serve:
 * the result of some work, handed to the listeners added to it. The stand-in's work is already done
 * when it is made (the constructor is the stand-in's own), so a success listener is called at once
 * with the result and a failure listener never is.
 */
public class Task<TResult> {
	private final TResult result;

	public Task(TResult result) {
		this.result = result;
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
		listener.onSuccess(result);
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		return this;
	}
}
