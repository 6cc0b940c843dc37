/*
 * Listener visibility states; UNKNOWN holds until the first foreground or background switch.
 */
package com.cyrifen.client.comms.core;

enum VisibilityState
{
	FOREGROUND,
	BACKGROUND,
	UNKNOWN
}
