package com.galrera.motiv.settings;

import c.d.a.l0.a_2;
import com.galrera.motiv.R;

public class UserGuideActivity extends a_2 {

    @Override
    public String O() {
        // File path comes from resources, so it can vary per locale.
        return getString(R.string.txt_user_guide_file_path);
    }

    @Override
    public String P() {
        return getString(R.string.txt_motiv_audio_user_guide_label).toUpperCase();
    }
}
