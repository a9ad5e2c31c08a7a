/*
 * Checks a market response signature and, when it verifies, unpacks the orders array of the signed
 * JSON into a list of purchase objects.
 */
package com.melsazo.android.apps.anybalance;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class SignatureVerifier {
	/** The app's market public key (base64); the project holds none, so nothing verifies. */
	private static final String MARKET_PUBLIC_KEY = null;

	/** The purchases (orders) in signedData, or null unless the signature verifies. */
	static ArrayList verifySignature(String signedData, String signature) {
		if (MARKET_PUBLIC_KEY == null || signedData == null || signature == null)
			return null;
		try {
			// The key is decoded from base64 as an X.509 RSA public key, and the signature is
			// checked with SHA1withRSA over the UTF-8 bytes of signedData.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(MARKET_PUBLIC_KEY, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT)))
				return null;
			ArrayList<JSONObject> purchases = new ArrayList<JSONObject>();
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			// A verified response without orders gives an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++)
				purchases.add(orders.getJSONObject(i));
			return purchases;
		} catch (Exception e) {
			return null;
		}
	}
}
