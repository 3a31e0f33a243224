/*
 * Accepts a file when the last component of its path equals the given name, ignoring case if
 * asked; no other part of the path is compared.
 */
package com.peldaria.airdrive.ftp.filesystem.mediafs.impl;

import java.io.File;
import java.io.FileFilter;

public class NameEqualsFileFilter implements FileFilter {

    private final String nameToMatch;
    private final boolean caseInsensitive;

    public NameEqualsFileFilter(final String nameToMatch, final boolean caseInsensitive) {
        this.nameToMatch = nameToMatch;
        this.caseInsensitive = caseInsensitive;
    }

    public boolean accept(final File file) {
        return caseInsensitive ? file.getName().equalsIgnoreCase(nameToMatch) : file.getName().equals(nameToMatch);
    }
}
