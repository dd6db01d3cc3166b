/*
 * Builds a throwaway RSA certificate hierarchy in memory for tests. create makes a self-signed
 * root and an intermediate CA signed by it, and issue signs leaf certificates with the
 * intermediate's private key, so every leaf chains leaf, intermediate, root. The instance keeps
 * both CA key pairs, and issue, writePkcs12 and the CRL methods all reuse them. When a CRL base is
 * given at creation, the intermediate points at the root's list and each leaf at the
 * intermediate's list, and rootCrl and intermediateCrl produce signed lists for those names.
 */
package io.github.zalsarel.zenclave.signer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A PKI que as provas usam, gerada na hora: uma raiz e uma AC intermediária RSA de 4096 bits, e
 * folhas RSA de 2048 bits emitidas pela intermediária, cada uma para um CPF no formato da
 * ICP-Brasil.
 *
 * <p>Com uma {@code crlBase}, os certificados apontam para listas de revogação publicadas sob essa
 * URL, e {@link #rootCrl()} e {@link #intermediateCrl(BigInteger...)} as emitem.
 */
public final class TestPki {

	/** A política de certificado das folhas de teste. */
	public static final String TEST_A3_POLICY = "2.16.76.1.2.3.99";

	/** O nome da lista da raiz, sob a {@code crlBase}. */
	public static final String ROOT_CRL = "raiz-de-teste.crl";

	/**
	 * File name of the intermediate CA's revocation list under the CRL base; each leaf's
	 * distribution point uses it when crlBase is set.
	 */
	public static final String INTERMEDIATE_CRL = "ac-de-teste.crl";

	/**
	 * One provider instance, handed directly to every content-signer and certificate-converter
	 * builder in this class.
	 */
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Seeded with the current time in milliseconds and incremented before each use, so serials
	 * differ across every certificate made in this JVM, from any instance or thread.
	 */
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	/** Um certificado emitido e o seu par de chaves. */
	public record Issued(X509Certificate certificate, KeyPair keys) {}

	/**
	 * Signs every leaf and the intermediate CRL; its certificate also sits in each PKCS#12 chain.
	 */
	private final Issued intermediate;

	/**
	 * Base URL without trailing slashes, or null; null leaves leaves without a CRL distribution
	 * point.
	 */
	private final String crlBase;

	/** O certificado e as chaves da raiz. */
	private final Issued root;

	/** Numera as listas de revogação emitidas. */
	private final AtomicLong crlNumber = new AtomicLong();

	/**
	 * Private, so instances only come from create, which builds both CAs first.
	 */
	private TestPki(Issued root, Issued intermediate, String crlBase) {
		this.root = root;
		this.intermediate = intermediate;
		this.crlBase = crlBase;
	}

	/** Gera a PKI de teste, sem listas de revogação. */
	public static TestPki create() {
		// With no base, neither the intermediate nor any leaf carries a CRL distribution point.
		return create(null);
	}

	/**
	 * Gera a PKI de teste; com {@code crlBase}, os certificados apontam para listas de revogação sob
	 * essa URL.
	 */
	public static TestPki create(String crlBase) {
		// Strips a run of trailing slashes so joining with "/" gives exactly one separator, e.g.
		// "base/crl//" becomes "base/crl" and the root list is "base/crl/raiz-de-teste.crl".
		String base = crlBase == null ? null : crlBase.replaceAll("/+$", "");
		try {
			// Both CAs start a day before now, so they are already valid when checked right after
			// creation.
			Instant now = Instant.now();
			// A null issuer makes ca self-sign with the root's own name and key; a null path
			// length gives a CA with no path length limit, and no CRL pointer is added. Valid for
			// 3650 days.
			Issued root =
					ca(
							"CN=Raiz de Teste Zenclave,OU=NAO USAR,O=ICP-Brasil (teste),C=BR",
							null,
							rsa(4096),
							null,
							now.minus(Duration.ofDays(1)),
							now.plus(Duration.ofDays(3650)),
							null);
			// Signed by the root with path length 0, so it may issue only end-entity certificates;
			// its 3000 days end before the root's, and its distribution point names the root's
			// list.
			Issued intermediate =
					ca(
							"CN=AC Intermediaria de Teste Zenclave,OU=NAO USAR,O=ICP-Brasil (teste),C=BR",
							root,
							rsa(4096),
							0,
							now.minus(Duration.ofDays(1)),
							now.plus(Duration.ofDays(3000)),
							base == null ? null : base + "/" + ROOT_CRL);
			return new TestPki(root, intermediate, base);
		} catch (GeneralSecurityException | OperatorCreationException | IOException e) {
			// Checked failures are rethrown unchecked, keeping the cause.
			throw new IllegalStateException("Falha ao gerar a PKI de teste: " + e.getMessage(), e);
		}
	}

	/** O certificado da raiz. */
	public X509Certificate root() {
		return root.certificate();
	}

	/** O certificado da AC intermediária, a que assina a folha. */
	public X509Certificate intermediate() {
		return intermediate.certificate();
	}

	/** Uma folha para a pessoa: o CN faz o papel do "Nome:CPF" do certificado real. */
	public Issued issue(String name, String cpf) {
		// With a null OCSP URL the leaf gets no Authority Information Access extension.
		return issue(name, cpf, null);
	}

	/** Uma folha que, com {@code ocspUrl}, aponta para esse servidor OCSP. */
	public Issued issue(String name, String cpf, String ocspUrl) {
		// The CPF is checked by CertificateCpf.isValid before any key is generated.
		if (!CertificateCpf.isValid(cpf)) {
			throw new IllegalArgumentException("CPF inválido: " + cpf);
		}
		try {
			// A fresh 2048-bit key per leaf; the leaf itself is signed with the intermediate's
			// 4096-bit key, so signatureAlgorithm picks SHA512withRSA.
			KeyPair keys = rsa(2048);
			Instant now = Instant.now();
			JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
			// Valid from a day back to 365 days ahead; the CN joins name and CPF with a colon,
			// e.g. name "X" gives "CN=X:" followed by the CPF.
			X509v3CertificateBuilder b =
					new JcaX509v3CertificateBuilder(
							intermediate.certificate(),
							serial(),
							Date.from(now.minus(Duration.ofDays(1))),
							Date.from(now.plus(Duration.ofDays(365))),
							new X500Name(
									"CN=" + name + ":" + cpf + ",OU=NAO USAR,O=ICP-Brasil (teste),C=BR"),
							keys.getPublic());
			// Critical key usage allowing digital signature, non-repudiation and key encipherment.
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
			b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(intermediate.keys().getPublic()));
			b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier(TEST_A3_POLICY))));
			// The CPF is written a second time, inside the subjectAltName otherName built by
			// cpfOtherNames.
			b.addExtension(Extension.subjectAlternativeName, false, cpfOtherNames(cpf));
			b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection}));
			if (ocspUrl != null) {
				b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl))));
			}
			if (crlBase != null) {
				b.addExtension(Extension.cRLDistributionPoints, false, distributionPoint(crlBase + "/" + INTERMEDIATE_CRL));
			}
			// Signed with the intermediate's private key, matching the issuer name and authority
			// key identifier set above.
			return new Issued(build(b, intermediate.keys().getPrivate()), keys);
		} catch (GeneralSecurityException | OperatorCreationException | IOException e) {
			throw new IllegalStateException(
					"Falha ao emitir o certificado de teste: " + e.getMessage(), e);
		}
	}

	/** Grava o certificado e a chave em um PKCS#12, com o PIN {@code password}. */
	public void writePkcs12(Issued holder, Path file, char[] password) {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with nulls initializes an empty store, which KeyStore requires before
			// setKeyEntry.
			store.load(null, null);
			// Alias "titular", chain ordered leaf, intermediate, root; the same password protects
			// the key entry and the store file.
			store.setKeyEntry(
					"titular",
					holder.keys().getPrivate(),
					password,
					new Certificate[] {holder.certificate(), intermediate.certificate(), root.certificate()});
			// Files.newOutputStream with default options creates the file or truncates an existing
			// one.
			try (OutputStream out = Files.newOutputStream(file)) {
				store.store(out, password);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(
					"Falha ao gravar " + file + ": " + e.getMessage(), e);
		}
	}

	/** A lista da raiz, válida por 90 dias. */
	public byte[] rootCrl() {
		// The root list never has entries.
		return crl(root, Duration.ofDays(90));
	}

	/** A lista da AC intermediária, válida por 6 horas, com os seriais {@code revoked}. */
	public byte[] intermediateCrl(BigInteger... revoked) {
		// With no arguments the list is empty; every call, like rootCrl, takes the next number
		// from the shared crlNumber counter.
		return crl(intermediate, Duration.ofHours(6), revoked);
	}

	private byte[] crl(Issued issuer, Duration validity, BigInteger... revoked) {
		try {
			Instant now = Instant.now();
			// thisUpdate is set one minute in the past, so the list is already current when read
			// right away.
			X509v2CRLBuilder b =
					new JcaX509v2CRLBuilder(issuer.certificate(), Date.from(now.minus(Duration.ofMinutes(1))));
			b.setNextUpdate(Date.from(now.plus(validity)));
			for (BigInteger serial : revoked) {
				// Each entry is dated two minutes back, before thisUpdate, with reason
				// keyCompromise.
				b.addCRLEntry(serial, Date.from(now.minus(Duration.ofMinutes(2))), CRLReason.keyCompromise);
			}
			// incrementAndGet makes the first list of an instance number 1, then 2, whichever CA
			// issues it.
			b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(crlNumber.incrementAndGet())));
			b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.keys().getPublic()));
			PrivateKey key = issuer.keys().getPrivate();
			// Both CAs hold 4096-bit keys, so every list here is signed with SHA512withRSA.
			return b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(BC).build(key)).getEncoded();
		} catch (GeneralSecurityException | OperatorCreationException | IOException e) {
			throw new IllegalStateException(
					"Falha ao emitir a lista de revogação de teste: " + e.getMessage(), e);
		}
	}

	private static CRLDistPoint distributionPoint(String url) {
		// One distribution point with a full-name URI, and no reasons or CRL issuer.
		return new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url))), null, null)});
	}

	/**
	 * Um subjectAltName no formato da ICP-Brasil: na 2.16.76.1.3.1, oito dígitos de data, o CPF e
	 * campos zerados; a 2.16.76.1.3.6, zerada.
	 */
	static GeneralNames cpfOtherNames(String cpf) {
		String value = "01011980" + cpf + "00000000000000000000000000SSPDF     ";
		return new GeneralNames(new GeneralName[] {otherName("2.16.76.1.3.1", new DEROctetString(value.getBytes(StandardCharsets.US_ASCII))), otherName("2.16.76.1.3.6", new DEROctetString("000000000000".getBytes(StandardCharsets.US_ASCII)))});
	}

	private static GeneralName otherName(String oid, DEROctetString value) {
		// An otherName is a SEQUENCE of the type OID and the value under an explicit [0] tag.
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1ObjectIdentifier(oid));
		v.add(new DERTaggedObject(true, 0, value));
		return new GeneralName(GeneralName.otherName, new DERSequence(v));
	}

	private static Issued ca(
			String dn,
			Issued issuer,
			KeyPair keys,
			Integer pathLen,
			Instant from,
			Instant to,
			String crlUrl)
			throws GeneralSecurityException, OperatorCreationException, IOException {
		X500Name subject = new X500Name(dn);
		// The issuer name comes from the issuer certificate's encoded subject, so it matches that
		// subject exactly; a self-signed CA reuses its own subject.
		X500Name issuerName =
				issuer == null
						? subject
						: X500Name.getInstance(issuer.certificate().getSubjectX500Principal().getEncoded());
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		X509v3CertificateBuilder b =
				new JcaX509v3CertificateBuilder(
						issuerName,
						serial(),
						Date.from(from),
						Date.from(to),
						subject,
						keys.getPublic());
		// BasicConstraints(int) marks the certificate as a CA and sets the path length limit;
		// BasicConstraints(true) marks it as a CA with no limit.
		b.addExtension(Extension.basicConstraints, true, pathLen == null ? new BasicConstraints(true) : new BasicConstraints(pathLen));
		// CA keys may only sign certificates and CRLs.
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
		if (issuer != null) {
			b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer.keys().getPublic()));
		}
		if (crlUrl != null) {
			b.addExtension(Extension.cRLDistributionPoints, false, distributionPoint(crlUrl));
		}
		// A self-signed root signs with its own private key; otherwise the issuer's key signs.
		PrivateKey signingKey = issuer == null ? keys.getPrivate() : issuer.keys().getPrivate();
		return new Issued(build(b, signingKey), keys);
	}

	private static X509Certificate build(X509v3CertificateBuilder b, PrivateKey key)
			throws OperatorCreationException, GeneralSecurityException {
		return new JcaX509CertificateConverter().setProvider(BC).getCertificate(b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).setProvider(BC).build(key)));
	}

	private static String signatureAlgorithm(PrivateKey key) {
		// Keys above 2048 bits get SHA512withRSA, so the 4096-bit CAs use SHA512 and a 2048-bit
		// key falls to SHA256withRSA.
		return key instanceof RSAPrivateKey rsa && rsa.getModulus().bitLength() > 2048 ? "SHA512withRSA" : "SHA256withRSA";
	}

	private static KeyPair rsa(int bits) throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(bits, RANDOM);
		return g.generateKeyPair();
	}

	private static BigInteger serial() {
		// Process-wide, not per instance: two PKIs created in one JVM never reuse a serial.
		return BigInteger.valueOf(SERIAL.incrementAndGet());
	}
}
