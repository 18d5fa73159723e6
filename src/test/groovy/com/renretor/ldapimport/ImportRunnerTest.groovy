/*
 * Runs ImportRunner.main with command-line flags and checks the output captured from System.out.
 * That output is the usage text for -h, an unknown flag or a missing config file, and the version
 * for -v.
 */
package com.renretor.ldapimport

import org.junit.Test

class ImportRunnerTest extends LoaderTestBase {
    @Test
    void helpPrintsUsageWithStartScript() {
        assert run('-h').startsWith('Usage: loader.sh [options]')
    }

    @Test
    void badFlagPrintsMessageThenUsage() {
        def out = run('-x')
        assert out.startsWith('Unknown option: -x')
        assert out.contains('Usage: loader.sh [options]')
    }

    @Test
    void versionPrintsVersion() {
        assert run('-v').trim() == '1.6.5'
    }

    @Test
    void missingConfigPrintsMessageAndUsage() {
        def out = run('-c', 'missing.groovy')
        assert out.startsWith("Config file 'missing.groovy' was not found")
        assert out.contains('Usage: loader.sh [options]')
    }
}
