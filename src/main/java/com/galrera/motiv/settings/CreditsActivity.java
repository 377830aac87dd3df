package com.galrera.motiv.settings;

import c.d.a.l0.a_2;

/**
 * Shows the credits for project
 */
public class CreditsActivity extends a_2 {

    /**
     * Title is a fixed literal, so it is not localized.
     */
    @Override
    public String P() {
        return "Licenses".toUpperCase();
    }

    public String O() {
        return "motiv_credits.html";
    }

}
