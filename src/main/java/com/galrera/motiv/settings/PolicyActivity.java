package com.galrera.motiv.settings;

import c.d.a.l0.a_2;
import com.galrera.motiv.R;

public class PolicyActivity extends a_2 {

    @Override
    public String P() {
        return getString(R.string.txt_about_legal_header).toUpperCase();
    }

    @Override
    public String O() {
        // Fixed file name; only the header text is localized.
        return "motiv_feedback_legal.html";
    }
}
