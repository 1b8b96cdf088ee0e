/*
 * Holds the metadata of one configuration entry as built by DictionaryConfiguration: name,
 * checksum, code, plain and stored sizes, a time, a count and nested file sets, all fixed at
 * construction.
 */
package com.pelveto.pelveto.configurations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FileInformation {
    public static final double MB = 1024.0 * 1024.0;

    private final String name;
    private final String checkSum;
    private final String code;
    private final Date time;
    private final List<FileInformation> fileSets;
    private final long plainSize;
    private final long size;
    private final long count;

    public FileInformation(String inName, String inCheckSum, String inCode, long inPlainSize, long inSize, double inTime, long inCount, List<FileInformation> inFileSets) {
        name = inName;
        checkSum = inCheckSum;
        code = inCode;
        // Copied into an unmodifiable list, so later changes to the caller's list don't show here;
        // inFileSets must not be null.
        fileSets = Collections.unmodifiableList(new ArrayList<>(inFileSets));
        // inTime is in seconds and may be fractional; 1.5 becomes 1500 ms after the epoch.
        time = new Date(Math.round(1000 * inTime));
        plainSize = inPlainSize;
        size = inSize;
        count = inCount;
    }

    public String getName() {
        return name;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getCode() {
        return code;
    }

    public Date getTime() {
        return time;
    }

    public long getCount() {
        return count;
    }

    public List<FileInformation> getFileSets() {
        return fileSets;
    }

    public long getPlainSize() {
        return plainSize;
    }

    public long getSize() {
        return size;
    }
}
