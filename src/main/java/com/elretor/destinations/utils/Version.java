/*
 * A three-part major.minor.revision version number. It parses from and prints as dotted text, and
 * compares part by part from major down. Equality and hashing use the same three parts, so equal
 * versions hash alike. Serialization writes a fixed layout: a long marker followed by the three
 * ints.
 */
package com.elretor.destinations.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {
    private static final long serialVersionUID = 0x01L;

    /**
     * Splits on literal dots; the backslash escapes the regex wildcard.
     */
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");
    private int _major;
    private int _minor;
    private int _revision;

    public Version() {
        this(0, 0, 0);
    }

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision) {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;

        if (o instanceof Version) {
            Version rhs = (Version) o;
            isEqual = rhs == this ||
                    _major == rhs._major &&
                            _minor == rhs._minor &&
                            _revision == rhs._revision;
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Multiplies by 37 at each step, so 1.2.3 hashes to (1*37+2)*37+3 = 1446.
        int result = _major;
        result = result * 37 + _minor;
        result = result * 37 + _revision;

        return result;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    public static Version fromString(String versionString) {
        Version version = new Version();

        String[] parts = _versionParsePattern.split(versionString);

        try {
            if (parts.length > 0) {
                version._major = Integer.parseInt(parts[0]);

                if (parts.length > 1) {
                    version._minor = Integer.parseInt(parts[1]);

                    if (parts.length > 2) {
                        version._revision = Integer.parseInt(parts[2]);
                    }
                }
            }
        } catch (NumberFormatException ignored) {
        }

        return version;
    }

    @Override
    public int compareTo(Version rhs) {
        int comparison;
        // Subtracts the first differing part, so only the sign is meaningful: 1.4.0 compared with
        // 1.2.9 gives 2.
        if (_major != rhs._major) {
            comparison = _major - rhs._major;
        } else if (_minor != rhs._minor) {
            comparison = _minor - rhs._minor;
        } else {
            comparison = _revision - rhs._revision;
        }

        return comparison;
    }

    /**
     * Writes the serialVersionUID value as a leading long, then major, minor and revision.
     * readObject must read them in this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeInt(_major);
        out.writeInt(_minor);
        out.writeInt(_revision);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // skip the stream format marker written by writeObject
        in.readLong();
        _major = in.readInt();
        _minor = in.readInt();
        _revision = in.readInt();
    }
}
