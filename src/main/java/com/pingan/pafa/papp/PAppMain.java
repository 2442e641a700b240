/*
 * Starts the PApp singleton and then blocks the main thread by joining itself.
 */
package com.pingan.pafa.papp;

import java.io.IOException;

public class PAppMain {

	public static void main(String[] args) throws IOException {
		PApp.getInstance().startup();

		try {
			// A thread joining itself waits until interrupted; an interrupt simply lets main
			// return.
			Thread.currentThread().join();
		} catch (InterruptedException e) {
		}

	}

}
