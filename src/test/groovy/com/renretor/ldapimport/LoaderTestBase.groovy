package com.renretor.ldapimport

import org.apache.log4j.Logger
import org.apache.log4j.SimpleLayout
import org.apache.log4j.WriterAppender
import org.junit.Before

/**
 * Runs the loader as a user does, in the build directory, with the example config changed per test.
 */
abstract class LoaderTestBase {
    static final File BASEDIR = new File(System.getProperty('basedir', '..'))
    StringWriter log = new StringWriter()

    @Before
    void startClean() {
        new File(CredentialsHelper.CREDENTIALS_FILE).delete()
        Logger.rootLogger.removeAllAppenders()
        Logger.rootLogger.addAppender(new WriterAppender(new SimpleLayout(), log))
    }

    static String capture(String input = '', Closure body) {
        def out = new ByteArrayOutputStream()
        def (oldOut, oldIn) = [System.out, System.in]
        System.out = new PrintStream(out, true)
        System.in = new ByteArrayInputStream(input.bytes)
        try {
            body()
        } finally {
            System.out = oldOut
            System.in = oldIn
        }
        out.toString()
    }

    static String run(String... args) {
        capture { ImportRunner.main(args) }
    }

    /** Writes the example config.groovy with each key of changes replaced by its value; returns its path. */
    static String config(Map changes) {
        def text = new File(BASEDIR, 'config.groovy').text
        changes.each { from, to ->
            assert text.contains(from as String)
            text = text.replace(from as String, to as String)
        }
        def file = File.createTempFile('config', '.groovy', new File('.'))
        file.text = text
        file.path
    }

    static ConfigObject parse(String path) {
        new ConfigSlurper().parse(new File(path).toURI().toURL()).config as ConfigObject
    }
}
