/*
 * Stand-in for the egacrypt_aes128rsa1024sha256 encryption tool, which no package registry serves.
 * Written from its callers (elnelor.ElneLor_Creator, solsalia.SolsaLia) and holding only what they call:
 * GenFileName() and the constructor that takes the tool's command line
 *
 *   -e [-v] [-c] -i input_file -o output_file -w tmp_directory -r public_key_or_certificate
 *
 * -e  encrypt (the only mode the callers use)
 * -v  verbose
 * -c  compress: the input is first packed into a ZIP archive (one entry, the input file's name) in tmp_directory
 * -r  an X.509 certificate (PEM or DER) or an RSA public key (PEM "PUBLIC KEY" or DER)
 *
 * The output file holds, in this order (java.io.DataOutputStream):
 *   UTF string  FORMAT
 *   boolean     compressed (-c)
 *   int, bytes  the AES-128 content key, wrapped with the RSA key (RSA/ECB/PKCS1Padding)
 *   int, bytes  the AES initialisation vector
 *   int, bytes  SHA-256 checksum of the input file
 *   bytes       up to the end: the content (the ZIP archive with -c), AES/CBC/PKCS5Padding
 */
package egacrypt_aes128rsa1024sha256;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Runs one whole encryption inside the constructor. It parses the arguments, reports unknown ones
 * and carries on, and returns after a usage message if -e, -i, -o or -r is missing. encryptFile
 * then loads the RSA key and hashes the original input. With -c it zips the input into a temporary
 * file named by GenFileName, placed in -w, or in the output's directory when -w is absent or
 * empty. It then writes the header and the ciphertext. Failures go to standard error instead of
 * being thrown, and the partly written output file is deleted. The temporary ZIP is deleted in a
 * finally block.
 */
public class egacrypt_aes128rsa1024sha256_2 {

    public final static String FORMAT = "AES128_RSA1024_SHA256/1";
    private final static SecureRandom random = new SecureRandom();

    private boolean verbose = false;
    private boolean compress = false;

    // Name (without directory) for a temporary file of this run, e.g. egacrypt_18c9a3f2b10_5e0c2d7a.tmp
    public static String GenFileName() {
        return "egacrypt_" + Long.toHexString(System.currentTimeMillis()) + "_"
                + Integer.toHexString(random.nextInt() & 0x7fffffff) + ".tmp";
    }

    public egacrypt_aes128rsa1024sha256_2(String[] args) {
        boolean encrypt = false;
        String input_file_name = null;
        String output_file_name = null;
        String working_directory = null;
        String key_file_name = null;

        for (int k = 0; k < args.length; k++) {
            if (args[k].equals("-e")) {
                encrypt = true;
            } else if (args[k].equals("-v")) {
                verbose = true;
            } else if (args[k].equals("-c")) {
                compress = true;
            } else if (args[k].equals("-i") && k + 1 < args.length) {
                input_file_name = args[++k];
            } else if (args[k].equals("-o") && k + 1 < args.length) {
                output_file_name = args[++k];
            } else if (args[k].equals("-w") && k + 1 < args.length) {
                working_directory = args[++k];
            } else if (args[k].equals("-r") && k + 1 < args.length) {
                key_file_name = args[++k];
            } else {
                System.err.println("egacrypt: unknown argument \"" + args[k] + "\"");
            }
        }
        if (!encrypt || input_file_name == null || output_file_name == null || key_file_name == null) {
            System.err.println("usage: egacrypt_aes128rsa1024sha256 -e [-v] [-c] -i input_file -o output_file -w tmp_directory -r certificate_or_public_key");
            return;
        }
        File output = new File(output_file_name);
        try {
            encryptFile(new File(input_file_name), output, working_directory, new File(key_file_name));
        } catch (Exception e) {
            System.err.println("egacrypt: " + input_file_name + " not encrypted: " + e.toString());
            output.delete();
        }
    }

    private void encryptFile(File input, File output, String working_directory, File key_file) throws Exception {
        PublicKey public_key = readPublicKey(key_file);
        if (verbose) System.out.println("egacrypt: " + key_file + ": " + public_key.getAlgorithm() + " public key");

        byte[] checksum = sha256(input);
        if (verbose) System.out.println("egacrypt: SHA-256 of " + input + " is " + toHex(checksum));

        File content = input;
        File zip = null;
        if (compress) {
            File dir = (working_directory == null || working_directory.length() == 0) ? output.getAbsoluteFile().getParentFile() : new File(working_directory);
            zip = new File(dir, GenFileName());
            zipFile(input, zip);
            content = zip;
            if (verbose) System.out.println("egacrypt: " + input + " packed into " + zip + " (" + zip.length() + " bytes)");
        }
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, random);
            SecretKey content_key = generator.generateKey();

            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.WRAP_MODE, public_key);
            byte[] wrapped_key = rsa.wrap(content_key);

            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, content_key, new IvParameterSpec(iv));

            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(output)));
            try {
                out.writeUTF(FORMAT);
                out.writeBoolean(compress);
                out.writeInt(wrapped_key.length);
                out.write(wrapped_key);
                out.writeInt(iv.length);
                out.write(iv);
                out.writeInt(checksum.length);
                out.write(checksum);
                out.flush();
                CipherOutputStream cos = new CipherOutputStream(out, aes);
                copy(content, cos);
                cos.close();
            } finally {
                out.close();
            }
            if (verbose) System.out.println("egacrypt: " + input + " encrypted to " + output + " (" + output.length() + " bytes)");
        } finally {
            if (zip != null) zip.delete();
        }
    }

    private static PublicKey readPublicKey(File key_file) throws Exception {
        byte[] bytes = readAll(key_file);
        String text = new String(bytes, "ISO-8859-1");
        if (text.indexOf("-----BEGIN PUBLIC KEY-----") >= 0) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBody(text, "PUBLIC KEY")));
        }
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes)).getPublicKey();
        } catch (CertificateException ce) {
            // not a certificate: a DER encoded public key
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
        }
    }

    private static byte[] pemBody(String text, String label) {
        String begin = "-----BEGIN " + label + "-----";
        int start = text.indexOf(begin) + begin.length();
        int end = text.indexOf("-----END " + label + "-----", start);
        return Base64.getMimeDecoder().decode(text.substring(start, end).trim());
    }

    private static byte[] sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                digest.update(buf, 0, len);
            }
        } finally {
            in.close();
        }
        return digest.digest();
    }

    private static void zipFile(File input, File zip) throws IOException {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)));
        try {
            zos.putNextEntry(new ZipEntry(input.getName()));
            copy(input, zos);
            zos.closeEntry();
        } finally {
            zos.close();
        }
    }

    private static void copy(File file, OutputStream out) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int pos = 0;
            int len;
            while (pos < bytes.length && (len = in.read(bytes, pos, bytes.length - pos)) > 0) {
                pos += len;
            }
        } finally {
            in.close();
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
