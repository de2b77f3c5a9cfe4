#!/usr/bin/env python3
"""Stand-in for the VPN gateway the app talks to (not the real server).

HTTPS on 127.0.0.1 (port 10442 unless told otherwise) with a certificate made at start by
openssl, which is also served as the CA. Accounts come from gateway.json beside this file.

  POST /e/vpn/VPNUser.getCurrentClientInfo.json  form login_data={"username","password"}:
       {"code":0,"data":{"ovpn","ca","resources"}} or {"code":1,"message":"Authentication failed."}
  POST /e/vpn/VPNUser.getCertificate.json?username="u"&password="p"  (R.string.url_user):
       {"code":0,"data":{"certificate"}} or the same refusal
  TLS tunnel port (10443 unless told otherwise): OpenVPN sends one JSON line with the
       credentials and gets the account's PUSH_REPLY line, or AUTH_FAILED.

Run: python3 stubs/gateway.py [--port 10442] [--tunnel-port 10443] [--settings FILE]
"""
import argparse
import json
import os
import socket
import socketserver
import ssl
import subprocess
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "127.0.0.1"
PHONE_CACHE = "/data/data/com.neusoft.neusoftclient/cache"


def make_certificate(folder):
    cert, key = os.path.join(folder, "cert.pem"), os.path.join(folder, "key.pem")
    names = "IP:" + HOST
    try:
        # The name this machine gives the address too: the app's HTTP client may check that one.
        names += ",DNS:" + socket.gethostbyaddr(HOST)[0]
    except OSError:
        pass
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "365",
                    "-keyout", key, "-out", cert, "-subj", "/C=CN/O=VPN Gateway/CN=" + HOST,
                    "-addext", "subjectAltName=" + names],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


def client_config(tunnel_port):
    return "\n".join([
        "client", "dev tun", "proto tcp", "remote %s %d" % (HOST, tunnel_port), "nobind",
        "ca %s/ca.crt" % PHONE_CACHE, "auth-user-pass",
        "management %s/mgmtsocket unix" % PHONE_CACHE, "management-client", "management-hold",
        "management-query-passwords", "verb 3", ""])


def push_reply(account):
    options = ["route %s" % route for route in account["routes"]]
    options += ["dhcp-option DNS %s" % dns for dns in account["dns"]]
    options += ["ping 10", "ping-restart 120",
                "ifconfig %s %s" % (account["address"], account["netmask"])]
    return "PUSH_REPLY," + ",".join(options)


class Gateway:
    def __init__(self, settings, cert, tunnel_port):
        with open(settings) as f:
            self.accounts = json.load(f)["accounts"]
        with open(cert) as f:
            self.certificate = f.read()
        self.tunnel_port = tunnel_port

    def account(self, username, password):
        for account in self.accounts:
            if account["username"] == username and account["password"] == password:
                return account
        return None


REFUSED = {"code": 1, "message": "Authentication failed."}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        gateway = self.server.gateway
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode())
        if url.path == "/e/vpn/VPNUser.getCurrentClientInfo.json":
            login = json.loads(form.get("login_data", ["{}"])[0])
            account = gateway.account(login.get("username"), login.get("password"))
            reply = REFUSED if account is None else {"code": 0, "data": {
                "ovpn": client_config(gateway.tunnel_port), "ca": gateway.certificate,
                "resources": account["resources"]}}
        elif url.path == "/e/vpn/VPNUser.getCertificate.json":
            query = parse_qs(url.query)
            # Each value comes as a JSON string, between double quotes.
            username = json.loads(query.get("username", ['""'])[0])
            password = json.loads(query.get("password", ['""'])[0])
            account = gateway.account(username, password)
            reply = REFUSED if account is None else {
                "code": 0, "data": {"certificate": gateway.certificate}}
        else:
            self.send_error(404)
            return
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write("gateway: %s\n" % (fmt % args))


class Tunnel(socketserver.StreamRequestHandler):
    def handle(self):
        line = self.rfile.readline()
        if not line:
            return
        login = json.loads(line)
        account = self.server.gateway.account(login.get("username"), login.get("password"))
        self.wfile.write(((push_reply(account) if account else "AUTH_FAILED") + "\n").encode())
        self.wfile.flush()
        # The tunnel stays up until OpenVPN leaves.
        while self.rfile.readline():
            pass


class TunnelServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="VPN gateway stand-in")
    parser.add_argument("--port", type=int, default=10442)
    parser.add_argument("--tunnel-port", type=int, default=10443)
    parser.add_argument("--settings", default=os.path.join(here, "gateway.json"))
    args = parser.parse_args()

    cert, key = make_certificate(tempfile.mkdtemp(prefix="gateway-"))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    gateway = Gateway(args.settings, cert, args.tunnel_port)

    ThreadingHTTPServer.allow_reuse_address = True
    https = ThreadingHTTPServer((HOST, args.port), Handler)
    https.socket = context.wrap_socket(https.socket, server_side=True)
    https.gateway = gateway
    tunnel = TunnelServer((HOST, args.tunnel_port), Tunnel)
    tunnel.socket = context.wrap_socket(tunnel.socket, server_side=True)
    tunnel.gateway = gateway
    threading.Thread(target=tunnel.serve_forever, daemon=True).start()
    print("gateway listening on https://%s:%d, tunnel port %d" % (HOST, args.port, args.tunnel_port),
          flush=True)
    try:
        https.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
