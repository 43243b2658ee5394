/*
 * Carries a title and message pair in Message.obj to the activity's handler.
 */
package com.selvetra.meAndroidPlayer;

class meHandlerMessage
{
	public meHandlerMessage(String title, String message)
	{
		this.message = message;
		this.title = title;
	}
	
	public String message;
	public String title;
}
