package androidx.activity;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The purchase-signature check that BillingManager calls by this name.
 */
public final class k_2 {

	/**
	 * True only when signature (Base64) is the SHA1withRSA signature of signedData under the
	 * Base64 X.509 public key. A key or signature that cannot be read throws IOException.
	 */
	public static boolean E(String base64PublicKey, String signedData, String signature) throws IOException {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			verifier.update(signedData.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
