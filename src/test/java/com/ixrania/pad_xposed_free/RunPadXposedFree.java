/*
 * Runs the app once under Robolectric as a manual tool and prints what a user would see. System
 * properties choose between a boot broadcast and opening the activity with an optional framework
 * folder and one optional press. Output covers the dialog's title, message and visible buttons,
 * the folder's files, recorded su commands, the last toast and any started activity.
 */
package com.ixrania.pad_xposed_free;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as the host that stands in for Android (see README):
 * mvn -B test -Dtest=RunPadXposedFree [-Dpad.dir=FOLDER] [-Dpad.press=positive|neutral|negative|back]
 * mvn -B test -Dtest=RunPadXposedFree -Dpad.boot=true
 */
@RunWith(RobolectricTestRunner.class)
public class RunPadXposedFree {

   /**
    * Maps pad.press values to dialog buttons. Any value other than these or back makes get return
    * null, and unboxing that null throws.
    */
   private static final Map<String, Integer> BUTTONS =
         Map.of( "positive", BUTTON_POSITIVE, "neutral", BUTTON_NEUTRAL, "negative", BUTTON_NEGATIVE );

   @Test
   public void run() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // SU_LOG must be set, and it is cleared first so only this run's su commands are printed.
      File suLog = new File( System.getenv( "SU_LOG" ) );
      suLog.delete();
      // Boolean.getBoolean is true only when the pad.boot property is "true", ignoring case.
      if( Boolean.getBoolean( "pad.boot" ) ) {
         app.sendBroadcast( new Intent( Intent.ACTION_BOOT_COMPLETED ) );
         // The broadcast is delivered only once the main looper is idled.
         shadowOf( Looper.getMainLooper() ).idle();
         System.out.println( "started: " + describe( shadowOf( app ).getNextStartedActivity() ) );
         return;
      }
      String dir = System.getProperty( "pad.dir" );
      var controller = Robolectric.buildActivity( PadXposedFreeActivity.class ).create();
      // As in the tests, the paths are overridden after create and before start. Without pad.dir
      // the app's own paths stay in force.
      if( dir != null ) {
         PadXposedFreeActivity.sOriginalFile = new File( dir, "XposedBridge.jar" ).getPath();
         PadXposedFreeActivity.sToggledFile = new File( dir, "XposedBridge.jar.pad" ).getPath();
      }
      controller.start().resume();
      shadowOf( Looper.getMainLooper() ).idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println( "title: " + shadowOf( dialog ).getTitle() );
      System.out.println( "message: " + shadowOf( dialog ).getMessage() );
      for( int which : new int[] { BUTTON_POSITIVE, BUTTON_NEUTRAL, BUTTON_NEGATIVE } ) {
         Button button = dialog.getButton( which );
         // Hidden buttons are skipped, so the already-configured dialog prints only its negative
         // button.
         if( button.getVisibility() == View.VISIBLE ) {
            System.out.println( "button: " + button.getText() );
         }
      }
      String press = System.getProperty( "pad.press" );
      if( press != null ) {
         // The press runs under NoExit and the looper is idled inside it, so a System.exit from
         // posted work is reported rather than ending the run.
         boolean exited = NoExit.exits( () -> {
            if( "back".equals( press ) ) {
               dialog.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
            } else {
               dialog.getButton( BUTTONS.get( press ) ).performClick();
            }
            shadowOf( Looper.getMainLooper() ).idle();
         } );
         System.out.println( "pressed " + press + ( exited ? "; the app exited" : "" ) );
      }
      if( dir != null ) {
         String[] files = new File( dir ).list();
         // Sorted so the listing prints in a stable order between runs.
         Arrays.sort( files );
         System.out.println( "files in " + dir + ": " + Arrays.toString( files ) );
      }
      System.out.println( "su -c: " + ( suLog.exists() ? Files.readAllLines( suLog.toPath() ) : List.of() ) );
      System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
      System.out.println( "started: " + describe( shadowOf( app ).getNextStartedActivity() ) );
   }

   /**
    * toUri(0) gives the intent as a single printable string. A null intent means nothing was
    * started.
    */
   private static String describe( Intent intent ) {
      return intent == null ? "nothing" : intent.toUri( 0 );
   }
}
