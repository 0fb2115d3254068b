/*
 * Represents authorization outcomes as nine fixed instances, each wrapping an int code from 0 to
 * 8, and maps back to them either from that int or from the constant's exact name.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.b.h;

public class AuthResultCode implements Serializable, h {
   public static final AuthResultCode SUCCESS = new AuthResultCode(0);
   public static final AuthResultCode USER_REJECTED = new AuthResultCode(1);
   public static final AuthResultCode REQUEST_TIMEOUT = new AuthResultCode(2);
   public static final AuthResultCode NOT_AUTHORIZED = new AuthResultCode(3);
   public static final AuthResultCode NO_AUTHORIZATION_RECORD = new AuthResultCode(4);
   public static final AuthResultCode INVALID_AUTHORIZATION_RECORD = new AuthResultCode(5);
   public static final AuthResultCode INVALID_NONCE = new AuthResultCode(6);
   public static final AuthResultCode UNKNOWN_FAILURE = new AuthResultCode(7);
   public static final AuthResultCode UNKNOWN_DEVICE = new AuthResultCode(8);
   /**
    * Set only by the private constructor and never changed, so each constant keeps the code it was
    * created with.
    */
   private final int value;

   /**
    * The constructor is private, so the nine constants are the only instances that code outside
    * this class can obtain, and the lookups below always hand back those same objects.
    */
   private AuthResultCode(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Returns null for any code outside 0 to 8, so callers must check the result; for example, 3
    * returns NOT_AUTHORIZED, while -1 or 9 return null.
    */
   public static AuthResultCode findByValue(int value) {
      switch(value) {
      case 0:
         return SUCCESS;
      case 1:
         return USER_REJECTED;
      case 2:
         return REQUEST_TIMEOUT;
      case 3:
         return NOT_AUTHORIZED;
      case 4:
         return NO_AUTHORIZATION_RECORD;
      case 5:
         return INVALID_AUTHORIZATION_RECORD;
      case 6:
         return INVALID_NONCE;
      case 7:
         return UNKNOWN_FAILURE;
      case 8:
         return UNKNOWN_DEVICE;
      default:
         return null;
      }
   }

   /**
    * Matching is exact and case-sensitive: "success" returns null. A null name also returns null,
    * because each literal's equals(null) is false.
    */
   public static AuthResultCode findByName(String name) {
      return "SUCCESS".equals(name) ? SUCCESS : ("USER_REJECTED".equals(name) ? USER_REJECTED : ("REQUEST_TIMEOUT".equals(name) ? REQUEST_TIMEOUT : ("NOT_AUTHORIZED".equals(name) ? NOT_AUTHORIZED : ("NO_AUTHORIZATION_RECORD".equals(name) ? NO_AUTHORIZATION_RECORD : ("INVALID_AUTHORIZATION_RECORD".equals(name) ? INVALID_AUTHORIZATION_RECORD : ("INVALID_NONCE".equals(name) ? INVALID_NONCE : ("UNKNOWN_FAILURE".equals(name) ? UNKNOWN_FAILURE : ("UNKNOWN_DEVICE".equals(name) ? UNKNOWN_DEVICE : null))))))));
   }
}
