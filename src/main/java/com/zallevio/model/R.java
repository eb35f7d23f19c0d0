package com.zallevio.model;

public final class R {
	private R() { /* No instance allowed! */ }
}
