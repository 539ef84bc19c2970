// Stand-in for Firebase Dynamic Links: builds links locally, no service is asked.
package com.google.firebase.dynamiclinks;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    /**
     * Unlike Firebase, this needs no initialized FirebaseApp before getInstance.
     */
    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) instance = new FirebaseDynamicLinks();
        return instance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
