/*
 * Verifies a purchase in three steps. verifyPurchase rejects missing input first.
 * generatePublicKey decodes the base64 X.509 key into an RSA key and turns a bad key into an
 * IOException. verify checks the base64 SHA1withRSA signature over the signed data's bytes and
 * turns a bad signature encoding or a mismatch into false. GetKey hands out the stored key for
 * callers to pass back in.
 */
package com.selvitro.motiondetectionultimate.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the app's licence key (the base64 RSA public key of the app's
 * Play Console entry). This build holds no key, so every purchase fails verification.
 */
public final class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /** The app's licence key; none in this build. */
    private static String base64EncodedPublicKey = null;

    public static String GetKey() {
        return base64EncodedPublicKey;
    }

    /**
     * True only when signature is the key's signature of signedData. Throws IOException when the key
     * cannot be read as a public key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Any null or empty argument returns false before decoding anything, so a null key such as
        // GetKey's ends here without an exception.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            Log.e("motiondetectionTAG", "Purchase verification failed: missing data.");
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA key factory is a platform failure rather than bad input, so it is
            // rethrown unchecked, as is a missing SHA1withRSA in verify.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Bad base64, which makes Base64.decode throw IllegalArgumentException, and bytes that
            // are not a valid X.509 key both become IOException.
            throw new IOException("Invalid key specification: " + e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("motiondetectionTAG", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, UTF-8 on Android, so the signed data
            // must reach here exactly as it was signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.e("motiondetectionTAG", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            // A key unsuited to the algorithm or a malformed signature is logged and falls through
            // to false.
            Log.e("motiondetectionTAG", "Signature verification failed: " + e);
        }
        return false;
    }
}
