#!/usr/bin/env python3
"""EvtaLio stand-ins for the outside servers (started by stubs/start, stopped by stubs/stop).

  server.py main   HTTPS on 127.0.0.1:443, dispatching on the Host header (names in stubs/hosts):
                   OSM (lib/geo.py), web search/Places/Firecrawl (lib/web.py), AI (lib/ai.py),
                   Resend (lib/mail.py), updates.example, the lead server leads.example
                   (lib/leads.py) and DNS-over-HTTPS on https://127.0.0.1/dns-query and /resolve
                   (replaces 1.1.1.1 / 8.8.8.8 for core/http/ResilientDns.kt, answering from
                   stubs/hosts); SMTP on 127.0.0.1:2525 and :587 (STARTTLS), :2465 and :465 (implicit TLS).
  server.py sites  The businesses' websites on the netns test host 198.51.100.2, ports 80 and 443.

Python 3.11 standard library only; data in stubs/data/, certificates and state in stubs/run/."""
import io
import json
import os
import ssl
import sys
import threading
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from lib import ai, geo, leads, mail, web
from lib.common import RUN, STUBS, data

ROUTES = {
    "nominatim.openstreetmap.org": "nominatim", "photon.komoot.io": "photon",
    "overpass-api.de": "overpass", "overpass.kumi.systems": "overpass", "maps.mail.ru": "overpass",
    "api.search.brave.com": "brave", "google.serper.dev": "serper", "api.tavily.com": "tavily",
    "api.firecrawl.dev": "firecrawl", "places.googleapis.com": "places",
    "generativelanguage.googleapis.com": "ai", "api.openai.com": "ai", "api.anthropic.com": "ai", "ai.example": "ai",
    "api.resend.com": "resend", "updates.example": "updates", "www.updates.example": "updates",
    "leads.example": "leads", "127.0.0.1": "doh", "localhost": "doh",
}


def hosts_table():
    """name -> addresses, read from stubs/hosts."""
    table = {}
    with open(os.path.join(STUBS, "hosts"), encoding="utf-8") as f:
        for line in f:
            parts = line.split("#", 1)[0].split()
            for name in parts[1:]:
                table.setdefault(name.lower(), []).append(parts[0])
    return table


def doh(params):
    """Cloudflare/Google JSON DoH answer for ?name=&type= (A = 1, AAAA = 28) from stubs/hosts."""
    name = params.get("name", "").rstrip(".").lower()
    rtype = {"A": 1, "AAAA": 28, "1": 1, "28": 28}.get(params.get("type", "A").upper(), 1)
    addrs = [a for a in hosts_table().get(name, []) if (":" in a) == (rtype == 28)]
    known = name in hosts_table()
    out = {"Status": 0 if known else 3, "TC": False, "RD": True, "RA": True, "AD": False, "CD": False,
           "Question": [{"name": name + ".", "type": rtype}]}
    if addrs:
        out["Answer"] = [{"name": name + ".", "type": rtype, "TTL": 300, "data": a} for a in addrs]
    return 200, "application/dns-json", out


def apk_bytes(u):
    """The APK named by the manifest: a zip carrying the version from data/updates.json."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr(zipfile.ZipInfo("META-INF/MANIFEST.MF", (2024, 1, 1, 0, 0, 0)), "Manifest-Version: 1.0\r\n\r\n")
        z.writestr(zipfile.ZipInfo("assets/version.json", (2024, 1, 1, 0, 0, 0)),
                   json.dumps({"versionCode": u["versionCode"], "versionName": u["versionName"]}))
    return buf.getvalue()


def updates(path):
    u = data("updates.json")
    if path == "/downloads/evtalio-version.json":
        return 200, "application/json", {"versionCode": u["versionCode"], "versionName": u["versionName"],
                                         "apkUrl": "https://updates.example/downloads/" + u["apk"], "minSdk": u["minSdk"]}
    if path == "/downloads/" + u["apk"]:
        return 200, "application/vnd.android.package-archive", apk_bytes(u)
    return 404, "text/plain", "not found"


def bearer(h):
    a = h.get("Authorization", "")
    return a[7:].strip() if a.startswith("Bearer ") else ""


def dispatch(method, host, target, h, raw):
    """(status, content type, payload) for one request to the 127.0.0.1:443 server."""
    url = urlsplit(target)
    path, params = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
    svc = ROUTES.get(host)
    body = {}
    if raw and raw.lstrip()[:1] in (b"{", b"["):
        try:
            body = json.loads(raw)
        except ValueError:
            return 400, "application/json", {"error": "body is not JSON"}
    if svc == "nominatim" and path == "/search":
        return 200, "application/json", geo.nominatim_search(params.get("q", ""), params.get("countrycodes"),
                                                              params.get("limit", 10), params.get("addressdetails") == "1")
    if svc == "photon" and path == "/api":
        return 200, "application/json", geo.photon(params.get("q", ""), params.get("limit", 15))
    if svc == "overpass" and path.endswith("/api/interpreter"):
        form = {k: v[0] for k, v in parse_qs(raw.decode()).items()} if method == "POST" else params
        try:
            return 200, "application/json", geo.overpass(form.get("data", ""))
        except (geo.QlError, ValueError) as e:
            return 400, "text/html", "<p><strong>Error</strong>: %s</p>" % e
    if svc == "brave" and path == "/res/v1/web/search":
        return web.brave(h.get("X-Subscription-Token"), params)
    if svc == "serper" and path == "/search" and method == "POST":
        return web.serper(h.get("X-API-KEY"), body)
    if svc == "tavily" and path == "/search" and method == "POST":
        return web.tavily(bearer(h) or body.get("api_key"), body)
    if svc == "firecrawl" and path == "/v2/scrape" and method == "POST":
        return web.firecrawl(bearer(h), body)
    if svc == "places" and path == "/v1/places:searchText" and method == "POST":
        return web.places(h.get("X-Goog-Api-Key"), h.get("X-Goog-FieldMask"), body)
    if svc == "ai" and method == "POST":
        if ":generateContent" in path:
            return ai.gemini(path, params.get("key") or h.get("x-goog-api-key"), body)
        if path.endswith("/chat/completions"):
            return ai.openai(bearer(h), body)
        if path.endswith("/v1/messages"):
            return ai.anthropic(h.get("x-api-key"), body)
        if host == "ai.example":
            return ai.custom(bearer(h), body)
    if svc == "resend" and path == "/emails" and method == "POST":
        return mail.resend(bearer(h), body)
    if svc == "updates" and method == "GET":
        return updates(path)
    if svc == "leads" and path.startswith("/api/"):
        return leads.handle(method, target, h, body)
    if svc == "doh" and path in ("/dns-query", "/resolve") and method == "GET":
        return doh(params)
    return 404, "application/json", {"error": "not found: %s %s%s" % (method, host, path)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "EvtaLioStub/1.0"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host", "-") if self.headers else "-", fmt % args))

    def handle_any(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = (self.headers.get("Host") or "").lower()
        host = host.rsplit(":", 1)[0] if host.count(":") == 1 else host
        try:
            if self.server.sites:
                code, ctype, payload = web.site_page(host, urlsplit(self.path).path)
            else:
                r = dispatch(self.command, host, self.path, self.headers, raw)
                code, ctype, payload = r if len(r) == 3 else (r[0], "application/json", r[1])
        except Exception as e:  # a stand-in fault is a 500, as a real server's would be
            code, ctype, payload = 500, "application/json", {"error": "%s: %s" % (type(e).__name__, e)}
        if isinstance(payload, (dict, list)):
            payload = json.dumps(payload, ensure_ascii=False)
        if isinstance(payload, str):
            payload = payload.encode("utf-8")
            ctype += "; charset=utf-8" if ctype.startswith(("text/", "application/json")) else ""
        self.send_response(code)
        if code == 301:
            self.send_header("Location", web.moved_to(host, self.path))
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = handle_any


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True
    request_queue_size = 64

    def __init__(self, addr, tls, sites=False):
        self.sites, self.tls = sites, tls
        super().__init__(addr, Handler)

    def finish_request(self, request, client_address):
        """Runs in the request's own thread, so a slow TLS handshake holds up no other client."""
        if self.tls:
            try:
                request = self.tls.wrap_socket(request, server_side=True)
            except (ssl.SSLError, OSError):
                return
        try:
            super().finish_request(request, client_address)
        finally:
            request.close()


def tls_context():
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "server.pem"), os.path.join(RUN, "server.key"))
    return ctx


def main(mode):
    ctx = tls_context()
    if mode == "sites":
        ip = os.environ.get("SITES_IP", "198.51.100.2")
        servers = [Server((ip, 80), None, True), Server((ip, 443), ctx, True)]
    else:
        servers = [Server(("127.0.0.1", 443), ctx)] + [mail.SmtpServer(("127.0.0.1", port), ctx, port in (465, 2465))
                                                      for port in (2525, 587, 2465, 465)]
    for s in servers:
        threading.Thread(target=s.serve_forever, daemon=True).start()
    threading.Event().wait()


if __name__ == "__main__":
    main(sys.argv[1] if len(sys.argv) > 1 else "main")
