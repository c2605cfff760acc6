// 대역(stand-in): 스토어 사이트 store.example. 폴더의 파일을 127.0.0.1:443 에서 HTTPS 로 내줘요.
// 그 주소와 인증서는 JVM 설정(pom.xml 의 argLine)이 맡아요.
package com.ixvatia.shop

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.SSLContext

object StoreSite {

    @Volatile private var root = File(".")

    private val server by lazy {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/") { exchange ->
                val file = File(root, exchange.requestURI.path)
                if (file.isFile) {
                    exchange.sendResponseHeaders(200, file.length())
                    exchange.responseBody.use { it.write(file.readBytes()) }
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            start()
        }
    }

    /** 없는 파일은 404 */
    fun serve(folder: File) {
        root = folder
        server
    }
}
