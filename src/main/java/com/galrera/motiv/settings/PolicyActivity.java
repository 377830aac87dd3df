/*
 * Gives its AssetPageActivity base an uppercased title from a string resource and a fixed HTML
 * file name for legal text.
 */
package com.galrera.motiv.settings;

import com.galrera.motiv.R;

public class PolicyActivity extends AssetPageActivity {

    @Override
    public String getPageTitle() {
        return getString(R.string.txt_about_legal_header).toUpperCase();
    }

    @Override
    public String getPageFile() {
        return "motiv_feedback_legal.html";
    }
}
