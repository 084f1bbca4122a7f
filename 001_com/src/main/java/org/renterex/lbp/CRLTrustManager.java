package org.renterex.lbp;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
* CRLTrustManager class - implement client checks using CRL
* 
*/
public class CRLTrustManager implements X509TrustManager
{
	private X509CRL crl;
	private X509Certificate[] issuers;
	private boolean revoked = false;
	private static boolean DEBUG = false;

	public CRLTrustManager(X509CRL crl, X509Certificate[] issuers) throws CRLException
	{
		this.crl = crl;
		this.issuers = issuers;
		// Fails construction unless an issuer verifies the CRL signature.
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
			GeneralSecurityException failure = null;
			for (int i=0; i < issuers.length; i++)
			{
				// Any issuer whose subject DN equals the CRL issuer may verify the CRL; a failed
				// signature moves on to the next such issuer.
				if (issuers[i].getSubjectDN().equals(crlIssuer))
				{
					try {
						crl.verify(issuers[i].getPublicKey());
						return;
					} catch (GeneralSecurityException gse)
					{
						failure = gse;
					}
				}
			}
			if (failure != null)
				throw failure;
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
		// Reset per call, so hasRevoked describes only the most recent chain.
		revoked = false;
		// Revocation is tested only after the chain verifies, so revoked implies an otherwise
		// valid chain.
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
				// Links must match issuer to subject and verify by signature. A signer that is not
				// an issuer needs basic constraints >= 0.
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

		// Anchors the chain: the last certificate equals an issuer or verifies under one whose
		// subject matches its issuer DN.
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

	public X509Certificate[] getAcceptedIssuers()
	{
		// The caller receives the same array held here.
		return issuers;
	}

}
