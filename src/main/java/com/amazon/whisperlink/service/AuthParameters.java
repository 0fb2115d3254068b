/*
 * Holds the arguments carried by authDevice requests: a string-to-string map called levels, a
 * 64-bit nonce and a useManualApproval flag. These are read from and written to protocol objects
 * of type i under field ids 1, 2 and 3. levels counts as present when it is non-null. nonce and
 * useManualApproval each have a slot in __isset_vector, which their setters and read turn on; the
 * two-argument constructor turns on only the nonce slot. write, equals and hashCode always include
 * nonce, whereas compareTo checks its slot first. All of them include useManualApproval only when
 * its slot is on.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.b.a.g;
import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;
import org.apache.b.a_2;
import org.apache.b.d;
import org.apache.b.e;

public class AuthParameters implements Serializable, d {
    /**
     * These indices select the slots in the two-element __isset_vector.
     */
    private static final int __NONCE_ISSET_ID = 0;
    private static final int __USEMANUALAPPROVAL_ISSET_ID = 1;
    /**
     * Only write uses these descriptors. read matches incoming fields by the same ids and by type
     * codes 13, 10 and 2.
     */
    private static final org.apache.b.a.d LEVELS_FIELD_DESC = new org.apache.b.a.d("levels", (byte) 13, (short) 1);
    private static final org.apache.b.a.d NONCE_FIELD_DESC = new org.apache.b.a.d("nonce", (byte) 10, (short) 2);
    private static final org.apache.b.a.d USE_MANUAL_APPROVAL_FIELD_DESC = new org.apache.b.a.d("useManualApproval", (byte) 2, (short) 3);
    public Map<String, String> levels;
    public long nonce;
    /**
     * Primitive fields cannot be null, so whether nonce and useManualApproval were given is kept
     * here instead.
     */
    private boolean[] __isset_vector;
    public boolean useManualApproval;

    public AuthParameters() {
        this.__isset_vector = new boolean[2];
    }

    /**
     * Marks nonce as set but leaves useManualApproval unset, so write omits that flag. The map is
     * stored by reference.
     */
    public AuthParameters(Map<String, String> levels, long nonce) {
        this();
        this.levels = levels;
        this.nonce = nonce;
        setNonceIsSet(true);
    }

    /**
     * Copies both slots, and copies levels into a new HashMap so that later puts on either object
     * do not reach the other. A null levels stays null.
     */
    public AuthParameters(AuthParameters other) {
        this.__isset_vector = new boolean[2];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.levels != null) {
            Map<String, String> __this__levels = new HashMap<>();
            for (Map.Entry<String, String> other_element : other.levels.entrySet()) {
                __this__levels.put(other_element.getKey(), other_element.getValue());
            }
            this.levels = __this__levels;
        }
        this.nonce = other.nonce;
        this.useManualApproval = other.useManualApproval;
    }

    public AuthParameters deepCopy() {
        return new AuthParameters(this);
    }

    /**
     * Clears both slots and values. A later write still emits nonce as 0, because write does not
     * consult the nonce slot.
     */
    public void clear() {
        this.levels = null;
        setNonceIsSet(false);
        this.nonce = 0;
        setUseManualApprovalIsSet(false);
        this.useManualApproval = false;
    }

    public int getLevelsSize() {
        return this.levels == null ? 0 : this.levels.size();
    }

    /**
     * Creates the map on first use. HashMap then accepts a null key or value and replaces the
     * value of a repeated key.
     */
    public void putToLevels(String key, String val) {
        if (this.levels == null) {
            this.levels = new HashMap<>();
        }
        this.levels.put(key, val);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object.
     */
    public Map<String, String> getLevels() {
        return this.levels;
    }

    public void setLevels(Map<String, String> levels) {
        this.levels = levels;
    }

    public void unsetLevels() {
        this.levels = null;
    }

    public boolean isSetLevels() {
        return this.levels != null;
    }

    /**
     * Passing true does nothing, since presence of levels is decided only by whether it is
     * non-null.
     */
    public void setLevelsIsSet(boolean value) {
        if (!value) {
            this.levels = null;
        }
    }

    public long getNonce() {
        return this.nonce;
    }

    public void setNonce(long nonce) {
        this.nonce = nonce;
        setNonceIsSet(true);
    }

    /**
     * Clears only the slot. The value stays, write still emits it, and equals still compares it.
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

    public boolean isUseManualApproval() {
        return this.useManualApproval;
    }

    public void setUseManualApproval(boolean useManualApproval) {
        this.useManualApproval = useManualApproval;
        setUseManualApprovalIsSet(true);
    }

    /**
     * Keeps the stored value, but write then omits the field and equals ignores it.
     */
    public void unsetUseManualApproval() {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = false;
    }

    public boolean isSetUseManualApproval() {
        return this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
    }

    public void setUseManualApprovalIsSet(boolean value) {
        this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        if (that == null || !(that instanceof AuthParameters)) {
            return false;
        }
        return equals((AuthParameters) that);
    }

    /**
     * levels must be null on both sides or equal by Map.equals. nonce is always compared.
     * useManualApproval is compared only when both slots are on. If one slot is on and the other
     * is off, the result is false. Two objects with both slots off but holding true and false are
     * still equal.
     */
    public boolean equals(AuthParameters that) {
        if (that == null) {
            return false;
        }
        boolean this_present_levels;
        if (this.levels != null) {
            this_present_levels = true;
        } else {
            this_present_levels = false;
        }
        boolean that_present_levels;
        if (that.levels != null) {
            that_present_levels = true;
        } else {
            that_present_levels = false;
        }
        if (this_present_levels || that_present_levels) {
            if (!this_present_levels || !that_present_levels) {
                return false;
            }
            if (!this.levels.equals(that.levels)) {
                return false;
            }
        }
        boolean this_present_nonce = true;
        boolean that_present_nonce = true;
        if (this_present_nonce || that_present_nonce) {
            if (!this_present_nonce || !that_present_nonce) {
                return false;
            }
            if (this.nonce != that.nonce) {
                return false;
            }
        }
        boolean this_present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        boolean that_present_useManualApproval = that.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        if (this_present_useManualApproval || that_present_useManualApproval) {
            if (!this_present_useManualApproval || !that_present_useManualApproval) {
                return false;
            }
            if (this.useManualApproval != that.useManualApproval) {
                return false;
            }
        }
        return true;
    }

    /**
     * Feeds the builder the same presence-then-value sequence that equals checks, so equal objects
     * give it identical inputs.
     */
    public int hashCode() {
        a_2 builder = new a_2();
        boolean present_levels = this.levels != null;
        builder.a(present_levels);
        if (present_levels) {
            builder.a(this.levels);
        }
        boolean present_nonce = true;
        builder.a(present_nonce);
        if (present_nonce) {
            builder.a(this.nonce);
        }
        boolean present_useManualApproval = this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID];
        builder.a(present_useManualApproval);
        if (present_useManualApproval) {
            builder.a(this.useManualApproval);
        }
        return builder.a();
    }

    /**
     * Compares in field order, first presence and then value, and the first nonzero result wins.
     * nonce and useManualApproval values are compared only when this object's slot is on, after
     * the slots have matched. A null argument throws NullPointerException at getClass. Objects of
     * other classes are ordered by class name.
     */
    public int compareTo(Object otherObject) {
        if (getClass().equals(otherObject.getClass())) {
            int lastComparison = 0;
            AuthParameters other = (AuthParameters) otherObject;
            lastComparison = e.a(isSetLevels(), other.isSetLevels());
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (isSetLevels()) {
                lastComparison = e.a(this.levels, other.levels);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = e.a(this.__isset_vector[__NONCE_ISSET_ID], other.__isset_vector[__NONCE_ISSET_ID]);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.__isset_vector[__NONCE_ISSET_ID]) {
                lastComparison = e.a(this.nonce, other.nonce);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = e.a(this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID], other.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.__isset_vector[__USEMANUALAPPROVAL_ISSET_ID]) {
                lastComparison = e.a(this.useManualApproval, other.useManualApproval);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            return 0;
        }
        return getClass().getName().compareTo(otherObject.getClass().getName());
    }

    /**
     * Loops until a field header has type code 0, then calls validate. A field that is missing
     * from the message keeps whatever value this object already held. An unknown id or a wrong
     * type code goes to l.a.
     */
    public void read(i iprot) throws org.apache.b.i {
        iprot.readStructBegin();
        while (true) {
            org.apache.b.a.d field = iprot.readFieldBegin();
            if (field.b == (byte) 0) {
                iprot.readStructEnd();
                validate();
                return;
            }
            int i;
            switch (field.c) {
                case (short) 1:
                    if (field.b != (byte) 13) {
                        l.a(iprot, field.b);
                        break;
                    }
                    g _map12 = iprot.readMapBegin();
                    // _map12.c sets both the initial capacity (twice the count) and the number of
                    // pairs read. A negative count, or one whose doubling overflows int, makes the
                    // HashMap constructor throw IllegalArgumentException.
                    this.levels = new HashMap<>(_map12.c * 2);
                    for (i = 0; i < _map12.c; i++) {
                        // The key is read before the value, the same order write uses. A repeated
                        // key keeps the last value read.
                        this.levels.put(iprot.readString(), iprot.readString());
                    }
                    iprot.readMapEnd();
                    break;
                case (short) 2:
                    if (field.b != (byte) 10) {
                        l.a(iprot, field.b);
                        break;
                    }
                    // The nonce slot is turned on only when field 2 actually arrives with type
                    // code 10.
                    this.nonce = iprot.readI64();
                    setNonceIsSet(true);
                    break;
                case (short) 3:
                    if (field.b != (byte) 2) {
                        l.a(iprot, field.b);
                        break;
                    }
                    this.useManualApproval = iprot.readBool();
                    setUseManualApprovalIsSet(true);
                    break;
                default:
                    l.a(iprot, field.b);
                    break;
            }
            iprot.readFieldEnd();
        }
    }

    /**
     * levels is written only when non-null, nonce always, and useManualApproval only when its slot
     * is on. For example, new AuthParameters(null, 7) writes just field 2 with the value 7.
     */
    public void write(i oprot) throws org.apache.b.i {
        validate();
        oprot.writeStructBegin(new o("AuthParameters"));
        if (this.levels != null) {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            // The entry count comes from levels.size(), which read then uses as its loop bound.
            oprot.writeMapBegin(new g((byte) 11, (byte) 11, this.levels.size()));
            // HashMap iteration order is not fixed, so two equal maps may put their entries on the
            // wire in different orders.
            for (Map.Entry<String, String> _iter16 : this.levels.entrySet()) {
                oprot.writeString(_iter16.getKey());
                oprot.writeString(_iter16.getValue());
            }
            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(NONCE_FIELD_DESC);
        oprot.writeI64(this.nonce);
        oprot.writeFieldEnd();
        if (isSetUseManualApproval()) {
            oprot.writeFieldBegin(USE_MANUAL_APPROVAL_FIELD_DESC);
            oprot.writeBool(this.useManualApproval);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Always prints levels and nonce, and appends useManualApproval only when its slot is on. For
     * example, new AuthParameters(null, 7) gives "AuthParameters(levels:null, nonce:7)".
     */
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer("AuthParameters(");
        sb.append("levels:");
        if (this.levels == null) {
            sb.append("null");
        } else {
            sb.append(this.levels);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("nonce:");
        sb.append(this.nonce);
        first = false;
        if (isSetUseManualApproval()) {
            if (!first) {
                sb.append(", ");
            }
            sb.append("useManualApproval:");
            sb.append(this.useManualApproval);
        }
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws org.apache.b.i {
    }
}
