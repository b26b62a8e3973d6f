"""Mail stand-ins: an SMTP server (127.0.0.1:2525 and :587 plain with STARTTLS, :2465 and :465
implicit TLS, as SmtpConfig picks SSL for port 465; AUTH PLAIN/LOGIN against data/smtp-users.json)
and Resend's POST /emails (api.resend.com, Bearer key from data/keys.json). Replaces the user's SMTP host and Resend. Every accepted
message is stored as a file under run/mail/. Recipient domains: fail.example -> permanent
refusal (SMTP 550 / Resend 422), busy.example -> temporary refusal (SMTP 451 / Resend 429)."""
import base64
import os
import re
import socketserver
import threading
import time
import uuid

from .common import RUN, data, key_ok

MAIL = os.path.join(RUN, "mail")
_n = [0]
_lock = threading.Lock()


def store(kind, text):
    os.makedirs(MAIL, exist_ok=True)
    with _lock:
        _n[0] += 1
        name = "%d-%s-%03d.eml" % (int(time.time() * 1000), kind, _n[0])
    with open(os.path.join(MAIL, name), "w", encoding="utf-8", newline="") as f:
        f.write(text)
    return name


def refusal(address):
    """(permanent?, text) for a recipient the test domains refuse, else None."""
    dom = address.rsplit("@", 1)[-1].lower().strip("> ")
    if dom == "fail.example":
        return True, "Recipient address rejected: mailbox unavailable"
    if dom == "busy.example":
        return False, "Recipient mailbox busy, try again later"
    return None


def _addr(arg):
    """The address of 'FROM:<a@b> SIZE=1' / 'TO:<a@b>'."""
    m = re.search(r"<([^>]*)>", arg)
    return m.group(1) if m else arg.split(":", 1)[-1].split()[0] if ":" in arg else ""


class SmtpHandler(socketserver.StreamRequestHandler):
    timeout = 60

    def send(self, line):
        self.wfile.write((line + "\r\n").encode())
        self.wfile.flush()

    def rebind(self, sock):
        self.connection = sock
        self.rfile = sock.makefile("rb")
        self.wfile = sock.makefile("wb")

    def readline(self):
        raw = self.rfile.readline(65536)
        if not raw:
            raise EOFError
        return raw.decode("utf-8", "replace").rstrip("\r\n")

    def handle(self):
        ctx, implicit = self.server.tls, self.server.implicit
        tls = implicit
        user, sender, rcpts = None, None, []
        try:
            if implicit:
                self.rebind(ctx.wrap_socket(self.connection, server_side=True))
            self.send("220 smtp.example ESMTP EvtaLio stand-in")
            while True:
                line = self.readline()
                cmd = line.split(" ", 1)[0].upper()
                arg = line[len(cmd):].strip()
                if cmd in ("EHLO", "HELO"):
                    caps = ["smtp.example greets " + arg, "SIZE 10485760", "8BITMIME", "AUTH PLAIN LOGIN"]
                    if not tls:
                        caps.append("STARTTLS")
                    for c in caps[:-1]:
                        self.send("250-" + c)
                    self.send("250 " + caps[-1])
                elif cmd == "STARTTLS" and not tls:
                    self.send("220 2.0.0 Ready to start TLS")
                    self.rebind(ctx.wrap_socket(self.connection, server_side=True))
                    tls, user, sender, rcpts = True, None, None, []
                elif cmd == "AUTH":
                    user = self.auth(arg)
                elif cmd == "MAIL":
                    if user is None:
                        self.send("530 5.7.0 Authentication required")
                    else:
                        sender, rcpts = _addr(arg), []
                        self.send("250 2.1.0 Sender OK")
                elif cmd == "RCPT":
                    to = _addr(arg)
                    bad = refusal(to)
                    if sender is None:
                        self.send("503 5.5.1 MAIL first")
                    elif bad:
                        self.send(("550 5.1.1 " if bad[0] else "451 4.2.1 ") + bad[1])
                    else:
                        rcpts.append(to)
                        self.send("250 2.1.5 Recipient OK")
                elif cmd == "DATA":
                    if not rcpts:
                        self.send("503 5.5.1 RCPT first")
                        continue
                    self.send("354 End data with <CR><LF>.<CR><LF>")
                    lines = []
                    while True:
                        l = self.readline()
                        if l == ".":
                            break
                        lines.append(l[1:] if l.startswith(".") else l)
                    head = "X-Envelope-From: %s\r\nX-Envelope-To: %s\r\nX-Auth-User: %s\r\n" % (sender, ", ".join(rcpts), user)
                    name = store("smtp", head + "\r\n".join(lines) + "\r\n")
                    self.send("250 2.0.0 Ok: queued as " + name)
                    sender, rcpts = None, []
                elif cmd == "RSET":
                    sender, rcpts = None, []
                    self.send("250 2.0.0 Ok")
                elif cmd == "NOOP":
                    self.send("250 2.0.0 Ok")
                elif cmd == "QUIT":
                    self.send("221 2.0.0 Bye")
                    return
                else:
                    self.send("502 5.5.2 Command not recognized")
        except (EOFError, OSError):
            return

    def auth(self, arg):
        users = data("smtp-users.json")
        parts = arg.split()
        mech = parts[0].upper() if parts else ""
        try:
            if mech == "PLAIN":
                if len(parts) > 1:
                    blob = parts[1]
                else:
                    self.send("334 ")
                    blob = self.readline()
                _, name, pw = base64.b64decode(blob).decode().split("\0", 2)
            elif mech == "LOGIN":
                self.send("334 VXNlcm5hbWU6")
                name = base64.b64decode(self.readline()).decode()
                self.send("334 UGFzc3dvcmQ6")
                pw = base64.b64decode(self.readline()).decode()
            else:
                self.send("504 5.5.4 Unrecognized authentication type")
                return None
        except (ValueError, UnicodeDecodeError):
            self.send("501 5.5.2 Cannot decode response")
            return None
        if users.get(name) == pw:
            self.send("235 2.7.0 Authentication successful")
            return name
        self.send("535 5.7.8 Authentication credentials invalid")
        return None


class SmtpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    request_queue_size = 64
    daemon_threads = True

    def __init__(self, addr, tls, implicit):
        self.tls, self.implicit = tls, implicit
        super().__init__(addr, SmtpHandler)


def resend(key, body):
    if not key:
        return 401, {"statusCode": 401, "name": "missing_api_key", "message": "Missing API key in the authorization header."}
    if not key_ok("resend", key):
        return 403, {"statusCode": 403, "name": "invalid_api_key", "message": "API key is invalid"}
    to = body.get("to")
    to = [to] if isinstance(to, str) else (to or [])
    if not body.get("from") or not to or not body.get("subject"):
        return 422, {"statusCode": 422, "name": "validation_error", "message": "from, to and subject are required"}
    for t in to:
        bad = refusal(t)
        if bad:
            return (422, {"statusCode": 422, "name": "validation_error", "message": bad[1]}) if bad[0] else \
                (429, {"statusCode": 429, "name": "rate_limit_exceeded", "message": bad[1]})
    mid = str(uuid.uuid4())
    head = "X-Resend-Id: %s\r\nFrom: %s\r\nTo: %s\r\nSubject: %s\r\n" % (mid, body["from"], ", ".join(to), body["subject"])
    if body.get("reply_to"):
        head += "Reply-To: %s\r\n" % body["reply_to"]
    for k, v in (body.get("headers") or {}).items():
        head += "%s: %s\r\n" % (k, v)
    kind = "text/html" if body.get("html") and not body.get("text") else "text/plain"
    store("resend", head + "Content-Type: %s; charset=UTF-8\r\n\r\n%s" % (kind, body.get("text") or body.get("html") or ""))
    return 200, {"id": mid}
