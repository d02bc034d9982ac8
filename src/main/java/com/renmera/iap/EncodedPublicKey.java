package com.renmera.iap;

/**
 * Keeps the base64-encoded public key in one shared constant.
 */
public class EncodedPublicKey {

    // Public key encoded in base64
    public static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

}
