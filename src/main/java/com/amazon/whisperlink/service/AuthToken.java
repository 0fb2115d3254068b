/*
 * Holds an authentication token made of a hashed secret, a nonce and optional verified data, and
 * moves it through a protocol by field ids 1 to 3. The two strings use null to mean unset, while
 * the primitive nonce needs a separate flag in __isset_vector because a long cannot be null. read
 * fills fields and then calls validate; write calls validate first and always emits the nonce, but
 * emits the strings only when they are non-null. equals and hashCode follow the same field order
 * and treat the nonce as always present; compareTo differs by checking the nonce's flag.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;
import org.apache.b.a_2;
import org.apache.b.d;
import org.apache.b.e;

public class AuthToken implements Serializable, d {
   /**
    * Index of the nonce flag; it is the only slot in __isset_vector.
    */
   private static final int __NONCE_ISSET_ID = 0;
   /**
    * Distinguishes a nonce that was never assigned from one assigned 0, since both leave the field
    * at 0.
    */
   private boolean[] __isset_vector;
   private static final org.apache.b.a.d HASHED_SECRET_FIELD_DESC = new org.apache.b.a.d("hashedSecret", (byte)11, (short)1);
   private static final org.apache.b.a.d NONCE_FIELD_DESC = new org.apache.b.a.d("nonce", (byte)10, (short)2);
   private static final org.apache.b.a.d VERIFIED_DATA_FIELD_DESC = new org.apache.b.a.d("verifiedData", (byte)11, (short)3);
   public String hashedSecret;
   public long nonce;
   public String verifiedData;

   public AuthToken() {
      this.__isset_vector = new boolean[1];
   }

   /**
    * Marks the nonce as set; verifiedData stays null.
    */
   public AuthToken(String hashedSecret, long nonce) {
      this();
      this.hashedSecret = hashedSecret;
      this.nonce = nonce;
      this.__isset_vector[__NONCE_ISSET_ID] = true;
   }

   /**
    * Copies the flag array and all three values. The strings are shared, which is sufficient
    * because String is immutable, so deepCopy yields an independent token.
    */
   public AuthToken(AuthToken other) {
      this.__isset_vector = new boolean[1];
      System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
      if (other.isSetHashedSecret()) {
         this.hashedSecret = other.hashedSecret;
      }

      this.nonce = other.nonce;
      if (other.isSetVerifiedData()) {
         this.verifiedData = other.verifiedData;
      }

   }

   public AuthToken deepCopy() {
      return new AuthToken(this);
   }

   /**
    * Afterwards isSetNonce is false and getNonce returns 0.
    */
   public void clear() {
      this.hashedSecret = null;
      this.setNonceIsSet(false);
      this.nonce = 0L;
      this.verifiedData = null;
   }

   public String getHashedSecret() {
      return this.hashedSecret;
   }

   public void setHashedSecret(String hashedSecret) {
      this.hashedSecret = hashedSecret;
   }

   public void unsetHashedSecret() {
      this.hashedSecret = null;
   }

   public boolean isSetHashedSecret() {
      return this.hashedSecret != null;
   }

   /**
    * Passing true does nothing, since a string counts as set only when it is non-null; only false
    * changes state.
    */
   public void setHashedSecretIsSet(boolean value) {
      if (!value) {
         this.hashedSecret = null;
      }

   }

   public long getNonce() {
      return this.nonce;
   }

   public void setNonce(long nonce) {
      this.nonce = nonce;
      this.__isset_vector[__NONCE_ISSET_ID] = true;
   }

   /**
    * Clears only the flag, not the value: getNonce still returns the old nonce, and write still
    * sends it.
    */
   public void unsetNonce() {
      this.__isset_vector[__NONCE_ISSET_ID] = false;
   }

   public boolean isSetNonce() {
      return this.__isset_vector[__NONCE_ISSET_ID];
   }

   public void setNonceIsSet(boolean value) {
      this.__isset_vector[__NONCE_ISSET_ID] = value;
   }

   public String getVerifiedData() {
      return this.verifiedData;
   }

   public void setVerifiedData(String verifiedData) {
      this.verifiedData = verifiedData;
   }

   public void unsetVerifiedData() {
      this.verifiedData = null;
   }

   public boolean isSetVerifiedData() {
      return this.verifiedData != null;
   }

   public void setVerifiedDataIsSet(boolean value) {
      if (!value) {
         this.verifiedData = null;
      }

   }

   public boolean equals(Object that) {
      return that == null ? false : (that instanceof AuthToken ? this.equals((AuthToken)that) : false);
   }

   /**
    * Compares hashedSecret, nonce and verifiedData in that order, and stops at the first
    * difference. The nonce is compared by value alone, ignoring its flag. For example, new
    * AuthToken() (flag false, nonce 0) equals a token after setNonce(0) (flag true): both strings
    * are null on each side, and 0 == 0.
    */
   public boolean equals(AuthToken that) {
      if (that == null) {
         return false;
      } else {
         boolean this_present_hashedSecret = true && this.isSetHashedSecret();
         boolean that_present_hashedSecret = true && that.isSetHashedSecret();
         if (!this_present_hashedSecret && !that_present_hashedSecret || this_present_hashedSecret && that_present_hashedSecret && this.hashedSecret.equals(that.hashedSecret)) {
            boolean this_present_nonce = true;
            boolean that_present_nonce = true;
            if (!this_present_nonce && !that_present_nonce || this_present_nonce && that_present_nonce && this.nonce == that.nonce) {
               boolean this_present_verifiedData = true && this.isSetVerifiedData();
               boolean that_present_verifiedData = true && that.isSetVerifiedData();
               if (!this_present_verifiedData && !that_present_verifiedData || this_present_verifiedData && that_present_verifiedData && this.verifiedData.equals(that.verifiedData)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Mirrors equals: a presence boolean and then the value for each field, with the nonce always
    * included and its flag left out, so tokens that are equal hash alike.
    */
   public int hashCode() {
      a_2 builder = new a_2();
      boolean present_hashedSecret = true && this.isSetHashedSecret();
      builder.a(present_hashedSecret);
      if (present_hashedSecret) {
         builder.a(this.hashedSecret);
      }

      boolean present_nonce = true;
      builder.a(present_nonce);
      if (present_nonce) {
         builder.a(this.nonce);
      }

      boolean present_verifiedData = true && this.isSetVerifiedData();
      builder.a(present_verifiedData);
      if (present_verifiedData) {
         builder.a(this.verifiedData);
      }

      return builder.a();
   }

   /**
    * Objects of different classes are ordered by class name. Otherwise each field is compared
    * first by presence and then by value, in the same order as equals, but the nonce's presence
    * here is its flag. A null argument throws NullPointerException at getClass.
    */
   public int compareTo(Object otherObject) {
      if (!this.getClass().equals(otherObject.getClass())) {
         return this.getClass().getName().compareTo(otherObject.getClass().getName());
      } else {
         int lastComparison = 0;
         AuthToken other = (AuthToken)otherObject;
         lastComparison = e.a(this.isSetHashedSecret(), other.isSetHashedSecret());
         if (lastComparison != 0) {
            return lastComparison;
         } else {
            if (this.isSetHashedSecret()) {
               lastComparison = e.a(this.hashedSecret, other.hashedSecret);
               if (lastComparison != 0) {
                  return lastComparison;
               }
            }

            lastComparison = e.a(this.__isset_vector[__NONCE_ISSET_ID], other.__isset_vector[__NONCE_ISSET_ID]);
            if (lastComparison != 0) {
               return lastComparison;
            } else {
               if (this.__isset_vector[__NONCE_ISSET_ID]) {
                  lastComparison = e.a(this.nonce, other.nonce);
                  if (lastComparison != 0) {
                     return lastComparison;
                  }
               }

               lastComparison = e.a(this.isSetVerifiedData(), other.isSetVerifiedData());
               if (lastComparison != 0) {
                  return lastComparison;
               } else {
                  if (this.isSetVerifiedData()) {
                     lastComparison = e.a(this.verifiedData, other.verifiedData);
                     if (lastComparison != 0) {
                        return lastComparison;
                     }
                  }

                  return 0;
               }
            }
         }
      }
   }

   /**
    * Fields missing from the input keep their earlier values, because nothing is reset first. The
    * nonce flag is raised only when field 2 arrives with type 10. Wrong types and unknown ids are
    * passed to l.a, so the read continues.
    */
   public void read(i iprot) throws org.apache.b.i {
      iprot.readStructBegin();

      while(true) {
         org.apache.b.a.d field = iprot.readFieldBegin();
         if (field.b == 0) {
            iprot.readStructEnd();
            // Runs only after the whole struct is consumed.
            this.validate();
            return;
         }

         switch(field.c) {
         case 1:
            if (field.b == 11) {
               this.hashedSecret = iprot.readString();
            } else {
               l.a(iprot, field.b);
            }
            break;
         case 2:
            if (field.b == 10) {
               this.nonce = iprot.readI64();
               this.__isset_vector[__NONCE_ISSET_ID] = true;
            } else {
               l.a(iprot, field.b);
            }
            break;
         case 3:
            if (field.b == 11) {
               this.verifiedData = iprot.readString();
            } else {
               l.a(iprot, field.b);
            }
            break;
         default:
            l.a(iprot, field.b);
         }

         iprot.readFieldEnd();
      }
   }

   /**
    * Calling validate first means a failing validate would stop the write before any bytes are
    * written.
    */
   public void write(i oprot) throws org.apache.b.i {
      this.validate();
      o struct = new o("AuthToken");
      oprot.writeStructBegin(struct);
      if (this.hashedSecret != null) {
         oprot.writeFieldBegin(HASHED_SECRET_FIELD_DESC);
         oprot.writeString(this.hashedSecret);
         oprot.writeFieldEnd();
      }

      // Written unconditionally, even if the nonce flag is false.
      oprot.writeFieldBegin(NONCE_FIELD_DESC);
      oprot.writeI64(this.nonce);
      oprot.writeFieldEnd();
      if (this.verifiedData != null) {
         oprot.writeFieldBegin(VERIFIED_DATA_FIELD_DESC);
         oprot.writeString(this.verifiedData);
         oprot.writeFieldEnd();
      }

      oprot.writeFieldStop();
      oprot.writeStructEnd();
   }

   /**
    * Prints hashedSecret and nonce always and verifiedData only when it is set; for example, new
    * AuthToken("ab", 5) prints AuthToken(hashedSecret:ab, nonce:5).
    */
   public String toString() {
      StringBuffer sb = new StringBuffer("AuthToken(");
      boolean first = true;
      sb.append("hashedSecret:");
      if (this.hashedSecret == null) {
         sb.append("null");
      } else {
         sb.append(this.hashedSecret);
      }

      first = false;
      if (!first) {
         sb.append(", ");
      }

      sb.append("nonce:");
      sb.append(this.nonce);
      first = false;
      if (this.isSetVerifiedData()) {
         if (!first) {
            sb.append(", ");
         }

         sb.append("verifiedData:");
         if (this.verifiedData == null) {
            sb.append("null");
         } else {
            sb.append(this.verifiedData);
         }

         first = false;
      }

      sb.append(")");
      return sb.toString();
   }

   /**
    * Has no body, so read and write accept any combination of set and unset fields.
    */
   public void validate() throws org.apache.b.i {
   }
}
