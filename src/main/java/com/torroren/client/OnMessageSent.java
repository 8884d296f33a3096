/*
 * Callbacks for the outcome of a send: onFail carries no details, and onSent carries a carrier
 * string.
 */
package com.torroren.client;

public abstract class OnMessageSent {

	public abstract void onFail();
    
	public abstract void onSent(String carrier);
}
