package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.neusoftclient.GlobalApp;
import com.neusoft.neusoftclient.MessageDefine;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

public class AboutActivity extends Activity{
	private GlobalApp application = null;
	private TextView content = null;
	private StringBuilder builder = new StringBuilder();
	private StringBuilder copyrightBuilder = new StringBuilder();
	private StringBuffer buffer = new StringBuffer();
	private Handler allHandler = null;
	private LinearLayout open = null;
	private LinearLayout close = null;
	private TextView new_textcontent = null;
	private TextView versionMessage = null;
	
	private NotificationManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// init has to run before initContent, which writes into the TextViews that init finds;
		// before it they are null.
		init();
		initContent(getApplicationContext().getResources().getString(R.string.copyright),"tempCopyrightFileName.txt");
	}
	
	
	private void initContent(String copyrightFileName,String tempCopyrightFileName) {
		// 查看版本号
		if (IOUtil.getVersionCode(this) != null) {
			builder.append(getApplicationContext().getResources().getString(
					R.string.version) + " ");
			builder.append(IOUtil.getVersionCode(this));
			builder.append("\n");
		}
		// 查看版权声明
		if (IOUtil.getAboutInfo(getApplicationContext(),
				copyrightFileName) != null) {
			copyrightBuilder.append(
					IOUtil.getAboutInfo(this, copyrightFileName).toString());
		} else {
			// A missing text only hides its view; the setText calls below still run and give it an
			// empty string.
			content.setVisibility(View.GONE);
		}
		if (IOUtil.getAboutInfo(getApplicationContext(),
				tempCopyrightFileName) != null) {
			buffer.append(IOUtil.getAboutInfo(this, tempCopyrightFileName)
					.toString());
		} else {
			new_textcontent.setVisibility(View.GONE);
		}
		versionMessage
				.setText(builder.toString());
		new_textcontent.setText(buffer.toString());
		content.setText(copyrightBuilder.toString());
	}
	
	private void init(){
		application = (GlobalApp) getApplication();
		allHandler = application.getAllHandler();
		versionMessage = (TextView) findViewById(R.id.version_message);
		content = (TextView) findViewById(R.id.textcontent);
		new_textcontent = (TextView) findViewById(R.id.new_textcontent);
		open = (LinearLayout) findViewById(R.id.im_1);
		close = (LinearLayout) findViewById(R.id.im_2);
		manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The two buttons swap visibility on each click, and content follows: open shows it, close
		// hides it.
		open.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open.setVisibility(View.GONE);
				close.setVisibility(View.VISIBLE);
				content.setVisibility(View.VISIBLE);
			}
		});
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close.setVisibility(View.GONE);
				open.setVisibility(View.VISIBLE);
				content.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		// Sends the home launcher to the front as a new task rather than calling super, so this
		// Activity is not finished.
		Intent intent=new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // Only the first press opens the dialog; held-key repeats are ignored. The press is
		    // handled here, so it does not go on to the default Back handling.
		    if (keyCode == KeyEvent.KEYCODE_BACK
		            && event.getRepeatCount() == 0) {
		        Builder builder = new Builder(this);
		        
		        builder.setMessage(R.string.finish_msg);
		        builder.setNegativeButton(R.string.yes,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                    	// Cancel and EXIT come before killProcess because nothing after
		                    	// that call runs.
		                    	manager.cancel(1);
		                        exit();
		                        dialog.dismiss();
		                        finish();
		    	                android.os.Process
		    	                .killProcess(android.os.Process.myPid());
		                    }
		                });

		        // The yes label sits on the negative button and no on the positive one; only the
		        // yes button quits.
		        builder.setPositiveButton(R.string.no,
		                new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog,
		                            int which) {
		                        dialog.dismiss();
		                    }
		                });
		        builder.show();
		        return true;
		    }
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void exit(){
        // Needs setAllHandler to have been called on GlobalApp; with no Handler set, allHandler is
        // null here.
        allHandler.obtainMessage(MessageDefine.EXIT)
        .sendToTarget();
	}
}
