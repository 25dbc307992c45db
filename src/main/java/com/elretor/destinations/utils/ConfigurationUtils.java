/*
 * Decides whether the app is a development build by inspecting its own signing certificates, and
 * caches the answer in a static field. A missing or empty signature list counts as development and
 * a missing package as release. Otherwise each signature is checked against a fixed hash and then
 * against the debug subject name, and the result is false only if none of them match.
 */
package com.elretor.destinations.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

/**
 * ConfigurationUtils.java
 */
public class ConfigurationUtils {

    /**
     * Null means not yet computed; after the first call, later calls return the cached value and
     * ignore their context.
     */
    private static Boolean _isDevelopmentBuild = null;

    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

    public static boolean isDevelopmentBuild(Context context) {
        if (_isDevelopmentBuild == null) {
            try {
                PackageManager packageManager = context.getPackageManager();

                PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES );
                Signature signatures[] = packageInfo.signatures;

                if (signatures == null || signatures.length == 0) {
                    _isDevelopmentBuild = true;
                } else {
                    for (Signature sig : signatures) {

                        // A known signature hash also counts as a development build
                        if( sig.hashCode() == 348984625 )
                        {
                            return _isDevelopmentBuild = true;
                        }

                        CertificateFactory certFactory;

                        try {
                            certFactory = java.security.cert.CertificateFactory.getInstance( "X.509" );

                            // A signature whose bytes do not form an X.509 certificate throws
                            // CertificateException, which is swallowed so the loop moves on to the
                            // next signature.
                            X509Certificate cert = (X509Certificate) certFactory.generateCertificate( new ByteArrayInputStream( sig.toByteArray() ) );

                            if (cert.getSubjectX500Principal().equals(DEBUG_DN)) {
                                return _isDevelopmentBuild = true;
                            }

                        } catch (CertificateException e) {
                            // NOP
                        }
                    }
                    _isDevelopmentBuild = false;
                }
            } catch (PackageManager.NameNotFoundException e) {
                _isDevelopmentBuild = false;
            }
        }

        return _isDevelopmentBuild;
    }
}
