/*
 * Root activity class; all of its behaviour comes from the inherited TiRootActivity.
 */
package au.com.obrenex.controlladoor;

import org.appcelerator.titanium.TiRootActivity;

public final class ControllADoorBndActivity extends TiRootActivity
{
}
