/*
 * Supplies an uppercased "Licenses" title and a fixed HTML asset file name to its
 * AssetPageActivity base.
 */
package com.galrera.motiv.settings;

/**
 * Shows the credits for project
 */
public class CreditsActivity extends AssetPageActivity {

    @Override
    public String getPageTitle() {
        return "Licenses".toUpperCase();
    }

    public String getPageFile() {
        return "motiv_credits.html";
    }

}
