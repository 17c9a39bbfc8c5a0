/*
 * Runnable whose run does nothing; FacebookHasWebAccountListener passes it as the "no" action of
 * its sync alert.
 */
package com.welvalix.piq;

class EmptyRunnable implements Runnable {
	final FacebookHasWebAccountListener hasWebAccountListener;
	EmptyRunnable(FacebookHasWebAccountListener hasWebAccountListener) {
		this.hasWebAccountListener = hasWebAccountListener;
	}

	public void run() {
	}
}
