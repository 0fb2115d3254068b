/*
 * Holds an AuthResultCode named result and an int currentHighLevel, sent under field ids 1 and 2,
 * both with type code 8. result travels as its integer: write sends result.getValue(), and read
 * maps the integer back with AuthResultCode.findByValue. result counts as present when it is
 * non-null. currentHighLevel has a slot in __isset_vector, set by its setter, the two-argument
 * constructor and read. However, write, equals, hashCode and toString always include
 * currentHighLevel, and only compareTo checks its slot.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;

import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;
import org.apache.b.a_2;
import org.apache.b.d;
import org.apache.b.e;

public class AuthResult implements Serializable, d {
    /**
     * This is the index of the only slot in __isset_vector.
     */
    private static final int __CURRENTHIGHLEVEL_ISSET_ID = 0;
    /**
     * Only write uses these descriptors. read matches the same ids and checks for type code 8 on
     * each.
     */
    private static final org.apache.b.a.d RESULT_FIELD_DESC = new org.apache.b.a.d("result", (byte) 8, (short) 1);
    private static final org.apache.b.a.d CURRENT_HIGH_LEVEL_FIELD_DESC = new org.apache.b.a.d("currentHighLevel", (byte) 8, (short) 2);
    private boolean[] __isset_vector;
    public int currentHighLevel;
    public AuthResultCode result;

    public AuthResult() {
        this.__isset_vector = new boolean[1];
    }

    /**
     * Marks currentHighLevel as set. result is stored as given, so passing null leaves it absent.
     */
    public AuthResult(AuthResultCode result, int currentHighLevel) {
        this();
        this.result = result;
        this.currentHighLevel = currentHighLevel;
        setCurrentHighLevelIsSet(true);
    }

    /**
     * Copies the slot, and assigns the result reference directly rather than building a new
     * object.
     */
    public AuthResult(AuthResult other) {
        this.__isset_vector = new boolean[1];
        System.arraycopy(other.__isset_vector, 0, this.__isset_vector, 0, other.__isset_vector.length);
        if (other.result != null) {
            this.result = other.result;
        }
        this.currentHighLevel = other.currentHighLevel;
    }

    public AuthResult deepCopy() {
        return new AuthResult(this);
    }

    /**
     * Resets both fields. A later write still emits currentHighLevel as 0.
     */
    public void clear() {
        this.result = null;
        setCurrentHighLevelIsSet(false);
        this.currentHighLevel = 0;
    }

    public AuthResultCode getResult() {
        return this.result;
    }

    public void setResult(AuthResultCode result) {
        this.result = result;
    }

    public void unsetResult() {
        this.result = null;
    }

    public boolean isSetResult() {
        return this.result != null;
    }

    /**
     * Passing true does nothing, since presence of result is decided only by whether it is
     * non-null.
     */
    public void setResultIsSet(boolean value) {
        if (!value) {
            this.result = null;
        }
    }

    public int getCurrentHighLevel() {
        return this.currentHighLevel;
    }

    public void setCurrentHighLevel(int currentHighLevel) {
        this.currentHighLevel = currentHighLevel;
        setCurrentHighLevelIsSet(true);
    }

    /**
     * Clears only the slot. The value remains, and write and equals still use it.
     */
    public void unsetCurrentHighLevel() {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = false;
    }

    public boolean isSetCurrentHighLevel() {
        return this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID];
    }

    public void setCurrentHighLevelIsSet(boolean value) {
        this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID] = value;
    }

    public boolean equals(Object that) {
        if (that == null || !(that instanceof AuthResult)) {
            return false;
        }
        return equals((AuthResult) that);
    }

    /**
     * result must be null on both sides or equal by its own equals. currentHighLevel is always
     * compared, whatever the slots hold, so two objects differing only in that slot are equal.
     */
    public boolean equals(AuthResult that) {
        if (that == null) {
            return false;
        }
        boolean this_present_result;
        if (this.result != null) {
            this_present_result = true;
        } else {
            this_present_result = false;
        }
        boolean that_present_result;
        if (that.result != null) {
            that_present_result = true;
        } else {
            that_present_result = false;
        }
        if (this_present_result || that_present_result) {
            if (!this_present_result || !that_present_result) {
                return false;
            }
            if (!this.result.equals(that.result)) {
                return false;
            }
        }
        boolean this_present_currentHighLevel = true;
        boolean that_present_currentHighLevel = true;
        if (this_present_currentHighLevel || that_present_currentHighLevel) {
            if (!this_present_currentHighLevel || !that_present_currentHighLevel) {
                return false;
            }
            if (this.currentHighLevel != that.currentHighLevel) {
                return false;
            }
        }
        return true;
    }

    /**
     * The integer from result.getValue() is hashed rather than the object itself. This matches
     * write, which also sends getValue().
     */
    public int hashCode() {
        a_2 builder = new a_2();
        boolean present_result = this.result != null;
        builder.a(present_result);
        if (present_result) {
            builder.a(this.result.getValue());
        }
        boolean present_currentHighLevel = true;
        builder.a(present_currentHighLevel);
        if (present_currentHighLevel) {
            builder.a(this.currentHighLevel);
        }
        return builder.a();
    }

    /**
     * Orders first by whether result is present, then by result, then by the currentHighLevel
     * slot, and then by value only when this object's slot is on. A null argument throws
     * NullPointerException at getClass, and objects of other classes are ordered by class name.
     */
    public int compareTo(Object otherObject) {
        if (getClass().equals(otherObject.getClass())) {
            int lastComparison = 0;
            AuthResult other = (AuthResult) otherObject;
            lastComparison = e.a(isSetResult(), other.isSetResult());
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (isSetResult()) {
                lastComparison = e.a(this.result, other.result);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            lastComparison = e.a(this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID], other.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]);
            if (lastComparison != 0) {
                return lastComparison;
            }
            if (this.__isset_vector[__CURRENTHIGHLEVEL_ISSET_ID]) {
                lastComparison = e.a(this.currentHighLevel, other.currentHighLevel);
                if (lastComparison != 0) {
                    return lastComparison;
                }
            }
            return 0;
        }
        return getClass().getName().compareTo(otherObject.getClass().getName());
    }

    /**
     * Loops until a field header has type code 0, then calls validate. Fields missing from the
     * message keep the values this object already held. An unknown id or a type code other than 8
     * goes to l.a.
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
            switch (field.c) {
                case (short) 1:
                    if (field.b != (byte) 8) {
                        l.a(iprot, field.b);
                        break;
                    }
                    // result is stored straight from findByValue. No slot is set, because its
                    // presence is judged by non-null.
                    this.result = AuthResultCode.findByValue(iprot.readI32());
                    break;
                case (short) 2:
                    if (field.b != (byte) 8) {
                        l.a(iprot, field.b);
                        break;
                    }
                    // The slot is turned on only when field 2 actually arrives.
                    this.currentHighLevel = iprot.readI32();
                    setCurrentHighLevelIsSet(true);
                    break;
                default:
                    l.a(iprot, field.b);
                    break;
            }
            iprot.readFieldEnd();
        }
    }

    /**
     * result is written only when non-null. currentHighLevel is always written, even after
     * unsetCurrentHighLevel or clear, in which case it goes out as 0.
     */
    public void write(i oprot) throws org.apache.b.i {
        validate();
        oprot.writeStructBegin(new o("AuthResult"));
        if (this.result != null) {
            oprot.writeFieldBegin(RESULT_FIELD_DESC);
            oprot.writeI32(this.result.getValue());
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(CURRENT_HIGH_LEVEL_FIELD_DESC);
        oprot.writeI32(this.currentHighLevel);
        oprot.writeFieldEnd();
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * Always prints both fields. A freshly constructed instance gives "AuthResult(result:null,
     * currentHighLevel:0)".
     */
    public String toString() {
        boolean first = true;
        StringBuffer sb = new StringBuffer("AuthResult(");
        sb.append("result:");
        if (this.result == null) {
            sb.append("null");
        } else {
            sb.append(this.result);
        }
        first = false;
        if (!first) {
            sb.append(", ");
        }
        sb.append("currentHighLevel:");
        sb.append(this.currentHighLevel);
        sb.append(")");
        return sb.toString();
    }

    public void validate() throws org.apache.b.i {
    }
}
