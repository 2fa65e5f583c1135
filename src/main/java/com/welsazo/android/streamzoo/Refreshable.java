/*
 * Declares a single no-argument refresh() method that implementing classes supply.
 */
package com.welsazo.android.streamzoo;

interface Refreshable {
	void refresh();
}
