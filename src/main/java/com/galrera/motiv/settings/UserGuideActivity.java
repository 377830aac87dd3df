/*
 * Gives its AssetPageActivity base a page file path and an uppercased title, both read from string
 * resources rather than fixed in code.
 */
package com.galrera.motiv.settings;

import com.galrera.motiv.R;

public class UserGuideActivity extends AssetPageActivity {

    @Override
    public String getPageFile() {
        return getString(R.string.txt_user_guide_file_path);
    }

    @Override
    public String getPageTitle() {
        return getString(R.string.txt_motiv_audio_user_guide_label).toUpperCase();
    }
}
