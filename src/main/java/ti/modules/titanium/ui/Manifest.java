/*
 * Holds one permission name as a string constant, read through Manifest.permission.C2D_MESSAGE.
 */
package ti.modules.titanium.ui;

public final class Manifest {
	public final static class permission {
		public final static String C2D_MESSAGE = "au.com.obrenex.controlladoor.permission.C2D_MESSAGE";
    }
 }
