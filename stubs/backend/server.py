#!/usr/bin/env python3
"""Stand-in for the app's three servers, which can't be had here: the guide API (/v3/), the log
API (/v1/log/save) and the user API (/v1/member/uploadpicture), plus the media, map and web pages
they point at. It answers from data.json, computing each answer from the data, and makes the media
on request: a solid PNG for each picture, a WAV tone as long as the item's audio, a zip with an
index.html for each floor plan. URLs in answers use the address the request came to.

    python3 stubs/backend/server.py [port]      (default 8765, on 127.0.0.1)
"""
import html, io, json, math, os, re, struct, sys, threading, wave, zipfile, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")))
for _guide in DATA["guides"]:
    _guide["sections"].sort(key=lambda section: section["order"])
GUIDES = {g["id"]: g for g in DATA["guides"]}
LOG, UPLOADS, LOCK = [], {}, threading.Lock()


def rooms(guide):
    return [r for b in guide.get("buildings") or [] for f in b.get("floors") or [] for r in f.get("rooms") or []]


def find(kind, item_id):
    for g in DATA["guides"]:
        items = rooms(g) if kind == "rooms" else g.get(kind) or []
        for item in items:
            if item["id"] == item_id:
                return item
    return None


def durations():
    """Audio path -> duration in ms, from every introduction in the data."""
    found = {}

    def walk(node):
        if isinstance(node, dict):
            intro = node.get("introduction")
            if isinstance(intro, dict):
                found[intro["audio"]] = intro["duration"]
            for value in node.values():
                walk(value)
        elif isinstance(node, list):
            for value in node:
                walk(value)
    walk(DATA)
    return found


def absolute(node, base):
    """A copy of node with every server path ("/media/...", "/map/...") made a URL of base."""
    if isinstance(node, dict):
        return {k: absolute(v, base) for k, v in node.items()}
    if isinstance(node, list):
        return [absolute(v, base) for v in node]
    if isinstance(node, str) and node.startswith(("/media/", "/map/", "/uploads/")):
        return base + node
    return node


def png(name, size=64):
    crc = zlib.crc32(name.encode())
    rgb = bytes([64 + crc % 160, 64 + (crc >> 8) % 160, 64 + (crc >> 16) % 160])
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def wav(millis, rate=8000):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 440 * i / rate)))
                               for i in range(rate * millis // 1000)))
    return out.getvalue()


def floor_plan(guide):
    links = "\n".join(
        f'<li><a href="#" onclick="goToAuraID({o["id"]}, \'object\', {html.escape(json.dumps(o["name"]))}); return false;">{o["name"]}</a></li>'
        for o in guide.get("objects") or [])
    page = (f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>{guide['name']}</title></head><body>"
            f"<h1>{guide['name']}</h1><ul>\n{links}\n</ul></body></html>\n")
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w") as z:
        z.writestr("index.html", page)
    return out.getvalue()


def matches(keyword, *texts):
    return any(keyword in (t or "").lower() for t in texts)


def search(keyword):
    keyword = keyword.lower().strip()
    museums, tours, objects, chapters = [], [], [], []

    def row(item, guide, kind, description=None):
        return {"id": item["id"], "name": item["name"], "picture": item.get("picture"),
                "description": description if description is not None else item.get("description") or "",
                "guideId": guide["id"], "guideName": guide["name"], "type": kind}
    for m in DATA["museums"]:
        guide = GUIDES.get(m["languages"][0]["guideId"]) if m["languages"] else None
        if guide and matches(keyword, m["name"], guide["name"], guide.get("description")):
            museums.append(dict(row(guide, guide, "guide"), name=m["name"]))
    for g in DATA["guides"]:
        tours += [row(t, g, "tour") for t in g["tours"] if matches(keyword, t["name"], t.get("description"))]
        objects += [row(o, g, "object") for o in g["objects"] if matches(keyword, o["name"], o.get("description"))]
        chapters += [row(c, g, "chapter") for c in g["chapters"] if matches(keyword, c["name"], c.get("description"))]
    return [{"title": f"{title} ({len(rows)})", "data": rows}
            for title, rows in (("Museums", museums), ("Tours", tours), ("Objects", objects), ("Chapters", chapters)) if rows]


def multipart_file(body, content_type):
    boundary = re.search(r'boundary="?([^";]+)', content_type).group(1).encode()
    for part in body.split(b"--" + boundary):
        head, _, content = part.partition(b"\r\n\r\n")
        name = re.search(rb'filename="([^"]*)"', head)
        if name:
            return name.group(1).decode(), content[:-2] if content.endswith(b"\r\n") else content
    return None, None


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)

    def send(self, body, kind="application/json", code=200):
        if not isinstance(body, bytes):
            body = json.dumps(absolute(body, self.base())).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def missing(self):
        self.send({"code": 404, "message": "not found"}, code=404)

    def do_GET(self):
        path = self.path.split("?")[0]
        kinds = {"collection": "collections", "object": "objects", "chapter": "chapters", "tour": "tours", "room": "rooms"}
        m = re.fullmatch(r"/v3/(guide|collection|object|chapter|tour|room)/(\d+)", path)
        if m:
            item = GUIDES.get(int(m.group(2))) if m.group(1) == "guide" else find(kinds[m.group(1)], int(m.group(2)))
            return self.send(item) if item else self.missing()
        if path == "/v3/discover":
            museums = sorted(DATA["museums"], key=lambda x: x["order"])
            return self.send({"searchPlaceHolder": DATA["searchPlaceHolder"], "searchTrends": DATA["searchTrends"], "items": museums})
        if path == "/v3/search/filters/intro":
            return self.send(DATA["searchTrends"])
        m = re.fullmatch(r"/v3/search/filters/intro/(\d+)", path)
        if m:
            guide = GUIDES.get(int(m.group(1)))
            return self.send((guide.get("searchTrends") or []) + (guide.get("tags") or [])) if guide else self.missing()
        if path == "/v1/log":
            with LOCK:
                return self.send(list(LOG))
        if path.startswith("/media/img/"):
            return self.send(png(path), "image/png")
        if path.startswith("/media/audio/"):
            millis = durations().get(path)
            return self.send(wav(millis), "audio/wav") if millis else self.missing()
        m = re.fullmatch(r"/map/(\d+)\.zip", path)
        if m and GUIDES.get(int(m.group(1)), {}).get("floorPlan") == path:
            return self.send(floor_plan(GUIDES[int(m.group(1))]), "application/zip")
        if path.startswith("/uploads/"):
            with LOCK:
                data = UPLOADS.get(path)
            return self.send(data, "image/jpeg") if data else self.missing()
        if re.match(r"/+(members|legal|reports)/", path):
            page = f"<!DOCTYPE html><html><body><h1>{path.strip('/')}</h1></body></html>".encode()
            return self.send(page, "text/html")
        self.missing()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        path = self.path.split("?")[0]
        if path == "/v3/search":
            return self.send(search(json.loads(body or b"{}").get("keyword", "")))
        if path == "/v1/log/save":
            event = json.loads(body)
            with LOCK:
                LOG.append(event)
            return self.send({"code": 0, "message": "saved"})
        if path == "/v1/member/uploadpicture":
            if not self.headers.get("AccessToken"):
                return self.send({"code": 401, "message": "no access token", "key": None, "picture": None}, code=401)
            name, content = multipart_file(body, self.headers.get("Content-Type", ""))
            if content is None:
                return self.send({"code": 400, "message": "no file", "key": None, "picture": None}, code=400)
            with LOCK:
                key = "%d-%s" % (len(UPLOADS) + 1, name)
                UPLOADS["/uploads/" + key] = content
            return self.send({"code": 0, "message": "uploaded", "key": key, "picture": "/uploads/" + key})
        self.missing()

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else int(os.environ.get("AURA_STUB_PORT", "8765"))
    print(f"stub backend on http://127.0.0.1:{port}/", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
