/*
 * Checks ConfigFileValidator.validateConfig against the example config, both unchanged and with
 * single text edits, by what it prints. LoaderTestBase writes each edited copy to a temporary file
 * and parses it with ConfigSlurper. While validation runs, capture swaps System.out so the printed
 * messages can be compared.
 */
package com.renretor.ldapimport

import org.junit.Test

class ConfigFileValidatorTest extends LoaderTestBase {
    @Test
    void exampleConfigIsValid() {
        // An empty capture means the unchanged example passes and prints nothing at all.
        assert capture { assert ConfigFileValidator.validateConfig(parse(config([:])), false, true) } == ''
    }

    @Test
    void rejectsWhatAUserGetsWrongWithItsMessage() {
        // Each case pairs a map of text replacements with the one line it should print. Every key
        // must occur in config.groovy, since config asserts this before replacing. For example,
        // the cram case renames the cram block, so type cram finds no block of that name.
        [
                [['port = 10389': 'port = 70000'], 'Port must be in rage of 1-65535'],
                [["type = 'simple'": "type = 'ntlm'"], 'Configuration type must be one of the following: simple, anonymous, cram, digest, or kerberos.'],
                [["type = 'simple'": "type = 'cram'", 'cram {': 'cramSettings {'], 'Since the type chosen is cram, cram must be specified in the configuration'],
                [['disableNewEmails = false': ''], 'No disable new emails attribute present'],
                [["tags: ['sales']": 'tags: []'], 'There must be at least one tag per extended filter mapping'],
                [["url = 'http://localhost:8080'": "url = 'localhost:8080'"], 'A valid api url was not provided'],
        ].each { Map changes, String message ->
            assert capture { assert !ConfigFileValidator.validateConfig(parse(config(changes)), false, true) }.trim() == message
        }
    }
}
