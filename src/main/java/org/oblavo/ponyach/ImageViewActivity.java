/*
 * Full-screen activity that loads the image URL passed in the "URL" intent extra into a WebView
 * through AQuery's WebImage, showing load progress in a progress bar.
 */
package org.oblavo.ponyach;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.androidquery.util.WebImage;

public class ImageViewActivity extends Activity {
    WebView webView;
    WebImage webImage;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web_runtime);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.loadingbar);
        webImage = new WebImage(webView, progressBar, true, false, -1);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
                // At full progress WebImage is told that the page finished loading.
                if (newProgress ==100) {
                    webImage.done(webImage.wv);
                }
            }
        });

        // Calls setLayerType(LAYER_TYPE_SOFTWARE, null) by reflection, using the int/Paint
        // signature in LAYER_TYPE_SIG, so the call is not linked directly against the WebView
        // method.
        AQUtility.invokeHandler(webView, "setLayerType", false, false, LAYER_TYPE_SIG, LAYER_TYPE_SOFTWARE, null);
        super.onCreate(savedInstanceState);
    }
    public static final int LAYER_TYPE_SOFTWARE = 1;
	private static Class<?>[] LAYER_TYPE_SIG = new Class<?>[]{int.class, Paint.class};

    @Override
    protected void onResume() {
        // The URL is loaded again on every resume, not only on first creation.
        String url = getIntent().getExtras().getString("URL");
        webImage.load(url);
        super.onResume();
    }
}
