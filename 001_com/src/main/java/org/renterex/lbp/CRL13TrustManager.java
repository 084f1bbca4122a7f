package org.renterex.lbp;

import com.sun.net.ssl.X509TrustManager;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

/**
* CRL13TrustManager class - implement client checks using CRL. Implements the old com.sun.net.ssl version. Can be used with Java 1.3
* 
* @see CRLTrustManager which is the JSSE version
*/
public class CRL13TrustManager implements X509TrustManager
{
	private X509CRL crl;
	private X509Certificate[] issuers;
	private boolean revoked = false;
	private static boolean DEBUG = false;

	/**
	 * Throws unless the CRL verifies, so an instance always holds a checked CRL.
	 */
	public CRL13TrustManager(X509CRL crl, X509Certificate[] issuers) throws CRLException
	{
		this.crl = crl;
		this.issuers = issuers;
		verifyCRL();
	}

	public boolean hasRevoked()
	{
		return revoked;
	}

	public boolean isClientTrusted(X509Certificate chain[])
	{
		return validateChain(chain);
	}

	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
	{
		// XXX - TBD authType
		if (! isClientTrusted(cert))
		{
			throw new CertificateException("Client not trusted");
		}
	}

	private void verifyCRL() throws CRLException
	{
		Principal crlIssuer = crl.getIssuerDN();
	
		if (DEBUG)
		{
			System.out.println("CRL Issuer dn: " + crlIssuer);
			System.out.println("CRL Next update: " + crl.getNextUpdate());
		}


		try {
			for (int i=0; i < issuers.length; i++)
			{
				// Only the first issuer whose subject DN matches the CRL issuer is tried. A bad
				// signature throws there, and an empty issuers array ends in "CRL not verified".
				if (issuers[i].getSubjectDN().equals(crlIssuer))
				{
					crl.verify(issuers[i].getPublicKey());
					return;
				}
			}
		} catch (GeneralSecurityException gse)
		{
			throw new CRLException("CRL not verified: " + gse.getMessage());
		}

		throw new CRLException("CRL not verified");
	}

	/**
	* validate the chain against the crl file
	*
	* @return true if successful. otherwise., return false.
	*
	**/
	private boolean validateChain(X509Certificate[] chain)
	{
		// Cleared on every check, so hasRevoked reports only the latest chain.
		revoked = false;
		// Structure is checked first, so revoked is set only for a chain that otherwise verified.
		if (! verifyChain(chain))
			return false;
		for (int i=0; i < chain.length; i++)
		{
			if (crl.isRevoked(chain[i]))
			{
				revoked = true;
				return false;
			}
		}
		return true;
	}

	/**
	* verify validity dates and signatures of the chain up to one of the issuers
	*
	* @return true if the chain is valid and anchored at one of the issuers.
	**/
	private boolean verifyChain(X509Certificate[] chain)
	{
		if (chain == null || chain.length == 0)
			return false;
		try {
			for (int i=0; i < chain.length; i++)
			{
				chain[i].checkValidity();
				// Each certificate must name and be signed by the next one. That signer must be a
				// listed issuer or have CA basic constraints (>= 0).
				if (i + 1 < chain.length)
				{
					X509Certificate signer = chain[i + 1];
					if (! chain[i].getIssuerDN().equals(signer.getSubjectDN()))
						return false;
					if (! isIssuer(signer) && signer.getBasicConstraints() < 0)
						return false;
					chain[i].verify(signer.getPublicKey());
				}
			}
		} catch (GeneralSecurityException gse)
		{
			return false;
		}

		// The last certificate is trusted if it is an issuer itself or is signed by one. Several
		// issuers with the same subject are each tried.
		X509Certificate last = chain[chain.length - 1];
		for (int j=0; j < issuers.length; j++)
		{
			if (issuers[j].equals(last))
				return true;
			if (issuers[j].getSubjectDN().equals(last.getIssuerDN()))
			{
				try {
					last.verify(issuers[j].getPublicKey());
					return true;
				} catch (GeneralSecurityException gse)
				{
					// try the next issuer
				}
			}
		}
		return false;
	}

	private boolean isIssuer(X509Certificate cert)
	{
		for (int j=0; j < issuers.length; j++)
		{
			if (issuers[j].equals(cert))
				return true;
		}
		return false;
	}

	public boolean isServerTrusted(X509Certificate[] chain)
	{
		return validateChain(chain);
	}


	public void checkServerTrusted(X509Certificate[] cert, String authType) throws CertificateException
	{
		// XXX - TBD authType
		if (! isServerTrusted(cert))
		{
			throw new CertificateException("Server not trusted");
		}

	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public X509Certificate[] getAcceptedIssuers()
	{
		return issuers;
	}

}
