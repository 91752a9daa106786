/*
 * Lets the user, from a single dialog, move a file between two paths built from resources and then
 * reboot. onCreate fills the shared static paths and builds one set of listeners. onResume checks
 * which path exists and shows either the toggle dialog or a one-button error dialog. The positive
 * button calls toggleFile, which runs cp and mv in a su shell and calls revertFile to restore from
 * the backup on a non-zero exit; a reboot is tried only when it returns 0. Every button, the back
 * key, cancel and onStop end the whole process through exitApp.
 */
package com.ixrania.pad_xposed_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrania.utils.Lg;

import java.io.File;
import java.io.IOException;

public class PadXposedFreeActivity extends Activity implements android.view.View.OnKeyListener {

   /**
    * These statics are filled from string resources in onCreate and read by the listeners and
    * helpers, so they hold null until the first onCreate runs.
    */
   public static String sPadPackageName;
   public static String sFilenamePath;
   public static String sOriginalFile;
   public static String sToggledFile;
   public static String sBackupExtension;
   /**
    * The dialog now shown; the show listener reads its buttons through this field, not through the
    * dialog passed to it.
    */
   public static AlertDialog sMainDialog = null;
   /**
    * When true, reboot does nothing, so a toggle can be tried without restarting the device.
    */
   private boolean debugDontReboot = false;
   private boolean isXposedModulePresent = false;
   private boolean isXposedModulePadded = false;
   /**
    * Guards showDialog and showErrorDialog so a repeated onResume does not open a second dialog;
    * nothing in this class sets it back to false.
    */
   private boolean isDialogActive = false;
   public static final boolean build_isPaidMode = false;

   public static DialogInterface.OnShowListener dialogShowListener;
   public static DialogInterface.OnKeyListener dialogKeyListener;
   public static DialogInterface.OnCancelListener dialogCancelListener;
   public static DialogInterface.OnClickListener dialogClickListener;

   @Override
   protected void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      Lg.i();
      sFilenamePath = getResources().getString( R.string.filename_path );
      sOriginalFile = sFilenamePath + getResources().getString( R.string.filename_original );
      sToggledFile = sFilenamePath + getResources().getString( R.string.filename_toggled );
      sBackupExtension = getResources().getString( R.string.filename_backupExtension );
      sPadPackageName = getResources().getString( R.string.padPackageName );
      // The listeners are built once here and shared by both dialogs, so any dialog must be
      // created after this call.
      setupListeners();
   }

   @Override
   public void onResume() {
      super.onResume();
      Lg.i(sOriginalFile);
      // Presence of the original file picks the first positive-button label in showDialog; with
      // only the toggled file present, the second label is used.
      isXposedModulePresent = (new File( sOriginalFile )).exists();
      isXposedModulePadded = (new File( sToggledFile )).exists();
      Lg.i("~=~ isXposedActive["+isXposedModulePresent+"]" );
      Lg.i("~=~ isXposedModulePaddedActive["+isXposedModulePadded+"]" );
      // A toggle is offered if either file exists; with neither, only the error dialog with its
      // single button appears.
      if( isXposedModulePresent || isXposedModulePadded) {
         showDialog();
      } else {
         showErrorDialog( getResources().getString( R.string.app_name ), getResources().getString( R.string.alreadyConfiguredMessage ) );
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      Lg.i();
      // Leaving the foreground ends the process, not just the activity, so the next launch starts
      // again from onCreate.
      exitApp();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
      Lg.i();
      exitApp();
   }

   @Override
   public boolean onKey( View v, int keyCode, KeyEvent event ) {
      // Only HOME finishes the activity; returning false leaves every key to normal handling.
      if( KeyEvent.KEYCODE_HOME == keyCode) {
         finish();
      }
      return false;
   }

   public void debug_filenames() {
      Lg.i( "~=~ sFilenamePath["+sFilenamePath+"]" );
      Lg.i( "~=~ sOriginalFile["+sOriginalFile+"]" );
      Lg.i( "~=~ sToggledFile["+sToggledFile+"]" );
      Lg.i( "~=~ sBackupExtension["+sBackupExtension+"]" );
      Lg.i( "~=~ sPadPackageName["+sPadPackageName+"]" );
   }

   public void debug_checkFilesExist( String org, String toggle, String backup ) {
      File f1 = new File(org);
      File f2 = new File(toggle);
      File f3 = new File(backup);
      Lg.i("org["+f1.exists()+"] toggle["+f2.exists()+"] backup["+f3.exists()+"]");
   }

   public void debug_toast( String toastme ) {
      Toast.makeText(getApplicationContext(), toastme, Toast.LENGTH_SHORT).show();
   }

   /**
    * Moves the backup back to its source name and returns the shell's exit code, or 0 when the
    * backup does not exist or no shell was started.
    */
   private int revertFile(String backup) {
      Lg.i(backup);
      int result = 0;
      File fileToRevert = new File(backup);
      if (fileToRevert.exists()) {
         // The source name is the backup path minus the extension's length; with a hypothetical
         // extension ".bak", "/a/b.bak" becomes "/a/b".
         String fileName = backup.substring(0, backup.length() - sBackupExtension.length());
         Lg.i(fileName);
         String cmd = "mv " + backup + " " + fileName + "\n";
         Process p = null;
         try {
            // Commands go to one su shell's standard input and end with exit, so waitFor returns
            // once the move has run.
            p = Runtime.getRuntime().exec("su");
            p.getOutputStream().write(cmd.getBytes());
            p.getOutputStream().write("exit\n".getBytes());
            p.getOutputStream().flush();
            p.waitFor();
         } catch (IOException e) {
            e.printStackTrace();
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
         if (p != null) {
            result = p.exitValue();
         }
      }
      return result;
   }

   /**
    * Moves the file from whichever of the two names it has to the other, returning 0 only when the
    * su shell exits with 0 and -1 in every other case.
    */
   private int toggleFile( String orgFilename, String toggleFilename ) {
      int toggleResult = -1;
      String filenameBackup = "";
      String command1 = "";
      String command2 = "";
      debug_checkFilesExist(orgFilename,toggleFilename,filenameBackup);
      // The original name is checked first, so when both files exist the original is moved onto
      // the toggled name.
      if( (new File( orgFilename ) ).exists() ) {
         // The copy is made before the move so a failed move can be undone from it; it stays in
         // place after a successful toggle.
         filenameBackup = orgFilename + sBackupExtension;
         command1 = "cp "+orgFilename+" "+filenameBackup+"\n";
         command2 = "mv "+orgFilename+" "+toggleFilename+"\n";
      } else
      if( (new File( toggleFilename ) ).exists() ) {
         filenameBackup = toggleFilename + sBackupExtension;
         command1 = "cp "+toggleFilename+" "+filenameBackup+"\n";
         command2 = "mv "+toggleFilename+" "+orgFilename+"\n";
      } else {
         Lg.i();
         debug_toast("Whoops, neither file exists.  Just rebooting. "+orgFilename+", "+toggleFilename);
         // With neither file present the device is rebooted here and -1 is returned, so the click
         // handler does not reboot a second time.
         reboot();
         return toggleResult;
      }
      Lg.i(command1);
      Lg.i(command2);
      Process p = null;
      try {
         p = Runtime.getRuntime().exec("su");
         p.getOutputStream().write(command1.getBytes());
         p.getOutputStream().write(command2.getBytes());
         p.getOutputStream().write("exit\n".getBytes());
         p.getOutputStream().flush();
         p.waitFor();
         Lg.i();
         // Success is reported only when the shell exits with 0. Otherwise the code below reverts.
         if (p.exitValue() == 0) {
            return 0;
         }
      } catch (IOException e) {
         e.printStackTrace();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      if (p != null && p.exitValue() != 0) {
         // The backup path is the source name plus the extension, so revertFile's move puts the
         // copy back under the source's original name. The result stays -1, so the caller does not
         // reboot.
         revertFile(filenameBackup);
      } else {
         debug_checkFilesExist(orgFilename,toggleFilename,filenameBackup);
      }
      return toggleResult;
   }

   /**
    * finish alone would keep the process and its statics alive; System.exit(0) ends it, so each
    * launch reads resources and file state afresh.
    */
   private void exitApp() {
      finish();
      System.exit( 0 );
   }

   private void setupListeners() {
      // Set size of each button of the dialog
      dialogShowListener = new DialogInterface.OnShowListener() {
         @Override
         public void onShow( DialogInterface dialog ) {
            Lg.i();
            // Buttons come from sMainDialog, so this listener sizes whichever dialog was stored
            // there last.
            Button[] buttons = {
               sMainDialog.getButton( DialogInterface.BUTTON_NEGATIVE ),
               sMainDialog.getButton( DialogInterface.BUTTON_NEUTRAL ),
               sMainDialog.getButton( DialogInterface.BUTTON_POSITIVE )
            };
            // With width 0, weights 2, 2 and 3 split the row into sevenths: negative and neutral
            // get 2/7 each, positive 3/7.
            double[] weights = {
               2.0,
               2.0,
               3.0
            };
            for( int i=0; i < buttons.length; i++ ) {
               // The cast requires each button's layout params to be LinearLayout params.
               LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)buttons[i].getLayoutParams();
               layoutParams.weight = (float)weights[i];
               layoutParams.width = 0;
               buttons[i].setLayoutParams(layoutParams);
            }
         }
      };

      // Capture back button for exiting app
      dialogKeyListener = new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            Lg.i();
            boolean keyHandled = false;
            // Only BACK is consumed; it ends the process instead of just closing the dialog.
            if ( KeyEvent.KEYCODE_BACK == keyCode  ) {
               exitApp();
               keyHandled = true;
            }
            return keyHandled;
         }
      };

      // Capture cancel event and exit
      dialogCancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            Lg.i("~=~ onCancel.2");
            exitApp();
         }
      };

      // Handle button press
      dialogClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Lg.i( "BUTTON_POSITIVE" );
                  int toggleResult = toggleFile(sOriginalFile, sToggledFile);
                  // The reboot follows only a successful toggle; exitApp runs either way.
                  if( 0 == toggleResult) {
                     reboot();
                  }
                  exitApp();
                  break;

               case DialogInterface.BUTTON_NEUTRAL:
                  Lg.i( "BUTTON_NEUTRAL" );
                  final String appPackageName = getResources().getString(R.string.upgradePackageName);
                  try {
                     // The store-app URI is tried first; if no activity can handle it, the web URL
                     // with the same package name appended is opened instead.
                     startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.googleMarketIntent) + appPackageName)));
                  } catch( ActivityNotFoundException anfe ) {
                     startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.googlePlayUrl)  + appPackageName)));
                  }
                  exitApp();
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  Lg.i( "BUTTON_NEGATIVE");
                  exitApp();
                  break;
            }
         }
      };
   }

   private void showDialog() {
      if( !isDialogActive ) {
         isDialogActive = true;
         final String dialogTitle = getResources().getString( R.string.app_name );
         final String dialog_yes;
         if( isXposedModulePresent ) {
            dialog_yes = getResources().getString(R.string.dialog_yes_enable_pad);
         } else {
            dialog_yes = getResources().getString(R.string.dialog_yes_enable_xposed);
         }
         AlertDialog.Builder ad = new AlertDialog.Builder(this);
         ad.setTitle( dialogTitle )
                 .setMessage( getResources().getString( R.string.dialog_text ) )
                 .setOnKeyListener( dialogKeyListener )
                 .setOnCancelListener( dialogCancelListener )
                 .setPositiveButton( dialog_yes, dialogClickListener )
                 .setNegativeButton( getResources().getString( R.string.dialog_no ), dialogClickListener );
         sMainDialog = ad.create();
         // The show listener is set before show because it runs as the dialog appears; the neutral
         // button is added after create since the builder chain does not set one.
         sMainDialog.setOnShowListener(dialogShowListener);
         sMainDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString( R.string.dialog_upgrade), dialogClickListener);
         sMainDialog.show();
      }
   }

   private void showErrorDialog(String dialogTitle, String dialogBody) {
      if( !isDialogActive ) {
         isDialogActive = true;
         sMainDialog = new AlertDialog.Builder(this)
                 .setTitle(dialogTitle)
                 .setMessage(dialogBody)
                 .setOnKeyListener(dialogKeyListener)
                 .setOnCancelListener(dialogCancelListener)
                 .setNegativeButton(getResources().getString(R.string.dialog_no), dialogClickListener)
                 .create();
         sMainDialog.setOnShowListener(dialogShowListener);
         sMainDialog.show();
      }
   }

   /**
    * Tries up to three reboot commands from resources, each in its own su call, and stops at the
    * first that exits with 0; any exception ends the attempts without a message.
    */
   private void reboot() {
      if( !debugDontReboot ) {
         final String[][] rebootCommands = {
                 {"su", "-c", getResources().getString(R.string.command_reboot1)}
               , {"su", "-c", getResources().getString(R.string.command_reboot2)}
               , {"su", "-c", getResources().getString(R.string.command_reboot3)}
         };
         try {
            for (int i = 0; i < rebootCommands.length; i++) {
               Lg.i("Command #" + rebootCommands[i][2]);
               Process proc = Runtime.getRuntime().exec(rebootCommands[i]);
               proc.waitFor();
               if (proc != null) {
                  Lg.i("process exitValue=" + proc.exitValue());
               }
               if (proc.exitValue() == 0) {
                  break;
               }
            }
         } catch (final Exception ignore) {
            /* Ignore */
         }
      }
   }
}
