/*
 * Produces a PEM file of the device's system-trusted CA certificates in the app's files directory.
 * The file is reused while a cheap fingerprint of /etc/security/cacerts stays unchanged.
 * getSSLCertificatesFile(context) compares the stored fingerprint and regenerates the PEM through
 * generateSSLCertificateFile when the fingerprint differs or is missing. It writes the new
 * fingerprint only after the PEM was written. Errors are logged and returned as null.
 */
package ru.alneria.sdk

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object SslCertificatesHelper {
    private const val TAG: String = "SslCertificatesHelper"

    // Записывает в файл системные доверенные сертификаты в формате PEM.
    private fun generateSSLCertificateFile(file: File): String? {
        try {
            FileOutputStream(file).use { stream ->
                OutputStreamWriter(stream, StandardCharsets.UTF_8).use { fw ->
                    val tmf: TrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // Initializing with a null KeyStore makes the factory use the platform's
                    // default trust store.
                    tmf.init(null as KeyStore?)

                    tmf.trustManagers.forEach { tm ->
                        if (tm !is X509TrustManager)
                            return@forEach
                        tm.acceptedIssuers.forEach { cert ->
                            fw.write("-----BEGIN CERTIFICATE-----\n")
                            // NO_WRAP gives one unbroken Base64 line per certificate, framed by
                            // the PEM markers.
                            val base64 = Base64.encode(cert.encoded, Base64.NO_WRAP)
                            fw.write(base64.toString(Charsets.UTF_8))
                            fw.write("\n-----END CERTIFICATE-----\n")
                        }
                    }
                }
            }
            return file.absolutePath
        } catch (exception: Exception) {
            Log.e(TAG, "Error during generating cert-file:", exception)
            return null
        }
    }

    @JvmStatic
    external fun getSSLCertificatesFile(): String

    @JvmStatic
    fun getSSLCertificatesFile(context: Context): String? {
        return try {
            val currentHash = getSSLCertificatesHash()
            val sysCert = File(context.filesDir, "sys_certs.pem")
            val sysCertHash = File(context.filesDir, "sys_certs_hash.txt");

            if (sysCert.exists()) {
                if ((sysCertHash.exists())) {
                    val text = sysCertHash.readLines()
                    // The cache holds only if the hash file has exactly one line equal to the
                    // current sum as text, e.g. "12345".
                    if (text.size == 1 && text[0] == currentHash.toString()) {
                        return sysCert.absolutePath
                    }
                    sysCertHash.delete()
                }
                sysCert.delete()
            }
            Log.i(TAG, "generating new sys_certs.pem\n")
            sysCertHash.delete()
            sysCert.createNewFile()
            val path = generateSSLCertificateFile(sysCert)
            if (path != null) {
                // The hash is written only when generation succeeded, so a failed run leaves no
                // hash file and the next call regenerates.
                sysCertHash.createNewFile()
                sysCertHash.writeText(currentHash.toString())
            }
            path
        } catch (exception: Exception) {
            Log.e(TAG, "getSSLCertificatesFile error:", exception)
            null
        }
    }

    private fun getSSLCertificatesHash(): Int {
        // The fingerprint sums the hash codes of the file names under the directory; file contents
        // are not read, and the Int sum may wrap.
        return File("/etc/security/cacerts").walkTopDown().filter {it.isFile}.map { it.name.hashCode() }.sum()
    }
}
