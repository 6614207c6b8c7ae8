package org.mivinia.multitimer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.mivinia.multitimerfree.R;

public class HelpActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.help);
		
		String assetsHtmlPath = "file:///android_asset/";
		
		String assetsLocaleDir = this.getString(R.string.locale);
		if( assetsLocaleDir != null && assetsLocaleDir.length() > 0 ) {
			assetsHtmlPath += assetsLocaleDir + "/";
		}
		assetsHtmlPath += "help.htm";
		
		WebView webView = findViewById(R.id.webview);
		webView.loadUrl( assetsHtmlPath );
	}
	
}
