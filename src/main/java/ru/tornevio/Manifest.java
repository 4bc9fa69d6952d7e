/*
 * Holds the custom permission name that guards this app's cloud push messages.
 */
package ru.tornevio;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.tornevio.permission.C2D_MESSAGE";
    }
}
