#!/usr/bin/env python3
"""Stand-in for the app's API server (BuildConfig.API_SERVER_1, https://api.example) and the IP
service (https://api.myip.com/), on 127.0.0.1: python3 stubs/api_server.py PORT [URL ...].
Plain HTTP is answered directly; a CONNECT (the JVM's https proxy) is answered over TLS with a
certificate for both hosts, made at start, whose trust store is target/stub/truststore.p12."""
import http.cookies, http.server, json, os, secrets, ssl, subprocess, sys

PORT = int(sys.argv[1])
DIR = 'target/stub'
os.makedirs(DIR, exist_ok=True)
KEY, CERT, STORE = DIR + '/key.pem', DIR + '/cert.pem', DIR + '/truststore.p12'
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '1', '-subj', '/CN=api.example',
                '-addext', 'subjectAltName=DNS:api.example,DNS:api.myip.com', '-keyout', KEY, '-out', CERT],
               check=True, capture_output=True)
if os.path.exists(STORE):
    os.remove(STORE)
subprocess.run(['keytool', '-importcert', '-noprompt', '-file', CERT, '-keystore', STORE, '-storetype', 'PKCS12',
                '-storepass', 'changeit'], check=True, capture_output=True)
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(CERT, KEY)
sessions = set()


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_CONNECT(self):
        self.send_response(200)
        self.end_headers()
        self.wfile.flush()
        self.connection = TLS.wrap_socket(self.connection, server_side=True)
        self.rfile, self.wfile = self.connection.makefile('rb'), self.connection.makefile('wb')

    def do_GET(self):
        data = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        cookie = http.cookies.SimpleCookie(self.headers.get('Cookie', '')).get('session')
        reply, code, issued = None, 200, None
        if self.headers.get('Host', '').startswith('api.myip.com'):
            reply = {'ip': self.client_address[0]}
        elif self.path == '/app/api/getAppVersion':
            asked = json.loads(data or '{}')
            reply = {'status': '400'}
            if all(k in asked for k in ('webSiteType', 'marketingGroup', 'deviceType')):
                issued = secrets.token_hex(8)
                sessions.add(issued)
                reply = {'status': '200', 'domains': ['http://localhost:%d' % PORT] + sys.argv[2:],
                         'ips': ['http://127.0.0.1:%d' % PORT]}
        elif self.path == '/app/api/keepSession':
            reply = {'status': '200' if cookie and cookie.value in sessions else '401'}
        elif self.command != 'GET':
            code = 404
        body = json.dumps(reply).encode() if reply else b''
        self.send_response(code)
        if issued:
            self.send_header('Set-Cookie', 'session=%s; Path=/' % issued)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET


http.server.ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
