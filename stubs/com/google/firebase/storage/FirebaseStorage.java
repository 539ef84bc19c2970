// Stand-in for Firebase Storage: references are plain HTTP URLs.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /**
     * Any string is accepted without checks, unlike Firebase, which throws
     * IllegalArgumentException for a URL that is not a storage URL of its app.
     */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
