/*
 * Stand-in for the upload REST API, for runs and tests on this machine only, on the JDK's own
 * HTTP server. A POST to /api/v1/load-definitions/<id>/load-requests with the accepted bearer
 * token has the content of its multipart "data" part saved as <folder>/<id>-<n>.csv and is
 * answered {"id": n}, n counting up from 1. A wrong or missing token gets 401, another path 404.
 * Start: java -cp "target/lib/*" groovy.ui.GroovyMain stubs/UploadApiStandIn.groovy [port] [token] [folder]
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.util.concurrent.atomic.AtomicInteger

class UploadApiStandIn {
    static HttpServer start(int port, String token, File folder) {
        def ids = new AtomicInteger()
        def server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
        server.createContext('/') { HttpExchange exchange ->
            def status = 404
            def body = ''
            def path = exchange.requestURI.path =~ '^/api/v1/load-definitions/([^/]+)/load-requests$'
            if (exchange.requestMethod == 'POST' && path.matches()) {
                status = 401
                if (exchange.requestHeaders.getFirst('Authorization') == "Bearer $token".toString()) {
                    def id = ids.incrementAndGet()
                    folder.mkdirs()
                    new File(folder, "${path.group(1)}-${id}.csv").bytes = dataPart(exchange)
                    status = 200
                    body = "{\"id\": $id}"
                }
            }
            byte[] bytes = body.getBytes('UTF-8')
            exchange.responseHeaders.add('Content-Type', 'application/json')
            exchange.sendResponseHeaders(status, bytes.length ?: -1)
            exchange.responseBody.withStream { it.write(bytes) }
        }
        server.start()
        server
    }

    // The body is read as ISO-8859-1 so that the part's bytes come back unchanged.
    static byte[] dataPart(HttpExchange exchange) {
        def boundary = '--' + (exchange.requestHeaders.getFirst('Content-Type') =~ /boundary="?([^";]+)/)[0][1]
        def part = exchange.requestBody.getText('ISO-8859-1').split(java.util.regex.Pattern.quote(boundary)).find {
            it =~ /(?i)content-disposition:[^\r\n]*name="data"/
        }
        def content = part.substring(part.indexOf('\r\n\r\n') + 4)
        content.substring(0, content.length() - 2).getBytes('ISO-8859-1')
    }

    static void main(String... args) {
        def server = start(args ? args[0] as int : 8080, args.length > 1 ? args[1] : 'stand-in-token',
                new File(args.length > 2 ? args[2] : 'uploads'))
        println("Upload API stand-in listening on localhost:${server.address.port}")
    }
}
