/*
 * Shows a help page in a WebView, choosing the Finnish page when the default locale's language is
 * fi and the English page for any other language. onResume repeats the onCreate setup, so each
 * time the screen comes to the front the layout is set again, the language re-read and the page
 * reloaded. The action bar up button returns to the parent activity.
 */
package com.beltetec.ioliving.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.beltetec.ioliving.R;

import java.util.Locale;

public class HelpScreen extends Activity {

    private String language;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help_screen);
        webView = findViewById(R.id.webView);
        // getLanguage gives the language code alone, so a locale such as fi_FI still yields fi and
        // picks the Finnish page.
        language = Locale.getDefault().getLanguage();
        switch (language){
            case "fi": {
                webView.loadUrl("https://www.portal.example/account/static_pages/fi/android_help_1.html");
                break;
            }
            default: {
                webView.loadUrl("https://www.portal.example/account/static_pages/en/android_help_1.html");
                break;
            }
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getResources().getString(R.string.help));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes to the parent declared for this activity and finishes this one; any other
                // item falls through to the default handling.
                NavUtils.navigateUpFromSameTask(this);
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        super.onResume();
        setContentView(R.layout.help_screen);
        webView = findViewById(R.id.webView);
        language = Locale.getDefault().getLanguage();
        switch (language){
            case "fi": {
                webView.loadUrl("https://www.portal.example/account/static_pages/fi/android_help_1.html");
                break;
            }
            default: {
                webView.loadUrl("https://www.portal.example/account/static_pages/en/android_help_1.html");
                break;
            }
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getResources().getString(R.string.help));
        }
    }
}
