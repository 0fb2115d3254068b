/*
 * Carries one remote call, authDevice, over protocol objects of type i. Client writes an
 * authDevice_args request and reads back an authDevice_result. Processor reads that same request
 * on the serving side, passes its params and otherDevice to an Iface implementation and writes the
 * result back. Each message carries a name and a sequence number, and the Processor echoes the
 * incoming number so the Client can match its reply. The Processor writes kind code 2 for a normal
 * reply and 3 for an error reply, and the Client treats 3 as an error.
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

public class AuthDaemonExternal {

    public interface Iface {

        public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws org.apache.b.i;

    }

    public static class Processor<I extends Iface> implements j {
        /**
         * Every dispatched call goes to this target. The constructor stores it unchecked, so a
         * null is only noticed as a NullPointerException once a message named authDevice arrives.
         */
        private Iface iface_;
        public Processor(Iface iface)
        {
            iface_ = iface;
        }

        public boolean process(i iprot, i oprot) throws org.apache.b.i {
            // Passing null makes the three-argument overload read the message header from iprot
            // itself.
            return process(iprot, oprot, null);
        }

        /**
         * Writes one reply for each message it handles and returns true. It returns false only
         * after catching org.apache.b.a.j and sending an error reply for it.
         */
        public boolean process(i iprot, i oprot, h msg) throws org.apache.b.i {
            boolean success = true;
            // A caller that has already consumed the header passes it as msg, so it is not read a
            // second time here.
            if (msg == null) {
                msg = iprot.readMessageBegin();
            }
            // The sequence number is captured before any step that can fail, so every reply path
            // can echo it back to the caller.
            int seqid = msg.c;
            try {
                // Dispatch uses String.equals on the name, so only the exact, case-matching
                // "authDevice" reaches the handler.
                if (msg.a.equals("authDevice"))
                {
                    authDevice_args args = new authDevice_args();
                    // The arguments are read in full and the message is ended before the handler
                    // runs, which leaves iprot positioned at the next message.
                    args.read(iprot);
                    iprot.readMessageEnd();
                    authDevice_result result = new authDevice_result();
                    // The handler's return value is stored as it is. If it is null, result.write
                    // emits no field and the Client throws with code 5.
                    result.success = iface_.authDevice(args.params, args.otherDevice);
                    // Kind code 2 with the echoed seqid is what lets the Client's sequence check
                    // pass.
                    oprot.writeMessageBegin(new h("authDevice", (byte) 2, seqid));
                    result.write(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
                else
                {
                    // For an unknown name, the argument body is still handed to l.a with type code
                    // 12 and the message is ended, so the next read starts at the following
                    // message.
                    l.a(iprot, (byte) 12);
                    iprot.readMessageEnd();
                    // The error reply carries code 1 and the rejected name under kind code 3,
                    // which the Client turns into a thrown exception.
                    c_2 ex = new c_2(1, "Invalid method name: '" + msg.a + "'");
                    oprot.writeMessageBegin(new h(msg.a, (byte) 3, msg.c));
                    ex.b(oprot);
                    oprot.writeMessageEnd();
                    oprot.getTransport().flush();
                }
            } catch (org.apache.b.a.j e) {
                iprot.readMessageEnd();
                c_2 ex = new c_2(7, e.getMessage());
                oprot.writeMessageBegin(new h(msg.a, (byte) 3, seqid));
                ex.b(oprot);
                oprot.writeMessageEnd();
                oprot.getTransport().flush();
                success = false;
            }
            return success;
        }
    }

    public static class Client implements Iface, m {

        /**
         * The single-protocol overload uses the same object for both reading and writing.
         */
        public static class Factory implements n<Client> {

            public Client getClient(i prot) {
                return new Client(prot, prot);
            }

            public Client getClient(i iprot, i oprot) {
                return new Client(iprot, oprot);
            }
        }

        /**
         * Starts at 0 and is pre-incremented for each call, so the first request carries 1. A
         * reply must carry the same value or it is rejected.
         */
        protected int seqid_;
        protected i iprot_;
        protected i oprot_;
        public Client(i iprot, i oprot) {
            iprot_ = iprot;
            oprot_ = oprot;
        }

        public i getInputProtocol() {
            return iprot_;
        }

        public i getOutputProtocol() {
            return oprot_;
        }

        /**
         * Writes the request and then reads the reply on the same pair of protocols. seqid_ is a
         * plain field, so calls on one Client must not overlap.
         */
        public ReturnAuthParameters authDevice(AuthParameters params, Device otherDevice) throws org.apache.b.i
        {
            oprot_.writeMessageBegin(new h("authDevice", (byte) 1, ++seqid_));
            authDevice_args args = new authDevice_args(params, otherDevice);
            args.write(oprot_);
            oprot_.writeMessageEnd();
            oprot_.getTransport().flush();

            h msg = iprot_.readMessageBegin();
            // Kind code 3 means the peer sent an error. The exception is built from the rest of
            // the message, and the message is ended before the throw.
            if (msg.b == 3) {
                c_2 x = c_2.a(iprot_);
                iprot_.readMessageEnd();
                throw x;
            }
            // For example, if seqid_ is 5 and the reply carries 4, this throws code 4 before the
            // reply body is read, so that body stays on iprot_.
            if (msg.c != seqid_) {
                throw new c_2(4, "authDevice failed: out of sequence response");
            }
            authDevice_result result = new authDevice_result();
            result.read(iprot_);
            iprot_.readMessageEnd();
            // The success field is left null when the reply had no field 0, which raises code 5.
            if (result.success != null) {
                return result.success;
            }
            throw new c_2(5, "authDevice failed: unknown result");
        }

    }

    /**
     * Wire form of an authDevice request. Its public fields are set directly by Client and read
     * directly by Processor.
     */
    public static final class authDevice_args implements Serializable
    {
        /**
         * These ids and type code match the cases in read: id 1 for params and id 2 for
         * otherDevice, both with type code 12.
         */
        private static final d PARAMS_FIELD_DESC = new d("params", (byte) 12, (short)1);
        private static final d OTHER_DEVICE_FIELD_DESC = new d("otherDevice", (byte) 12, (short)2);

        public AuthParameters params;
        public Device otherDevice;

        public authDevice_args()
        {
        }

        public authDevice_args(
            AuthParameters params,
            Device otherDevice)
        {
            this.params = params;
            this.otherDevice = otherDevice;
        }

        /**
         * Reads field headers until one has type code 0. Ids 1 and 2 with type code 12 build a
         * fresh object and delegate to its read. Any other id or type goes to l.a. A field absent
         * from the message stays null on a new instance.
         */
        public void read(i iprot) throws org.apache.b.i
        {
            iprot.readStructBegin();
            while (true)
            {
                d field = iprot.readFieldBegin();
                if (field.b == 0) {
                    break;
                }
                switch (field.c)
                {
                    case 1:
                        if (field.b == 12) {
                            this.params = new AuthParameters();
                            this.params.read(iprot);
                        } else {
                            l.a(iprot, field.b);
                        }
                        break;
                    case 2:
                        if (field.b == 12) {
                            this.otherDevice = new Device();
                            this.otherDevice.read(iprot);
                        } else {
                            l.a(iprot, field.b);
                        }
                        break;
                    default:
                        l.a(iprot, field.b);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

        }

        /**
         * A null field is left out entirely rather than written empty. writeFieldStop then closes
         * the field list for the reader.
         */
        public void write(i oprot) throws org.apache.b.i {
            o struct = new o("authDevice_args");

            oprot.writeStructBegin(struct);
            if (this.params != null) {
                oprot.writeFieldBegin(PARAMS_FIELD_DESC);
                this.params.write(oprot);
                oprot.writeFieldEnd();
            }
            if (this.otherDevice != null) {
                oprot.writeFieldBegin(OTHER_DEVICE_FIELD_DESC);
                this.otherDevice.write(oprot);
                oprot.writeFieldEnd();
            }
            oprot.writeFieldStop();
            oprot.writeStructEnd();

        }

    }

    /**
     * Wire form of an authDevice reply, with field id 0 holding the returned ReturnAuthParameters.
     */
    public static final class authDevice_result implements Serializable
    {
        private static final d SUCCESS_FIELD_DESC = new d("success", (byte) 12, (short)0);

        public ReturnAuthParameters success;

        public authDevice_result()
        {
        }

        public authDevice_result(
            ReturnAuthParameters success)
        {
            this.success = success;
        }

        /**
         * Only field id 0 with type code 12 is kept. Anything else goes to l.a and leaves success
         * untouched.
         */
        public void read(i iprot) throws org.apache.b.i
        {
            iprot.readStructBegin();
            while (true)
            {
                d field = iprot.readFieldBegin();
                if (field.b == 0) {
                    break;
                }
                switch (field.c)
                {
                    case 0:
                        if (field.b == 12) {
                            this.success = new ReturnAuthParameters();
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
            iprot.readStructEnd();

        }

        public void write(i oprot) throws org.apache.b.i {
            o struct = new o("authDevice_result");

            oprot.writeStructBegin(struct);
            // When success is null no field is written, and the Client reports this as code 5,
            // "unknown result".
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
