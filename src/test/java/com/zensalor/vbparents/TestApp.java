package com.zensalor.vbparents;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/** The test Application: does what Android's FirebaseInitProvider does on a device. */
public class TestApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
    }
}
