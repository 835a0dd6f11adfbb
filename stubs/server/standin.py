# Stand-in servers for the hosts the app names (chat XMPP on 5222, Graph API and media host on 80, report host on 443), Python 3 standard library only.
"""One process, three listeners, all on 127.0.0.1, driven by users.json beside this file.

  5222  XMPP for chat.facebook.com: SASL X-FACEBOOK-PLATFORM, bind, session, roster,
        presence and message routing (chat states too), vCard with avatar, the
        own-message IQ (http://www.facebook.com/xmpp/messages), every conversation kept.
  80    HTTP, told apart by the Host header: graph.facebook.com (me, me/friendlists,
        <list>/members, me/inbox, fql, <id>/picture, me/feed, oauth/access_token);
        any other host is the media server (multipart upload, GET /o /t /s /f + id).
  443   HTTPS for the report host (certificate report-cert.pem / report-key.pem).

Start: python3 stubs/server/standin.py   (prints one "ready" line, runs until killed)
Ports: STANDIN_XMPP_PORT, STANDIN_HTTP_PORT, STANDIN_HTTPS_PORT override 5222/80/443.
"""
import base64
import hashlib
import json
import os
import re
import secrets
import socketserver
import ssl
import struct
import sys
import threading
import time
import zlib
import xml.etree.ElementTree as ET
from xml.parsers import expat
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DOMAIN = "chat.facebook.com"
GRAPH_HOST = "graph.facebook.com"
NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl"
NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas"
NS_CHATSTATES = "http://jabber.org/protocol/chatstates"
NS_OWN = "http://www.facebook.com/xmpp/messages"
SASL_METHOD = "auth.xmpp_login"

with open(os.path.join(HERE, "users.json"), encoding="utf-8") as f:
    DATA = json.load(f)
USERS = {u["id"]: u for u in DATA["users"]}
BY_TOKEN = {u["access_token"]: u for u in DATA["users"]}

LOCK = threading.RLock()
SESSIONS = {}      # user id -> [XmppSession] bound to that user
THREADS = {}       # (id, id) sorted -> {"id", "comments": [...], "unread": {id: n}}
FEEDS = {}         # user id -> [post]
MEDIA = {}         # file id -> (kind "i"/"a"/"v", bytes)
COUNTER = [1000]


def next_id():
    with LOCK:
        COUNTER[0] += 1
        return str(COUNTER[0])


def log(*parts):
    print(time.strftime("%H:%M:%S"), *parts, file=sys.stderr, flush=True)


def fb_time(seconds):
    return time.strftime("%Y-%m-%dT%H:%M:%S+0000", time.gmtime(seconds))


def jid_of(user):
    return "-%s@%s" % (user["id"], DOMAIN)


def user_of_jid(jid):
    """'-<id>@chat.facebook.com[/res]' -> user, or None."""
    m = re.match(r"^-(\w+)@" + re.escape(DOMAIN) + r"(/.*)?$", jid or "")
    return USERS.get(m.group(1)) if m else None


def friends_of(user):
    return [USERS[i] for i in user.get("friends", []) if i in USERS]


# ---------------------------------------------------------------- pictures

def png(width, height, rgb):
    """A small avatar: one solid square in the user's colour."""
    rows = [b"\x00" + bytes(rgb) * width] * height

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def picture(user, width=50, height=50):
    colour = user.get("picture", "#3b5998").lstrip("#")
    return png(width, height, tuple(int(colour[i:i + 2], 16) for i in (0, 2, 4)))


AVATARS = {}


def avatar(user):
    """The vCard photo (96 px) and its SHA-1, the hash that presence carries."""
    with LOCK:
        if user["id"] not in AVATARS:
            data = picture(user, 96, 96)
            AVATARS[user["id"]] = (data, hashlib.sha1(data).hexdigest())
        return AVATARS[user["id"]]


# ---------------------------------------------------------------- conversations

def store_message(sender, receiver, text, delivered):
    key = tuple(sorted((sender["id"], receiver["id"])))
    with LOCK:
        thread = THREADS.setdefault(key, {"id": next_id(), "comments": [], "unread": {}})
        thread["comments"].append({"id": "%s_%d" % (thread["id"], len(thread["comments"]) + 1),
                                   "from": sender["id"], "message": text, "time": time.time()})
        thread["unread"][sender["id"]] = 0           # answering reads the thread
        if not delivered:
            thread["unread"][receiver["id"]] = thread["unread"].get(receiver["id"], 0) + 1


def inbox(user, since):
    """Threads of two people the user is in, updated at or after `since` (seconds), newest first."""
    data = []
    with LOCK:
        for key, thread in THREADS.items():
            if user["id"] not in key or thread["comments"][-1]["time"] < since:
                continue
            people = [{"id": USERS[i]["id"], "name": USERS[i]["name"]} for i in key]
            comments = [{"id": c["id"], "from": {"id": c["from"], "name": USERS[c["from"]]["name"]},
                         "message": c["message"], "created_time": fb_time(c["time"])}
                        for c in thread["comments"][-25:]]
            unread = thread["unread"].get(user["id"], 0)
            thread["unread"][user["id"]] = 0         # now seen
            data.append({"id": thread["id"], "to": {"data": people}, "unread": unread,
                         "updated_time": fb_time(thread["comments"][-1]["time"]),
                         "comments": {"data": comments}, "_t": thread["comments"][-1]["time"]})
    data.sort(key=lambda t: -t.pop("_t"))
    return data


# ---------------------------------------------------------------- XMPP

def element(tag, attrs=None, text=None, children=()):
    el = ET.Element(tag, {k: v for k, v in (attrs or {}).items() if v is not None})
    el.text = text
    el.extend(children)
    return el


def xml(el):
    return ET.tostring(el, encoding="unicode")


class XmppSession(socketserver.BaseRequestHandler):
    """One client connection: stream, SASL, bind, then stanzas until the stream or socket closes."""

    def setup(self):
        self.send_lock = threading.Lock()
        self.user = None          # after SASL success
        self.jid = None           # full JID after bind
        self.available = False    # sent its initial presence
        self.show = self.status = None
        self.stamp = 0.0
        self.nonce = None
        self.closed = False
        self.new_parser()

    def new_parser(self):
        self.parser = expat.ParserCreate()
        self.parser.buffer_text = True
        self.parser.StartElementHandler = self.on_start
        self.parser.EndElementHandler = self.on_end
        self.parser.CharacterDataHandler = self.on_text
        self.depth, self.stack, self.restart = 0, [], False

    def send(self, data):
        if not isinstance(data, str):
            data = xml(data)
        try:
            with self.send_lock:
                self.request.sendall(data.encode("utf-8"))
        except OSError:
            pass

    def handle(self):
        try:
            while not self.closed:
                data = self.request.recv(65536)
                if not data:
                    break
                self.parser.Parse(data, False)
                if self.restart:          # after SASL success the client opens a new stream
                    self.new_parser()
        except (OSError, expat.ExpatError) as e:
            log("xmpp", self.jid or self.client_address, "closed:", e)
        finally:
            self.finish_session()

    def finish_session(self):
        if self.jid:
            with LOCK:
                if self in SESSIONS.get(self.user["id"], []):
                    SESSIONS[self.user["id"]].remove(self)
            if self.available:
                self.available = False
                broadcast_presence(self.user)
            log("xmpp", self.jid, "signed out")
            self.jid = None
        self.send("</stream:stream>")
        self.closed = True

    # expat callbacks
    def on_start(self, name, attrs):
        if self.depth == 0:
            self.open_stream(name, attrs)
        else:
            el = ET.Element(name, attrs)
            if self.stack:
                self.stack[-1].append(el)
            self.stack.append(el)
        self.depth += 1

    def on_end(self, name):
        self.depth -= 1
        if self.depth == 0:
            self.closed = True
            return
        el = self.stack.pop()
        if self.depth == 1:
            try:
                self.stanza(el)
            except Exception as e:           # a bad stanza should not take the server down
                log("xmpp", "error handling", xml(el), repr(e))

    def on_text(self, data):
        if self.stack:
            el = self.stack[-1]
            if len(el):
                el[-1].tail = (el[-1].tail or "") + data
            else:
                el.text = (el.text or "") + data

    def open_stream(self, name, attrs):
        self.send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" "
                  "xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"%s\" from=\"%s\" version=\"1.0\">"
                  % (secrets.token_hex(8), DOMAIN))
        if name != "stream:stream" or attrs.get("to", DOMAIN) != DOMAIN:
            self.send("<stream:error><host-unknown xmlns=\"urn:ietf:params:xml:ns:xmpp-streams\"/></stream:error>")
            self.closed = True
        elif self.user is None:
            self.send("<stream:features><mechanisms xmlns=\"%s\"><mechanism>X-FACEBOOK-PLATFORM</mechanism>"
                      "</mechanisms></stream:features>" % NS_SASL)
        else:
            self.send("<stream:features><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>"
                      "<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/></stream:features>")

    # stanzas
    def stanza(self, el):
        tag = el.tag
        if tag in ("auth", "response", "abort") and self.user is None:
            self.sasl(el)
        elif tag == "iq":
            self.iq(el)
        elif self.jid is None:
            pass                                # nothing but SASL and bind before a resource is bound
        elif tag == "presence":
            self.presence(el)
        elif tag == "message":
            self.message(el)

    def sasl(self, el):
        def failure(condition=None):
            # A refused token gets no condition: Smack then says "SASL authentication failed using
            # mechanism ...", the text GoChatFBConnection.loginChat counts towards a new key.
            self.send("<failure xmlns=\"%s\">%s</failure>" % (NS_SASL, "<%s/>" % condition if condition else ""))
            self.nonce = None
        if el.tag == "abort":
            return failure("aborted")
        if el.tag == "auth":
            if el.get("mechanism") != "X-FACEBOOK-PLATFORM":
                return failure("invalid-mechanism")
            self.nonce = secrets.token_hex(16)
            # nonce last: the client reads it up to the end of the string
            challenge = "version=1&method=%s&nonce=%s" % (SASL_METHOD, self.nonce)
            return self.send("<challenge xmlns=\"%s\">%s</challenge>"
                             % (NS_SASL, base64.b64encode(challenge.encode()).decode()))
        try:
            fields = {k: v[0] for k, v in parse_qs(base64.b64decode(el.text or "").decode(),
                                                     strict_parsing=True).items()}
        except ValueError:
            return failure("incorrect-encoding")
        user = BY_TOKEN.get(fields.get("access_token"))
        if (self.nonce is None or fields.get("nonce") != self.nonce or fields.get("method") != SASL_METHOD
                or fields.get("api_key") != DATA["api_key"] or fields.get("v") != "1.0"
                or not fields.get("call_id", "").isdigit() or user is None):
            log("xmpp", "SASL refused:", {k: v for k, v in fields.items() if k != "access_token"})
            return failure()
        self.user = user
        self.send("<success xmlns=\"%s\"/>" % NS_SASL)
        self.restart = True

    def reply(self, iq, children=(), error=None):
        out = element("iq", {"type": "error" if error else "result", "id": iq.get("id"),
                             "to": self.jid, "from": iq.get("to")}, children=children)
        if error:
            out.extend(list(iq))
            out.append(element("error", {"type": "cancel"},
                               children=[element(error, {"xmlns": NS_STANZAS})]))
        self.send(out)

    def iq(self, iq):
        kind, to = iq.get("type"), iq.get("to")
        child = iq[0] if len(iq) else None
        ns = child.get("xmlns") if child is not None else None
        if kind in ("result", "error"):
            return                            # e.g. the client's answer to an own-message IQ
        if self.user is None:
            return self.reply(iq, error="not-authorized")
        if self.jid is None:
            if child is not None and child.tag == "bind" and kind == "set":
                return self.bind(iq, child)
            return self.reply(iq, error="not-authorized")
        target = user_of_jid(to) if to else self.user
        if to and "/" in to and target is not None:          # to a full JID: hand it over
            with LOCK:
                peers = [s for s in SESSIONS.get(target["id"], []) if s.jid == to]
            iq.set("from", self.jid)
            for s in peers:
                s.send(iq)
            return None if peers else self.reply(iq, error="service-unavailable")
        if to and to != DOMAIN and target is None:
            return self.reply(iq, error="item-not-found")
        if child is None:
            return self.reply(iq, error="bad-request")
        if child.tag == "session":
            return self.reply(iq)
        if child.tag == "vCard" and ns == "vcard-temp" and kind == "get" and to != DOMAIN:
            return self.reply(iq, [vcard(target)])
        if child.tag == "query" and ns == "jabber:iq:roster" and kind == "get" and target is self.user:
            return self.reply(iq, [roster(self.user)])
        self.reply(iq, error="service-unavailable" if kind == "get" else "not-allowed")

    def bind(self, iq, bind):
        res = bind.findtext("resource") or "standin"
        with LOCK:
            taken = {s.jid for s in SESSIONS.get(self.user["id"], [])}
            jid = "%s/%s" % (jid_of(self.user), res)
            while jid in taken:
                jid = "%s/%s%s" % (jid_of(self.user), res, secrets.token_hex(3))
            self.jid = jid
            SESSIONS.setdefault(self.user["id"], []).append(self)
        log("xmpp", jid, "signed in")
        self.reply(iq, [element("bind", {"xmlns": "urn:ietf:params:xml:ns:xmpp-bind"},
                                children=[element("jid", text=jid)])])

    def presence(self, el):
        if el.get("to"):
            return                             # subscriptions and directed presence: friends come from the data file
        kind = el.get("type")
        if kind not in (None, "available", "unavailable"):
            return
        was = self.available
        self.available = kind != "unavailable"
        self.show, self.status = el.findtext("show"), el.findtext("status")
        self.stamp = time.time()
        broadcast_presence(self.user)
        if self.available and not was:        # first presence: tell it who is online
            for friend in friends_of(self.user):
                p = presence_of(friend, self.jid)
                if p.get("type") != "unavailable":
                    self.send(p)

    def message(self, el):
        target = user_of_jid(el.get("to"))
        if el.get("type") == "error":
            return
        if target is None:
            err = element("message", {"type": "error", "from": el.get("to"), "to": self.jid, "id": el.get("id")},
                          children=list(el) + [element("error", {"type": "cancel"}, children=[
                              element("service-unavailable", {"xmlns": NS_STANZAS})])])
            return self.send(err)
        body = el.findtext("body")
        states = [c for c in el if c.get("xmlns") == NS_CHATSTATES]
        with LOCK:
            peers = list(SESSIONS.get(target["id"], []))
            mine = list(SESSIONS.get(self.user["id"], []))
        for s in peers:
            out = element("message", {"from": jid_of(self.user), "to": s.jid, "type": el.get("type") or "chat",
                                      "id": el.get("id")}, children=states)
            if body is not None:
                out.insert(0, element("body", text=body))
            s.send(out)
        if body:
            store_message(self.user, target, body, bool(peers))
            for s in mine:                      # the copy for the sender's clients
                s.send(element("iq", {"type": "set", "from": DOMAIN, "to": s.jid, "id": "own" + next_id()},
                               children=[element("own-message", {"xmlns": NS_OWN, "to": jid_of(target),
                                                                 "self": "true" if s is self else "false"},
                                                 children=[element("body", text=body)])]))


def vcard(user):
    data, _ = avatar(user)
    return element("vCard", {"xmlns": "vcard-temp"}, children=[
        element("FN", text=user["name"]),
        element("PHOTO", children=[element("TYPE", text="image/png"),
                                   element("BINVAL", text=base64.b64encode(data).decode())])])


def roster(user):
    items = []
    for friend in friends_of(user):
        groups = [l["name"] for l in user.get("friendlists", []) if friend["id"] in l["members"]]
        items.append(element("item", {"jid": jid_of(friend), "name": friend["name"], "subscription": "both"},
                             children=[element("group", text=g) for g in groups]))
    return element("query", {"xmlns": "jabber:iq:roster"}, children=items)


def presence_of(user, to):
    """The user's presence as friends see it: from the bare JID, the latest available session wins."""
    with LOCK:
        live = [s for s in SESSIONS.get(user["id"], []) if s.available]
    if not live:
        return element("presence", {"from": jid_of(user), "to": to, "type": "unavailable"})
    s = max(live, key=lambda s: s.stamp)
    p = element("presence", {"from": jid_of(user), "to": to})
    if s.show:
        p.append(element("show", text=s.show))
    if s.status:
        p.append(element("status", text=s.status))
    p.append(element("x", {"xmlns": "vcard-temp:x:update"}, children=[element("photo", text=avatar(user)[1])]))
    return p


def broadcast_presence(user):
    for friend in friends_of(user):
        with LOCK:
            peers = [s for s in SESSIONS.get(friend["id"], []) if s.available]
        for s in peers:
            s.send(presence_of(user, s.jid))


# ---------------------------------------------------------------- HTTP

def multipart(body, content_type):
    """{name: bytes} of a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not m:
        return {}
    parts = {}
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


def image_is_portrait(data):
    """Height greater than width, read from the PNG or JPEG header; None when unknown."""
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        w, h = struct.unpack(">II", data[16:24])
        return h > w
    i = 2
    while data[:2] == b"\xff\xd8" and i + 9 < len(data):
        if data[i] != 0xFF:
            return None
        marker, size = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
            h, w = struct.unpack(">HH", data[i + 5:i + 9])
            return h > w
        i += 2 + size
    return None


class GraphError(Exception):
    def __init__(self, status, message, code, kind="OAuthException"):
        super().__init__(message)
        self.status, self.body = status, {"error": {"message": message, "type": kind, "code": code}}


class Http(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "standin"

    def setup(self):
        if isinstance(self.request, ssl.SSLSocket):
            self.request.do_handshake()       # in this thread, not in the accepting one
        super().setup()

    def log_message(self, fmt, *args):
        log("http", self.headers.get("Host", "-") if self.headers else "-", fmt % args)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def answer(self, status, data, ctype="application/json; charset=UTF-8"):
        if not isinstance(data, bytes):
            data = json.dumps(data).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        self.route(self.body())

    def route(self, body):
        host = (self.headers.get("Host") or "").split(":")[0].lower()
        try:
            if self.server.report:
                self.report(body)
            elif host == GRAPH_HOST:
                self.graph(body)
            else:
                self.media(body)
        except GraphError as e:
            self.answer(e.status, e.body)
        except ValueError as e:
            self.answer(400, GraphError(400, str(e), 100).body)

    # report host (https)
    def report(self, body):
        if self.command != "POST":
            return self.answer(405, b"", "text/plain")
        try:
            payload = json.loads(multipart(body, self.headers.get("Content-Type")).get("data", b"").decode())
        except ValueError:
            return self.answer(400, b"", "text/plain")
        log("report", payload)
        self.answer(200, DATA["report"])

    # media host
    def media(self, body):
        path = urlsplit(self.path).path
        if self.command == "POST":
            parts = multipart(body, self.headers.get("Content-Type"))
            kind = next((k for k in ("i", "a", "v") if k in parts), None)
            x = parts.get("x", b"").decode("ascii", "replace")
            digest = hashlib.md5((x + DATA["upload_salt"]).encode()).hexdigest()   # as JavaTools.getHash
            if kind is None or not x.isdigit() or parts.get("z", b"").decode("ascii", "replace") != digest:
                return self.answer(400, b"bad upload", "text/plain")
            data = parts[kind]
            rest = "".join(secrets.choice("0123456789abcdefghijklmnopqrstuvwxyz") for _ in range(15))
            file_id = ("0" if kind == "i" and image_is_portrait(data) else "1") + rest
            with LOCK:
                MEDIA[file_id] = (kind, data)
            log("media", "stored", kind, file_id, len(data), "bytes")
            return self.answer(200, file_id.encode(), "text/plain")
        m = re.match(r"^/([otsf])(\w{16})(\.3gp)?$", path)
        kinds = {"o": "i", "t": "i", "s": "a", "f": "v"}
        with LOCK:
            stored = MEDIA.get(m.group(2)) if m else None
        if stored is None or stored[0] != kinds[m.group(1)]:
            return self.answer(404, b"not found", "text/plain")
        kind, data = stored
        ctype = {"a": "audio/3gpp", "v": "video/3gpp"}.get(kind) or (
            "image/png" if data[:4] == b"\x89PNG" else "image/jpeg")
        self.answer(200, data, ctype)

    # graph.facebook.com
    def graph(self, body):
        url = urlsplit(self.path)
        params = {k: v[0] for k, v in parse_qs(url.query).items()}
        ctype = self.headers.get("Content-Type", "")
        if body and ctype.startswith("application/x-www-form-urlencoded"):
            params.update({k: v[0] for k, v in parse_qs(body.decode()).items()})
        elif body and ctype.startswith("multipart/form-data"):
            params.update({k: v.decode() for k, v in multipart(body, ctype).items()})
        path = [p for p in url.path.split("/") if p]
        if self.command == "GET" and path == ["oauth", "access_token"]:
            user = next((u for u in USERS.values() if params.get("user") in (u["username"], u["id"])), None)
            if user is None:
                raise GraphError(400, "Unknown user: %s" % params.get("user"), 1)
            return self.answer(200, {"access_token": user["access_token"]})
        if len(path) == 2 and path[1] == "picture" and self.command == "GET":
            user = USERS.get(path[0])
            if user is None:
                raise GraphError(404, "(#803) Some of the aliases you requested do not exist: %s" % path[0], 803)
            size = [min(int(params.get(k, "50") or 50), 1000) for k in ("width", "height")]
            return self.answer(200, picture(user, *size), "image/png")
        me = BY_TOKEN.get(params.get("access_token"))
        if me is None:
            raise GraphError(400, "Invalid OAuth access token.", 190)
        if path and path[0] == me["id"]:
            path[0] = "me"
        result = self.graph_call(me, path, params)
        if isinstance(result.get("data"), list) and params.get("limit", "").isdigit():
            result["data"] = result["data"][:int(params["limit"])]
        self.answer(200, result)

    def graph_call(self, me, path, params):
        get = self.command == "GET"
        if get and path == ["me"]:
            return {k: me[k] for k in ("id", "name", "first_name", "last_name", "username")}
        if get and path == ["me", "friendlists"]:
            return {"data": [{"id": l["id"], "name": l["name"], "list_type": l["list_type"]}
                             for l in me.get("friendlists", [])]}
        if get and len(path) == 2 and path[1] == "members":
            lst = next((l for l in me.get("friendlists", []) if l["id"] == path[0]), None)
            if lst is None:
                raise GraphError(400, "(#100) Unknown friend list %s" % path[0], 100)
            return {"data": [{"id": i, "name": USERS[i]["name"]} for i in lst["members"] if i in USERS]}
        if get and path == ["me", "inbox"]:
            since = params.get("since", "0")
            if not since.isdigit():
                raise GraphError(400, "(#100) since must be a UNIX time", 100)
            return {"data": inbox(me, int(since))}
        if get and path == ["fql"]:
            if not re.match(r"^\s*SELECT\s+now\(\)\s+FROM\s+\w+", params.get("q", ""), re.I):
                raise GraphError(400, "(#601) Parser error: only SELECT now() is understood here", 601)
            return {"data": [{"anon": int(time.time())}]}
        if path == ["me", "feed"] and not get:
            if not params.get("message") and not params.get("link"):
                raise GraphError(400, "(#100) Missing message or attachment", 100)
            post = {"id": "%s_%s" % (me["id"], next_id()), "from": {"id": me["id"], "name": me["name"]},
                    "created_time": fb_time(time.time())}
            post.update({k: params[k] for k in ("message", "link", "name", "picture", "description")
                         if params.get(k)})
            with LOCK:
                FEEDS.setdefault(me["id"], []).insert(0, post)
            log("graph", me["username"], "posted to feed:", post.get("message"))
            return {"id": post["id"]}
        if get and path == ["me", "feed"]:
            with LOCK:
                return {"data": list(FEEDS.get(me["id"], []))}
        raise GraphError(400, "Unknown path components: /" + "/".join(path), 2500)


class HttpServer(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64
    report = False


class XmppServer(socketserver.ThreadingTCPServer):
    daemon_threads = True
    request_queue_size = 64
    allow_reuse_address = True


def main():
    addr = "127.0.0.1"
    ports = [int(os.environ.get(k, d)) for k, d in
             (("STANDIN_XMPP_PORT", 5222), ("STANDIN_HTTP_PORT", 80), ("STANDIN_HTTPS_PORT", 443))]
    xmpp = XmppServer((addr, ports[0]), XmppSession)
    http = HttpServer((addr, ports[1]), Http)
    https = HttpServer((addr, ports[2]), Http)
    https.report = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "report-cert.pem"), os.path.join(HERE, "report-key.pem"))
    https.socket = context.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    for server in (xmpp, http, https):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("standin ready: xmpp %d, http %d, https %d on %s" % (ports[0], ports[1], ports[2], addr), flush=True)
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
