/*
 * Shows the invite screen and, when the confirm view is tapped, logs the event and offers the
 * invite text to any app that accepts plain-text shares.
 */
package com.ralnotec.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralnotec.common.FlurryLog;

/**
 * Invites a fellow driver: confirming opens the share sheet with the invite text.
 */
public class InviteFriendActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_invite_friend);

		findViewById(R.id.invite_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged before the chooser opens, so a confirm is counted even when the driver
				// then cancels the share.
				FlurryLog.onUserInviteConfirm();
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				share.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
				startActivity(Intent.createChooser(share, getString(R.string.invite_title)));
			}
		});
	}
}
