package com.zenmetro.laguindonesiatimur;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two of them match one another. */
public class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger();

	/** A code not given before in this process. */
	public static int next() {
		return last.incrementAndGet();
	}
}
