/*
 * Gives a TLS client one fixed identity: whatever alias or key type is asked for, it returns the
 * same alias, private key and certificate chain. The constructor builds that chain once, either
 * copying the given chain or, for a single certificate, rebuilding it by following issuer names
 * through a root key store.
 */
package net.alrito.api.certs;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509KeyManager;

public class KeyManager implements X509KeyManager {

    X509Certificate[] chain;
    KeyStore rootStore;
    String clientAlias;
    PrivateKey privateKey;

    /**
     * Returns the first certificate whose subject name string equals subjectDN, or null when
     * nothing matches or no root store was given; every store entry must be an X509Certificate.
     */
    private X509Certificate getCertificateFromRootStore(String subjectDN) throws Exception {
        if (rootStore != null) {
            Enumeration<String> aliasesEnum = rootStore.aliases();
            while (aliasesEnum.hasMoreElements()) {
                String alias = aliasesEnum.nextElement();
                X509Certificate candidate = (X509Certificate) rootStore.getCertificate(alias);
                if (candidate.getSubjectDN().getName().equals(subjectDN)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public KeyManager(KeyStore rootStore, X509Certificate certificate, String clientAlias, PrivateKey key, Certificate[] chain) throws Exception {
        this.clientAlias = clientAlias;
        this.privateKey = key;
        this.rootStore = rootStore;

        List<Certificate> chainList = new ArrayList<Certificate>();

        if (chain != null) {
            // With a one-element chain the certificate argument, not chain[0], starts the chain;
            // for a leaf issued by an intermediate issued by a self-issued root this yields leaf,
            // intermediate, root, the loop ending when an issuer names itself or is absent from
            // the store.
            if (chain.length == 1) {
                // Build the chain by following issuers through the root store until a self-signed or unknown issuer
                chainList.add(certificate);
                String issuerDN = certificate.getIssuerDN().getName();
                while (!issuerDN.equals("")) {
                    X509Certificate issuer = getCertificateFromRootStore(issuerDN);
                    if (issuer != null) {
                        chainList.add(issuer);
                        if (issuer.getIssuerDN().getName().equals(issuerDN))
                            issuerDN = "";
                        else
                            issuerDN = issuer.getIssuerDN().getName();
                    } else
                        break;
                }
                this.chain = new X509Certificate[chainList.size()];
                chainList.toArray(this.chain);
                return;
            } else
                chainList.addAll(Arrays.asList(chain));
        }

        // A null chain leaves an empty array; longer chains are copied in the order given.
        this.chain = new X509Certificate[chainList.size()];
        chainList.toArray(this.chain);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Key type and issuer hints are ignored; the same alias is chosen for every handshake.
        return clientAlias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return chain;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return privateKey;
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
