/*
 * Reads a list of package names once, in the constructor, and then answers for each media browser
 * connection whether the caller may connect. After construction the set is only read. A listed
 * name is accepted only after the package manager shows that the calling uid owns it.
 */
package com.mb.android.media;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Process;

import com.mb.android.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides which media browser clients may see the library: this app, the system, and the
 * packages listed in res/xml/allowed_media_browser_callers.xml when the calling uid really owns
 * that package.
 */
public class PackageValidator {

    /**
     * Filled only by the constructor; a caller element with no package attribute adds null.
     */
    private final Set<String> allowedPackages = new HashSet<>();

    public PackageValidator(Context context) {
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.allowed_media_browser_callers)) {
            // Walks every parse event to the end of the document; only start tags named caller are
            // used, so other elements and nesting are ignored.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "caller".equals(parser.getName())) {
                    allowedPackages.add(parser.getAttributeValue(null, "package"));
                }
            }
        } catch (Exception e) {
            // Any read or parse failure aborts construction, so no validator exists with a partly
            // read list.
            throw new IllegalStateException("Could not read the allowed media browser callers", e);
        }
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        // These two uids pass without consulting the list.
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID) {
            return true;
        }
        // A listed name is not enough on its own, because the name is only what the caller claims.
        if (!allowedPackages.contains(callingPackage)) {
            return false;
        }
        // The claimed name must be among the packages the package manager gives for the uid; a
        // null result denies.
        String[] packages = context.getPackageManager().getPackagesForUid(callingUid);
        if (packages != null) {
            for (String name : packages) {
                if (callingPackage.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
