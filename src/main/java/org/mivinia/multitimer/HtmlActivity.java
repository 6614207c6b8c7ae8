/*
 * Shows a bundled HTML asset in the help layout's WebView; the file name comes from the
 * HTML_FILE_NAME extra, and the folder from the locale string resource, built the same way as the
 * help page path.
 */
package org.mivinia.multitimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.mivinia.multitimerfree.R;

public class HtmlActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String htmlFile = intent.getStringExtra("HTML_FILE_NAME");
		
		setContentView(R.layout.help);
		
		String assetsHtmlPath = "file:///android_asset/";
		
		String assetsLocaleDir = this.getString(R.string.locale);

		// An empty locale string leaves the file at the asset root.
		if( assetsLocaleDir != null && assetsLocaleDir.length() > 0 ) {
			assetsHtmlPath += assetsLocaleDir + "/";
		}
		
		assetsHtmlPath += htmlFile;
		
		WebView webView = findViewById(R.id.webview);
		webView.loadUrl( assetsHtmlPath );
	}
	
}
