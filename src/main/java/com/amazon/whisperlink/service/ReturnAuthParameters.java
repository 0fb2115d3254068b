/*
 * Holds the four values of a ReturnAuthParameters record: a string-to-string levels map, a long
 * cnonce, and the secret and fingerprint strings. read() and write() move these values through
 * calls on an i argument, one numbered field at a time. The reference fields count as present when
 * non-null. Because cnonce is primitive, its presence is kept in a one-slot issetVector, which the
 * setters, the full constructor and read() keep up to date. equals, hashCode and compareTo all
 * walk the fields in the same order: levels, cnonce, secret, fingerprint.
 */
package com.amazon.whisperlink.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.b.a.g;
import org.apache.b.a.i;
import org.apache.b.a.l;
import org.apache.b.a.o;
import org.apache.b.a_2;
import org.apache.b.d;
import org.apache.b.e;

public class ReturnAuthParameters
        implements Serializable, d
{

    public ReturnAuthParameters()
    {
        // Only cnonce needs a flag slot, because a primitive long cannot be null; the other three
        // fields use null to mean unset.
        issetVector = new boolean[1];
    }

    /**
     * Marks cnonce set even when 0 is passed. The map and strings are kept as the same references,
     * so later changes to the caller's map show here, and a null argument leaves that field unset.
     */
    public ReturnAuthParameters(Map<String, String> levels, long cnonce, String secret, String fingerprint)
    {
        this();
        this.levels = levels;
        this.cnonce = cnonce;
        setCnonceIsSet(true);
        this.secret = secret;
        this.fingerprint = fingerprint;
    }

    /**
     * Copies the flag array first so the cnonce presence carries over with its value. levels is
     * rebuilt entry by entry into a new HashMap, so putToLevels on the copy leaves other's map
     * alone; the immutable strings are shared.
     */
    public ReturnAuthParameters(ReturnAuthParameters other)
    {
        issetVector = new boolean[1];
        System.arraycopy(other.issetVector, 0, issetVector, 0, other.issetVector.length);
        if (other.isSetLevels())
        {
            HashMap<String, String> __this__levels = new HashMap<String, String>();
            String other_element_key;
            String other_element_value;
            // The put sits in the loop's update clause, so it runs after the body has read each
            // entry's key and value.
            for (Iterator iter = other.levels.entrySet().iterator(); iter.hasNext(); __this__levels.put(other_element_key, other_element_value))
            {
                java.util.Map.Entry other_element = (java.util.Map.Entry) iter.next();
                other_element_key = (String) other_element.getKey();
                other_element_value = (String) other_element.getValue();
            }

            levels = __this__levels;
        }
        // Copied unconditionally; whether it counts as set comes from the flag array copied above.
        cnonce = other.cnonce;
        if (other.isSetSecret())
        {
            secret = other.secret;
        }
        if (other.isSetFingerprint())
        {
            fingerprint = other.fingerprint;
        }
    }

    public ReturnAuthParameters deepCopy()
    {
        return new ReturnAuthParameters(this);
    }

    /**
     * Returns the object to its freshly constructed state: all references null, cnonce 0 and its
     * flag cleared.
     */
    public void clear()
    {
        levels = null;
        setCnonceIsSet(false);
        cnonce = 0L;
        secret = null;
        fingerprint = null;
    }

    public int getLevelsSize()
    {
        return levels != null ? levels.size() : 0;
    }

    /**
     * Creates the HashMap on first use, so this also makes isSetLevels() true on an object that
     * had no map.
     */
    public void putToLevels(String key, String val)
    {
        if (levels == null)
        {
            levels = new HashMap<String, String>();
        }
        levels.put(key, val);
    }

    public Map<String, String> getLevels()
    {
        return levels;
    }

    public void setLevels(Map<String, String> levels)
    {
        this.levels = levels;
    }

    public void unsetLevels()
    {
        levels = null;
    }

    public boolean isSetLevels()
    {
        return levels != null;
    }

    /**
     * Only false has an effect; true cannot create a map, so a map must come through setLevels or
     * putToLevels.
     */
    public void setLevelsIsSet(boolean value)
    {
        if (!value)
        {
            levels = null;
        }
    }

    public long getCnonce()
    {
        return cnonce;
    }

    public void setCnonce(long cnonce)
    {
        this.cnonce = cnonce;
        setCnonceIsSet(true);
    }

    /**
     * Clears only the flag; the stored number stays and is still returned by getCnonce() and
     * written by write().
     */
    public void unsetCnonce()
    {
        issetVector[__CNONCE_ISSET_ID] = false;
    }

    public boolean isSetCnonce()
    {
        return issetVector[__CNONCE_ISSET_ID];
    }

    public void setCnonceIsSet(boolean value)
    {
        issetVector[__CNONCE_ISSET_ID] = value;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void unsetSecret()
    {
        secret = null;
    }

    public boolean isSetSecret()
    {
        return secret != null;
    }

    /**
     * Same one-way rule as setLevelsIsSet: only false clears the field.
     */
    public void setSecretIsSet(boolean value)
    {
        if (!value)
        {
            secret = null;
        }
    }

    public String getFingerprint()
    {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint)
    {
        this.fingerprint = fingerprint;
    }

    public void unsetFingerprint()
    {
        fingerprint = null;
    }

    public boolean isSetFingerprint()
    {
        return fingerprint != null;
    }

    public void setFingerprintIsSet(boolean value)
    {
        if (!value)
        {
            fingerprint = null;
        }
    }

    public boolean equals(Object that)
    {
        if (that == null || !(that instanceof ReturnAuthParameters))
        {
            return false;
        } else
        {
            return equals((ReturnAuthParameters)that);
        }
    }

    /**
     * A field present on one side and absent on the other makes the objects unequal; when both
     * sides lack it, the field is skipped.
     */
    public boolean equals(ReturnAuthParameters that)
    {
        if (that == null)
        {
            return false;
        }
        boolean this_present_levels = isSetLevels();
        boolean that_present_levels = that.isSetLevels();
        if (this_present_levels || that_present_levels)
        {
            if (!this_present_levels || !that_present_levels || !levels.equals(that.levels))
            {
                return false;
            }
        }
        // Both presence values are fixed to true, so cnonce is always compared by value and its
        // flag is ignored: an object whose cnonce was never set (0) equals one given setCnonce(0).
        boolean this_present_cnonce = true;
        boolean that_present_cnonce = true;
        if (this_present_cnonce || that_present_cnonce)
        {
            if (!this_present_cnonce || !that_present_cnonce || cnonce != that.cnonce)
            {
                return false;
            }
        }
        boolean this_present_secret = isSetSecret();
        boolean that_present_secret = that.isSetSecret();
        if (this_present_secret || that_present_secret)
        {
            if (!this_present_secret || !that_present_secret || !secret.equals(that.secret))
            {
                return false;
            }
        }
        boolean this_present_fingerprint = isSetFingerprint();
        boolean that_present_fingerprint = that.isSetFingerprint();
        if (this_present_fingerprint || that_present_fingerprint)
        {
            if (!this_present_fingerprint || !that_present_fingerprint || !fingerprint.equals(that.fingerprint))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Feeds each field's presence, then its value if present, to builder.a in the same order
     * equals() checks them; cnonce is always fed, matching equals() ignoring its flag.
     */
    public int hashCode()
    {
        a_2 builder = new a_2();
        boolean present_levels = isSetLevels();
        builder.a(present_levels);
        if (present_levels)
        {
            builder.a(levels);
        }
        boolean present_cnonce = true;
        builder.a(present_cnonce);
        if (present_cnonce)
        {
            builder.a(cnonce);
        }
        boolean present_secret = isSetSecret();
        builder.a(present_secret);
        if (present_secret)
        {
            builder.a(secret);
        }
        boolean present_fingerprint = isSetFingerprint();
        builder.a(present_fingerprint);
        if (present_fingerprint)
        {
            builder.a(fingerprint);
        }
        return builder.a();
    }

    /**
     * A null argument fails at getClass(), and objects of another class order by class name.
     * Otherwise each field's presence flags go to e.a first, and values are compared only when
     * that step returned 0 and this side has the field.
     */
    public int compareTo(Object otherObject)
    {
        if (!getClass().equals(otherObject.getClass()))
        {
            return getClass().getName().compareTo(otherObject.getClass().getName());
        }
        ReturnAuthParameters other = (ReturnAuthParameters)otherObject;
        int lastComparison = 0;
        lastComparison = e.a(isSetLevels(), other.isSetLevels());
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetLevels())
        {
            lastComparison = e.a(levels, other.levels);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        // Unlike equals() and hashCode(), ordering passes the cnonce flags to e.a and skips the
        // value when this side's flag is clear.
        lastComparison = e.a(isSetCnonce(), other.isSetCnonce());
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetCnonce())
        {
            lastComparison = e.a(cnonce, other.cnonce);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        lastComparison = e.a(isSetSecret(), other.isSetSecret());
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetSecret())
        {
            lastComparison = e.a(secret, other.secret);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        lastComparison = e.a(isSetFingerprint(), other.isSetFingerprint());
        if (lastComparison != 0)
        {
            return lastComparison;
        }
        if (isSetFingerprint())
        {
            lastComparison = e.a(fingerprint, other.fingerprint);
            if (lastComparison != 0)
            {
                return lastComparison;
            }
        }
        return 0;
    }

    /**
     * Reads fields until one arrives with field.b equal to 0, dispatching on field.c, so fields
     * may come in any order and a repeated one overwrites the earlier value. Fields missing from
     * the input keep whatever this object already held, since nothing is cleared first.
     */
    public void read(i iprot)
            throws org.apache.b.i
    {
        iprot.readStructBegin();
        do
        {
            org.apache.b.a.d field = iprot.readFieldBegin();
            if (field.b == 0)
            {
                break;
            }
            String _key0;
            String _val1;
            switch (field.c)
            {
            case 1:
                // Each case takes the field only when field.b matches the byte in that field's
                // descriptor constant; on a mismatch, and for unknown ids in default, iprot and
                // field.b go to l.a instead.
                if (field.b == 13)
                {
                    g _map2 = iprot.readMapBegin();
                    // Capacity is twice the announced count, for example 5 entries gives 10, so
                    // under HashMap's default load factor all entries fit without resizing.
                    levels = new HashMap<String, String>((2 * _map2.c));
                    for (int _i3 = 0; _i3 < _map2.c; _i3++)
                    {
                        _key0 = iprot.readString();
                        _val1 = iprot.readString();
                        levels.put(_key0, _val1);
                    }

                    iprot.readMapEnd();
                } else
                {
                    l.a(iprot, field.b);
                }
                break;

            case 2:
                if (field.b == 10)
                {
                    cnonce = iprot.readI64();
                    // The flag is raised only here, so input without field 2 leaves the cnonce
                    // flag as it was.
                    setCnonceIsSet(true);
                } else
                {
                    l.a(iprot, field.b);
                }
                break;

            case 3:
                if (field.b == 11)
                {
                    secret = iprot.readString();
                } else
                {
                    l.a(iprot, field.b);
                }
                break;

            case 4:
                if (field.b == 11)
                {
                    fingerprint = iprot.readString();
                } else
                {
                    l.a(iprot, field.b);
                }
                break;

            default:
                l.a(iprot, field.b);
                break;
            }
            iprot.readFieldEnd();
        } while (true);
        iprot.readStructEnd();
        validate();
    }

    /**
     * Writes in id order 1 to 4 and ends with writeFieldStop(). Null references are left out, but
     * cnonce is written every time, so an unset cnonce goes out as its stored value.
     */
    public void write(i oprot)
            throws org.apache.b.i
    {
        validate();
        oprot.writeStructBegin(STRUCT_DESC);
        if (levels != null)
        {
            oprot.writeFieldBegin(LEVELS_FIELD_DESC);
            // The header carries the key and value bytes (both 11, as for the string fields) and
            // the entry count, which must equal the number of pairs written below.
            oprot.writeMapBegin(new g((byte) 11, (byte) 11, levels.size()));
            String _iter4;
            String _iter5;
            // Each key is written in the body and its value in the update clause, so every pair
            // goes out key first, then value.
            for (Iterator iter = levels.entrySet().iterator(); iter.hasNext(); oprot.writeString(_iter5))
            {
                java.util.Map.Entry _iter6 = (java.util.Map.Entry) iter.next();
                _iter4 = (String) _iter6.getKey();
                _iter5 = (String) _iter6.getValue();
                oprot.writeString(_iter4);
            }

            oprot.writeMapEnd();
            oprot.writeFieldEnd();
        }
        oprot.writeFieldBegin(CNONCE_FIELD_DESC);
        oprot.writeI64(cnonce);
        oprot.writeFieldEnd();
        if (secret != null)
        {
            oprot.writeFieldBegin(SECRET_FIELD_DESC);
            oprot.writeString(secret);
            oprot.writeFieldEnd();
        }
        if (fingerprint != null)
        {
            oprot.writeFieldBegin(FINGERPRINT_FIELD_DESC);
            oprot.writeString(fingerprint);
            oprot.writeFieldEnd();
        }
        oprot.writeFieldStop();
        oprot.writeStructEnd();
    }

    /**
     * first is always false here, so every field after levels is preceded by a comma; cnonce
     * prints its stored value whatever its flag.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer("ReturnAuthParameters(");
        sb.append("levels:");
        if (levels == null)
        {
            sb.append("null");
        } else
        {
            sb.append(levels);
        }
        boolean first = false;
        if (!first)
        {
            sb.append(", ");
        }
        sb.append("cnonce:");
        sb.append(cnonce);
        first = false;
        if (!first)
        {
            sb.append(", ");
        }
        sb.append("secret:");
        if (secret == null)
        {
            sb.append("null");
        } else
        {
            sb.append(secret);
        }
        first = false;
        if (!first)
        {
            sb.append(", ");
        }
        sb.append("fingerprint:");
        if (fingerprint == null)
        {
            sb.append("null");
        } else
        {
            sb.append(fingerprint);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Empty, so read() and write() accept any mix of present and absent fields, including an
     * object whose references are all null.
     */
    public void validate()
            throws org.apache.b.i
    {
    }

    private static final o STRUCT_DESC = new o("ReturnAuthParameters");
    /**
     * Each descriptor pairs a field name with a byte and a short id; the ids 1 to 4 are the case
     * labels read() dispatches on, and the bytes are the ones it checks field.b against.
     */
    private static final org.apache.b.a.d LEVELS_FIELD_DESC = new org.apache.b.a.d("levels", (byte) 13, (short) 1);
    private static final org.apache.b.a.d CNONCE_FIELD_DESC = new org.apache.b.a.d("cnonce", (byte) 10, (short) 2);
    private static final org.apache.b.a.d SECRET_FIELD_DESC = new org.apache.b.a.d("secret", (byte) 11, (short) 3);
    private static final org.apache.b.a.d FINGERPRINT_FIELD_DESC = new org.apache.b.a.d("fingerprint", (byte) 11, (short) 4);
    /**
     * The value fields are public, so direct assignment bypasses the setters; assigning cnonce
     * this way does not raise its flag.
     */
    public Map<String, String> levels;
    public long cnonce;
    public String secret;
    public String fingerprint;
    private static final int __CNONCE_ISSET_ID = 0;
    private boolean issetVector[];

}
