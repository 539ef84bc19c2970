// Stand-in for AppRater: only its class name is used (as a log tag).
package org.codechimp.apprater;

public class AppRater {
    private AppRater() {}
}
