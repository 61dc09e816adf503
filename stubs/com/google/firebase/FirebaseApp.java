package com.google.firebase;

import android.content.Context;

/** Stand-in for Firebase's start-up (a cloud service): nothing to start here. */
public final class FirebaseApp {

    private FirebaseApp() {
    }

    public static FirebaseApp initializeApp(Context context) {
        // Gives a new instance on every call, whereas Firebase returns the default app once it has
        // been initialized.
        return new FirebaseApp();
    }
}
