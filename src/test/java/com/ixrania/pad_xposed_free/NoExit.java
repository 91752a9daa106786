/*
 * Lets tests run code that calls System.exit and report whether it did, without stopping the JVM.
 */
package com.ixrania.pad_xposed_free;

import java.security.Permission;

/**
 * Turns the app's System.exit(0) into an exception, so that the test JVM goes on after the app
 * exits. Needs -Djava.security.manager=allow on Java 17.
 */
public class NoExit extends SecurityManager {

   private static class Exited extends SecurityException {
   }

   /**
    * Every other permission is allowed, so installing this manager blocks nothing except exiting.
    */
   @Override
   public void checkPermission( Permission permission ) {
   }

   @Override
   public void checkExit( int status ) {
      // A private subclass lets exits catch only this exit and pass other security errors on.
      throw new Exited();
   }

   /** Runs the action and tells whether the app called System.exit in it. */
   public static boolean exits( Runnable action ) {
      System.setSecurityManager( new NoExit() );
      try {
         action.run();
         return false;
      } catch( Exited e ) {
         return true;
      } finally {
         // Cleared in finally so later code, and JUnit itself, can exit normally.
         System.setSecurityManager( null );
      }
   }
}
