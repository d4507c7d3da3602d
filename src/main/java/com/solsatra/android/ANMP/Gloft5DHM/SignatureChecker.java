/*
 * Reports how this app was signed and installed, as strings: a hex digest of its first signing
 * certificate, that signature Base64-encoded, or the installer's package name. getCertificate
 * stores the context in a static field that the other public methods read, so it must be called
 * first. Caught lookup failures yield the text "null" rather than a null reference.
 */
package com.solsatra.android.ANMP.Gloft5DHM;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.Base64Coder;
import com.solsatra.android.ANMP.Gloft5DHM.GLUtils.SUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureChecker {
	private static Context appContext;

	/**
	 * Turns each byte into two uppercase hex digits: toHexString sign-extends negatives, so -102
	 * gives "ffffff9a", cut to "9A", while 5 gives "5", padded to "05". The colons are stripped at
	 * the end, so {5, -102} returns "059A".
	 */
	private static String byte2HexFormatted(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			String str = java.lang.Integer.toHexString(bytes[i]);
			int j = str.length();
			if (j == 1) {
				str = "0" + str;
			}
			if (j > 2) {
				str = str.substring(j - 2, j);
			}
			sb.append(str.toUpperCase());
			if (i < bytes.length - 1) {
				sb.append(':');
			}
		}
		return sb.toString().replaceAll(":", "");
	}

	/**
	 * Types 0 to 2 give MD5, SHA1 and SHA256 fingerprints, 3 the Base64 signature and 4 the
	 * installer; any other value returns an empty string.
	 */
	public static String getCertificate(Context context, int type) {
		appContext = context;
		String str = "";
		switch (type) {
			case 0:
				str = getCertificateFingerprint("MD5");
				break;
			case 1:
				str = getCertificateFingerprint("SHA1");
				break;
			case 2:
				str = getCertificateFingerprint("SHA256");
				break;
			case 3:
				str = getPemCertificate();
				break;
			case 4:
				str = getInstallerPackage();
		}
		return str;
	}

	public static String getCertificateFingerprint(String algorithm) {
		String str = null;
		try {
			// Flag 64 is GET_SIGNATURES; only the first signature is used even when several are
			// present.
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(SUtils.getApplicationContext().getPackageName(), 64);
			byte[] signatureBytes = packageInfo.signatures[0].toByteArray();
			Object certStream = new ByteArrayInputStream(signatureBytes);
			CertificateFactory certFactory = null;
			try {
				certFactory = CertificateFactory.getInstance("X509");
			} catch (CertificateException e) {
			}
			X509Certificate certificate = null;
			try {
				certificate = (X509Certificate) certFactory.generateCertificate((InputStream) certStream);
			} catch (CertificateException e) {
			}
			try {
				MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
				// The digest covers the certificate's DER encoding, parsed back from the raw
				// signature bytes.
				byte[] digestBytes = messageDigest.digest(certificate.getEncoded());
				String hex = byte2HexFormatted(digestBytes);
				str = hex;
			} catch (NoSuchAlgorithmException e) {
			} catch (CertificateEncodingException e) {
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (str == null) {
			return "null";
		}
		return str;
	}

	public static String getInstallerPackage() {
    	String str = null;
		// From API 30 the install source info is queried, and older versions use the older
		// installer lookup; a null from either is reported as "null".
		if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.R) {
			try {
				str = appContext.getPackageManager().getInstallSourceInfo(SUtils.getApplicationContext().getPackageName()).getInstallingPackageName();
			}catch(PackageManager.NameNotFoundException e){}
		}else{
			str = appContext.getPackageManager().getInstallerPackageName(SUtils.getApplicationContext().getPackageName());
		}
	if(str == null) {
	return "null";
	}
	return str;
	}

	public static String getPemCertificate() {
		String str = null;
		try {
			PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(SUtils.getApplicationContext().getPackageName(), 64);
			Signature[] signatures = packageInfo.signatures;
			// Encodes the raw bytes of the first signature with no PEM header or footer lines
			// added.
			str = new String(Base64Coder.encode(signatures[0].toByteArray()));
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (str == null) {
			return "null";
		}
		return str;
	}
}
