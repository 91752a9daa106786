/*
 * Checks that the boot receiver starts the app's main activity only for a boot-completed
 * broadcast. A direct call with an unrelated action must start nothing. A real boot broadcast,
 * routed through the manifest registration, must start PadXposedFreeActivity with ACTION_MAIN.
 */
package com.ixrania.pad_xposed_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoStartOnBootReceiverTest {

	@Test
	public void bootCompletedOpensTheAppAndOtherBroadcastsDoNot() {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver is called directly here, so this checks its own action filtering rather
		// than the manifest's.
		new AutoStartOnBootReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Sent through the application, so the manifest's registration delivers it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcast delivery is queued on the main looper, so it must be drained before asking
		// what was started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, PadXposedFreeActivity.class), started.getComponent());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
	}
}
