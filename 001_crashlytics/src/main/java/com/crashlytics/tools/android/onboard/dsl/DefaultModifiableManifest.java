/*
 * Wraps the Android manifest as a tree of `DefaultModifiableNode` built from the parsed XML, and
 * turns edits on that tree into a `CodeChange` for the file. The factory reads the code, a stream
 * and a string from the provider; the stream is parsed into the tree and the code is kept for
 * applying changes. `getCodeChange` gathers block changes from the root when it is called, so it
 * reflects every edit made beforehand.
 */
package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.onboard.Code;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.project.ManifestData;
import com.crashlytics.tools.android.project.ManifestProvider;
import com.crashlytics.tools.utils.StringUtils;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.google.common.base.Function;

public class DefaultModifiableManifest implements ModifiableManifest {

    private final Code _code;
    private final String _fileTitle;
    private final DefaultModifiableNode _root;

    public static final String MANIFEST_NAME = "AndroidManifest.xml";

    public static DefaultModifiableManifest create(ManifestProvider manifestProvider,
            final Function<String, String> lineSeparatorFactory) throws OnboardException {

        try {
            // The manifest string is only passed to the factory to choose the line separator used
            // by every node's output text.
            return new DefaultModifiableManifest(MANIFEST_NAME, manifestProvider.getManifestCode(),
                    DefaultModifiableNode.fromDescriptor(
                            XmlNode.fromInput(manifestProvider.getManifestStream()),
                            StringUtils.logLineSeparator(lineSeparatorFactory.apply(manifestProvider
                                    .getManifestString()))));
        } catch (Exception e) {
            // Any failure while reading or parsing, checked or unchecked, is reported as one
            // `OnboardException` that keeps the cause.
            throw new OnboardException("Crashlytics was unable to parse " + MANIFEST_NAME, e);
        }
    }

    public DefaultModifiableManifest(String fileTitle, Code xmlCode, DefaultModifiableNode root)
            throws OnboardException, ManifestData.ManifestIOException {
        _fileTitle = fileTitle;
        _code = xmlCode;
        _root = root;
    }

    @Override
    public DefaultModifiableNode getRoot() throws OnboardException {
        return _root;
    }

    @Override
    public CodeChange getCodeChange() throws OnboardException {
        // The block changes are built from the current tree on each call.
        return new CodeChange(_fileTitle, _code, _root.getBlockChanges());
    }

    @Override
    public String toString() {
        return _fileTitle + ":" + _root;
    }
}
