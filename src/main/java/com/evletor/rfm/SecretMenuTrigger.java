/*
 * Opens a debug dialog after a hidden tap pattern on three side-menu rows, counting taps only
 * while the side menu shows the favorite section. The first tap arms the trigger and starts a
 * ten-second reset. Later taps while armed add to their row's count, and the dialog opens once
 * every row reaches exactly three, which also disarms and cancels the reset.
 */
package com.evletor.rfm;

import android.os.Handler;
import android.view.View;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.DebugDialog2;

public class SecretMenuTrigger {
	
	private final String logTag = "TestMe@"+ Integer.toHexString(hashCode());
	
	private final Handler handler = new Handler();
	private final JsRunnable resetTask = new JsRunnable() {
		@Override
		protected void execute() {
			armed = false;
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(logTag, "clear");
			}
		}
	};
	
	/**
	 * Tap counts indexed by the mask given to onMenuClicked: 0 is the network row, 1 the server
	 * row and 2 the client row.
	 */
	private final int[] clickCounts = new int[3];
	private boolean armed;
	
	public SecretMenuTrigger(View layoutMenu, final HostActivity activity) {
		layoutMenu.findViewById(R.id.layoutMenuNetwork).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuClicked(activity, 0);
			}
		});
		layoutMenu.findViewById(R.id.layoutMenuServer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuClicked(activity, 1);
			}
		});
		layoutMenu.findViewById(R.id.layoutMenuClient).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onMenuClicked(activity, 2);
			}
		});		
	}
	
	private void onMenuClicked(HostActivity activity ,int mask) {
		if (SideMenu.SectionType.FAVORITE == SideMenu.getInstance().getSection()) {
			if (armed) {
				++clickCounts[mask];
				if (RemoteLogger.isAvailable()) {
					RemoteLogger.verbose(logTag, "click "+ mask +" "+ clickCounts[mask]);
				}
				
				showSecretDialog(activity);
			} else {
				arm(mask);
			}
		}		
	}
	
	private void showSecretDialog(HostActivity activity) {
		// Every count must equal exactly 3. Counts {3,3,2} return early, and a row at 4 keeps the
		// dialog shut until the reset disarms and a new tap re-arms.
		for (int count : this.clickCounts) {
			if (3 != count) {
				return;
			}
		}

		this.armed = false;
		this.handler.removeCallbacks(this.resetTask);
		
		DebugDialog2 dialog = new DebugDialog2(activity);
		dialog.setStorageInfo(activity.getStorageFragment());
		dialog.show();
	}
	
	private void arm(int mask) {
		this.armed = true;
		for (int i = 0, ci = this.clickCounts.length; i < ci; ++ i) {
			this.clickCounts[i] = 0;
		}
		this.clickCounts[mask] = 1;
		
		// Removing first keeps a single pending reset, so the window runs from the arming tap and
		// later taps do not extend it.
		this.handler.removeCallbacks(this.resetTask);
		this.handler.postDelayed(this.resetTask, 10 * 1000);
		
		if (RemoteLogger.isAvailable()) {
			RemoteLogger.verbose(logTag, "set");
		}
	}
}
