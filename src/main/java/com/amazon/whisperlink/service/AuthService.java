/*
 * Carries the "authorize" remote call between two ends over a pair of protocol objects. Client
 * writes the call with authorize_args, flushes, then blocks while it reads the reply into
 * authorize_result. Processor does the reverse: it reads the args, passes them to an Iface
 * implementation and writes the returned AuthResult back under the caller's seqid. Both structs
 * encode their fields by numeric id, so both ends must agree on those ids. Because one Client
 * keeps a single seqid_ counter and one pair of protocols, calls on the same Client must not
 * overlap.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.b.a.d;
import org.apache.b.a.h;
import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;
import org.apache.b.c_2;
import org.apache.b.j;
import org.apache.b.m;
import org.apache.b.n;

public class AuthService {
   public static class Client implements AuthService.Iface, m {
      protected i iprot_;
      protected i oprot_;
      /**
       * Starts at 0 and is incremented before each call, so the first request carries 1; the
       * reply's c must equal the current value.
       */
      protected int seqid_;

      public Client(i iprot, i oprot) {
         this.iprot_ = iprot;
         this.oprot_ = oprot;
      }

      public i getInputProtocol() {
         return this.iprot_;
      }

      public i getOutputProtocol() {
         return this.oprot_;
      }

      /**
       * Sends the request and waits for its reply in one step. The flush ensures the request has
       * left before the blocking read begins.
       */
      public AuthResult authorize(Device from, Description to) throws org.apache.b.i {
         ++this.seqid_;
         this.oprot_.writeMessageBegin(new h("authorize", (byte)1, this.seqid_));
         AuthService.authorize_args args = new AuthService.authorize_args(from, to);
         args.write(this.oprot_);
         this.oprot_.writeMessageEnd();
         this.oprot_.getTransport().flush();
         h __tmsg = this.iprot_.readMessageBegin();
         // A reply whose b is 3 carries a c_2 instead of a result; the message is finished before
         // the exception is thrown so the input is left at a message boundary.
         if (__tmsg.b == 3) {
            c_2 x = c_2.a(this.iprot_);
            this.iprot_.readMessageEnd();
            throw x;
         } else if (__tmsg.c != this.seqid_) {
            throw new c_2(4, "authorize failed: out of sequence response");
         } else {
            AuthService.authorize_result result = new AuthService.authorize_result();
            result.read(this.iprot_);
            this.iprot_.readMessageEnd();
            // success stays null when the reply had no field 0 of type 12, which includes a server
            // that returned null; that case throws a c_2 code of 5.
            if (result.success != null) {
               return result.success;
            } else {
               throw new c_2(5, "authorize failed: unknown result");
            }
         }
      }

      public static class Factory implements n<AuthService.Client> {
         public Factory() {
         }

         /**
          * Uses one protocol object for both directions.
          */
         public AuthService.Client getClient(i prot) {
            return new AuthService.Client(prot, prot);
         }

         public Client getClientFromProtocols(i iprot, i oprot) {
            return new AuthService.Client(iprot, oprot);
         }

         @Override
         public m getClient(i iprot, i oprot) {
             return getClientFromProtocols(iprot, oprot);
         }
      }
   }

   public static class Processor<I extends AuthService.Iface> implements j {
      private Iface iface_;

      public Processor( Iface iface) {
         this.iface_ = iface;
      }

      @Override
      public boolean process(i iprot, i oprot) throws org.apache.b.i {
         return this.process(iprot, oprot, null);
      }

      /**
       * msg may already have been read by the caller; when it is null, the message header is read
       * here.
       */
      public boolean process(i iprot, i oprot, h msg) throws org.apache.b.i {
         if (msg == null) {
            msg = iprot.readMessageBegin();
         }

         // Kept so that every reply, including error replies, echoes the request's id and the
         // client's check at its seqid_ comparison passes.
         int seqid = msg.c;

         try {
            if (msg.a.equals("authorize")) {
               AuthService.authorize_args args = new AuthService.authorize_args();
               args.read(iprot);
               iprot.readMessageEnd();
               AuthService.authorize_result result = new AuthService.authorize_result();
               // Exceptions thrown by the Iface implementation propagate out of process unless
               // they are an org.apache.b.a.j.
               result.success = this.iface_.authorize(args.from, args.to);
               oprot.writeMessageBegin(new h("authorize", (byte)2, seqid));
               result.write(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            } else {
               // For an unknown method name, the remaining argument struct is passed to l.a before
               // the message is ended. The reply then carries a c_2 with code 1 that names the
               // method, and the call still returns true.
               l.a(iprot, (byte)12);
               iprot.readMessageEnd();
               c_2 x = new c_2(1, "Invalid method name: \'" + msg.a + "\'");
               oprot.writeMessageBegin(new h(msg.a, (byte)3, msg.c));
               x.b(oprot);
               oprot.writeMessageEnd();
               oprot.getTransport().flush();
            }

            return true;
         } catch (org.apache.b.a.j protocolException) {
            iprot.readMessageEnd();
            c_2 x = new c_2(7, protocolException.getMessage());
            oprot.writeMessageBegin(new h(msg.a, (byte)3, seqid));
            x.b(oprot);
            oprot.writeMessageEnd();
            oprot.getTransport().flush();
            return false;
         }
      }
   }

   public interface Iface {
    AuthResult authorize(Device from, Description to) throws org.apache.b.i;
   }

   /**
    * Field ids 1 (from) and 2 (to) must match on both ends; either field may be null.
    */
   public static final class authorize_args implements Serializable {
      private static final d FROM_FIELD_DESC = new d("from", (byte)12, (short)1);
      private static final d TO_FIELD_DESC = new d("to", (byte)12, (short)2);
      public Device from;
      public Description to;

      public authorize_args() {
      }

      public authorize_args(Device from, Description to) {
         this();
         this.from = from;
         this.to = to;
      }

      /**
       * Fields are not cleared first, so a field absent from the input keeps its prior value,
       * which is null for a fresh instance. Unknown ids, or a known id arriving with a type other
       * than 12, go to l.a rather than failing the read.
       */
      public void read(i iprot) throws org.apache.b.i {
         iprot.readStructBegin();

         while(true) {
            d field = iprot.readFieldBegin();
            if (field.b == 0) {
               iprot.readStructEnd();
               return;
            }

            switch(field.c) {
            case 1:
               if (field.b == 12) {
                  this.from = new Device();
                  this.from.read(iprot);
               } else {
                  l.a(iprot, field.b);
               }
               break;
            case 2:
               if (field.b == 12) {
                  this.to = new Description();
                  this.to.read(iprot);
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
       * Null fields are omitted, so the other end's read leaves them null.
       */
      public void write(i oprot) throws org.apache.b.i {
         o struct = new o("authorize_args");
         oprot.writeStructBegin(struct);
         if (this.from != null) {
            oprot.writeFieldBegin(FROM_FIELD_DESC);
            this.from.write(oprot);
            oprot.writeFieldEnd();
         }

         if (this.to != null) {
            oprot.writeFieldBegin(TO_FIELD_DESC);
            this.to.write(oprot);
            oprot.writeFieldEnd();
         }

         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }
   }

   /**
    * Only field 0 exists; when success is null nothing is written, which the client reports as an
    * unknown result.
    */
   public static final class authorize_result implements Serializable {
      private static final d SUCCESS_FIELD_DESC = new d("success", (byte)12, (short)0);
      public AuthResult success;

      public authorize_result() {
      }

      public authorize_result(AuthResult success) {
         this();
         this.success = success;
      }

      public void read(i iprot) throws org.apache.b.i {
         iprot.readStructBegin();

         while(true) {
            d field = iprot.readFieldBegin();
            if (field.b == 0) {
               iprot.readStructEnd();
               return;
            }

            switch(field.c) {
            case 0:
               if (field.b == 12) {
                  this.success = new AuthResult();
                  this.success.read(iprot);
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

      public void write(i oprot) throws org.apache.b.i {
         o struct = new o("authorize_result");
         oprot.writeStructBegin(struct);
         if (this.success != null) {
            oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
            this.success.write(oprot);
            oprot.writeFieldEnd();
         }

         oprot.writeFieldStop();
         oprot.writeStructEnd();
      }
   }

}
