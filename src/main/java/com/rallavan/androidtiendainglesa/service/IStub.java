/*
 * Common shape of both marshallers' stubs: the Messenger they hand out, plus bind and unbind
 * hooks.
 */
package com.rallavan.androidtiendainglesa.service;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
	
	public Messenger getMessenger();
	
	public void connect(Context c);
	
	public void disconnect(Context c);

}
