package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner, which Maven Central does not
 * serve. There is no barcode decoder here, so it finds no barcode in any frame.
 */
public class BarcodeScanner {
	public Task<List<Barcode>> process(InputImage image) {
		return new Task<>(new ArrayList<>());
	}

	public void close() {
	}
}
