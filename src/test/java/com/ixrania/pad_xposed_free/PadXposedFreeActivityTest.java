/*
 * Drives PadXposedFreeActivity under Robolectric with the two framework file paths pointed into a
 * temporary folder. Each test creates the original file, the toggled file, both or neither. It
 * then opens the activity and inspects the dialog it shows, or presses a button through NoExit.
 * After that it checks the files left behind, the su commands recorded in the SU_LOG file, any
 * toast, and any activity started. Every press goes through press or NoExit.exits, because the app
 * ends by calling System.exit.
 */
package com.ixrania.pad_xposed_free;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixrania.utils.Lg;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PadXposedFreeActivityTest {

   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   private File original;
   private File toggled;
   /**
    * SU_LOG must be set in the environment, since a File built from a null path throws. The tests
    * read the su commands recorded there, one per line.
    */
   private final File suLog = new File( System.getenv( "SU_LOG" ) );
   private PadXposedFreeActivity activity;
   private AlertDialog dialog;

   @Before
   public void setUp() {
      original = new File( folder.getRoot(), "XposedBridge.jar" );
      toggled = new File( folder.getRoot(), "XposedBridge.jar.pad" );
      // Cleared before each test so rebootsRecorded sees only this test's commands.
      suLog.delete();
   }

   /** Starts the app as Android would, with the framework folder moved to a temporary one. */
   private void open() {
      // The paths are set after create but before start, and the tests expect the dialog built
      // during start or resume to use the temporary files.
      var controller = Robolectric.buildActivity( PadXposedFreeActivity.class ).create();
      PadXposedFreeActivity.sOriginalFile = original.getPath();
      PadXposedFreeActivity.sToggledFile = toggled.getPath();
      activity = controller.start().resume().get();
      // Runs work posted to the main looper, so the dialog is showing before it is fetched.
      shadowOf( Looper.getMainLooper() ).idle();
      dialog = ShadowAlertDialog.getLatestAlertDialog();
   }

   private String string( int id ) {
      return activity.getString( id );
   }

   private boolean press( int which ) {
      // The looper is idled inside the action, so posted work that calls System.exit is caught
      // while NoExit is still installed.
      return NoExit.exits( () -> {
         dialog.getButton( which ).performClick();
         shadowOf( Looper.getMainLooper() ).idle();
      } );
   }

   private List<String> rebootsRecorded() throws Exception {
      // No log file means no su command ran, which reads as an empty list.
      return suLog.exists() ? Files.readAllLines( suLog.toPath() ) : List.of();
   }

   @Test
   public void mainDialogWithXposedPresentOffersThePadAndSharesTheButtonRow() throws Exception {
      original.createNewFile();
      open();
      assertTrue( dialog.isShowing() );
      assertEquals( string( R.string.app_name ), shadowOf( dialog ).getTitle() );
      assertEquals( string( R.string.dialog_text ), shadowOf( dialog ).getMessage() );
      // All three buttons have width 0 and share the row by weight. With weights 2, 2 and 3, the
      // positive button gets 3/7 of the width and each other button gets 2/7.
      int[] buttons = { BUTTON_NEGATIVE, BUTTON_NEUTRAL, BUTTON_POSITIVE };
      int[] labels = { R.string.dialog_no, R.string.dialog_upgrade, R.string.dialog_yes_enable_pad };
      float[] weights = { 2, 2, 3 };
      for( int i = 0; i < buttons.length; i++ ) {
         Button button = dialog.getButton( buttons[i] );
         assertEquals( string( labels[i] ), button.getText().toString() );
         LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
         assertEquals( 0, params.width );
         assertEquals( weights[i], params.weight, 0 );
      }
   }

   @Test
   public void onlyTheToggledFileOffersXposed() throws Exception {
      // With only the toggled file present, the positive button switches the other way and reads
      // as enabling Xposed.
      toggled.createNewFile();
      open();
      assertEquals( string( R.string.dialog_yes_enable_xposed ), dialog.getButton( BUTTON_POSITIVE ).getText().toString() );
   }

   @Test
   public void neitherFileSaysAlreadyConfiguredWithOnlyTheNegativeButton() {
      open();
      assertEquals( string( R.string.alreadyConfiguredMessage ), shadowOf( dialog ).getMessage() );
      assertEquals( View.VISIBLE, dialog.getButton( BUTTON_NEGATIVE ).getVisibility() );
      assertEquals( View.GONE, dialog.getButton( BUTTON_NEUTRAL ).getVisibility() );
      assertEquals( View.GONE, dialog.getButton( BUTTON_POSITIVE ).getVisibility() );
   }

   @Test
   public void positiveSwitchesTheFileEachWayThenRebootsOnceAndExits() throws Exception {
      original.createNewFile();
      open();
      // With the original present, a positive press moves it to the toggled name and leaves a .bak
      // copy. It records exactly one reboot command and exits.
      assertTrue( press( BUTTON_POSITIVE ) );
      assertFalse( original.exists() );
      assertTrue( toggled.exists() );
      assertTrue( new File( folder.getRoot(), "XposedBridge.jar.bak" ).exists() );
      assertEquals( List.of( string( R.string.command_reboot1 ) ), rebootsRecorded() );

      // The log is cleared again so the second, reverse switch is counted on its own.
      suLog.delete();
      open();
      assertTrue( press( BUTTON_POSITIVE ) );
      assertTrue( original.exists() );
      assertFalse( toggled.exists() );
      assertTrue( new File( folder.getRoot(), "XposedBridge.jar.pad.bak" ).exists() );
      assertEquals( List.of( string( R.string.command_reboot1 ) ), rebootsRecorded() );
   }

   @Test
   public void positiveWithBothFilesGoneWarnsAndRebootsOnlyOnce() throws Exception {
      original.createNewFile();
      open();
      // The file is removed after the dialog is built, so the pad is still offered but neither
      // file exists when the button is pressed.
      original.delete();
      assertTrue( press( BUTTON_POSITIVE ) );
      assertTrue( ShadowToast.getTextOfLatestToast().startsWith( "Whoops, neither file exists." ) );
      assertEquals( List.of( string( R.string.command_reboot1 ) ), rebootsRecorded() );
   }

   @Test
   public void positiveWhenTheMoveFailsRestoresTheBackupAndDoesNotReboot() throws Exception {
      original.createNewFile();
      // The toggled path lies in a folder that does not exist, so the move must fail. The test
      // expects the original back in place, no .bak left and no reboot recorded.
      toggled = new File( folder.getRoot(), "missing/XposedBridge.jar.pad" );
      open();
      assertTrue( press( BUTTON_POSITIVE ) );
      assertTrue( original.exists() );
      assertFalse( new File( folder.getRoot(), "XposedBridge.jar.bak" ).exists() );
      assertEquals( List.of(), rebootsRecorded() );
   }

   @Test
   public void neutralOpensTheStoreAppOrElseTheWebPageThenExits() throws Exception {
      original.createNewFile();
      open();
      String upgrade = string( R.string.upgradePackageName );
      // Without activity checking, the first intent, the store app URI, is accepted as started.
      assertTrue( press( BUTTON_NEUTRAL ) );
      Intent started = shadowOf( activity ).getNextStartedActivity();
      assertEquals( Intent.ACTION_VIEW, started.getAction() );
      assertEquals( string( R.string.googleMarketIntent ) + upgrade, started.getDataString() );

      // With activities checked, only the web page has a handler: the store app URI is not found.
      String webPage = string( R.string.googlePlayUrl ) + upgrade;
      ResolveInfo browser = new ResolveInfo();
      browser.activityInfo = new ActivityInfo();
      browser.activityInfo.packageName = "browser";
      browser.activityInfo.name = "Browser";
      shadowOf( RuntimeEnvironment.getApplication().getPackageManager() )
            .addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( webPage ) ), browser );
      // The activity is opened again so the retry runs with checking on and only the browser
      // registered.
      shadowOf( RuntimeEnvironment.getApplication() ).checkActivities( true );
      open();
      assertTrue( press( BUTTON_NEUTRAL ) );
      assertEquals( webPage, shadowOf( activity ).getNextStartedActivity().getDataString() );
   }

   @Test
   public void negativeBackKeyAndCancelEachExitTheApp() throws Exception {
      original.createNewFile();
      open();
      assertTrue( press( BUTTON_NEGATIVE ) );
      assertTrue( activity.isFinishing() );

      open();
      // Pressing back on the dialog must exit and finish the activity, just like the negative
      // button.
      assertTrue( NoExit.exits( () -> dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) ) );
      assertTrue( activity.isFinishing() );

      open();
      assertTrue( NoExit.exits( () -> {
         dialog.cancel();
         shadowOf( Looper.getMainLooper() ).idle();
      } ) );
      assertTrue( activity.isFinishing() );
   }

   @Test
   public void homeKeyFinishesAndOtherKeysDoNot() {
      open();
      // The view and event are passed as null, so these cases depend only on the key code.
      activity.onKey( null, KeyEvent.KEYCODE_MENU, null );
      assertFalse( activity.isFinishing() );
      activity.onKey( null, KeyEvent.KEYCODE_HOME, null );
      assertTrue( activity.isFinishing() );
   }

   @Test
   public void lgLogsNothingWhileDebugModeIsOffAndNamesItsCaller() {
      // ShadowLog captures android.util.Log output, and no Lg level, with or without a message, is
      // expected to add to it.
      ShadowLog.clear();
      Lg.i();
      Lg.i( "i" );
      Lg.d( "d" );
      Lg.w( "w" );
      Lg.e( "e" );
      Lg.wtf( "wtf" );
      assertTrue( ShadowLog.getLogs().isEmpty() );
      // The caller is expected in the form "File.java:line method~", naming this test rather than
      // Lg itself.
      assertTrue( Lg.getFileLineMethod().matches( "PadXposedFreeActivityTest.java:\\d+ lgLogsNothingWhileDebugModeIsOffAndNamesItsCaller~" ) );
   }
}
