/*
 * Holds one permission name string as a nested static constant.
 */
package uk.co.senab.photoview;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="ru.tornevio.permission.C2D_MESSAGE";
	}
}
