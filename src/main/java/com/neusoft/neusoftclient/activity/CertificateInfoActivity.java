/*
 * Shows the fields of a certificate passed in as a Serializable CertificateContent under the
 * "certificateInfo" extra and lets the user accept or reject it. Accept finishes with RESULT_OK.
 * Cancel first deletes the stored CA through IOUtil when one exists, then finishes with
 * RESULT_CANCELED. The back key is swallowed, so the screen closes only through one of the two
 * title buttons.
 */
package com.neusoft.neusoftclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.neusoftclient.CertificateContent;
import com.neusoft.neusoftclient.R;
import com.neusoft.neusoftclient.util.IOUtil;

public class CertificateInfoActivity extends Activity {
	private Button title_cancel;
	private Button title_accept;
	private TextView trusted_value;
	private TextView serial_number_value;
	private TextView signature_algorithm_value;
	private TextView valid_before_value;
	private TextView expire_value;
	private TextView subject_common_name_value;
	private TextView subject_country_name_value;
	private TextView subject_organizaion_name_value;
	private TextView issuer_common_name_value;
	private TextView issuer_country_name_value;
	private TextView issuer_organization_name_value;
	private CertificateContent certificateInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title_cancel = null;
		title_accept = null;
		trusted_value = null;
		serial_number_value = null;
		signature_algorithm_value = null;
		valid_before_value = null;
		expire_value = null;
		subject_common_name_value = null;
		subject_country_name_value = null;
		subject_organizaion_name_value = null;
		issuer_common_name_value = null;
		issuer_country_name_value = null;
		issuer_organization_name_value = null;
		certificateInfo = null;
		
		// Android requires the custom-title feature to be requested before setContentView and the
		// title layout to be set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.certificate);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.certificate_title);
		title_cancel = (Button) findViewById(R.id.title_cancel);
		title_accept = (Button) findViewById(R.id.title_accept);
		title_cancel.setOnTouchListener(new title_cancel_touchListener());
		title_accept.setOnTouchListener(new title_accept_touchListener());
		init();
		// Applies the down_in entry animation for this screen as it opens.
		overridePendingTransition(R.anim.down_in, R.anim.zoom_out);
	}
	private void init(){
		trusted_value = (TextView)findViewById(R.id.trusted_value);
		serial_number_value = (TextView)findViewById(R.id.serial_number_value);
		signature_algorithm_value = (TextView)findViewById(R.id.signature_algorithm_value);
		valid_before_value = (TextView)findViewById(R.id.valid_before_value);
		expire_value = (TextView)findViewById(R.id.expire_value);
		subject_common_name_value = (TextView)findViewById(R.id.subject_common_name_value);
		subject_country_name_value = (TextView)findViewById(R.id.subject_country_name_value);
		subject_organizaion_name_value = (TextView)findViewById(R.id.subject_organizaion_name_value);
		issuer_common_name_value = (TextView)findViewById(R.id.issuer_common_name_value);
		issuer_country_name_value = (TextView)findViewById(R.id.issuer_country_name_value);
		issuer_organization_name_value = (TextView)findViewById(R.id.issuer_organization_name_value);
		// The extra must be present: if it is missing, getSerializableExtra returns null and the
		// getter calls below throw.
		certificateInfo = (CertificateContent)getIntent().getSerializableExtra("certificateInfo");
		trusted_value.setText(certificateInfo.getIp());
		valid_before_value.setText(certificateInfo.getNot_valid_before());
		serial_number_value.setText(certificateInfo.getSerial_number());
		signature_algorithm_value.setText(certificateInfo.getSignature_algorithm());
		expire_value.setText(certificateInfo.getExpire());
		subject_common_name_value.setText(certificateInfo.getSubject_common_name());
		subject_country_name_value.setText(certificateInfo.getSubject_country_name());
		subject_organizaion_name_value.setText(certificateInfo.getSubject_origanization_name());
		issuer_common_name_value.setText(certificateInfo.getIssuer_common_name());
		issuer_country_name_value.setText(certificateInfo.getIssuer_country_name());
		issuer_organization_name_value.setText(certificateInfo.getIssuer_origanization_name());
		
	}
	/**
	 * Acts on ACTION_DOWN, so the screen closes as soon as the button is pressed, not on release;
	 * returning false leaves the event to the button's own handling.
	 */
	private class title_cancel_touchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (R.id.title_cancel == view.getId()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onCannelDown();
				}
			}
			return false;
		}
	}
	private class title_accept_touchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (R.id.title_accept == view.getId()) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeThisActvity(Activity.RESULT_OK);
				}
			}
			return false;
		}
	}
	/**
	 * Removes the stored CA only when IOUtil reports one exists, then reports cancellation to the
	 * caller.
	 */
	private void onCannelDown() {
		if(IOUtil.isCAExist(this)){
			IOUtil.deleteCA(this);
		}
		closeThisActvity(Activity.RESULT_CANCELED);
	}

	private void closeThisActvity(int code) {
		this.setResult(code);
		this.finish();
	}
	/**
	 * Every back press is consumed with no action, forcing an explicit accept or cancel.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
