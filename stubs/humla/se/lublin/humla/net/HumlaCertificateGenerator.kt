// Stand-in de la biblioteca Humla: genera certificados X.509 autofirmados reales (BouncyCastle).
package se.lublin.humla.net

import java.io.OutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

object HumlaCertificateGenerator {
    /** Certificado de cliente en PKCS#12 con clave vacía. */
    fun generateCertificate(out: OutputStream): X509Certificate {
        val (par, cert) = autofirmado("CN=Humla Client")
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        ks.setKeyEntry("Humla Client", par.private, CharArray(0), arrayOf(cert))
        ks.store(out, CharArray(0))
        return cert
    }

    internal fun autofirmado(dn: String): Pair<KeyPair, X509Certificate> {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val par = gen.generateKeyPair()
        val nombre = X500Name(dn)
        val ahora = System.currentTimeMillis()
        val b = JcaX509v3CertificateBuilder(
            nombre, BigInteger.valueOf(ahora), Date(ahora - 86_400_000L),
            Date(ahora + 20 * 365 * 86_400_000L), nombre, par.public
        )
        val cert = JcaX509CertificateConverter().getCertificate(
            b.build(JcaContentSignerBuilder("SHA256withRSA").build(par.private))
        )
        return par to cert
    }
}
