/*
 * Checks a loaded Groovy ConfigObject before an LDAP import run and reports false at the first
 * problem it finds, after printing that problem's message. validateConfig first reads the stored
 * credentials, then runs the connection, authentication and user-mapping checks unless skipGen is
 * set, and the API checks only when doUpload is set. Every check goes through validate, which
 * prints and throws; the single catch in validateConfig turns that throw into false, so at most
 * one message is printed per call. isUrl backs the API url check.
 */
package com.renretor.ldapimport

import org.apache.log4j.Logger
import org.apache.log4j.Priority

class ConfigFileValidator {
    private static final Logger log = Logger.getLogger('com.renretor.ldapimport.ConfigFileValidator')

    /**
     * Validates the config file. Returns false as soon as an issue is found, otherwise true.
     */
    static def validateConfig(ConfigObject config, boolean skipGen, boolean doUpload) {
        try {
            // Credentials are read before either section runs, so an exception here also makes the
            // result false. adPass and token decide whether the config file must hold a password
            // or token, or must not.
            def decryptedCredentials = CredentialsHelper.getCredentials(true)
            def adPass = decryptedCredentials[CredentialsHelper.Type.AD_PASS]
            def token = decryptedCredentials[CredentialsHelper.Type.TOKEN]

            // With skipGen set, only the API block below can run.
            if (!skipGen) {
                log.debug('Checking connection information')

                // A missing key in a ConfigObject yields an empty ConfigObject, which is false
                // under Groovy truth, so this catches an absent connection block.
                validate(config.connection as boolean, 'No connection information present')
                validate(config.connection.host as boolean, 'No valid connection host present')
                // The instanceof test means a quoted "389" or a Long fails even when in range; 636
                // passes, while 0 and 70000 fail.
                validate(config.connection.port instanceof Integer && config.connection.port >= 1 && config.connection.port <= 65535, 'Port must be in rage of 1-65535')
                validate(config.connection.useSSL instanceof Boolean, 'Please specify a use ssl boolean parameter')
                // Zero passes here; only a negative or non-Integer value fails.
                validate(config.connection.connectTimeout instanceof Integer && config.connection.connectTimeout >= 0, 'Connection timeout must either be zero or positive')

                log.debug('Base connection information appears to be valid')

                log.debug('Validate config type is of the ones supported')
                // This must pass before the next line, which indexes the config by the type
                // string.
                validate(config.type && (config.type == 'simple' || config.type == 'anonymous' || config.type == 'cram' || config.type == 'digest' || config.type == 'kerberos'), 'Configuration type must be one of the following: simple, anonymous, cram, digest, or kerberos.')
                // For example, type 'cram' requires a non-empty cram block alongside it.
                validate(config[config.type] as boolean, "Since the type chosen is ${config.type}, ${config.type} must be specified in the configuration")
                validate(config.isEDirectory instanceof Boolean, 'Please specify an isEDirectory boolean parameter')

                if (log.isEnabledFor(Priority.DEBUG)) log.debug("Validating the config for type: $config.type")

                // For simple, cram and digest the password must live in exactly one place, the
                // config file or the credentials file. Kerberos forbids having both but requires
                // neither, and anonymous has no password check.
                switch (config.type) {
                    case 'simple':
                        validate(config[config.type].simpleConnectDn as boolean, 'No simple connect dn provided')
                        // With adPass set and simplePassword empty, this check is skipped and the
                        // next one passes; with both set, the next check fails.
                        if (!adPass) {
                            validate(config[config.type].simplePassword as boolean,
                                    'No simple password provided. Please set credentials using --set-password or configure in the config file.')
                        }
                        validate(!(config[config.type].simplePassword && adPass),
                                'Simple password must not be provided in the config file if it is already defined in the credentials file.')
                        break
                    case 'cram':
                        validate(config[config.type].cramSASLRealm as boolean, 'No cram sasl realm provided')
                        validate(config[config.type].cramUsername as boolean, 'No cram username provided')
                        if (!adPass) {
                            validate(config[config.type].cramPassword as boolean, 'No cram password provided. Please set credentials using --set-password or configure in the config file.')
                        }
                        validate(!(config[config.type].cramPassword && adPass),
                                'Cram password must not be provided in the config file if it is already defined in the credentials file.')
                        break
                    case 'digest':
                        validate(config[config.type].digestSASLRealm as boolean, 'No digest sasl realm provided')
                        validate(config[config.type].digestUsername as boolean, 'No digest username provided')
                        if (!adPass) {
                            validate(config[config.type].digestPassword as boolean,
                                    'No digest password provided. Please set credentials using --set-password or configure in the config file.')
                        }
                        validate(!(config[config.type].digestPassword && adPass),
                                'Digest password must not be provided in the config file if it is already defined in the credentials file.')
                        break
                    case 'anonymous':
                        validate(config[config.type].anonymousConnectDn as boolean, 'No anonymous connect dn provided')
                        break
                    case 'kerberos':
                        validate(config[config.type].kerberosKdcHost as boolean, 'No kerberos kdc host provided')
                        // Same Integer and 1-65535 rule as the connection port.
                        validate(config[config.type].kerberosKdcPort instanceof Integer &&
                                config[config.type].kerberosKdcPort >= 1 &&
                                config[config.type].kerberosKdcPort <= 65535, 'Kerberos kdc port must be between 1-65535')
                        validate(config[config.type].kerberosRealmName as boolean, 'No kerberos realm name provided')
                        validate(!(config[config.type].kerberosPassword && adPass),
                                'Kerberos password must not be provided in the config file if it is already defined in the credentials file.')
                        break
                }

                validate(config.userMapping as boolean, 'No user mapping present')
                validate(config.userMapping.baseDn as boolean, 'No user mapping base dn present')
                validate(config.userMapping.subtree instanceof Boolean, 'No user mapping subtree present')
                validate(config.userMapping.userNameFormat as boolean, 'No user mapping name format attribute present')
                validate(config.userMapping.emailAttribute as boolean, 'No user mapping email attribute present')
                validate(config.userMapping.disableNewEmails instanceof Boolean, 'No disable new emails attribute present')
                validate(config.userMapping.disableNewSMS instanceof Boolean, 'No disable new sms attribute present')
                // Only the type is checked, so an empty list passes, while a single string instead
                // of a list fails.
                validate(config.userMapping.mobileAttributes instanceof List,
                        'No user mapping mobile attributes present. The value must be an array of strings.')
                validate(config.userMapping.disableNewPhoneCalls instanceof Boolean, 'No disable new phones attribute present')
                validate(config.userMapping.phoneCallAttributes instanceof List,
                        'No user mapping phone attributes present. The value must be an array of strings.')
                // Zero and negative sizes fail, as does a non-Integer value.
                validate(config.userMapping.pagingSize instanceof Integer && config.userMapping.pagingSize > 0,
                        'User mapping paging size must be greater than 0')

                // The list must hold at least one entry before each entry is checked.
                validate(config.extendedUserMapping instanceof List && !config.extendedUserMapping.empty,
                        'There must be at least one extended user mapping definitions available')
                config.extendedUserMapping.each {
                    // Each entry needs its own non-empty tags list; the first entry without one
                    // stops validation.
                    validate(it.tags instanceof List && !it.tags.empty, 'There must be at least one tag per extended filter mapping')
                }
            }

            if (doUpload) {
                validate(config.api as boolean, 'No api configuration provided')
                // The truthiness test runs first, so isUrl only sees a non-empty value.
                validate(config.api.url as boolean && isUrl(config.api.url), 'A valid api url was not provided')
                validate(config.api.loadDefinitionId as boolean, 'No load definition id provided')
                // Same exclusivity rule as the passwords: the token must come from the credentials
                // file or the config file, not both and not neither.
                if (!token) {
                    validate(config.api.token as boolean,
                            'No api token provided. Please set toekn using --set-token or configure in the config file.')
                }
                validate(!(config.api.token && token), 'Token must not be provided in the config file if it is already defined in the credentials file.')
            }
        } catch (Exception e) {
            // The thrown exception carries no message; the text printed by validate is the only
            // report, and an exception from anywhere else returns false with nothing printed.
            return false
        }

        return true
    }

    /**
     * Writes to standard output rather than the logger, then throws to skip all remaining checks;
     * it relies on the catch in validateConfig to turn that into false.
     */
    static def validate(boolean expression, String message) {
        if (!expression) {
            println(message)
            throw new Exception()
        }
    }

    /**
     * True when java.net.URL accepts the string, which needs a known protocol such as http or
     * https; "example.com" with no scheme throws and gives false. The host is not contacted.
     */
    static def isUrl(String url) {
        try {
            new URL(url)
        } catch (Exception e) {
            return false
        }

        return true
    }
}
