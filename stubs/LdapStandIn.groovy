/*
 * Stand-in for the LDAP directory, for runs and tests on this machine only. It starts the
 * in-memory directory server of the UnboundID LDAP SDK on localhost, loads an LDIF file and serves
 * it until stopped; that server does the binds, searches and paging.
 * Start: java -cp "target/lib/*" groovy.ui.GroovyMain stubs/LdapStandIn.groovy [port] [ldif file]
 */
import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor
import com.unboundid.ldap.sdk.SimpleBindRequest

class LdapStandIn {
    static InMemoryDirectoryServer start(int port, String ldifFile) {
        def config = new InMemoryDirectoryServerConfig('dc=example,dc=com')
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig('default', InetAddress.getByName('localhost'), port, null))
        // Like a directory that allows unauthenticated binds (a DN with no password), which the
        // anonymous type sends, it treats them as anonymous binds.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) {
                if (!request.request.password?.value) {
                    request.request = new SimpleBindRequest()
                }
            }
        })
        def server = new InMemoryDirectoryServer(config)
        server.importFromLDIF(true, ldifFile)
        server.startListening()
        server
    }

    static void main(String... args) {
        def server = start(args ? args[0] as int : 10389, args.length > 1 ? args[1] : 'stubs/people.ldif')
        println("LDAP stand-in listening on localhost:${server.listenPort}")
    }
}
