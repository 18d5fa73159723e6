/*
 * Binds an already-created LDAP network connection using the mechanism named by the config's type
 * key, then confirms that the connection reports itself authenticated. The static authenticate
 * method reads the settings sub-block named by that type and prefers a stored password from
 * CredentialsHelper over the configured one. It then builds and sends the matching bind request,
 * and throws when the connection is left unauthenticated. Callers supply the connection and a
 * config whose type value names an existing sub-block.
 */
package com.renretor.ldapimport

import org.apache.directory.api.ldap.model.message.BindResponse
import org.apache.directory.ldap.client.api.LdapNetworkConnection
import org.apache.directory.ldap.client.api.SaslCramMd5Request
import org.apache.directory.ldap.client.api.SaslDigestMd5Request
import org.apache.directory.ldap.client.api.SaslGssApiRequest
import org.apache.log4j.Logger
import org.apache.log4j.Priority

public class LDAPAuthenticator {
    private static final Logger log = Logger.getLogger('com.renretor.ldapimport.LDAPAuthenticator')

    /**
     * Using the passed in configuration, can the ldap credentials be used to log into the ldap server.
     * The bind is attempted and the connection's authenticated state is checked afterwards; an exception
     * is thrown when the connection is not authenticated.
     */
    public static def authenticate(ConfigObject ldapConfig, LdapNetworkConnection ldapConnection) {
        log.debug("Preparing to authenticate with ldap...")
        BindResponse bindResult = null
        // Per-type settings sit under a key equal to the type value, so type "simple" reads
        // ldapConfig.simple.simpleConnectDn.
        def configuration = ldapConfig[ldapConfig.type] as ConfigObject
        // A stored credential that is non-empty by Groovy truth overrides every per-type password
        // below; a null or empty one falls back to the configured password through the elvis
        // operator.
        def credentials = CredentialsHelper.getCredentials(true)[CredentialsHelper.Type.AD_PASS]
        if (log.isEnabledFor(Priority.DEBUG)) {
            log.debug("Attempting to bind with ${ldapConfig.type}")
        }
        // An unrecognised type matches no case, so no bind is sent and bindResult stays null; the
        // authenticated check below still decides the outcome.
        switch (ldapConfig.type) {
            case "digest":
                log.info("Authenticating with DIGEST-MD5")
                def digestMd5Request = new SaslDigestMd5Request()
                digestMd5Request.realmName = configuration.digestSASLRealm
                digestMd5Request.username = configuration.digestUsername
                digestMd5Request.setCredentials((credentials?:configuration.digestPassword) as String)
                bindResult = ldapConnection.bind(digestMd5Request)
                break
            case "cram":
                log.info("Authenticating with CRAM-MD5")
                def cramMd5Request = new SaslCramMd5Request()
                cramMd5Request.authorizationId = configuration.cramSASLRealm
                cramMd5Request.username = configuration.cramUsername
                cramMd5Request.setCredentials((credentials?:configuration.cramPassword) as String)
                bindResult = ldapConnection.bind(cramMd5Request)
                break
            case "simple":
                log.info("Authenticating with simple authentication")
                bindResult = ldapConnection.bind(configuration.simpleConnectDn as String, (credentials?:configuration.simplePassword) as String)
                break
            case "anonymous":
                log.info("Authenticating with anonymous authentication")
                // Only a DN is passed, with no password.
                bindResult = ldapConnection.bind(configuration.anonymousConnectDn as String)
                break
            case "kerberos":
                log.info("Authenticating with kerberos authentication")
                def saslGssApiRequest = new SaslGssApiRequest()
                saslGssApiRequest.kdcHost = configuration.kerberosKdcHost
                saslGssApiRequest.kdcPort = configuration.kerberosKdcPort
                saslGssApiRequest.realmName = configuration.kerberosRealmName
                // The username and password are set only when a username is configured and some
                // password source is non-empty; otherwise the GSSAPI request goes out without
                // them.
                if (configuration.kerberosUsername && (configuration.kerberosPassword || credentials)) {
                    saslGssApiRequest.username = configuration.kerberosUsername
                    saslGssApiRequest.setCredentials((credentials?:configuration.kerberosPassword) as String)
                }
                bindResult = ldapConnection.bind(saslGssApiRequest)
                break
        }
        if (log.isEnabledFor(Priority.DEBUG)) {
            log.debug("Bind Result from connection attempt: ${bindResult}")
        }
        // Success is judged from the connection's state rather than the BindResponse, so a bind
        // that returns a response but leaves the connection unauthenticated still throws.
        if (!ldapConnection.authenticated) {
            log.error("Failed to authenticate with ldap.  Please verify user credentials")
            throw new Exception("Failed to authenticate with ldap")
        }
        log.info("Successfully validated ldap credentials")
    }
}
