/*
 * Manual test driver for native page-sharing hints. It loads the native balloon library and gets
 * the native interface with overflow turned off. It then hints a 50 MB array fifty times, one
 * megabyte per call, pausing a second between calls. One further hint decides PASSED or FAILED,
 * and the JVM then waits for Enter so its memory stays in place.
 */
package com.velrerix.balloon.sysinfo;

import java.io.IOException;

public class PshareHintTest {

	NativeSystemInterface _nsi;

	
	public static void main(String[] args) {
		PshareHintTest pht = new PshareHintTest();
		int megabytes = 50;
		pht.run (megabytes);
	}
	
	
	private void run (final int megabytes) {
		System.err.println ("> Starting test to pshare " + megabytes + " MB of memory...");
		// Must run before getNativeSystemInterface, because that call's constructor invokes native
		// methods at once.
		System.loadLibrary("balloon");
		// Debug level 5 and null thresholds, so overflow is off. The call returns null if the library
		// checks fail.
		_nsi = NativeSystemInterfaceImpl.getNativeSystemInterface(5, null);
		if (_nsi == null) {
			System.err.println ("> FAILED: the native library did not initialize");
			return;
		}
		byte[] newArray = new byte[megabytes * 1024 * 1024];
		byte[] ebaState = new byte[_nsi.getNativeEbaStateSize()];
		int result;
		for (int share = 0; share < megabytes; share++) {
			// The result of each of these hints is ignored; only the extra call after the loop is
			// checked.
			_nsi.pshareHintForArray(newArray, ebaState, 1048576);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		System.err.println ("> Verifying sharing beyond this is not possible");
		result = _nsi.pshareHintForArray(newArray, ebaState, 1048576);
		// Only a result of exactly 1 counts as failure; every other value passes.
		if (result == 1) {
			System.err.println ("> FAILED");
		} else {
			System.err.println ("> PASSED");
		}
		System.err.println ("> Pausing JVM... press enter to exit");
		try {
			System.in.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
