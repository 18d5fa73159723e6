// Example settings for the loader; copy and edit. As written it points at the stand-ins in stubs/.
config {
    connection {
        host = 'localhost'
        port = 10389
        useSSL = false
        connectTimeout = 30000
    }

    // One of simple, anonymous, cram, digest or kerberos; the block of that name below is used.
    type = 'simple'
    simple {
        simpleConnectDn = 'cn=loader,dc=example,dc=com'
        // Leave empty when the password is stored with ./loader.sh -p
        simplePassword = 'secret'
    }
    anonymous {
        anonymousConnectDn = 'cn=loader,dc=example,dc=com'
    }
    cram {
        cramSASLRealm = 'example.com'
        cramUsername = 'loader'
        cramPassword = 'secret'
    }
    digest {
        digestSASLRealm = 'example.com'
        digestUsername = 'loader'
        digestPassword = 'secret'
    }
    kerberos {
        kerberosKdcHost = 'localhost'
        kerberosKdcPort = 88
        kerberosRealmName = 'EXAMPLE.COM'
        kerberosUsername = 'loader'
        kerberosPassword = 'secret'
    }
    isEDirectory = false

    userMapping {
        baseDn = 'ou=people,dc=example,dc=com'
        subtree = true
        baseFilter = '(objectClass=inetOrgPerson)'
        userNameFormat = '{givenName} {sn}'
        emailAttribute = 'mail'
        emailAttributes = ['mail']
        disableNewEmails = false
        mobileAttributes = ['mobile']
        disableNewSMS = false
        phoneCallAttributes = ['telephoneNumber', 'homePhone']
        disableNewPhoneCalls = true
        pagingSize = 2
    }

    // Each entry is searched with its filter (joined with baseFilter) and gives its tags to the users found.
    extendedUserMapping = [
            [filter: '(departmentNumber=IT)', tags: ['it', 'staff']],
            [filter: '(departmentNumber=Sales)', tags: ['sales']]
    ]

    api {
        url = 'http://localhost:8080'
        loadDefinitionId = '42'
        // Leave empty when the token is stored with ./loader.sh -t
        token = 'stand-in-token'
    }
}
