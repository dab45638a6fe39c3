package com.midabex.homebuh;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midabex.homebuh.util.IabHelper;
import com.midabex.homebuh.util.IabResult;
import com.midabex.homebuh.util.Purchase;

/*
 * The premium screen: one page of text per premium feature and a button that buys premium
 * through the billing helper. Opened at the page the "premiumSlide" extra names.
 */
public class PremiumActivity extends BaseActivity {

	// Slides are numbered from 1 as in the "premiumSlide" extra: 1 sync, 2 creditors and
	// debtors, 3 budget, 4 the third start.
	private static final int[] SLIDES = new int[] {
			R.string.premium_slide1,
			R.string.premium_slide2,
			R.string.premium_slide3,
			R.string.premium_slide4
	};

	private IabHelper mIabHelper = null;

	@Override
	public void onCreate2(Bundle savedInstanceState) {
		super.onCreate2(savedInstanceState);
		setContentView(R.layout.premium_screen);

		((TextView) findViewById(R.id.premium_text)).setText(SLIDES[getIntent().getIntExtra(Constants.PREMIUM_SLIDE, 1) - 1]);

		findViewById(R.id.premium_buy).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buy();
			}
		});
	}

	private void buy() {
		mIabHelper = new IabHelper(this, Constants.base64EncodedPublicKey);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					purchaseFinished(result);
					return;
				}
				try {
					mIabHelper.launchPurchaseFlow(PremiumActivity.this, Constants.PREMIUM_FOREVER,
							Constants.PremiumPurchase, new IabHelper.OnIabPurchaseFinishedListener() {
								public void onIabPurchaseFinished(IabResult result, Purchase info) {
									purchaseFinished(result);
								}
							}, "");
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					mIabHelper.disposeWhenFinished();
					mIabHelper = null;
				}
			}
		});
	}

	// Whatever the outcome, the premium state is read again from the store by premiumCheck.
	private void purchaseFinished(IabResult result) {
		mIabHelper.disposeWhenFinished();
		mIabHelper = null;
		((HBApp) getApplication()).premiumCheck();

		if (result.isFailure())
			new AlertDialog.Builder(this)
					.setMessage(R.string.premium_failed)
					.setNeutralButton(R.string.ok, null)
					.show()
					.setOwnerActivity(this);
		else
			finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The purchase screen answers to the billing helper, every other result to BaseActivity.
		if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
