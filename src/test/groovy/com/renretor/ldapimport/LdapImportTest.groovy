/*
 * Runs the whole loader against an in-memory LDAP directory loaded from stubs/people.ldif and
 * compares the CSV it writes. One server is started for the class on a free port, and ldapConfig
 * points each edited config at that port. generate removes its temporary output file first, so a
 * run that fails before writing returns null.
 */
package com.renretor.ldapimport

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import org.apache.commons.csv.CSVFormat
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

class LdapImportTest extends LoaderTestBase {
    /**
     * Up to three values per attribute list fill the numbered columns, with blanks for missing
     * ones. Tags from every matching mapping are joined with spaces. Bob's email column is lower
     * case, while email1 keeps the directory's spelling.
     */
    static final List<String> EXPECTED = [
            'name,email,tags,sms1,sms2,sms3,disable_new_sms,phone_call1,phone_call2,phone_call3,disable_new_phone_calls,email1,email2,email3,disable_new_emails',
            'Ada Lovelace,ada@example.com,it staff,555-0101,555-0102,,false,555-0201,,,true,ada@example.com,ada@home.example.com,,false',
            'Bob Brown,bob.brown@example.com,it staff sales,555-0111,,,false,,,,true,Bob.Brown@Example.COM,,,false',
            'Dee Stone,dee@example.com,sales,555-0131,555-0132,555-0133,false,555-0232,555-0231,,true,dee@example.com,,,false',
            'Eve Adams,eve@example.com,it staff,,,,false,,,,true,eve@example.com,,,false'
    ]
    static InMemoryDirectoryServer server

    @BeforeClass
    static void startDirectory() {
        // Port 0 lets the system choose a free port, which ldapConfig later reads from listenPort.
        server = LdapStandIn.start(0, new File(BASEDIR, 'stubs/people.ldif').path)
    }

    @AfterClass
    static void stopDirectory() {
        server.shutDown(true)
    }

    static String ldapConfig(Map changes) {
        config(['port = 10389': "port = ${server.listenPort}"] + changes)
    }

    List<String> generate(Map changes) {
        // createTempFile gives a unique name in the working directory. Deleting the file at once
        // means it exists afterwards only if the run wrote it.
        def out = File.createTempFile('out', '.csv', new File('.'))
        out.delete()
        run('-c', ldapConfig(changes), '-o', out.path)
        out.exists() ? out.readLines() : null
    }

    @Test
    void simpleBindWritesOneSortedRowPerEmailOverPages() {
        assert generate([:]) == EXPECTED
        // The example config sets pagingSize to 2, so this message shows the results were read
        // page by page.
        assert log.toString().contains('Matched 2 entries so far')
    }

    @Test
    void anonymousBindReadsTheDirectory() {
        // The anonymous type binds with a DN and no password. LdapStandIn turns that into an
        // anonymous bind, and the same rows come back.
        assert generate(["type = 'simple'": "type = 'anonymous'"]) == EXPECTED
    }

    @Test
    void storedPasswordIsUsedToBind() {
        capture('secret\n') { ImportRunner.main('-p') }
        // With the config password emptied, the bind can only succeed with the value stored by -p.
        assert generate(["simplePassword = 'secret'": "simplePassword = ''"]) == EXPECTED
    }

    @Test
    void wrongPasswordEndsInAuthenticationFailureWithoutFile() {
        assert generate(["simplePassword = 'secret'": "simplePassword = 'wrong'"]) == null
        assert log.toString().contains('Failed to authenticate with ldap properly')
    }

    @Test
    void failedSearchEndsTheRunWithoutUpload() {
        new File('stale.csv').text = 'stale'
        // An invalid base DN makes the search fail. Even with -u given and an output file present,
        // the run must stop before the upload step.
        run('-c', ldapConfig(["baseDn = 'ou=people,dc=example,dc=com'": "baseDn = 'people'"]), '-o', 'stale.csv', '-u')
        assert log.toString().contains('There was a problem finding the requested users')
        assert !log.toString().contains('Preparing to upload')
    }

    @Test
    void baseFilterAndMappingFilterSelectAloneAndCombined() {
        // noMappingFilters strips each mapping's filter and keeps its tags, so every user matched
        // by baseFilter gets both tag lists. staffOnly narrows baseFilter, and noBaseFilter
        // empties it.
        def noMappingFilters = ["filter: '(departmentNumber=IT)', ": '', "filter: '(departmentNumber=Sales)', ": '']
        def staffOnly = ["baseFilter = '(objectClass=inetOrgPerson)'": "baseFilter = '(employeeType=staff)'"]
        def noBaseFilter = ["baseFilter = '(objectClass=inetOrgPerson)'": "baseFilter = ''"]
        def emailsAndTags = { Map changes ->
            CSVFormat.RFC4180.withFirstRecordAsHeader().parse(new StringReader(generate(changes).join('\n'))).collect {
                "${it.get('email')}: ${it.get('tags')}" as String
            }
        }

        // Without mapping filters, each staff user gets all tags. With an empty baseFilter, the
        // mapping filters alone still find Eve. The staff filter does not match Eve, so staffOnly
        // drops her.
        assert emailsAndTags(staffOnly + noMappingFilters) ==
                ['ada@example.com: it staff sales', 'bob.brown@example.com: it staff sales', 'dee@example.com: it staff sales']
        assert emailsAndTags(noBaseFilter) ==
                ['ada@example.com: it staff', 'bob.brown@example.com: it staff sales', 'dee@example.com: sales', 'eve@example.com: it staff']
        assert emailsAndTags(staffOnly) ==
                ['ada@example.com: it staff', 'bob.brown@example.com: it staff sales', 'dee@example.com: sales']
    }
}
