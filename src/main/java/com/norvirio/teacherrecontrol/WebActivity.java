/*
 * Shows the page given by the url extra in a WebView, titled by the name extra, with the share
 * button hidden unless hideShare is passed as false. initWebView cleans the url field once, and
 * shareContent reuses it when building a OnekeyShare dialog from the title and imgUrl extras.
 */
package com.norvirio.teacherrecontrol;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * 功能说明：指定url的webViewActivity
 */
public class WebActivity extends BaseActivity {

	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		initWebView();

		findViewById(R.id.web_share).setOnClickListener(shareListener);
		findViewById(R.id.back).setOnClickListener(backListener);

	}

	private void initWebView() {
		TextView title = (TextView) findViewById(R.id.web_title);
		String title_name = getIntent().getStringExtra("name");
		title.setText(title_name);
		
		// Defaults to true, so callers that set nothing get no share button.
		boolean isHideShare = getIntent().getBooleanExtra("hideShare", true);
		if(isHideShare){
			findViewById(R.id.web_share).setVisibility(View.GONE);
		}else{
			findViewById(R.id.web_share).setVisibility(View.VISIBLE);
		}
		
		WebView web_view = (WebView) findViewById(R.id.web_view);
		url = getIntent().getStringExtra("url");
		// Without a url the screen shows a toast and finishes; onCreate still attaches the
		// listeners afterwards.
		if(url == null){
			Toast.makeText(this, "抱歉，找不到访问地址", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// Removes every pair of adjacent single quotes; e.g. a value ending in '' loses those
			// two characters before loading.
			url = url.replaceAll("''", "");
			web_view.loadUrl(url);
			web_view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			WebSettings webSettings = web_view.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			webSettings.setBuiltInZoomControls(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setUseWideViewPort(true); // 将图片调整到适合webview的大小
			webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
	}

	private OnClickListener backListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/** 分享点击事件 */
	private OnClickListener shareListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			shareContent();
		}
	};
	
	/** 分享内容 */
	private void shareContent(){
		final String title = getIntent().getStringExtra("title");
		String imgUrl = getIntent().getStringExtra("imgUrl");
		imgUrl = imgUrl.replaceAll("''", "");
		
		OnekeyShare oks = new OnekeyShare();
		oks.setTitle("示例学堂" + '\n' + title);
		oks.setTitleUrl(url);
		oks.setText(title);
		// Only URLs containing .jpg or .png are used as the image; any other value, including an
		// empty one, falls back to a fixed logo image.
		if (imgUrl.contains(".jpg") || imgUrl.contains(".png")) {
			oks.setImageUrl(imgUrl);
		} else {
			oks.setImageUrl("https://share.example/guide/images/logo.png");
		}
		oks.setUrl(url);
		oks.setSite(getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.show(WebActivity.this);
	}
}
