/*
 * Drives CredentialsHelper through ImportRunner's -p, -t and --set-password flags, with each
 * secret fed on standard input. It checks what ends up stored and how the validator reacts to it.
 * startClean deletes credentials.properties before each test, so every test starts with no key and
 * no values.
 */
package com.renretor.ldapimport

import org.junit.Test

import static com.renretor.ldapimport.CredentialsHelper.Type.AD_PASS
import static com.renretor.ldapimport.CredentialsHelper.Type.TOKEN

class CredentialsHelperTest extends LoaderTestBase {
    @Test
    void storesPasswordAndTokenEncryptedAndReplacesOne() {
        capture('first-password\n') { ImportRunner.main('-p') }
        capture('the-token\n') { ImportRunner.main('-t') }
        // The long flag replaces the first password. The token stays, since only the prompted
        // type's entry is rewritten.
        capture('second-password\n') { ImportRunner.main('--set-password') }

        assert CredentialsHelper.getCredentials(true) == [(AD_PASS): 'second-password', (TOKEN): 'the-token']
        def onDisk = new File(CredentialsHelper.CREDENTIALS_FILE).text
        assert !onDisk.contains('second-password') && !onDisk.contains('the-token')
    }

    @Test
    void storedPasswordReplacesTheConfiguredOne() {
        capture('secret\n') { ImportRunner.main('-p') }

        assert capture { assert !ConfigFileValidator.validateConfig(parse(config([:])), false, false) }.trim() ==
                'Simple password must not be provided in the config file if it is already defined in the credentials file.'
        assert ConfigFileValidator.validateConfig(parse(config(["simplePassword = 'secret'": "simplePassword = ''"])), false, false)
    }
}
