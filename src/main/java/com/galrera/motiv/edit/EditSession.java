package com.galrera.motiv.edit;

/**
 * State of the edit session shared by the edit screen and its view.
 */
public class EditSession {
    /**
     * Cleared when the editor closes and when the edit screen is destroyed.
     */
    public static boolean editing;
}
