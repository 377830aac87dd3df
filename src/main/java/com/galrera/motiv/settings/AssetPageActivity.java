package com.galrera.motiv.settings;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows one HTML page from the app's assets under a title. Each subclass names its page and title.
 */
public abstract class AssetPageActivity extends AppCompatActivity {

    /**
     * The page's file name under assets/.
     */
    public abstract String getPageFile();

    /**
     * The title shown in the action bar.
     */
    public abstract String getPageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getPageTitle());
        WebView page = new WebView(this);
        setContentView(page);
        page.loadUrl("file:///android_asset/" + getPageFile());
    }
}
