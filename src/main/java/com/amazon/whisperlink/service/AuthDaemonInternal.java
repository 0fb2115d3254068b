/*
 * Remote-call plumbing for a token service with five operations: getToken,
 * getTokenForInternalRoute, checkToken, revokeToken and getCurrentAuths. On the calling side,
 * Client packs each call's arguments into a matching *_args struct, writes it as a message tagged
 * with a rising sequence id, flushes, and then reads and unpacks the *_result struct in the same
 * call. On the serving side, Processor reads a message name, decodes the *_args, calls an Iface
 * implementation and writes the *_result back under the caller's sequence id. Each args/result
 * pair fixes the wire layout by field id and type code, so the read and write of each struct, and
 * both ends of the connection, must keep the same ids. A Client shares seqid_ and one pair of
 * protocols across calls, so calls on one Client must not overlap.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.b.c_2;
import org.apache.b.j;
import org.apache.b.m;
import org.apache.b.n;
import org.apache.b.a.d;
import org.apache.b.a.g;
import org.apache.b.a.h;
import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;

public class AuthDaemonInternal {

   /**
    * Contract shared by both ends: Client implements it by sending messages, and Processor
    * forwards each decoded call to an implementation of it. If an implementation returns null from
    * an object-returning method, the reply carries no success field and the Client throws a c_2
    * ("unknown result") instead of returning null.
    */
   public static interface Iface {

      public AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) throws org.apache.b.i;

      public AuthToken getTokenForInternalRoute(Description serviceDescription) throws org.apache.b.i;

      public AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) throws org.apache.b.i;

      public boolean revokeToken(String otherDevice) throws org.apache.b.i;

      public Map<String,Integer> getCurrentAuths() throws org.apache.b.i;

   }

   public static class Client implements m, Iface {
      /**
       * Both overloads build a Client; the one-argument form passes the same protocol object as
       * input and output, so requests and replies share one stream.
       */
      public static class Factory implements n<Client> {
         @Override
         public Client getClient(i iprot, i oprot) {
            return new Client(iprot, oprot);
         }

         @Override
         public Client getClient(i prot) {
            return new Client(prot, prot);
         }
      }

      public Client(i iprot, i oprot) {
         iprot_ = iprot;
         oprot_ = oprot;
      }

      /**
       * Replies are read from iprot_ and requests are written to oprot_; every call uses both in
       * strict write-then-read order.
       */
      protected i iprot_;
      protected i oprot_;

      /**
       * Starts at 0 and is pre-incremented before each send, so the first call carries id 1, the
       * second id 2, and so on. After Integer.MAX_VALUE it wraps to a negative value, which still
       * matches because Processor echoes the id unchanged.
       */
      protected int seqid_;

      public i getInputProtocol() {
         return iprot_;
      }

      public i getOutputProtocol() {
         return oprot_;
      }

      @Override
      public AuthToken getToken(Description serviceDescription, Device authenticator, boolean useManualApproval) throws org.apache.b.i {
         // Byte 1 marks the outgoing header, and the pre-incremented seqid_ is the value the reply
         // is later checked against.
         oprot_.writeMessageBegin(new h("getToken", (byte) 1, ++seqid_));
         getToken_args args = new getToken_args(serviceDescription, authenticator, useManualApproval);
         args.write(oprot_);
         oprot_.writeMessageEnd();
         // The flush pushes the whole request out before the reply is read; without it the request
         // could stay buffered while readMessageBegin waits.
         oprot_.getTransport().flush();

         h __tmsg = iprot_.readMessageBegin();
         // When the reply header's b field equals 3, the body is read as a c_2 through c_2.a and
         // thrown. The message end is read first, so the next call starts at a fresh message.
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(iprot_);
            iprot_.readMessageEnd();
            throw x;
         }
         // A reply whose c field differs from the id just sent is rejected with code 4. Its body
         // is left unread.
         if (__tmsg.c != seqid_) {
            throw new c_2(4, "getToken failed: out of sequence response");
         }
         getToken_result result = new getToken_result();
         result.read(iprot_);
         iprot_.readMessageEnd();
         // The success field is null when the reply struct had no field 0, for example when the
         // server-side implementation returned null. That case becomes code 5.
         if (result.success != null) {
            return result.success;
         }
         throw new c_2(5, "getToken failed: unknown result");
      }

      @Override
      public AuthToken getTokenForInternalRoute(Description serviceDescription) throws org.apache.b.i {
         oprot_.writeMessageBegin(new h("getTokenForInternalRoute", (byte) 1, ++seqid_));
         getTokenForInternalRoute_args args = new getTokenForInternalRoute_args(serviceDescription);
         args.write(oprot_);
         oprot_.writeMessageEnd();
         oprot_.getTransport().flush();

         h __tmsg = iprot_.readMessageBegin();
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(iprot_);
            iprot_.readMessageEnd();
            throw x;
         }
         if (__tmsg.c != seqid_) {
            throw new c_2(4, "getTokenForInternalRoute failed: out of sequence response");
         }
         getTokenForInternalRoute_result result = new getTokenForInternalRoute_result();
         result.read(iprot_);
         iprot_.readMessageEnd();
         if (result.success != null) {
            return result.success;
         }
         throw new c_2(5, "getTokenForInternalRoute failed: unknown result");
      }

      @Override
      public AuthResult checkToken(AuthToken token, String sid, String otherDevice, int serviceVersion) throws org.apache.b.i {
         oprot_.writeMessageBegin(new h("checkToken", (byte) 1, ++seqid_));
         checkToken_args args = new checkToken_args(token, sid, otherDevice, serviceVersion);
         args.write(oprot_);
         oprot_.writeMessageEnd();
         oprot_.getTransport().flush();

         h __tmsg = iprot_.readMessageBegin();
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(iprot_);
            iprot_.readMessageEnd();
            throw x;
         }
         if (__tmsg.c != seqid_) {
            throw new c_2(4, "checkToken failed: out of sequence response");
         }
         checkToken_result result = new checkToken_result();
         result.read(iprot_);
         iprot_.readMessageEnd();
         if (result.success != null) {
            return result.success;
         }
         throw new c_2(5, "checkToken failed: unknown result");
      }

      @Override
      public boolean revokeToken(String otherDevice) throws org.apache.b.i {
         oprot_.writeMessageBegin(new h("revokeToken", (byte) 1, ++seqid_));
         revokeToken_args args = new revokeToken_args(otherDevice);
         args.write(oprot_);
         oprot_.writeMessageEnd();
         oprot_.getTransport().flush();

         h __tmsg = iprot_.readMessageBegin();
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(iprot_);
            iprot_.readMessageEnd();
            throw x;
         }
         if (__tmsg.c != seqid_) {
            throw new c_2(4, "revokeToken failed: out of sequence response");
         }
         revokeToken_result result = new revokeToken_result();
         result.read(iprot_);
         iprot_.readMessageEnd();
         // The result here is a primitive boolean that can't be null, so the isset flag tells a
         // real false apart from an absent field. The flag is private in revokeToken_result, but
         // Java lets the enclosing class's nested types read it.
         if (result.__isset_vector[0]) {
            return result.success;
         }
         throw new c_2(5, "revokeToken failed: unknown result");
      }

      @Override
      public Map<String,Integer> getCurrentAuths() throws org.apache.b.i {
         oprot_.writeMessageBegin(new h("getCurrentAuths", (byte) 1, ++seqid_));
         getCurrentAuths_args args = new getCurrentAuths_args();
         args.write(oprot_);
         oprot_.writeMessageEnd();
         oprot_.getTransport().flush();

         h __tmsg = iprot_.readMessageBegin();
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(iprot_);
            iprot_.readMessageEnd();
            throw x;
         }
         if (__tmsg.c != seqid_) {
            throw new c_2(4, "getCurrentAuths failed: out of sequence response");
         }
         getCurrentAuths_result result = new getCurrentAuths_result();
         result.read(iprot_);
         iprot_.readMessageEnd();
         if (result.success != null) {
            return result.success;
         }
         throw new c_2(5, "getCurrentAuths failed: unknown result");
      }

   }

   /**
    * Server-side dispatcher. It holds one Iface implementation and answers one message per process
    * call, replying on oprot under the request's sequence id.
    */
   public static class Processor<I extends Iface> implements j {
      public Processor(Iface iface) {
         iface_ = iface;
      }

      private Iface iface_;

      @Override
      public boolean process(i iprot, i oprot) throws org.apache.b.i {
         return process(iprot, oprot, null);
      }

      /**
       * A caller that has already read the message header can pass it as msg. With null, the
       * header is read here first, so the stream must then be positioned at a message start.
       */
      public boolean process(i iprot, i oprot, h msg) throws org.apache.b.i {
         if (msg == null) {
            msg = iprot.readMessageBegin();
         }
         // Kept so each reply header echoes the request's id, which is what the Client's
         // out-of-sequence check compares.
         int seqid = msg.c;
         try {
            // Dispatch is by exact, case-sensitive string match on the header's a field. Each
            // branch reads the args, reads the message end, calls the implementation, then writes
            // a reply header with byte 2, the result struct, the message end, and a flush.
            if (msg.a.equals("getToken")) {
               getToken_args args = new getToken_args();
               args.read(iprot);
               iprot.readMessageEnd();
               getToken_result result = new getToken_result();
               // An org.apache.b.i thrown by the implementation isn't caught by this method, so no
               // reply is written and the exception reaches the caller of process.
               result.success = iface_.getToken(args.serviceDescription, args.authenticator, args.useManualApproval);
               oprot.writeMessageBegin(new h("getToken", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.a.equals("getTokenForInternalRoute")) {
               getTokenForInternalRoute_args args = new getTokenForInternalRoute_args();
               args.read(iprot);
               iprot.readMessageEnd();
               getTokenForInternalRoute_result result = new getTokenForInternalRoute_result();
               result.success = iface_.getTokenForInternalRoute(args.serviceDescription);
               oprot.writeMessageBegin(new h("getTokenForInternalRoute", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.a.equals("checkToken")) {
               checkToken_args args = new checkToken_args();
               args.read(iprot);
               iprot.readMessageEnd();
               checkToken_result result = new checkToken_result();
               result.success = iface_.checkToken(args.token, args.sid, args.otherDevice, args.serviceVersion);
               oprot.writeMessageBegin(new h("checkToken", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.a.equals("revokeToken")) {
               revokeToken_args args = new revokeToken_args();
               args.read(iprot);
               iprot.readMessageEnd();
               revokeToken_result result = new revokeToken_result();
               result.success = iface_.revokeToken(args.otherDevice);
               // Without this flag, revokeToken_result.write would omit field 0, and the Client
               // would report an unknown result even for a valid true or false answer.
               result.__isset_vector[0] = true;
               oprot.writeMessageBegin(new h("revokeToken", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else if (msg.a.equals("getCurrentAuths")) {
               getCurrentAuths_args args = new getCurrentAuths_args();
               args.read(iprot);
               iprot.readMessageEnd();
               getCurrentAuths_result result = new getCurrentAuths_result();
               result.success = iface_.getCurrentAuths();
               oprot.writeMessageBegin(new h("getCurrentAuths", (byte) 2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else {
               // For an unrecognised name, the body is passed to l.a with code 12 and the message
               // end is read. The reply then carries header byte 3 and a c_2 with code 1 that
               // quotes the name. The method still returns true.
               l.a(iprot, (byte) 12);
               iprot.readMessageEnd();
               c_2 x = new c_2(1, "Invalid method name: '"+msg.a+"'");
               oprot.writeMessageBegin(new h(msg.a, (byte) 3, msg.c));
               x.b(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            }
            return true;
         } catch (org.apache.b.a.j e) {
            do {
               iprot.readMessageEnd();
               c_2 x = new c_2(7, e.getMessage());
               oprot.writeMessageBegin(new h(msg.a, (byte) 3, seqid));
               x.b(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } while (false);
         }
         return false;
      }

   }

   /**
    * Arguments of getToken. Ids are 1, 2 and 4, and no id 3 is defined, so an incoming field 3
    * falls to the default branch like any other unknown id.
    */
   public static final class getToken_args implements Serializable {
      /**
       * Each descriptor pairs the field name with a type code and a field id. write emits these
       * exactly, and read accepts a field only when both its id and its type code match.
       */
      private static final d SERVICE_DESCRIPTION_FIELD_DESC = new d("serviceDescription", (byte) 12, (short)1);
      private static final d AUTHENTICATOR_FIELD_DESC = new d("authenticator", (byte) 12, (short)2);
      private static final d USE_MANUAL_APPROVAL_FIELD_DESC = new d("useManualApproval", (byte) 2, (short)4);
      public Description serviceDescription;
      public Device authenticator;
      public boolean useManualApproval;
      /**
       * Records whether useManualApproval was assigned, since a primitive boolean has no null. The
       * full constructor sets it, and so does read when field 4 arrives with type code 2.
       */
      private boolean[] __isset_vector = new boolean[1];
      private static final int __USEMANUALAPPROVAL_ISSET_ID = 0;


      public getToken_args() {
      }

      public getToken_args(Description serviceDescription, Device authenticator, boolean useManualApproval) {
         this.serviceDescription = serviceDescription;
         this.authenticator = authenticator;
         this.useManualApproval = useManualApproval;
         __isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
      }

      /**
       * Loops over incoming field headers until one has b equal to 0, switching on the id in c.
       * Fields may come in any order, and a repeated id overwrites the earlier value. An id whose
       * type code doesn't match, or an unknown id, goes to l.a. Fields that never arrive keep
       * their defaults: null for objects and false for the flag.
       */
      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 1:
                  if (__field.b == 12) {
                     this.serviceDescription = new Description();
                     this.serviceDescription.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               case 2:
                  if (__field.b == 12) {
                     this.authenticator = new Device();
                     this.authenticator.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               case 4:
                  if (__field.b == 2) {
                     this.useManualApproval = iprot.readBool();
                     __isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = true;
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      /**
       * Null object fields are left out entirely, so the receiver sees null for them.
       * useManualApproval is always written, whatever its isset flag. writeFieldStop closes the
       * list that the read loop walks.
       */
      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getToken_args"));
         if (this.serviceDescription != null) {
            oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(oprot);
            oprot.writeFieldEnd();
         }
         if (this.authenticator != null) {
            oprot.writeFieldBegin(AUTHENTICATOR_FIELD_DESC);
            this.authenticator.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
         oprot.writeBool(this.useManualApproval);
         oprot.writeFieldEnd();
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Reply struct for getToken. Its one field has id 0 and carries the AuthToken; when success is
    * null, write emits no field, and read then leaves success null.
    */
   public static final class getToken_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 12, (short)0);
      public AuthToken success;


      public getToken_result() {
      }

      public getToken_result(AuthToken success) {
         this.success = success;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 0:
                  if (__field.b == 12) {
                     this.success = new AuthToken();
                     this.success.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getToken_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Argument struct for getTokenForInternalRoute, holding one Description under id 1 with type
    * code 12. A null description is left out of the message and arrives as null.
    */
   public static final class getTokenForInternalRoute_args implements Serializable {
      private static final d SERVICE_DESCRIPTION_FIELD_DESC = new d("serviceDescription", (byte) 12, (short)1);
      public Description serviceDescription;


      public getTokenForInternalRoute_args() {
      }

      public getTokenForInternalRoute_args(Description serviceDescription) {
         this.serviceDescription = serviceDescription;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 1:
                  if (__field.b == 12) {
                     this.serviceDescription = new Description();
                     this.serviceDescription.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getTokenForInternalRoute_args"));
         if (this.serviceDescription != null) {
            oprot.writeFieldBegin(SERVICE_DESCRIPTION_FIELD_DESC);
            this.serviceDescription.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Reply for getTokenForInternalRoute, laid out like getToken_result: an AuthToken under id 0,
    * omitted when null.
    */
   public static final class getTokenForInternalRoute_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 12, (short)0);
      public AuthToken success;


      public getTokenForInternalRoute_result() {
      }

      public getTokenForInternalRoute_result(AuthToken success) {
         this.success = success;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 0:
                  if (__field.b == 12) {
                     this.success = new AuthToken();
                     this.success.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getTokenForInternalRoute_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Arguments of checkToken under ids 1 to 4. sid and otherDevice use type code 11 with
    * readString and writeString; serviceVersion uses type code 8 with readI32 and writeI32.
    */
   public static final class checkToken_args implements Serializable {
      private static final d TOKEN_FIELD_DESC = new d("token", (byte) 12, (short)1);
      private static final d SID_FIELD_DESC = new d("sid", (byte) 11, (short)2);
      private static final d OTHER_DEVICE_FIELD_DESC = new d("otherDevice", (byte) 11, (short)3);
      private static final d SERVICE_VERSION_FIELD_DESC = new d("serviceVersion", (byte) 8, (short)4);
      public AuthToken token;
      public String sid;
      public String otherDevice;
      public int serviceVersion;
      /**
       * Tracks whether serviceVersion was assigned. write ignores this flag and always sends the
       * value, so a default-built instance sends 0.
       */
      private boolean[] __isset_vector = new boolean[1];
      private static final int __SERVICEVERSION_ISSET_ID = 0;


      public checkToken_args() {
      }

      public checkToken_args(AuthToken token, String sid, String otherDevice, int serviceVersion) {
         this.token = token;
         this.sid = sid;
         this.otherDevice = otherDevice;
         this.serviceVersion = serviceVersion;
         __isset_vector[__SERVICEVERSION_ISSET_ID] = true;
      }

      /**
       * Same field loop as the other structs. A message without field 4 leaves serviceVersion at 0
       * with its flag false, and missing strings or a missing token stay null.
       */
      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 1:
                  if (__field.b == 12) {
                     this.token = new AuthToken();
                     this.token.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               case 2:
                  if (__field.b == 11) {
                     this.sid = iprot.readString();
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               case 3:
                  if (__field.b == 11) {
                     this.otherDevice = iprot.readString();
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               case 4:
                  if (__field.b == 8) {
                     this.serviceVersion = iprot.readI32();
                     __isset_vector[__SERVICEVERSION_ISSET_ID] = true;
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      /**
       * sid and otherDevice are written only when non-null, so an absent string and a null one
       * look the same to the receiver. serviceVersion is always written.
       */
      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("checkToken_args"));
         if (this.token != null) {
            oprot.writeFieldBegin(TOKEN_FIELD_DESC);
            this.token.write(oprot);
            oprot.writeFieldEnd();
         }
         if (this.sid != null) {
            oprot.writeFieldBegin(SID_FIELD_DESC);
            oprot.writeString(this.sid);
            oprot.writeFieldEnd();
         }
         if (this.otherDevice != null) {
            oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
            oprot.writeString(this.otherDevice);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldBegin(SERVICE_VERSION_FIELD_DESC);
         oprot.writeI32(this.serviceVersion);
         oprot.writeFieldEnd();
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Reply for checkToken: an AuthResult under id 0, written only when non-null. A missing field
    * leaves success null, and the Client turns that into a code 5 c_2.
    */
   public static final class checkToken_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 12, (short)0);
      public AuthResult success;


      public checkToken_result() {
      }

      public checkToken_result(AuthResult success) {
         this.success = success;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 0:
                  if (__field.b == 12) {
                     this.success = new AuthResult();
                     this.success.read(iprot);
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("checkToken_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Argument of revokeToken: one string under id 1, written only when non-null.
    */
   public static final class revokeToken_args implements Serializable {
      private static final d OTHER_DEVICE_FIELD_DESC = new d("otherDevice", (byte) 11, (short)1);
      public String otherDevice;


      public revokeToken_args() {
      }

      public revokeToken_args(String otherDevice) {
         this.otherDevice = otherDevice;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 1:
                  if (__field.b == 11) {
                     this.otherDevice = iprot.readString();
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("revokeToken_args"));
         if (this.otherDevice != null) {
            oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
            oprot.writeString(this.otherDevice);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Reply for revokeToken. Because success is a primitive boolean, its presence is carried by the
    * isset flag instead of by null.
    */
   public static final class revokeToken_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 2, (short)0);
      public boolean success;
      private boolean[] __isset_vector = new boolean[1];
      private static final int __SUCCESS_ISSET_ID = 0;


      /**
       * Leaves the isset flag false; if nothing sets it, write sends no field 0 and the Client's
       * check fails.
       */
      public revokeToken_result() {
      }

      public revokeToken_result(boolean success) {
         this.success = success;
         __isset_vector[__SUCCESS_ISSET_ID] = true;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 0:
                  if (__field.b == 2) {
                     this.success = iprot.readBool();
                     __isset_vector[__SUCCESS_ISSET_ID] = true;
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      /**
       * Unlike the boolean in getToken_args, this one is written only when its flag is set. This
       * is why the Processor sets the flag after calling revokeToken.
       */
      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("revokeToken_result"));
         if (this.__isset_vector[__SUCCESS_ISSET_ID]) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            oprot.writeBool(this.success);
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * getCurrentAuths takes no arguments. read still walks and passes to l.a any fields that
    * arrive, and write sends only the field stop.
    */
   public static final class getCurrentAuths_args implements Serializable {
      public getCurrentAuths_args() {
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getCurrentAuths_args"));
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

   /**
    * Reply for getCurrentAuths: a map from string to int under id 0 with type code 13, omitted
    * when null.
    */
   public static final class getCurrentAuths_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 13, (short)0);
      public Map<String,Integer> success;


      public getCurrentAuths_result() {
      }

      public getCurrentAuths_result(Map<String,Integer> success) {
         this.success = success;
      }

      public void read(i iprot) throws org.apache.b.i {
         d __field;
         iprot.readStructBegin();
         while (true) {
            __field = iprot.readFieldBegin();
            if (__field.b == 0 ) {
               break;
            }
            switch (__field.c) {
               case 0:
                  if (__field.b == 13) {
                     {
                        g _map103 = iprot.readMapBegin();
                        // The capacity is twice the announced entry count. For example, 5 entries
                        // give capacity 10, which at HashMap's default 0.75 load factor holds 7
                        // entries, so the fill loop never resizes. A negative count, or one large
                        // enough that doubling overflows, makes the HashMap constructor throw
                        // IllegalArgumentException.
                        this.success = new HashMap<String,Integer>(2*_map103.c);
                        // Reads exactly the announced number of key/value pairs, each a readString
                        // followed by a readI32. A repeated key keeps the later value, so the map
                        // can end up with fewer entries than announced.
                        for (int _i104 = 0; _i104 < _map103.c; ++_i104)
                        {
                           String _key105;
                           int _val106;
                           _key105 = iprot.readString();
                           _val106 = iprot.readI32();
                           this.success.put(_key105, new Integer(_val106));
                        }
                        iprot.readMapEnd();
                     }
                  } else { 
                     l.a(iprot, __field.b);
                  }
                  break;
               default:
                  l.a(iprot, __field.b);
                  break;
            }
            iprot.readFieldEnd();
         }
         iprot.readStructEnd();
      }

      public void write(i oprot) throws org.apache.b.i {
         oprot.writeStructBegin(new o("getCurrentAuths_result"));
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            {
               // The header announces key type code 11 and value type code 8, which the reader
               // above pairs with readString and readI32, plus the current size. A null value in
               // the map would throw NullPointerException when it is unboxed for writeI32.
               oprot.writeMapBegin(new g((byte) 11, (byte) 8, this.success.size()));
               for (Map.Entry<String, Integer> _iter107 : this.success.entrySet())
               {
                  oprot.writeString(_iter107.getKey());
                  oprot.writeI32(_iter107.getValue());
               }
               oprot.writeMapEnd();
            }
            oprot.writeFieldEnd();
         }
         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }

   }

}
