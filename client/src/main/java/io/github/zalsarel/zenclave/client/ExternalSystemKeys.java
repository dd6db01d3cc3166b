/*
 * Reads and writes external-system keys as PEM files and turns them into agent identities whose
 * sender gives the principal. load inspects the first PEM object: an Ed25519 PKCS#8 key is rebuilt
 * into a full key pair, and a key-pair object is handed to the secp256k1 reader. generate creates
 * an Ed25519 key and writes it to a new file, with owner-only permissions where POSIX is
 * supported. It then goes back through load, so a written key is read the same way as any other.
 * I/O and security failures reach callers as ZenclaveException, which main prints before exiting
 * with code 1.
 */
package io.github.zalsarel.zenclave.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.ic4j.agent.identity.BasicIdentity;
import org.ic4j.agent.identity.Identity;
import org.ic4j.agent.identity.Secp256k1Identity;

/**
 * Carrega, deriva o principal de, e gera chaves de sistema externo em arquivos PEM. Chaves Ed25519 (PKCS#8) são
 * lidas e geradas; chaves secp256k1 são apenas lidas.
 */
public final class ExternalSystemKeys {
  /**
   * Provider instance passed directly to each getInstance call, so it does not need to be
   * registered with the global security providers.
   */
  private static final Provider BC = new BouncyCastleProvider();

  private ExternalSystemKeys() {}

  /**
   * Carrega uma identidade de um arquivo PEM.
   *
   * <p>Um PEM {@code PRIVATE KEY} (PKCS#8) com algoritmo Ed25519 vira uma {@link BasicIdentity}; um par de chaves
   * PEM é lido por {@link Secp256k1Identity#fromPEMFile}. Qualquer outro conteúdo é recusado.
   */
  public static Identity load(Path pem) {
    // Only the first PEM object in the file is inspected; anything after it is ignored.
    try (Reader reader = Files.newBufferedReader(pem, StandardCharsets.US_ASCII);
        PEMParser parser = new PEMParser(reader)) {
      Object parsed = parser.readObject();
      if (parsed instanceof PrivateKeyInfo
          && EdECObjectIdentifiers.id_Ed25519.equals(
              ((PrivateKeyInfo) parsed).getPrivateKeyAlgorithm().getAlgorithm())) {
        return BasicIdentity.fromKeyPair(ed25519KeyPair((PrivateKeyInfo) parsed));
      }
      if (parsed instanceof PEMKeyPair) {
        // Reopens the file by path and leaves the parsing to the secp256k1 reader, rather than
        // using the object already parsed.
        return Secp256k1Identity.fromPEMFile(pem);
      }
      throw new ZenclaveException("Formato de chave não suportado em " + pem
          + ": esperado Ed25519 (PKCS#8) ou secp256k1.");
    } catch (NoSuchFileException e) {
      throw new ZenclaveException("Chave não encontrada: " + pem, e);
    } catch (AccessDeniedException e) {
      // The message names the user the JVM runs as, which tells whether the file belongs to
      // another account.
      throw new ZenclaveException("Sem permissão para ler a chave " + pem + " como o usuário "
          + System.getProperty("user.name"), e);
    } catch (IOException | GeneralSecurityException e) {
      throw new ZenclaveException("Falha ao ler a chave " + pem + ": " + e.getMessage(), e);
    }
  }

  /** Principal da identidade carregada do arquivo PEM. */
  public static String principalOf(Path pem) {
    return load(pem).sender().toString();
  }

  /**
   * Gera uma chave Ed25519 PKCS#8 no caminho {@code pem}, com permissões {@code rw-------} em sistemas POSIX.
   * Recusa sobrescrever um arquivo existente. Retorna a chave carregada.
   */
  public static Identity generate(Path pem) {
    // Refuses existing paths up front. If a file appears after this check, createFile throws
    // FileAlreadyExistsException, which is reported through the generic failure message below.
    if (Files.exists(pem)) {
      throw new ZenclaveException("Arquivo já existe, não será sobrescrito: " + pem,
          new FileAlreadyExistsException(pem.toString()));
    }
    try {
      // The key is generated before the file is created, so a generation failure leaves nothing on
      // disk.
      KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519", BC).generateKeyPair();
      if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
        Files.createFile(pem, PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rw-------")));
      } else {
        Files.createFile(pem);
      }
      // Without CREATE among the options, the writer only opens the file just created, so the
      // owner-only permissions are already in place when the private key bytes are written.
      try (Writer writer = Files.newBufferedWriter(pem, StandardCharsets.US_ASCII,
              StandardOpenOption.TRUNCATE_EXISTING);
          PemWriter pemWriter = new PemWriter(writer)) {
        pemWriter.writeObject(new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
      }
      // Rereading the file returns the identity through the same path as any loaded key and
      // confirms that the written PEM parses.
      return load(pem);
    } catch (IOException | GeneralSecurityException e) {
      throw new ZenclaveException("Falha ao gerar a chave " + pem + ": " + e.getMessage(), e);
    }
  }

  /** Monta o par de chaves Ed25519, derivando a chave pública do seed contido no PKCS#8. */
  private static KeyPair ed25519KeyPair(PrivateKeyInfo info) throws IOException, GeneralSecurityException {
    // The PKCS#8 private key field holds an inner OCTET STRING with the seed, which the parameters
    // read as 32 bytes from offset 0.
    byte[] seed = ASN1OctetString.getInstance(info.parsePrivateKey()).getOctets();
    byte[] publicKey = new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
    KeyFactory factory = KeyFactory.getInstance("Ed25519", BC);
    // Re-encoded from just the algorithm and the private key, so optional attributes or a public
    // key stored in the file are not carried into the key; the public key comes from the seed
    // instead.
    PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(
        new PrivateKeyInfo(info.getPrivateKeyAlgorithm(), info.parsePrivateKey()).getEncoded()));
    PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(
        new SubjectPublicKeyInfo(new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519),
            publicKey).getEncoded()));
    return new KeyPair(pub, privateKey);
  }

  public static void main(String[] args) {
    try {
      if (args.length == 2 && args[0].equals("generate")) {
        Path pem = Paths.get(args[1]);
        // Standard output carries only the principal; the permission hint goes to standard error.
        System.out.println(generate(pem).sender());
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
          System.err.println("Chave gravada legível só por " + System.getProperty("user.name")
              + ". Para o serviço zenclave-sidecar, que roda como zenclave: "
              + "sudo chown root:zenclave " + pem + " && sudo chmod 640 " + pem);
        }
      } else if (args.length == 2 && args[0].equals("principal")) {
        System.out.println(principalOf(Paths.get(args[1])));
      } else {
        System.err.println("Uso: ExternalSystemKeys generate <arquivo.pem> | principal <arquivo.pem>");
        // Exit code 2 marks wrong usage, while code 1 below marks a key error.
        System.exit(2);
      }
    } catch (ZenclaveException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
