/*
 * Timer task whose run moves the listener to the background only if its visible count is then
 * exactly zero.
 */
package com.cyrifen.client.comms.core;

import java.util.TimerTask;

class VisibilityCheckTask extends TimerTask
{	
	final BackgroundListener listener;
	
	VisibilityCheckTask(BackgroundListener listener){
		super();
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		if(listener.getVisibleCount() == 0)
			listener.enterBackground();
	}
}
