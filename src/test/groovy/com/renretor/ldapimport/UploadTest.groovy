/*
 * Tests the loader's upload step against UploadApiStandIn on a free port. That server saves the
 * posted data part under uploads and accepts only good-token. Each test uses its own load
 * definition id, so the file it looks for cannot come from another test. The uploads folder is
 * emptied once, before the server starts.
 */
package com.renretor.ldapimport

import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class UploadTest extends LoaderTestBase {
    static final File UPLOADS = new File('uploads')
    static HttpServer server

    @BeforeClass
    static void startApi() {
        UPLOADS.deleteDir()
        server = UploadApiStandIn.start(0, 'good-token', UPLOADS)
    }

    @AfterClass
    static void stopApi() {
        server.stop(0)
    }

    /** Uploads a small csv without generating it and returns what the api saved for the load definition. */
    String upload(String loadDefinitionId, String configToken) {
        new File('upload.csv').text = 'name,email\r\nAda Lovelace,ada@example.com\r\n'
        // Each key must match the text of config.groovy exactly, or config's assertion fails
        // before the run.
        run('-c', config(["url = 'http://localhost:8080'": "url = 'http://localhost:${server.address.port}'",
                          "loadDefinitionId = '42'"    : "loadDefinitionId = '$loadDefinitionId'",
                          "token = 'stand-in-token'"   : "token = '$configToken'"]),
                '-o', 'upload.csv', '-s', '-u')
        // The server names files <id>-<n>.csv. The result is null when the folder does not exist
        // or nothing was saved for this id, as after a 401.
        UPLOADS.listFiles()?.find { it.name.startsWith("$loadDefinitionId-") }?.text
    }

    @Test
    void sendsTheFileWithTheConfiguredToken() {
        assert upload('7', 'good-token') == new File('upload.csv').text
        assert log.toString().contains('Successfully uploaded generated output')
    }

    @Test
    void sendsTheStoredToken() {
        capture('good-token\n') { ImportRunner.main('-t') }
        // An empty configured token makes the loader send the one stored by -t.
        assert upload('8', '') == new File('upload.csv').text
    }

    @Test
    void refusedTokenIsLoggedAsFailure() {
        assert upload('9', 'bad-token') == null
        assert log.toString().contains('Failed to upload generated output')
    }
}
